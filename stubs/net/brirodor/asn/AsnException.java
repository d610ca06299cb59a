// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn;

/** Failure to decode or encode an ASN.1 value. */
public class AsnException
    extends Exception
{
    public AsnException( String message )
    {
        super( message );
    }

    public AsnException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
