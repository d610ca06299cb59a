// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnTag;
import net.brirodor.asn.AsnValue;

/** A primitive value: its content octets are kept as decoded, so it re-encodes unchanged. */
public abstract class AsnPrimitiveValueBase
    extends AsnValue
{
    private byte[] content;

    protected AsnPrimitiveValueBase( AsnTag tag, byte[] content )
    {
        super( tag );
        this.content = content;
    }

    /**
     * @return the content octets of the encoding.
     * @throws AsnException if the value cannot be encoded.
     */
    public byte[] getContent()
        throws AsnException
    {
        return this.content.clone();
    }

    /**
     * Set the content octets.
     * @throws AsnException if they are no valid content of this type.
     */
    public void setContent( byte[] content )
        throws AsnException
    {
        check( content );
        this.content = content.clone();
    }

    /** Check content octets before they are taken; any content passes unless overridden. */
    protected void check( byte[] content )
        throws AsnException
    {
        if( content == null )
        {
            throw new AsnException( "missing content" );
        }
    }

    /** @return the content octets, not copied; for subclasses that only read them. */
    protected final byte[] content()
    {
        return this.content;
    }

    @Override
    public boolean equals( Object that )
    {
        return that != null && that.getClass() == getClass()
            && Objects.equals( getTag(), ((AsnValue)that).getTag() )
            && Arrays.equals( this.content, ((AsnPrimitiveValueBase)that).content );
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode( this.content );
    }

    /** @return the content in hex; subclasses show their value. */
    @Override
    public String toString()
    {
        return HexFormat.of().formatHex( this.content );
    }
}
