// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.support;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnTag;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnValue;
import net.brirodor.asn.codec.AsnValueFactoryContextBase;
import net.brirodor.asn.value.AsnContainerValueBase;
import net.brirodor.asn.value.AsnOIDValueBase;
import net.brirodor.asn.value.AsnOctetString;
import net.brirodor.asn.value.AsnPrimitiveValueBase;
import net.brirodor.asn.value.AsnUnknownExtension;
import net.brirodor.asn.value.AsnUnknownStructure;

/** DER decoding, encoding and text dumps of ASN.1 values. */
public final class AsnTool
{
    private AsnTool()
    {
    }

    /** Decode one value; context-specific tags become unknown values. */
    public static AsnValue decodeOne( byte[] data )
        throws AsnException
    {
        return decodeOne( data, new AsnValueFactoryContextBase( false )
        {
            @Override
            protected void initializeContextTypeMap( Map<String, Class> map )
            {
                // no context-specific tag has a type here
            }
        } );
    }

    /** Decode one value, context-specific tags typed by the context's map. */
    public static AsnValue decodeOne( byte[] data, AsnValueFactoryContextBase context )
        throws AsnException
    {
        return context.decode( data );
    }

    /** @return the DER encoding of the value with its tag. */
    public static byte[] encode( AsnValue value )
        throws AsnException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        write( out, value );
        return out.toByteArray();
    }

    private static void write( ByteArrayOutputStream out, AsnValue value )
        throws AsnException
    {
        final AsnTag tag = value.getTag();
        if( tag == null )
        {
            throw new AsnException( "value without tag: " + value.getClass().getSimpleName());
        }
        final byte[] content;
        if( value instanceof AsnContainerValueBase )
        {
            final ByteArrayOutputStream inner = new ByteArrayOutputStream();
            for( AsnValue child : (AsnContainerValueBase)value )
            {
                write( inner, child );
            }
            content = inner.toByteArray();
        }
        else
        {
            content = ((AsnPrimitiveValueBase)value).getContent();
        }
        final int number = tag.getTagNumber().getValueAsInt();
        final int first = ( tag.getTagClass().ordinal() << 6 ) | ( tag.isConstructed() ? 0x20 : 0 );
        if( number < 0x1F )
        {
            out.write( first | number );
        }
        else
        {
            out.write( first | 0x1F );
            writeBase128( out, number );
        }
        if( content.length < 0x80 )
        {
            out.write( content.length );
        }
        else
        {
            final int n = ( 39 - Integer.numberOfLeadingZeros( content.length )) / 8;
            out.write( 0x80 | n );
            for( int i = n - 1; i >= 0; i-- )
            {
                out.write( content.length >>> ( 8 * i ));
            }
        }
        out.writeBytes( content );
    }

    private static void writeBase128( ByteArrayOutputStream out, int number )
    {
        for( int shift = ( 31 - Integer.numberOfLeadingZeros( number )) / 7 * 7; shift >= 0; shift -= 7 )
        {
            out.write( ( ( number >>> shift ) & 0x7F ) | ( shift > 0 ? 0x80 : 0 ));
        }
    }

    /**
     * Dump a DER encoding as indented text, one value a line: tag (if not universal), type and
     * value; object identifiers through the formatter if one is given.
     * @param encapsulated Whether OCTET STRINGs holding one DER value are dumped as that value.
     */
    public static String toString( byte[] data, boolean encapsulated, AsnOIDFormatter formatter )
        throws AsnException
    {
        final StringBuilder buf = new StringBuilder();
        dump( buf, decodeOne( data ), 0, encapsulated, formatter );
        return buf.toString();
    }

    private static void dump( StringBuilder buf, AsnValue value, int depth, boolean encapsulated,
        AsnOIDFormatter formatter )
    {
        buf.append( "  ".repeat( depth ));
        if( value.getTag().getTagClass() != AsnTagClass.UNIVERSAL
            || value instanceof AsnUnknownStructure || value instanceof AsnUnknownExtension )
        {
            buf.append( value.getTag()).append( ' ' );
        }
        buf.append( value.getClass().getSimpleName().substring( 3 ));
        if( value instanceof AsnContainerValueBase )
        {
            buf.append( '\n' );
            for( AsnValue child : (AsnContainerValueBase)value )
            {
                dump( buf, child, depth + 1, encapsulated, formatter );
            }
            return;
        }
        if( encapsulated && value instanceof AsnOctetString )
        {
            try
            {
                final AsnValue inner = decodeOne( ((AsnOctetString)value).getBytes());
                buf.append( " encapsulating\n" );
                dump( buf, inner, depth + 1, encapsulated, formatter );
                return;
            }
            catch( AsnException e )
            {
                // not a DER value: shown as octets below
            }
        }
        buf.append( ' ' ).append( formatter != null && value instanceof AsnOIDValueBase
            ? formatter.format( (AsnOIDValueBase)value ) : value.toString()).append( '\n' );
    }
}
