package net.brirodor.security;

public enum CertificateVerificationStatus {

    TRUSTED,
    VERIFIED,
    /** the cert has expired */
    EXPIRED,
    /** the cert isn't yet valid (startdate in the future) */
    NOT_YET_VALID,
    UNKNOWN_SIGNER,
    /** CA Signature is not valid */
    INVALID_SIGNER,
    UNSUPPORTED,
    /** certificate is invalid. */
    INVALID;

    private static final long serialVersionUID = 3716394590612282992L;

}
