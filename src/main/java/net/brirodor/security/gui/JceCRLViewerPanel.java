package net.brirodor.security.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import net.brirodor.gui.widget.ComponentFactory;
import net.brirodor.security.CertificateInspectionTool;
import net.brirodor.util.CompareTool;
import net.brirodor.util.DateTool;
import net.brirodor.util.ReplacementMapper;
import net.brirodor.util.StringTool;
import net.brirodor.util.lang.Message;

/**
 * Panel to display contents of a CRL.
 * 
 */
public class JceCRLViewerPanel extends JPanel {

    private static final long serialVersionUID = 7723120352155873600L;

    /**
     * Date/time format for displaying details.
     * When {@code null}, the default pattern "yyyy-MM-dd HH:mm" is applied.
     */
    private SimpleDateFormat mDateFormat;

    /** Text area for CRL details. */
    private final JTextArea mDetails;

    /** Text area for CRL dump. */
    private final JTextArea mDump;
    
    /** Text area to show the CRL in PEM format. */
    private final JTextArea mPEM;

    /**
     * Instantiates a new {@code JceCRLViewerPanel}.
     */
    public JceCRLViewerPanel() {
        setLayout(new BorderLayout());
        final ComponentFactory cf = new ComponentFactory(JceCRLViewerPanel.class, this);
        final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        cf.registerComponent(tabbedPane);

        // details tab
        final Cursor readOnlyCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
        // A monospaced font keeps the dump columns and the padded entry numbers in the details tab
        // aligned.
        final Font monoFont = Font.decode("Monospaced-PLAIN-12");
        mDetails = createTextArea(5, 30, monoFont, readOnlyCursor);
        cf.addNamedTab(tabbedPane, mDetails, "details", true);

        // dump tab
        mDump = createTextArea(10, 30, monoFont, readOnlyCursor);
        cf.addNamedTab(tabbedPane, mDump, "dump", true);
        
        // PEM tab
        mPEM = createTextArea(10, 30, monoFont, readOnlyCursor);
        cf.addNamedTab(tabbedPane, mPEM, "pem", true);

        this.add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Creates a read only text area for this panel.
     * 
     * @param rows
     *            initial text area rows
     * @param cols
     *            initial text area columns
     * @param font
     *            font to use or {@code null}
     * @param cursor
     *            cursor to show over the text area
     * @return created text area
     */
    private JTextArea createTextArea(final int rows, final int cols, final Font font, final Cursor cursor) {
        final JTextArea area = new JTextArea("", rows, cols);
        area.setEditable(false); // the text area will be read only anyway
        if (font != null) {
            area.setFont(font);
        }
        area.setCursor(cursor);
        return area;
    }

    /**
     * Loads settings from the given mapper.
     * 
     * @param prefix
     *            settings prefix
     * @param mapper
     *            mapper to load from
     */
    public void loadSettings(final String prefix, final ReplacementMapper mapper) {
        // This default must match the fallback pattern in formatDate. The mapper may override it
        // through "<prefix>.DateFormat", e.g. prefix "crl" reads "crl.DateFormat".
        String dateFormat = "yyyy-MM-dd HH:mm";
        if (mapper != null) {
            dateFormat = mapper.expandVariable(prefix + ".DateFormat", dateFormat, true);
        }
        // An invalid pattern from the settings throws IllegalArgumentException out of this method.
        setDateFormat(dateFormat);
    }

    /**
     * Returns the current date format being used for time values.
     * 
     * @return the current date format being used for time values
     */
    public final String getDateFormat() {
        // Returns null when no pattern is set, even though formatDate then formats with the
        // default pattern.
        return (mDateFormat == null ? null : mDateFormat.toPattern());
    }

    /**
     * Sets the date format to use for time (year, month, day, time) values.
     * 
     * @param format
     *            new format to set or {@code null} to reset to the default pattern
     * @throws IllegalArgumentException
     *             if the given date format pattern is invalid
     */
    public final void setDateFormat(final String format) {
        // This one SimpleDateFormat instance is shared by every formatDate call, and
        // SimpleDateFormat keeps mutable state. Formatting must therefore stay on one thread.
        mDateFormat = (format == null ? null : new SimpleDateFormat(format));
    }

    /**
     * Clears the UI contents.
     */
    public void reset() {
        mDetails.setText("");
        mDump.setText("");
        mPEM.setText("");
    }

    /**
     * Displays the given CRL data.
     * 
     * @param crl
     *            CRL to display or {@code null}
     * @throws CRLException
     *             a CRL cannot be dumped/etc.
     */
    public final void setCRL(final CRL crl) throws CRLException {
        // A null CRL clears all three tabs instead of failing.
        if (crl == null) {
            reset();
        } else {
            final StringBuilder details = new StringBuilder();
            final StringBuilder dumpText = new StringBuilder();
            final StringBuilder pemText = new StringBuilder();
        {
            // The dump uses the provider's toString, so it is filled for any CRL type.
            dumpText.append(crl.toString());
        }
            if (crl instanceof X509CRL) {
                final X509CRL x509 = (X509CRL) crl;
                // PEM text is produced only for X.509 CRLs. For other types the PEM tab stays
                // empty.
                pemText.append(CertificateInspectionTool.formatPEM(x509));
                
                final X500Principal issuer = x509.getIssuerX500Principal();
                final String thisUpd = formatDate(x509.getThisUpdate());
                // nextUpdate is optional in an X.509 CRL. When it is missing, a message is shown
                // instead of a formatted date.
                final String nextUpd = (x509.getNextUpdate() != null ? formatDate(x509.getNextUpdate()) : formatMessage("next_update_undefined"));
                final Set<? extends X509CRLEntry> revokedCerts = x509.getRevokedCertificates();
                // getRevokedCertificates returns null when the CRL lists no entries, which is
                // counted as 0.
                final int revokedCount = (revokedCerts == null ? 0 : revokedCerts.size());

                details.append(formatMessage("x509_crl_details", x509.getType(), Integer.valueOf(x509.getVersion()), issuer.toString(), thisUpd, nextUpd, Integer.toString(revokedCount)));

                // sort the revoked entries...
                final X509CRLEntry[] entries = new X509CRLEntry[revokedCount];
                if (revokedCerts != null) {
                    revokedCerts.toArray(entries);
                }
                // Sort keys are certificate issuer, then revocation date, then serial number.
                // Arrays.sort on objects is stable, so entries equal in all three keys keep their
                // set order.
                Arrays.sort(entries, new Comparator<X509CRLEntry>() {
                    @Override
                    public int compare(X509CRLEntry e1, X509CRLEntry e2) {
                        int result;
                        if ((result = CompareTool.compare(e1.getCertificateIssuer(), e2.getCertificateIssuer())) != 0) {
                            return result;
                        }
                        if ((result = CompareTool.compare(e1.getRevocationDate(), e2.getRevocationDate())) != 0) {
                            return result;
                        }
                        if ((result = CompareTool.compare(e1.getSerialNumber(), e2.getSerialNumber())) != 0) {
                            return result;
                        }
                        return 0;
                    }
                });

                // build CRL entry messages...
                final Message entryMsg = loadMessage("x509_crl_entry");
                final Message entryIssuerMsg = loadMessage("x509_crl_entry_issuer");
                final String unknownReason = formatMessage("reason_unknown");
                // The width is the digit count of revokedCount + 1. For example, 9 entries give
                // width 2, so ordinal "3" gets one space of padding.
                final String spacePad = StringTool.repeat(' ', Integer.toString(revokedCount + 1).length());
                for (int i = 0; i < revokedCount; i++) {
                    final X509CRLEntry entry = entries[i];
                    final String orderNum = Integer.toString(i + 1);
                    // The ordinal i + 1 is at most revokedCount, which never has more digits than
                    // revokedCount + 1. So the substring index stays in range.
                    final String pad = spacePad.substring(orderNum.length());
                    final CRLReason reason = entry.getRevocationReason();
                    // The message key is built from the enum name, e.g. "reason.KEY_COMPROMISE".
                    final String crlReason = (reason == null ? unknownReason : formatMessage("reason." + reason));
                    final X500Principal entryIssuer = entry.getCertificateIssuer();
                    String issuerStr = "";
                    // An entry's certificate issuer is null when it equals the CRL issuer. The
                    // issuer line is added only when an entry names a different issuer.
                    if (entryIssuer != null && !issuer.equals(entryIssuer)) {
                        issuerStr = entryIssuerMsg.format(new Object[] {spacePad, entryIssuer.toString()});
                    }
                    // The serial number is shown both in hex and in decimal, e.g. 255 as "ff" and
                    // "255".
                    details.append(entryMsg.format(new Object[] {orderNum, pad, spacePad, entry.getSerialNumber().toString(16), entry.getSerialNumber().toString(10), formatDate(entry.getRevocationDate()), crlReason, issuerStr}));
                }
            } else {
                // For non-X.509 CRLs, the details tab shows only the CRL type.
                details.append(formatMessage("no_x509_crl_details", crl.getType()));
            }
            mDetails.setText(details.toString());
            mDump.setText(dumpText.toString());
            mPEM.setText(pemText.toString());
            // ensure "top of document" is displayed
            mDetails.setCaretPosition(0);
            mDump.setCaretPosition(0);
            mPEM.setCaretPosition(0);
        }
    }

    /**
     * Returns the formatted message assigned to the given ID (without fallback) with the specified arguments applied.
     * 
     * @param type
     *            message type (ID)
     * @param args
     *            arguments passed to the appropriate <code>format</code> method of the message
     * @return the formatted message assigned to the given ID (without fallback)
     */
    private static String formatMessage(final String type, final Object... args) {
        return loadMessage(type).format(args);
    }
    
    /**
     * Returns the message assigned to the given ID (without fallback).
     * 
     * @param type
     *            message type (ID)
     * @return the message assigned to the given ID (without fallback)
     */
    private static Message loadMessage(final String type) {
        // A new Message is built on every call. The entry loop therefore loads its two messages
        // once, before iterating.
        return new Message(JceCRLViewerPanel.class, type);
    }

    /**
     * Returns the formatted date and time string for the given date/time.
     * 
     * @param date
     *            date to format
     * @return the formatted date and time string for the given date/time
     */
    final String formatDate(final Date date) {
        if (mDateFormat != null) {
            return mDateFormat.format(date);
        } else {
            // Must stay identical to the default pattern in loadSettings so unset and loaded
            // settings display the same way.
            return DateTool.format("yyyy-MM-dd HH:mm", date);
        }
    }

}
