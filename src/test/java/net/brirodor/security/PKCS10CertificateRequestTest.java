/*
 * Tests PKCS10CertificateRequest on three kinds of input. The first is requests made by
 * CertificateBuilder for RSA, DSA and EC keys. The second is a request built with BouncyCastle's
 * own PKCS#10 builder, which carries a challenge password and an extension request. The third is
 * bytes that are not a request. The key pairs, the builder, a subject name and selfSigned come
 * from CertificateBuilderTest through the static import. The constructor parses the bytes;
 * isWellFormed, verify and the getters then read the parsed form.
 */
package net.brirodor.security;

import static net.brirodor.security.CertificateBuilderTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.Security;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.brirodor.asn.AsnException;

class PKCS10CertificateRequestTest {

    @BeforeAll
    static void provider() {
        // createPublicKey looks EC keys up by their OID, an alias that BouncyCastle's provider knows
        Security.addProvider(new BouncyCastleProvider());
    }

    @Test
    void readsRequestsOfEachKeyType() throws Exception {
        for (String algorithm : new String[] {"RSA", "DSA", "EC"}) {
            KeyPair keys = keys(algorithm);
            // No alternative name is requested; the cast selects the createCertificateRequest
            // overload that takes an AlternativeName.
            PKCS10CertificateRequest request = BUILDER.createCertificateRequest(ALICE, keys, null, (AlternativeName) null);
            assertTrue(request.isWellFormed(), algorithm);
            assertEquals(1, request.getVersion());
            assertEquals(ALICE, request.getSubject());
            // The key rebuilt from the request must encode to the same bytes as the pair's public
            // key; the message names the algorithm that failed.
            assertArrayEquals(keys.getPublic().getEncoded(), request.createPublicKey().getEncoded(), algorithm);
            assertTrue(request.verify(), algorithm);
        }
        byte[] encoded = BUILDER.createCertificateRequest(ALICE, keys("RSA"), null, (AlternativeName) null).getEncoded();
        // The signature bit string is the last field of the request, so flipping the low bit of
        // the last byte alters the signature but leaves the structure parseable. verify must then
        // return false rather than throw.
        encoded[encoded.length - 1] ^= 1;
        assertFalse(new PKCS10CertificateRequest(encoded).verify());
    }

    @Test
    void readsRequestOfAnotherTool() throws Exception {
        KeyPair keys = keys("EC");
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        extensions.addExtension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false,
            new GeneralNames(new GeneralName(GeneralName.dNSName, "www.example.com")));
        // Two attributes: a challenge password as a PrintableString, and an extension request
        // holding one non-critical subject alternative name with a single DNS name.
        byte[] encoded = new JcaPKCS10CertificationRequestBuilder(ALICE, keys.getPublic())
            .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString("secret"))
            .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate())
            .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())).getEncoded();
        PKCS10CertificateRequest request = new PKCS10CertificateRequest(encoded);
        assertTrue(request.isWellFormed());
        assertTrue(request.verify());
        assertEquals(ALICE, request.getSubject());
        assertEquals("secret", request.getChallengePassword());
        assertEquals(new AlternativeName("www.example.com"), request.getAlternativeName());
        // Both attributes count, the challenge password and the extension request.
        assertEquals(2, request.getAttributeCount());
    }

    @Test
    void refusesWhatIsNoRequest() throws Exception {
        // a certificate decodes, but is not a request
        assertFalse(new PKCS10CertificateRequest(selfSigned(keys("EC")).getEncoded()).isWellFormed());
        // An empty SEQUENCE is valid DER but holds none of a request's fields, so it decodes yet
        // is not well formed.
        assertFalse(new PKCS10CertificateRequest(new byte[] {0x30, 0}).isWellFormed());
        // A SEQUENCE whose length byte claims five bytes while only one follows cannot be decoded
        // at all. The constructor throws AsnException here, unlike the not-well-formed cases
        // above.
        assertThrows(AsnException.class, () -> new PKCS10CertificateRequest(new byte[] {0x30, 5, 1}));
    }
}
