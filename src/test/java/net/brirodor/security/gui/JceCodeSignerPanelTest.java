/*
 * Tests the code signer dialog with two signers whose certificates are issued by one CA. Alice's
 * signer carries a timestamp from a separate self-signed time authority and Bob's carries none.
 * The test checks the three lists (signers, the selected signer's path, the time authority's path)
 * and the timestamp field as the selection changes. It then opens a certificate by double click
 * and checks that the viewer is owned by the dialog and verifies the chain, and closes both
 * windows through their Close buttons.
 */
package net.brirodor.security.gui;

import static net.brirodor.security.gui.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.security.CodeSigner;
import java.security.KeyPair;
import java.security.Timestamp;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.brirodor.gui.widget.ModalDialog;
import net.brirodor.security.CertificateVerificationStatus;
import net.brirodor.util.EnumHelper;

/**
 * The code signer dialog with signers built from certificate paths and timestamps.
 */
@Timeout(60)
class JceCodeSignerPanelTest
{
    private static final Class<?> P = JceCodeSignerPanel.class;

    /**
     * Runs after each test, so windows left by a failed assertion are not found by the next test's
     * window lookups.
     */
    @AfterEach
    void close() throws Exception
    {
        disposeWindows();
    }

    @Test
    void showsSignersTimestampsAndTheirCertificates() throws Exception
    {
        KeyPair caKeys = keys();
        X509Certificate ca = selfSigned("CN=Signing CA, O=Example", caKeys);
        // Both certificates are valid from a day before NOW to a day after, which covers the
        // signing time of NOW minus an hour.
        X509Certificate alice = issue(ca, caKeys, "CN=Alice, O=Example", keys().getPublic(), NOW - DAY, NOW + DAY, profile(2));
        X509Certificate bob = issue(ca, caKeys, "CN=Bob, O=Example", keys().getPublic(), NOW - DAY, NOW + DAY, profile(3));
        X509Certificate tsa = selfSigned("CN=Time Authority", keys());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Date signedAt = new Date(NOW - HOUR);
        // Alice's path is Alice then CA, with the time authority's one-element path in her
        // timestamp; Bob's path is Bob then CA, with a null timestamp.
        CodeSigner[] signers = {
            new CodeSigner(factory.generateCertPath(List.of(alice, ca)), new Timestamp(signedAt, factory.generateCertPath(List.of(tsa)))),
            new CodeSigner(factory.generateCertPath(List.of(bob, ca)), null),
        };

        // The cast picks the constructor that takes a Frame owner, here none.
        JceCodeSignerDialog dialog = get(() -> new JceCodeSignerDialog((Frame)null));
        JceCodeSignerPanel panel = dialog.getViewer();
        run(() -> panel.setCodeSigners(signers));
        // Queued and not awaited, so the test goes on while the dialog is showing and window() can
        // find it.
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        assertEquals(dialog, window(JceCodeSignerDialog.class));
        assertEquals(msg(JceCodeSignerDialog.class, "title"), dialog.getTitle());
        List<JList> lists = find(panel, JList.class);
        JTextField timestamp = find(panel, JTextField.class).get(0);
        // No selection has been made yet, yet the second and third lists show Alice's path and her
        // time authority's, so the first signer starts selected.
        assertEquals("[[Alice, Example, Bob, Example], [Alice, Example, Signing CA, Example], [Time Authority]]",
            get(() -> List.of(rows(lists.get(0)), rows(lists.get(1)), rows(lists.get(2)))).toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(signedAt), get(timestamp::getText));

        // Selecting Bob replaces both path lists; he has no timestamp, so the authority list
        // empties and the field shows the not-timestamped message.
        run(() -> lists.get(0).setSelectedIndex(1));
        assertEquals("[[Bob, Example, Signing CA, Example], []]", get(() -> List.of(rows(lists.get(1)), rows(lists.get(2)))).toString());
        assertEquals(msg(P, "not_timestamped"), get(timestamp::getText));

        // a double click on a certificate opens it; the signers' certificates complete its chain
        run(() -> lists.get(1).setSelectedIndex(0));
        // A click count of 2 with button 1 at (5, 5) falls on the first row, which was just
        // selected; it is queued because the viewer it opens may block its caller.
        SwingUtilities.invokeLater(() -> lists.get(1).dispatchEvent(new MouseEvent(lists.get(1), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
        JceCertViewerDialog viewer = window(JceCertViewerDialog.class);
        assertEquals(dialog, viewer.getOwner());
        String overview = tab(viewer, JceCertViewerPanel.class, "overview");
        // The assertion message is the whole overview text, so a failure shows what was displayed.
        assertTrue(overview.contains("Bob, Example") && overview.contains(EnumHelper.formatGui(CertificateVerificationStatus.VERIFIED)), overview);
        run(button(viewer, msg(ModalDialog.class, "button.close"))::doClick);
        // Closing disposes the viewer, so the wait ends once it is no longer displayable.
        await(() -> !viewer.isDisplayable(), "closed viewer");

        run(button(dialog, msg(ModalDialog.class, "button.close"))::doClick);
        await(() -> !dialog.isDisplayable(), "closed dialog");
    }
}
