package net.brirodor.security;

import net.brirodor.util.ReadOnlyMap;

/**
 * Interface for objects that have custom extensions.
 *
 */
public interface Extensible {

    /**
     * @return Tells if any ordinary custom extensions are defined.
     */
    public boolean hasCustomExtensions ();

    /**
     * @return The number of custom extensions.
     */
    public int getCustomExtensionCount ();

    /**
     * @return The collection of ordinary custom extensions.
     */
    public ReadOnlyMap<String,Extension> getCustomExtensions ();

    /**
     * Tells if a specific ordinary custom extension is defined.
     * @param pszOID The ISO OID of the extension to look for (dotted-decimal string, not null)
     * @return true if such an extension is defined, false otherwise
     */
    public boolean hasCustomExtension (String pszOID);

    /**
     * Retrieves a specific extension, if defined.
     * @param pszOID The ISO OID of the extension to look for (dotted-decimal string, not null)
     * @return The required extensions, if defined; null otherwise.
     */
    public Extension getCustomExtension (String pszOID);
}
