package net.brirodor.security;

import java.security.KeyStoreException;

/**
 * Accepts key entries.
 * 
 */
final class KeyEntryFilter extends BaseEntryFilter {

    /**
     * Instantiates a new {@code KeyEntryFilter}.
     */
    public KeyEntryFilter() {
    }

    /**
     * Returns {@code true} if the given entry is a key entry.
     * <strong>This method is <code>final</code>.</strong>
     * 
     * @param entry
     *            entry to check
     * @return {@code true} if the given entry is a key entry
     * @throws KeyStoreException
     *             if the given entry cannot be accessed
     */
    @Override
    protected final boolean accept(final KeyStoreEntryInfo entry) throws KeyStoreException {
        // Only ever called with a non-null entry, via BaseEntryFilter.matches. A KeyStoreException
        // from the entry propagates to the caller.
        return entry.isKeyEntry();
    }

}
