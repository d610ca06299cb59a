// Stand-in for the maker's net.brirodor.net.ocsp library, written from its callers.
package net.brirodor.net.ocsp;

/**
 * The status an OCSP responder gives a certificate.
 */
public enum OcspCertStatus
{
    GOOD,
    REVOKED,
    UNKNOWN
}
