package net.brirodor.security;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.net.URI;

import org.junit.jupiter.api.Test;

class CertificateProfileTest {

    private static final URI LOCATION = URI.create("http://127.0.0.1/ca");

    /** Each custom extension whose OID the profile adds itself is refused while that flag is on. */
    private static void assertDuplicateRefused(CertificateProfile p, String oid) {
        p.addCustomExtension(new Extension(oid, new byte[] {0x30, 0}));
        assertFalse(p.isValid(), oid);
        p.removeCustomExtension(oid);
        assertTrue(p.isValid(), oid);
    }

    @Test
    void validityRules() {
        CertificateProfile p = new CertificateProfile();
        p.setSerialNumber(BigInteger.ONE);
        assertFalse(p.isValid());
        p.setSignatureHashAlgorithmName("SHA-256");
        assertTrue(p.isValid());
        p.setSerialNumber(BigInteger.ZERO);
        assertFalse(p.isValid());
        p.setSerialNumber(BigInteger.TEN);

        // basic constraints: the path length counts only while restricted
        p.setAddBasicConstraints(true);
        p.setBasicConstraintsPathLength(-1);
        assertTrue(p.isValid());
        p.setBasicConstraintsPathLengthRestricted(true);
        assertFalse(p.isValid());
        p.setBasicConstraintsPathLength(0);
        assertDuplicateRefused(p, "2.5.29.19");

        // key usage and extended key usage need at least one flag
        p.setAddBasicKeyUsage(true);
        assertFalse(p.isValid());
        p.setBasicKeyUsageDecipherOnly(true);
        assertDuplicateRefused(p, "2.5.29.15");
        p.setAddExtendedKeyUsage(true);
        assertFalse(p.isValid());
        p.setExtendedKeyUsageOCSPSigning(true);
        assertDuplicateRefused(p, "2.5.29.37");

        p.setAddCRLDistributionPoint(true);
        assertFalse(p.isValid());
        p.setCRLDistributionPoint(LOCATION);
        assertTrue(p.isValid());

        // authority info access needs a location; a location flag needs its URI even without it
        p.setAddAuthorityInfoAccess(true);
        assertFalse(p.isValid());
        p.setAddOCSPResponderLocation(true);
        assertFalse(p.isValid());
        p.setOCSPResponderLocation(LOCATION);
        assertDuplicateRefused(p, "1.3.6.1.5.5.7.1.1");
        p.setAddAuthorityInfoAccess(false);
        p.setAddCAIssuersLocation(true);
        assertFalse(p.isValid());
        p.setCAIssuersLocation(LOCATION);
        assertTrue(p.isValid());

        p.setAddSubjectAltName(true);
        assertFalse(p.isValid());
        p.setSubjectAltName(new AlternativeName("no host"));
        assertFalse(p.isValid());
        p.setSubjectAltName(new AlternativeName("www.example.com"));
        assertDuplicateRefused(p, "2.5.29.17");

        // a custom extension is free while the profile does not add that one itself
        p.setAddBasicConstraints(false);
        p.addCustomExtension(new Extension("2.5.29.19", new byte[] {0x30, 0}));
        p.setAddSubjectKeyIdentifier(true);
        p.setAddAuthorityKeyIdentifier(true);
        assertTrue(p.isValid());

        CertificateProfile copy = new CertificateProfile(p);
        assertEquals(p, copy);
        assertEquals(p.hashCode(), copy.hashCode());
        copy.getSubjectAltName().setDNS("other.example.com");
        assertEquals("www.example.com", p.getSubjectAltName().getDNS());
        assertNotEquals(p, copy);
    }
}
