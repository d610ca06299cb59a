package net.brirodor.security;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnOIDValueInfo;
import net.brirodor.asn.AsnTag;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;
import net.brirodor.asn.AsnValue;
import net.brirodor.asn.support.AsnTaggedValueTool;
import net.brirodor.asn.support.AsnTool;
import net.brirodor.asn.value.AsnContainerValueBase;
import net.brirodor.asn.value.AsnIA5String;
import net.brirodor.asn.value.AsnOIDValueBase;
import net.brirodor.asn.value.AsnObjectIdentifier;
import net.brirodor.asn.value.AsnOctetString;
import net.brirodor.asn.value.AsnSequence;
import net.brirodor.asn.value.AsnUnknownStructure;
import net.brirodor.util.EqualTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.HexTool;
import net.brirodor.util.Logger;
import net.brirodor.util.RegularExpression;
import net.brirodor.util.RegularExpressionException;
import net.brirodor.util.lang.Message;

/**
 * Representation of an alternative common name, as defined by X.509v3.
 */
public final class AlternativeName
{
    private static final Logger logger = Logger.getLogger( AlternativeName.class );

    /** DNS hostname/domain patterns. Note that there's no 63-character limit. */
    private static final String labelPattern = "[a-zA-Z0-9_\\-]",
        dotPairPattern = labelPattern + "+(\\." + labelPattern + "+)",
        dottedNamePattern = labelPattern + "+(\\." + labelPattern + "+)*",
        hostnamePattern = labelPattern + "+(\\." + labelPattern + "+)+",
        emailPattern = dottedNamePattern + "@" + hostnamePattern;

    private static final RegularExpression emailRegex;
    private static final RegularExpression dnsRegex;

    /**
     * A bad hard-coded pattern is rethrown unchecked, so the class fails to initialise instead of
     * running without validation.
     */
    static
    {
        try
        {
            emailRegex = new RegularExpression( emailPattern );
            dnsRegex = new RegularExpression( hostnamePattern );
        }
        catch( RegularExpressionException e )
        {
            throw new RuntimeException( "invalid hard-coded regular expression", e );
        }
    }

    /** RFC822 component value. */
    private String email;
    /** DNS component value. */
    private String dns;
    /** X.500 DN value. */
    private X500Principal dn;
    /** URI component value. */
    private URI uri;
    /** IP component value. */
    private byte[] ip;
    /** RegisteredID component value. */
    private AsnObjectIdentifier registeredId;
    /** Other type-and-value component identifier. */
    private AsnObjectIdentifier otherType;
    /** Other type-and-value component value. */
    private AsnValue otherName;

    /**
     * Create new AlternativeName.
     */
    public AlternativeName()
    {
    }

    /**
     * Create new AlternativeName.
     * @param dns The DNS name.
     */
    public AlternativeName( String dns )
    {
        this( dns, false );
    }

    /**
     * Create new AlternativeName.
     * @param value The RFC822 or DNS name.
     * @param isEmail True if email, otherwise DNS.
     */
    public AlternativeName( String value, boolean isEmail )
    {
        if( isEmail )
        {
            setEmail( value );
        }
        else
        {
            setDNS( value );
        }
    }

    /**
     * Create new AlternativeName.
     * @param dn The X.500 value.
     */
    public AlternativeName( X500Principal dn )
    {
        setDN( dn );
    }

    /**
     * Create new AlternativeName.
     * @param uri The URI value.
     */
    public AlternativeName( URI uri )
    {
        setURI( uri );
    }

    /**
     * Create new AlternativeName.
     * @param ip The IP value.
     */
    public AlternativeName( InetAddress ip )
    {
        setIP( ip );
    }

    /**
     * Create new AlternativeName.
     * @param registeredID The registered ID value.
     */
    public AlternativeName( AsnOIDValueInfo registeredID )
    {
        setRegisteredID( registeredID );
    }

    /**
     * Create new AlternativeName.
     * @param id The OtherName type ID value.
     * @param value The OtherName value.
     */
    public AlternativeName( AsnOIDValueInfo id, AsnValue value )
    {
        setOtherName( id, value );
    }

    /**
     * Copy constructor.
     * @param that The AlternativeName to be duplicated.
     */
    public AlternativeName( AlternativeName that )
    {
        copyFields( that );
    }

    /**
     * Create new AlternativeName.
     * @param encoded The X.509 encoding.
     * @throws AsnException if decoding fails.
     */
    public AlternativeName( byte[] encoded )
        throws AsnException
    {
        parseDer( encoded );
    }

    /**
     * Parse X.509 DER content; used internally.
     * @param encoded The X.509 form.
     * @throws AsnException If decoding fails.
     */
    private void parseDer( byte[] encoded )
        throws AsnException
    {
        try
        {
            // Passing true lets the factory accept invalid encodings. The factory maps each
            // context-specific tag to a value class, and the instanceof tests below depend on that
            // mapping.
            final AlternativeNameValueFactory factory =
                new AlternativeNameValueFactory( this, true );
            AsnValue value = AsnTool.decodeOne( encoded, factory );
            AsnSequence sequence;
            // The input may be either a bare GeneralNames sequence or an extension value whose
            // OCTET STRING wraps that sequence. Unwrap one level so both forms reach the same
            // loop.
            if( value instanceof AsnOctetString )
            {
                sequence = (AsnSequence)AsnTool.decodeOne(
                    ((AsnOctetString)value).getBytes(), factory );
            }
            else
            {
                sequence = (AsnSequence)value;
            }
            // Each choice has its own field, so a repeated choice overwrites the earlier one and
            // the last occurrence wins. Unsupported entries are logged and skipped rather than
            // failing the whole parse.
            final Iterator iter = sequence.iterator();
            while( iter.hasNext() )
            {
                value = (AsnValue)iter.next();
                final AsnTag tag = value.getTag();
                if( tag.getTagClass() == AsnTagClass.CONTEXT_SPECIFIC )
                {
                    if( value instanceof AsnIA5String )
                    {
                        final AsnIA5String string = (AsnIA5String)value;
                        // Only tags 1, 2 and 6 are mapped to IA5String by the factory, so any
                        // other number here is logged and dropped.
                        final int choice = tag.getTagNumber().getValueAsInt();
                        switch( choice )
                        {
                            case 1:
                                this.email = string.getValue();
                                break;
                            case 2:
                                this.dns = string.getValue();
                                break;
                            case 6:
                                this.uri = new URI( string.getValue() );
                                break;
                            default:
                                logger.warn( "ignoring unsupported string choice: " + choice );
                                break;
                        }
                    }
                    else if( value instanceof AsnSequence )
                    {
                        final AsnSequence seq = (AsnSequence)value;
                        if( tag.hasContextSpecificTagValue( 4 ))
                        {
                            // directoryName is an explicit [4] holding exactly one Name. It is
                            // re-encoded to DER because X500Principal only parses a standalone
                            // encoding.
                            if( seq.size() == 1 )
                            {
                                this.dn = new X500Principal( AsnTool.encode( seq.get( 0 )));
                            }
                            else
                            {
                                logger.warn( "ignoring unsupported structure of X.500 name" );
                            }
                        }
                        else if( tag.hasContextSpecificTagValue( 0 ))
                        {
                            // Passing false means the [0]-tagged value is taken as it stands,
                            // without the extra JDK unwrap.
                            parseOtherName( seq, false );
                        }
                        else
                        {
                            logger.warn( "ignoring unsupported sequence choice: " +
                                tag.getTagNumber() );
                        }
                    }
                    else if( value instanceof AsnOctetString )
                    {
                        // Tag 7 is the only context tag mapped to OCTET STRING, so every
                        // context-specific octet string is taken as the IP. Its length is not
                        // checked here; isValid rejects anything but 4 or 16 bytes.
                        this.ip = ((AsnOctetString)value).getBytes();
                    }
                    else if( value instanceof AsnObjectIdentifier )
                    {
                        this.registeredId = new AsnObjectIdentifier( (AsnOIDValueBase)value );
                    }
                    else
                    {
                        logger.warn( "ignoring unsupported alternative: " +
                            tag.getTagNumber() );
                    }
                }
                else
                {
                    logger.warn( "ignoring unsupported alternative class: " +
                        tag.getTagClass() );
                }
            }
        }
        catch( ClassCastException e )
        {
            // A wrong ASN.1 shape surfaces as a ClassCastException, for example when the outer
            // value is not a sequence. It is reported as a decoding failure.
            throw new AsnException( "invalid AlternativeName ASN.1 structure", e );
        }
        catch( URISyntaxException e )
        {
            // A URI entry that is not valid URI syntax fails the whole parse instead of being
            // skipped.
            throw new AsnException( "invalid AlternativeName ASN.1 structure", e );
        }
    }

    /**
     * Provide X.509 ASN.1 representation.
     * @return The ASN.1 representation.
     * @throws AsnException If not valid.
     */
    public final AsnValue getAsn()
        throws AsnException
    {
        // Encoding requires isValid, so an empty instance or a half-set OtherName pair is refused
        // here rather than producing a malformed sequence.
        if( !isValid())
        {
            throw new AsnException( "cannot encode invalid instance" );
        }

        // Entries are emitted in field order (1, 2, 4, 6, 7, 8, 0), not in the order they were
        // parsed, so a round trip can reorder a decoded name.
        final AsnSequence sequence = new AsnSequence();
        if( this.email != null )
        {
            final AsnIA5String string = new AsnIA5String( this.email );
            string.setTag( new AsnTagImpl( AsnTagClass.CONTEXT_SPECIFIC,
                AsnTagNature.PRIMITIVE, 1 ));
            sequence.add( string );
        }
        if( this.dns != null )
        {
            final AsnIA5String string = new AsnIA5String( this.dns );
            string.setTag( new AsnTagImpl( AsnTagClass.CONTEXT_SPECIFIC,
                AsnTagNature.PRIMITIVE, 2 ));
            sequence.add( string );
        }
        if( this.dn != null )
        {
            // The principal is decoded back into a value so it can be nested inside the explicit
            // constructed [4] wrapper.
            final AsnValue value = AsnTool.decodeOne( this.dn.getEncoded() );
            final AsnUnknownStructure structure = new AsnUnknownStructure(
                new AsnTagImpl( AsnTagClass.CONTEXT_SPECIFIC, AsnTagNature.CONSTRUCTED, 4 ));
            structure.add( value );
            sequence.add( structure );
        }
        if( this.uri != null )
        {
            final AsnIA5String string = new AsnIA5String( this.uri.toString());
            string.setTag( new AsnTagImpl( AsnTagClass.CONTEXT_SPECIFIC,
                AsnTagNature.PRIMITIVE, 6 ));
            sequence.add( string );
        }
        if( this.ip != null )
        {
            final AsnOctetString string = new AsnOctetString( this.ip );
            string.setTag( new AsnTagImpl( AsnTagClass.CONTEXT_SPECIFIC,
                AsnTagNature.PRIMITIVE, 7 ));
            sequence.add( string );
        }
        if( this.registeredId != null )
        {
            // The tag is set on a duplicate so the stored identifier keeps its own tag.
            final AsnObjectIdentifier oid = this.registeredId.duplicate();
            oid.setTag( new AsnTagImpl( AsnTagClass.CONTEXT_SPECIFIC,
                AsnTagNature.PRIMITIVE, 8 ));
            sequence.add( oid );
        }
        // This produces [0] { type-id, [0] { value } }, the OtherName shape that parseOtherName
        // reads with wrapped set to false.
        if( this.otherType != null && this.otherName != null )
        {
            final AsnUnknownStructure structure = AsnTaggedValueTool
                .newContextSpecificTaggedValue( 0, this.otherType.duplicate());
            structure.add( AsnTaggedValueTool
                .newContextSpecificTaggedValue( 0, this.otherName.duplicate()));
            sequence.add( structure );
        }
        return sequence;
    }

    /**
     * Get DER-encoded form of this component.
     * @return The DER encoding.
     * @throws AsnException if encoding fails.
     */
    public final byte[] getEncoded()
        throws AsnException
    {
        return AsnTool.encode( getAsn() );
    }

    /**
     * Check whether the alternative name configuration is valid,
     * and related fields have suitable values.
     * <p>Note that no validation is performed to cross-reference
     * where alternative forms are permitted.
     * @return True if valid, otherwise false.
     */
    public final boolean isValid()
    {
        // At least one component is required. An OtherName counts only when both its type and its
        // value are set.
        if( this.email == null &&
            this.dns == null &&
            this.dn == null &&
            this.uri == null &&
            this.ip == null &&
            this.registeredId == null &&
            (this.otherType == null || this.otherName == null) )
        {
            logger.debug( "no components defined" );
            return false;
        }

        if( this.email != null && ! emailRegex.isMatch( this.email ))
        {
            logger.debug( "invalid email component" );
            return false;
        }

        if( this.dns != null && ! dnsRegex.isMatch( this.dns ))
        {
            logger.debug( "invalid DNS component" );
            return false;
        }

        // Only 4-byte (IPv4) and 16-byte (IPv6) addresses are accepted.
        if( this.ip != null && this.ip.length != 4 && this.ip.length != 16 )
        {
            logger.debug( "invalid IP component" );
            return false;
        }

        // Relative OIDs cannot be encoded as registeredID.
        if( this.registeredId != null && ! this.registeredId.isAbsolute())
        {
            logger.debug( "invalid OID component" );
            return false;
        }
        // Type and value must be set together. Only one of them set makes the instance invalid
        // even if other components exist.
        if( this.otherType != null || this.otherName != null )
        {
            if( this.otherType == null )
            {
                logger.debug( "invalid Other component: undefined type" );
                return false;
            }
            if( this.otherName == null )
            {
                logger.debug( "invalid Other component: undefined name" );
                return false;
            }
        }

        return true;
    }

    /** Get email address value. May be null. */
    public final String getEmail()
    {
        return this.email;
    }

    /** Set email address value. May be null. */
    public final void setEmail( String email )
    {
        this.email = email;
    }

    /** Get DNS address value. May be null. */
    public final String getDNS()
    {
        return this.dns;
    }

    /** Set DNS address value. May be null. */
    public final void setDNS( String dns )
    {
        this.dns = dns;
    }

    /** Get X.500 address value. May be null. */
    public final X500Principal getDN()
    {
        return this.dn;
    }

    /** Set X.500 address value. May be null. */
    public final void setDN( X500Principal dn )
    {
        this.dn = dn;
    }

    /** Get URI address value. May be null. */
    public final URI getURI()
    {
        return this.uri;
    }

    /** Set URI address value. May be null. */
    public final void setURI( URI uri )
    {
        this.uri = uri;
    }

    /** Get IP address value. May be null. */
    public final InetAddress getIP()
    {
        try
        {
            // getByAddress rejects lengths other than 4 or 16. In that case a warning is logged
            // and null is returned.
            return ( this.ip == null ? null : InetAddress.getByAddress( this.ip ));
        }
        catch( UnknownHostException e )
        {
            logger.warn( "error creating InetAddress from IP", e );
            return null;
        }
    }

    /** Set IP address value. May be null. */
    public final void setIP( InetAddress ip )
    {
        // Only the raw address bytes are kept, so any hostname attached to the InetAddress is
        // lost.
        this.ip = ( ip == null ? null : ip.getAddress());
    }

    /** Get registered ID value. May be null. */
    public final AsnOIDValueInfo getRegisteredID()
    {
        return this.registeredId;
    }

    /** Set registered ID value. May be null. */
    public final void setRegisteredID( AsnOIDValueInfo value )
    {
        this.registeredId = ( value == null ? null : new AsnObjectIdentifier( value ));
    }

    /** Get Other address Type value. May be null together with name value. */
    public final AsnOIDValueInfo getOtherType()
    {
        return this.otherType;
    }

    /**
     * Get Other address Name value.
     * May be null together with type.
     * Note that this value is untagged type-specific data.
     */
    public final AsnValue getOtherName()
    {
        // A duplicate is returned so callers cannot change the stored value or its tag.
        return ( this.otherName == null ? null : this.otherName.duplicate());
    }

    /**
     * Set Other address type and name values. May be null together.
     * Note that this value is untagged type-specific data.
     * @param type The OtherName type.
     * @param name The untagged OtherType data value.
     */
    public final void setOtherName( AsnOIDValueInfo type, AsnValue name )
    {
        this.otherType = ( type == null ? null : new AsnObjectIdentifier( type ));
        // The value is stored untagged. getAsn adds the [0] wrapper itself.
        this.otherName = ( name == null ? null : name.duplicate());
    }

    /**
     * Set Other address type and value from DER coding.
     * This decoder can also fix broken JDK encodings.
     * @param encoded The DER encoding.
     * @param wrapped Whether encoding is of a tagged name wrapper.
     * @throws AsnException If decoding fails.
     */
    public final void setOtherName( byte[] encoded, boolean wrapped )
        throws AsnException
    {
        try
        {
            // A top-level value that is not a container ends in a ClassCastException, which is
            // turned into AsnException.
            parseOtherName( (AsnContainerValueBase)AsnTool.decodeOne( encoded ), wrapped );
        }
        catch( ClassCastException e )
        {
            throw new AsnException( "invalid OtherName ASN.1 structure", e );
        }
    }

    /**
     * Set values from OtherName DER encoding.
     * @param structure The decoded DER encoding.
     * @param wrapped Whether structure is of a tagged name wrapper.
     * @throws AsnException If decoding fails.
     */
    private void parseOtherName( AsnContainerValueBase structure, boolean wrapped )
        throws AsnException
    {
        // The expected shape is exactly { OID, [0] constructed { value } }. Any mismatch is only
        // logged: fields stay unchanged and no exception is thrown.
        if( structure.size() == 2 )
        {
            final AsnValue firstElement = structure.get( 0 );
            if( firstElement instanceof AsnObjectIdentifier )
            {
                final AsnObjectIdentifier oid = (AsnObjectIdentifier)firstElement;
                final AsnValue secondElement = structure.get( 1 );
                if( secondElement instanceof AsnContainerValueBase )
                {
                    final AsnContainerValueBase container = (AsnContainerValueBase)secondElement;
                    if( container.getTag().isConstructed()
                        && container.getTag().hasContextSpecificTagValue( 0 )
                        && container.size() == 1 )
                    {
                        final AsnValue data = container.get( 0 );
                        // fix broken JDK encoding, if allowed
                        if( wrapped )
                        {
                            // With wrapped set, the value must itself be a constructed [0] holding
                            // one element. That inner element is unwrapped once more, so [0]{ [0]{
                            // v } } stores v.
                            if( data instanceof AsnContainerValueBase &&
                                data.getTag().isConstructed() &&
                                data.getTag().hasContextSpecificTagValue( 0 ) &&
                                data instanceof AsnContainerValueBase &&
                                ((AsnContainerValueBase)data).size() == 1 ) // bad JDK encoding
                            {
                                // The type is assigned only together with its value, so a partial
                                // match never leaves a half-set pair behind.
                                this.otherType = oid;
                                this.otherName = ((AsnContainerValueBase)data).get( 0 );
                            }
                            else
                            {
                                logger.warn( "ignoring unsupported Other name: " +
                                    "can't fix broken JDK format" );
                            }
                        }
                        else
                        {
                            this.otherType = oid;
                            this.otherName = data;
                        }
                    }
                    else
                    {
                        logger.warn( "ignoring unsupported Other name: unrecognized format" );
                    }
                }
                else
                {
                    logger.warn( "ignoring unsupported Other name: invalid name parent" );
                }
            }
            else
            {
                logger.warn( "ignoring unsupported Other name: missing OID" );
            }
        }
        else
        {
            logger.warn( "ignoring unsupported Other name: invalid size" );
        }
    }

    /**
     * Check equality against another object.
     * @param that The object to be tested for equality.
     * @return True if equal, otherwise false.
     */
    @Override
    public final boolean equals( Object that )
    {
        // Exact class comparison. The class is final, so this matches an instanceof test without
        // admitting subclasses.
        return ( that == this ) ||
            ( that != null &&
                getClass() == that.getClass() &&
                matchesFields( that ));
    }

    /**
     * Perform field value comparison; used internally.
     * The object is assumed to be same type as this instance
     * and is not expected to be the same object.
     * @param that The object to be tested for equality.
     * @return True if equal, otherwise false.
     */
    private boolean matchesFields( Object that )
    {
        final AlternativeName them = (AlternativeName)that;
        return EqualTool.equals( this.email, them.email ) &&
            EqualTool.equals( this.dns, them.dns ) &&
            EqualTool.equals( this.dn, them.dn ) &&
            EqualTool.equals( this.uri, them.uri ) &&
            EqualTool.equals( this.ip, them.ip ) &&
            EqualTool.equals( this.registeredId, them.registeredId ) &&
            EqualTool.equals( this.otherType, them.otherType ) &&
            EqualTool.equals( this.otherName, them.otherName );
    }

    /**
     * Calculate hashcode for this instance.
     * @return The hash code.
     */
    @Override
    public final int hashCode()
    {
        // Hashes the same fields that matchesFields compares, so equal instances get equal hash
        // codes.
        return HashTool.combine( getClass().hashCode(), hashFields());
    }

    /**
     * Compute field value hashcode; used internally.
     * @return The computed hashcode.
     */
    private int hashFields()
    {
        return HashTool.combine( new int[]
         { HashTool.compute( this.email ),
            HashTool.compute( this.dns ),
            HashTool.compute( this.dn ),
            HashTool.compute( this.uri ),
            HashTool.compute( this.ip ),
            HashTool.compute( this.registeredId ),
            HashTool.compute( this.otherType ),
            HashTool.compute( this.otherName ) } );
    }

    /**
     * Each present component is passed to msg as a pair {label, value}. The separator is added
     * only between components, never at the start.
     */
    public final String format( Message msg, String separator )
    {
        final StringBuilder buf = new StringBuilder();
        if( this.email != null )
        {
            buf.append( msg.format( new Object[]{ "RFC822", this.email }));
        }
        if( this.dns != null )
        {
            if( buf.length() > 0 )
            {
                buf.append( separator );
            }
            buf.append( msg.format( new Object[]{ "DNS", this.dns }));
        }
        if( this.dn != null )
        {
            if( buf.length() > 0 )
            {
                buf.append( separator );
            }
            buf.append( msg.format( new Object[]{ "X.500", this.dn }));
        }
        if( this.uri != null )
        {
            if( buf.length() > 0 )
            {
                buf.append( separator );
            }
            buf.append( msg.format( new Object[]{ "URI", this.uri }));
        }
        if( this.ip != null )
        {
            if( buf.length() > 0 )
            {
                buf.append( separator );
            }
            // The IP is shown in textual address form, or as hexadecimal bytes when their
            // length fits no address.
            final InetAddress address = getIP();
            buf.append( msg.format( new Object[]{ "IP", address == null ? HexTool.encode( this.ip ) : address.getHostAddress()}));
        }
        if( this.registeredId != null )
        {
            if( buf.length() > 0 )
            {
                buf.append( separator );
            }
            buf.append( msg.format( new Object[]{ "OID", this.registeredId }));
        }
        // Other is printed whenever the type is set, so the value may appear as "null".
        if( this.otherType != null )
        {
            if( buf.length() > 0 )
            {
                buf.append( separator );
            }
            buf.append( msg.format( new Object[]{ "Other",
                this.otherType + "=" + this.otherName }));
        }
        return buf.toString();
    }

    /**
     * Provide string form of instance.
     * @return The string form.
     */
    @Override
    public String toString()
    {
        final StringBuilder buf = new StringBuilder();
        if( this.email != null )
        {
            buf.append( "EMAIL:" );
            buf.append( this.email );
        }
        if( this.dns != null )
        {
            if( buf.length() > 0 )
            {
                buf.append( ", " );
            }
            buf.append( "DNS:" );
            buf.append( this.dns );
        }
        if( this.dn != null )
        {
            if( buf.length() > 0 )
            {
                buf.append( ", " );
            }
            buf.append( "X.500:" );
            buf.append( this.dn );
        }
        if( this.uri != null )
        {
            if( buf.length() > 0 )
            {
                buf.append( ", " );
            }
            buf.append( "URI:" );
            buf.append( this.uri );
        }
        if( this.ip != null )
        {
            if( buf.length() > 0 )
            {
                buf.append( ", " );
            }
            buf.append( "IP:" );
            final InetAddress address = getIP();
            buf.append( address == null ? HexTool.encode( this.ip ) : address.getHostAddress());
        }
        if( this.registeredId != null )
        {
            if( buf.length() > 0 )
            {
                buf.append( ", " );
            }
            buf.append( "OID:" );
            buf.append( this.registeredId );
        }
        // Same rule as format: the type alone triggers output, and the value may print as "null".
        if( this.otherType != null )
        {
            if( buf.length() > 0 )
            {
                buf.append( ", " );
            }
            buf.append( "Other:" );
            buf.append( this.otherType );
            buf.append( "=" );
            buf.append( this.otherName );
        }
        return buf.toString();
    }

    /**
     * Copy fields (shallow) from other instance.
     * @param them The instance to copy from.
     */
    private void copyFields( AlternativeName them )
    {
        this.email = them.email;
        this.dns = them.dns;
        this.dn = them.dn;
        this.uri = them.uri;
        // Assigning the array shares it with the source. Setters replace the array rather than
        // writing into it, so neither instance changes the other through setters.
        this.ip = them.ip;
        // Identifiers are rebuilt and the OtherName value is duplicated, unlike the plain
        // references above.
        this.registeredId = ( them.registeredId == null
            ? null : new AsnObjectIdentifier( them.registeredId ));
        this.otherType = ( them.otherType == null
            ? null : new AsnObjectIdentifier( them.otherType ));
        this.otherName = ( them.otherName == null
            ? null : them.otherName.duplicate());
    }
}
