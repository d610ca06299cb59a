/*
 * Checks whether a certificate has been revoked, either against an X.509 revocation list (CRL) or
 * by asking an OCSP responder, and reports the outcome as a CertificateRevocationInfo with a
 * status, the source's identity, timestamps and a list of localized problem messages. The
 * URI-based CRL check downloads the list, or reuses it from a caller-supplied cache, and hands it
 * to the CRL-based overload, which sends X.509 pairs to the detailed check. The OCSP entry point
 * likewise sends X.509 certificates to the overload that builds the request, verifies the response
 * signer and picks the matching single response. The trust and key stores are used to find the CRL
 * issuer or OCSP signer and to grade its certificate, and an answer whose source cannot be
 * verified is reported as UNVERIFIED. Download, signature and OCSP protocol failures are recorded
 * as problem messages instead of being thrown.
 */
package net.brirodor.security;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.brirodor.net.ocsp.CRLReason;
import net.brirodor.net.ocsp.CRLReasonTool;
import net.brirodor.net.ocsp.OcspCertId;
import net.brirodor.net.ocsp.OcspCertStatus;
import net.brirodor.net.ocsp.OcspException;
import net.brirodor.net.ocsp.OcspRequest;
import net.brirodor.net.ocsp.OcspResponse;
import net.brirodor.net.ocsp.OcspResponseItem;
import net.brirodor.net.ocsp.OcspTool;
import net.brirodor.util.ArgumentTool;
import net.brirodor.util.DateTool;
import net.brirodor.util.EnumHelper;
import net.brirodor.util.ExceptionTool;
import net.brirodor.util.Logger;
import net.brirodor.util.StreamTool;
import net.brirodor.util.lang.Message;

public final class CertificateRevocationCheckTool {

    private static final Logger log = Logger.getLogger(CertificateRevocationCheckTool.class);

    /**
     * Only static methods; the private constructor keeps the class from being instantiated.
     */
    private CertificateRevocationCheckTool() {}

    /**
     * Gets the CRL for a distribution point, from pCRLCache keyed by the URI when possible, and
     * passes it on to the CRL-based overload. pCRLCache may be null, which turns caching off. If
     * no CRL can be had, the result is UNVERIFIED with a problem message rather than an exception.
     */
    public static CertificateRevocationInfo checkCRL(
        Certificate pCert, URI pCRLDistributionPoint, Map<URI,CRL> pCRLCache, KeyStore pTrustStore, KeyStore pKeyStore
    ) {
        ArgumentTool.nonNullArgument(pCert, "pCert");
        ArgumentTool.nonNullArgument(pCRLDistributionPoint, "pCRLDistributionPoint");
        CertificateRevocationInfo lInfo = new CertificateRevocationInfo(CertificateRevocationMechanism.CRL);
        List<String> lProblemMessages = lInfo.getProblemMessages();
        // A null cache, or no entry for this URI, leaves lCRL null and forces a download.
        CRL lCRL = pCRLCache == null ? null : pCRLCache.get(pCRLDistributionPoint);
        // Expired cached CRLs have to be reloaded.
        if (lCRL instanceof X509CRL) {
            Date lNextUpdate = ((X509CRL)lCRL).getNextUpdate();
            // Compared with the info's check time, set when lInfo was built. Example: nextUpdate
            // 10:00 and a check at 10:05 purge the entry and download again. A CRL without
            // nextUpdate, or one that is not an X509CRL, is reused for as long as it stays in the
            // cache.
            if (lNextUpdate != null && lNextUpdate.before(lInfo.getCheckTime())) {
                if (log.isInfoEnabled()) {
                    log.info("purging expired CRL from cache");
                }
                // The cache is non-null here, because lCRL could only have come from it.
                pCRLCache.remove(pCRLDistributionPoint);
                lCRL = null;
            }
        }
        if (lCRL == null) {
            if (log.isInfoEnabled()) {
                log.info("downloading CRL from " + pCRLDistributionPoint);
            }
            try {
                lCRL = null;
                byte[] lCRLData;
                // The finally block below closes the stream even when reading fails.
                InputStream lStream = pCRLDistributionPoint.toURL().openStream();
                try {
                    lCRLData = StreamTool.readIntoBytes(lStream);
                }
                finally {
                    lStream.close();
                }
                // Empty data leaves lCRL null, so the result below is "unavailable" without a
                // download-failure message.
                if (lCRLData == null || lCRLData.length <= 0) {
                    log.warn("got empty CRL from " + pCRLDistributionPoint);
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("successfully downloaded CRL data: " + lCRLData.length + " bytes");
                    }
                    CertificateFactory lFactory = CertificateFactory.getInstance("X.509");
                    // A parse error lands in the catch below with lCRL still null.
                    lCRL = lFactory.generateCRL(new ByteArrayInputStream(lCRLData));
                    if (log.isDebugEnabled()) {
                        log.debug("successfully built CRL from downloaded data");
                        if (lCRL instanceof X509CRL) {
                            log.debug("X.509 CRL:\n" + CertificateInspectionTool.formatPEM((X509CRL)lCRL));
                        }
                    }
                    // Only a CRL that parsed is cached, so a failed download is retried on the
                    // next call.
                    if (pCRLCache != null) {
                        log.info("=> storing CRL into cache");
                        pCRLCache.put(pCRLDistributionPoint, lCRL);
                    }
                }
            }
            catch (Exception e) {
                // Network, I/O and parse failures all end here; lCRL stays null, so the
                // "unavailable" branch below runs.
                log.warn("error downloading CRL: " + e, e);
                lProblemMessages.add(formatMessage("problem_crl_download_failed", ExceptionTool.getMessageOf(e)));
            }
        }
        else if (log.isInfoEnabled()) {
            log.info("reusing CRL from cache for " + pCRLDistributionPoint);
        }
        // Builds an UNVERIFIED result stamped with the time the download attempt ended, with no
        // provider, dates or revocation details.
        if (lCRL == null) {
            lInfo.setCheckTime(new Date());
            lInfo.setStatus(CertificateRevocationStatus.UNVERIFIED);
            lInfo.setMechanism(CertificateRevocationMechanism.CRL);
            lInfo.setRevocationInfoProviderDN(null);
            lInfo.setRevocationInfoProviderCert(null);
            lInfo.setRevocationInfoTimestamp(null);
            lInfo.setNextRevocationInfoUpdate(null);
            lInfo.setRevocationDate(null);
            lProblemMessages.add(formatMessage("problem_crl_unavailable", pCRLDistributionPoint));
            return lInfo;
        }
        else {
            // Cached and freshly downloaded CRLs go through the same check.
            return checkCRL(pCert, lCRL, pTrustStore, pKeyStore);
        }
    }

    /**
     * X.509 pairs get the detailed check. Any other pairing relies on CRL.isRevoked alone and
     * yields REVOKED or VALID with no signature, issuer or freshness checks and no problem
     * messages.
     */
    public static CertificateRevocationInfo checkCRL(
        Certificate pCert, CRL pCRL, KeyStore pTrustStore, KeyStore pKeyStore
    ) {
        ArgumentTool.nonNullArgument(pCert, "pCert");
        ArgumentTool.nonNullArgument(pCRL, "pCRL");
        if (pCert instanceof X509Certificate && pCRL instanceof X509CRL) {
            return checkCRL((X509Certificate)pCert, (X509CRL)pCRL, pTrustStore, pKeyStore);
        }
        boolean lRevoked = pCRL.isRevoked(pCert);
        return new CertificateRevocationInfo(
            CertificateRevocationMechanism.CRL,
            lRevoked ? CertificateRevocationStatus.REVOKED : CertificateRevocationStatus.VALID
        );
    }

    /**
     * Decides the status from two flags. Revoked and trustworthy gives REVOKED; revoked but
     * untrustworthy gives UNVERIFIED. Not revoked gives VALID only when the CRL is trustworthy and
     * its signature was actually verified; otherwise it gives UNVERIFIED. Problems with the
     * issuer's own certificate and with the CRL's age only add messages and do not change the
     * status.
     */
    public static CertificateRevocationInfo checkCRL(
        X509Certificate pCert, X509CRL pCRL, KeyStore pTrustStore, KeyStore pKeyStore
    ) {
        ArgumentTool.nonNullArgument(pCert, "pCert");
        ArgumentTool.nonNullArgument(pCRL, "pCRL");
        CertificateRevocationInfo lInfo = new CertificateRevocationInfo(CertificateRevocationMechanism.CRL);
        List<String> lProblemMessages = lInfo.getProblemMessages();
        X500Principal lCRLIssuerDN = pCRL.getIssuerX500Principal();
        X509Certificate lCRLIssuerCert = null;
        // The trust store is searched first and the key store only if that fails. A null store is
        // skipped.
        if (pTrustStore != null) {
            lCRLIssuerCert = CertificateVerificationTool.findSubject(lCRLIssuerDN, pTrustStore);
        }
        if (lCRLIssuerCert == null && pKeyStore != null) {
            lCRLIssuerCert = CertificateVerificationTool.findSubject(lCRLIssuerDN, pKeyStore);
        }
        // Trustworthiness is cleared by unsupported critical extensions or a bad signature.
        // lSignatureVerified records separately whether a signature check succeeded at all,
        // because a missing issuer leaves trustworthiness untouched.
        boolean lRevocationInfoTrustworthy = true;
        boolean lSignatureVerified = false;
        if (pCRL.hasUnsupportedCriticalExtension()) {
            lRevocationInfoTrustworthy = false;
            lProblemMessages.add(formatMessage("problem_crl_has_unsupported_extensions"));
        }
        if (lCRLIssuerCert != null) {
            try {
                // verify throws when the key does not match the signature, which clears
                // trustworthiness below.
                pCRL.verify(lCRLIssuerCert.getPublicKey());
                lSignatureVerified = true;
            }
            catch (Exception e) {
                lRevocationInfoTrustworthy = false;
                lProblemMessages.add(formatMessage("problem_crl_has_invalid_signature", ExceptionTool.getMessageOf(e)));
            }
            // Grades the issuer's own certificate. Statuses other than TRUSTED and VERIFIED only
            // add a message.
            CertificateVerificationStatus lIssuerCertVerificationStatus = CertificateVerificationTool.getCertificateVerificationStatus(
                new KeyStoreCertInfo(lCRLIssuerCert),
                pKeyStore,
                pTrustStore
            );
            switch (lIssuerCertVerificationStatus) {
                case TRUSTED:
                case VERIFIED:
                    // Everything is fine. Do nothing.
                    break;
                default:
                    lProblemMessages.add(formatMessage("problem_crl_issuer_unverified"));
                    break;
            }
        }
        else {
            // With no issuer certificate the signature cannot be checked. A revoked entry can
            // still be reported REVOKED, but a clean result becomes UNVERIFIED below.
            lProblemMessages.add(formatMessage("problem_crl_signature_unverified"));
        }
        boolean lRevoked = pCRL.isRevoked(pCert);
        Date lRevocationDate = null;
        String lRevocationReason = null;
        if (lRevoked) {
            // If no entry is found despite isRevoked, the status still follows the trustworthiness
            // flags and the date and reason stay null.
            X509CRLEntry lCRLEntry = pCRL.getRevokedCertificate(pCert);
            if (lCRLEntry != null) {
                if (lCRLEntry.hasUnsupportedCriticalExtension()) {
                    lRevocationInfoTrustworthy = false;
                    lProblemMessages.add(formatMessage("problem_crl_entry_has_unsupported_extensions"));
                }
                lRevocationDate = lCRLEntry.getRevocationDate();
                CRLReason lReason = CRLReasonTool.extract(lCRLEntry);
                // A missing reason extension is shown as UNSPECIFIED, formatted for display.
                lRevocationReason = EnumHelper.formatGui(lReason == null ? CRLReason.UNSPECIFIED : lReason);
            }
            else {
                lProblemMessages.add(formatMessage("problem_crl_entry_missing"));
                log.warn("could not get CRL entry for revoked certificate");
            }
        }
        // Example: certificate not listed, signature verified, no unsupported extensions gives
        // VALID. The same CRL with no issuer found gives UNVERIFIED with two messages.
        CertificateRevocationStatus lStatus = CertificateRevocationStatus.VALID;
        if (lRevoked) {
            if (lRevocationInfoTrustworthy) {
                lStatus = CertificateRevocationStatus.REVOKED;
            }
            else {
                lProblemMessages.add(formatMessage("problem_crl_revocation_info_untrustworthy"));
                lStatus = CertificateRevocationStatus.UNVERIFIED;
            }
        }
        else if (!lRevocationInfoTrustworthy || !lSignatureVerified) {
            lProblemMessages.add(formatMessage("problem_crl_revocation_info_untrustworthy"));
            lStatus = CertificateRevocationStatus.UNVERIFIED;
        }
        Date lNow = new Date();
        Date lThisUpdate = pCRL.getThisUpdate();
        // Seven days is 604,800,000 ms. A CRL issued eight days ago gets an "old" warning without
        // any change of status. The age is measured against a fresh now, not against the info's
        // check time.
        if (lNow.getTime() - lThisUpdate.getTime() > 7 * 24 * 60 * 60 * 1000L) {
            lProblemMessages.add(formatMessage("problem_revocation_info_is_old", DateTool.format("yyyy-MM-dd HH:mm:ss", lThisUpdate)));
        }
        lInfo.setStatus(lStatus);
        lInfo.setRevocationInfoProviderDN(lCRLIssuerDN);
        lInfo.setRevocationInfoProviderCert(lCRLIssuerCert);
        lInfo.setRevocationInfoTimestamp(lThisUpdate);
        lInfo.setNextRevocationInfoUpdate(pCRL.getNextUpdate());
        lInfo.setRevocationDate(lRevocationDate);
        lInfo.setRevocationReason(lRevocationReason);
        return lInfo;
    }

    /**
     * Non-X.509 certificates get a result with one problem message and the default status
     * UNCHECKED, because the mechanism-only constructor does not set a status.
     */
    public static CertificateRevocationInfo checkOCSP(
        Certificate pCert, URI pOCSPResponderLocation, KeyStore pTrustStore, KeyStore pKeyStore
    ) {
        ArgumentTool.nonNullArgument(pCert, "pCert");
        ArgumentTool.nonNullArgument(pOCSPResponderLocation, "pOCSPResponderLocation");
        if (pCert instanceof X509Certificate) {
            return checkOCSP((X509Certificate)pCert, pOCSPResponderLocation, pTrustStore, pKeyStore);
        }
        CertificateRevocationInfo lInfo = new CertificateRevocationInfo(CertificateRevocationMechanism.OCSP);
        lInfo.getProblemMessages().add(formatMessage("problem_ocsp_undefined"));
        return lInfo;
    }

    /**
     * Needs the certificate's issuer, since the OCSP certificate ID is built from the issuer and
     * the serial number. It sends the request, checks that the response succeeded, is well formed
     * and carries a valid signature from a verifiable signer, then reads the single response that
     * matches the request. Every failure adds a message and leaves the status UNVERIFIED.
     */
    public static CertificateRevocationInfo checkOCSP(
        X509Certificate pCert, URI pOCSPResponderLocation, KeyStore pTrustStore, KeyStore pKeyStore
    ) {
        ArgumentTool.nonNullArgument(pCert, "pCert");
        ArgumentTool.nonNullArgument(pOCSPResponderLocation, "pOCSPResponderLocation");
        CertificateRevocationInfo lInfo = new CertificateRevocationInfo(CertificateRevocationMechanism.OCSP);
        List<String> lProblemMessages = lInfo.getProblemMessages();
        X509Certificate lIssuer = CertificateVerificationTool.findSubject(pCert.getIssuerX500Principal(), pTrustStore, pKeyStore);
        if (lIssuer == null) {
            lProblemMessages.add(formatMessage("problem_ocsp_requires_issuer"));
            lInfo.setStatus(CertificateRevocationStatus.UNVERIFIED);
            return lInfo;
        }
        try {
            // Stays UNVERIFIED unless a single response matching the request is found further
            // down.
            CertificateRevocationStatus lStatus = CertificateRevocationStatus.UNVERIFIED;
            OcspCertId lCertIdToCheck = new OcspCertId(lIssuer, pCert.getSerialNumber());
            OcspRequest lRequest = new OcspRequest(lCertIdToCheck);
            OcspTool lOcspTool = new OcspTool(pOCSPResponderLocation);
            // Network and protocol failures arrive as OcspException and are handled in the catch
            // at the end.
            OcspResponse lResponse = lOcspTool.checkStatus(lRequest);
            if (lResponse.isSuccessful()) {
                if (lResponse.isStructurallyValid()) {
                    X509Certificate lResponseSignerCert;
                    if (lResponse.hasCertificates()) {
                        // The OCSP responder has included a certificate: take the first one as the response signer.
                        lResponseSignerCert = lResponse.getCertificates().get(0);
                    }
                    else {
                        // No certificate included: assume the response is signed with the issuer's certificate.
                        lResponseSignerCert = lIssuer;
                    }
                    // compare DNs
                    X500Principal lResponseSignerDN = lResponseSignerCert.getSubjectX500Principal();
                    X500Principal lRespResponderName = lResponse.getResponderName();
                    // A null responder name keeps the chosen certificate. If the lookup by name
                    // fails, the signer is null and the "signer not found" message below names the
                    // responder.
                    if (lRespResponderName != null && !lRespResponderName.equals(lResponseSignerDN)) {
                        // ok, certificate subject does not match the responder's DN. Assume the OCSP responder
                        // certificate is known to the application, try to find it.
                        lResponseSignerCert = CertificateVerificationTool.findSubject(lRespResponderName, pTrustStore, pKeyStore);
                    }
                    if (lResponseSignerCert != null) {
                        try {
                            // A verify exception only adds a message; whether to go on depends on
                            // hasValidSignature below.
                            lResponse.verify(lResponseSignerCert.getPublicKey());
                        }
                        catch (Exception e) {
                            lProblemMessages.add(formatMessage("problem_ocsp_response_unverifiable", ExceptionTool.getMessageOf(e)));
                        }
                        // Every check after this runs only when the response reports a valid
                        // signature.
                        if (lResponse.hasValidSignature()) {
                            CertificateVerificationStatus lResponseSignerStatus = CertificateVerificationTool.getCertificateVerificationStatus(
                                new KeyStoreCertInfo(lResponseSignerCert),
                                pKeyStore,
                                pTrustStore
                            );
                            // An unverified signer does not stop processing, but it forces
                            // UNVERIFIED once the status is set below.
                            boolean lResponseSignerVerified = false;
                            switch (lResponseSignerStatus) {
                                case TRUSTED:
                                case VERIFIED:
                                    lResponseSignerVerified = true;
                                    break;
                                default:
                                    lProblemMessages.add(formatMessage("problem_ocsp_response_signer_unverified"));
                                    break;
                            }
                            Date lNow = new Date();
                            Date lProdAt = lResponse.getProducedAtTime();
                            // A response produced in the future, or more than one day (86,400,000
                            // ms) ago, only adds a warning.
                            if (lNow.before(lProdAt)) {
                                lProblemMessages.add(formatMessage("problem_ocsp_response_from_the_future", DateTool.format("yyyy-MM-dd HH:mm:ss", lProdAt)));
                            }
                            else if (lNow.getTime() - lProdAt.getTime() > 1 * 24 * 60 * 60 * 1000L) {
                                lProblemMessages.add(formatMessage("problem_ocsp_response_is_old", DateTool.format("yyyy-MM-dd HH:mm:ss", lProdAt)));
                            }
                            OcspResponseItem lSingleResponse = null;
                            // Takes the first single response whose certificate ID is equivalent
                            // to the one requested; answers about other certificates are ignored.
                            for (Object lObj : lResponse.getSingleResponses()) {
                                OcspResponseItem lItem = (OcspResponseItem)lObj;
                                if (lCertIdToCheck.isEquivalent(lItem.getCertId())) {
                                    lSingleResponse = lItem;
                                    break;
                                }
                            }
                            if (lSingleResponse != null) {
                                OcspCertStatus lCertStatus = lSingleResponse.getCertStatus();
                                Date lThisUpdate = lSingleResponse.getThisUpdate();
                                Date lNextUpdate = lSingleResponse.getNextUpdate();
                                Date lRevocationTime = lSingleResponse.getRevocationTime();
                                CRLReason lRevocationReason = lSingleResponse.getRevocationReason();
                                String lRevocationReasonStr = EnumHelper.formatGui(lRevocationReason == null ? CRLReason.UNSPECIFIED : lRevocationReason);
                                // The same seven-day age rule as for CRLs, applied to the single
                                // response's thisUpdate.
                                if (lNow.getTime() - lThisUpdate.getTime() > 7 * 24 * 60 * 60 * 1000L) {
                                    lProblemMessages.add(formatMessage("problem_revocation_info_is_old", DateTool.format("yyyy-MM-dd HH:mm:ss", lThisUpdate)));
                                }
                                switch (lCertStatus) {
                                    case GOOD:
                                        lStatus = CertificateRevocationStatus.VALID;
                                        break;
                                    case REVOKED:
                                        lStatus = CertificateRevocationStatus.REVOKED;
                                        break;
                                    case UNKNOWN:
                                        lStatus = CertificateRevocationStatus.UNVERIFIED;
                                        break;
                                    default:
                                        // An unexpected status throws IllegalStateException, which
                                        // the OcspException handler below does not catch.
                                        throw new IllegalStateException("unsupported case: " + lCertStatus);
                                }
                                // As with a CRL, the answer of a signer that could not be verified leaves the status unverified.
                                if (!lResponseSignerVerified) {
                                    lStatus = CertificateRevocationStatus.UNVERIFIED;
                                }
                                // The provider reported is the signer certificate actually used
                                // for verification, which may be the issuer or a certificate found
                                // by responder name.
                                lInfo.setRevocationInfoProviderDN(lResponseSignerCert.getSubjectX500Principal());
                                lInfo.setRevocationInfoProviderCert(lResponseSignerCert);
                                lInfo.setRevocationInfoTimestamp(lThisUpdate);
                                lInfo.setNextRevocationInfoUpdate(lNextUpdate);
                                lInfo.setRevocationDate(lRevocationTime);
                                lInfo.setRevocationReason(lRevocationReasonStr);
                            }
                            else {
                                lProblemMessages.add(formatMessage("problem_ocsp_response_doesnt_match_request"));
                            }
                        }
                        else {
                            lProblemMessages.add(formatMessage("problem_ocsp_response_signature_invalid"));
                        }
                    }
                    else {
                        lProblemMessages.add(formatMessage("problem_ocsp_response_signer_not_found", lRespResponderName));
                    }
                }
                else {
                    lProblemMessages.add(formatMessage("problem_ocsp_response_invalid"));
                }
            }
            else {
                // The key is suffixed with the response status, so each status needs its own
                // message entry.
                lProblemMessages.add(formatMessage("problem_ocsp_unsuccessful." + lResponse.getResponseStatus()));
            }
            // Reached on every path without an exception; the status is UNVERIFIED unless a
            // matching single response set it.
            lInfo.setStatus(lStatus);
        }
        catch (OcspException e) {
            log.warn("got OCSP error", e);
            String lMessage = ExceptionTool.getMessageOf(e);
            // The message of the cause, if there is one, is added as a second problem so the
            // underlying failure is visible.
            lProblemMessages.add(formatMessage("problem_ocsp_error", lMessage));
            Throwable lCauseException = e.getCause();
            if (lCauseException != null) {
                String lCauseMessage = ExceptionTool.getMessageOf(lCauseException);
                lProblemMessages.add(formatMessage("problem_ocsp_error_caused_by", lCauseMessage));
            }
            lInfo.setStatus(CertificateRevocationStatus.UNVERIFIED);
        }
        return lInfo;
    }

    /**
     * Builds a Message for this class and the given problem_* key and formats it with the
     * parameters.
     */
    private static String formatMessage(String pKey, Object... pParams) {
        return new Message(CertificateRevocationCheckTool.class, pKey).format(pParams);
    }

}
