package net.brirodor.security;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.security.auth.x500.X500Principal;

import net.brirodor.asn.AsnException;
import net.brirodor.asn.AsnValue;
import net.brirodor.asn.codec.AsnValueFactoryContextBase;
import net.brirodor.asn.support.AsnOIDFormatterImpl;
import net.brirodor.asn.support.AsnTool;
import net.brirodor.asn.value.AsnChoice;
import net.brirodor.asn.value.AsnIA5String;
import net.brirodor.asn.value.AsnObjectIdentifier;
import net.brirodor.asn.value.AsnOctetString;
import net.brirodor.asn.value.AsnSequence;
import net.brirodor.util.Base64Tool;
import net.brirodor.util.HexTool;
import net.brirodor.util.Logger;
import net.brirodor.util.NamedString;
import net.brirodor.util.StringTool;
import net.brirodor.util.lang.Message;

/**
 * A certain set of utility methods for performing inspection of common
 * certificate, key, signature, and other cryptographic components.
 */
public final class CertificateInspectionTool {
  private static final Logger logger = Logger.getLogger(CertificateInspectionTool.class);

  private CertificateInspectionTool() {
    //no instances
  }

  public static String getCertificateDescription(KeyStoreCertInfo certInfo) {
    return getCertificateDescription(certInfo != null ? certInfo.getCertificate() : null);
  }

  public static String getCertificateDescription(Certificate certificate) {
    if (certificate == null) return localize("cert_type_unknown");

    // extract cert (and key) information
    String type = certificate.getType();
    PublicKey publicKey = certificate.getPublicKey();
    String algorithm = publicKey.getAlgorithm();
    String keySize = formatKeySize(publicKey);

    if (certificate instanceof X509Certificate) {
      // X509 certificate
      X509Certificate x509Certificate = (X509Certificate) certificate;
      return localize("cert_type_x509", type, x509Certificate.getVersion(), algorithm, keySize);
    }
    else {
      // generic certificate
      return localize("cert_type", type, algorithm, keySize);
    }
  }

  /**
   * Returns the CRL distribution point location (URI that allows to retrieve the CRL) from
   * a certificate's CRL distribution points extension, if present.  If multiple CRL
   * distribution points are present, the "better" one is returned (non-LDAP over LDAP,
   * HTTP over non-HTTP).
   *
   * @param certificate the certificate
   * @return CRL distribution point location or <code>null</code> if the certificate doesn't
   * have such a location defined
   */
  public static URI getCRLDistributionPoint(Certificate certificate) {
    URI uri = null;
    if (certificate instanceof X509Certificate) {
      // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING, so it
      // is decoded twice: once to unwrap the octet string and once for the structure inside.
      byte[] extensionBytes = ((X509Certificate) certificate).getExtensionValue("2.5.29.31");
      if (extensionBytes != null) {
        try {
          // retrieve the extension value
          AsnValue extensionValue = AsnTool.decodeOne(extensionBytes);
          byte[] extensionContent = null;
          // decode extension value as an octet string (result = CRLDistributionPoints)
          if (extensionValue instanceof AsnOctetString) {
            extensionContent = ((AsnOctetString) extensionValue).getBytes();
          }

          AsnValue crlDistributionPoints = null;
          if (extensionContent != null) {
            // The type map makes the decoder produce a CHOICE, a SEQUENCE and an IA5String at the
            // positions named in the trailing comments, so each URI comes back as a readable
            // string rather than as raw tagged content.
            crlDistributionPoints = AsnTool.decodeOne(extensionContent, new AsnValueFactoryContextBase(true) {
              @Override
              protected final void initializeContextTypeMap(Map<String, Class> map) {
                map.put("16.16.0", AsnChoice.class);  // distributionPoint (DistributionPointName)
                map.put("16.16.0.0", AsnSequence.class); // fullName (GeneralNames)
                map.put("16.16.0.0.6", AsnIA5String.class); // here's where the URI is
              }
            });
          }

          // Any other shape, including a failed unwrap, falls through with uri still null and is
          // reported only by the warning below.
          if (crlDistributionPoints instanceof AsnSequence) {
            AsnSequence dps = (AsnSequence) crlDistributionPoints;
            int dpCount = dps.size();
            for (int dpIndex = 0; dpIndex < dpCount; ++dpIndex) {
              AsnValue distributionPoint = dps.get(dpIndex);

              // look for distributionPoint
              if (distributionPoint instanceof AsnSequence) {
                AsnSequence dp = (AsnSequence) distributionPoint;
                if (dp.size() > 0) {
                  AsnValue distributionPointName = dp.get(0);

                  // distributionPoint has tag #0
                  if (distributionPointName instanceof AsnChoice
                      && distributionPointName.getTag().hasContextSpecificTagValue(0)) {
                    AsnChoice distributionPointNameChoice = (AsnChoice) distributionPointName;
                    if (distributionPointNameChoice.size() > 0) {
                      AsnValue fullName = distributionPointNameChoice.get(0);
                      // full name has tag #0
                      if (fullName instanceof AsnSequence
                          && fullName.getTag().hasContextSpecificTagValue(0)) {
                        AsnSequence fullNameSequence = (AsnSequence) fullName;
                        int fullNameCount = fullNameSequence.size();
                        // extract URI from full name 
                        for (int fullNameIndex = 0; fullNameIndex < fullNameCount; ++fullNameIndex) {
                          AsnValue generalName = fullNameSequence.get(fullNameIndex);
                          // general name has tag #6 (uri)
                          if (generalName instanceof AsnIA5String
                              && generalName.getTag().hasContextSpecificTagValue(6)) {
                            String uriText = ((AsnIA5String) generalName).getValue();
                            try {
                              URI uriCandidate = new URI(uriText);
                              // prefer non-LDAP over LDAP, then HTTP over non-HTTP
                              if (uri == null) {
                                uri = uriCandidate;
                              }
                              else {
                                String existingScheme = uri.getScheme();
                                String candidateScheme = uriCandidate.getScheme();
                                boolean pickCandidate = existingScheme.startsWith("ldap") && !candidateScheme.startsWith("ldap");
                                // Once an HTTP URI is held, no later candidate replaces it: the
                                // first clause needs an LDAP incumbent, and the second needs a
                                // non-HTTP incumbent.
                                pickCandidate = pickCandidate || (candidateScheme.startsWith("http") && !existingScheme.startsWith("http"));
                                if (pickCandidate) {
                                  uri = uriCandidate;
                                }
                              }
                            }
                            catch (URISyntaxException e) {
                              // An unparsable URI is logged and skipped, and the remaining names
                              // are still examined.
                              logger.warn("invalid URI in CRL distribution point extension", e);
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          // This also fires when the extension decodes cleanly but holds no usable URI.
          if (uri == null) {
            logger.warn("unrecognized extension ASN.1 structure for CRL distribution point");
          }
        }
        catch (AsnException e) {
          logger.warn("invalid extension ASN.1 structure", e);
        }
      }
    }
    return uri;
  }

  /**
   * Returns the OCSP responder location (URI to the responder) from a certificate's
   * Authority Info Access extension, if present.
   *
   * @param certificate the certificate
   * @return OCSP responder location or <code>null</code> if the certificate doesn't have
   * such a location specified
   */
  public static URI getOCSPResponderLocation(Certificate certificate) {
    // Relies on getAuthorityInfoAccess placing the OCSP location at index 0.
    URI[] locations = getAuthorityInfoAccess(certificate);
    return (locations != null && locations.length >= 1) ? locations[0] : null;
  }

  /**
   * Returns the CA issuers location (URI that allows to find the CA certificate) from
   * a certificate's Authority Info Access extension, if present.
   *
   * @param certificate the certificate
   * @return CA issuers location or <code>null</code> if the certificate doesn't have
   * such a location specified
   */
  public static URI getCAIssuersLocation(Certificate certificate) {
    // Relies on getAuthorityInfoAccess placing the CA issuers location at index 1.
    URI[] locations = getAuthorityInfoAccess(certificate);
    return (locations != null && locations.length >= 2) ? locations[1] : null;
  }

  /**
   * Returns the Authority Info Access locations from a certificate if present.
   *
   * @param certificate the certificate
   * @return an array of 2 locations with the first one containing the OCSP responder
   * location and the second one containing the CA issuers location, or <code>null</code>
   * if no such extension could be read; a returned array will never have less than 2
   * elements; it may have some <code>null</code> (invalid) elements
   */
  public static URI[] getAuthorityInfoAccess(Certificate certificate) {
    URI[] locations = null;
    if (certificate instanceof X509Certificate) {
      byte[] extensionBytes = ((X509Certificate) certificate).getExtensionValue("1.3.6.1.5.5.7.1.1");
      if (extensionBytes != null) {
        try {
          // retrieve the extension value
          AsnValue extensionValue = AsnTool.decodeOne(extensionBytes);
          byte[] extensionContent = null;
          // decode extension value as an octet string (result = AuthorityInfoAccessSyntax)
          if (extensionValue instanceof AsnOctetString) {
            extensionContent = ((AsnOctetString) extensionValue).getBytes();
          }

          // the Authority Info Access value tree
          AsnValue authorityInfoAccessSyntax = null;
          // decode the content normally but ensure that URIs (IA5String) are decoded
          // as their inner strings instead of being further decoded
          if (extensionContent != null) {
            // Only the access location is remapped to a string. The access method is left to
            // default decoding so it arrives as an object identifier.
            authorityInfoAccessSyntax = AsnTool.decodeOne(extensionContent, new AsnValueFactoryContextBase(true) {
              @Override
              protected final void initializeContextTypeMap(Map<String, Class> map) {
                // AccessDescription is normal
                // AccessMethod is normal
                // accessLocation has tag #6 (uri)
                map.put("16.16.6", AsnIA5String.class);  // here's where a URI is
              }
            });
          }

          // The two-slot array is created only when the content is a SEQUENCE. A present but
          // unreadable extension yields null instead.
          if (authorityInfoAccessSyntax instanceof AsnSequence) {
            // the array with extracted locations
            locations = new URI[2]; // OCSP + CA issuers

            AsnSequence accessDescriptions = (AsnSequence) authorityInfoAccessSyntax;
            int accessDescriptionCount = accessDescriptions.size();
            for (int accessDescriptionIndex = 0; accessDescriptionIndex < accessDescriptionCount; ++accessDescriptionIndex) {
              AsnValue accessDescription = accessDescriptions.get(accessDescriptionIndex);

              // look for AccessDescription
              if (accessDescription instanceof AsnSequence) {
                AsnSequence description = (AsnSequence) accessDescription;
                // An AccessDescription must have exactly a method and a location. Any other size
                // is skipped.
                if (description.size() == 2) {
                  AsnValue accessMethod = description.get(0);

                  // The value doubles as the slot index in locations, so the 0 and 1 mapping must
                  // stay in step with the two getters above.
                  int locationIndex = -1; // -1 no recognized location, 0 = OCSP, 1 = CA Issuers

                  // recognized identifier
                  if (accessMethod instanceof AsnObjectIdentifier) {
                    String accessMethodOid = ((AsnObjectIdentifier) accessMethod).toString();

                    if ("1.3.6.1.5.5.7.48.1".equals(accessMethodOid))
                      locationIndex = 0;
                    else if ("1.3.6.1.5.5.7.48.2".equals(accessMethodOid))
                      locationIndex = 1;

                    // see if we have a recognized method
                    if (locationIndex >= 0) {
                      AsnValue accessLocation = description.get(1);
                      // access location has tag #6 (uri)
                      String locationURIText = null;
                      URI locationURI = null;


                      if (accessLocation instanceof AsnIA5String
                          && accessLocation.getTag().hasContextSpecificTagValue(6)) {
                        locationURIText = ((AsnIA5String) accessLocation).getValue();
                        try {
                          locationURI = new URI(locationURIText);
                        }
                        catch (URISyntaxException e) {
                          logger.warn("invalid URI in Authority Info Access extension", e);
                        }
                      }

                      // A location of the wrong type or with bad syntax stays null, and it is
                      // still written into its slot below.
                      if (locationURI == null) {
                        logger.warn("unrecognized extension ASN.1 structure for "
                            + accessMethodOid);
                      }

                      // place the extracted location at the expected index
                      locations[locationIndex] = locationURI;
                    }

                    // see if we got both locations
                    if (locations[0] != null && locations[1] != null) {
                      // got everything we can find
                      break;
                    }
                  }
                }
              }
            }
          }
        }
        catch (AsnException e) {
          logger.warn("invalid extension ASN.1 structure", e);
        }
      }
    }
    return locations;
  }

  public static String getKeyDescription(Key key) {
    if (key == null) return localize("key_type_unknown");

    String kind;
    if (key instanceof PublicKey) {
      kind = "key_kind_public";
    }
    else if (key instanceof PrivateKey) {
      kind = "key_kind_private";
    }
    else if (key instanceof SecretKey) {
      kind = "key_kind_secret";
    }
    else {
      kind = "key_kind_unspecified";
    }

    return localize("key_type", localize(kind), key.getAlgorithm(), formatKeySize(key), key.getFormat());
  }

  /**
   * Returns 0 when the size cannot be determined. formatKeySize relies on that to show the
   * unknown-size text.
   */
  public static int getKeySizeInBits(Key key) {
    int keyBit = 0;
    BigInteger modulus = null;
    if (key instanceof RSAKey) {
      modulus = ((RSAKey) key).getModulus();
    }
    else if (key instanceof DSAKey) {
      modulus = ((DSAKey) key).getParams().getP();
    }
    else if (key instanceof ECKey) {
      // For EC keys, the size is the bit size of the curve's underlying field.
      keyBit = ((ECKey) key).getParams().getCurve().getField().getFieldSize();
    }
    else if (key instanceof DHKey) {
      modulus = ((DHKey) key).getParams().getP();
    }
    else if (key instanceof SecretKey) {
      // A secret key's size is its encoded length, e.g. 16 bytes -> 128 bits.
      keyBit = ((SecretKey) key).getEncoded().length * 8;
    }
    // The bit length is rounded up to whole bytes. For example, 2047 bits -> 256 bytes -> 2048,
    // and 1025 bits -> 129 bytes -> 1032, so a modulus with leading zero bits still reports its
    // nominal size.
    if (modulus != null) {
      int byteLength, bitLength = modulus.bitLength();
      byteLength = (bitLength % 8) == 0 ? 0 : 1;
      byteLength += bitLength / 8;
      keyBit = byteLength * 8;
    }
    return keyBit;
  }

  public static String formatKeySize(Key key) {
    int keySize = getKeySizeInBits(key);
    return localize(keySize > 0 ? "key_size_bits" : "key_size_unknown", keySize + "");
  }

  /**
   * Creates a compact DN display name from the given DN string.
   *
   * @param dn the DN string
   * @return if CN found, the CN; if no CN but OU, the OU; if any  above and Org, add Org;
   * then the first email component, if any; the DN itself if nothing was found
   */
  public static String getCompactDN(String dn) {
    // Components are split only on ',' and '=', and names match case-insensitively. For example,
    // "OU=Dev,O=Org" gives "Dev, Org", while "O=Org" alone gives back the DN unchanged because the
    // organization is appended only after a CN or OU.
    NamedString[] nvps = NamedString.parse(dn, ",", "=");
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < nvps.length; i++) {
      // Only the first CN is used. The OU search below runs only when no CN was found.
      if (nvps[i].getName().equalsIgnoreCase("cn")) {
        sb.append(StringTool.unquote(nvps[i].getValue()));
        break;
      }
    }
    if (sb.length() == 0) {
      for (int i = 0; i < nvps.length; i++) {
        if (nvps[i].getName().equalsIgnoreCase("ou")) {
          sb.append(StringTool.unquote(nvps[i].getValue()));
          break;
        }
      }
    }
    // append Org only if we have CN or OU
    if (sb.length() > 0) {
      for (int i = 0; i < nvps.length; i++) {
        if (nvps[i].getName().equalsIgnoreCase("o")) {
          sb.append(", ");
          sb.append(StringTool.unquote(nvps[i].getValue()));
          break;
        }
      }
    }
    // append the first email component, in parentheses if something precedes it
    for (int i = 0; i < nvps.length; i++) {
      // Any component whose name contains "email" qualifies, e.g. EMAILADDRESS. A bare "E" does
      // not.
      if (StringTool.indexOf(nvps[i].getName(), "email", true) >= 0) {
        String curr = StringTool.unquote(nvps[i].getValue());
        if (sb.length() > 0) {
          sb.append(" (");
          sb.append(curr);
          sb.append(')');
        }
        else {
          sb.append(curr);
        }
        break;
      }
    }

    return (sb.length() > 0) ? sb.toString() : dn;
  }

  /**
   * compSeparator goes between components, never before the first. For example, "CN=a,O=b" with ", "
   * and " = " gives "CN = a, O = b". Names are kept as parsed, and values are unquoted.
   */
  public static String getFullDN(String dn, String compSeparator, String compEq) {
    // create the full DN from DN and spacer
    NamedString[] nvps = NamedString.parse(dn, ",", "=");
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < nvps.length; i++) {
      if (i > 0) buf.append(compSeparator);
      NamedString nvp = nvps[i];
      buf.append(nvp.getName());
      buf.append(compEq);
      buf.append(StringTool.unquote(nvp.getValue()));
    }
    return buf.toString();
  }

  /**
   * Returns the textual list of alternative names, if present.
   *
   * @param altNames the alternative name collection (obtained via {@link
   * java.security.cert.X509Certificate#getSubjectAlternativeNames()}.
   * @param separator the separator to place between pairs, disregarded if <code>null</code>
   * @return the formatted alternative names: a string delimited by the separator (or a comma
   * and space) if the collection had names, <code>null</code> if not
   */
  public static String formatAltNames(Collection<List<?>> altNames, String separator) {
    String format = null;
    // field index 0 identifies the type (1 Integer)
    // field index 1 contains the actual value (Unknown)
    if (altNames != null) {
      StringBuilder result = new StringBuilder();
      for (List<?> altName : altNames) {
        // Each entry is expected to be a [type, value] pair, as returned by
        // getSubjectAlternativeNames. Malformed pairs are dropped without a warning. Unknown type
        // numbers reach the default branch and are logged.
        if (altName.size() != 2) continue; // skip unknown
        Object altNameTypeField = altName.get(0);
        Object altNameValueField = altName.get(1);
        if (!(altNameTypeField instanceof Integer)
            || altNameValueField == null) continue; // skip unknown field
        Integer altNameType = (Integer) altNameTypeField;
        String name;
        boolean convertToDN = false;
        boolean decodeASN1 = false;
        switch (altNameType) {
          case 0: // OTHER
            name = "Other";
            decodeASN1 = true;
            break;
          case 1: // RFC822 (Email)
            name = "RFC822";
            break;
          case 2: // DNS
            name = "DNS";
            break;
          case 3: // x400Address
            name = "X.400";
            break;
          case 4: // DirectoryName
            name = "DIR";
            convertToDN = true;
            break;
          case 5: // EDI
            name = "EDI";
            break;
          case 6: // URI
            name = "URI";
            break;
          case 7: // IP address
            name = "IP";
            break;
          case 8: // OID
            name = "OID";
            break;
          default:
            name = null;
            logger.warn("ignoring unsupported alternative name tag: " + altNameType + " = " + altNameValueField);
        }

        // avoid unsupported types
        if (name == null) continue;

        // These flags are taken before any DN conversion, so a converted directory name is still
        // printed through toString below.
        boolean valueIsBytes = (altNameValueField instanceof byte[]);
        boolean valueIsString = (altNameValueField instanceof String);
        // if the caller requested the value field to be converted to a DN
        if (convertToDN && valueIsString) {
          // prepare DN string
          altNameValueField = new X500Principal(altNameValueField.toString());
        }

        if (result.length() > 0) result.append(separator != null ? separator : ", ");
        result.append("ALT[");
        result.append(name);
        result.append("] = ");
        // display byte values
        if (valueIsBytes) {
          byte[] bytes = (byte[]) altNameValueField;

          // if ASN.1 encoded, try to decode and display the decoded value
          String decodedASN1 = null;
          try {
            // Only "Other" names are ASN.1 decoded. Byte values of any other type, and other names
            // that fail to decode, are shown as hex instead.
            if (decodeASN1) {
              AlternativeName alternativeName = new AlternativeName();
              alternativeName.setOtherName(bytes, true);
              if (alternativeName.isValid()) {
                AsnObjectIdentifier typeOID = new AsnObjectIdentifier(alternativeName.getOtherType());

                // use extended formatter for enhanced display
                AsnOIDFormatterImpl formatter = new AsnOIDFormatterImpl(true, true, true);
                formatter.loadExtendedNameSet();
                formatter.loadCustomNameSet();

                String formattedTypeOID;
                // A known OID is shown by its short name. An unknown one is shown in full numeric
                // form with name lookup switched off.
                if (formatter.isKnown(typeOID)) {
                  // use short name for known OIDs
                  formatter.setAlwaysDisplayNumbers(false);
                  formattedTypeOID = formatter.formatLastComponent(typeOID);
                }
                else {
                  // if unknown - display full OID
                  formatter.setDisplayKnownNames(false);
                  formattedTypeOID = formatter.format(typeOID);
                }

                // for OID other names display the OID followed by the value
                decodedASN1 = formattedTypeOID + ":" + alternativeName.getOtherName();
              }
              else {
                logger.warn("invalid alternative name");
              }
            }
          }
          catch (AsnException e) {
            logger.warn("invalid ASN in alternative name", e);
          }

          if (decodedASN1 != null) {
            result.append(decodedASN1);
          }
          else {
            result.append(HexTool.encode(bytes));
          }
        }
        else {
          result.append(altNameValueField.toString());
        }
      }
      // An empty or fully skipped collection yields null, not an empty string.
      if (result.length() > 0) format = result.toString();
    }
    return format;
  }

  public static String formatPEM(Certificate certificate)
      throws CertificateEncodingException {
    return formatPEM(certificate.getEncoded(), "CERTIFICATE");
  }

  /**
   * The PEM label is built from the algorithm and the kind, e.g. "RSA PRIVATE KEY". Any key that
   * is neither private nor secret is labelled PUBLIC.
   */
  public static String formatPEM(Key key) {
    // extract the type of key
    String type = key instanceof PrivateKey ? "PRIVATE" : key instanceof SecretKey ? "SECRET" : "PUBLIC";
    // format as PEM
    return formatPEM(key.getEncoded(), key.getAlgorithm() + " " + type + " KEY");
  }

  public static String formatPEM(PKCS10CertificateRequest request) {
    return formatPEM(request.getEncoded(), "CERTIFICATE REQUEST");
  }

  public static String formatPEM(X509CRL crl) throws CRLException {
    return formatPEM(crl.getEncoded(), "CERTIFICATE REVOCATION LIST");
  }

  public static String formatPEM(byte[] binary, String type) {
    // Base64 lines are 64 characters wide and separated by "\n".
    return Base64Tool.formatPEM(binary, type, 64, "\n");
  }

  public static String formatBasicConstraints(X509Certificate certificate) {
    // getBasicConstraints returns -1 for a non-CA certificate and Integer.MAX_VALUE when there is
    // no path length limit, which is why only those two values get special text.
    int pathLengthConstraint = certificate.getBasicConstraints();
    if (pathLengthConstraint < 0) {
      return localize("basic_constraints_no_ca");
    }
    else {
      return localize("basic_constraints_ca_with_max_path_length",
          (pathLengthConstraint == Integer.MAX_VALUE
              ? localize("basic_constraints_ca_path_unrestricted")
              : Integer.toString(pathLengthConstraint)));
    }
  }

  /**
   * The order must match the bit positions of the boolean array returned by
   * X509Certificate.getKeyUsage.
   */
  static private final String[] keyUsageNames = new String[]{
      "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
      "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"
  };

  public static String formatKeyUsage(X509Certificate certificate) {
    String format = null;
    // A null array means the extension is absent, which is shown as unrestricted. An array with no
    // bits set yields an empty string.
    boolean[] usage = certificate.getKeyUsage();
    if (usage != null) {
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < usage.length; i++) {
        boolean capability = usage[i];
        if (capability) {
          if (result.length() > 0) result.append(", ");

          // Bits past the named ones are reported by index so they are not lost.
          if (i < keyUsageNames.length) {
            result.append(localize("key_usage_" + keyUsageNames[i]));
          }
          else {
            result.append(localize("key_usage_unknown_flag", i, capability ? Boolean.TRUE : Boolean.FALSE));
          }
        }
      }
      format = result.toString();
    }
    else {
      format = localize("key_usage_unrestricted");
    }

    return format;
  }

  public static String formatExtendedKeyUsage(X509Certificate certificate) throws CertificateException {
    String format = null;
    // The method returns null when the certificate has no extended key usage extension.
    List<String> extendedUsage = certificate.getExtendedKeyUsage();
    if (extendedUsage != null) {
      AsnOIDFormatterImpl formatter = null;
      StringBuilder result = new StringBuilder();
      for (String oid : extendedUsage) {
        if (result.length() > 0) result.append(", ");

        if ("1.3.6.1.5.5.7.3.1".equals(oid)) {
          result.append(localize("key_usage_ext_serverAuth"));
        }
        else if ("1.3.6.1.5.5.7.3.2".equals(oid)) {
          result.append(localize("key_usage_ext_clientAuth"));
        }
        else if ("1.3.6.1.5.5.7.3.3".equals(oid)) {
          result.append(localize("key_usage_ext_codeSigning"));
        }
        else if ("1.3.6.1.5.5.7.3.4".equals(oid)) {
          result.append(localize("key_usage_ext_emailProtection"));
        }
        else if ("1.3.6.1.5.5.7.3.8".equals(oid)) {
          result.append(localize("key_usage_ext_timeStamping"));
        }
        else if ("1.3.6.1.5.5.7.3.9".equals(oid)) {
          result.append(localize("key_usage_ext_oCSPSigning"));
        }
        else if ("1.3.6.1.4.1.311.2.1.21".equals(oid)) {
          result.append(localize("key_usage_ext_msCodeInd"));
        }
        else if ("1.3.6.1.4.1.311.2.1.22".equals(oid)) {
          result.append(localize("key_usage_ext_msCodeCom"));
        }
        else if ("1.3.6.1.4.1.311.10.3.1".equals(oid)) {
          result.append(localize("key_usage_ext_msCTLSign"));
        }
        else if ("1.3.6.1.4.1.311.10.3.3".equals(oid)) {
          result.append(localize("key_usage_ext_msSGC"));
        }
        else if ("1.3.6.1.4.1.311.10.3.4".equals(oid)) {
          result.append(localize("key_usage_ext_msEFS"));
        }
        else if ("1.3.6.1.4.1.311.20.2.2".equals(oid)) {
          result.append(localize("key_usage_ext_msSCLogin"));
        }
        else if ("2.16.840.1.113730.4.1".equals(oid)) {
          result.append(localize("key_usage_ext_nsSGC"));
        }
        else {
          // The formatter is created lazily, only when an OID falls outside the fixed list, and is
          // then reused for the rest of the loop.
          if (formatter == null) {
            formatter = new AsnOIDFormatterImpl();
            formatter.setDisplayKnownNames(true);
            formatter.loadExtendedNameSet();
            formatter.loadCustomNameSet();
          }
          if (formatter.isKnown(oid)) {
            result.append(formatter.formatLastComponent(oid));
          }
          else {
            result.append(oid);
          }
        }
      }
      format = result.toString();
    }
    return format;
  }

  public static String formatCertificatePolicies(X509Certificate certificate) throws CertificateException {
    if (certificate == null) return null;
    byte[] policiesExtension = certificate.getExtensionValue("2.5.29.32");
    if (policiesExtension == null) return null;
    /*
    CertificatePolicies ::= SEQUENCE SIZE (1..MAX) OF PolicyInformation

    PolicyInformation ::= SEQUENCE {
         policyIdentifier   CertPolicyId,
         policyQualifiers   SEQUENCE SIZE (1..MAX) OF
                                 PolicyQualifierInfo OPTIONAL }

    CertPolicyId ::= OBJECT IDENTIFIER

    PolicyQualifierInfo ::= SEQUENCE {
         policyQualifierId  PolicyQualifierId,
         qualifier          ANY DEFINED BY policyQualifierId }
    */
    try {
      AsnValue extensionValueObj = AsnTool.decodeOne(policiesExtension);
      AsnValue certificatePolicies;
      // A value that is not an OCTET STRING is taken as the policies sequence itself, so both
      // wrapped and unwrapped inputs are accepted.
      if (extensionValueObj instanceof AsnOctetString) {
        // decode first layer of octet string
        certificatePolicies = AsnTool.decodeOne(((AsnOctetString) extensionValueObj).getBytes());
      }
      else certificatePolicies = extensionValueObj;
      
      if (!(certificatePolicies instanceof AsnSequence)) {
        logger.warn("unexpected certificate policies structures: not a SEQUENCE: "
            + extensionValueObj.getClass().getSimpleName());
        return null;
      }
      AsnSequence certificatePoliciesSeq = (AsnSequence) certificatePolicies;
      int policyCount = certificatePoliciesSeq.size();
      // An empty sequence gives null, but a sequence whose entries are all skipped below gives an
      // empty string.
      if (policyCount <= 0) return null;
      AsnOIDFormatterImpl formatter = new AsnOIDFormatterImpl();
      formatter.setDisplayKnownNames(true);
      formatter.loadExtendedNameSet();
      formatter.loadCustomNameSet();
      StringBuilder result = new StringBuilder();
      // Only each policy identifier is listed. Qualifiers are ignored, and entries that are not a
      // SEQUENCE starting with an OID are skipped.
      for (int i = 0; i < policyCount; i++) {
        AsnValue polVal = certificatePoliciesSeq.get(i);
        if (!(polVal instanceof AsnSequence)) continue;
        AsnSequence polSeq = (AsnSequence) polVal;
        if (polSeq.size() < 1) continue;
        AsnValue polOID = polSeq.get(0);
        if (!(polOID instanceof AsnObjectIdentifier)) continue;
        AsnObjectIdentifier oidVal = (AsnObjectIdentifier) polOID;
        if (result.length() > 0) result.append(", ");
        if (formatter.isKnown(oidVal)) {
          result.append(formatter.formatLastComponent(oidVal));
        }
        else result.append(oidVal);
      }
      return result.toString();
    }
    catch (AsnException e) {
      logger.warn("invalid extension ASN.1 structure", e);
    }
    return null;
  }

  private static String localize(String code, Object... params) {
    // A new Message is built on every call, with keys resolved against this class.
    return new Message(CertificateInspectionTool.class, code).format(params);
  }
}
