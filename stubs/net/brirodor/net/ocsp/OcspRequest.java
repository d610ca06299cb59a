// Stand-in for the maker's net.brirodor.net.ocsp library, written from its callers.
package net.brirodor.net.ocsp;

import org.bouncycastle.cert.ocsp.OCSPReqBuilder;

/**
 * An OCSP request for one certificate, DER encoded.
 */
public class OcspRequest
{
    private final byte[] encoded;

    public OcspRequest(OcspCertId pCertId) throws OcspException
    {
        try
        {
            encoded = new OCSPReqBuilder().addRequest(pCertId.getId()).build().getEncoded();
        }
        catch (Exception e)
        {
            throw new OcspException("cannot build OCSP request", e);
        }
    }

    byte[] getEncoded()
    {
        return encoded.clone();
    }
}
