// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn;

/** A value of one of the ASN.1 character string types. */
public interface AsnStringValue
{
    /** @return the text of the string. */
    String getValue();
}
