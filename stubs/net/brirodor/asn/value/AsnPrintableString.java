// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.nio.charset.StandardCharsets;

/** ASN.1 PrintableString. */
public class AsnPrintableString
    extends AsnStringValueBase
{
    public AsnPrintableString()
    {
        this( "" );
    }

    public AsnPrintableString( String value )
    {
        super( 19, StandardCharsets.ISO_8859_1, value );
    }
}
