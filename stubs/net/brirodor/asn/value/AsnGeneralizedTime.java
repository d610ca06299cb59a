// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** ASN.1 GeneralizedTime: YYYYMMDDhhmmssZ in UTC; decoded text is kept as it was. */
public class AsnGeneralizedTime
    extends AsnPrimitiveValueBase
{
    public AsnGeneralizedTime()
    {
        this( new Date());
    }

    private AsnGeneralizedTime( Date date )
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.PRIMITIVE, 24 ),
            format( date ).getBytes( StandardCharsets.US_ASCII ));
    }

    private static String format( Date date )
    {
        final SimpleDateFormat format = new SimpleDateFormat( "yyyyMMddHHmmss'Z'" );
        format.setTimeZone( TimeZone.getTimeZone( "UTC" ));
        return format.format( date );
    }

    @Override
    public String toString()
    {
        return new String( content(), StandardCharsets.US_ASCII );
    }
}
