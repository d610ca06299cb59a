package net.brirodor.security;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import net.brirodor.util.EnumHelper;
import net.brirodor.util.ExceptionTool;
import net.brirodor.util.Logger;
import net.brirodor.util.StringTool;
import net.brirodor.util.lang.Message;

/**
 * Tool for performing certificate verification.
 * 
 * A {@linkplain CertificateVerificationStatus status} is defined as the result from verifying a certificate signature
 * against a {@linkplain KeyStore key store} which contains one or more signer certs, and optionally against a trust store.
 * 
 * The signer cert is located in a key store, or alternatively, in a trust store. Signers found in the key store are
 * verified recursively up the chain; a signer found in the trust store makes the certificate trusted.
 *
 * The tool also has the ability to provide human readable output for the various {@linkplain CertificateVerificationStatus statuses}.
 * 
 * @see java.security.cert.Certificate
 * @see KeyStore
 * @see CertificateVerificationStatus
 * 
 */
public final class CertificateVerificationTool {

    /* Instrumentation */
    private static final Logger logger = Logger.getLogger(CertificateVerificationTool.class);

    /* Stop instantiation. */
    private CertificateVerificationTool() {}

    /**
     * Supplies a descriptive verification status message for a certificate signature using keys and certs from the supplied key store.
     * 
     * @param certInfo the certificate whose signature is to be checked; may be null
     * @param keyStore the key store; may be null.
     * @return the verification status message; not null
     */
    public static String getCertificateVerificationStatusMessage(KeyStoreCertInfo certInfo, KeyStore keyStore) {
        // Without a trust store the result can be VERIFIED but never TRUSTED.
        return getCertificateVerificationStatusMessage(certInfo, keyStore, null);
    }

    /**
     * Supplies a descriptive verification status message for a certificate signature using keys and certs from the supplied key store(s). The first
     * key store is presumed to hold signed certs in the same chain as the cert to be verified, whereas the trust store is presumed to hold a number
     * of "other" certs that are "trusted".
     * 
     * @param certInfo the certificate whose signature is to be checked; may be null
     * @param keyStore the key store; may be null.
     * @param trustStore the trust store; may be null.
     * @return the verification status message.
     */
    public static String getCertificateVerificationStatusMessage(KeyStoreCertInfo certInfo, KeyStore keyStore, KeyStore trustStore) {
        try {
            // Any exception, checked or runtime, including a signature mismatch on the certificate
            // itself, yields a text built from the "verification_error" key instead of a status
            // text.
            return getCertificateVerificationStatusMessage(getCertificateVerificationStatusUnchecked(certInfo, keyStore, trustStore));
        } catch (Exception x) {
            return formatMessage("verification_error", ExceptionTool.getMessageOf(x));
        }
    }

    /**
     * Supplies a descriptive verification status message for the supplied verification status.
     * 
     * @param certificateVerificationStatus the verification status
     * @return the descriptive status message
     */
    public static String getCertificateVerificationStatusMessage(CertificateVerificationStatus certificateVerificationStatus) {
        return net.brirodor.util.EnumHelper.formatGui(certificateVerificationStatus);
    }

    /**
     * Supplies the verification status for a certificate signature using keys and certs from the supplied key store.
     * 
     * @param certInfo the certificate whose signature is to be checked; may be null
     * @param keyStore the key store; may be null.
     * @return the verification status; not null
     */
    public static CertificateVerificationStatus getCertificateVerificationStatus(KeyStoreCertInfo certInfo, KeyStore keyStore) {
        return getCertificateVerificationStatus(certInfo, keyStore, null);
    }

    /**
     * Supplies the verification status for a certificate signature using keys and certs from the supplied key store(s).
     * 
     * @param certInfo the certificate whose signature is to be checked; may be null
     * @param keyStore the key store; may be null.
     * @param trustStore the trust store; may be null.
     * @return the verification status; not null
     */
    public static CertificateVerificationStatus getCertificateVerificationStatus(KeyStoreCertInfo certInfo, KeyStore keyStore, KeyStore trustStore) {
        try {
            return getCertificateVerificationStatusUnchecked(certInfo, keyStore, trustStore);
        } catch (Exception x) {
            // Every exception collapses into INVALID here, so a caller cannot tell a bad signature
            // from an unreadable key store.
            return CertificateVerificationStatus.INVALID;
        }
    }

    /**
     * Supplies the verification status for a certificate signature using keys and certs from the supplied key, on the basis of the current date.
     * 
     * @param certInfo the certificate whose signature is to be checked; may be null
     * @param keyStore the key store; may be null.
     * @return the verification status; not null
     * @throws CertificateException in case of certificate decoding issues during scanning of the certificate chain
     * @throws InvalidKeyException in case of key issues during scanning of the certificate chain
     * @throws NoSuchAlgorithmException in case of algorithm issues during scanning of the certificate chain
     * @throws NoSuchProviderException in case of provider issues during scanning of the certificate chain
     * @throws SignatureException in case of signature issues during scanning of the certificate chain
     */
    public static CertificateVerificationStatus getCertificateVerificationStatusUnchecked(KeyStoreCertInfo certInfo, KeyStore keyStore)
            throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        return getCertificateVerificationStatusUnchecked(certInfo, keyStore, null);
    }

    /**
     * Supplies the verification status for a certificate signature using keys and certs from the supplied key store(s).
     * 
     * @param certInfo the certificate whose signature is to be checked; may be null
     * @param keyStore the key store; may be null.
     * @param trustStore the trust store; may be null.
     * @return the verification status; not null
     * @throws CertificateException in case of certificate decoding issues during scanning of the certificate chain
     * @throws InvalidKeyException in case of key issues during scanning of the certificate chain
     * @throws NoSuchAlgorithmException in case of algorithm issues during scanning of the certificate chain
     * @throws NoSuchProviderException in case of provider issues during scanning of the certificate chain
     * @throws SignatureException in case of signature issues during scanning of the certificate chain
     */
    public static CertificateVerificationStatus getCertificateVerificationStatusUnchecked(KeyStoreCertInfo certInfo, KeyStore keyStore,
            KeyStore trustStore) throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        return getCertificateVerificationStatusUnchecked(certInfo, keyStore, trustStore, null);
    }

    /**
     * Supplies the verification status for a certificate signature using keys and certs from the supplied key store(s) and on the basis of a
     * specified date.
     * 
     * @param certInfo the certificate whose signature is to be checked; may be null
     * @param keyStore the key store; may be null.
     * @param trustStore the trust store; may be null.
     * @param pDate the date to check validity against; null for the current date
     * @return the verification status; not null
     * @throws CertificateException in case of certificate decoding issues during scanning of the certificate chain
     * @throws InvalidKeyException in case of key issues during scanning of the certificate chain
     * @throws NoSuchAlgorithmException in case of algorithm issues during scanning of the certificate chain
     * @throws NoSuchProviderException in case of provider issues during scanning of the certificate chain
     * @throws SignatureException in case of signature issues during scanning of the certificate chain
     */
    public static CertificateVerificationStatus getCertificateVerificationStatusUnchecked(KeyStoreCertInfo certInfo, KeyStore keyStore, KeyStore trustStore, Date pDate) throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        X509Certificate x509Cert = null;
        // A null info and a certificate that is not X.509 both reach verifyChain as null and yield
        // INVALID.
        Certificate cert = certInfo == null ? null : certInfo.getCertificate();
        if (cert instanceof X509Certificate) x509Cert = (X509Certificate) cert;
        return verifyChain(0, x509Cert, keyStore, trustStore, pDate);
    }

    private static CertificateVerificationStatus verifyChain(int pnDepth, X509Certificate cert, KeyStore keyStore, KeyStore trustStore, Date pDateOrNull) throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        // The store contents are dumped at the top level only, so the nested calls for signers do
        // not repeat the listing.
        if (logger.isInfoEnabled() && pnDepth == 0) {
            if (logger.isDebugEnabled()) {
                try {
                    logger.debug("certificate verification start:");

                    logger.debug("- key store certificates:");
                    if (keyStore != null) {
                        for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                            logger.debug("  - " + describeCertificate(keyStore.getCertificate((String) aliases.nextElement())));
                        }
                    }

                    logger.debug("- trust store certificates:");
                    if (trustStore != null) {
                        for (Enumeration aliases = trustStore.aliases(); aliases.hasMoreElements(); ) {
                            logger.debug("  - " + describeCertificate(trustStore.getCertificate((String) aliases.nextElement())));
                        }
                    }
                } catch (KeyStoreException x) {
                    // A store that cannot list its aliases only loses the debug listing;
                    // verification continues.
                    logger.warn("error while logging key store contents", x);
                }
            }
        }

        // The indent is read only inside info-level guards, so a null value otherwise is never
        // used. Depth 2 gives four spaces.
        String indent = !logger.isInfoEnabled() ? null : StringTool.repeat("  ", pnDepth);

        if (cert != null) {
            if (logger.isInfoEnabled()) {
                logger.info(indent + "verifying certificate:");
                logger.info(indent + "- " + describeCertificate(cert));
            }

            // first check for unknown but critical extensions
            if (cert.hasUnsupportedCriticalExtension()) {
                if (logger.isInfoEnabled()) logger.info(indent + "  => UNSUPPORTED (critical extensions)");
                return CertificateVerificationStatus.UNSUPPORTED;
            } else if (logger.isDebugEnabled()) {
                logger.debug(indent + "  has no unsupported critical extensions");
            }

            // check validity (date range)
            try {
                // Validity is checked before the signature, so an expired certificate reports
                // EXPIRED even when its signer is unknown or its signature does not match.
                if (pDateOrNull != null) {
                    cert.checkValidity(pDateOrNull);
                } else {
                    cert.checkValidity();
                }
                if (logger.isDebugEnabled()) logger.debug(indent + "  successfully verified validity (usage time period)");
            } catch (CertificateExpiredException x) {
                if (logger.isInfoEnabled()) logger.info(indent + "  => EXPIRED");
                return CertificateVerificationStatus.EXPIRED;
            } catch (CertificateNotYetValidException x) {
                if (logger.isInfoEnabled()) logger.info(indent + "  => NOT YET VALID");
                return CertificateVerificationStatus.NOT_YET_VALID;
            }

            // check signer
            X500Principal subject = cert.getSubjectX500Principal();
            X500Principal issuer = cert.getIssuerX500Principal();
            // Self-signed is judged by subject equal to issuer alone; the signature check below
            // then uses the certificate's own key.
            boolean selfSigned = subject.equals(issuer);
            X509Certificate signer = null;
            if (selfSigned) {
                signer = cert;
            } else {
                signer = findSubject(issuer, keyStore);
            }

            if (logger.isDebugEnabled()) {
                if (selfSigned) {
                    logger.debug(indent + "  is self signed");
                } else if (signer != null) {
                    logger.debug(indent + "  found signer in key store");
                }
            }

            // check trust store
            boolean trustedSigner = false;
            // The trust store is consulted even when a signer was already found, and a trusted
            // issuer replaces it. A self-signed certificate whose own subject is in the trust
            // store therefore comes out TRUSTED.
            X509Certificate trustedCert = findSubject(issuer, trustStore);
            if (trustedCert != null) {
                signer = trustedCert;
                trustedSigner = true;
                if (logger.isDebugEnabled()) logger.debug(indent + "  found signer in trust store");
            }

            if (signer != null) {
                // A mismatching signature throws here instead of returning a status. At depth 0 it
                // leaves the unchecked methods of this class; for a signer it is caught below and
                // becomes INVALID_SIGNER.
                cert.verify(signer.getPublicKey());
                if (logger.isDebugEnabled()) logger.debug(indent + "  successfully verified signature");
                if (trustedSigner) {
                    if (logger.isInfoEnabled()) logger.info(indent + "  => TRUSTED (signer is in trust store)");
                    return CertificateVerificationStatus.TRUSTED;
                }
                if (!selfSigned) try {
                    // A signer from the key store that another one issued must be a CA whose key
                    // may sign certificates; a self-signed signer ends the chain as its anchor.
                    boolean[] signerKeyUsage = signer.getKeyUsage();
                    if (!signer.getSubjectX500Principal().equals(signer.getIssuerX500Principal())
                            && (signer.getBasicConstraints() < 0 || (signerKeyUsage != null && !signerKeyUsage[5]))) {
                        if (logger.isInfoEnabled()) logger.info(indent + "  => INVALID SIGNER (not a CA)");
                        return CertificateVerificationStatus.INVALID_SIGNER;
                    }
                    // Self-signed certificates end the recursion here, since their signer is
                    // themselves.
                    CertificateVerificationStatus signerStatus = verifyChain(pnDepth + 1, signer, keyStore, trustStore, pDateOrNull);
                    if (signerStatus == CertificateVerificationStatus.TRUSTED) {
                        if (logger.isInfoEnabled()) logger.info(indent + "  => TRUSTED (inherited because signer is trusted)");
                        return CertificateVerificationStatus.TRUSTED;
                    }
                    // Any other signer status, such as EXPIRED, UNKNOWN_SIGNER or UNSUPPORTED,
                    // marks this certificate as INVALID_SIGNER.
                    if (signerStatus != CertificateVerificationStatus.VERIFIED) {
                        if (logger.isInfoEnabled()) logger.info(indent + "  => INVALID SIGNER (inherited)");
                        return CertificateVerificationStatus.INVALID_SIGNER;
                    }
                } catch (RuntimeException x) {
                    // Runtime errors pass through unchanged so they are not reported as a bad
                    // signer; only checked failures in the signer chain are mapped below.
                    throw x;
                } catch (Exception x) {
                    if (logger.isInfoEnabled()) logger.info(indent + "  => INVALID SIGNER (inherited)");
                    return CertificateVerificationStatus.INVALID_SIGNER;
                }

                if (logger.isInfoEnabled()) logger.info(indent + "  => VERIFIED");
                return CertificateVerificationStatus.VERIFIED;
            }

            if (logger.isInfoEnabled()) logger.info(indent + "  => UNKNOWN SIGNER");
            // The issuer is in neither store and the certificate is not self-signed.
            return CertificateVerificationStatus.UNKNOWN_SIGNER;
        }

        if (logger.isInfoEnabled()) logger.info(indent + "  => INVALID (null)");
        return CertificateVerificationStatus.INVALID;
    }

    /**
     * Gives subject and hexadecimal serial for the logs; a serial of 255 appears as "#ff". A
     * non-X.509 certificate falls back to toString.
     */
    private static String describeCertificate(Certificate cert) {
        if (cert == null) return "null";
        if (cert instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate) cert;
            return x509.getSubjectDN().getName() + ", #" + x509.getSerialNumber().toString(16);
        }
        return cert.toString();
    }

    /**
     * Supplies the certificate that is associated with the supplied certificate subject, contained by one of the supplied key stores.
     * 
     * @param subject the subject to search for; potentially null.
     * @param keyStore the key store; may be null.
     * @param trustStore the trust store; may be null.
     * @return the certificate; potentially null
     */
    public static X509Certificate findSubject(X500Principal subject, KeyStore keyStore, KeyStore trustStore) {
        X509Certificate cert = null;
        // The key store is searched first, so its match wins over a trust store certificate with
        // the same subject.
        if (keyStore != null) cert = findSubject(subject, keyStore);
        if (cert == null && trustStore != null) cert = findSubject(subject, trustStore);
        return cert;
    }

    /**
     * Supplies the certificate that is associated with the supplied certificate subject, contained by the supplied key store.
     * 
     * @param subject the subject to search for; potentially null.
     * @param keyStore the key store; may be null.
     * @return the certificate; potentially null
     */
    public static X509Certificate findSubject(X500Principal subject, KeyStore keyStore) {
        // For each alias, the entry's own certificate is compared first, and a match returns at
        // once. A match inside a chain is only remembered while the scan goes on, so a later alias
        // can replace it or return a direct match. Subjects are compared as X500Principal objects,
        // not as strings.
        X509Certificate result = null;
        if (subject != null && keyStore != null) {
            try {
                for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                    String alias = (String) aliases.nextElement();

                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        X509Certificate x509Cert = (X509Certificate) cert;
                        if (subject.equals(x509Cert.getSubjectX500Principal())) return x509Cert;
                    }

                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    if (chain != null && chain.length > 0) {
                        // The entry's own certificate was already compared above and is skipped
                        // within its chain.
                        for (Certificate chainPart: chain)
                            if (chainPart instanceof X509Certificate && !chainPart.equals(cert)) {
                                X509Certificate x509CertPart = (X509Certificate) chainPart;
                                if (subject.equals(x509CertPart.getSubjectX500Principal())) {
                                    result = x509CertPart;
                                    // Leaves the chain of this alias only; the loop over aliases
                                    // continues.
                                    break;
                                }
                            }
                    }
                }
            } catch (KeyStoreException x) {
                // search ends silently; the result found so far is returned
            }
        }
        // Null when subject or store is null, or nothing matched.
        return result;
    }

    private static String formatMessage(String pszKey, Object... pParameters) {
        // The key is resolved against the message resources of this class.
        return new Message(CertificateVerificationTool.class, pszKey).format(pParameters);
    }
}
