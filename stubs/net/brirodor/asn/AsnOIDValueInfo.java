// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn;

/** An object identifier; its toString() is the dotted form ("2.5.4.3"). */
public interface AsnOIDValueInfo
{
    /** @return true if the identifier can be encoded as an OBJECT IDENTIFIER (two or more valid arcs). */
    boolean isAbsolute();
}
