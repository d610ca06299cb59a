// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.nio.charset.StandardCharsets;

/** ASN.1 UTF8String. */
public class AsnUTF8String
    extends AsnStringValueBase
{
    public AsnUTF8String()
    {
        this( "" );
    }

    public AsnUTF8String( String value )
    {
        super( 12, StandardCharsets.UTF_8, value );
    }
}
