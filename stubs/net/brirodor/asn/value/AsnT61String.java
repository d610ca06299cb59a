// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.nio.charset.StandardCharsets;

/** ASN.1 T61String (TeletexString, read byte by byte as Latin-1). */
public class AsnT61String
    extends AsnStringValueBase
{
    public AsnT61String()
    {
        this( "" );
    }

    public AsnT61String( String value )
    {
        super( 20, StandardCharsets.ISO_8859_1, value );
    }
}
