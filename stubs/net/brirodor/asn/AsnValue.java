// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn;

/**
 * An ASN.1 value and the tag it is encoded with. Values are encoded and decoded by
 * {@link net.brirodor.asn.support.AsnTool}.
 */
public abstract class AsnValue
    implements Cloneable
{
    private AsnTag tag;

    protected AsnValue( AsnTag tag )
    {
        this.tag = tag;
    }

    public AsnTag getTag()
    {
        return this.tag;
    }

    /** Replace the tag, e.g. by a context-specific one for implicit tagging. */
    public void setTag( AsnTag tag )
    {
        this.tag = tag;
    }

    /** @return a deep copy, tag included. */
    public AsnValue duplicate()
    {
        try
        {
            return (AsnValue)clone();
        }
        catch( CloneNotSupportedException e )
        {
            throw new IllegalStateException( e );
        }
    }
}
