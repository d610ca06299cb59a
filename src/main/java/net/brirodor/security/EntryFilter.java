package net.brirodor.security;

import java.security.KeyStoreException;

/**
 * An instance decides whether to include or exclude a certain KeyStore entry.
 * 
 */
interface EntryFilter {

    /**
     * Returns {@code true} if the given entry meets the specified criteria.
     * 
     * @param entry
     *            entry to check
     * @return {@code true} if the given entry meets the specified criteria
     * @throws KeyStoreException
     *             if the given entry cannot be accessed
     */
    public boolean matches(KeyStoreEntryInfo entry) throws KeyStoreException;

}
