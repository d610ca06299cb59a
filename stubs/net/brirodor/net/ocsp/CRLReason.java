// Stand-in for the maker's net.brirodor.net.ocsp library, written from its callers.
package net.brirodor.net.ocsp;

/**
 * The revocation reasons of RFC 5280 with their codes; texts in CRLReason.properties.
 */
public enum CRLReason
{
    UNSPECIFIED(0),
    KEY_COMPROMISE(1),
    CA_COMPROMISE(2),
    AFFILIATION_CHANGED(3),
    SUPERSEDED(4),
    CESSATION_OF_OPERATION(5),
    CERTIFICATE_HOLD(6),
    REMOVE_FROM_CRL(8),
    PRIVILEGE_WITHDRAWN(9),
    AA_COMPROMISE(10);

    final int code;

    CRLReason(int pCode)
    {
        code = pCode;
    }
}
