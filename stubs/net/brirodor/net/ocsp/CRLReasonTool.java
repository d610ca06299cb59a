// Stand-in for the maker's net.brirodor.net.ocsp library, written from its callers.
package net.brirodor.net.ocsp;

import java.security.cert.X509CRLEntry;

/**
 * Maps reason codes and CRL entries to {@link CRLReason}.
 */
public final class CRLReasonTool
{
    private CRLReasonTool()
    {
    }

    /** The reason of a CRL entry, or null if it has none. */
    public static CRLReason extract(X509CRLEntry pEntry)
    {
        java.security.cert.CRLReason lReason = pEntry.getRevocationReason();
        // The JDK's constants are in code order (UNUSED standing for 7).
        return lReason == null ? null : fromCode(lReason.ordinal());
    }

    /** The reason with the given RFC 5280 code, or null for an unknown code. */
    static CRLReason fromCode(int pCode)
    {
        for (CRLReason lReason : CRLReason.values())
        {
            if (lReason.code == pCode)
            {
                return lReason;
            }
        }
        return null;
    }
}
