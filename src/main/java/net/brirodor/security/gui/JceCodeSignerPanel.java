package net.brirodor.security.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.brirodor.gui.widget.ComponentFactory;
import net.brirodor.gui.widget.KeyEnterTypedHandlerAdapter;
import net.brirodor.gui.widget.MouseDoubleClickedHandlerAdapter;
import net.brirodor.security.CertificateInspectionTool;
import net.brirodor.util.Logger;

/**
 * Panel to display details about the signers of signed content.
 * 
 */
public class JceCodeSignerPanel extends JPanel {

    private static final long serialVersionUID = 5380339980323777331L;

    /** Logger. */
    private static final Logger logger = Logger.getLogger(JceCodeSignerPanel.class);

    /** The certificate viewer panel. */
    private final JceCertViewerPanel mViewer;

    /** The code signer list. */
    private final JList<CodeSigner> mSigners;

    /** The certificate chain of the selected signer. */
    private final JList<Certificate> mSignerCerts;

    /** The selected signer's timestamp. */
    private final JTextField mTimestamp;

    /** Text displayed when the selected signer has no timestamp. */
    private final String mNotTimestamped;

    /** The certificate chain of the selected signer's time stamp authority. */
    private final JList<Certificate> mTimestampAuthCerts;

    /**
     * Instantiates a new {@code JceCodeSignerPanel}.
     */
    public JceCodeSignerPanel() {
        final ComponentFactory cf = new ComponentFactory(JceCodeSignerPanel.class, this);
        mViewer = new JceCertViewerPanel();
        // This viewer is not placed in this panel's layout. It serves displayCertDialog and
        // formatDate.
        cf.registerComponentRecursively(mViewer);
        mSigners = createList(3);
        mSigners.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent event) {
                // Intermediate adjusting events are skipped so the signer details are rebuilt once
                // per selection change.
                if (!event.getValueIsAdjusting()) {
                    updateSignerInfo(mSigners.getSelectedValue());
                }
            }
        });
        mSignerCerts = createList(5);
        // Read before mTimestamp is created, because the field starts with this text.
        mNotTimestamped = cf.getResourceString("not_timestamped", null);
        mTimestamp = new JTextField(mNotTimestamped);
        mTimestamp.setEditable(false);
        // Read-only, borderless and showing a text cursor, so the field looks like a label but its
        // text can still be selected.
        mTimestamp.setBorder(null);
        mTimestamp.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        mTimestampAuthCerts = createList(4);
        // build the form
        final JPanel form = cf.createGridPanel(new Component[] {
            cf.createLabel("signatures", null), 
            cf.createLabel("signer", null), 
            cf.createLabel("timestamp", null), 
            cf.createLabel("tsa_auth", null) 
        }, new Component[] {
            wrapInScrollPane(mSigners), 
            wrapInScrollPane(mSignerCerts), 
            mTimestamp, 
            wrapInScrollPane(mTimestampAuthCerts)
        }, false);
        form.setBorder(new EmptyBorder(10, 10, 10, 10));
        // create the actual layout
        this.setLayout(new BorderLayout());
        this.add(form, BorderLayout.CENTER);
    }

    /**
     * Creates a single selection list showing certificates or code signers; double click or enter shows the
     * selected entry.
     * 
     * @param rows
     *            initial list rows
     * @return created list
     */
    private <T> JList<T> createList(final int rows) {
        // Generic so the signer list and the certificate lists share the same setup. The renderer
        // handles both element types.
        final JList<T> list = new JList<>();
        list.setVisibleRowCount(rows);
        list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new CertCellRenderer());
        final MouseListener doubleClickListener = new MouseDoubleClickedHandlerAdapter() {
            @Override
            public void mouseDoubleClicked() {
                // getSelectedValue is null when nothing is selected. showListEntry then only logs
                // a warning.
                showListEntry(list.getSelectedValue());
            }
        };
        list.addMouseListener(doubleClickListener);
        final KeyListener enterKeyListener = new KeyEnterTypedHandlerAdapter() {
            @Override
            public void enterTyped() {
                showListEntry(list.getSelectedValue());
            }
        };
        list.addKeyListener(enterKeyListener);
        return list;
    }

    /**
     * Wraps the given component in a scroll pane.
     * 
     * @param content
     *            scroll pane content
     * @return scroll pane wrapping the given content
     */
    private JScrollPane wrapInScrollPane(final JList content) {
        final JScrollPane pane = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // make sure to respect the visible row count of the inner list instance
        content.setMinimumSize(new Dimension(200, 20 * content.getVisibleRowCount()));
        // The scroll pane copies the list's minimum so the grid cannot shrink it below the visible
        // row count.
        pane.setMinimumSize(content.getMinimumSize());
        return pane;
    }

    /**
     * Returns the certificate viewer panel.
     * 
     * @return certificate viewer panel
     */
    public final JceCertViewerPanel getCertViewer() {
        return mViewer;
    }

    /**
     * Shows the given certificate or code signer in a certificate dialog.
     * 
     * @param item
     *            item to show
     */
    private void showListEntry(final Object item) {
        if (item instanceof Certificate) {
            mViewer.displayCertDialog(this, (Certificate) item);
        } else if (item instanceof CodeSigner) {
            mViewer.displayCertDialog(this, (CodeSigner) item);
        } else {
            logger.warn("unsupported list entry class: " + item);
        }
    }

    /**
     * Sets the code signers to display.
     * 
     * @param value
     *            code signers to display or {@code null}
     */
    public final void setCodeSigners(final CodeSigner[] value) {
        // work on a copy; null means no signers
        final CodeSigner[] signers = (value == null ? new CodeSigner[0] : value.clone());
        mSigners.setListData(signers);
        if (signers.length > 0) {
            // Selecting index 0 fires the selection listener, which fills the signer certificate
            // and timestamp fields.
            mSigners.setSelectedIndex(0);
        } else {
            mSigners.clearSelection();
        }
        // setup a keystore, such that the certificate viewer is able to construct complete certificate paths
        try {
            // load(null, null) initializes an empty in-memory keystore. setCertificateEntry throws
            // KeyStoreException on a keystore that was never loaded.
            final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            int id = 0;
            for (int i = 0; i < signers.length; i++) {
                final CodeSigner signer = signers[i];
                // add all certs from the signer certificate path
                for (final Certificate cert : signer.getSignerCertPath().getCertificates()) {
                    // getCertificateAlias returns null for a certificate not yet stored. A
                    // certificate shared by several signers or TSAs is therefore added once.
                    if (ks.getCertificateAlias(cert) == null) {
                        // One counter is shared by both prefixes so aliases never collide, e.g.
                        // "sig-0", "sig-1", "tsa-2".
                        ks.setCertificateEntry("sig-" + id++, cert);
                    }
                }
                // add all certs from the Time Stamping Authority (TSA) certificate path
                final Timestamp timestamp = signer.getTimestamp();
                if (timestamp != null) {
                    for (final Certificate cert : timestamp.getSignerCertPath().getCertificates()) {
                        if (ks.getCertificateAlias(cert) == null) {
                            ks.setCertificateEntry("tsa-" + id++, cert);
                        }
                    }
                }
            }
            // Handed over only after every certificate is added. On any exception, the viewer
            // keeps whatever keystore certificates it had before.
            mViewer.setKeyStoreCerts(ks);
        } catch (final Exception ex) {
            // Failure is only logged. The signer list set above stays displayed.
            logger.warn("cannot build keystore for intermediate certificates", ex);
        }
    }

    /**
     * Shows the details of the given code signer (if any).
     * 
     * @param signer
     *            code signer to show
     */
    private void updateSignerInfo(final CodeSigner signer) {
        // A null signer (cleared selection) empties both certificate lists and shows the
        // not-timestamped text.
        final Certificate[] signerCerts = toCertArray(signer == null ? null : signer.getSignerCertPath());
        final Timestamp timestamp = (signer == null ? null : signer.getTimestamp());
        final String timestampStr = (timestamp == null ? mNotTimestamped : mViewer.formatDate(timestamp.getTimestamp()));
        final Certificate[] tsaCerts = toCertArray(timestamp == null ? null : timestamp.getSignerCertPath());
        mSignerCerts.setListData(signerCerts);
        mTimestamp.setText(timestampStr);
        mTimestampAuthCerts.setListData(tsaCerts);
    }

    /**
     * Converts the certificates in the given certificate path to a certificate array.
     * 
     * @param certPath
     *            certificate path to convert or {@code null}
     * @return certificate array of the given certificate path, empty if {@code null}
     */
    private Certificate[] toCertArray(final CertPath certPath) {
        // Order is kept as in the path, where an X.509 certificate path lists the target
        // certificate first.
        final List<? extends Certificate> pathCerts = (certPath == null ? null : certPath.getCertificates());
        final int size = (pathCerts == null ? 0 : pathCerts.size());
        final Certificate[] certs = new Certificate[size];
        for (int i = 0; i < size; i++) {
            certs[i] = pathCerts.get(i);
        }
        return certs;
    }

    /**
     * Custom renderer for certificates or code signers.
     * 
     */
    private static final class CertCellRenderer extends DefaultListCellRenderer {

        private static final long serialVersionUID = 4860749005133863287L;

        /**
         * Instantiates a new {@code CertCellRenderer}.
         */
        public CertCellRenderer() {
        }

        /**
         * Renders a certificate by its compact subject DN or description, a code signer by its leaf certificate.
         * 
         * @see javax.swing.DefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int,
         *      boolean, boolean)
         */
        @Override
        public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            // The superclass sets colors, selection and focus state. Only the text is replaced
            // below.
            final Component cmp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            Object item = value;
            if (value instanceof CodeSigner) {
                // instead of the signer, display the leaf certificate (used for signing)
                item = ((CodeSigner) value).getSignerCertPath().getCertificates().get(0);
            }
            if (item instanceof X509Certificate) {
                setText(CertificateInspectionTool.getCompactDN(((X509Certificate) item).getSubjectDN().getName()));
            } else if (item instanceof Certificate) {
                setText(CertificateInspectionTool.getCertificateDescription((Certificate) item));
            } else {
                // An unsupported value keeps the text the superclass derived from its toString.
                logger.warn("unsupported list entry class: " + item);
            }
            // always return super-class value
            return cmp;
        }

    }

}
