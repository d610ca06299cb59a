// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.brirodor.asn.AsnTag;
import net.brirodor.asn.AsnValue;

/** A constructed value holding other values in order. */
public abstract class AsnContainerValueBase
    extends AsnValue
    implements Iterable<AsnValue>
{
    private List<AsnValue> values = new ArrayList<>();

    protected AsnContainerValueBase( AsnTag tag )
    {
        super( tag );
    }

    public void add( AsnValue value )
    {
        this.values.add( Objects.requireNonNull( value ));
    }

    public AsnValue get( int index )
    {
        return this.values.get( index );
    }

    public int size()
    {
        return this.values.size();
    }

    public Iterator<AsnValue> iterator()
    {
        return this.values.iterator();
    }

    @Override
    public AsnValue duplicate()
    {
        final AsnContainerValueBase copy = (AsnContainerValueBase)super.duplicate();
        copy.values = new ArrayList<>();
        for( AsnValue value : this.values )
        {
            copy.values.add( value.duplicate());
        }
        return copy;
    }

    @Override
    public boolean equals( Object that )
    {
        return that != null && that.getClass() == getClass()
            && Objects.equals( getTag(), ((AsnValue)that).getTag() )
            && this.values.equals( ((AsnContainerValueBase)that).values );
    }

    @Override
    public int hashCode()
    {
        return this.values.hashCode();
    }

    @Override
    public String toString()
    {
        return this.values.toString();
    }
}
