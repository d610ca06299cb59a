// Stand-in for the maker's net.brirodor.net.ocsp library, written from its callers.
package net.brirodor.net.ocsp;

import java.util.Date;

import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * One certificate's answer inside an OCSP response.
 */
public class OcspResponseItem
{
    private final SingleResp resp;

    OcspResponseItem(SingleResp pResp)
    {
        resp = pResp;
    }

    public OcspCertId getCertId()
    {
        return new OcspCertId(resp.getCertID());
    }

    public OcspCertStatus getCertStatus()
    {
        CertificateStatus lStatus = resp.getCertStatus();
        if (lStatus == CertificateStatus.GOOD)
        {
            return OcspCertStatus.GOOD;
        }
        return lStatus instanceof RevokedStatus ? OcspCertStatus.REVOKED : OcspCertStatus.UNKNOWN;
    }

    public Date getThisUpdate()
    {
        return resp.getThisUpdate();
    }

    /** The time of the next update, or null if the responder gave none. */
    public Date getNextUpdate()
    {
        return resp.getNextUpdate();
    }

    /** The revocation time, or null unless revoked. */
    public Date getRevocationTime()
    {
        return revoked() == null ? null : revoked().getRevocationTime();
    }

    /** The revocation reason, or null unless revoked with a known reason. */
    public CRLReason getRevocationReason()
    {
        RevokedStatus lRevoked = revoked();
        return lRevoked == null || !lRevoked.hasRevocationReason() ? null : CRLReasonTool.fromCode(lRevoked.getRevocationReason());
    }

    private RevokedStatus revoked()
    {
        CertificateStatus lStatus = resp.getCertStatus();
        return lStatus instanceof RevokedStatus ? (RevokedStatus)lStatus : null;
    }
}
