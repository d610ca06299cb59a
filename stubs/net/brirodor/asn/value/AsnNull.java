// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** ASN.1 NULL. */
public class AsnNull
    extends AsnPrimitiveValueBase
{
    public AsnNull()
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.PRIMITIVE, 5 ), new byte[0] );
    }

    @Override
    protected void check( byte[] content )
        throws AsnException
    {
        if( content.length != 0 )
        {
            throw new AsnException( "NULL with content" );
        }
    }

    @Override
    public String toString()
    {
        return "NULL";
    }
}
