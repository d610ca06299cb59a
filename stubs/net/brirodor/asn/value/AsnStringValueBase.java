// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.nio.charset.Charset;

import net.brirodor.asn.AsnStringValue;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** A character string: its content octets are the text in the type's character set. */
public abstract class AsnStringValueBase
    extends AsnPrimitiveValueBase
    implements AsnStringValue
{
    private final Charset charset;

    protected AsnStringValueBase( int tagNumber, Charset charset, String value )
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.PRIMITIVE, tagNumber ),
            value.getBytes( charset ));
        this.charset = charset;
    }

    public String getValue()
    {
        return new String( content(), this.charset );
    }

    @Override
    public String toString()
    {
        return getValue();
    }
}
