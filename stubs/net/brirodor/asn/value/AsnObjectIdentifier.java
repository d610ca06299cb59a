// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import net.brirodor.asn.AsnOIDValueInfo;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** ASN.1 OBJECT IDENTIFIER. */
public class AsnObjectIdentifier
    extends AsnOIDValueBase
{
    public AsnObjectIdentifier()
    {
        this( "0.0" );
    }

    /** @param dotted The dotted form, e.g. "2.5.4.3". */
    public AsnObjectIdentifier( String dotted )
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.PRIMITIVE, 6 ), dotted );
    }

    /** Copy the identifier of another value, with the universal tag. */
    public AsnObjectIdentifier( AsnOIDValueInfo info )
    {
        this( info.toString());
    }

    @Override
    public AsnObjectIdentifier duplicate()
    {
        return (AsnObjectIdentifier)super.duplicate();
    }
}
