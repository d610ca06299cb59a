/*
 * Builds X.509 certificates and PKCS#10 certificate requests by assembling their ASN.1 structures
 * by hand and signing the DER encoding of the to-be-signed part. Each public builder checks the
 * key types, turns names and public keys into ASN.1 trees through AsnTool.decodeOne, adds version,
 * serial, validity and extensions, signs with java.security.Signature and wraps the result with
 * the signature algorithm identifier and a BIT STRING. Key identifiers and extensions come from
 * shared private helpers. The provider name and the lazily created SecureRandom are the only
 * instance state, and every JCA lookup and signature uses both of them.
 */
package net.brirodor.security;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnTagClass;
import net.brirodor.asn.AsnTagImpl;
import net.brirodor.asn.AsnTagNature;
import net.brirodor.asn.AsnValue;
import net.brirodor.asn.support.AsnTool;
import net.brirodor.asn.value.AsnBitString;
import net.brirodor.asn.value.AsnBoolean;
import net.brirodor.asn.value.AsnIA5String;
import net.brirodor.asn.value.AsnInteger;
import net.brirodor.asn.value.AsnNull;
import net.brirodor.asn.value.AsnObjectIdentifier;
import net.brirodor.asn.value.AsnOctetString;
import net.brirodor.asn.value.AsnPrintableString;
import net.brirodor.asn.value.AsnSequence;
import net.brirodor.asn.value.AsnSet;
import net.brirodor.asn.value.AsnUTCTime;
import net.brirodor.asn.value.AsnUnknownExtension;
import net.brirodor.asn.value.AsnUnknownStructure;
import net.brirodor.util.ArgumentTool;
import net.brirodor.util.Logger;
import net.brirodor.util.TimeInterval;

public class CertificateBuilder {
	private static final Logger logger = Logger.getLogger(CertificateBuilder.class);
	
	/**
	 * Provider name for every KeyPairGenerator, Signature and SHA-1 MessageDigest lookup in this
	 * class; null means the default provider lookup. The hash lookup in issueCertificate ignores
	 * it.
	 */
	private final String provider; 
	/**
	 * Not final because getRandom fills it on first use when the constructor was given null.
	 */
	private SecureRandom random;
	
	public CertificateBuilder () {
		this (null, null);
	}
	
	public CertificateBuilder (String provider) {
		this (provider, null);
	}
	
	public CertificateBuilder (SecureRandom random) {
		this (null, random);
	}
	
	public CertificateBuilder (String provider, SecureRandom random) {
		// The provider string goes through ArgumentTool.nonEmptyWhenTrimmedOrNull, and every later
		// lookup branches only on whether the stored result is null.
		this.provider = ArgumentTool.nonEmptyWhenTrimmedOrNull (provider);
		this.random = random;
	}
	
	/**
	 * The strength value goes unchanged to KeyPairGenerator.initialize, so its meaning (modulus
	 * bits for RSA, field size for EC) and its allowed values depend on the algorithm and
	 * provider.
	 */
	public final KeyPair generateKeyPair (String algorithm, int strength) throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyPairGenerator gen = (provider == null ? 
				KeyPairGenerator.getInstance (algorithm) :
				KeyPairGenerator.getInstance (algorithm, provider));
		gen.initialize (strength, getRandom ());
		return gen.generateKeyPair ();
	}
	
	public final X509Certificate createSelfSignedCertificate (
			X500Principal subject,
			TimeInterval validity,
			KeyPair keys
		) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, CertificateException {
		
		PublicKey publicKey = keys.getPublic (); 
		PrivateKey privateKey = keys.getPrivate ();
		
		// A type is accepted only if both halves of the pair are of that type, so a mixed pair
		// such as an RSA public key with an EC private key fails here and not later at signing.
		boolean isRSA = (publicKey instanceof RSAPublicKey) && (privateKey instanceof RSAPrivateKey);
		boolean isDSA = (publicKey instanceof DSAPublicKey) && (privateKey instanceof DSAPrivateKey);
		boolean isEC = (publicKey instanceof ECPublicKey) && (privateKey instanceof ECPrivateKey);
		if (!(isRSA || isDSA || isEC)) {
			throw new IllegalArgumentException ("only DSA, RSA and EC keys are currently supported");
		}
		
		try {
			AsnValue asnSubject = AsnTool.decodeOne (subject.getEncoded ());
			// The certificate is self-issued, so the same decoded name tree is used as both issuer
			// and subject.
			AsnValue asnIssuer = asnSubject;
			
			AsnUnknownStructure versionCtr = new AsnUnknownStructure (new AsnTagImpl (
					AsnTagClass.CONTEXT_SPECIFIC,
					AsnTagNature.CONSTRUCTED,
					0
				));
			// The explicit [0] version field holds INTEGER 2, which marks the certificate as X.509
			// v3, the version that allows the extensions block added below.
			versionCtr.add (new AsnInteger (2));
			
			// Eight random bytes read as a signed BigInteger and then made absolute give a
			// non-negative serial from 0 to 2^63; for example bytes FF…FF read as -1 and become
			// serial 1.
			byte[] serialBytes = new byte[8];
			getRandom ().nextBytes (serialBytes);
			AsnInteger serial = new AsnInteger (new BigInteger (serialBytes).abs ());

			String[][] signatureTypes = new String[][] { 
				{ "SHA256withRSA",   "1.2.840.113549.1.1.11" },
				{ "SHA256withDSA",   "2.16.840.1.101.3.4.3.2" },
				{ "SHA256withECDSA", "1.2.840.10045.4.3.2"   }
			};
			int signatureTypeOffset;
			// The index picks one row of the table: 0 for RSA, 1 for DSA, and 2 otherwise, which
			// can only be EC because of the earlier check.
			if (isRSA) {
				signatureTypeOffset = 0;
			} else if (isDSA) {
				signatureTypeOffset = 1;
			} else {
				signatureTypeOffset = 2;
			}
			
			String signatureAlgorithm = signatureTypes [signatureTypeOffset][0];
			AsnObjectIdentifier signatureAlgorithmID = new AsnObjectIdentifier (signatureTypes [signatureTypeOffset][1]);
			
			// AlgorithmIdentifier is the algorithm OID followed by NULL parameters. The same
			// object goes into the tbs and into the outer certificate, so the two copies always
			// match.
			AsnSequence signatureID = new AsnSequence ();
			signatureID.add (signatureAlgorithmID);
			signatureID.add (new AsnNull ());
			
			AsnSequence validTime = new AsnSequence ();
			validTime.add (new AsnUTCTime (validity.getStartDate ()));
			validTime.add (new AsnUTCTime (validity.getEndDate ()));
			
			// getEncoded on a public key gives its SubjectPublicKeyInfo, which is decoded into a
			// tree that can be inserted directly and that also feeds the key identifier.
			AsnValue asnPublicKey = AsnTool.decodeOne (publicKey.getEncoded ());
			
			// Null when the decoded key does not have the expected SubjectPublicKeyInfo shape, in
			// which case the certificate gets no extensions block at all.
			AsnValue subjectKeyIdentifierExtension = buildSubjectKeyIdentifier (asnPublicKey);
			
			// Fields are added in the fixed positional order of TBSCertificate; swapping any two
			// yields bytes that the CertificateFactory below will not parse.
			AsnSequence tbs = new AsnSequence ();
			tbs.add (versionCtr);
			tbs.add (serial);
			tbs.add (signatureID);
			tbs.add (asnSubject);
			tbs.add (validTime);
			tbs.add (asnIssuer);
			tbs.add (asnPublicKey);
			
			if (subjectKeyIdentifierExtension != null) {
				AsnSequence extensions = new AsnSequence ();
				extensions.add (subjectKeyIdentifierExtension);
				
				// Extensions sit inside an explicit context tag [3] wrapping a SEQUENCE of
				// Extension entries.
				AsnUnknownStructure extensionsTag = new AsnUnknownStructure (new AsnTagImpl (
						AsnTagClass.CONTEXT_SPECIFIC,
						AsnTagNature.CONSTRUCTED,
						3
					));
				extensionsTag.add (extensions);
				tbs.add (extensionsTag);
			}
			
			// The signature covers exactly these DER bytes, and the same tbs object is encoded
			// again inside the full certificate, so the tree must not change between the two
			// encodings.
			byte[] tbsBytes = AsnTool.encode (tbs);
			
			Signature signer = provider == null ?
					Signature.getInstance (signatureAlgorithm) :
					Signature.getInstance (signatureAlgorithm, provider);
			// Self-signed: the subject's own private key signs, using the shared SecureRandom,
			// which DSA and ECDSA signing draw on.
			signer.initSign (privateKey, getRandom ());
			signer.update (tbsBytes);
			byte[] signature = signer.sign ();
			
			// The outer Certificate SEQUENCE is tbs, signature algorithm and signature value
			// wrapped in a BIT STRING.
			AsnSequence cert = new AsnSequence ();
			cert.add (tbs);
			cert.add (signatureID);
			cert.add (new AsnBitString (signature));
			
			byte[] certBytes = AsnTool.encode (cert);
			
			CertificateFactory factory = CertificateFactory.getInstance ("X.509");
			// Parsing the encoded bytes back through the platform X.509 factory returns a standard
			// X509Certificate and throws CertificateException if the hand-built encoding is not
			// accepted.
			return (X509Certificate) factory.generateCertificate (new ByteArrayInputStream (certBytes));
			
		} catch (AsnException ex) {
			// ASN.1 failures surface as IllegalArgumentException, so callers only see the checked
			// exceptions declared on the method.
			throw new IllegalArgumentException ("unexpected internal ASN.1 error", ex);
		}
	}
	
	/**
	 * Builds &amp; returns SubjectKeyIdentifier X509 extension (see RFC
	 * 5280: 4.2.1.2: "key identifier is composed of the 160-bit SHA-1
	 * hash of the value of the BIT STRING subjectPublicKey (excluding
	 * the tag, length, and number of unused bits").
	 */
	private AsnValue buildSubjectKeyIdentifier (AsnValue publicKey) throws NoSuchAlgorithmException, NoSuchProviderException, AsnException {
		return buildKeyIdentifierExtension (publicKey, false, true);
	}
	
	/**
	 * Returns null unless publicKey is a two-element SEQUENCE of an algorithm SEQUENCE and a BIT
	 * STRING. The subject flag chooses between SubjectKeyIdentifier (true) and
	 * AuthorityKeyIdentifier (false).
	 */
	private AsnValue buildKeyIdentifierExtension (
			AsnValue publicKey,
			boolean critical,
			boolean subject
		) throws NoSuchAlgorithmException, NoSuchProviderException, AsnException {
		AsnValue result = null;
		if (publicKey instanceof AsnSequence) {
			AsnSequence keySequence = (AsnSequence) publicKey;
			if (keySequence.size () == 2) {
				AsnValue type = keySequence.get (0);
				AsnValue key = keySequence.get (1);
				if ((type instanceof AsnSequence) && (key instanceof AsnBitString)) {
					// getBits returns the key bits without the BIT STRING header, which is the
					// input the SHA-1 key identifier method uses; the digest is always 20 bytes.
					byte[] keyBytes = ((AsnBitString) key).getBits ();
					MessageDigest hash = provider == null ?
							MessageDigest.getInstance ("SHA-1") :
							MessageDigest.getInstance ("SHA-1", provider); 
					byte[] keyID = hash.digest (keyBytes);
					
					String oid;
					AsnValue value;
					if (subject) {
						oid = "2.5.29.14";
						// For a subject key identifier the extension value is the digest itself as
						// an OCTET STRING.
						value = new AsnOctetString (keyID);
					} else {
						// An AuthorityKeyIdentifier is a SEQUENCE whose keyIdentifier is the
						// implicit primitive [0] element holding the raw digest; the optional
						// issuer name and serial fields are not written.
						AsnUnknownExtension internalValue = new AsnUnknownExtension (new AsnTagImpl (
								AsnTagClass.CONTEXT_SPECIFIC,
								AsnTagNature.PRIMITIVE,
								0
							));
						internalValue.setContent (keyID);
						AsnSequence authorityValue = new AsnSequence ();
						authorityValue.add (internalValue);
						oid = "2.5.29.35";
						value = authorityValue;
					}
					// The value tree is DER-encoded and wrapped by buildExtension, so the result
					// is a complete Extension SEQUENCE ready for an extensions list.
					result = buildExtension (oid, critical, value);
				}
			}
		}
		return result;
	}
	
	/**
	 * Merges the names of every given AlternativeName, in order, into one GeneralNames SEQUENCE.
	 * Any invalid entry rejects the whole call, and a null or empty array gives null instead of an
	 * extension.
	 */
	private AsnValue buildSubjectAltName (AlternativeName... altNames) throws AsnException {
		AsnValue result = null;
		if ((altNames != null) && (altNames.length > 0)) {
			AsnSequence sequence = new AsnSequence ();
			for (AlternativeName altName : altNames) {
				if (altName.isValid ()) {
					// getAsn is cast to AsnSequence, so each valid AlternativeName must produce a
					// SEQUENCE; its children are copied one by one, not nested.
					AsnSequence names = (AsnSequence) altName.getAsn ();
					for (AsnValue name : names) {
						sequence.add (name);
					}					
				} else {
					throw new IllegalArgumentException ("SubjectAlternativeName is invalid");
				}
			}
			
			// subjectAltName is always written as non-critical here.
			result = buildExtension ("2.5.29.17", false, sequence);
		}
		return result;
	}
	
	private AsnValue buildExtension (
			String oid,
			boolean critical,
			AsnValue value) throws AsnException {
		// Encodes the value tree to DER first, because an extension value is carried as the bytes
		// inside an OCTET STRING.
		return buildExtension (oid, critical, AsnTool.encode (value));
	}
	
	/**
	 * Writes Extension as SEQUENCE { OID, critical BOOLEAN, OCTET STRING }. The bytes are taken as
	 * already encoded and are not checked.
	 */
	private AsnValue buildExtension (
			String oid,
			boolean critical,
			byte[] value) throws AsnException {
		AsnOctetString internalValue = new AsnOctetString (value);
		AsnSequence object = new AsnSequence ();
		object.add (new AsnObjectIdentifier (oid));
		// The critical flag is written only when true; DER leaves out a BOOLEAN that equals its
		// DEFAULT FALSE.
		if (critical) {
			object.add (new AsnBoolean (Boolean.TRUE));
		}
		object.add (internalValue);
		return object;		
	}
	
	public final PKCS10CertificateRequest createCertificateRequest (
			X500Principal subject,
			KeyPair keys,
			String challenge,
			AlternativeName subjectAlternateName
		) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
		// A null name becomes a null array and not an array holding null, so the varargs overload
		// skips the subjectAltName extension and does not fail on a null element.
		return createCertificateRequest (
				subject,
				keys,
				challenge,
				subjectAlternateName == null ? null : new AlternativeName[] { subjectAlternateName });
	}	
	
	/**
	 * Create PKCS#10 certificate request.
	 */
	public final PKCS10CertificateRequest createCertificateRequest (
			X500Principal subject,
			KeyPair keys,
			String challenge,
			AlternativeName... subjectAlternateName
		) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
		
		// A subjectAltName extension is built only for a non-empty array; with no names, the
		// request carries only the automatic subject key identifier.
		AsnValue[] extensions = null;
		if ((subjectAlternateName != null) && (subjectAlternateName.length > 0)) {
			try {
				extensions = new AsnValue[] { buildSubjectAltName (subjectAlternateName) };
			} catch (AsnException ex) {
				throw new IllegalArgumentException ("unexpected ASN.1 error", ex);
			}
		}
		
		return buildCertificateRequest (subject, keys, challenge, null, extensions);
	}
	
	
	/**
	 * Each Extension becomes an extension entry whose value bytes are wrapped as given. Subject
	 * key identifiers are refused because buildCertificateRequest derives its own from the key,
	 * and no OID may appear twice.
	 */
	public final PKCS10CertificateRequest createCertificateRequest (
			X500Principal subject,
			KeyPair keys,
			String challenge,
			X509Certificate oldCertificate,
			Extension... extensions
		) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
		
		AsnValue[] asn = null;
		if (extensions != null) {
			Set<String> oids = new HashSet<String> ();
			asn = new AsnValue[extensions.length];
			for (int ix = 0, end = asn.length; ix < end; ix++) {
				Extension ext = extensions [ix];
				String oid = ext.getOID ();
				// Adding this OID by hand would conflict with the identifier that
				// buildCertificateRequest computes from the public key.
				if ("2.5.29.14".equals (oid)) {
					throw new IllegalArgumentException ("may not explicitly add subject key identifier extension");
				} else if (oids.contains (oid)) {
					throw new IllegalArgumentException ("duplicate extension OID: " + oid);
				}
				// The set records OIDs seen earlier in the same array, so a repeat is caught on
				// its second occurrence; with "a", "b", "a" the third entry throws.
				oids.add (oid);
				try {
					asn [ix] = buildExtension (oid, ext.isCritical (), ext.getValue ());
				} catch (AsnException ex) {
					throw new IllegalArgumentException ("unexpected ASN.1 error", ex);
				}
			}
		}
		
		return buildCertificateRequest (subject, keys, challenge, oldCertificate, asn);
	}
		
	/**
	 * Builds CertificationRequestInfo (version 0, subject, public key, optional [0] attributes),
	 * signs its DER with SHA-256 for the key type and wraps it with the algorithm identifier and
	 * signature. A null extensions array adds nothing; null elements inside it are logged and
	 * skipped.
	 */
	private PKCS10CertificateRequest buildCertificateRequest (
			X500Principal subject,
			KeyPair keys,
			String challenge,
			X509Certificate oldCertificate,
			AsnValue... extensions
		) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
		
		PublicKey publicKey = keys.getPublic (); 
		PrivateKey privateKey = keys.getPrivate ();
		
		boolean isRSA = (publicKey instanceof RSAPublicKey) && (privateKey instanceof RSAPrivateKey);
		boolean isDSA = (publicKey instanceof DSAPublicKey) && (privateKey instanceof DSAPrivateKey);
		boolean isEC = (publicKey instanceof ECPublicKey) && (privateKey instanceof ECPrivateKey);
		if (!(isRSA || isDSA || isEC)) {
			throw new IllegalArgumentException ("only DSA, RSA and EC keys are currently supported");
		}
		
		// A challenge that the helper turns into null produces no challengePassword attribute.
		challenge = ArgumentTool.nonEmptyWhenTrimmedOrNull (challenge);
		
		try {
			AsnValue asnSubject = AsnTool.decodeOne (subject.getEncoded ());

			AsnValue asnPublicKey = AsnTool.decodeOne (publicKey.getEncoded ());
			
			AsnValue subjectKeyIdentifierExtension = buildSubjectKeyIdentifier (asnPublicKey);
			
			AsnSequence requestInformation = new AsnSequence ();
			// Version 0 is the only CertificationRequestInfo version defined by PKCS#10.
			requestInformation.add (new AsnInteger (0));
			requestInformation.add (asnSubject);
			requestInformation.add (asnPublicKey);
			
			// The [0] attributes container is added only when there is at least one attribute, so
			// a request with no challenge, old certificate, extensions or derivable key identifier
			// has no attributes field at all.
			if ((subjectKeyIdentifierExtension != null) || (challenge != null) || (oldCertificate != null) || (extensions != null)) {
				AsnUnknownStructure requestAttributes = new AsnUnknownStructure (new AsnTagImpl (
							AsnTagClass.CONTEXT_SPECIFIC,
							AsnTagNature.CONSTRUCTED,
							0
						));
				
				// A non-null but empty extensions array still creates the extensionRequest
				// attribute, which then holds only the subject key identifier, or nothing if that
				// could not be derived.
				if ((subjectKeyIdentifierExtension != null) || (extensions != null)) {
					AsnSequence requestExtension = new AsnSequence ();
					AsnSet requestExtensionSet = new AsnSet ();
					AsnSequence allExtensions = new AsnSequence ();
					if (subjectKeyIdentifierExtension != null) {
						allExtensions.add (subjectKeyIdentifierExtension);
					}
					if (extensions != null) {
						for (AsnValue ext : extensions) {
							if (ext != null) {
								allExtensions.add (ext);
							} else {
								logger.warn ("ignoring null extension");
							}
						}
					}
					// The attribute value is a SET holding one SEQUENCE of extensions, the shape
					// an extensionRequest attribute takes.
					requestExtensionSet.add (allExtensions);
					requestExtension.add (new AsnObjectIdentifier (PKCS10CertificateRequest.EXTENSION_REQUEST));
					requestExtension.add (requestExtensionSet);
					requestAttributes.add (requestExtension);
				}

				if (challenge != null) {
					AsnSequence challengeAttribute = new AsnSequence ();
					AsnSet challengeAttributeSet = new AsnSet ();
					// The challenge is written as a PrintableString, so characters outside that
					// string type's alphabet may be rejected when encoding or later by the reader.
					challengeAttributeSet.add (new AsnPrintableString (challenge));
					challengeAttribute.add (new AsnObjectIdentifier (PKCS10CertificateRequest.CHALLENGE_PASSWORD));
					challengeAttribute.add (challengeAttributeSet);
					requestAttributes.add (challengeAttribute);
				}
				
				if (oldCertificate != null) {
					AsnSequence oldCertificateAttribute = new AsnSequence ();
					AsnSet oldCertificateAttributeSet = new AsnSet ();
					try {
						// The whole DER of the old certificate is decoded and embedded as the
						// single value of the attribute; any failure, including
						// CertificateEncodingException, becomes an IllegalArgumentException.
						oldCertificateAttributeSet.add (AsnTool.decodeOne (oldCertificate.getEncoded ()));
					} catch (Exception ex) {
						throw new IllegalArgumentException ("cannot encode old certificate", ex);
					}
					oldCertificateAttribute.add (new AsnObjectIdentifier ("1.3.6.1.4.1.311.13.1"));
					oldCertificateAttribute.add (oldCertificateAttributeSet);
					requestAttributes.add (oldCertificateAttribute);
				}
				requestInformation.add (requestAttributes);
			}
			
			// The signature covers exactly these bytes, and requestInformation is reused unchanged
			// as the first element of the outer SEQUENCE.
			byte[] requestInformationBytes = AsnTool.encode (requestInformation);
			
			// Requests are always signed with SHA-256; the row index follows the key type, as in
			// createSelfSignedCertificate.
			String[][] signatureTypes = new String[][] { 
				{ "SHA256withRSA",   "1.2.840.113549.1.1.11" },
				{ "SHA256withDSA",   "2.16.840.1.101.3.4.3.2" },
				{ "SHA256withECDSA", "1.2.840.10045.4.3.2"   }
			};
			int signatureTypeOffset;
			if (isRSA) {
				signatureTypeOffset = 0;
			} else if (isDSA) {
				signatureTypeOffset = 1;
			} else {
				signatureTypeOffset = 2;
			}
			
			String signatureAlgorithm = signatureTypes [signatureTypeOffset][0];
			AsnObjectIdentifier signatureAlgorithmID = new AsnObjectIdentifier (signatureTypes [signatureTypeOffset][1]);
			
			AsnSequence signatureID = new AsnSequence ();
			signatureID.add (signatureAlgorithmID);
			signatureID.add (new AsnNull ());
			
			Signature signer = provider == null ?
					Signature.getInstance (signatureAlgorithm) :
					Signature.getInstance (signatureAlgorithm, provider);
			signer.initSign (privateKey, getRandom ());
			signer.update (requestInformationBytes);
			byte[] signature = signer.sign ();
			
			AsnSequence largeSequence = new AsnSequence ();
			largeSequence.add (requestInformation);
			largeSequence.add (signatureID);
			largeSequence.add (new AsnBitString (signature));
			
			// The outer CertificationRequest is info, algorithm identifier and signature BIT
			// STRING, handed to PKCS10CertificateRequest as DER bytes.
			return new PKCS10CertificateRequest (AsnTool.encode (largeSequence));
		} catch (AsnException ex) {
			throw new IllegalArgumentException ("unexpected ASN.1 error", ex);
		}
	}
	
	/**
	 * Builds a v3 certificate for subject and subjectPublicKey, signed by issuerPrivateKey. The
	 * issuer name comes from the issuer certificate's subject, the serial, hash and extensions
	 * come from the profile, and the issuer's subjectAltName, if any, is copied as issuerAltName.
	 */
	public final X509Certificate issueCertificate (
			X509Certificate issuerCertificate,
			PrivateKey issuerPrivateKey,
			X500Principal subject,
			PublicKey subjectPublicKey,
			TimeInterval validity,
			CertificateProfile profile
		) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, CertificateException {
		
		PublicKey issuerPublicKey = issuerCertificate.getPublicKey ();
		// Only the types of the issuer's certificate key and private key are compared; whether
		// they form one pair is not checked here.
		boolean issuerKeysRSA = (issuerPublicKey instanceof RSAPublicKey) && (issuerPrivateKey instanceof RSAPrivateKey);
		boolean issuerKeysDSA = (issuerPublicKey instanceof DSAPublicKey) && (issuerPrivateKey instanceof DSAPrivateKey);
		boolean issuerKeysEC = (issuerPublicKey instanceof ECPublicKey) && (issuerPrivateKey instanceof ECPrivateKey);
		
		boolean subjectKeysRSA = subjectPublicKey instanceof RSAPublicKey;
		boolean subjectKeysDSA = subjectPublicKey instanceof DSAPublicKey;
		boolean subjectKeysEC  = subjectPublicKey instanceof ECPublicKey;
		
		if (!(issuerKeysRSA || issuerKeysDSA || issuerKeysEC) || !(subjectKeysRSA || subjectKeysDSA || subjectKeysEC)) {
			throw new IllegalArgumentException ("only DSA, RSA and EC keys are currently supported");
		}
		
		// A null profile and one whose isValid returns false are treated alike.
		if ((profile == null) || !profile.isValid ()) {
			throw new IllegalArgumentException ("the given profile is null or invalid");
		}
		
		// The requested validity must lie inside the issuer certificate's notBefore to notAfter
		// interval, tested with TimeInterval.contains.
		TimeInterval issuerValidity = new TimeInterval (issuerCertificate.getNotBefore (), issuerCertificate.getNotAfter ());
		if (!issuerValidity.contains (validity)) {
			throw new IllegalArgumentException ("the given validity is not within the validity period of the issuer certificate");
		}
		
		
		// The hash named by the profile is looked up with the default provider; its algorithm name
		// then selects the signature algorithm name and OID below.
		MessageDigest messageDigest = MessageDigest.getInstance (profile.getSignatureHashAlgorithmName ());
		
		// These suffixes form JCA names such as SHA256withRSA; ECDSA is chosen before DSA, so an
		// EC issuer never falls into the DSA branch.
		String algorithm = issuerKeysRSA ? "RSA" : (issuerKeysEC ? "ECDSA" : "DSA");
		String signatureAlgorithm;
		String signatureAlgorithmOID;
		String digestAlgorithm = messageDigest.getAlgorithm ();
		// Example: "SHA-256" with an EC issuer gives SHA256withECDSA and OID 1.2.840.10045.4.3.2.
		// Any hash other than SHA-1 or SHA-256 is rejected.
		if ("SHA".equalsIgnoreCase (digestAlgorithm) || "SHA1".equalsIgnoreCase (digestAlgorithm) || "SHA-1".equalsIgnoreCase (digestAlgorithm)) {
			signatureAlgorithm = "SHA1with" + algorithm;
			signatureAlgorithmOID = issuerKeysRSA ? "1.2.840.113549.1.1.5" : (issuerKeysEC ? "1.2.840.10045.4.1" : "1.2.840.10040.4.3");
		} else if ("SHA256".equalsIgnoreCase (digestAlgorithm) || "SHA-256".equalsIgnoreCase (digestAlgorithm)) {
			signatureAlgorithm = "SHA256with" + algorithm;
			signatureAlgorithmOID = issuerKeysRSA ? "1.2.840.113549.1.1.11" : (issuerKeysEC ? "1.2.840.10045.4.3.2" : "2.16.840.1.101.3.4.3.2");
		} else if ("MD5".equalsIgnoreCase (digestAlgorithm)) {
			// MD5 collisions allow forged certificates, so it signs with no issuer.
			throw new IllegalArgumentException ("MD5 is not supported");
		} else {
			throw new IllegalArgumentException ("could not determine signature algorithm OID for hash algorithm " + digestAlgorithm + " with " + algorithm + " encryption");
		}
		
		try {
			AsnValue asnIssuer  = AsnTool.decodeOne (issuerCertificate.getSubjectX500Principal ().getEncoded ());
			
			AsnValue asnSubject = AsnTool.decodeOne (subject.getEncoded ());
			
			// getExtensionValue returns the extension's value still wrapped in a DER OCTET STRING,
			// or null when the issuer has no subjectAltName.
			byte[] subjectAlternateNameExtensionValue = issuerCertificate.getExtensionValue ("2.5.29.17");
			boolean issuerHasSubjectAlternateNameExtension = subjectAlternateNameExtensionValue != null;
			// The criticality is read only when the extension exists, so it can be copied as is
			// onto the issuerAltName below.
			boolean issuerSubjectAlternateNameExtensionIsCritical = !issuerHasSubjectAlternateNameExtension ? false : issuerCertificate.getCriticalExtensionOIDs ().contains ("2.5.29.17");
			
			AsnUnknownStructure versionCtr = new AsnUnknownStructure (new AsnTagImpl (
					AsnTagClass.CONTEXT_SPECIFIC,
					AsnTagNature.CONSTRUCTED,
					0
				));
			versionCtr.add (new AsnInteger (2));
			
			// The serial comes from the profile as given, so keeping serials unique per issuer is
			// the caller's job.
			AsnInteger serial = new AsnInteger (profile.getSerialNumber ());

			AsnObjectIdentifier signatureAlgorithmID = new AsnObjectIdentifier (signatureAlgorithmOID);
			
			AsnSequence signatureID = new AsnSequence ();
			signatureID.add (signatureAlgorithmID);
			signatureID.add (new AsnNull ());
			
			AsnSequence validTime = new AsnSequence ();
			validTime.add (new AsnUTCTime (validity.getStartDate ()));
			validTime.add (new AsnUTCTime (validity.getEndDate ()));
			
			AsnValue asnPublicKey = AsnTool.decodeOne (subjectPublicKey.getEncoded ());
			
			AsnSequence tbs = new AsnSequence ();
			tbs.add (versionCtr);
			tbs.add (serial);
			tbs.add (signatureID);
			// Unlike the self-signed path, issuer and subject differ here: the issuer name is the
			// issuer certificate's subject, not its issuer.
			tbs.add (asnIssuer);
			tbs.add (validTime);
			tbs.add (asnSubject);
			tbs.add (asnPublicKey);
			
			// An extensions block is written if the profile asks for any extension or the issuer
			// has a subjectAltName, because the latter always becomes an issuerAltName.
			boolean offerExtensions =
					profile.hasExtensions ()
					|| (subjectAlternateNameExtensionValue != null);
			if (offerExtensions) {
				AsnSequence extensions = new AsnSequence ();
				
				AsnUnknownStructure extensionsTag = new AsnUnknownStructure (new AsnTagImpl (
						AsnTagClass.CONTEXT_SPECIFIC,
						AsnTagNature.CONSTRUCTED,
						3
					));
				// The [3] container goes into tbs while still empty; this works because the
				// extensions are appended to the same objects before tbs is encoded.
				extensionsTag.add (extensions);
				tbs.add (extensionsTag);
				
				// extension - basic constraints
				if (profile.isAddBasicConstraints ()) {
					AsnSequence basicConstraintsValue = new AsnSequence ();
					// cA TRUE is written only when set, since it defaults to FALSE;
					// pathLenConstraint is written only when the profile restricts it.
					if (profile.isBasicConstraintsIsCA ()) {
						basicConstraintsValue.add (new AsnBoolean (Boolean.TRUE));
					}
					if (profile.isBasicConstraintsPathLengthRestricted ()) {
						basicConstraintsValue.add (new AsnInteger (profile.getBasicConstraintsPathLength ()));
					}
					extensions.add (buildExtension ("2.5.29.19", profile.isBasicConstraintsCritical (), basicConstraintsValue));
				}
				
				// extension - key usage
				if (profile.isAddBasicKeyUsage ()) {
					// Key usage bits are numbered from the top of a 16-bit value, so
					// digitalSignature (bit 0) is 1 << 15 and decipherOnly (bit 8) is 1 << 7. max
					// ends as the 1-based position of the last flag set.
					int keyUsage = 0;
					int max = 0;
					if (profile.isBasicKeyUsageDigitalSignature ()) {
						keyUsage |= 1 << 15;
						max = 1;
					}
					if (profile.isBasicKeyUsageNonRepudiation ()) {
						keyUsage |= 1 << 14;
						max = 2;
					}
					if (profile.isBasicKeyUsageKeyEncipherment ()) {
						keyUsage |= 1 << 13;
						max = 3;
					}
					if (profile.isBasicKeyUsageDataEncipherment ()) {
						keyUsage |= 1 << 12;
						max = 4;
					}
					if (profile.isBasicKeyUsageKeyAgreement ()) {
						keyUsage |= 1 << 11;
						max = 5;
					}
					if (profile.isBasicKeyUsageKeyCertSign ()) {
						keyUsage |= 1 << 10;
						max = 6;
					}
					if (profile.isBasicKeyUsageCRLSign ()) {
						keyUsage |= 1 << 9;
						max = 7;
					}
					if (profile.isBasicKeyUsageEncipherOnly ()) {
						keyUsage |= 1 << 8;
						max = 8;
					}
					if (profile.isBasicKeyUsageDecipherOnly ()) {
						keyUsage |= 1 << 7;
						max = 9;
					}
					// Only decipherOnly needs the second byte. Example: digitalSignature plus
					// keyCertSign gives keyUsage 0x8400 and max 6, so one byte 0x84 is passed with
					// 6; with no flags set, one zero byte and 0 are passed.
					boolean needsTwoBytes = max > 8;
					byte[] bits = new byte[needsTwoBytes ? 2 : 1];
					bits [0] = (byte) ((keyUsage >> 8) & 0xFF);
					if (needsTwoBytes) {
						bits [1] = (byte) (keyUsage & 0xFF);
					}
					AsnBitString keyUsageValue = new AsnBitString ();
					keyUsageValue.setBits (bits, max);
					extensions.add (buildExtension ("2.5.29.15", profile.isBasicKeyUsageCritical (), keyUsageValue));
				}
				
				// extension - extended key usage
				if (profile.isAddExtendedKeyUsage ()) {
					// Each flag adds its key purpose OID in fixed order; with no flag set the
					// extension holds an empty SEQUENCE.
					AsnSequence extendedKeyUsageValue = new AsnSequence ();
					
					if (profile.isExtendedKeyUsageServerAuth ()) {
						extendedKeyUsageValue.add (new AsnObjectIdentifier ("1.3.6.1.5.5.7.3.1"));
					}
					if (profile.isExtendedKeyUsageClientAuth ()) {
						extendedKeyUsageValue.add (new AsnObjectIdentifier ("1.3.6.1.5.5.7.3.2"));
					}
					if (profile.isExtendedKeyUsageCodeSigning ()) {
						extendedKeyUsageValue.add (new AsnObjectIdentifier ("1.3.6.1.5.5.7.3.3"));
					}
					if (profile.isExtendedKeyUsageEmailProtection ()) {
						extendedKeyUsageValue.add (new AsnObjectIdentifier ("1.3.6.1.5.5.7.3.4"));
					}
					if (profile.isExtendedKeyUsageTimeStamping ()) {
						extendedKeyUsageValue.add (new AsnObjectIdentifier ("1.3.6.1.5.5.7.3.8"));
					}
					if (profile.isExtendedKeyUsageOCSPSigning ()) {
						extendedKeyUsageValue.add (new AsnObjectIdentifier ("1.3.6.1.5.5.7.3.9"));
					}
					
					extensions.add (buildExtension ("2.5.29.37", profile.isExtendedKeyUsageCritical (), extendedKeyUsageValue));
				}
				
				// extension - subject key identifier
				if (profile.isAddSubjectKeyIdentifier ()) {
					// The identifier is derived from the subject's SubjectPublicKeyInfo and is
					// dropped without error when the key tree lacks the expected shape.
					AsnValue subjectKeyIdentifierExtension = buildKeyIdentifierExtension (asnPublicKey, profile.isSubjectKeyIdentifierCritical (), true);
					if (subjectKeyIdentifierExtension != null) {
						extensions.add (subjectKeyIdentifierExtension);
					}
				}
				
				// extension - authority key identifier
				if (profile.isAddAuthorityKeyIdentifier ()) {
					// The authority key identifier is the SHA-1 of the issuer certificate's public
					// key, so it matches what the same helper would derive as that certificate's
					// subject key identifier.
					AsnValue authorityKeyIdentifierExtension = buildKeyIdentifierExtension (AsnTool.decodeOne (issuerPublicKey.getEncoded ()), profile.isAuthorityKeyIdentifierCritical (), false);
					if (authorityKeyIdentifierExtension != null) {
						extensions.add (authorityKeyIdentifierExtension);
					}
				}
				
				// extension - CRL distribution point
				if (profile.isAddCRLDistributionPoint ()) {
					// The distribution point URI becomes a context-tagged IA5String, nested as
					// DistributionPoint { [0] { [0] { URI } } } inside one CRLDistributionPoints
					// SEQUENCE.
					AsnIA5String crlDPURL = new AsnIA5String (profile.getCRLDistributionPoint ().toString ());
					// uniformResourceIdentifier [6]  IA5String, ..., }
					crlDPURL.setTag (new AsnTagImpl (AsnTagClass.CONTEXT_SPECIFIC, AsnTagNature.PRIMITIVE, 6));
					AsnUnknownStructure crlDPName = new AsnUnknownStructure (new AsnTagImpl (
							AsnTagClass.CONTEXT_SPECIFIC,
							AsnTagNature.CONSTRUCTED,
							0
						));
					// fullName [0] GeneralNames, ..., }
					crlDPName.add (crlDPURL);
					
					// This outer [0] is the distributionPoint field of the DistributionPoint
					// SEQUENCE; the inner crlDPName is the fullName choice within it.
					AsnUnknownStructure crlDistributionPointsDistributionPoint = new AsnUnknownStructure (new AsnTagImpl (
							AsnTagClass.CONTEXT_SPECIFIC,
							AsnTagNature.CONSTRUCTED,
							0
						));
					crlDistributionPointsDistributionPoint.add (crlDPName);
					
					AsnSequence crlDistributionPoint = new AsnSequence ();
					crlDistributionPoint.add (crlDistributionPointsDistributionPoint);
					
					AsnSequence crlDistributionPoints = new AsnSequence ();
					crlDistributionPoints.add (crlDistributionPoint);
					extensions.add (buildExtension ("2.5.29.31", profile.isCRLDistributionPointCritical (), crlDistributionPoints));
				}
				
				// extension - authority info access (OCSP, CA issuers)
				if (profile.isAddAuthorityInfoAccess ()) {
					// Holds one AccessDescription per enabled location, OCSP first, then CA
					// issuers; with neither enabled, an empty SEQUENCE is still written.
					AsnSequence authorityInfoAccess = new AsnSequence ();
					
					if (profile.isAddOCSPResponderLocation ()) {
						AsnIA5String accessLocation = new AsnIA5String (profile.getOCSPResponderLocation ().toString ());
						accessLocation.setTag (new AsnTagImpl (AsnTagClass.CONTEXT_SPECIFIC, AsnTagNature.PRIMITIVE, 6));
						
						AsnSequence accessDescription = new AsnSequence ();
						accessDescription.add (new AsnObjectIdentifier ("1.3.6.1.5.5.7.48.1"));
						accessDescription.add (accessLocation);
						
						authorityInfoAccess.add (accessDescription);
					}
						
					if (profile.isAddCAIssuersLocation ()) {
						AsnIA5String accessLocation = new AsnIA5String (profile.getCAIssuersLocation ().toString ());
						accessLocation.setTag (new AsnTagImpl (AsnTagClass.CONTEXT_SPECIFIC, AsnTagNature.PRIMITIVE, 6));
						
						AsnSequence accessDescription = new AsnSequence ();
						accessDescription.add (new AsnObjectIdentifier ("1.3.6.1.5.5.7.48.2"));
						accessDescription.add (accessLocation);
						
						authorityInfoAccess.add (accessDescription);
					}

					extensions.add (buildExtension ("1.3.6.1.5.5.7.1.1", profile.isAuthorityInfoAccessCritical (), authorityInfoAccess));
				}
				
				// extension - issuerAltName (copy of subjectAltName from issuer)
				if (subjectAlternateNameExtensionValue != null) {
					AsnValue existingSubjectAltNameValue = null;
					// The outer decode removes the OCTET STRING wrapper from getExtensionValue and
					// the inner decode yields the GeneralNames tree. Any other outer shape is
					// logged and skipped, not treated as an error.
					AsnValue existingSubjectAltNameCtr = AsnTool.decodeOne (subjectAlternateNameExtensionValue);
					if (existingSubjectAltNameCtr instanceof AsnOctetString) {
						existingSubjectAltNameValue = AsnTool.decodeOne (((AsnOctetString) existingSubjectAltNameCtr).getBytes ()); 
					}
					if (existingSubjectAltNameValue != null) {
						extensions.add (buildExtension ("2.5.29.18", issuerSubjectAlternateNameExtensionIsCritical, existingSubjectAltNameValue));
					} else {
						logger.warn ("unsupported structure of SubjectAltName: cannot copy to IssuerAltName");
					}
				}
				
				// extension - subjectAltName (user-defined)
				if (profile.isAddSubjectAltName ()) {
					// The profile's name tree is used as is; it is DER-encoded and wrapped like
					// the other extension values.
					AsnValue subjectAltName = profile.getSubjectAltName ().getAsn ();
					extensions.add (buildExtension ("2.5.29.17", profile.isSubjectAltNameCritical (), subjectAltName));
				}
				
				// custom extensions
				if (profile.hasCustomExtensions ()) {
					for (Extension extension : profile.getCustomExtensions ()) {
						// Custom extension bytes are decoded and re-encoded, so each value must be
						// exactly one well-formed ASN.1 value, unlike the request path, where the
						// bytes are wrapped unchanged.
						AsnValue value = AsnTool.decodeOne (extension.getValue ());
						extensions.add (buildExtension (extension.getOID (), extension.isCritical (), value));
					}
				}
			}
			
			// Encoding happens only after every extension is appended, since the extensions block
			// was attached to tbs earlier by reference.
			byte[] tbsBytes = AsnTool.encode (tbs);
			
			Signature signer = provider == null ?
					Signature.getInstance (signatureAlgorithm) :
					Signature.getInstance (signatureAlgorithm, provider);
			// The issuer's private key signs, so the certificate verifies against the issuer
			// certificate's public key.
			signer.initSign (issuerPrivateKey, getRandom ());
			signer.update (tbsBytes);
			byte[] signature = signer.sign ();
			
			AsnSequence cert = new AsnSequence ();
			cert.add (tbs);
			cert.add (signatureID);
			cert.add (new AsnBitString (signature));
			
			byte[] certBytes = AsnTool.encode (cert);
			
			// Parsing the bytes back through the platform factory returns a standard
			// X509Certificate and throws CertificateException if the encoding is not accepted.
			CertificateFactory factory = CertificateFactory.getInstance ("X.509");
			return (X509Certificate) factory.generateCertificate (new ByteArrayInputStream (certBytes));
			
		} catch (AsnException ex) {
			throw new IllegalArgumentException ("unexpected internal ASN.1 error", ex);
		}
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create and store only one generator on this
	 * instance.
	 */
	private synchronized SecureRandom getRandom () {
		if (this.random == null) {
			this.random = new SecureRandom ();
			// The four bytes are thrown away; the draw makes the new generator do its first,
			// self-seeding step here and not inside a later key, serial or signature operation.
			this.random.nextBytes (new byte [4]);
		}
		return this.random;
	}
	
}
