package net.brirodor.security;

public enum CertificateRevocationMechanism {

    /** none of CRL, OCSP or something else */
    UNDEFINED,
    /** classical X.509 certificate revocation list (CRL) */
    CRL,
    /** on-line certificate status protocol (OCSP) */
    OCSP,
    /** some other means */
    OTHER;

    private static final long serialVersionUID = 5479781892579054126L;

}
