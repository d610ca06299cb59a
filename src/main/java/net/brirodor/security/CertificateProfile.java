package net.brirodor.security;

import java.math.BigInteger;
import java.net.URI;

import net.brirodor.util.EqualTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.Logger;

/**
 * Settings for issuing a certificate: a signature hash algorithm, a serial number and a set of
 * standard extensions. Each extension has an add flag, mostly a critical flag, and its values, and
 * the values are kept when the add flag is off. Custom extensions live in the base class and must
 * not duplicate an enabled built-in one. Setters do no checks; every rule lives in isValid.
 */
public class CertificateProfile extends ExtensibleBase {

    /** The class logger. */
    private static final Logger logger = Logger.getLogger(CertificateProfile.class);

    /** signature hash algorithm name. */
    private String signatureHashAlgorithmName;

    /** serial number. */
    private BigInteger serialNumber;

    /** add basic constraints extension. */
    private boolean addBasicConstraints;

    /** basic constraints critical flag. */
    private boolean basicConstraintsCritical;

    /** basic constraints isCA. */
    private boolean basicConstraintsIsCA;

    /** basic constraints path length restricted. */
    private boolean basicConstraintsPathLengthRestricted;

    /** basic constraints path length. */
    private int basicConstraintsPathLength;

    /** add subject key identifier extension. */
    private boolean addSubjectKeyIdentifier;

    /** subject key identifier critical flag. */
    private boolean subjectKeyIdentifierCritical;

    /** add authority key identifier extension. */
    private boolean addAuthorityKeyIdentifier;

    /** authority key identifier critical flag. */
    private boolean authorityKeyIdentifierCritical;

    /** add basic key usage extension. */
    private boolean addBasicKeyUsage;

    /** basic key usage critical flag. */
    private boolean basicKeyUsageCritical;

    /** basic key usage digital signature flag. */
    private boolean basicKeyUsageDigitalSignature;

    /** basic key usage non-repudiation flag. */
    private boolean basicKeyUsageNonRepudiation;

    /** basic key usage key encipherment flag. */
    private boolean basicKeyUsageKeyEncipherment;

    /** basic key usage data encipherment flag. */
    private boolean basicKeyUsageDataEncipherment;

    /** basic key usage key agreement flag. */
    private boolean basicKeyUsageKeyAgreement;

    /** basic key usage certificate sign flag. */
    private boolean basicKeyUsageKeyCertSign;

    /** basic key usage CRL sign flag. */
    private boolean basicKeyUsageCRLSign;

    /** basic key usage encipher only flag. */
    private boolean basicKeyUsageEncipherOnly;

    /** basic key usage decipher only flag. */
    private boolean basicKeyUsageDecipherOnly;

    /** add extended key usage extension. */
    private boolean addExtendedKeyUsage;

    /** extended key usage critical flag. */
    private boolean extendedKeyUsageCritical;

    /** extended key usage server authentication flag. */
    private boolean extendedKeyUsageServerAuth;

    /** extended key usage client authentication flag. */
    private boolean extendedKeyUsageClientAuth;

    /** extended key usage code signing flag. */
    private boolean extendedKeyUsageCodeSigning;

    /** extended key usage email protection flag. */
    private boolean extendedKeyUsageEmailProtection;

    /** extended key usage time stamping flag. */
    private boolean extendedKeyUsageTimeStamping;

    /** extended key usage OCSP signing flag.. */
    private boolean extendedKeyUsageOCSPSigning;

    /** add CRL distribution point extension. */
    private boolean addCRLDistributionPoint;

    /** CRL distribution point critical flag. */
    private boolean crlDistributionPointCritical;

    /** CRL distribution point. */
    private URI crlDistributionPoint;

    /** add authority info access extension. */
    private boolean addAuthorityInfoAccess;

    /** authority info access critical flag. */
    private boolean authorityInfoAccessCritical;

    /** add OCSP responder location. */
    private boolean addOCSPResponderLocation;

    /** OCSP responder location. */
    private URI ocspResponderLocation;

    /** add CA issuers location. */
    private boolean addCAIssuersLocation;

    /** CA issuers location. */
    private URI caIssuersLocation;

    /** add subject alternative name extension. */
    private boolean addSubjectAltName;

    /** subject alternative name critical flag. */
    private boolean subjectAltNameCritical;

    /** subject alternative name. */
    private AlternativeName subjectAltName;

    /**
     * Constructor.
     */
    public CertificateProfile() {
    }

    /**
     * Copy constructor.
     * @param source certificate profile
     */
    public CertificateProfile( CertificateProfile source ) {
        // Base-class state is copied first, then the fields declared here.
        super( source );
        copyFrom( source );
    }

    /**
     * Is this profile valid.
     * @return true if valid
     */
    public final boolean isValid() {

        // check signature algorithm
        if ( signatureHashAlgorithmName == null || signatureHashAlgorithmName.length() == 0 )
        {
            // Each failed check logs one debug message and returns false at once. Only the first
            // problem found is reported, and no exception is thrown.
            logger.debug( "undefined signature hash algorithm" );
            return false;
        }

        // check serial number
        if ( serialNumber == null || serialNumber.signum() <= 0 )
        {
            // signum() <= 0 rejects zero as well as negative values. For example, BigInteger.ZERO
            // fails this check and BigInteger.ONE passes.
            logger.debug( "undefined or negative serial number" );
            return false;
        }

        // check basic constraints
        if ( addBasicConstraints )
        {
            // The path length is checked only while it is restricted. An unrestricted profile may
            // hold any int, negative included, and still pass. A restricted length of 0 is
            // accepted.
            if ( basicConstraintsPathLengthRestricted )
            {
                if ( basicConstraintsPathLength < 0 )
                {
                    logger.debug( "negative basic constraints path length" );
                    return false;
                }
            }

            if ( hasCustomExtension( "2.5.29.19" ) )
            {
                logger.debug( "basic constraints also present in custom extensions" );
                return false;
            }
        }

        // check basic key usage
        if ( addBasicKeyUsage )
        {
            // At least one of the nine key usage bits must be set. An enabled key usage extension
            // with every flag false is rejected.
            if ( ! ( basicKeyUsageDigitalSignature ||
                     basicKeyUsageNonRepudiation ||
                     basicKeyUsageKeyEncipherment ||
                     basicKeyUsageDataEncipherment ||
                     basicKeyUsageKeyAgreement ||
                     basicKeyUsageKeyCertSign ||
                     basicKeyUsageCRLSign ||
                     basicKeyUsageEncipherOnly ||
                     basicKeyUsageDecipherOnly ) )
            {
                logger.debug( "no basic key usage flags defined" );
                return false;
            }

            // The same duplicate rule, for the key usage OID; a custom key usage extension is
            // accepted only while addBasicKeyUsage is false.
            if ( hasCustomExtension( "2.5.29.15" ) )
            {
                logger.debug( "basic key usage also present in custom extensions" );
                return false;
            }
        }

        // check extended key usage
        if ( addExtendedKeyUsage )
        {
            // At least one of the six extended key usage purposes must be set. An enabled
            // extension with none of them is rejected.
            if ( ! ( extendedKeyUsageServerAuth ||
                     extendedKeyUsageClientAuth ||
                     extendedKeyUsageCodeSigning ||
                     extendedKeyUsageEmailProtection ||
                     extendedKeyUsageTimeStamping ||
                     extendedKeyUsageOCSPSigning ) )
            {
                logger.debug( "no extended key usage flags defined" );
                return false;
            }

            // The same duplicate rule, for the extended key usage OID.
            if ( hasCustomExtension( "2.5.29.37" ) )
            {
                logger.debug( "extended key usage also present in custom extensions" );
                return false;
            }
        }

        // check CRL distribution point
        if ( addCRLDistributionPoint && crlDistributionPoint == null )
        {
            // A distribution point URI is required only while the extension is enabled. A null URI
            // with addCRLDistributionPoint false passes.
            logger.debug( "undefined CRL distribution point" );
            return false;
        }

        // authority info access
        if ( addAuthorityInfoAccess )
        {
            // check AIA
            if ( ! addOCSPResponderLocation && ! addCAIssuersLocation )
            {
                // Reached when AIA is enabled but neither location flag is set; the extension
                // needs at least one access location. Whether the enabled locations have URIs is
                // checked after this block.
                logger.debug( "undefined OCSP responder location and CA issuers location for AIA" );
                return false;
            }

            // The same duplicate rule, for the authority info access OID; it applies only while
            // addAuthorityInfoAccess is true.
            if ( hasCustomExtension( "1.3.6.1.5.5.7.1.1" ) )
            {
                logger.debug( "authority info access also present in custom extensions" );
                return false;
            }
        }

        // This check runs even when addAuthorityInfoAccess is false. Setting the OCSP location
        // flag without a URI makes the profile invalid whatever the AIA flag says.
        if ( addOCSPResponderLocation && ocspResponderLocation == null )
        {
            logger.debug( "undefined OCSP responder location" );
            return false;
        }

        // As with the OCSP location, this is checked outside the AIA block. A set CA issuers flag
        // with a null URI fails even when the AIA extension itself is off.
        if ( addCAIssuersLocation && caIssuersLocation == null )
        {
            logger.debug( "undefined CA issuers location" );
            return false;
        }

        // check subject alternative name
        if ( addSubjectAltName )
        {
            // A null name fails without calling isValid on it, because || short-circuits. A
            // non-null name must also pass its own validity check.
            if ( subjectAltName == null || ! subjectAltName.isValid() )
            {
                logger.debug( "undefined or invalid subject alternative name" );
                return false;
            }

            // The same duplicate rule, for the subject alternative name OID.
            if ( hasCustomExtension( "2.5.29.17" ) )
            {
                logger.debug( "subject alternative name also present in custom extensions" );
                return false;
            }
        }

        // All checks passed. Subject and authority key identifiers have no value to check here, so
        // their flags alone never make a profile invalid.
        return true;
    }

    /**
     * Has the profile any extensions.
     * @return true if has
     */
    public final boolean hasExtensions() {

        // Only the add flags and the base-class custom extensions count. Critical flags, key usage
        // bits and location values on their own do not make this true, and neither do location
        // flags while addAuthorityInfoAccess is false.
        return
            addBasicConstraints ||
            addSubjectKeyIdentifier ||
            addAuthorityKeyIdentifier ||
            addBasicKeyUsage ||
            addExtendedKeyUsage ||
            addCRLDistributionPoint ||
            addAuthorityInfoAccess ||
            addSubjectAltName ||
            hasCustomExtensions();
    }

    /**
     * Get signature hash algorithm name.
     * @return signature hash algorithm name
     */
    public final String getSignatureHashAlgorithmName() {
        return signatureHashAlgorithmName;
    }

    /**
     * Set signature hash algorithm name.
     * @param signatureHashAlgorithmName signature hash algorithm name
     */
    public final void setSignatureHashAlgorithmName( String signatureHashAlgorithmName ) {
        // Stored as given. Null or empty is accepted here and rejected only by isValid.
        this.signatureHashAlgorithmName = signatureHashAlgorithmName;
    }

    /**
     * Get serial number.
     * @return serial number
     */
    public final BigInteger getSerialNumber() {
        return serialNumber;
    }

    /**
     * Set serial number.
     * @param serialNumber serial number
     */
    public final void setSerialNumber( BigInteger serialNumber ) {
        // Stored as given. Null, zero and negative values are accepted here and rejected only by
        // isValid.
        this.serialNumber = serialNumber;
    }

    /**
     * Get add basic constraints extension.
     * @return true if add the extension
     */
    public final boolean isAddBasicConstraints() {
        return addBasicConstraints;
    }

    /**
     * Set add basic constraints extension.
     * @param addBasicConstraints true to add the extension
     */
    public final void setAddBasicConstraints( boolean addBasicConstraints ) {
        this.addBasicConstraints = addBasicConstraints;
    }

    /**
     * Get is the basic constraints extension critical.
     * @return true if critical
     */
    public final boolean isBasicConstraintsCritical() {
        return basicConstraintsCritical;
    }

    /**
     * Set is the basic constraints extension critical.
     * @param basicConstraintsCritical critical if true
     */
    public final void setBasicConstraintsCritical( boolean basicConstraintsCritical ) {
        this.basicConstraintsCritical = basicConstraintsCritical;
    }

    /**
     * Is the subject a CA.
     * @return true in so
     */
    public final boolean isBasicConstraintsIsCA() {
        return basicConstraintsIsCA;
    }

    /**
     * Set is the subject a CA.
     * @param basicConstraintsIsCA true in so
     */
    public final void setBasicConstraintsIsCA( boolean basicConstraintsIsCA ) {
        this.basicConstraintsIsCA = basicConstraintsIsCA;
    }

    /**
     * Is the basic constraints extension restricted path length.
     * @return true if restricted
     */
    public final boolean isBasicConstraintsPathLengthRestricted() {
        return basicConstraintsPathLengthRestricted;
    }

    /**
     * Set the basic constraints extension restricted path length.
     * @param flag restricted if true
     */
    public final void setBasicConstraintsPathLengthRestricted( boolean flag ) {
        basicConstraintsPathLengthRestricted = flag;
    }

    /**
     * Get basic constraints path length.
     * @return path length
     */
    public final int getBasicConstraintsPathLength() {
        return basicConstraintsPathLength;
    }

    /**
     * Set basic constraints path length.
     * @param pathLength path length
     */
    public final void setBasicConstraintsPathLength( int pathLength ) {
        // Any int is stored. A negative length fails isValid only while the path length is
        // restricted.
        this.basicConstraintsPathLength = pathLength;
    }

    /**
     * Get add CRL distribution point extension.
     * @return true if add the extension
     */
    public final boolean isAddCRLDistributionPoint() {
        return addCRLDistributionPoint;
    }

    /**
     * Set add CRL distribution point extension.
     * @param addCRLDistributionPoint true if add the extension
     */
    public final void setAddCRLDistributionPoint( boolean addCRLDistributionPoint ) {
        this.addCRLDistributionPoint = addCRLDistributionPoint;
    }

    /**
     * Get is the CRL distribution point extension critical.
     * @return true if critical
     */
    public final boolean isCRLDistributionPointCritical() {
        return crlDistributionPointCritical;
    }

    /**
     * Set is the CRL distribution point extension critical.
     * @param crlDistributionPointCritical true if critical
     */
    public final void setCRLDistributionPointCritical( boolean crlDistributionPointCritical ) {
        this.crlDistributionPointCritical = crlDistributionPointCritical;
    }

    /**
     * Get value of the CRL distribution point extension.
     * Note: it's single CRL distribution point.
     * @return CRL distribution point
     */
    public final URI getCRLDistributionPoint() {
        return crlDistributionPoint;
    }

    /**
     * Set value of the CRL distribution point extension.
     * Note: it's single CRL distribution point.
     * @param crlDistributionPoint distribution point URL
     */
    public final void setCRLDistributionPoint( URI crlDistributionPoint ) {
        // Null is accepted here. It fails isValid only when addCRLDistributionPoint is true.
        this.crlDistributionPoint = crlDistributionPoint;
    }

    /**
     * Get add authority info access extension.
     * @return true if add the extension
     */
    public final boolean isAddAuthorityInfoAccess() {
        return addAuthorityInfoAccess;
    }

    /**
     * Set add authority info access extension.
     * @param addAuthorityInfoAccess true if add the extension
     */
    public final void setAddAuthorityInfoAccess( boolean addAuthorityInfoAccess ) {
        this.addAuthorityInfoAccess = addAuthorityInfoAccess;
    }

    /**
     * Get is the authority info access extension critical.
     * @return true if critical
     */
    public final boolean isAuthorityInfoAccessCritical() {
        return authorityInfoAccessCritical;
    }

    /**
     * Set is the authority info access extension critical.
     * @param authorityInfoAccessCritical true if critical
     */
    public final void setAuthorityInfoAccessCritical( boolean authorityInfoAccessCritical ) {
        this.authorityInfoAccessCritical = authorityInfoAccessCritical;
    }

    /**
     * Get add OCSP responder location.
     * @return true if add
     */
    public final boolean isAddOCSPResponderLocation() {
        return addOCSPResponderLocation;
    }

    /**
     * Set add OCSP responder location.
     * @param addOCSPResponderLocation true if add
     */
    public final void setAddOCSPResponderLocation( boolean addOCSPResponderLocation ) {
        this.addOCSPResponderLocation = addOCSPResponderLocation;
    }

    /**
     * Get OCSP responder location.
     * @return responder location
     */
    public final URI getOCSPResponderLocation() {
        return ocspResponderLocation;
    }

    /**
     * Set ocsp responder location.
     * @param ocspResponderLocation responder location
     */
    public final void setOCSPResponderLocation( URI ocspResponderLocation ) {
        // Null is accepted here. It fails isValid only when addOCSPResponderLocation is true,
        // whatever the AIA flag is.
        this.ocspResponderLocation = ocspResponderLocation;
    }

    /**
     * Get add CA issuers location.
     * @return true if add
     */
    public final boolean isAddCAIssuersLocation() {
        return addCAIssuersLocation;
    }

    /**
     * Set add CA issuers location.
     * @param addCAIssuersLocation true if add
     */
    public final void setAddCAIssuersLocation( boolean addCAIssuersLocation ) {
        this.addCAIssuersLocation = addCAIssuersLocation;
    }

    /**
     * Get CA issuers location.
     * @return CA issuers location
     */
    public final URI getCAIssuersLocation() {
        return caIssuersLocation;
    }

    /**
     * Set CA issuers location.
     * @param caIssuersLocation CA issuers location
     */
    public final void setCAIssuersLocation( URI caIssuersLocation ) {
        // Null is accepted here. It fails isValid only when addCAIssuersLocation is true, whatever
        // the AIA flag is.
        this.caIssuersLocation = caIssuersLocation;
    }

    /**
     * Get add subject key identifier extension.
     * @return true if added
     */
    public final boolean isAddSubjectKeyIdentifier() {
        return addSubjectKeyIdentifier;
    }

    /**
     * Set add subject key identifier extension.
     * @param addSubjectKeyIdentifier true if add
     */
    public final void setAddSubjectKeyIdentifier( boolean addSubjectKeyIdentifier ) {
        this.addSubjectKeyIdentifier = addSubjectKeyIdentifier;
    }

    /**
     * Get is subject key identifier critical.
     * @return true if critical
     */
    public final boolean isSubjectKeyIdentifierCritical() {
        return subjectKeyIdentifierCritical;
    }

    /**
     * Set is subject key identifier critical.
     * @param subjectKeyIdentifierCritical true is critical
     */
    public final void setSubjectKeyIdentifierCritical( boolean subjectKeyIdentifierCritical ) {
        this.subjectKeyIdentifierCritical = subjectKeyIdentifierCritical;
    }

    /**
     * Get add authority key identifier extension.
     * @return true is added
     */
    public final boolean isAddAuthorityKeyIdentifier() {
        return addAuthorityKeyIdentifier;
    }

    /**
     * Set add authority key identifier extension.
     * @param addAuthorityKeyIdentifier true if add
     */
    public final void setAddAuthorityKeyIdentifier( boolean addAuthorityKeyIdentifier ) {
        this.addAuthorityKeyIdentifier = addAuthorityKeyIdentifier;
    }

    /**
     * Get is authority key identifier critical.
     * @return true if critical
     */
    public final boolean isAuthorityKeyIdentifierCritical() {
        return authorityKeyIdentifierCritical;
    }

    /**
     * Set is authority key identifier critical.
     * @param authorityKeyIdentifierCritical true if critical
     */
    public final void setAuthorityKeyIdentifierCritical( boolean authorityKeyIdentifierCritical ) {
        this.authorityKeyIdentifierCritical = authorityKeyIdentifierCritical;
    }

    /**
     * Get add basic key usage extension.
     * @return true if add the extension
     */
    public final boolean isAddBasicKeyUsage() {
        return addBasicKeyUsage;
    }

    /**
     * Set add basic key usage extension.
     * @param addBasicKeyUsage to add the extension
     */
    public final void setAddBasicKeyUsage( boolean addBasicKeyUsage ) {
        this.addBasicKeyUsage = addBasicKeyUsage;
    }

    /**
     * Is the basic key usage extension critical.
     * @return true if critical
     */
    public final boolean isBasicKeyUsageCritical() {
        return basicKeyUsageCritical;
    }

    /**
     * Set is the basic key usage extension critical.
     * @param basicKeyUsageCritical true if critical
     */
    public final void setBasicKeyUsageCritical( boolean basicKeyUsageCritical ) {
        this.basicKeyUsageCritical = basicKeyUsageCritical;
    }

    /**
     * Is the basic key usage extension digital signature flag set.
     * @return true if set
     */
    public final boolean isBasicKeyUsageDigitalSignature() {
        return basicKeyUsageDigitalSignature;
    }

    /**
     * Set the basic key usage extension digital signature flag.
     * @param basicKeyUsageDigitalSignature set if true
     */
    public final void setBasicKeyUsageDigitalSignature( boolean basicKeyUsageDigitalSignature ) {
        this.basicKeyUsageDigitalSignature = basicKeyUsageDigitalSignature;
    }

    /**
     * Is the basic key usage extension non-repudiation flag set.
     * @return true if set
     */
    public final boolean isBasicKeyUsageNonRepudiation() {
        return basicKeyUsageNonRepudiation;
    }

    /**
     * Set the basic key usage extension non-repudiation flag.
     * @param basicKeyUsageNonRepudiation set if true
     */
    public final void setBasicKeyUsageNonRepudiation( boolean basicKeyUsageNonRepudiation ) {
        this.basicKeyUsageNonRepudiation = basicKeyUsageNonRepudiation;
    }

    /**
     * Is the basic key usage extension key encipherment flag set.
     * @return true if set
     */
    public final boolean isBasicKeyUsageKeyEncipherment() {
        return basicKeyUsageKeyEncipherment;
    }

    /**
     * Set the basic key usage extension key encipherment flag.
     * @param basicKeyUsageKeyEncipherment set if true
     */
    public final void setBasicKeyUsageKeyEncipherment( boolean basicKeyUsageKeyEncipherment ) {
        this.basicKeyUsageKeyEncipherment = basicKeyUsageKeyEncipherment;
    }

    /**
     * Is the basic key usage extension data encipherment flag set.
     * @return true if set
     */
    public final boolean isBasicKeyUsageDataEncipherment() {
        return basicKeyUsageDataEncipherment;
    }

    /**
     * Set the basic key usage extension data encipherment flag.
     * @param basicKeyUsageDataEncipherment set if true
     */
    public final void setBasicKeyUsageDataEncipherment( boolean basicKeyUsageDataEncipherment ) {
        this.basicKeyUsageDataEncipherment = basicKeyUsageDataEncipherment;
    }

    /**
     * Is the basic key usage extension key agreement flag set.
     * @return true if set
     */
    public final boolean isBasicKeyUsageKeyAgreement() {
        return basicKeyUsageKeyAgreement;
    }

    /**
     * Set the basic key usage extension key agreement flag.
     * @param basicKeyUsageKeyAgreement set if true
     */
    public final void setBasicKeyUsageKeyAgreement( boolean basicKeyUsageKeyAgreement ) {
        this.basicKeyUsageKeyAgreement = basicKeyUsageKeyAgreement;
    }

    /**
     * Is the basic key usage extension certificate sign flag set.
     * @return true if set
     */
    public final boolean isBasicKeyUsageKeyCertSign() {
        return basicKeyUsageKeyCertSign;
    }

    /**
     * Set the basic key usage extension certificate sign flag.
     * @param basicKeyUsageKeyCertSign set if true
     */
    public final void setBasicKeyUsageKeyCertSign( boolean basicKeyUsageKeyCertSign ) {
        this.basicKeyUsageKeyCertSign = basicKeyUsageKeyCertSign;
    }

    /**
     * Is the basic key usage extension CRL sign flag set.
     * @return true if set
     */
    public final boolean isBasicKeyUsageCRLSign() {
        return basicKeyUsageCRLSign;
    }

    /**
     * Set the basic key usage extension CRL sign flag.
     * @param basicKeyUsageCRLSign set if true
     */
    public final void setBasicKeyUsageCRLSign( boolean basicKeyUsageCRLSign ) {
        this.basicKeyUsageCRLSign = basicKeyUsageCRLSign;
    }

    /**
     * Is the basic key usage extension encipher only flag set.
     * @return true if set
     */
    public final boolean isBasicKeyUsageEncipherOnly() {
        return basicKeyUsageEncipherOnly;
    }

    /**
     * Set the basic key usage extension encipher only flag.
     * @param basicKeyUsageEncipherOnly set if true
     */
    public final void setBasicKeyUsageEncipherOnly( boolean basicKeyUsageEncipherOnly ) {
        this.basicKeyUsageEncipherOnly = basicKeyUsageEncipherOnly;
    }

    /**
     * Is the basic key usage extension decipher only flag set.
     * @return true if set
     */
    public final boolean isBasicKeyUsageDecipherOnly() {
        return basicKeyUsageDecipherOnly;
    }

    /**
     * Set the basic key usage extension decipher only flag.
     * @param basicKeyUsageDecipherOnly set if true
     */
    public final void setBasicKeyUsageDecipherOnly( boolean basicKeyUsageDecipherOnly ) {
        this.basicKeyUsageDecipherOnly = basicKeyUsageDecipherOnly;
    }

    /**
     * Get add extended key usage extension.
     * @return true if add the extension
     */
    public final boolean isAddExtendedKeyUsage() {
        return addExtendedKeyUsage;
    }

    /**
     * Set add extended key usage extension.
     * @param addExtendedKeyUsage to add the extension
     */
    public final void setAddExtendedKeyUsage( boolean addExtendedKeyUsage ) {
        this.addExtendedKeyUsage = addExtendedKeyUsage;
    }

    /**
     * Is the extended key usage extension critical.
     * @return true if critical
     */
    public final boolean isExtendedKeyUsageCritical() {
        return extendedKeyUsageCritical;
    }

    /**
     * Set is the extended key usage extension critical.
     * @param extendedKeyUsageCritical true if critical
     */
    public final void setExtendedKeyUsageCritical( boolean extendedKeyUsageCritical ) {
        this.extendedKeyUsageCritical = extendedKeyUsageCritical;
    }

    /**
     * Is the extended key usage extension server auth flag set.
     * @return true if set
     */
    public final boolean isExtendedKeyUsageServerAuth() {
        return extendedKeyUsageServerAuth;
    }

    /**
     * Set the extended key usage extension server auth flag.
     * @param extendedKeyUsageServerAuth set if true
     */
    public final void setExtendedKeyUsageServerAuth( boolean extendedKeyUsageServerAuth ) {
        this.extendedKeyUsageServerAuth = extendedKeyUsageServerAuth;
    }

    /**
     * Is the extended key usage extension client auth flag set.
     * @return true if set
     */
    public final boolean isExtendedKeyUsageClientAuth() {
        return extendedKeyUsageClientAuth;
    }

    /**
     * Set the extended key usage extension client auth flag.
     * @param extendedKeyUsageClientAuth set if true
     */
    public final void setExtendedKeyUsageClientAuth( boolean extendedKeyUsageClientAuth ) {
        this.extendedKeyUsageClientAuth = extendedKeyUsageClientAuth;
    }

    /**
     * Is the extended key usage extension code signing flag set.
     * @return true if set
     */
    public final boolean isExtendedKeyUsageCodeSigning() {
        return extendedKeyUsageCodeSigning;
    }

    /**
     * Set the extended key usage extension code signing flag.
     * @param extendedKeyUsageCodeSigning set if true
     */
    public final void setExtendedKeyUsageCodeSigning( boolean extendedKeyUsageCodeSigning ) {
        this.extendedKeyUsageCodeSigning = extendedKeyUsageCodeSigning;
    }

    /**
     * Is the extended key usage extension email protection flag set.
     * @return true if set
     */
    public final boolean isExtendedKeyUsageEmailProtection() {
        return extendedKeyUsageEmailProtection;
    }

    /**
     * Set the extended key usage extension email protection flag.
     * @param extendedKeyUsageEmailProtection set if true
     */
    public final void setExtendedKeyUsageEmailProtection( boolean extendedKeyUsageEmailProtection ) {
        this.extendedKeyUsageEmailProtection = extendedKeyUsageEmailProtection;
    }

    /**
     * Is the extended key usage extension time stamping flag set.
     * @return true if set
     */
    public final boolean isExtendedKeyUsageTimeStamping() {
        return extendedKeyUsageTimeStamping;
    }

    /**
     * Set the extended key usage extension time stamping flag.
     * @param extendedKeyUsageTimeStamping set if true
     */
    public final void setExtendedKeyUsageTimeStamping( boolean extendedKeyUsageTimeStamping ) {
        this.extendedKeyUsageTimeStamping = extendedKeyUsageTimeStamping;
    }

    /**
     * Is the extended key usage extension OCSP signing flag set.
     * @return true if set
     */
    public final boolean isExtendedKeyUsageOCSPSigning() {
        return extendedKeyUsageOCSPSigning;
    }

    /**
     * Set the extended key usage extension OCSP signing flag.
     * @param extendedKeyUsageOCSPSigning set if true
     */
    public final void setExtendedKeyUsageOCSPSigning( boolean extendedKeyUsageOCSPSigning ) {
        this.extendedKeyUsageOCSPSigning = extendedKeyUsageOCSPSigning;
    }

    /**
     * Get add subject alternative name extension.
     * @return true is flag is yes
     */
    public final boolean isAddSubjectAltName() {
        return addSubjectAltName;
    }

    /**
     * Set add subject alternative name extension flag.
     * @param addSubjectAltName yes if set to true
     */
    public final void setAddSubjectAltName( boolean addSubjectAltName ) {
        this.addSubjectAltName = addSubjectAltName;
    }

    /**
     * Get is the subject alternative name extension critical.
     * @return true is YES
     */
    public final boolean isSubjectAltNameCritical() {
        return subjectAltNameCritical;
    }

    /**
     * Set is the subject alternative name extension critical.
     * @param subjectAltNameCritical yes if set to true
     */
    public final void setSubjectAltNameCritical( boolean subjectAltNameCritical ) {
        this.subjectAltNameCritical = subjectAltNameCritical;
    }

    /**
     * Get subject alternative name.
     * @return alternative name
     */
    public final AlternativeName getSubjectAltName() {
        // Returns the held instance, not a copy.
        return subjectAltName;
    }

    /**
     * Set subject alternative name.
     * @param subjectAltName alternative name
     */
    public final void setSubjectAltName( AlternativeName subjectAltName ) {
        // The reference is kept as given. Only the copy constructor builds a separate instance.
        this.subjectAltName = subjectAltName;
    }

    /**
     * Is this object equal to the other.
     * @param o the other object
     * @return true if equal
     */
    @Override
    protected boolean isEqual( Object o ) {
        // The cast throws ClassCastException if o is not a CertificateProfile, so callers must
        // pass one.
        CertificateProfile other = (CertificateProfile) o;
        // Every field is compared, including the values of extensions whose add flag is false. Two
        // profiles that would produce the same extensions can still be unequal if their unused
        // values differ.
        return super.isEqual( other ) &&
            EqualTool.equals( signatureHashAlgorithmName, other.signatureHashAlgorithmName ) &&
            EqualTool.equals( serialNumber, other.serialNumber ) &&

            addBasicConstraints == other.addBasicConstraints &&
            basicConstraintsCritical == other.basicConstraintsCritical &&
            basicConstraintsIsCA == other.basicConstraintsIsCA &&
            basicConstraintsPathLengthRestricted == other.basicConstraintsPathLengthRestricted &&
            basicConstraintsPathLength == other.basicConstraintsPathLength &&

            addSubjectKeyIdentifier == other.addSubjectKeyIdentifier &&
            subjectKeyIdentifierCritical == other.subjectKeyIdentifierCritical &&

            addAuthorityKeyIdentifier == other.addAuthorityKeyIdentifier &&
            authorityKeyIdentifierCritical == other.authorityKeyIdentifierCritical &&

            addBasicKeyUsage == other.addBasicKeyUsage &&
            basicKeyUsageCritical == other.basicKeyUsageCritical &&
            basicKeyUsageDigitalSignature == other.basicKeyUsageDigitalSignature &&
            basicKeyUsageNonRepudiation == other.basicKeyUsageNonRepudiation &&
            basicKeyUsageKeyEncipherment == other.basicKeyUsageKeyEncipherment &&
            basicKeyUsageDataEncipherment == other.basicKeyUsageDataEncipherment &&
            basicKeyUsageKeyAgreement == other.basicKeyUsageKeyAgreement &&
            basicKeyUsageKeyCertSign == other.basicKeyUsageKeyCertSign &&
            basicKeyUsageCRLSign == other.basicKeyUsageCRLSign &&
            basicKeyUsageEncipherOnly == other.basicKeyUsageEncipherOnly &&
            basicKeyUsageDecipherOnly == other.basicKeyUsageDecipherOnly &&

            addExtendedKeyUsage == other.addExtendedKeyUsage &&
            extendedKeyUsageCritical == other.extendedKeyUsageCritical &&
            extendedKeyUsageServerAuth == other.extendedKeyUsageServerAuth &&
            extendedKeyUsageClientAuth == other.extendedKeyUsageClientAuth &&
            extendedKeyUsageCodeSigning == other.extendedKeyUsageCodeSigning &&
            extendedKeyUsageEmailProtection == other.extendedKeyUsageEmailProtection &&
            extendedKeyUsageTimeStamping == other.extendedKeyUsageTimeStamping &&
            extendedKeyUsageOCSPSigning == other.extendedKeyUsageOCSPSigning &&

            addCRLDistributionPoint == other.addCRLDistributionPoint &&
            crlDistributionPointCritical == other.crlDistributionPointCritical &&
            EqualTool.equals( crlDistributionPoint, other.crlDistributionPoint ) &&

            addAuthorityInfoAccess == other.addAuthorityInfoAccess &&
            authorityInfoAccessCritical == other.authorityInfoAccessCritical &&
            addOCSPResponderLocation == other.addOCSPResponderLocation &&
            EqualTool.equals( ocspResponderLocation, other.ocspResponderLocation ) &&
            addCAIssuersLocation == other.addCAIssuersLocation &&
            EqualTool.equals( caIssuersLocation, other.caIssuersLocation ) &&

            addSubjectAltName == other.addSubjectAltName &&
            subjectAltNameCritical == other.subjectAltNameCritical &&
            EqualTool.equals( subjectAltName, other.subjectAltName );
    }

    /**
     * Compute hash code.
     * @return hash code
     */
    @Override
    protected int computeHashCode() {
        // Must hash the same fields that isEqual compares, so that equal profiles get equal hash
        // codes. Keep the two lists in step when adding a field.
        return HashTool.combine( new int[]{
            super.computeHashCode(),

            HashTool.compute( signatureHashAlgorithmName ),
            HashTool.compute( serialNumber ),

            HashTool.compute( addBasicConstraints ),
            HashTool.compute( basicConstraintsCritical ),
            HashTool.compute( basicConstraintsIsCA ),
            HashTool.compute( basicConstraintsPathLengthRestricted ),
            HashTool.compute( basicConstraintsPathLength ),

            HashTool.compute( addSubjectKeyIdentifier ),
            HashTool.compute( subjectKeyIdentifierCritical ),

            HashTool.compute( addAuthorityKeyIdentifier ),
            HashTool.compute( authorityKeyIdentifierCritical ),

            HashTool.compute( addBasicKeyUsage ),
            HashTool.compute( basicKeyUsageCritical ),
            HashTool.compute( basicKeyUsageDigitalSignature ),
            HashTool.compute( basicKeyUsageNonRepudiation ),
            HashTool.compute( basicKeyUsageKeyEncipherment ),
            HashTool.compute( basicKeyUsageDataEncipherment ),
            HashTool.compute( basicKeyUsageKeyAgreement ),
            HashTool.compute( basicKeyUsageKeyCertSign ),
            HashTool.compute( basicKeyUsageCRLSign ),
            HashTool.compute( basicKeyUsageEncipherOnly ),
            HashTool.compute( basicKeyUsageDecipherOnly ),

            HashTool.compute( addExtendedKeyUsage ),
            HashTool.compute( extendedKeyUsageCritical ),
            HashTool.compute( extendedKeyUsageServerAuth ),
            HashTool.compute( extendedKeyUsageClientAuth ),
            HashTool.compute( extendedKeyUsageCodeSigning ),
            HashTool.compute( extendedKeyUsageEmailProtection ),
            HashTool.compute( extendedKeyUsageTimeStamping ),
            HashTool.compute( extendedKeyUsageOCSPSigning ),

            HashTool.compute( addCRLDistributionPoint ),
            HashTool.compute( crlDistributionPointCritical ),
            HashTool.compute( crlDistributionPoint ),

            HashTool.compute( addAuthorityInfoAccess ),
            HashTool.compute( authorityInfoAccessCritical ),
            HashTool.compute( addOCSPResponderLocation ),
            HashTool.compute( ocspResponderLocation ),
            HashTool.compute( addCAIssuersLocation ),
            HashTool.compute( caIssuersLocation ),

            HashTool.compute( addSubjectAltName ),
            HashTool.compute( subjectAltNameCritical ),
            HashTool.compute( subjectAltName )
        } );
    }

    /**
     * Get string representation.
     * @return humane readable string
     */
    @Override
    public String toString() {
        // Shows only the hash algorithm and the serial number; null fields print as "null".
        return "Hash:" + signatureHashAlgorithmName + ", #:" + serialNumber + "";
    }

    /**
     * Copies only the fields declared in this class; the base-class state is copied by
     * super(source) before this runs. A field added to this class must also be added here, to
     * isEqual and to computeHashCode, or copies, equality and hashing fall out of step.
     */
    private void copyFrom( CertificateProfile source ) {
        // String, BigInteger and URI are immutable, so the source and the copy can share these
        // references without one changing the other.
        signatureHashAlgorithmName = source.signatureHashAlgorithmName;
        serialNumber = source.serialNumber;

        addBasicConstraints = source.addBasicConstraints;
        basicConstraintsCritical = source.basicConstraintsCritical;
        basicConstraintsIsCA = source.basicConstraintsIsCA;
        basicConstraintsPathLengthRestricted = source.basicConstraintsPathLengthRestricted;
        basicConstraintsPathLength = source.basicConstraintsPathLength;

        addSubjectKeyIdentifier = source.addSubjectKeyIdentifier;
        subjectKeyIdentifierCritical = source.subjectKeyIdentifierCritical;

        addAuthorityKeyIdentifier = source.addAuthorityKeyIdentifier;
        authorityKeyIdentifierCritical = source.authorityKeyIdentifierCritical;

        addBasicKeyUsage = source.addBasicKeyUsage;
        basicKeyUsageCritical = source.basicKeyUsageCritical;
        basicKeyUsageDigitalSignature = source.basicKeyUsageDigitalSignature;
        basicKeyUsageNonRepudiation = source.basicKeyUsageNonRepudiation;
        basicKeyUsageKeyEncipherment = source.basicKeyUsageKeyEncipherment;
        basicKeyUsageDataEncipherment = source.basicKeyUsageDataEncipherment;
        basicKeyUsageKeyAgreement = source.basicKeyUsageKeyAgreement;
        basicKeyUsageKeyCertSign = source.basicKeyUsageKeyCertSign;
        basicKeyUsageCRLSign = source.basicKeyUsageCRLSign;
        basicKeyUsageEncipherOnly = source.basicKeyUsageEncipherOnly;
        basicKeyUsageDecipherOnly = source.basicKeyUsageDecipherOnly;

        addExtendedKeyUsage = source.addExtendedKeyUsage;
        extendedKeyUsageCritical = source.extendedKeyUsageCritical;
        extendedKeyUsageServerAuth = source.extendedKeyUsageServerAuth;
        extendedKeyUsageClientAuth = source.extendedKeyUsageClientAuth;
        extendedKeyUsageCodeSigning = source.extendedKeyUsageCodeSigning;
        extendedKeyUsageEmailProtection = source.extendedKeyUsageEmailProtection;
        extendedKeyUsageTimeStamping = source.extendedKeyUsageTimeStamping;
        extendedKeyUsageOCSPSigning = source.extendedKeyUsageOCSPSigning;

        addCRLDistributionPoint = source.addCRLDistributionPoint;
        crlDistributionPointCritical = source.crlDistributionPointCritical;
        crlDistributionPoint = source.crlDistributionPoint;

        addAuthorityInfoAccess = source.addAuthorityInfoAccess;
        authorityInfoAccessCritical = source.authorityInfoAccessCritical;
        addOCSPResponderLocation = source.addOCSPResponderLocation;
        ocspResponderLocation = source.ocspResponderLocation;
        addCAIssuersLocation = source.addCAIssuersLocation;
        caIssuersLocation = source.caIssuersLocation;

        addSubjectAltName = source.addSubjectAltName;
        subjectAltNameCritical = source.subjectAltNameCritical;
        // This is the one field not shared by reference. A new AlternativeName is built from the
        // source's, so each profile holds its own instance. A null name stays null.
        subjectAltName = source.subjectAltName== null ? null : new AlternativeName( source.subjectAltName );
    }

}
