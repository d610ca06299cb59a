package net.brirodor.security;

import java.security.KeyStoreException;

/**
 * Accepts trusted certificate entries.
 * 
 */
final class TrustedCertFilter extends BaseEntryFilter {

    /**
     * Instantiates a new {@code TrustedCertFilter}.
     */
    public TrustedCertFilter() {
    }

    /**
     * Returns {@code true} if the given entry is a trusted certificate entry.
     * <strong>This method is <code>final</code>.</strong>
     * 
     * @param entry
     *            entry to check
     * @return {@code true} if the given entry is a trusted certificate entry
     * @throws KeyStoreException
     *             if the given entry cannot be accessed
     */
    @Override
    protected final boolean accept(final KeyStoreEntryInfo entry) throws KeyStoreException {
        // Reached only through BaseEntryFilter.matches, so entry is never null. A
        // KeyStoreException raised while querying the entry goes to the caller.
        return entry.isTrustedCertificateEntry();
    }

}
