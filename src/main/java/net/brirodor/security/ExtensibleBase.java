package net.brirodor.security;

import java.util.Iterator;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.ReadOnlyMap;
import net.brirodor.util.ShieldableLinkedHashMap;

/**
 * Base class for objects that have custom extensions.
 *
 */
public class ExtensibleBase implements Extensible {

    // custom extensions
    private ShieldableLinkedHashMap<String,Extension> extensions;

    /**
     * Default constructor: no extensions are defined.
     */
    public ExtensibleBase () {
    }

    /**
     * Copy ctor.
     * Copies the extensions of the supplied object; the extension objects themselves are shared.
     * @param pOther The object to copy.
     */
    public ExtensibleBase (ExtensibleBase pOther) {
        copyExtensionsFrom(pOther);
    }

    // --- custom extensions ---

    @Override
    public final boolean hasCustomExtensions () {
        // The map is null whenever there are no extensions, and removal turns an emptied map back
        // into null, so a non-null map always holds at least one entry.
        return extensions != null;
    }

    @Override
    public final ReadOnlyMap<String,Extension> getCustomExtensions () {
        // Returns null, not an empty map, when there are no extensions.
        return extensions;
    }

    @Override
    public final boolean hasCustomExtension (String pszOID) {
        return extensions != null && extensions.containsKey(pszOID);
    }

    @Override
    public final Extension getCustomExtension (String pszOID) {
        return extensions == null ? null : extensions.get(pszOID);
    }

    // as per interface
    @Override
    public int getCustomExtensionCount () {
        return extensions == null ? 0 : extensions.size();
    }

    /**
     * Adds the supplied extension to the internal list.
     * Only works if there isn't already an extension with the same OID.
     * @param pExt The extension to add - must be non-null and have a distinct OID.
     * @throws IllegalArgumentException in case an extension with the same OID is already in the list
     */
    public final void addCustomExtension (Extension pExt) {
        putCustomExtension(pExt, true);
    }

    /**
     * Replaces the supplied extension in the internal list.
     * Only works if there's already an extension in the internal list with the same OID.
     * @param pExt The replacing extension - must be non-null and have the OID of an extension in the list.
     * @throws IllegalArgumentException in case no extension with the same OID is in the list
     */
    public final void replaceCustomExtension (Extension pExt) {
        putCustomExtension(pExt, false);
    }

    /**
     * The presence checks run before the map is created or changed, so a rejected add or replace
     * leaves the object as it was.
     */
    private void putCustomExtension (Extension pExt, boolean pbAdd) {
        String szOID = ArgumentTool.nonNullArgument(pExt).getOID();
        if (pbAdd) {
            if (extensions != null && extensions.containsKey(szOID)) {
                throw new IllegalArgumentException("extension with OID " + szOID + " already present");
            }
        } else {
            if (extensions == null || !extensions.containsKey(szOID)) {
                throw new IllegalArgumentException("extension with OID " + szOID + " not present");
            }
        }
        if (extensions == null) extensions = new ShieldableLinkedHashMap<String,Extension>();
        extensions.put(szOID, pExt);
    }

    /**
     * Removes a custom extension.
     * Does nothing in case the supplied OID isn't present in the internal list.
     * @param pszExtOID The OID of the extension to remove - a dotted-decimal string, not null.
     */
    public final void removeCustomExtension (String pszExtOID) {
        if (extensions != null) {
            extensions.remove(pszExtOID);
            // Restores the null-for-empty state, so an emptied object matches one that never had
            // extensions in hasCustomExtensions, equals and hashCode.
            if (extensions.size() == 0) extensions = null;
        }
    }

    // --- service ---

    @Override
    public final boolean equals (Object pOther) {
        // Objects of different classes never compare equal; subclasses bring in their own fields
        // by overriding isEqual and computeHashCode together.
        return pOther == this ||
            (pOther != null && getClass() == pOther.getClass() && isEqual(pOther));
    }

    protected boolean isEqual (Object pOther) {
        ExtensibleBase oOther = (ExtensibleBase) pOther;
        return EqualTool.equals(extensions, oOther.extensions);
    }

    @Override
    public final int hashCode () {
        return HashTool.combine(getClass().hashCode(), computeHashCode());
    }

    protected int computeHashCode () {
        return HashTool.compute(extensions);
    }

    // copy ctor delegate
    private void copyExtensionsFrom (ExtensibleBase pCloneFrom) {
        if (pCloneFrom.extensions == null) {
            extensions = null;

        } else {
            if (extensions == null) extensions = new ShieldableLinkedHashMap<String,Extension>();
            // Each copied extension is keyed by its own OID, as putCustomExtension does.
            for (Iterator itExt = pCloneFrom.extensions.iterator(); itExt.hasNext(); ) {
                Extension oExtension = (Extension) itExt.next();
                extensions.put(oExtension.getOID(), oExtension);
            }
        }
    }
}
