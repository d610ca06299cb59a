// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.nio.charset.StandardCharsets;

import net.brirodor.asn.AsnStringValue;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** ASN.1 IA5String. */
public class AsnIA5String
    extends AsnPrimitiveValueBase
    implements AsnStringValue
{
    public AsnIA5String()
    {
        this( "" );
    }

    public AsnIA5String( String value )
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.PRIMITIVE, 22 ),
            value.getBytes( StandardCharsets.ISO_8859_1 ));
    }

    public String getValue()
    {
        return new String( content(), StandardCharsets.ISO_8859_1 );
    }

    @Override
    public String toString()
    {
        return getValue();
    }
}
