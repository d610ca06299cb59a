// Stand-in for the maker's net.brirodor.net.ocsp library, written from its callers.
package net.brirodor.net.ocsp;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * A parsed OCSP response: its status and, when successful, the basic response's contents.
 */
public class OcspResponse
{
    private final int status;
    private BasicOCSPResp basic;
    private final List<X509Certificate> certificates = new ArrayList<>();
    private boolean validSignature;

    OcspResponse(byte[] pEncoded) throws OcspException
    {
        OCSPResp lResp;
        try
        {
            lResp = new OCSPResp(pEncoded);
        }
        catch (Exception e)
        {
            throw new OcspException("malformed OCSP response", e);
        }
        status = lResp.getStatus();
        try
        {
            Object lObj = lResp.getResponseObject();
            if (lObj instanceof BasicOCSPResp)
            {
                JcaX509CertificateConverter lConverter = new JcaX509CertificateConverter();
                for (X509CertificateHolder lHolder : ((BasicOCSPResp)lObj).getCerts())
                {
                    certificates.add(lConverter.getCertificate(lHolder));
                }
                basic = (BasicOCSPResp)lObj;
            }
        }
        catch (Exception e)
        {
            // Not a decodable basic response: isStructurallyValid() tells.
            certificates.clear();
        }
    }

    /** The OCSP response status: 0 successful, 1 malformedRequest, 2 internalError, 3 tryLater, 5 sigRequired, 6 unauthorized. */
    public int getResponseStatus()
    {
        return status;
    }

    public boolean isSuccessful()
    {
        return status == OCSPResp.SUCCESSFUL;
    }

    /** Whether the response holds a decodable basic OCSP response. */
    public boolean isStructurallyValid()
    {
        return basic != null;
    }

    public boolean hasCertificates()
    {
        return !certificates.isEmpty();
    }

    public List<X509Certificate> getCertificates()
    {
        return certificates;
    }

    /** The responder's name, or null if it is identified by its key hash. */
    public X500Principal getResponderName() throws OcspException
    {
        X500Name lName = basic.getResponderId().toASN1Primitive().getName();
        try
        {
            return lName == null ? null : new X500Principal(lName.getEncoded());
        }
        catch (Exception e)
        {
            throw new OcspException("bad responder name", e);
        }
    }

    /** Checks the signature with the key; the result is kept for {@link #hasValidSignature()}. */
    public void verify(PublicKey pKey) throws OcspException
    {
        validSignature = false;
        try
        {
            validSignature = basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(pKey));
        }
        catch (Exception e)
        {
            throw new OcspException("cannot verify OCSP response signature", e);
        }
    }

    public boolean hasValidSignature()
    {
        return validSignature;
    }

    public Date getProducedAtTime()
    {
        return basic.getProducedAt();
    }

    public List<OcspResponseItem> getSingleResponses()
    {
        List<OcspResponseItem> lItems = new ArrayList<>();
        for (SingleResp lResp : basic.getResponses())
        {
            lItems.add(new OcspResponseItem(lResp));
        }
        return lItems;
    }
}
