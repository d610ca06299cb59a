// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.support;

import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;
import net.brirodor.asn.AsnValue;
import net.brirodor.asn.value.AsnUnknownStructure;

/** Helpers for tagged values. */
public final class AsnTaggedValueTool
{
    private AsnTaggedValueTool()
    {
    }

    /** @return an explicit constructed context-specific tag [number] holding the value. */
    public static AsnUnknownStructure newContextSpecificTaggedValue( int number, AsnValue value )
    {
        final AsnUnknownStructure structure = new AsnUnknownStructure(
            new AsnTagImpl( AsnTagClass.CONTEXT_SPECIFIC, AsnTagNature.CONSTRUCTED, number ));
        structure.add( value );
        return structure;
    }
}
