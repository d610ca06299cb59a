package net.brirodor.security;

import net.brirodor.util.ArgumentTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.HashTool;

/**
 * Encapsulates an X.509 extension.
 */
public final class Extension {

    // the extension's ISO OID (dotted decimal, e.g. 1.3.6.1.4.1.42.2.17)
    private final String oid;

    // the extension's criticality
    private final boolean critical;

    // the extension's value
    private final byte[] value;

    /**
     * Ctor: non-critical extension.
     * @param pOID The extension's ISO OID (dotted decimal, e.g. 1.3.6.1.4.1.42.2.17), not null
     * @param pValue The extension's value, a byte array, not null
     */
    public Extension (String pOID, byte[] pValue) {
        // Criticality defaults to false.
        this (pOID, false, pValue);
    }

    /**
     * Ctor: full-blown.
     * @param pOID The extension's ISO OID (dotted decimal, e.g. 1.3.6.1.4.1.42.2.17), not null
     * @param pbCritical The extension's criticality.
     * @param pValue The extension's value, a byte array, not null
     */
    public Extension (String pOID, boolean pbCritical, byte[] pValue) {
        oid = ArgumentTool.nonNullArgument(pOID, "pOID");
        critical = pbCritical;
        value = ArgumentTool.nonNullArgument(pValue, "pValue");
    }

    /**
     * @return The extension's OID, a dotted decimal string, not null
     */
    public final String getOID () {
        return oid;
    }

    /**
     * @return The critical attribute for this extension.
     */
    public final boolean isCritical () {
        return critical;
    }

    /**
     * @return The extension's value, a byte array, not null
     */
    public final byte[] getValue () {
        // Returns a new copy on each call so callers cannot change the stored bytes.
        return value.clone();
    }

    // --- service ---

    @Override
    public final boolean equals (Object pOther) {
        return pOther == this ||
            (pOther != null && getClass() == pOther.getClass() && isEqualTo(pOther));
    }

    private boolean isEqualTo (Object pOther) {
        Extension oOther = (Extension) pOther;
        // Two extensions are equal only if OID, criticality and value all match.
        return EqualTool.equals(oid, oOther.oid)
            && EqualTool.equals(critical, oOther.critical)
            && EqualTool.equals(value, oOther.value);
    }

    @Override
    public final int hashCode () {
        return HashTool.combine(getClass().hashCode(), computeHashCode());
    }

    private int computeHashCode () {
        return HashTool.combine(new int[] {HashTool.compute(oid), HashTool.compute(critical), HashTool.compute(value)});
    }

    @Override
    public String toString () {
        // Shows only the byte count, not the bytes, e.g.
        // "1.3.6.1.4.1.42.2.17,critical:false,bytes:3".
        return oid + ",critical:" + critical + ",bytes:" + value.length;
    }
}
