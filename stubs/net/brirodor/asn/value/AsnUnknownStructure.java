// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import net.brirodor.asn.AsnTag;

/** A constructed value of a tag without known type, e.g. an explicit context-specific tag. */
public class AsnUnknownStructure
    extends AsnContainerValueBase
{
    public AsnUnknownStructure( AsnTag tag )
    {
        super( tag );
    }
}
