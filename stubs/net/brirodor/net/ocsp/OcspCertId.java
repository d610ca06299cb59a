// Stand-in for the maker's net.brirodor.net.ocsp library, written from its callers.
package net.brirodor.net.ocsp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The OCSP CertID of a certificate (SHA-1 hashes of its issuer, and its serial number).
 */
public class OcspCertId
{
    private final CertificateID id;
    private final X509CertificateHolder issuer;

    public OcspCertId(X509Certificate pIssuer, BigInteger pSerialNumber) throws OcspException
    {
        try
        {
            issuer = new JcaX509CertificateHolder(pIssuer);
            id = new CertificateID(digests().get(CertificateID.HASH_SHA1), issuer, pSerialNumber);
        }
        catch (Exception e)
        {
            throw new OcspException("cannot build OCSP certificate ID", e);
        }
    }

    OcspCertId(CertificateID pId)
    {
        id = pId;
        issuer = null;
    }

    /**
     * Whether both IDs name the same certificate: same serial number and issuer hashes; with this
     * ID's issuer known, the other's hashes are checked against it in the other's hash algorithm.
     */
    public boolean isEquivalent(OcspCertId pOther)
    {
        if (pOther == null || !id.getSerialNumber().equals(pOther.id.getSerialNumber()))
        {
            return false;
        }
        if (issuer == null)
        {
            return id.getHashAlgOID().equals(pOther.id.getHashAlgOID())
                && Arrays.equals(id.getIssuerNameHash(), pOther.id.getIssuerNameHash())
                && Arrays.equals(id.getIssuerKeyHash(), pOther.id.getIssuerKeyHash());
        }
        try
        {
            return pOther.id.matchesIssuer(issuer, digests());
        }
        catch (Exception e)
        {
            return false;
        }
    }

    CertificateID getId()
    {
        return id;
    }

    private static DigestCalculatorProvider digests() throws Exception
    {
        return new JcaDigestCalculatorProviderBuilder().build();
    }
}
