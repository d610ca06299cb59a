// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.nio.charset.StandardCharsets;

/** ASN.1 BMPString (UTF-16BE). */
public class AsnBMPString
    extends AsnStringValueBase
{
    public AsnBMPString()
    {
        this( "" );
    }

    public AsnBMPString( String value )
    {
        super( 30, StandardCharsets.UTF_16BE, value );
    }
}
