// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.nio.charset.StandardCharsets;

/** ASN.1 IA5String. */
public class AsnIA5String
    extends AsnStringValueBase
{
    public AsnIA5String()
    {
        this( "" );
    }

    public AsnIA5String( String value )
    {
        super( 22, StandardCharsets.ISO_8859_1, value );
    }
}
