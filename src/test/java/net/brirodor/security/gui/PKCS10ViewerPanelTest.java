/*
 * Tests the details, dump and PEM tabs of the PKCS#10 viewer. The first test uses a request from
 * the library's builder with a challenge password and a DNS alternative name. The second test
 * starts from a BouncyCastle request with an unstructuredName attribute. It then flips one bit of
 * that request, passes DER that is not a request at all, and finally passes null. A single panel
 * is reused across setRequest calls in the second test, so each call must replace what every tab
 * showed before.
 */
package net.brirodor.security.gui;

import static net.brirodor.security.gui.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.brirodor.security.AlternativeName;
import net.brirodor.security.CertificateInspectionTool;
import net.brirodor.security.PKCS10CertificateRequest;

/**
 * The PKCS#10 viewer with requests from the library's builder and from BouncyCastle.
 */
@Timeout(60)
class PKCS10ViewerPanelTest
{
    private static final Class<?> P = PKCS10ViewerPanel.class;

    /**
     * Checks the parts in order and stops at the first one missing, naming it and giving the whole
     * text.
     */
    private static void assertShows(String details, String... parts)
    {
        for (String part : parts)
        {
            assertTrue(details.contains(part), part + " not in " + details);
        }
    }

    @Test
    void showsRequestWithPasswordAndExtensions() throws Exception
    {
        // the JDK finds RSA keys by the request's OIDs (EC keys only with a provider that knows their OID)
        KeyPair keys = BUILDER.generateKeyPair("RSA", 2048);
        // The subject, password and alternative name given here are what the details assertions
        // below look for.
        PKCS10CertificateRequest request = BUILDER.createCertificateRequest(new X500Principal("CN=Requester, O=Example"), keys, "let me in", new AlternativeName("www.example.org"));
        PKCS10ViewerPanel panel = get(PKCS10ViewerPanel::new);
        run(() -> panel.setRequest(request));
        String details = tab(panel, P, "details");
        // The header, the challenge password line and the extensions heading must follow each
        // other with nothing in between.
        assertTrue(details.startsWith(msg(P, "details", 1, CertificateInspectionTool.getKeyDescription(keys.getPublic()), msg(P, "signature_valid"),
            "sha256WithRSAEncryption", "CN=Requester, O=Example") + msg(P, "challenge_password", "let me in") + msg(P, "extensions")), details);
        // The OID is formatted with its number always shown, matching the panel's own formatter.
        // The request also carries a subject key identifier, listed by name and then a
        // parenthesis, with an OctetString value.
        assertShows(details, msg(P, "extension_entry", "subjectAltName", panel.getOidFormat().setAlwaysDisplayNumbers(true).format("2.5.29.17"), "No", msg(P, "subject_alt_name", "DNS", "www.example.org")),
            "subjectKeyIdentifier (", "OctetString");
        // The challenge password has its own line, so no generic attributes section appears.
        assertTrue(!details.contains(msg(P, "attributes")));
        assertTrue(tab(panel, P, "dump").contains("challengePassword"));
        // The PEM tab holds the library's PEM text plus one trailing newline.
        assertEquals(CertificateInspectionTool.formatPEM(request) + "\n", tab(panel, P, "pem"));
    }

    @Test
    void showsOtherAttributesBadSignaturesAndMalformedRequests() throws Exception
    {
        KeyPair keys = BUILDER.generateKeyPair("RSA", 2048);
        byte[] der = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=Host"), keys.getPublic())
            .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_unstructuredName, new DERIA5String("host.example.org"))
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        PKCS10ViewerPanel panel = get(PKCS10ViewerPanel::new);
        run(() -> panel.setRequest(new PKCS10CertificateRequest(der)));
        String details = tab(panel, P, "details");
        // The attributes heading is followed directly by two spaces and the attribute's name.
        assertShows(details, msg(P, "signature_valid"), msg(P, "attributes") + "  unstructuredName (", "host.example.org");
        // Passing an empty password argument still matches the text that comes before the password
        // in the challenge password line, so that line is ruled out whatever its value.
        assertTrue(!details.contains(msg(P, "extensions")) && !details.contains(msg(P, "challenge_password", "")), details);

        // a changed signature no longer verifies
        der[der.length - 1] ^= 1;
        // The last DER byte lies in the signature bit string, the request's final field, so the
        // structure still parses and only verification fails.
        run(() -> panel.setRequest(new PKCS10CertificateRequest(der)));
        assertShows(tab(panel, P, "details"), msg(P, "signature_invalid_no_reason") + "\n");

        // These bytes decode, as the dump assertion shows, but they do not form a certification
        // request.
        PKCS10CertificateRequest malformed = new PKCS10CertificateRequest(new byte[] {0x30, 0x03, 0x02, 0x01, 0x05});
        run(() -> panel.setRequest(malformed));
        // Details shows only the not-well-formed message, yet the dump and PEM tabs still render
        // the raw bytes.
        assertEquals(msg(P, "not_well_formed") + "\n", tab(panel, P, "details"));
        assertShows(tab(panel, P, "dump"), "Integer 5");
        assertEquals(CertificateInspectionTool.formatPEM(malformed) + "\n", tab(panel, P, "pem"));

        // A null request leaves all three tabs empty.
        run(() -> panel.setRequest(null));
        assertEquals("", tab(panel, P, "details") + tab(panel, P, "dump") + tab(panel, P, "pem"));
    }
}
