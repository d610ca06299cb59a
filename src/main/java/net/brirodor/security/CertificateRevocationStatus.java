/*
 * Possible outcomes of a revocation check, held by CertificateRevocationInfo.
 */
package net.brirodor.security;

public enum CertificateRevocationStatus {

    UNCHECKED,
    VALID,
    UNVERIFIED,
    REVOKED;

    private static final long serialVersionUID = 1172317360599323066L;

}
