/*
 * Tests JceCRLViewerPanel on CRLs that BouncyCastle's CRL builder signs with a fresh EC CA key.
 * The details, dump and PEM tabs are compared with strings built from the panel's own bundle. The
 * panel is created and driven on the event thread through Gui's get and run. loadSettings runs
 * before setCRL, so the date format used in the expected text applies. The cases are a CRL with
 * four entries (one from another issuer), a CRL without entries or next update, and a null CRL.
 */
package net.brirodor.security.gui;

import static net.brirodor.security.gui.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.brirodor.security.CertificateInspectionTool;
import net.brirodor.util.ReplacementMapper;

/**
 * The CRL viewer with BouncyCastle-made CRLs.
 */
@Timeout(60)
class JceCRLViewerPanelTest
{
    /**
     * The panel's class, whose bundle provides both the tab titles and the expected texts.
     */
    private static final Class<?> P = JceCRLViewerPanel.class;

    private static String date(long time)
    {
        // Must match the crl.DateFormat value set below, so expected dates read exactly as the
        // panel writes them.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    private static String entry(int n, String hex, long serial, long date, String reason, String issuer)
    {
        // Fills the entry pattern with, in order, the entry number, an empty string, a single
        // space, the serial in hex, the serial in decimal, the revocation date, the reason text
        // and the issuer note.
        return msg(P, "x509_crl_entry", Integer.toString(n), "", " ", hex, Long.toString(serial), date(date), reason, issuer);
    }

    @Test
    void showsCrlWithItsEntriesSorted() throws Exception
    {
        KeyPair caKeys = keys();
        X509Certificate ca = selfSigned("CN=CRL CA, O=Example", caKeys);
        long early = NOW - 2 * DAY;
        long late = NOW - DAY;
        JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(ca.getSubjectX500Principal(), new Date(NOW - HOUR));
        builder.setNextUpdate(new Date(NOW + DAY));
        builder.addCRLEntry(BigInteger.valueOf(255), new Date(late), CRLReason.keyCompromise);
        builder.addCRLEntry(BigInteger.valueOf(17), new Date(late), CRLReason.cACompromise);
        // The expected text for this entry, given reason argument 0, is reason_unknown.
        builder.addCRLEntry(BigInteger.valueOf(16), new Date(early), 0);
        // an entry of another issuer (indirect CRL) sorts last and names its issuer
        ExtensionsGenerator other = new ExtensionsGenerator();
        other.addExtension(Extension.reasonCode, false, CRLReason.lookup(CRLReason.superseded));
        other.addExtension(Extension.certificateIssuer, true, new GeneralNames(new GeneralName(new X500Name("CN=Other CA"))));
        builder.addCRLEntry(BigInteger.ONE, new Date(early), other.generate());
        // Four entries: serials 255, 17 and 16 from the CA itself and serial 1 from another
        // issuer.
        X509CRL crl = parse(builder, caKeys);

        ReplacementMapper mapper = new ReplacementMapper();
        mapper.setVariable("crl.DateFormat", "yyyy-MM-dd HH:mm:ss");
        JceCRLViewerPanel panel = get(JceCRLViewerPanel::new);
        run(() -> panel.loadSettings("crl", mapper));
        run(() -> panel.setCRL(crl));
        // Expected order is serials 16, 17, 255, shown in hex as "10", "11", "ff", and the other
        // issuer's serial 1 comes last although it is the smallest. Version 2 and an entry count
        // of "4" head the details.
        assertEquals(msg(P, "x509_crl_details", "X.509", 2, ca.getSubjectX500Principal().toString(), date(NOW - HOUR), date(NOW + DAY), "4")
            + entry(1, "10", 16, early, msg(P, "reason_unknown"), "")
            + entry(2, "11", 17, late, msg(P, "reason.CA_COMPROMISE"), "")
            + entry(3, "ff", 255, late, msg(P, "reason.KEY_COMPROMISE"), "")
            + entry(4, "1", 1, early, msg(P, "reason.SUPERSEDED"), msg(P, "x509_crl_entry_issuer", " ", "CN=Other CA")) + "\n",
            tab(panel, P, "details"));
        // The dump tab is the CRL's own toString. Each tab ends with one newline because Gui.text
        // appends one after every non-empty text.
        assertEquals(crl.toString() + "\n", tab(panel, P, "dump"));
        assertEquals(CertificateInspectionTool.formatPEM(crl) + "\n", tab(panel, P, "pem"));

        // no next update and no entries
        X509CRL empty = parse(new JcaX509v2CRLBuilder(ca.getSubjectX500Principal(), new Date(NOW)), caKeys);
        run(() -> panel.setCRL(empty));
        assertEquals(msg(P, "x509_crl_details", "X.509", 2, ca.getSubjectX500Principal().toString(), date(NOW), msg(P, "next_update_undefined"), "0") + "\n",
            tab(panel, P, "details"));

        run(() -> panel.setCRL(null));
        // A null CRL must clear all three tabs; joined together they must be the empty string.
        assertEquals("", tab(panel, P, "details") + tab(panel, P, "dump") + tab(panel, P, "pem"));
    }

    private static X509CRL parse(JcaX509v2CRLBuilder builder, KeyPair caKeys) throws Exception
    {
        // Signs with SHA256withECDSA and decodes the DER through the JDK's X.509
        // CertificateFactory, so the panel receives the JDK's X509CRL type.
        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate())).getEncoded();
        return (X509CRL)CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
    }
}
