// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** ASN.1 BOOLEAN; true is written as 0xFF. */
public class AsnBoolean
    extends AsnPrimitiveValueBase
{
    public AsnBoolean()
    {
        this( Boolean.FALSE );
    }

    public AsnBoolean( Boolean value )
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.PRIMITIVE, 1 ),
            new byte[]{ (byte)( value.booleanValue() ? 0xFF : 0 ) } );
    }

    public Boolean getValue()
    {
        return Boolean.valueOf( content()[0] != 0 );
    }

    @Override
    protected void check( byte[] content )
        throws AsnException
    {
        if( content.length != 1 )
        {
            throw new AsnException( "BOOLEAN of " + content.length + " octets" );
        }
    }

    @Override
    public String toString()
    {
        return getValue().toString();
    }
}
