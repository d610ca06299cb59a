// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** ASN.1 SET; a SET keeps the order its values were added or decoded in. */
public class AsnSet
    extends AsnContainerValueBase
{
    public AsnSet()
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.CONSTRUCTED, 17 ));
    }
}
