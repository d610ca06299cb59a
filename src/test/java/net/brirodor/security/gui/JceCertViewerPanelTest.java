/*
 * Drives JceCertViewerPanel and JceCertViewerDialog with one EC CA and a leaf it issues. The
 * leaf's extensions point CRL and OCSP lookups at an HTTP server that this class runs on
 * 127.0.0.1. The server answers /crl with a CRL revoking the leaf and /ocsp with a signed answer
 * calling every certificate asked about good. Other paths get 404, and requests are counted per
 * path. start builds the CA, the leaf, both key pairs and a JKS trust store holding the CA once,
 * and all tests share them. Tests reach the panel only through Gui's event-thread helpers and
 * compare what it shows with its bundle.
 */
package net.brirodor.security.gui;

import static net.brirodor.security.gui.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.spec.SecretKeySpec;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import net.brirodor.gui.widget.ModalDialog;
import net.brirodor.net.ocsp.CRLReason;
import net.brirodor.security.AlternativeName;
import net.brirodor.security.CertificateInspectionTool;
import net.brirodor.security.CertificateProfile;
import net.brirodor.security.CertificateVerificationStatus;
import net.brirodor.security.Extension;
import net.brirodor.security.KeyStoreCertInfo;
import net.brirodor.security.KeyStoreEntryInfo;
import net.brirodor.security.SecureHashTool;
import net.brirodor.util.EnumHelper;
import net.brirodor.util.Password;
import net.brirodor.util.ReplacementMapper;

/**
 * The certificate viewer and its dialog, with CRL and OCSP answers from a server on 127.0.0.1.
 */
@Timeout(120)
class JceCertViewerPanelTest
{
    /**
     * The panel's class, whose bundle provides tab titles, button texts and expected messages.
     */
    private static final Class<?> P = JceCertViewerPanel.class;
    /**
     * Password for the stored trust store and for the PKCS12 key entries.
     */
    private static final char[] PW = "secret".toCharArray();
    /**
     * Revocation date in the served CRL, two hours before NOW; the revocation tab must show it.
     */
    private static final Date REVOKED_AT = new Date(NOW - 2 * HOUR);
    /**
     * Requests per path, updated on the server's thread and read by tests, hence the concurrent
     * map and atomic counters.
     */
    private static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static KeyPair caKeys;
    private static X509Certificate ca;
    private static X509Certificate leaf;
    private static KeyPair leafKeys;
    private static KeyStore trustStore;
    /**
     * Static, so one directory serves the whole class; the trust store file is written into it.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the system choose a free port; uri reads the bound port back, so the URIs in
        // the certificates reach this server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // Counted before the answer is built, so requests that end in 404 are counted too.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            byte[] body = null;
            try
            {
                byte[] request = exchange.getRequestBody().readAllBytes();
                // The request body is read for every path, but only /ocsp uses it. If building an
                // answer throws, body stays null and the reply is a 404.
                body = path.equals("/crl") ? crl() : path.equals("/ocsp") ? ocsp(request) : null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Length -1 tells HttpServer that no body follows; the empty write after it adds
            // nothing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body == null ? new byte[0] : body);
            }
        });
        server.start();
        // Runs after server.start because uris reads the server's bound port when it writes the
        // CRL and OCSP URIs into the profile.
        caKeys = keys();
        leafKeys = keys();
        ca = selfSigned("CN=Test CA, O=Example", caKeys);
        // Serial 255, so the details tab can be checked for "ff (hex), 255 (decimal)".
        CertificateProfile profile = uris(profile(255), "/crl", "/ocsp");
        profile.setAddBasicKeyUsage(true);
        profile.setBasicKeyUsageDigitalSignature(true);
        profile.setAddExtendedKeyUsage(true);
        profile.setExtendedKeyUsageServerAuth(true);
        profile.setAddSubjectAltName(true);
        profile.setSubjectAltName(new AlternativeName("www.example.org"));
        profile.addCustomExtension(new Extension("2.5.29.32", new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"))).getEncoded()));
        leaf = leaf("CN=Leaf, O=Example", NOW - DAY, NOW + DAY, profile);
        trustStore = KeyStore.getInstance("JKS");
        // load(null, null) starts an empty store, which setCertificateEntry requires.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);
    }

    @AfterEach
    void close() throws Exception
    {
        // Disposing every window after each test keeps a dialog left by a failure out of the next
        // test's window lookup.
        disposeWindows();
    }

    @AfterAll
    static void stop()
    {
        server.stop(0);
    }

    private static URI uri(String path)
    {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /**
     * A null path leaves that extension out. An OCSP path also sets a CA issuers location at
     * /ca.cer, which the server answers with 404.
     */
    private static CertificateProfile uris(CertificateProfile profile, String crl, String ocsp)
    {
        if (crl != null)
        {
            profile.setAddCRLDistributionPoint(true);
            profile.setCRLDistributionPoint(uri(crl));
        }
        if (ocsp != null)
        {
            profile.setAddAuthorityInfoAccess(true);
            profile.setAddOCSPResponderLocation(true);
            profile.setOCSPResponderLocation(uri(ocsp));
            profile.setAddCAIssuersLocation(true);
            profile.setCAIssuersLocation(uri("/ca.cer"));
        }
        return profile;
    }

    /**
     * Every leaf is issued by the CA over the same leaf key pair, so leaves differ only in name,
     * validity and profile.
     */
    private static X509Certificate leaf(String dn, long from, long to, CertificateProfile profile) throws Exception
    {
        return issue(ca, caKeys, dn, leafKeys.getPublic(), from, to, profile);
    }

    /** The CA's CRL, revoking the leaf for key compromise. */
    private static byte[] crl() throws Exception
    {
        // This update is one hour before NOW and next update one hour after; the revocation tab is
        // checked for both times.
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(ca.getSubjectX500Principal(), new Date(NOW - HOUR));
        builder.setNextUpdate(new Date(NOW + HOUR));
        builder.addCRLEntry(leaf.getSerialNumber(), REVOKED_AT, org.bouncycastle.asn1.x509.CRLReason.keyCompromise);
        return builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())).getEncoded();
    }

    /** The CA's OCSP answer: every certificate asked for is good. */
    private static byte[] ocsp(byte[] request) throws Exception
    {
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded())));
        for (Req req : new OCSPReq(request).getRequestList())
        {
            // Each certificate ID in the request is answered GOOD with the same window, so the
            // answer covers whatever the panel asks about.
            builder.addResponse(req.getCertID(), CertificateStatus.GOOD, new Date(NOW - HOUR), new Date(NOW + HOUR));
        }
        // Signed with the CA key, with no certificates attached (the null), produced at NOW, and
        // wrapped in a successful OCSP response.
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate()), null, new Date(NOW))).getEncoded();
    }

    private static String date(Date date)
    {
        // Minute precision; the overview is checked against this format when no DateFormat setting
        // is given.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    private static String status(CertificateVerificationStatus status)
    {
        // Status as the GUI writes enum values, so expected texts match the overview.
        return EnumHelper.formatGui(status);
    }

    @Test
    void showsCertificatesPathsAndKeyStoreEntries() throws Exception
    {
        JceCertViewerPanel panel = get(JceCertViewerPanel::new);
        // The CA is passed only as the chain and no trust store is set, so the overview must show
        // UNKNOWN_SIGNER and a revocation not yet checked.
        run(() -> panel.setCertificate(new KeyStoreCertInfo(leaf), new Certificate[] {ca}));
        String overview = tab(panel, P, "overview");
        for (String shown : new String[] {CertificateInspectionTool.getCertificateDescription(leaf), status(CertificateVerificationStatus.UNKNOWN_SIGNER),
            "Leaf, Example", "www.example.org", "Test CA, Example", date(leaf.getNotBefore()), date(leaf.getNotAfter()),
            msg(P, "overview.revocation.UNCHECKED.not_yet_checked")})
        {
            assertTrue(overview.contains(shown), shown + " not in " + overview);
        }
        String details = tab(panel, P, "details");
        // The SHA-256 fingerprint is checked from byte 16 with length 16, which is its second
        // half.
        for (String shown : new String[] {"ff (hex), 255 (decimal)", CertificateInspectionTool.formatKeyUsage(leaf),
            CertificateInspectionTool.formatExtendedKeyUsage(leaf), CertificateInspectionTool.formatCertificatePolicies(leaf),
            uri("/crl").toString(), uri("/ocsp").toString(), uri("/ca.cer").toString(), SecureHashTool.getFingerprintSHA1(leaf.getEncoded()),
            SecureHashTool.formatAsFingerprint(SecureHashTool.hashSHA256(leaf.getEncoded()), 16, 16)})
        {
            assertTrue(details.contains(shown), shown + " not in " + details);
        }
        // The chain tab lists only the CA's compact name; the shown certificate itself is not in
        // it.
        assertEquals(compact(ca) + "\n", tab(panel, P, "chain"));
        assertTrue(tab(panel, P, "dump").contains(ca.toString()));
        assertEquals(CertificateInspectionTool.formatPEM(leaf) + "\n", tab(panel, P, "pem.cert"));
        assertEquals(CertificateInspectionTool.formatPEM(leaf.getPublicKey()) + "\n", tab(panel, P, "pem.key"));
        assertTrue(icons(panel).contains("type_icon_certificate.png"));

        // A CertPath of leaf, then CA: the leaf is shown and the CA forms the chain.
        run(() -> panel.setCertificate(CertificateFactory.getInstance("X.509").generateCertPath(List.of(leaf, ca))));
        assertTrue(tab(panel, P, "overview").contains("Leaf, Example"));
        assertEquals(compact(ca) + "\n", tab(panel, P, "chain"));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("key", leafKeys.getPrivate(), PW, new Certificate[] {leaf, ca});
        SecretKeySpec aes = new SecretKeySpec(new byte[16], "AES");
        keyStore.setKeyEntry("aes", aes, PW, null);
        KeyStoreEntryInfo entry = new KeyStoreEntryInfo(keyStore, "key", 0);
        // The key is unlocked before the panel gets the entry, so pem.key must show the private
        // key rather than the public key.
        entry.getKeyInfo(new Password(PW), true);
        run(() -> panel.setCertificate(entry.getCertInfo(), entry));
        // For a key entry, the key's status follows the verification status after a comma.
        assertTrue(tab(panel, P, "overview").contains(status(CertificateVerificationStatus.UNKNOWN_SIGNER) + ", " + msg(P, "secret_key_status_weak")));
        assertEquals(CertificateInspectionTool.formatPEM(leafKeys.getPrivate()) + "\n", tab(panel, P, "pem.key"));
        assertEquals(compact(ca) + "\n", tab(panel, P, "chain"));
        assertTrue(icons(panel).contains("type_icon_key_pair.png"));

        KeyStoreEntryInfo secret = new KeyStoreEntryInfo(keyStore, "aes", 1);
        secret.getKeyInfo(new Password(PW), false);
        // A secret key has no certificate, so null is passed. The overview must say so, details
        // hold only the key description, and the chain and certificate PEM tabs stay empty.
        run(() -> panel.setCertificate(null, secret));
        overview = tab(panel, P, "overview");
        assertTrue(overview.contains(CertificateInspectionTool.getKeyDescription(aes) + "\n" + msg(P, "secret_key_status_unlocked")), overview);
        assertTrue(overview.contains(msg(P, "no_x509_cert")));
        assertEquals(CertificateInspectionTool.getKeyDescription(aes) + "\n", tab(panel, P, "details"));
        assertEquals(CertificateInspectionTool.formatPEM(aes) + "\n", tab(panel, P, "pem.key"));
        assertEquals("", tab(panel, P, "chain") + tab(panel, P, "pem.cert"));
        assertTrue(icons(panel).contains("type_icon_secret_key.png"));

        run(() -> panel.setCertificate(new KeyStoreCertInfo(leaf)));
        run(panel::reset);
        // The regex drops every overview line that starts with something other than a dash.
        // Exactly six lines of a single dash must remain after reset.
        assertEquals("-\n-\n-\n-\n-\n-\n", tab(panel, P, "overview").replaceAll("(?m)^[^-\n].*\n", ""));
        assertEquals("", tab(panel, P, "details") + tab(panel, P, "chain") + tab(panel, P, "dump") + tab(panel, P, "pem.cert") + tab(panel, P, "pem.key"));
        // After reset only the unknown-type and failed-verification icons remain, in sorted order.
        assertEquals("[type_icon_unknown.png, verify_icon_fail.png]", icons(panel).toString());
    }

    @Test
    void loadSettingsSetsDateFormatAndTrustStore() throws Exception
    {
        Path file = dir.resolve("trust.jks");
        try (OutputStream out = Files.newOutputStream(file))
        {
            // The trust store file is written with PW for loadSettings to read through
            // viewer.TrustStore.
            trustStore.store(out, PW);
        }
        ReplacementMapper mapper = new ReplacementMapper();
        // The variables are named by the prefix given to loadSettings, a dot and the setting.
        mapper.setVariable("viewer.TrustStore", file.toString());
        mapper.setVariable("viewer.DateFormat", "dd.MM.yyyy");
        JceCertViewerPanel panel = get(JceCertViewerPanel::new);
        run(() -> panel.loadSettings("viewer", mapper));
        run(() -> panel.setCertificate(new KeyStoreCertInfo(leaf)));
        String overview = tab(panel, P, "overview");
        // TRUSTED now, since the stored file holds the CA that issued the leaf; the expiry date
        // follows the dd.MM.yyyy setting.
        assertTrue(overview.contains(status(CertificateVerificationStatus.TRUSTED)), overview);
        assertTrue(overview.contains(new SimpleDateFormat("dd.MM.yyyy").format(leaf.getNotAfter())), overview);
        assertTrue(icons(panel).contains("verify_icon_trusted.png"));

        // the default trust store is the JDK's, which does not hold the test's CA
        ReplacementMapper defaults = new ReplacementMapper();
        // With an empty mapper, loadSettings writes the default trust store path into it and loads
        // certificates from it.
        run(() -> panel.loadSettings("viewer", defaults));
        assertEquals("${java.home}/lib/security/cacerts", defaults.getVariable("viewer.TrustStore"));
        assertTrue(panel.getTrustedCACerts().size() > 0);
        // A null mapper still leaves trusted CA certificates in place.
        run(() -> panel.loadSettings("viewer", null));
        assertTrue(panel.getTrustedCACerts().size() > 0);
        run(() -> panel.setCertificate(new KeyStoreCertInfo(leaf)));
        overview = tab(panel, P, "overview");
        assertTrue(overview.contains(status(CertificateVerificationStatus.UNKNOWN_SIGNER)), overview);
        // Back to the default date format, which matches the date helper here.
        assertTrue(overview.contains(date(leaf.getNotAfter())), overview);
    }

    @Test
    void revocationButtonsCheckInTheBackground() throws Exception
    {
        JceCertViewerPanel panel = get(JceCertViewerPanel::new);
        run(() -> panel.setTrustedCACerts(trustStore));
        run(() -> panel.setCertificate(new KeyStoreCertInfo(leaf)));
        JButton crl = button(panel, msg(P, "revocation.btn.crl"));
        JButton ocsp = button(panel, msg(P, "revocation.btn.ocsp"));
        JButton auto = button(panel, msg(P, "revocation.btn"));
        // A valid leaf with both a CRL and an OCSP location enables all three buttons.
        assertTrue(get(() -> crl.isEnabled() && ocsp.isEnabled() && auto.isEnabled()));

        // while the check runs, the panel says so and the buttons wait
        String running = get(() ->
        {
            crl.doClick();
            return crl.isEnabled() || ocsp.isEnabled() || auto.isEnabled() ? "enabled" : text(panel);
        });
        assertTrue(running.contains(msg(P, "overview.revocation.UNCHECKED.in_progress", "CRL")), running);
        assertTrue(running.contains(msg(P, "revocation.UNCHECKED.in_progress", "CRL")), running);
        // The CRL button turning enabled again marks the end of the check.
        await(crl::isEnabled, "CRL check");
        String revoked = msg(P, "revocation_status.REVOKED");
        String shown = tab(panel, P, "revocation");
        assertTrue(tab(panel, P, "overview").contains("CRL: " + revoked));
        // The revocation tab must show the mechanism and REVOKED, the date and reason from the
        // served CRL, the CA as the CRL's issuer with its update times, and the CA's compact name.
        for (String part : new String[] {msg(P, "revocation_mechanism.CRL"), ": " + revoked, msg(P, "revoked_at", date(REVOKED_AT)),
            msg(P, "revoked_due", EnumHelper.formatGui(CRLReason.KEY_COMPROMISE)), msg(P, "revocation_info_by", "Test CA, Example"),
            msg(P, "revocation_info_from", date(new Date(NOW - HOUR))) + msg(P, "revocation_info_update", date(new Date(NOW + HOUR))),
            compact(ca) + "\n"})
        {
            assertTrue(shown.contains(part), part + " not in " + shown);
        }
        assertTrue(icons(panel).contains("revocation_icon_revoked.png"));

        run(ocsp::doClick);
        await(ocsp::isEnabled, "OCSP check");
        assertTrue(tab(panel, P, "overview").contains("OCSP: " + msg(P, "revocation_status.VALID")));
        assertTrue(icons(panel).contains("revocation_icon_valid.png"));

        // with both locations, the automatic check asks the OCSP responder
        int crlHits = hits.get("/crl").get();
        int ocspHits = hits.get("/ocsp").get();
        run(auto::doClick);
        await(auto::isEnabled, "automatic check");
        // Only /ocsp gains a request, so the automatic check did not fetch the CRL.
        assertEquals(List.of(crlHits, ocspHits + 1), List.of(hits.get("/crl").get(), hits.get("/ocsp").get()));
    }

    @Test
    void revocationStateAndButtonsFollowTheCertificate() throws Exception
    {
        JceCertViewerPanel panel = get(JceCertViewerPanel::new);
        JButton crl = button(panel, msg(P, "revocation.btn.crl"));
        JButton ocsp = button(panel, msg(P, "revocation.btn.ocsp"));
        JButton auto = button(panel, msg(P, "revocation.btn"));
        // a new panel shows nothing, so there is nothing to check
        assertEquals("[false, false, false]", get(() -> List.of(crl.isEnabled(), ocsp.isEnabled(), auto.isEnabled())).toString());
        // Each row holds a certificate, the suffix of its UNCHECKED message key and its expected
        // icons. The CA gives not_applicable, an expired leaf gives check_pointless despite having
        // locations, and a valid leaf without locations gives check_impossible.
        Object[][] cases = {
            {ca, "not_applicable", "[type_icon_certificate.png, verify_icon_ok.png]"},
            {leaf("CN=Expired", NOW - 20 * DAY, NOW - 10 * DAY, uris(profile(2), "/crl", "/ocsp")), "check_pointless", "[type_icon_certificate.png, verify_icon_fail.png]"},
            {leaf("CN=Nowhere", NOW - DAY, NOW + DAY, profile(3)), "check_impossible", "[revocation_icon_unchecked.png, type_icon_certificate.png, verify_icon_fail.png]"},
        };
        for (Object[] c : cases)
        {
            run(() -> panel.setCertificate(new KeyStoreCertInfo((X509Certificate)c[0])));
            String overview = tab(panel, P, "overview");
            assertTrue(overview.contains(msg(P, "overview.revocation.UNCHECKED." + c[1])), overview);
            assertTrue(tab(panel, P, "revocation").contains(msg(P, "revocation.UNCHECKED." + c[1])));
            assertEquals(c[2], icons(panel).toString());
            // In every one of the three cases, all three buttons stay disabled.
            assertEquals("[false, false, false]", get(() -> List.of(crl.isEnabled(), ocsp.isEnabled(), auto.isEnabled())).toString());
        }

        // a CRL location only: the automatic check takes it, and the failed download is listed as a problem
        run(() -> panel.setCertificate(new KeyStoreCertInfo(leaf("CN=Missing", NOW - DAY, NOW + DAY, uris(profile(4), "/missing", null)))));
        // Without an OCSP location only the CRL and automatic buttons are enabled.
        assertEquals("[true, false, true]", get(() -> List.of(crl.isEnabled(), ocsp.isEnabled(), auto.isEnabled())).toString());
        run(auto::doClick);
        await(auto::isEnabled, "automatic check");
        assertTrue(tab(panel, P, "overview").contains("CRL: " + msg(P, "revocation_status.UNVERIFIED")));
        String shown = tab(panel, P, "revocation");
        // The failed download is listed under revocation_problems as a line starting with a dash.
        assertTrue(shown.contains(msg(P, "revocation_problems") + "- "), shown);
        assertTrue(icons(panel).contains("revocation_icon_unverified.png"));
    }

    @Test
    void chainEntriesOpenNestedDialogs() throws Exception
    {
        // A visible frame holds the panel; the dialogs opened from its chain list must have this
        // frame as owner.
        JFrame frame = get(JFrame::new);
        JceCertViewerPanel panel = get(JceCertViewerPanel::new);
        JList<?> chain = find(tabComponent(panel, P, "chain"), JList.class).get(0);
        run(() ->
        {
            panel.setTrustedCACerts(trustStore);
            panel.setCertificate(new KeyStoreCertInfo(leaf), new Certificate[] {ca});
            frame.add(panel);
            frame.pack();
            frame.setVisible(true);
            // Row 0 is the CA, which both the double click and Enter open.
            chain.setSelectedIndex(0);
        });
        // a double click, then Enter, each open the chain entry in a dialog that its close button disposes
        Runnable[] opens = {
            () -> chain.dispatchEvent(new MouseEvent(chain, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1)),
            // the focus manager would send a key to the focus owner: the list's key listeners get it directly
            () -> Arrays.stream(chain.getKeyListeners()).forEach(l -> l.keyPressed(new KeyEvent(chain, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'))),
        };
        for (Runnable open : opens)
        {
            // Posted with invokeLater, so the test thread doesn't wait for the open; it polls for
            // the dialog with window instead.
            SwingUtilities.invokeLater(open);
            JceCertViewerDialog dialog = window(JceCertViewerDialog.class);
            assertEquals(msg(JceCertViewerDialog.class, "title"), dialog.getTitle());
            assertEquals(frame, dialog.getOwner());
            String overview = tab(dialog, P, "overview");
            // TRUSTED, because the trust store holding the CA was set on the panel.
            assertTrue(overview.contains("Test CA, Example") && overview.contains(status(CertificateVerificationStatus.TRUSTED)), overview);
            run(button(dialog, msg(ModalDialog.class, "button.close"))::doClick);
            // The dialog must be disposed before the next round, so window can't return it again.
            await(() -> !dialog.isDisplayable(), "closed dialog");
        }

        // in a dialog for the leaf, a revocation check leaves the dialog open
        SwingUtilities.invokeLater(() -> panel.displayCertDialog(null, leaf));
        JceCertViewerDialog dialog = window(JceCertViewerDialog.class);
        JButton ocsp = button(dialog, msg(P, "revocation.btn.ocsp"));
        run(ocsp::doClick);
        await(ocsp::isEnabled, "OCSP check");
        // The dialog must still be open once the OCSP check inside it has finished.
        assertTrue(dialog.isDisplayable());
        assertTrue(tab(dialog, P, "overview").contains("OCSP: " + msg(P, "revocation_status.VALID")));
        run(button(dialog, msg(ModalDialog.class, "button.close"))::doClick);
        await(() -> !dialog.isDisplayable(), "closed dialog");
    }
}
