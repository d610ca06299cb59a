// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.nio.charset.StandardCharsets;

import net.brirodor.asn.AsnStringValue;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** ASN.1 BMPString (UTF-16BE). */
public class AsnBMPString
    extends AsnPrimitiveValueBase
    implements AsnStringValue
{
    public AsnBMPString()
    {
        this( "" );
    }

    public AsnBMPString( String value )
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.PRIMITIVE, 30 ),
            value.getBytes( StandardCharsets.UTF_16BE ));
    }

    public String getValue()
    {
        return new String( content(), StandardCharsets.UTF_16BE );
    }

    @Override
    public String toString()
    {
        return getValue();
    }
}
