// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.nio.charset.StandardCharsets;

import net.brirodor.asn.AsnStringValue;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** ASN.1 UTF8String. */
public class AsnUTF8String
    extends AsnPrimitiveValueBase
    implements AsnStringValue
{
    public AsnUTF8String()
    {
        this( "" );
    }

    public AsnUTF8String( String value )
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.PRIMITIVE, 12 ),
            value.getBytes( StandardCharsets.UTF_8 ));
    }

    public String getValue()
    {
        return new String( content(), StandardCharsets.UTF_8 );
    }

    @Override
    public String toString()
    {
        return getValue();
    }
}
