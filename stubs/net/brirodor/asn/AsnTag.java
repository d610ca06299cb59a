// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn;

import net.brirodor.asn.value.AsnInteger;

/** The tag of an ASN.1 value: class, nature and number. */
public interface AsnTag
{
    AsnTagClass getTagClass();

    boolean isConstructed();

    /** @return the tag number as an INTEGER value. */
    AsnInteger getTagNumber();

    /** @return true if this is the context-specific tag with the given number. */
    boolean hasContextSpecificTagValue( int number );
}
