// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** ASN.1 OCTET STRING. */
public class AsnOctetString
    extends AsnPrimitiveValueBase
{
    public AsnOctetString()
    {
        this( new byte[0] );
    }

    public AsnOctetString( byte[] bytes )
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.PRIMITIVE, 4 ), bytes.clone());
    }

    public byte[] getBytes()
    {
        return content().clone();
    }
}
