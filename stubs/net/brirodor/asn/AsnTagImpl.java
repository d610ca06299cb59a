// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn;

import net.brirodor.asn.value.AsnInteger;

/** Immutable tag. */
public class AsnTagImpl
    implements AsnTag
{
    private final AsnTagClass tagClass;
    private final AsnTagNature nature;
    private final int number;

    public AsnTagImpl( AsnTagClass tagClass, AsnTagNature nature, int number )
    {
        if( number < 0 )
        {
            throw new IllegalArgumentException( "negative tag number: " + number );
        }
        this.tagClass = tagClass;
        this.nature = nature;
        this.number = number;
    }

    public AsnTagClass getTagClass()
    {
        return this.tagClass;
    }

    public boolean isConstructed()
    {
        return this.nature == AsnTagNature.CONSTRUCTED;
    }

    public AsnInteger getTagNumber()
    {
        return new AsnInteger( this.number );
    }

    public boolean hasContextSpecificTagValue( int number )
    {
        return this.tagClass == AsnTagClass.CONTEXT_SPECIFIC && this.number == number;
    }

    @Override
    public boolean equals( Object that )
    {
        return that instanceof AsnTagImpl && ((AsnTagImpl)that).tagClass == this.tagClass
            && ((AsnTagImpl)that).nature == this.nature && ((AsnTagImpl)that).number == this.number;
    }

    @Override
    public int hashCode()
    {
        return (this.number * 31 + this.tagClass.ordinal()) * 2 + this.nature.ordinal();
    }

    @Override
    public String toString()
    {
        return this.tagClass == AsnTagClass.CONTEXT_SPECIFIC
            ? "[" + this.number + "]" : "[" + this.tagClass + " " + this.number + "]";
    }
}
