package net.brirodor.security;

import java.util.Map;

import net.brirodor.asn.codec.AsnValueFactoryContextBase;
import net.brirodor.asn.value.AsnIA5String;
import net.brirodor.asn.value.AsnObjectIdentifier;
import net.brirodor.asn.value.AsnOctetString;
import net.brirodor.asn.value.AsnSequence;

/**
 * ASN.1 value factory implementation for alternative names, handling only the
 * tagged type mappings.
 */
class AlternativeNameValueFactory
	extends AsnValueFactoryContextBase
{
    /** Alternative name value owner. */
    final AlternativeName owner;

    /** Create new factory. For DER coding. */
    AlternativeNameValueFactory( AlternativeName owner, boolean acceptInvalid )
	{
        // acceptInvalid is passed to the base decoder context. AlternativeName.parseDer always
        // passes true.
        super( acceptInvalid );
        this.owner = owner;
	}

    /** Initialize the context-specific type map. */
    protected final void initializeContextTypeMap( Map<String, Class> map )
	{
        // Keys pair a fixed prefix with the context tag number. Tags 3 and 5 are left unmapped,
        // and AlternativeName.parseDer handles only the mapped choices.
        map.put( "16.0", AsnSequence.class ); // [CONTEXT 0] -- otherName
        map.put( "16.1", AsnIA5String.class ); // [CONTEXT 1] -- rfc822Name
        map.put( "16.2", AsnIA5String.class ); // [CONTEXT 2] -- dNSName
        // 16.3 -- [CONTEXT 3] -- x400Address
        map.put( "16.4", AsnSequence.class ); // [CONTEXT 4] -- directoryName
        // 16.5 -- [CONTEXT 5] -- ediPartyName
        map.put( "16.6", AsnIA5String.class ); // [CONTEXT 6] -- uniformResourceLocator
        // This is the only OCTET STRING mapping, which parseDer relies on to read any
        // context-specific octet string as the IP.
        map.put( "16.7", AsnOctetString.class ); // [CONTEXT 7] -- iPAddress
        map.put( "16.8", AsnObjectIdentifier.class ); // [CONTEXT 8] -- registeredID
	}
}
