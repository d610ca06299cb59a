package net.brirodor.security;

import java.security.KeyStoreException;

/**
 * Base implementation for entry filter; rejects {@code null} entries.
 * 
 */
abstract class BaseEntryFilter implements EntryFilter {

    /**
     * Default constructor for subclasses.
     */
    protected BaseEntryFilter() {
    }

    /**
     * Returns {@code true} if the given entry is not {@code null} and meets the specified criteria.
     * <strong>This method is <code>final</code>.</strong>
     * 
     * @param entry
     *            entry to check
     * @return {@code true} if the given entry meets the specified criteria
     * @throws KeyStoreException
     *             if the given entry cannot be accessed
     */
    @Override
    public final boolean matches(final KeyStoreEntryInfo entry) throws KeyStoreException {
        // Short-circuiting means accept is never called with null. Because this method is final,
        // subclasses cannot skip the null check.
        return entry != null && accept(entry);
    }

    /**
     * Returns {@code true} if the given entry meets the specified criteria.
     * 
     * @param entry
     *            entry to check, never {@code null}
     * @return {@code true} if the given entry meets the specified criteria
     * @throws KeyStoreException
     *             if the given entry cannot be accessed
     */
    protected abstract boolean accept(KeyStoreEntryInfo entry) throws KeyStoreException;

}
