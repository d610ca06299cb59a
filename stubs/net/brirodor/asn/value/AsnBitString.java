// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.util.Arrays;
import java.util.HexFormat;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;

/** ASN.1 BIT STRING: the content is the number of unused bits, then the bits. */
public class AsnBitString
    extends AsnPrimitiveValueBase
{
    /** Create an empty bit string. */
    public AsnBitString()
    {
        this( new byte[0] );
    }

    /** Create a bit string of all bits of the given octets. */
    public AsnBitString( byte[] bits )
    {
        super( new AsnTagImpl( AsnTagClass.UNIVERSAL, AsnTagNature.PRIMITIVE, 3 ), join( 0, bits ));
    }

    /** @return the octets holding the bits, without the unused-bits count. */
    public byte[] getBits()
    {
        return Arrays.copyOfRange( content(), 1, content().length );
    }

    /**
     * Set the first bitCount bits of the given octets; octets past them are dropped and the
     * unused bits of the last one cleared.
     */
    public void setBits( byte[] bits, int bitCount )
        throws AsnException
    {
        final byte[] used = Arrays.copyOf( bits, ( bitCount + 7 ) / 8 );
        final int unused = used.length * 8 - bitCount;
        if( used.length > 0 )
        {
            used[used.length - 1] &= (byte)( 0xFF << unused );
        }
        setContent( join( unused, used ));
    }

    private static byte[] join( int unused, byte[] bits )
    {
        final byte[] content = new byte[bits.length + 1];
        content[0] = (byte)unused;
        System.arraycopy( bits, 0, content, 1, bits.length );
        return content;
    }

    @Override
    protected void check( byte[] content )
        throws AsnException
    {
        if( content.length == 0 || content[0] < 0 || content[0] > 7
            || ( content.length == 1 && content[0] != 0 ))
        {
            throw new AsnException( "invalid BIT STRING" );
        }
    }

    @Override
    public String toString()
    {
        return "(" + content()[0] + " unused) " + HexFormat.of().formatHex( getBits());
    }
}
