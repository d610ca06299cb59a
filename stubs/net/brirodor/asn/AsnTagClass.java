// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn;

/** The four ASN.1 tag classes, in the order of their two high bits in the identifier octet. */
public enum AsnTagClass
{
    UNIVERSAL, APPLICATION, CONTEXT_SPECIFIC, PRIVATE
}
