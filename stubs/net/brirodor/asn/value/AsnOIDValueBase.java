// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnOIDValueInfo;
import net.brirodor.asn.AsnTag;
import net.brirodor.asn.AsnValue;

/** An object identifier value, held as its arcs. */
public abstract class AsnOIDValueBase
    extends AsnPrimitiveValueBase
    implements AsnOIDValueInfo
{
    private static final BigInteger FORTY = BigInteger.valueOf( 40 ), TWO = BigInteger.TWO;

    private BigInteger[] arcs;

    /**
     * @param dotted The dotted form, e.g. "1.2.840.113549".
     * @throws IllegalArgumentException if it is not a dotted list of non-negative numbers.
     */
    protected AsnOIDValueBase( AsnTag tag, String dotted )
    {
        super( tag, null );
        final String[] parts = dotted.split( "\\.", -1 );
        this.arcs = new BigInteger[parts.length];
        for( int i = 0; i < parts.length; i++ )
        {
            if( !parts[i].matches( "[0-9]+" ))
            {
                throw new IllegalArgumentException( "invalid object identifier: " + dotted );
            }
            this.arcs[i] = new BigInteger( parts[i] );
        }
    }

    public boolean isAbsolute()
    {
        return this.arcs.length >= 2 && this.arcs[0].compareTo( TWO ) <= 0
            && ( this.arcs[0].equals( TWO ) || this.arcs[1].compareTo( FORTY ) < 0 );
    }

    @Override
    public byte[] getContent()
        throws AsnException
    {
        if( !isAbsolute())
        {
            throw new AsnException( "cannot encode object identifier " + this );
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for( int i = 1; i < this.arcs.length; i++ )
        {
            final BigInteger arc = i == 1 ? this.arcs[0].multiply( FORTY ).add( this.arcs[1] ) : this.arcs[i];
            final int groups = Math.max( 1, ( arc.bitLength() + 6 ) / 7 );
            for( int g = groups - 1; g >= 0; g-- )
            {
                out.write( ( arc.shiftRight( 7 * g ).intValue() & 0x7F ) | ( g > 0 ? 0x80 : 0 ));
            }
        }
        return out.toByteArray();
    }

    @Override
    public void setContent( byte[] content )
        throws AsnException
    {
        final List<BigInteger> list = new ArrayList<>();
        BigInteger arc = BigInteger.ZERO;
        for( int i = 0; i < content.length; i++ )
        {
            if( arc.signum() == 0 && ( content[i] & 0xFF ) == 0x80 )
            {
                throw new AsnException( "non-minimal object identifier arc" );
            }
            arc = arc.shiftLeft( 7 ).or( BigInteger.valueOf( content[i] & 0x7F ));
            if( ( content[i] & 0x80 ) == 0 )
            {
                if( list.isEmpty())
                {
                    final BigInteger first = arc.compareTo( FORTY.add( FORTY )) >= 0 ? TWO : arc.divide( FORTY );
                    list.add( first );
                    arc = arc.subtract( first.multiply( FORTY ));
                }
                list.add( arc );
                arc = BigInteger.ZERO;
            }
        }
        if( list.isEmpty() || ( content[content.length - 1] & 0x80 ) != 0 )
        {
            throw new AsnException( "truncated object identifier" );
        }
        this.arcs = list.toArray( new BigInteger[0] );
    }

    @Override
    public boolean equals( Object that )
    {
        return that != null && that.getClass() == getClass()
            && Objects.equals( getTag(), ((AsnValue)that).getTag() )
            && Arrays.equals( this.arcs, ((AsnOIDValueBase)that).arcs );
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode( this.arcs );
    }

    /** @return the dotted form. */
    @Override
    public String toString()
    {
        final StringBuilder buf = new StringBuilder();
        for( BigInteger arc : this.arcs )
        {
            buf.append( buf.length() > 0 ? "." : "" ).append( arc );
        }
        return buf.toString();
    }
}
