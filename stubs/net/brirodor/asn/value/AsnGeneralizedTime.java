// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.nio.charset.StandardCharsets;

import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** ASN.1 GeneralizedTime: YYYYMMDDhhmmssZ in UTC; decoded text is kept as it was. */
public class AsnGeneralizedTime
    extends AsnPrimitiveValueBase
{
    /** An empty value, filled by the decoder. */
    public AsnGeneralizedTime()
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.PRIMITIVE, 24 ), new byte[0] );
    }

    @Override
    public String toString()
    {
        return new String( content(), StandardCharsets.US_ASCII );
    }
}
