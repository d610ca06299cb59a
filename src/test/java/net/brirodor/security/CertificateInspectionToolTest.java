package net.brirodor.security;

import static net.brirodor.security.CertificateBuilderTest.*;
import static net.brirodor.security.CertificateInspectionTool.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CertificateInspectionToolTest {

    @Test
    void describesCertificatesAndKeys() throws Exception {
        KeyPair rsa = keys("RSA");
        assertEquals("X.509 certificate, version 3, RSA key of 1024 bits", getCertificateDescription(selfSigned(rsa)));
        assertEquals("Unknown certificate", getCertificateDescription((Certificate) null));
        assertEquals("RSA public key of 1024 bits, format X.509", getKeyDescription(rsa.getPublic()));
        assertEquals("RSA private key of 1024 bits, format PKCS#8", getKeyDescription(rsa.getPrivate()));
        assertEquals("AES secret key of 128 bits, format RAW", getKeyDescription(new SecretKeySpec(new byte[16], "AES")));
        assertEquals("Unknown key", getKeyDescription(null));
        assertEquals(256, getKeySizeInBits(keys("EC").getPublic()));
        assertEquals(2048, getKeySizeInBits(keys("DSA").getPrivate()));
        // a DH key's size is that of its prime, not of its generator 2
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH");
        dh.initialize(2048);
        assertEquals("2048 bits", formatKeySize(dh.generateKeyPair().getPublic()));
        assertEquals("unknown size", formatKeySize(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic()));
    }

    @Test
    void formatsNames() {
        assertEquals("Alice, Example (alice@example.com)",
            getCompactDN("CN=Alice,OU=Dev,O=Example,EMAILADDRESS=alice@example.com"));
        assertEquals("Dev, Example", getCompactDN("OU=Dev,O=Example"));
        assertEquals("alice@example.com", getCompactDN("O=Example,EMAILADDRESS=alice@example.com"));
        assertEquals("O=Example", getCompactDN("O=Example"));
        assertEquals("Doe, John, Example", getCompactDN("CN=\"Doe, John\",O=Example"));
        assertEquals("CN = Doe, John; O = Example", getFullDN("CN=\"Doe, John\",O=Example", "; ", " = "));
    }

    @Test
    void inspectsIssuedCertificate() throws Exception {
        KeyPair caKeys = keys("RSA");
        X509Certificate ca = ca(caKeys);
        KeyPair keys = keys("EC");
        X509Certificate cert = issued(caKeys, ca, keys.getPublic(), "SHA-256");
        X509Certificate plain = selfSigned(caKeys);

        assertEquals("Certificate authority, maximum path length: 3", formatBasicConstraints(cert));
        assertEquals("Certificate authority, maximum path length: unrestricted", formatBasicConstraints(ca));
        assertEquals("Not a certificate authority", formatBasicConstraints(plain));
        assertEquals("Digital signature, Non-repudiation, Key encipherment, Data encipherment, Key agreement, "
            + "Certificate signing, CRL signing, Encipher only, Decipher only", formatKeyUsage(cert));
        assertEquals("Unrestricted", formatKeyUsage(plain));
        assertEquals("TLS web server authentication, TLS web client authentication, Code signing, E-mail protection, "
            + "Time stamping, OCSP signing", formatExtendedKeyUsage(cert));
        assertNull(formatExtendedKeyUsage(plain));
        assertEquals("anyPolicy, 1.2.3.4.5", formatCertificatePolicies(cert));
        assertNull(formatCertificatePolicies(plain));

        assertEquals(CRL, getCRLDistributionPoint(cert));
        assertEquals(OCSP, getOCSPResponderLocation(cert));
        assertEquals(ISSUERS, getCAIssuersLocation(cert));
        assertNull(getCRLDistributionPoint(plain));
        assertNull(getAuthorityInfoAccess(plain));

        assertEquals("ALT[RFC822] = alice@example.com; ALT[DNS] = www.example.com; ALT[DIR] = CN=Alice, O=Example; "
            + "ALT[URI] = http://www.example.com/alice; ALT[IP] = 127.0.0.1; ALT[OID] = 1.2.3.4; ALT[Other] = userPrincipalName:alice@example.com",
            formatAltNames(cert.getSubjectAlternativeNames(), "; "));
        assertNull(formatAltNames(plain.getSubjectAlternativeNames(), null));

        String pem = formatPEM(cert);
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\n"), pem);
        assertTrue(pem.endsWith("\n-----END CERTIFICATE-----\n"), pem);
        assertArrayEquals(cert.getEncoded(), Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")));
        assertTrue(formatPEM(keys.getPrivate()).startsWith("-----BEGIN EC PRIVATE KEY-----\n"));
        assertTrue(formatPEM(BUILDER.createCertificateRequest(ALICE, keys, null, (AlternativeName) null))
            .startsWith("-----BEGIN CERTIFICATE REQUEST-----\n"));
    }
}
