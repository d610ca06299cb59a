package net.brirodor.security;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.jupiter.api.Test;

import net.brirodor.asn.value.AsnObjectIdentifier;
import net.brirodor.asn.value.AsnUTF8String;
import net.brirodor.util.TimeInterval;

class CertificateBuilderTest {

    static final CertificateBuilder BUILDER = new CertificateBuilder();
    static final X500Principal ROOT = new X500Principal("CN=Root,O=Example");
    static final X500Principal ALICE = new X500Principal("CN=Alice,O=Example");
    static final URI CRL = URI.create("http://127.0.0.1/ca.crl");
    static final URI OCSP = URI.create("http://127.0.0.1/ocsp");
    static final URI ISSUERS = URI.create("http://127.0.0.1/ca.crt");
    /** A custom extension: DER UTF8String "hi". */
    static final Extension CUSTOM = new Extension("1.2.3.4", true, new byte[] {0x0C, 2, 'h', 'i'});
    /** Certificate policies: anyPolicy and 1.2.3.4.5. */
    static final byte[] POLICIES = {0x30, 0x10, 0x30, 6, 6, 4, 0x55, 0x1D, 0x20, 0, 0x30, 6, 6, 4, 0x2A, 3, 4, 5};

    /** Validity from {@code from} to {@code to} days from now, in whole seconds. */
    static TimeInterval days(int from, int to) {
        long now = System.currentTimeMillis() / 1000 * 1000, day = 86400000L;
        return new TimeInterval(new Date(now + from * day), new Date(now + to * day));
    }

    static KeyPair keys(String algorithm) throws Exception {
        // DSA at its usual 2048 bits, which SHA-1 is too weak to sign with
        return BUILDER.generateKeyPair(algorithm, "EC".equals(algorithm) ? 256 : "DSA".equals(algorithm) ? 2048 : 1024);
    }

    static X509Certificate selfSigned(KeyPair keys) throws Exception {
        return BUILDER.createSelfSignedCertificate(ROOT, days(-2, 30), keys);
    }

    /** A name of every kind, the other-name a user principal name. */
    static AlternativeName altName() throws Exception {
        AlternativeName name = new AlternativeName("alice@example.com", true);
        name.setDNS("www.example.com");
        name.setDN(ALICE);
        name.setURI(URI.create("http://www.example.com/alice"));
        name.setIP(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        name.setRegisteredID(new AsnObjectIdentifier("1.2.3.4"));
        name.setOtherName(new AsnObjectIdentifier("1.3.6.1.4.1.311.20.2.3"), new AsnUTF8String("alice@example.com"));
        return name;
    }

    static CertificateProfile profile(String hash) {
        CertificateProfile p = new CertificateProfile();
        p.setSignatureHashAlgorithmName(hash);
        p.setSerialNumber(BigInteger.valueOf(42));
        return p;
    }

    /** A CA certificate with an unrestricted CA basic constraint and a subject alternative name. */
    static X509Certificate ca(KeyPair keys) throws Exception {
        CertificateProfile p = profile("SHA-256");
        p.setAddBasicConstraints(true);
        p.setBasicConstraintsIsCA(true);
        p.setAddSubjectAltName(true);
        p.setSubjectAltName(new AlternativeName("ca.example.com"));
        return BUILDER.issueCertificate(selfSigned(keys), keys.getPrivate(), ROOT, keys.getPublic(), days(-1, 20), p);
    }

    /** A certificate for Alice's key with every extension of the profile switched on. */
    static X509Certificate issued(KeyPair caKeys, X509Certificate ca, PublicKey key, String hash) throws Exception {
        CertificateProfile p = profile(hash);
        p.setAddBasicConstraints(true);
        p.setBasicConstraintsCritical(true);
        p.setBasicConstraintsIsCA(true);
        p.setBasicConstraintsPathLengthRestricted(true);
        p.setBasicConstraintsPathLength(3);
        p.setAddBasicKeyUsage(true);
        p.setBasicKeyUsageDigitalSignature(true);
        p.setBasicKeyUsageNonRepudiation(true);
        p.setBasicKeyUsageKeyEncipherment(true);
        p.setBasicKeyUsageDataEncipherment(true);
        p.setBasicKeyUsageKeyAgreement(true);
        p.setBasicKeyUsageKeyCertSign(true);
        p.setBasicKeyUsageCRLSign(true);
        p.setBasicKeyUsageEncipherOnly(true);
        p.setBasicKeyUsageDecipherOnly(true);
        p.setAddExtendedKeyUsage(true);
        p.setExtendedKeyUsageServerAuth(true);
        p.setExtendedKeyUsageClientAuth(true);
        p.setExtendedKeyUsageCodeSigning(true);
        p.setExtendedKeyUsageEmailProtection(true);
        p.setExtendedKeyUsageTimeStamping(true);
        p.setExtendedKeyUsageOCSPSigning(true);
        p.setAddSubjectKeyIdentifier(true);
        p.setAddAuthorityKeyIdentifier(true);
        p.setAddCRLDistributionPoint(true);
        p.setCRLDistributionPoint(CRL);
        p.setAddAuthorityInfoAccess(true);
        p.setAddOCSPResponderLocation(true);
        p.setOCSPResponderLocation(OCSP);
        p.setAddCAIssuersLocation(true);
        p.setCAIssuersLocation(ISSUERS);
        p.setAddSubjectAltName(true);
        p.setSubjectAltName(altName());
        p.addCustomExtension(CUSTOM);
        p.addCustomExtension(new Extension("2.5.29.32", POLICIES));
        return BUILDER.issueCertificate(ca, caKeys.getPrivate(), ALICE, key, days(0, 10), p);
    }

    private static byte[] subjectKeyId(PublicKey key) throws Exception {
        return new DEROctetString(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key)).getEncoded();
    }

    @Test
    void selfSignedCertificates() throws Exception {
        for (String algorithm : new String[] {"RSA", "DSA", "EC"}) {
            KeyPair keys = keys(algorithm);
            X509Certificate cert = selfSigned(keys);
            assertEquals(3, cert.getVersion());
            assertEquals(ROOT, cert.getIssuerX500Principal());
            assertArrayEquals(keys.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
            cert.verify(keys.getPublic());
            assertTrue(cert.getSigAlgName().startsWith("SHA256with"), algorithm);
            assertArrayEquals(subjectKeyId(keys.getPublic()), cert.getExtensionValue("2.5.29.14"), algorithm);
        }
        KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        assertThrows(IllegalArgumentException.class, () -> selfSigned(other));
    }

    @Test
    void certificateRequests() throws Exception {
        KeyPair keys = keys("RSA");
        PKCS10CertificateRequest request = BUILDER.createCertificateRequest(ALICE, keys("DSA"), null, (AlternativeName) null);
        assertEquals("2.16.840.1.101.3.4.3.2", request.getSignatureAlgorithmOID());
        assertTrue(request.verify());
        request = BUILDER.createCertificateRequest(ALICE, keys, "secret", altName());
        assertTrue(request.verify());
        assertEquals(ALICE, request.getSubject());
        assertEquals("secret", request.getChallengePassword());
        assertEquals(altName(), request.getAlternativeName());

        // several names go into one extension; a blank challenge is left out
        request = BUILDER.createCertificateRequest(ALICE, keys, " ",
            new AlternativeName("alice@example.com", true), new AlternativeName("www.example.com"));
        AlternativeName both = new AlternativeName("alice@example.com", true);
        both.setDNS("www.example.com");
        assertEquals(both, request.getAlternativeName());
        assertFalse(request.hasAttribute(PKCS10CertificateRequest.CHALLENGE_PASSWORD));
        assertThrows(IllegalArgumentException.class,
            () -> BUILDER.createCertificateRequest(ALICE, keys, null, new AlternativeName("no host")));

        X509Certificate old = selfSigned(keys);
        request = BUILDER.createCertificateRequest(ALICE, keys, "secret", old, CUSTOM);
        assertTrue(request.verify());
        assertEquals(CUSTOM, request.getCustomExtension("1.2.3.4"));
        assertTrue(request.hasCustomExtension("2.5.29.14"));
        assertEquals(2, request.getCustomExtensionCount());
        assertEquals("secret", request.getChallengePassword());
        assertArrayEquals(new DERSet(ASN1Primitive.fromByteArray(old.getEncoded())).getEncoded(),
            request.getAttribute("1.3.6.1.4.1.311.13.1"));
        assertThrows(IllegalArgumentException.class,
            () -> BUILDER.createCertificateRequest(ALICE, keys, null, (X509Certificate) null, CUSTOM, CUSTOM));
        assertThrows(IllegalArgumentException.class, () -> BUILDER.createCertificateRequest(ALICE, keys, null,
            (X509Certificate) null, new Extension("2.5.29.14", new byte[] {4, 0})));
    }

    @Test
    void issuesWithProfile() throws Exception {
        KeyPair caKeys = keys("RSA");
        PublicKey key = keys("EC").getPublic();
        X509Certificate ca = ca(caKeys);
        X509Certificate cert = issued(caKeys, ca, key, "SHA-256");
        assertEquals(ALICE, cert.getSubjectX500Principal());
        assertEquals(ROOT, cert.getIssuerX500Principal());
        assertEquals(BigInteger.valueOf(42), cert.getSerialNumber());
        assertEquals(3, cert.getBasicConstraints());
        assertTrue(cert.getCriticalExtensionOIDs().contains("2.5.29.19"));
        boolean[] allNine = new boolean[9];
        Arrays.fill(allNine, true);
        assertArrayEquals(allNine, cert.getKeyUsage());
        assertEquals(List.of("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2", "1.3.6.1.5.5.7.3.3", "1.3.6.1.5.5.7.3.4",
            "1.3.6.1.5.5.7.3.8", "1.3.6.1.5.5.7.3.9"), cert.getExtendedKeyUsage());
        assertArrayEquals(subjectKeyId(key), cert.getExtensionValue("2.5.29.14"));
        assertArrayEquals(new DEROctetString(new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(caKeys.getPublic()))
            .getEncoded(), cert.getExtensionValue("2.5.29.35"));
        assertEquals(altName(), new AlternativeName(cert.getExtensionValue("2.5.29.17")));
        assertEquals(7, cert.getSubjectAlternativeNames().size());
        assertEquals(new ArrayList<>(ca.getSubjectAlternativeNames()), new ArrayList<>(cert.getIssuerAlternativeNames()));
        assertArrayEquals(new byte[] {4, 4, 0x0C, 2, 'h', 'i'}, cert.getExtensionValue("1.2.3.4"));
        assertTrue(cert.getCriticalExtensionOIDs().contains("1.2.3.4"));

        String[][] signatures = {{"SHA-256", "SHA256withRSA"}, {"SHA-1", "SHA1withRSA"}};
        for (String[] signature : signatures) {
            cert = issued(caKeys, ca, key, signature[0]);
            assertEquals(signature[1], cert.getSigAlgName());
            cert.verify(caKeys.getPublic());
        }
        KeyPair ecKeys = keys("EC");
        X509Certificate ecCa = ca(ecKeys);
        cert = issued(ecKeys, ecCa, key, "SHA-256");
        assertEquals("SHA256withECDSA", cert.getSigAlgName());
        cert.verify(ecKeys.getPublic());

        assertThrows(IllegalArgumentException.class, () -> issued(caKeys, ca, key, "MD5"));
        assertThrows(IllegalArgumentException.class, () -> issued(ecKeys, ecCa, key, "MD5"));
        assertThrows(IllegalArgumentException.class,
            () -> BUILDER.issueCertificate(ca, caKeys.getPrivate(), ALICE, key, days(0, 1), profile("")));
        assertThrows(IllegalArgumentException.class,
            () -> BUILDER.issueCertificate(ca, caKeys.getPrivate(), ALICE, key, days(0, 40), profile("SHA-256")));
    }
}
