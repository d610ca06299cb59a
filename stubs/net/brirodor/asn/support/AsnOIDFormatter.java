// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.support;

import net.brirodor.asn.AsnOIDValueInfo;

/** Text forms of object identifiers, with the names of known ones. */
public interface AsnOIDFormatter
{
    boolean isKnown( String oid );

    boolean isKnown( AsnOIDValueInfo oid );

    /** @return the whole identifier, known components by name. */
    String format( String oid );

    String format( AsnOIDValueInfo oid );

    /** @return the name of a known identifier, or the dotted form of an unknown one. */
    String formatLastComponent( String oid );

    String formatLastComponent( AsnOIDValueInfo oid );

    /** Whether names are followed by their number, as in "commonName(3)". @return this */
    AsnOIDFormatter setAlwaysDisplayNumbers( boolean always );
}
