// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn.value;

/**
 * An explicitly tagged CHOICE: the tag wraps the chosen alternative, held as the only value.
 * Decoding gives it the tag it was read with; it has none before.
 */
public class AsnChoice
    extends AsnContainerValueBase
{
    public AsnChoice()
    {
        super( null );
    }
}
