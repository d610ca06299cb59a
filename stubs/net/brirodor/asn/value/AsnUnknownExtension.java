// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import net.brirodor.asn.AsnTag;

/** A primitive value of a tag without known type, kept as raw content octets (see setContent). */
public class AsnUnknownExtension
    extends AsnPrimitiveValueBase
{
    public AsnUnknownExtension( AsnTag tag )
    {
        super( tag, new byte[0] );
    }
}
