// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.codec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnTag;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;
import net.brirodor.asn.AsnValue;
import net.brirodor.asn.value.*;

/**
 * DER decoder whose subclasses map context-specific tags to value classes. A value's key is the
 * tag numbers from the outermost value down to it, joined by dots ("16.16.0" is a [0] inside a
 * SEQUENCE inside a SEQUENCE). A mapped context tag is decoded as the mapped class and keeps its
 * tag; an unmapped one becomes AsnUnknownStructure (constructed) or AsnUnknownExtension.
 */
public abstract class AsnValueFactoryContextBase
{
    private static final Map<Integer, Class<?>> UNIVERSAL = Map.ofEntries(
        Map.entry( 1, AsnBoolean.class ), Map.entry( 2, AsnInteger.class ),
        Map.entry( 3, AsnBitString.class ), Map.entry( 4, AsnOctetString.class ),
        Map.entry( 5, AsnNull.class ), Map.entry( 6, AsnObjectIdentifier.class ),
        Map.entry( 12, AsnUTF8String.class ), Map.entry( 16, AsnSequence.class ),
        Map.entry( 17, AsnSet.class ), Map.entry( 19, AsnPrintableString.class ),
        Map.entry( 20, AsnT61String.class ), Map.entry( 22, AsnIA5String.class ),
        Map.entry( 23, AsnUTCTime.class ), Map.entry( 24, AsnGeneralizedTime.class ),
        Map.entry( 30, AsnBMPString.class ));

    /** Whether a value that does not fit its type is kept as an unknown value instead of failing. */
    private final boolean acceptInvalid;
    private Map<String, Class> contextTypes;

    protected AsnValueFactoryContextBase( boolean acceptInvalid )
    {
        this.acceptInvalid = acceptInvalid;
    }

    /** Fill the map from keys of context-specific values to the classes they decode as. */
    protected abstract void initializeContextTypeMap( Map<String, Class> map );

    /**
     * Decode exactly one value.
     * @throws AsnException on bad tags or lengths, trailing bytes or invalid content.
     */
    public final AsnValue decode( byte[] data )
        throws AsnException
    {
        if( this.contextTypes == null )
        {
            this.contextTypes = new HashMap<>();
            initializeContextTypeMap( this.contextTypes );
        }
        final int[] pos = { 0 };
        final AsnValue value = read( data, pos, data.length, null );
        if( pos[0] != data.length )
        {
            throw new AsnException( "trailing bytes after offset " + pos[0] );
        }
        return value;
    }

    private AsnValue read( byte[] data, int[] pos, int end, String parentKey )
        throws AsnException
    {
        int p = pos[0];
        if( p >= end )
        {
            throw new AsnException( "truncated value at offset " + p );
        }
        final int first = data[p++] & 0xFF;
        final AsnTagClass tagClass = AsnTagClass.values()[first >> 6];
        final boolean constructed = ( first & 0x20 ) != 0;
        int number = first & 0x1F;
        if( number == 0x1F )
        {
            number = 0;
            int b;
            do
            {
                if( p >= end || number > ( Integer.MAX_VALUE >> 7 ) || ( number == 0 && data[p] == (byte)0x80 ))
                {
                    throw new AsnException( "bad tag at offset " + pos[0] );
                }
                b = data[p++] & 0xFF;
                number = ( number << 7 ) | ( b & 0x7F );
            }
            while( ( b & 0x80 ) != 0 );
            if( number < 0x1F )
            {
                throw new AsnException( "bad tag at offset " + pos[0] );
            }
        }
        if( p >= end )
        {
            throw new AsnException( "missing length at offset " + p );
        }
        int length = data[p++] & 0xFF;
        if( length > 0x7F )
        {
            final int n = length & 0x7F;
            if( n == 0 || n > 4 || n > end - p || data[p] == 0 )
            {
                throw new AsnException( "bad length at offset " + ( p - 1 ));
            }
            length = 0;
            for( int i = 0; i < n; i++ )
            {
                length = ( length << 8 ) | ( data[p++] & 0xFF );
            }
            if( length < 0x80 )
            {
                throw new AsnException( "bad length at offset " + ( p - 1 - n ));
            }
        }
        if( length < 0 || length > end - p )
        {
            throw new AsnException( "length " + length + " past the end at offset " + p );
        }
        pos[0] = p + length;
        final AsnTag tag = new AsnTagImpl( tagClass,
            constructed ? AsnTagNature.CONSTRUCTED : AsnTagNature.PRIMITIVE, number );
        final String key = parentKey == null ? Integer.toString( number ) : parentKey + "." + number;
        final Class<?> type = tagClass == AsnTagClass.UNIVERSAL ? UNIVERSAL.get( number )
            : tagClass == AsnTagClass.CONTEXT_SPECIFIC ? this.contextTypes.get( key ) : null;
        if( type != null )
        {
            try
            {
                final AsnValue value = (AsnValue)type.getDeclaredConstructor().newInstance();
                if( ( value instanceof AsnContainerValueBase ) != constructed )
                {
                    throw new AsnException( tag + " at offset " + ( pos[0] - length )
                        + " is not of the form of " + type.getSimpleName());
                }
                value.setTag( tag );
                return fill( value, data, p, pos[0], key );
            }
            catch( AsnException e )
            {
                if( !this.acceptInvalid )
                {
                    throw e;
                }
            }
            catch( ReflectiveOperationException e )
            {
                throw new AsnException( "cannot create " + type.getName(), e );
            }
        }
        return fill( constructed ? new AsnUnknownStructure( tag ) : new AsnUnknownExtension( tag ),
            data, p, pos[0], key );
    }

    private AsnValue fill( AsnValue value, byte[] data, int start, int end, String key )
        throws AsnException
    {
        if( value instanceof AsnContainerValueBase )
        {
            final int[] pos = { start };
            while( pos[0] < end )
            {
                ((AsnContainerValueBase)value).add( read( data, pos, end, key ));
            }
        }
        else
        {
            ((AsnPrimitiveValueBase)value).setContent( Arrays.copyOfRange( data, start, end ));
        }
        return value;
    }
}
