// Stand-in for the maker's net.brirodor.asn library, written from its callers.
package net.brirodor.asn;

/** Whether an encoding holds raw content or nested values. */
public enum AsnTagNature
{
    PRIMITIVE, CONSTRUCTED
}
