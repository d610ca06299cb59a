package net.brirodor.security;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnStringValue;
import net.brirodor.asn.AsnTag;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnValue;
import net.brirodor.asn.support.AsnTool;
import net.brirodor.asn.value.AsnBitString;
import net.brirodor.asn.value.AsnBoolean;
import net.brirodor.asn.value.AsnInteger;
import net.brirodor.asn.value.AsnObjectIdentifier;
import net.brirodor.asn.value.AsnOctetString;
import net.brirodor.asn.value.AsnSequence;
import net.brirodor.asn.value.AsnSet;
import net.brirodor.asn.value.AsnUnknownStructure;
import net.brirodor.util.ArrayTool;
import net.brirodor.util.EqualTool;
import net.brirodor.util.HashTool;
import net.brirodor.util.Logger;
import net.brirodor.util.ReadOnlyMap;
import net.brirodor.util.ShieldableLinkedHashMap;

/**
 * Parser for PKCS#10 certificate requests.
 *
 */
public final class PKCS10CertificateRequest implements Extensible {
    
    // ------------------------------------------------------------------------
    // Public Constants
    // ------------------------------------------------------------------------
    /**
     * OID for the challenge password attribute.
     */
    public static final String CHALLENGE_PASSWORD = "1.2.840.113549.1.9.7";
    /**
     * OID for the extension request attribute.
     */
    public static final String EXTENSION_REQUEST = "1.2.840.113549.1.9.14";
    
    // ------------------------------------------------------------------------
    // Private Constants
    // ------------------------------------------------------------------------  
    private static final Logger logger = Logger.getLogger(PKCS10CertificateRequest.class);     
             
    // ------------------------------------------------------------------------
    // Private State
    // ------------------------------------------------------------------------  
    private final byte[] encoded;
  
    // ------------------------------------------------------------------------
    // Derived Private State
    // ------------------------------------------------------------------------
    private boolean wellFormed;
    private int version;
    private X500Principal subject;
    private AlternativeName alternativeName;
    private X509EncodedKeySpec publicKeySpec;
    private String publicKeyAlgorithmOID;
    private String signatureAlgorithmOID;
    private String challengePassword;
    private int signedDataStart;
    private int signedDataLength;
    private int signatureStart;
    private int signatureLength;
    private final ShieldableLinkedHashMap<String, byte[]> attributes = new ShieldableLinkedHashMap();
    private final ExtensibleBase extensions = new ExtensibleBase();
    
    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------   
    /**
     * Constructor.
     * 
     * @param pCertificate the DER encoded certificate request.
     * @throws AsnException if the request cannot be decoded.
     */
    public PKCS10CertificateRequest(byte[] pCertificate) throws AsnException {
        // The array is copied so later changes by the caller cannot shift the offsets recorded by
        // parse(). A null argument throws NullPointerException here.
        encoded = pCertificate.clone();        
        
        // parse up the data                
        parse();
    }   
    
    // ------------------------------------------------------------------------
    // Public Interface
    // ------------------------------------------------------------------------   
    /**
     * Gets the DER encoded request.
     * 
     * @return the DER encoded request.
     */
    public final byte[] getEncoded() {
        // Returns a copy. The signed data and signature offsets index into this array.
        return encoded.clone();
    }
    
    /**
     * Checks if the request is well formed.
     * 
     * @return true if the request could be parsed completely.
     */
    public final boolean isWellFormed() {
        // False when any structural check failed. The version is then 0, the subject, key spec,
        // OIDs and password are null, and the offsets are 0. Attributes and extensions may still
        // hold entries gathered before the failing check.
        return wellFormed;
    }
        
    /**
     * Gets the version.
     * 
     * @return the version used in the request.
     */
    public final int getVersion() {
        // The encoded field is zero based, so an encoded 0 is reported as 1.
        return version;
    }
             
    /**
     * Gets the subject.
     * 
     * @return the subject requesting the certificate
     */
    public final X500Principal getSubject() {
        return subject;
    }
    
    /**
     * Gets the subjectAltName.
     * 
     * @return the subjectAltName requesting the certificate
     */
    public final AlternativeName getAlternativeName() {
        return alternativeName;
    }
            
    /**
     * Checks if there are attributes.
     * 
     * @return true if there is at least 1 attribute in the certficate request.
     */
    public final boolean hasAttributes() {
        return attributes.size() > 0;
    }   
    
    /**
     * Gets the total number of attributes.
     * 
     * @return the total number of attributes.
     * 
     * @see #getAttributeOIDs()
     * @see #getAttribute(String)
     */
    public final int getAttributeCount() {
        return attributes.size();
    }       
        
    /**
     * Gets the attributes OIDs present in the certificate request.
     *  
     * @return the attribute OIDs present in the certificate request.
     */
    public final Iterable<String> getAttributeOIDs() {
        return attributes.keySet();
    }    
    
    /**
     * Checks if an attribute OID exists.
     * 
     * @param pOID the OID of the attribute.
     * @return true if the attribute exists.
     */
    public final boolean hasAttribute(String pOID) {
        return attributes.containsKey(pOID);
    }
    
    /**
     * Gets an attribute of the certificate request.
     * 
     * @param pOID the OID of the attribute to retrieve.
     * @return the attribute value for the attribute OID or null if it does not exist.
     */
    public final byte[] getAttribute(String pOID) {
        byte[] data = attributes.get(pOID);
        // A copy is returned so callers cannot alter the stored bytes. The bytes are the whole
        // re-encoded SET of values, not only its first value.
        return data == null ? null : data.clone(); 
    }    

    /**
     * Checks if there are any custom extensions.
     * 
     * @return true if there is at least 1 custom extension.
     */
    @Override
    public final boolean hasCustomExtensions() {
        return extensions.hasCustomExtensions();
    }    
    
    /**
     * Gets the number of custom extensions.
     * 
     * @return the number of custom extensions.
     */
    @Override
    public int getCustomExtensionCount() {
        return extensions.getCustomExtensionCount();
    }      
    
    /**
     * Gets the custom extensions.
     * 
     * @return the custom extensions.
     * 
     * @see #hasCustomExtension(String)
     * @see #getCustomExtension(String)
     */
    @Override
    public final ReadOnlyMap<String, Extension> getCustomExtensions() {
        return extensions.getCustomExtensions();
    }

    /**
     * Checks if a custom extension exists.
     * 
     * @param pOID the OID of the custom extension.
     * @return true if the extension exists.
     */
    @Override
    public final boolean hasCustomExtension(String pOID) {
        return extensions.hasCustomExtension(pOID);
    }  
    
    /**
     * Gets a custom extension.
     * 
     * @param pOID the OID of the extension to retrieve.
     * @return the extension value for the extension OID or null if it does not exist.
     */
    @Override
    public final Extension getCustomExtension(String pOID) {
        return extensions.getCustomExtension(pOID);
    }  
        
    /**
     * Gets the public key spec.
     * 
     * @return the public key spec of the request.
     */
    public final X509EncodedKeySpec getPublicKeySpec() {
        return publicKeySpec;
    }       
    
    /**
     * Gets the public key algorithm.
     * 
     * @return the public key algorithm OID of the request.
     */
    public final String getPublicKeyAlgorithmOID() {
        return publicKeyAlgorithmOID;
    }     
    
    /**
     * Gets the signature algorithm.
     * 
     * @return the signature algorithm OID of the request.
     */
    public final String getSignatureAlgorithmOID() {
        return signatureAlgorithmOID;
    }
    
    /**
     * Gets the challenge password.
     * 
     * @return the challenge password.
     */
    public final String getChallengePassword() {
        return challengePassword;
    }
    
    /**
     * Gets the start position in the encoded array of the signed data region.
     * 
     * @return the start position in the encoded array of the signed data region.
     */
    public final int getSignedDataStart() {
        return signedDataStart;
    }
        
    /**
     * Gets the length in the encoded array of the signed data region.
     * 
     * @return the length in the encoded array of the signed data region.
     */
    public final int getSignedDataLength() {
        return signedDataLength;
    }    
        
    /**
     * Gets the start position in the encoded array of the signature region.
     * 
     * @return the start position in the encoded array of the signature region.
     */
    public final int getSignatureStart() {
        return signatureStart;
    }
        
    /**
     * Gets the length in the encoded array of the signature region.
     * 
     * @return the length in the encoded array of the signature region.
     */
    public final int getSignatureLength() {
        return signatureLength;
    }         
    
    /**
     * Creates the public key for this certificate request.
     * 
     * @return the public key.
     * 
     * @throws NoSuchAlgorithmException if the algorithm is not available.
     * @throws NoSuchProviderException if the provider is not available.
     * @throws InvalidKeySpecException if the specification is invalid.
     */
    public final PublicKey createPublicKey() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        return createPublicKey(null);
    }
    
    /**
     * Creates the public key for this certificate request.
     * 
     * @param pProviderName the PK provider. If null or empty, then any installed
     * PK provider that supports the algorithm will be used.
     * 
     * @return the public key.
     * 
     * @throws NoSuchAlgorithmException if the algorithm is not available.
     * @throws NoSuchProviderException if the provider is not available.
     * @throws InvalidKeySpecException if the specification is invalid.
     */
    public final PublicKey createPublicKey(String pProviderName) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        // An empty name is treated like null, so getInstance never receives "".
        boolean noProviderSpecified = (pProviderName == null) || (pProviderName.length() == 0);
        String profile;
        KeyFactory keyFactory;
                
        // determine the PK profile for the algorithm
        profile = publicKeyAlgorithmOID;
        // Only these two OIDs are mapped to names. Any other algorithm OID is passed to KeyFactory
        // unchanged, so a provider must know it under that alias.
        if ("1.2.840.10040.4.1".equals(publicKeyAlgorithmOID)) {
            profile = "DSA";
        } else if ("1.2.840.113549.1.1.1".equals(publicKeyAlgorithmOID)) {
            profile = "RSA";
        } 
        
        // get the key factory appropriate for the algorithm
        if (noProviderSpecified) {
            keyFactory = KeyFactory.getInstance(profile);
        } else {
            keyFactory = KeyFactory.getInstance(profile, pProviderName);
        }
        
        return keyFactory.generatePublic(publicKeySpec);
    }
                
    /**
     * Validates a certificate request.
     * 
     * @return true if the signature of the request is correct.
     * 
     * @throws NoSuchAlgorithmException if the algorithm is not available.
     * @throws NoSuchProviderException if the provider is not available.
     * @throws SignatureException if the signature is invalid.
     * @throws InvalidKeyException if the key is invalid.
     * @throws InvalidKeySpecException if the spec is invalid.
     */
    public final boolean verify() throws NoSuchAlgorithmException, NoSuchProviderException, SignatureException, InvalidKeyException, InvalidKeySpecException {
        return verify(null);
    }
    
    /**
     * Validates a certificate request.
     * 
     * @param pProviderName the PK provider. If null or empty, then any installed
     * PK provider that supports the algorithm will be used.
     * 
     * @return true if the signature of the request is correct.
     * 
     * @throws NoSuchAlgorithmException if the algorithm is not available.
     * @throws NoSuchProviderException if the provider is not available.
     * @throws SignatureException if the signature is invalid.
     * @throws InvalidKeyException if the key is invalid.
     * @throws InvalidKeySpecException if the spec is invalid.
     */
    public final boolean verify(String pProviderName) throws NoSuchAlgorithmException, NoSuchProviderException, SignatureException, InvalidKeyException, InvalidKeySpecException {
        boolean noProviderSpecified = (pProviderName == null) || (pProviderName.length() == 0);
        PublicKey publicKey;
        Signature signature;
        
        // create the public key
        publicKey = createPublicKey(pProviderName);
        
        // get the signature appropriate for the algorithm
        if (noProviderSpecified) {
            // The OID string is used as the algorithm name, so the chosen provider must register
            // the OID as an alias.
            signature = Signature.getInstance(signatureAlgorithmOID);
        } else {
            signature = Signature.getInstance(signatureAlgorithmOID, pProviderName);
        }
        
        // initialize the signature
        signature.initVerify(publicKey);                
        
        // feed in the signed request data
        signature.update(encoded, signedDataStart, signedDataLength);
        
        // do the actual verification of the signature itself
        return signature.verify(encoded, signatureStart, signatureLength);
    }    
       
    // ------------------------------------------------------------------------
    // Object Support
    // ------------------------------------------------------------------------        
    @Override
    public final boolean equals(Object pOther) {
        if (pOther == this) {
            return true;
        }
        if ((pOther == null) || (getClass() != pOther.getClass())) {
            return false;
        } 
        return isEqual(pOther);
    }    
    
    private boolean isEqual(Object pOther) {
        PKCS10CertificateRequest other = (PKCS10CertificateRequest) pOther;
        // Equality and hashing use only the encoded bytes, since every parsed field derives from
        // them.
        return (EqualTool.equals(encoded, other.encoded));
    }
    
    @Override
    public final int hashCode() {
        return HashTool.combine(getClass().hashCode(), computeHashCode());
    }

    private int computeHashCode() {
        return HashTool.combine(new int[] {
                HashTool.compute(encoded)});     
    }
    
    @Override
    public String toString() {
        // For a request that is not well formed this prints version 0 and a null subject.
        return "v." + version + " '" + subject + "'";
    }
    
    // ------------------------------------------------------------------------
    // Private Service
    // ------------------------------------------------------------------------
    private void parse() throws AsnException {
        // Each check runs only while valid is still true, and the fields are assigned together in
        // the last block. Structural problems are logged and leave wellFormed false instead of
        // throwing; an AsnException from decoding propagates to the constructor.
        AsnValue document;
        AsnSequence certificationRequest;
        boolean valid;

        AsnSequence certificationRequestInfo = null;
        AsnSequence signatureAlgorithm = null;
        AsnBitString signatureBits = null;        
        
        AsnValue attributesValue = null;

        AsnInteger versionInteger = null;
        AsnSequence subjectName = null; 
        AsnSequence subjectPKInfo = null; 
        
        byte[] subjectDump = null;
        byte[] subjectPKInfoDump = null;
        byte[] signedDataDump = null;
        byte[] signature = null;
                
        int parsedSignedDataStart = -1;
        int parsedSignatureStart = -1;
        
        AsnSequence subjectPKInfoAlgIdentifier = null;        
        AsnObjectIdentifier subjectPKOID = null;
        AsnObjectIdentifier signatureAlgorithmObjectId = null;
        
        AlternativeName parsedAlternativeName = null;
        String parsedChallengePassword = null;
        
        document = AsnTool.decodeOne(encoded);
        certificationRequest = document instanceof AsnSequence ? (AsnSequence) document : null;
        // The top level must be a SEQUENCE of exactly three items: request info, signature
        // algorithm and signature bits.
        valid = (certificationRequest != null) && (certificationRequest.size() == 3);
        if (valid) {
            AsnValue certificationRequestInfoValue = certificationRequest.get(0);
            AsnValue signatureAlgorithmValue = certificationRequest.get(1);
            AsnValue signatureValue = certificationRequest.get(2);
            
            certificationRequestInfo = certificationRequestInfoValue instanceof AsnSequence ? (AsnSequence) certificationRequestInfoValue : null;
            signatureAlgorithm = signatureAlgorithmValue instanceof AsnSequence ? (AsnSequence) signatureAlgorithmValue : null;            
            signatureBits = signatureValue instanceof AsnBitString ? (AsnBitString) signatureValue : null;            
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("invalid CertificationRequest ASN.1 content");
            }             
        }                        

        // The request info needs at least version, subject and key info. The signature algorithm
        // needs at least its OID.
        if (valid && ((certificationRequestInfo == null) || (certificationRequestInfo.size() < 3) || (signatureAlgorithm == null) || (signatureAlgorithm.size() < 1) || (signatureBits == null))) {
            valid = false;
            if (logger.isDebugEnabled()) {
                logger.debug("invalid CertificationRequest ASN.1 structure");
            }            
        }
        
        if (valid) {
            AsnValue versionValue = certificationRequestInfo.get(0);
            AsnValue subjectValue = certificationRequestInfo.get(1);
            AsnValue subjectPKInfoValue = certificationRequestInfo.get(2);
            // The attributes element is optional. When absent it stays null and the instanceof
            // check below skips it.
            attributesValue = certificationRequestInfo.size() > 3 ? certificationRequestInfo.get(3) : null;  
            
            versionInteger = versionValue instanceof AsnInteger ? (AsnInteger) versionValue : null; 
            subjectName = subjectValue instanceof AsnSequence ? (AsnSequence) subjectValue : null;
            subjectPKInfo = subjectPKInfoValue instanceof AsnSequence ? (AsnSequence) subjectPKInfoValue : null;                       
        }
        
        // The version must fit an int and be non-negative. The key info must hold exactly the
        // algorithm identifier and the key bits.
        if (valid && ((versionInteger == null) || !versionInteger.isValueAnInt() || versionInteger.isNegative() || (subjectName == null) || (subjectPKInfo == null) || (subjectPKInfo.size() != 2))) {
            valid = false;
            if (logger.isDebugEnabled()) {
                logger.debug("invalid CertificationRequestInfo ASN.1 structure");
            }                        
        }
        
        if (valid) {
            // get the public key algorithm identifier
            AsnValue subjectPKInfoAlgIdentifierValue = subjectPKInfo.get(0);
            subjectPKInfoAlgIdentifier = subjectPKInfoAlgIdentifierValue instanceof AsnSequence ? (AsnSequence) subjectPKInfoAlgIdentifierValue : null;            
            if ((subjectPKInfoAlgIdentifier == null) || (subjectPKInfoAlgIdentifier.size() < 1)) {
                valid = false;
                if (logger.isDebugEnabled()) {
                    logger.debug("invalid SubjectPKInfo.AlgorithmIdentifier ASN.1 structure");
                }    
            }            
        }
        
        if (valid) {
            AsnValue subjectPKOIDValue = subjectPKInfoAlgIdentifier.get(0);
            subjectPKOID = subjectPKOIDValue instanceof AsnObjectIdentifier ? (AsnObjectIdentifier) subjectPKOIDValue : null;
            if (subjectPKOID == null) {
                valid = false;
                if (logger.isDebugEnabled()) {
                    logger.debug("invalid SubjectPKInfo.AlgorithmIdentifier.OID ASN.1 structure");
                }    
            }
        }
        
        if (valid) {
            AsnValue signatureAlgorithmOIDValue = signatureAlgorithm.get(0);
            AsnValue signatureAlgorithmParamsValue = signatureAlgorithm.size() <= 1 ? null : signatureAlgorithm.get(1);
            signatureAlgorithmObjectId = signatureAlgorithmOIDValue instanceof AsnObjectIdentifier ? (AsnObjectIdentifier) signatureAlgorithmOIDValue : null;
            // A parameters element that is not a SEQUENCE, such as NULL, is accepted, and so is an
            // empty SEQUENCE. A non-empty SEQUENCE rejects the request.
            AsnSequence signatureAlgorithmParams = signatureAlgorithmParamsValue instanceof AsnSequence ? (AsnSequence) signatureAlgorithmParamsValue : null;
            if (signatureAlgorithmObjectId == null) {
                valid = false;
                if (logger.isDebugEnabled()) {
                    logger.debug("invalid SignatureAlgorithm ASN.1 structure");
                }                            
            } else if ((signatureAlgorithmParams != null) && (signatureAlgorithmParams.size() > 0)) {
                valid = false;
                if (logger.isDebugEnabled()) {
                    logger.debug("unsupported signature with parameters");
                }                                            
            }            
        }
        
        // Any other form of the attributes element is skipped without making the request invalid.
        if (valid && (attributesValue instanceof AsnUnknownStructure)) {
            AsnUnknownStructure attributeList = (AsnUnknownStructure) attributesValue;
            AsnTag attributeTag = attributeList.getTag();                       
            // the attributes are tagged as [0] IMPLICIT SET OF Attribute
            if ((attributeTag.getTagClass() == AsnTagClass.CONTEXT_SPECIFIC) && attributeTag.isConstructed() && attributeTag.getTagNumber().hasSameNumericalValue(0)) {
                for (Iterator i = attributeList.iterator(); i.hasNext();) {
                    AsnValue attributeEntry = (AsnValue) i.next();
                    AsnSequence attribute = attributeEntry instanceof AsnSequence ? (AsnSequence) attributeEntry : null;
                    // Malformed attribute entries are skipped one at a time, and the remaining
                    // entries are still processed.
                    if ((attribute == null) || (attribute.size() != 2)) {
                        logger.warn("ignoring unsupported attribute structure");
                        continue;
                    }
                    AsnValue attributeOIDValue = attribute.get(0);
                    AsnValue attributeSetValue = attribute.get(1);
                    AsnObjectIdentifier attributeOID = attributeOIDValue instanceof AsnObjectIdentifier ? (AsnObjectIdentifier) attributeOIDValue : null;
                    AsnSet attributeSet = attributeSetValue instanceof AsnSet ? (AsnSet) attributeSetValue : null;   
                    if ((attributeOID == null) || (attributeSet == null) || (attributeSet.size() <= 0)) {
                        logger.warn("ignoring unsupported attribute format");
                        continue;
                    }                                
                    // Only the first value of the SET is interpreted. The whole SET is still
                    // stored below.
                    AsnValue attributeValue = attributeSet.get(0);
                    
                    String oidString = attributeOID.toString();
                    
                    // extension request?
                    if (EXTENSION_REQUEST.equals(oidString)) {
                        // validate format of the request
                        if (attributeValue instanceof AsnSequence) {
                            // determine each extension
                            AsnSequence localExtensions = (AsnSequence) attributeValue;
                            for (Iterator j = localExtensions.iterator(); j.hasNext();) {
                                AsnValue extensionEntry = (AsnValue) j.next();                                                
                                
                                // make sure it is in the format we expect                        
                                AsnSequence extension = extensionEntry instanceof AsnSequence ? (AsnSequence) extensionEntry : null;
                                int extensionSize = extension == null ? 0 : extension.size();
                                // An extension is id, optional critical BOOLEAN, then OCTET STRING
                                // value. With size 2 there is no flag; with size 3 the flag is at
                                // index 1.
                                if ((extensionSize < 2) || (extensionSize > 3)) {
                                    logger.warn("ignoring unsupported extension structure");
                                    continue;
                                }
                    
                                // extract the id, the optional critical flag and the value
                                AsnValue extensionIdValue = extension.get(0);
                                AsnValue extensionCriticalValue = (extensionSize == 2) ? null : extension.get(1);
                                AsnValue extensionValueValue = (extensionSize == 2) ? extension.get(1) : extension.get(2);
                                
                                AsnObjectIdentifier localExtensionId = extensionIdValue instanceof AsnObjectIdentifier ? (AsnObjectIdentifier) extensionIdValue : null;
                                // A missing or non-BOOLEAN critical element is read as false.
                                AsnBoolean localExtensionCritical = extensionCriticalValue instanceof AsnBoolean ? (AsnBoolean) extensionCriticalValue : null;
                                AsnOctetString localExtensionValue = extensionValueValue instanceof AsnOctetString ? (AsnOctetString) extensionValueValue : null;                        

                                // verify it is in a format we can handle
                                if ((localExtensionId == null) || (localExtensionValue == null)) {
                                    logger.warn("ignoring unsupported extension format");
                                    continue;
                                }
                                
                                // determine this extension's id
                                String extensionId = localExtensionId.toString();
                                // determine the critical flag
                                boolean extensionCritical = localExtensionCritical == null ? false : localExtensionCritical.getValue().booleanValue();
                                // determine the value
                                byte[] extensionValue = localExtensionValue.getBytes();

                                // add the extension
                                extensions.addCustomExtension(new Extension(extensionId, extensionCritical, extensionValue));
                                
                                // decode the subject alternative name extension
                                if ("2.5.29.17".equals(extensionId)) {
                                    try
                                    {
                                        parsedAlternativeName = new AlternativeName(extensionValue);
                                    }
                                    catch (AsnException e)
                                    {
                                        logger.warn("ignoring unsupported SubjectAlternativeName extension");
                                    }
                                }
                            }
                        } else {
                            logger.warn("ignoring unsupported PKCS#10 extension request attribute");
                        }
                    } else if (CHALLENGE_PASSWORD.equals(oidString)) {
                        // validate format of the password
                        if (attributeValue instanceof AsnStringValue) {
                            // A later challenge password attribute overwrites an earlier one.
                            parsedChallengePassword = ((AsnStringValue) attributeValue).getValue();  
                        } else {
                            logger.warn("ignoring unsupported PKCS#10 challenge password attribute");
                        }
                    } 
                    // The attribute is stored whether or not its value was understood above.
                    attributes.put(oidString, AsnTool.encode(attributeSet));
                }
            }
        } 
        
        if (valid) {
            // get the sanitized name of the subject
            subjectDump = AsnTool.encode(subjectName);                  
            // The re-encoded name must occur verbatim in the input. If the input encodes it
            // differently, the request is rejected, so the principal is only built from bytes
            // present in the request.
            if (ArrayTool.indexOf(encoded, subjectDump, 0) < 0) {
                valid = false;
                logger.warn("encoding of X.500 name not found in original encoding");
            }
        }
        
        if (valid) {
            // get the encoded public key info
            subjectPKInfoDump = AsnTool.encode(subjectPKInfo);
            if (ArrayTool.indexOf(encoded, subjectPKInfoDump, 0) < 0) {
                valid = false;
                logger.warn("encoding of public key info not found in original encoding");
            }            
        }
        
        if (valid) {            
            // we need to know where the signed data occurs in the original
            // encoded array to store its start offset and length          
            signedDataDump = AsnTool.encode(certificationRequestInfo); 
            // determine start position in the data
            parsedSignedDataStart = ArrayTool.indexOf(encoded, signedDataDump, 0);
            if (parsedSignedDataStart < 0) {
                valid = false;                
                logger.warn("encoding of signed data not found in original encoding");
            }
        }
        
        if (valid) { 
            // get the signature bytes
            signature = signatureBits.getBits();  
            
            // determine start position in the data
            parsedSignatureStart = ArrayTool.indexOf(encoded, signature, 0);
            if (parsedSignatureStart < 0) {
                valid = false;                
                logger.warn("signature bits not found in original encoding");
            }
        }  
                
        if (valid) {        
            int encodedVersion = versionInteger.getValueAsInt();            
            X500Principal parsedSubject = new X500Principal(subjectDump);
            X509EncodedKeySpec parsedPublicKeySpec = new X509EncodedKeySpec(subjectPKInfoDump);
            String subjectPKInfoAlgIdentifierOID = subjectPKOID.toString();
            String parsedSignatureAlgorithmOID = signatureAlgorithmObjectId.toString();  
            
            // all is well. assign the information
            wellFormed = true;
            // Example: an encoded version of 0 is stored as 1.
            version = encodedVersion + 1;
            subject = parsedSubject;
            alternativeName = parsedAlternativeName;
            publicKeySpec = parsedPublicKeySpec;
            publicKeyAlgorithmOID = subjectPKInfoAlgIdentifierOID;
            signatureAlgorithmOID = parsedSignatureAlgorithmOID;
            challengePassword = parsedChallengePassword;
            signedDataStart = parsedSignedDataStart;
            // Example: if the info SEQUENCE re-encodes to 300 bytes found at offset 4, verify()
            // feeds encoded[4] through encoded[303].
            signedDataLength = signedDataDump.length;
            signatureStart = parsedSignatureStart;
            signatureLength = signature.length;
        }        
    }
}
