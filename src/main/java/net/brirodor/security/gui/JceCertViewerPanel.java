package net.brirodor.security.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.CodeSigner;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import net.brirodor.gui.widget.BlankIcon;
import net.brirodor.gui.widget.ComponentFactory;
import net.brirodor.gui.widget.IconTool;
import net.brirodor.gui.widget.KeyEnterTypedHandlerAdapter;
import net.brirodor.gui.widget.ModalDialog;
import net.brirodor.gui.widget.MouseDoubleClickedHandlerAdapter;
import net.brirodor.security.CertificateInspectionTool;
import net.brirodor.security.CertificateRevocationCheckTool;
import net.brirodor.security.CertificateRevocationInfo;
import net.brirodor.security.CertificateRevocationMechanism;
import net.brirodor.security.CertificateRevocationStatus;
import net.brirodor.security.CertificateVerificationStatus;
import net.brirodor.security.CertificateVerificationTool;
import net.brirodor.security.KeyStoreCertInfo;
import net.brirodor.security.KeyStoreEntryInfo;
import net.brirodor.security.KeyStoreKeyInfo;
import net.brirodor.security.SecureHashTool;
import net.brirodor.util.DateTool;
import net.brirodor.util.ExceptionTool;
import net.brirodor.util.HexTool;
import net.brirodor.util.Logger;
import net.brirodor.util.Password;
import net.brirodor.util.ReplacementMapper;
import net.brirodor.util.lang.Message;

/**
 * Panel for displaying certificate and key details.
 * See also {@link JceCertViewerDialog} for a corresponding dialog.
 */
public class JceCertViewerPanel extends JPanel {
  /// Logger.
  static final Logger logger = Logger.getLogger(JceCertViewerPanel.class);

  private static final long serialVersionUID = 1735208069875163404L;

  // -------------------- display settings --------------------

  /// The date pattern for formatting dates
  private SimpleDateFormat mDateFormat;

  /// The configured grouping character
  private char mnGroupChar;

  /// Whether a truststore shall be used for certificate verification
  private boolean mbUseTrustStore = true;

  /// The truststore containing trusted CA certificates.
  private KeyStore mTrustedCACerts;

  /// The file name of the truststore for displaying it.
  private File mTrustedCACertsFile;

  /// The type of the truststore. Only used if no truststore was
  /// specified explicitly via {@link #setTrustedCACerts}.
  private String mTrustStoreType;

  /// The provider of the truststore. Only used if no truststore was
  /// specified explicitly via {@link #setTrustedCACerts}.
  private String mTrustStoreProvider;

  /// The password of the truststore. Only used if no truststore was
  /// specified explicitly via {@link #setTrustedCACerts} and if the
  /// truststore is of a password-protected type.
  private Password mTrustStorePassword;

  /// The keystore containing certificates of the certificate chain.
  private KeyStore mKeyStoreCerts;

  // -------------------- revocation check state --------------------

  /// The certificate currently being displayed, with the exception of asynchronous
  /// revocation checks. If this certificate is not null, it can be used for
  /// displaying the results of a {@link #startRevocationCheck} call, although this
  /// method sets {@link #mPendingRevocationCheckCertInfo}.
  private KeyStoreCertInfo mRevocationCheckCertInfo;

  /// Verification status of the certificate being displayed.
  private CertificateVerificationStatus mRevocationCheckCertVerificationStatus;

  /// The certificate for which a revocation check is running, if any.
  private KeyStoreCertInfo mPendingRevocationCheckCertInfo;

  /// The mechanism of the revocation check running for
  /// {@link #mPendingRevocationCheckCertInfo}, if any.
  private CertificateRevocationMechanism mPendingRevocationCheckMechanism;

  /// The cache for CRL data used by CRL revocation checks.
  private Map<URI, CRL> mCRLCache;

  // -------------------- GUI elements --------------------

  /// Icon for unidentified objects.
  private final Icon mTypeIconUnknown;
  /// Icon for certificates.
  private final Icon mTypeIconCertificate;
  /// Icon for asymmetric key pairs.
  private final Icon mTypeIconKeyPair;
  /// Icon for symmetric secret keys.
  private final Icon mTypeIconSecretKey;

  /// Icon for the most positive verification status
  /// ({@link CertificateVerificationStatus#TRUSTED}).
  private final Icon mVerificationIconTrusted;
  /// Icon for weaker positive verification status
  /// ({@link CertificateVerificationStatus#VERIFIED}).
  private final Icon mVerificationIconOk;
  /// Icon for all other verification stati.
  private final Icon mVerificationIconFail;

  /// Blank icon for not loaded revocation state.
  private final Icon mRevocationIconBlank;
  /// Icon for unchecked revocation state.
  private final Icon mRevocationIconUnchecked;
  /// Icon for valid revocation state.
  private final Icon mRevocationIconValid;
  /// Icon for unverified revocation state.
  private final Icon mRevocationIconUnverified;
  /// Icon for revoked certificate.
  private final Icon mRevocationIconRevoked;

  /// Element in overview tab, displaying object icon.
  private final JLabel mOverviewType;
  /// Element in overview tab, displaying object type.
  private final JTextField mOverviewCertType;
  /// Element in overview tab, displaying verification status.
  private final JLabel mOverviewVerificationStatus;
  /// Element in overview tab, displaying verification status.
  private final JTextField mOverviewCertStatus;
  /// Element in overview tab, displaying revocation state icon.
  private final JLabel mOverviewRevocationStatusIcon;
  /// Element in overview tab, displaying revocation state text.
  private final JTextField mOverviewRevocationStatusText;
  /// Element in overview tab, displaying subject.
  private final JTextArea mOverviewSubject;
  /// Element in overview tab, displaying issuer
  private final JTextArea mOverviewIssuer;
  /// Element in overview tab, displaying validity start date.
  private final JTextField mOverviewValidFrom;
  /// Element in overview tab, displaying validity end date.
  private final JTextField mOverviewValidTo;
  /// Element in revocation tab, for displaying the CRL URI.
  final JTextField mCRLURI;
  /// Element in revocation tab, for triggering revocation check via CRL.
  private final JButton mCRLBtn;
  /// Element in revocation tab, for displaying the OCSP URI.
  final JTextField mOCSPURI;
  /// Element in revocation tab, for triggering revocation check via OCSP.
  private final JButton mOCSPBtn;
  /// Element in revocation tab, for triggering revocation check automatically.
  private final JButton mRevocationCheckBtn;
  /// Element in revocation tab, for displaying revocation check results.
  private final JTextArea mRevocationCheckResults;
  /// Element in revocation tab, for displaying the revocation info provider certificate.
  private final JList<Certificate> mRevocationInfoProviderChain;

  /// Element in details tab, for displaying certificate details.
  private final JTextArea mDetails;
  /// Element in chain tab, for the certificate chain.
  private final JList<Certificate> mChain;

  /// Element in dump tab, for dumping key, certificate and chain.
  private final JTextArea mDump;
  /// Element in PEM certificate tab, for displaying the PEM encoded certificate.
  private final JTextArea mCertPEM;
  /// Element in PEM key tab, for displaying the PEM encoded key.
  private final JTextArea mKeyPEM;

  // -------------------- initialization --------------------

  /**
   * Create an empty certificate panel.
   */
  public JceCertViewerPanel() {
    // Base spacing in pixels. Half of it separates the two status rows, and double of it pads
    // below the type icon.
    double dGap = 10;
    Class cls = JceCertViewerPanel.class;

    // prepare UI element framework
    setLayout(new BorderLayout());
    ComponentFactory factory = new ComponentFactory(cls, this);

    // create and install enclosing tabbed pane
    JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
    factory.registerComponent(tabs);

    // prepare parameters for components
    Cursor cursorDefault = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    Font fontDefault = Font.decode("Monospaced-PLAIN-12");

    // prepare icons for overview tab
    mTypeIconUnknown = IconTool.loadIcon(cls, "type_icon_unknown");
    mTypeIconCertificate = IconTool.loadIcon(cls, "type_icon_certificate");
    mTypeIconKeyPair = IconTool.loadIcon(cls, "type_icon_key_pair");
    mTypeIconSecretKey = IconTool.loadIcon(cls, "type_icon_secret_key");

    mVerificationIconTrusted = IconTool.loadIcon(cls, "verify_icon_trusted");
    mVerificationIconOk = IconTool.loadIcon(cls, "verify_icon_ok");
    mVerificationIconFail = IconTool.loadIcon(cls, "verify_icon_fail");

    mOverviewVerificationStatus = new JLabel(mVerificationIconFail);

    // Used where no revocation state applies: after reset, and for self-signed or expired
    // certificates.
    mRevocationIconBlank = new BlankIcon(16);
    mRevocationIconUnchecked = IconTool.loadIcon(cls, "revocation_icon_unchecked");
    mRevocationIconValid = IconTool.loadIcon(cls, "revocation_icon_valid");
    mRevocationIconUnverified = IconTool.loadIcon(cls, "revocation_icon_unverified");
    mRevocationIconRevoked = IconTool.loadIcon(cls, "revocation_icon_revoked");
    mOverviewRevocationStatusIcon = new JLabel(mRevocationIconUnchecked);

    // prepare overview tab UI elements
    mOverviewCertType = newTextField(cursorDefault);
    mOverviewCertStatus = newTextField(cursorDefault);
    mOverviewRevocationStatusText = newTextField(cursorDefault);
    mOverviewSubject = newTextArea(1, 1, null, cursorDefault);
    mOverviewIssuer = newTextArea(1, 1, null, cursorDefault);
    mOverviewValidFrom = newTextField(cursorDefault);
    mOverviewValidTo = newTextField(cursorDefault);

    // Text areas get the text field background and all borders are removed, so the overview fields
    // look like plain labels.
    for (JComponent a_cmpOverviewField : new JComponent[] {
      mOverviewCertType,
      mOverviewCertStatus,
      mOverviewRevocationStatusText,
      mOverviewSubject,
      mOverviewIssuer,
      mOverviewValidFrom,
      mOverviewValidTo,
    }) {
      if (a_cmpOverviewField instanceof JTextArea) {
        a_cmpOverviewField.setBackground(mOverviewCertType.getBackground());
      }
      a_cmpOverviewField.setBorder(null);
    }

    // arrange type, verification status and revocation status rows
    Box boxVerificationRow = Box.createHorizontalBox();
    boxVerificationRow.add(mOverviewVerificationStatus);
    boxVerificationRow.add(Box.createHorizontalStrut((int)dGap));
    boxVerificationRow.add(mOverviewCertStatus);
    boxVerificationRow.add(Box.createHorizontalGlue());
    Box boxRevocationRow = Box.createHorizontalBox();
    boxRevocationRow.add(mOverviewRevocationStatusIcon);
    boxRevocationRow.add(Box.createHorizontalStrut((int)dGap));
    boxRevocationRow.add(mOverviewRevocationStatusText);
    boxRevocationRow.add(Box.createHorizontalGlue());
    Box boxRight = Box.createVerticalBox();
    boxRight.add(mOverviewCertType);
    boxRight.add(Box.createVerticalStrut((int)dGap));
    boxRight.add(boxVerificationRow);
    boxRight.add(Box.createVerticalStrut((int)dGap / 2));
    boxRight.add(boxRevocationRow);
    boxRight.add(Box.createVerticalStrut((int)dGap));
    boxRight.add(Box.createVerticalGlue());

    // add overview tab
    mOverviewType = new JLabel(mTypeIconUnknown);
    mOverviewType.setBorder(new EmptyBorder((int)dGap, (int)dGap, 2 * (int)dGap, (int)dGap));

    JLabel a_lblIssuer = factory.createLabel("overview_issuer", null);
    a_lblIssuer.setBorder(new EmptyBorder((int)dGap, 0, (int)dGap, 0));
    mOverviewIssuer.setBorder(new EmptyBorder((int)dGap, 0, (int)dGap, 0));

    JPanel a_panOverview = factory.createGridPanel(new Component[] {
      mOverviewType,
      factory.createLabel("overview_subject", null),
      a_lblIssuer,
      factory.createLabel("overview_valid_from", null),
      factory.createLabel("overview_valid_to", null),
    }, new Component[] {
      boxRight,
      mOverviewSubject,
      mOverviewIssuer,
      mOverviewValidFrom,
      mOverviewValidTo,
    }, false);
    a_panOverview.setBorder(new EmptyBorder((int)dGap, (int)dGap, (int)dGap, (int)dGap));
    factory.addNamedTab(tabs, a_panOverview, "overview", true);

    // prepare revocation check UI elements
    mCRLURI = newTextField(cursorDefault);
    mCRLBtn = factory.createButton("revocation.btn.crl", cls);
    mCRLBtn.addActionListener(createRevocationListener(Boolean.FALSE));

    mOCSPURI = newTextField(cursorDefault);
    mOCSPBtn = factory.createButton("revocation.btn.ocsp", cls);
    mOCSPBtn.addActionListener(createRevocationListener(Boolean.TRUE));

    mRevocationCheckBtn = factory.createButton("revocation.btn", cls);
    mRevocationCheckBtn.addActionListener(createRevocationListener(null));

    // Appended after the glue, so the automatic check button sits at the right end of the
    // revocation status row.
    boxRevocationRow.add(mRevocationCheckBtn);

    // add revocation tab
    JLabel lblCRL = factory.createLabel("revocation.lbl.crl", null);
    JLabel lblOCSP = factory.createLabel("revocation.lbl.ocsp", null);
    Box boxCRL = Box.createHorizontalBox();
    boxCRL.add(mCRLURI);
    boxCRL.add(Box.createHorizontalStrut((int)dGap));
    boxCRL.add(mCRLBtn);
    Box boxOCSP = Box.createHorizontalBox();
    boxOCSP.add(mOCSPURI);
    boxOCSP.add(Box.createHorizontalStrut((int)dGap));
    boxOCSP.add(mOCSPBtn);

    JPanel a_panRevocationUris = factory.createGridPanel(new Component[] {
      lblCRL,
      lblOCSP,
    }, new Component[] {
      boxCRL,
      boxOCSP,
    }, false);
    a_panRevocationUris.setBorder(new EmptyBorder((int)dGap, (int)dGap, (int)dGap, (int)dGap));

    mRevocationCheckResults = newTextArea(5, 30, fontDefault, cursorDefault);
    JScrollPane a_spRevocationCheckResults = new JScrollPane(mRevocationCheckResults);
    a_spRevocationCheckResults.setBorder(new CompoundBorder( new EmptyBorder((int)dGap, (int)dGap, (int)dGap, (int)dGap),
      a_spRevocationCheckResults.getBorder()));

    mRevocationInfoProviderChain = newCertificateList();
    mRevocationInfoProviderChain.setVisibleRowCount(4);
    Box boxProviderLabel = Box.createHorizontalBox();
    boxProviderLabel.add(factory.createLabel("revocation_info_provider_label", null));
    boxProviderLabel.add(Box.createHorizontalGlue());
    Box boxV = Box.createVerticalBox();
    boxV.add(boxProviderLabel);
    boxV.add(new JScrollPane(mRevocationInfoProviderChain));
    boxV.setBorder(new EmptyBorder(0, (int)dGap, (int)dGap, (int)dGap));

    JPanel panRevocation = new JPanel(new BorderLayout());
    panRevocation.add(a_panRevocationUris, BorderLayout.NORTH);
    panRevocation.add(a_spRevocationCheckResults, BorderLayout.CENTER);
    panRevocation.add(boxV, BorderLayout.SOUTH);
    
    mDetails = newTextArea(5, 30, fontDefault, cursorDefault);
    // Tabs appear in insertion order: details before revocation, although the revocation panel is
    // built first.
    factory.addNamedTab(tabs, mDetails, "details", true);
    factory.addNamedTab(tabs, panRevocation, "revocation", false);

    mChain = newCertificateList();
    factory.addNamedTab(tabs, new JScrollPane(mChain), "chain", true);

    mDump = newTextArea(10, 30, fontDefault, cursorDefault);
    factory.addNamedTab(tabs, mDump, "dump", true);

    mCertPEM = newTextArea(10, 30, fontDefault, cursorDefault);
    factory.addNamedTab(tabs, mCertPEM, "pem.cert", true);

    mKeyPEM = newTextArea(10, 30, fontDefault, cursorDefault);
    factory.addNamedTab(tabs, mKeyPEM, "pem.key", true);

    add(tabs, BorderLayout.CENTER);
    reset();
  }
  
  private JTextField newTextField(Cursor cursor) {
    JTextField result = new JTextField("");
    result.setEditable(false);
    result.setCursor(cursor);
    return result;
  }
  
  private JTextArea newTextArea(int nRows, int nCols, Font font, Cursor cursor) {
    JTextArea result = new JTextArea("", nRows, nCols);
    result.setEditable(false);
    if (font != null) {
      result.setFont(font);
    }
    result.setCursor(cursor);
    return result;
  }

  private JList<Certificate> newCertificateList() {
    final JList<Certificate> list = new JList<Certificate>();
    list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new CertificateListRenderer());
    // A double-click or Enter opens the selected certificate in a nested viewer.
    list.addMouseListener(new MouseDoubleClickedHandlerAdapter() {
      @Override
      public void mouseDoubleClicked() {
        showCertificateDialog(null, list.getSelectedValue());
      }
    });
    list.addKeyListener(new KeyEnterTypedHandlerAdapter() {
      @Override
      public void enterTyped() {
        showCertificateDialog(null, list.getSelectedValue());
      }
    });
    return list;
  }

  private ActionListener createRevocationListener(final Boolean preferOCSP) {
    return new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // A null preference means the automatic button: OCSP is used when its URI is valid,
        // otherwise CRL. The warning is reached only if this button was enabled although neither
        // URI is valid.
        if (preferOCSP != null) {
          startRevocationCheck(preferOCSP.booleanValue());
        }
        else if (isValidUri(mOCSPURI.getText())) {
          startRevocationCheck(true);
        }
        else if (isValidUri(mCRLURI.getText())) {
          startRevocationCheck(false);
        }
        else {
          logger.warn("invalid revocation check button enabling: neither OCSP nor CRL possible");
        }
      }
    };
  }

  /**
   * Opens a nested viewer for a certificate or signer. A null object is ignored, so an empty list
   * selection does nothing. The child gets this panel's date format and store settings, so its
   * verification uses the same stores.
   */
  private void showCertificateDialog(
    Component parent,
    Object objCertificateOrCodeSigner
  ) {
    if (objCertificateOrCodeSigner != null) {
      // Without a parent, this panel is used to find the owning dialog or frame.
      parent = (parent != null) ? parent : this;
      JceCertViewerDialog dlg;
      Dialog parentDialog = ModalDialog.getParentDialogOf(parent);
      if (parentDialog != null) {
        dlg = new JceCertViewerDialog(parentDialog);
      }
      else {
        // fall back to the parent frame
        dlg = new JceCertViewerDialog(ModalDialog.getParentFrameOf(parent));
      }
      JceCertViewerPanel viewpanel = dlg.getViewer();
      viewpanel.setDateFormat(getDateFormat());
      viewpanel.setKeyStoreCerts(mKeyStoreCerts);
      viewpanel.setUseTrustStore(mbUseTrustStore);
      viewpanel.setTrustedCACerts(mTrustedCACerts);
      viewpanel.setTrustStoreType(mTrustStoreType);
      viewpanel.setTrustStoreProvider(mTrustStoreProvider);
      viewpanel.setTrustStorePassword(mTrustStorePassword);
      try {
        if (objCertificateOrCodeSigner instanceof Certificate) {
          viewpanel.updateDisplay(
            new KeyStoreCertInfo((Certificate)objCertificateOrCodeSigner),
            null, null
          );
        }
        else if (objCertificateOrCodeSigner instanceof CodeSigner) {
          viewpanel.setCertificate(((CodeSigner)objCertificateOrCodeSigner).getSignerCertPath());
        }
        else {
          logger.warn("unsupported chain entry class: " + objCertificateOrCodeSigner);
        }
      }
      catch (CertificateException e) {
        logger.warn("unexpected error when accessing chain certificate", e);
      }
      dlg.setVisible(true);
    }
  }

  public final void displayCertDialog(Component parent, Certificate cert) {
    showCertificateDialog(parent, cert);
  }

  public final void displayCertDialog(Component parent, CodeSigner signer) {
    showCertificateDialog(parent, signer);
  }

  /**
   * Update the configuration properties of this viewer.
   * This instance will read the properties "<tt>zPrfx</tt>.DateFormat",
   * "<tt>zPrfx</tt>.GroupChar", "<tt>zPrfx</tt>.TrustStore",
   * "<tt>zPrfx</tt>.TrustStoreType", "<tt>zPrfx</tt>.TrustStoreProvider"
   * and "<tt>zPrfx</tt>.TrustStorePassword" from the specified variable
   * mapper. If any of them are not set, they will be modified with their
   * default values.
   * @param zPrfx The common prefix of the properties to read.
   * See {@link SimpleDateFormat} for possible date format strings.
   * @param mapper The variable mapper to obtain the properties from.
   * Null is allowed if defaults shall be used.
   */
  public void loadSettings(String zPrfx, ReplacementMapper mapper) {
    loadSettings(zPrfx, mapper, true);
  }

  /**
   * Update the configuration properties of this viewer.
   * This instance will read the properties "<tt>zPrfx</tt>.DateFormat",
   * "<tt>zPrfx</tt>.GroupChar" and optionally "<tt>zPrfx</tt>.TrustStore",
   * "<tt>zPrfx</tt>.TrustStoreType", "<tt>zPrfx</tt>.TrustStoreProvider" and
   * "<tt>zPrfx</tt>.TrustStorePassword" from the specified variable
   * mapper. If any of them are not set, they will be modified with their
   * default values.
   * @param zPrfx The common prefix of the properties to read.
   * See {@link SimpleDateFormat} for possible date format strings.
   * @param mapper The variable mapper to obtain the properties from
   * and to modify with default values. Null is allowed if defaults shall be used.
   * @param bLoadTrustStore Whether the truststore shall be re-loaded according to the settings.
   */
  public void loadSettings(String zPrfx, ReplacementMapper mapper, boolean bLoadTrustStore) {
    // prepare defaults
    String zDateFormat = "yyyy-MM-dd HH:mm";
    char nGroupChar = 0;
    String zTrustStore = "${java.home}/lib/security/cacerts";
    String zTrustStoreType = "JKS";
    String zTrustStoreProvider = "";
    Password pwTrustStorePassword = null;

    // load settings if available, otherwise add defaults
    mapper = (mapper != null) ? mapper : new ReplacementMapper();
    if (mapper != null) {
      // date settings
      zDateFormat = mapper.expandVariable(zPrfx + ".DateFormat", zDateFormat, true);
      String zGroupChar = mapper.expandVariable(zPrfx + ".GroupChar", "", true);
      // Only the first character of the setting is used; an empty setting keeps 0.
      nGroupChar = (zGroupChar.length() > 0) ? zGroupChar.charAt(0) : nGroupChar;

      if (bLoadTrustStore) {
        // expand truststore file
        String zTrustStoreKey = zPrfx + ".TrustStore";
        // A missing or empty TrustStore setting is replaced in the mapper by the default path. It
        // is then read back through expandVariable like a configured value.
        String zTrustStoreExisting = (mapper.containsVariable(zTrustStoreKey))
          ? mapper.getVariable(zTrustStoreKey) : null;
        if ((zTrustStoreExisting == null) || (zTrustStoreExisting.length() == 0)) {
          mapper.setVariable(zTrustStoreKey, zTrustStore);
        }
        zTrustStore = mapper.expandVariable(zTrustStoreKey, "");
        zTrustStoreType = mapper.expandVariable(zPrfx + ".TrustStoreType", zTrustStoreType, true);
        zTrustStoreProvider = mapper.expandVariable(zPrfx + ".TrustStoreProvider", zTrustStoreProvider, true);

        String zTrustStorePassword = mapper.expandVariable(zPrfx + ".TrustStorePassword", "", true);
        // An empty password is treated as no password.
        pwTrustStorePassword = (zTrustStorePassword == null) || (zTrustStorePassword.length() == 0) ? null : new Password(zTrustStorePassword.toCharArray());
      }
    }

    // Type, provider and password must be set before the truststore file is loaded, since
    // setTrustedCACertsFileName reads them.
    mnGroupChar = nGroupChar;
    setDateFormat(zDateFormat);
    setTrustStoreType(zTrustStoreType);
    setTrustStoreProvider(zTrustStoreProvider);
    setTrustStorePassword(pwTrustStorePassword);
    if (bLoadTrustStore) {
      setTrustedCACertsFileName(zTrustStore);
    }
  }

  /**
   * Return the current date format.
   */
  public final String getDateFormat() {
    // Null while the default pattern is in use; a nested viewer given this value also uses the
    // default.
    return (mDateFormat == null) ? null : mDateFormat.toPattern();
  }

  /**
   * Set the date format string. If the pattern is null,
   * the default format will be used.
   */
  public final void setDateFormat(String zPattern) {
    // Null selects the built-in default pattern used by formatDate.
    mDateFormat = (zPattern == null) ? null : new SimpleDateFormat(zPattern);
  }

  public final char getGroupChar() {
    return mnGroupChar;
  }
  
  /**
   * Return the keystore containing certificates of the certificate chain.
   */
  public final KeyStore getKeyStoreCerts() {
    return mKeyStoreCerts;
  }

  /**
   * Set the keystore containing certificates of the certificate chain.
   * @param keystCerts The key store
   */
  public final void setKeyStoreCerts(KeyStore keystCerts) {
    mKeyStoreCerts = keystCerts;
  }

  /**
   * Return whether a truststore shall be used for certificate verification.
   */
  public final boolean isUseTrustStore() {
    return mbUseTrustStore;
  }

  /**
   * Set whether a truststore shall be used for certificate verification.
   * @param bUseTrustStore Whether the truststore shall be used.
   */
  public final void setUseTrustStore(boolean bUseTrustStore) {
    mbUseTrustStore = bUseTrustStore;
  }

  /**
   * Return the truststore containing trusted CA certificates.
   */
  public final KeyStore getTrustedCACerts() {
    return mTrustedCACerts;
  }

  /**
   * Set the truststore containing trusted CA certificates.
   * @param trustedCACerts The trusted CA certificates.
   */
  public final void setTrustedCACerts(KeyStore trustedCACerts) {
    mTrustedCACerts = trustedCACerts;
  }

  /**
   * Set the filename of the truststore containing trusted CA certificates.
   * @param zFileName The filename of the trusted CA certificates or null.
   * The file must be of a valid KeyStore format supported by the
   * truststore provider.
   * @see #setTrustStoreProvider
   * @see KeyStore#getDefaultType
   */
  public final void setTrustedCACertsFileName(String zFileName) {
    // The previous truststore is dropped first, so a missing file or any load error leaves no
    // truststore rather than the old one.
    mTrustedCACerts = null;
    if ((zFileName != null) && (zFileName.length() > 0)) {
      File fileTrustedCACerts = new File(zFileName);
      if (fileTrustedCACerts.isFile()) {
        try {
          FileInputStream fisCACerts = new FileInputStream(fileTrustedCACerts);
          try {
            if (logger.isInfoEnabled())
              logger.info("loading list of trusted CA certificates from " + fileTrustedCACerts);
            // A null or empty provider uses the default provider lookup for the type.
            KeyStore keystTrustedCACerts = (
                    (mTrustStoreProvider == null) || (mTrustStoreProvider.length() == 0))
                    ? KeyStore.getInstance(mTrustStoreType)
                    : KeyStore.getInstance(mTrustStoreType, mTrustStoreProvider);
            // Without a configured password, null is passed to load.
            keystTrustedCACerts.load(fisCACerts,
                    (mTrustStorePassword == null) ? null : mTrustStorePassword.getPassword());
            mTrustedCACerts = keystTrustedCACerts;
            mTrustedCACertsFile = fileTrustedCACerts;
          }
          finally {
            // The stream is closed whether or not loading succeeded.
            fisCACerts.close();
          }
        }
        catch (Exception ex) {
          logger.warn("failed to load keystore with trusted CA certificates: " + ex, ex);
        }
      }
      else {
        logger.warn("ignoring inexistent file for trusted CA certificates: " + zFileName);
      }
    }
  }

  /**
   * Return the file name of the truststore for displaying it.
   */
  public final File getTrustedCACertsFile() {
    return mTrustedCACertsFile;
  }

  /**
   * Return the type of the truststore. This is only used if no truststore
   * was specified explicitly via {@link #setTrustedCACerts}.
   */
  public final String getTrustStoreType() {
    return mTrustStoreType;
  }

  /**
   * Set the type of the truststore. This is only used if no truststore
   * was specified explicitly via {@link #setTrustedCACerts}.
   * @param zType The type of the truststore.
   */
  public final void setTrustStoreType(String zType) {
    mTrustStoreType = zType;
  }

  /**
   * Return the provider of the truststore. This is only used if no truststore
   * was specified explicitly via {@link #setTrustedCACerts}.
   */
  public final String getTrustStoreProvider() {
    return mTrustStoreProvider;
  }

  /**
   * Set the provider of the truststore. This is only used if no truststore
   * was specified explicitly via {@link #setTrustedCACerts}.
   * @param zProvider The provider of the truststore.
   */
  public final void setTrustStoreProvider(String zProvider) {
    mTrustStoreProvider = zProvider;
  }

  /**
   * Return the password of the truststore. This is only used if no truststore
   * was specified explicitly via {@link #setTrustedCACerts} and if
   * the truststore is of a password-protected type.
   */
  public final Password getTrustStorePassword() {
    return mTrustStorePassword;
  }

  /**
   * Set the password of the truststore. This is only used if no truststore
   * was specified explicitly via {@link #setTrustedCACerts} and if
   * the truststore is of a password-protected type.
   * @param pwTrustStorePassword The password of the truststore.
   */
  public final void setTrustStorePassword(Password pwTrustStorePassword) {
    mTrustStorePassword = pwTrustStorePassword;
  }

  // -------------------- display updates --------------------

  /**
   * Remove displayed information.
   */
  public void reset() {
    final String sEmpty = "-";

    // remove displayed data
    mRevocationCheckCertInfo = null;
    mRevocationCheckCertVerificationStatus = null;
    mOverviewType.setIcon(mTypeIconUnknown);
    mOverviewCertType.setText(sEmpty);
    mOverviewCertStatus.setText(sEmpty);
    mOverviewVerificationStatus.setIcon(mVerificationIconFail);
    mOverviewRevocationStatusIcon.setIcon(mRevocationIconBlank);
    mOverviewRevocationStatusText.setText("");
    mOverviewSubject.setText(sEmpty);
    mOverviewIssuer.setText(sEmpty);
    mOverviewValidFrom.setText(sEmpty);
    mOverviewValidTo.setText(sEmpty);
    mDetails.setText("");
    mCRLURI.setText("");
    mOCSPURI.setText("");
    mRevocationCheckResults.setText("");
    mRevocationInfoProviderChain.setListData(new Certificate[0]);
    mChain.setListData(new Certificate[0]);
    mDump.setText("");
    mCertPEM.setText("");
    mKeyPEM.setText("");

    // The URI fields are empty after reset, so all revocation buttons end up disabled.
    updateButtons();
  }

  /**
   * Set the specified certificate
   * @param certinfo The certificate to be viewed
   */
  public void setCertificate(KeyStoreCertInfo certinfo)
    throws CertificateException
  {
    updateDisplay(certinfo, null, null);
  }

  /**
   * Set the specified keystore entry
   * @param certinfo The certificate to be viewed
   * @param keyentryinfo The entry which had been loaded from a keystore
   */
  public void setCertificate(KeyStoreCertInfo certinfo, KeyStoreEntryInfo keyentryinfo)
    throws CertificateException
  {
    updateDisplay(certinfo, keyentryinfo, null);
  }

  /**
   * Set the specified certificate path
   * @param certPath The certificate path to be viewed
   */
  public void setCertificate(CertPath certPath)
    throws CertificateException
  {
    // The first certificate of the path is displayed and the rest become the chain. For example, a
    // path of 3 certificates shows certificate 0 and lists certificates 1 and 2, while a null or
    // empty path resets the view.
    List<? extends Certificate> chain = (certPath == null) ? null : certPath.getCertificates();
    int nLen = (chain == null) ? 0 : chain.size();
    Certificate certToDisplay = (nLen > 0) ? chain.get(0) : null;
    int nChainLen = (nLen > 0) ? (nLen - 1) : 0;
    Certificate[] astChain = new Certificate[nChainLen];
    for (int i = 0; i < nChainLen; i++) {
      astChain[i] = chain.get(i+1);
    }
    updateDisplay((certToDisplay == null) ? null : new KeyStoreCertInfo(certToDisplay), null, astChain);
  }

  /**
   * Set the specified certificate and chain
   * @param certinfo The certificate to be viewed
   * @param chain The chain of the certificate
   */
  public void setCertificate(KeyStoreCertInfo certinfo, Certificate[] chain)
    throws CertificateException
  {
    updateDisplay(certinfo, null, chain);
  }

  /**
   * Update the GUI with the specified certificate(s). This displays a certificate
   * in the GUI of this viewer. Arguments must not be null unless this function
   * resets the display.
   * @param certinfo The certificate to be viewed
   * @param keyentryinfo The entry which had been loaded from a keystore
   * @param chain The chain to be displayed if no keystore entry is given
   */
  private void updateDisplay(
    final KeyStoreCertInfo certinfo,
    final KeyStoreEntryInfo keyentryinfo,
    Certificate[] chain
  ) throws CertificateException {

    // handle empty case
    if ((certinfo == null) && (keyentryinfo == null)) {
      reset();
      return;
    }

    // extract display objects into local variables
    KeyStoreKeyInfo partsecret = (keyentryinfo != null) ? keyentryinfo.getUnlockedKeyInfo() : null;
    if (keyentryinfo != null) {
      try {
        mOverviewType.setIcon((keyentryinfo.isPrivateKeyEntry()) ? mTypeIconKeyPair
                            : (keyentryinfo.isTrustedCertificateEntry()) ? mTypeIconCertificate
                            : (keyentryinfo.isSecretKeyEntry()) ? mTypeIconSecretKey
                            : mTypeIconUnknown);
      }
      catch (KeyStoreException e) {
        mOverviewType.setIcon(mTypeIconUnknown);
      }
    }
    else {
      mOverviewType.setIcon((certinfo != null) ? mTypeIconCertificate : mTypeIconUnknown);
    }
    final Certificate certToDisplay = (certinfo == null) ? null : certinfo.getCertificate();
    final X509Certificate x509CertToDisplay = (certinfo == null) ? null : certinfo.getX509Certificate();
    final Key keyToDisplay = (partsecret != null) ? partsecret.getKey()
                              : (certToDisplay != null) ? certToDisplay.getPublicKey() : null;
    final URI crlURI = (certinfo == null) ? null : certinfo.getCRLDistributionPoint();
    final URI ocspURI = (certinfo == null) ? null : certinfo.getOCSPResponderLocation();
    final URI caIssuersURI = (certinfo == null) ? null : certinfo.getCAIssuersLocation();

    // The truststore is passed to verification only when its use is enabled; otherwise null is
    // passed.
    final KeyStore keystTrustedCACerts = (mbUseTrustStore) ? mTrustedCACerts : null;

    // verify certificate
    final CertificateVerificationStatus cvsCertVerificationStatus =
            CertificateVerificationTool.getCertificateVerificationStatus(
              certinfo, mKeyStoreCerts, keystTrustedCACerts);

    // update dialog components
    mRevocationCheckCertVerificationStatus = cvsCertVerificationStatus;
    // Revocation state follows the given certificate, or else the certificate of the keystore
    // entry. A KeyStoreException leaves it null, which shows the unchecked state.
    mRevocationCheckCertInfo = (certinfo != null) ? certinfo : null;
    if ((mRevocationCheckCertInfo == null) && (keyentryinfo != null))
      try { mRevocationCheckCertInfo = keyentryinfo.getCertInfo(); } catch (KeyStoreException e) { }
    mCRLURI.setText((crlURI != null) ? crlURI.toString() : "");
    mOCSPURI.setText((ocspURI != null) ? ocspURI.toString() : "");
    // updateButtons reads the verification status and the URI fields set just above, so this order
    // must be kept.
    updateButtons();
    updateRevocationDisplay(mRevocationCheckCertInfo);

    StringBuilder sbDetails = new StringBuilder();
    StringBuilder sbDump = new StringBuilder();
    StringBuilder sbCertPEM = new StringBuilder();
    StringBuilder sbKeyPEM = new StringBuilder();

    if (keyToDisplay != null) {
      sbDump.append("========================================\nKey:\n");
      sbDump.append(keyToDisplay.toString());
      sbDump.append("\n");

      sbKeyPEM.append(CertificateInspectionTool.formatPEM(keyToDisplay));
    }

    if (certToDisplay != null) {
      sbDump.append("========================================\nCertificate:\n");
      sbDump.append(certToDisplay.toString());
      sbDump.append("\n");
      
      sbCertPEM.append(CertificateInspectionTool.formatPEM(certToDisplay));
    }
    
    if (keyentryinfo != null) {
      try {
        // Element 0 of the entry chain is the entry's own certificate and is skipped. For example,
        // 3 elements give a chain list of 2. Any chain argument is replaced here.
        KeyStoreCertInfo[] piChain = keyentryinfo.getChainInfo();
        if ((piChain != null) && (piChain.length > 1)) {
          sbDump.append("========================================\nChain:\n");
          chain = new Certificate[piChain.length - 1];
          for (int i = 1; i < piChain.length; i++) {
            Certificate certChain = piChain[i].getCertificate();
            chain[i - 1] = certChain;
            sbDump.append(certChain.toString());
            sbDump.append("\n----------------------------------------\n");
          }
          mChain.setListData(chain);
        }
        else {
          mChain.setListData(new Certificate[0]);
        }
      } catch (KeyStoreException e) {
        mChain.setListData(new Certificate[0]);
      }
    }
    else if ((chain != null) && (chain.length > 0)) {
      sbDump.append("========================================\nChain:\n");
      Certificate[] astChain = new Certificate[chain.length];
      for (int i = 0; i < chain.length; i++) {
        Certificate certChain = chain[i];
        astChain[i] = certChain;
        sbDump.append(certChain.toString());
        sbDump.append("\n----------------------------------------\n");
      }
      mChain.setListData(astChain);
    }
    else {
      mChain.setListData(new Certificate[0]);
    }

    String zCertDesc = (certinfo != null)
                ? CertificateInspectionTool.getCertificateDescription(certinfo)
                : CertificateInspectionTool.getKeyDescription(keyToDisplay);

    // An entry without an unlocked key counts as TRUSTED, and one with an unlocked key as
    // VERIFIED. This status only feeds the overview icon and the overall status.
    CertificateVerificationStatus cvsKeyVerificationStatus = (partsecret == null)
            ? CertificateVerificationStatus.TRUSTED : CertificateVerificationStatus.VERIFIED;

    // keyentryinfo is dereferenced only when partsecret is non-null, which implies keyentryinfo is
    // non-null. The "weak" wording is used when the key password equals the keystore password.
    String zKeyDesc = localize((partsecret == null)
                      ? "secret_key_status_ok"
                      : (keyentryinfo.isKeyPasswordEqualToKeyStorePassword())
                        ? "secret_key_status_weak"
                        : "secret_key_status_unlocked");

    // Only for INVALID is verification run a second time, with the same stores, to obtain the
    // specific reason. Every other status maps to a fixed message.
    String zStatus = (cvsCertVerificationStatus == CertificateVerificationStatus.INVALID)
                      ? CertificateVerificationTool.getCertificateVerificationStatusMessage(
                              certinfo, mKeyStoreCerts, keystTrustedCACerts)
                      : CertificateVerificationTool.getCertificateVerificationStatusMessage(
                              cvsCertVerificationStatus);

    // With a certificate, the overall status starts as the certificate status; for a key-only
    // entry it starts as the key status.
    CertificateVerificationStatus cvsOverallVerificationStatus = (certinfo != null)
            ? cvsCertVerificationStatus : cvsKeyVerificationStatus;
    if (cvsOverallVerificationStatus == CertificateVerificationStatus.TRUSTED) {
      // A trusted certificate whose entry has an unlocked key is shown as VERIFIED rather than
      // TRUSTED.
      if (   (cvsCertVerificationStatus == CertificateVerificationStatus.TRUSTED)
          && (cvsKeyVerificationStatus != CertificateVerificationStatus.TRUSTED))
        cvsOverallVerificationStatus = CertificateVerificationStatus.VERIFIED;
      else if ((certinfo != null)
               && (cvsCertVerificationStatus != CertificateVerificationStatus.TRUSTED)
               && (cvsKeyVerificationStatus == CertificateVerificationStatus.TRUSTED))
        cvsOverallVerificationStatus = cvsCertVerificationStatus;
    }

    // With both a certificate and an entry this reads "status, key description". With a
    // certificate only it is the status; with a key only it is the key description.
    String zStatusOverview = ((certinfo != null && keyentryinfo != null))
            ? zStatus + ", " + zKeyDesc
            : (certinfo != null) ? zStatus : zKeyDesc;
    mOverviewCertType.setText(zCertDesc);
    mOverviewVerificationStatus.setIcon((cvsOverallVerificationStatus == CertificateVerificationStatus.TRUSTED)
      ? mVerificationIconTrusted
      : (cvsOverallVerificationStatus == CertificateVerificationStatus.VERIFIED) ? mVerificationIconOk
      : mVerificationIconFail);
    mOverviewCertStatus.setText(zStatusOverview);

    if (x509CertToDisplay != null) {
      final String sEmpty = "-";
      String zSubjectFull = x509CertToDisplay.getSubjectDN().getName();
      String zIssuerFull = x509CertToDisplay.getIssuerDN().getName();
      String zValidFrom = formatDate(x509CertToDisplay.getNotBefore());
      String zValidTo = formatDate(x509CertToDisplay.getNotAfter());
      String zBreaker = "\n- ";

      String zSigAlgName = x509CertToDisplay.getSigAlgName();

      String zSubjectCompact = CertificateInspectionTool.getCompactDN(zSubjectFull);
      String zSubjectSplit = CertificateInspectionTool.getFullDN(zSubjectFull, zBreaker, " = ");
      StringBuilder sbSubject = new StringBuilder(zSubjectCompact);
      StringBuilder sbSubjectDetails = new StringBuilder(zSubjectSplit);
      String zAltNames = CertificateInspectionTool.formatAltNames(x509CertToDisplay.getSubjectAlternativeNames(), zBreaker);
      if (zAltNames != null) {
        sbSubject.append(zBreaker);
        sbSubject.append(zAltNames);
        sbSubjectDetails.append(zBreaker);
        sbSubjectDetails.append(zAltNames);
      }

      String zIssuerCompact = CertificateInspectionTool.getCompactDN(zIssuerFull);
      String zIssuerSplit = CertificateInspectionTool.getFullDN(zIssuerFull, zBreaker, " = ");
      StringBuilder sbIssuer = new StringBuilder(zIssuerCompact);
      StringBuilder sbIssuerDetails = new StringBuilder(zIssuerSplit);
      zAltNames = CertificateInspectionTool.formatAltNames(x509CertToDisplay.getIssuerAlternativeNames(), zBreaker);
      if (zAltNames != null) {
        sbIssuer.append(zBreaker);
        sbIssuer.append(zAltNames);
        sbIssuerDetails.append(zBreaker);
        sbIssuerDetails.append(zAltNames);
      }

      mOverviewSubject.setText(sbSubject.toString());
      mOverviewIssuer.setText(sbIssuer.toString());
      mOverviewValidFrom.setText(zValidFrom);
      mOverviewValidTo.setText(zValidTo);

      String zKeyUsage = CertificateInspectionTool.formatKeyUsage(x509CertToDisplay);
      String zExtendedKeyUsage = CertificateInspectionTool.formatExtendedKeyUsage(x509CertToDisplay);
      String zCertPolicies = CertificateInspectionTool.formatCertificatePolicies(x509CertToDisplay);
      
      byte[] abEncodedCertificate = certToDisplay.getEncoded();
      byte[] abHash = SecureHashTool.hashSHA256(abEncodedCertificate);
      // The SHA-256 hash is 32 bytes. It is shown as two fingerprint lines of 16 bytes each, at
      // offsets 0 and 16.
      int fp0ofs = 0;
      int fp0len = abHash.length / 2;
      int fp1ofs = abHash.length / 2;
      int fp1len = abHash.length / 2;
      String zFingerprint0 = SecureHashTool.formatAsFingerprint(abHash, fp0ofs, fp0len);
      String zFingerprint1 = SecureHashTool.formatAsFingerprint(abHash, fp1ofs, fp1len);

      BigInteger bidSerial = x509CertToDisplay.getSerialNumber();
      // Non-negative serials print as plain hex without leading zeros, so 255 gives "ff". Negative
      // ones would get a minus sign from toString(16), so their two's-complement bytes are
      // hex-encoded instead.
      String zSerialHex = (bidSerial.signum() != -1) ? bidSerial.toString(16) : HexTool.encode(bidSerial.toByteArray());
      String zSerialDec = bidSerial.toString(10);

      // The arguments are positional and must stay in the order the "x509_cert_details" message
      // expects; inserting one shifts every later field.
      sbDetails.append(localize("x509_cert_details",
        new Object[] {
          zCertDesc,
          CertificateInspectionTool.formatBasicConstraints(x509CertToDisplay),
          zSerialHex,
          zSerialDec,
          sbSubjectDetails.toString(),
          sbIssuerDetails.toString(),
          zValidFrom,
          zValidTo,
          (zKeyUsage != null) ? zKeyUsage : sEmpty,
          (zExtendedKeyUsage != null) ? zExtendedKeyUsage : sEmpty,
          (crlURI != null) ? crlURI.toString() : sEmpty,
          (ocspURI != null) ? ocspURI.toString() : sEmpty,
          SecureHashTool.getFingerprintMD5(abEncodedCertificate),
          SecureHashTool.getFingerprintSHA1(abEncodedCertificate),
          zSigAlgName,
          (caIssuersURI != null) ? caIssuersURI.toString() : "N/A",
          zFingerprint0,
          zFingerprint1,
          (zCertPolicies != null) ? zCertPolicies : sEmpty,
        }));
    }
    else {
      // Non-X.509 certificates and key-only entries show a placeholder in the overview fields.
      String zNA = localize("no_x509_cert");
      mOverviewSubject.setText(zNA);
      mOverviewIssuer.setText(zNA);
      mOverviewValidFrom.setText(zNA);
      mOverviewValidTo.setText(zNA);
      if (certinfo != null) {
        sbDetails.append(localize("no_x509_cert_details", zCertDesc));
      }
      else {
        sbDetails.append(zCertDesc);
      }
    }

    mDetails.setText(sbDetails.toString());
    mDump.setText(sbDump.toString());
    mCertPEM.setText(sbCertPEM.toString());
    mKeyPEM.setText(sbKeyPEM.toString());

    // After setText the caret may sit at the end of the text, which scrolls long values. Resetting
    // it shows each field from its start.
    mOverviewCertType.setCaretPosition(0);
    mOverviewCertStatus.setCaretPosition(0);
    mOverviewSubject.setCaretPosition(0);
    mOverviewIssuer.setCaretPosition(0);
    mOverviewValidFrom.setCaretPosition(0);
    mOverviewValidTo.setCaretPosition(0);
    mCRLURI.setCaretPosition(0);
    mOCSPURI.setCaretPosition(0);
    mDetails.setCaretPosition(0);
    mDump.setCaretPosition(0);
    mCertPEM.setCaretPosition(0);
    mKeyPEM.setCaretPosition(0);
  }

  private void updateButtons() {
    // The revocation buttons stay disabled while a check is pending and for expired certificates.
    // CRL and OCSP availability is taken from the URI text fields, so those must be filled before
    // this is called.
    boolean bEnable = (mPendingRevocationCheckMechanism == null)
            && (mRevocationCheckCertVerificationStatus != CertificateVerificationStatus.EXPIRED);
    boolean bEnableCRL = isValidUri(mCRLURI.getText());
    boolean bEnableOCSP = isValidUri(mOCSPURI.getText());
    mCRLBtn.setEnabled(bEnable && bEnableCRL);
    mOCSPBtn.setEnabled(bEnable && bEnableOCSP);
    mRevocationCheckBtn.setEnabled(bEnable && (bEnableCRL || bEnableOCSP));
  }

  /**
   * Accepts any non-empty string the URI parser takes, including relative references. Null and
   * empty strings give false.
   */
  private boolean isValidUri(String zURI) {
    if ((zURI != null) && (zURI.length() > 0)) {
      try {
        new URI(zURI);
        return true;
      }
      catch (Exception e) {
        return false;
      }
    }
    else {
      return false;
    }
  }

  /**
   * Without a certificate, the revocation area shows the unchecked state and clears the results
   * and provider list.
   */
  private void updateRevocationDisplay(KeyStoreCertInfo certinfo) {
    if (certinfo == null) {
      mOverviewRevocationStatusIcon.setIcon(mRevocationIconUnchecked);
      mOverviewRevocationStatusText.setText("-");
      mRevocationCheckResults.setText("");
      mRevocationInfoProviderChain.setListData(new Certificate[0]);
      return;
    }

    // The in-progress text is shown only while a check runs, and only for the certificate it runs
    // for. Other certificates show their stored state.
    if (    (mPendingRevocationCheckMechanism != null)
         && (certinfo == mPendingRevocationCheckCertInfo)) {
      mOverviewRevocationStatusIcon.setIcon(mRevocationIconUnchecked);
      mOverviewRevocationStatusText.setText(localize(
              "overview.revocation.UNCHECKED.in_progress", mPendingRevocationCheckMechanism));
      mRevocationCheckResults.setText(localize(
              "revocation.UNCHECKED.in_progress", mPendingRevocationCheckMechanism));
      mRevocationCheckResults.setCaretPosition(0);
      mRevocationInfoProviderChain.setListData(new Certificate[0]);
      return;
    }

    CertificateRevocationInfo revo_info = certinfo.getRevocationInfo();
    CertificateRevocationStatus rs = revo_info.getStatus();
    StringBuilder sbResults = new StringBuilder();
    if (rs == CertificateRevocationStatus.UNCHECKED) {
      boolean bCertAlreadyInvalid = (mRevocationCheckCertVerificationStatus
              == CertificateVerificationStatus.EXPIRED);
      Icon iconUnchecked = mRevocationIconUnchecked;
      // Precedence is: self-signed certificates need no check, and expired ones make a check
      // pointless. Otherwise the wording depends on whether a CRL or OCSP location exists. The
      // chosen suffix selects both the long message key and the overview message key.
      String zKey = (certinfo.isSelfSignedX509Certificate())
              ? "not_applicable"
              : (bCertAlreadyInvalid)
                ? "check_pointless"
                : ((certinfo.getCRLDistributionPoint() != null)
                  || (certinfo.getOCSPResponderLocation() != null))
                  ? "not_yet_checked"
                  : "check_impossible";
      // Self-signed and expired certificates get the blank icon instead of the unchecked one,
      // since no check applies to them.
      if (certinfo.isSelfSignedX509Certificate()) iconUnchecked = mRevocationIconBlank;
      if (bCertAlreadyInvalid) iconUnchecked = mRevocationIconBlank;

      sbResults.append(localize("revocation.UNCHECKED." + zKey));
      mOverviewRevocationStatusText.setText(localize("overview.revocation.UNCHECKED." + zKey));
      mOverviewRevocationStatusIcon.setIcon(iconUnchecked);

      mRevocationInfoProviderChain.setListData(new Certificate[0]);
    }
    else {
      // Message keys are built from the enum names of status and mechanism, so every constant
      // needs an entry in the message resources.
      String zRevoTranslated = localize("revocation_status." + rs);
      sbResults.append(localize("revocation_info", localize("revocation_mechanism." + revo_info.getMechanism()), formatDate(revo_info.getCheckTime()), zRevoTranslated));
      mOverviewRevocationStatusText.setText(revo_info.getMechanism().toString() + ": " + zRevoTranslated);

      if (rs == CertificateRevocationStatus.REVOKED) {
        if (revo_info.getRevocationDate() != null) {
          sbResults.append(localize("revoked_at", formatDate(revo_info.getRevocationDate())));
        }
        if (revo_info.getRevocationReason() != null) {
          sbResults.append(localize("revoked_due", revo_info.getRevocationReason()));
        }
        mOverviewRevocationStatusIcon.setIcon(mRevocationIconRevoked);
      }
      else {
        mOverviewRevocationStatusIcon.setIcon((rs == CertificateRevocationStatus.VALID) ? mRevocationIconValid : mRevocationIconUnverified);
      }

      if (   (revo_info.getRevocationInfoProviderDN() != null)
          || (revo_info.getRevocationInfoProviderCert() != null)) {
        // The provider DN is preferred. The provider certificate's subject is used only when no DN
        // was reported.
        X500Principal prvDN = (revo_info.getRevocationInfoProviderDN() != null)
            ? revo_info.getRevocationInfoProviderDN()
            : revo_info.getRevocationInfoProviderCert().getSubjectX500Principal();
        sbResults.append("\n");
        sbResults.append(localize("revocation_info_by",
                CertificateInspectionTool.getCompactDN(prvDN.getName("RFC1779"))));
      }
      if (revo_info.getRevocationInfoTimestamp() != null) {
        sbResults.append("\n");
        sbResults.append(localize("revocation_info_from",
                formatDate(revo_info.getRevocationInfoTimestamp())));
        // The next update date is shown only together with the info timestamp.
        if (revo_info.getNextRevocationInfoUpdate() != null) {
          sbResults.append(localize("revocation_info_update",
                  formatDate(revo_info.getNextRevocationInfoUpdate())));
        }
      }

      if (revo_info.getProblemMessages().size() > 0) {
        sbResults.append("\n");
        sbResults.append(localize("revocation_problems"));
        for (String zProblemMessage : revo_info.getProblemMessages()) {
          // Messages starting with a space are continuation lines and are indented by two spaces.
          // All others start a new "- " bullet.
          if (zProblemMessage.startsWith(" ")) sbResults.append("  ");
          else sbResults.append("- ");
          sbResults.append(zProblemMessage);
          sbResults.append("\n");
        }
      }

      if (revo_info.getRevocationInfoProviderCert() != null) {
        mRevocationInfoProviderChain.setListData(new Certificate[] { revo_info.getRevocationInfoProviderCert() });
      }
      else {
        mRevocationInfoProviderChain.setListData(new Certificate[0]);
      }
    }
    mRevocationCheckResults.setText(sbResults.toString());
    mRevocationCheckResults.setCaretPosition(0);
  }

  private void startRevocationCheck(boolean bOCSP) {
    // Only one check may run per panel at a time. Further clicks while one is pending are ignored,
    // and updateButtons also disables the buttons in this state.
    if (mPendingRevocationCheckMechanism != null) return;
    mPendingRevocationCheckMechanism = (bOCSP)
            ? CertificateRevocationMechanism.OCSP
            : CertificateRevocationMechanism.CRL;
    // Recording the certificate makes updateRevocationDisplay show the in-progress text for this
    // certificate only.
    mPendingRevocationCheckCertInfo = mRevocationCheckCertInfo;
    updateButtons();
    updateRevocationDisplay(mRevocationCheckCertInfo);

    // The thread works on the certificate shown when the check started, even if the display
    // switches to another certificate before the check ends.
    final KeyStoreCertInfo checkedCertInfo = mRevocationCheckCertInfo;
    Thread thrRevoCheck = new Thread(new Runnable() {
      public void run() {
        runRevocationCheck(checkedCertInfo, bOCSP);
      }
    });
    logger.info("starting revocation check thread");
    thrRevoCheck.setName("BZ-CertificateRevocationCheck");
    thrRevoCheck.start();
  }

  /**
   * Runs on the revocation check thread, not on the Swing event thread. The truststore setting is
   * read when the thread runs, not when the button was clicked.
   */
  private void runRevocationCheck(KeyStoreCertInfo certinfo, boolean bOCSP) {
    logger.info("revocation check thread begin");

    final KeyStore keystTrustedCACerts = (mbUseTrustStore) ? mTrustedCACerts : null;

    CertificateRevocationInfo rinfoCheck = null;
    // Any Throwable is turned into an UNVERIFIED result with mechanism OTHER and the stack trace
    // as a problem message, so every check ends with a result to show.
    try {
      // run time consuming revocation check for SwingUtilities.invokeLater
      rinfoCheck = (bOCSP)
              ? CertificateRevocationCheckTool.checkOCSP(
                    certinfo.getCertificate(), certinfo.getOCSPResponderLocation(),
                    keystTrustedCACerts, mKeyStoreCerts)
              : CertificateRevocationCheckTool.checkCRL(
                                certinfo.getCertificate(), certinfo.getCRLDistributionPoint(),
                                getCrlCache(),
                                keystTrustedCACerts, mKeyStoreCerts);
    }
    catch (Throwable t) {
      rinfoCheck = new CertificateRevocationInfo(
                CertificateRevocationMechanism.OTHER,
                CertificateRevocationStatus.UNVERIFIED);
      rinfoCheck.getProblemMessages().add(ExceptionTool.getStackTraceOf(t));
    }
    finally {
      // The result is always handed back from this finally block, even after a failure. Otherwise
      // the pending mechanism would never be cleared and the revocation buttons would stay
      // disabled for good.
      final CertificateRevocationInfo rinfoResult = rinfoCheck;
      // The result is applied on the event dispatch thread because it updates Swing components and
      // the pending-check fields.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          onRevocationChecked(certinfo, rinfoResult);
        }
      });
      logger.info("revocation check thread end");
    }
  }

  /**
   * Runs on the event dispatch thread. The result is stored in the revocation info of the
   * certificate that was checked, whichever certificate is shown now, so it appears when that
   * certificate is displayed again.
   */
  private void onRevocationChecked(KeyStoreCertInfo certinfo,
    CertificateRevocationInfo rinfoCheckResult
  ) {
    logger.info("received revocation check result");
    CertificateRevocationInfo rinfo = certinfo.getRevocationInfo();
    // A null result leaves the stored revocation info unchanged but still ends the pending state.
    if (rinfoCheckResult != null) rinfo.assign(rinfoCheckResult);
    mPendingRevocationCheckMechanism = null;
    mPendingRevocationCheckCertInfo = null;
    // This is an identity comparison. Only the exact KeyStoreCertInfo object that was checked is
    // redrawn; an equal certificate loaded again as a new object is not.
    if (mRevocationCheckCertInfo == certinfo) {
      updateRevocationDisplay(mRevocationCheckCertInfo);
    }
    else {
      if (logger.isInfoEnabled()) logger.info("stored revocation check result but not displaying it: certificate has changed");
    }
    updateButtons();
  }

  /**
   * Created on first use and shared by all CRL checks of this panel. It is synchronized because
   * those checks run on background threads.
   */
  private Map<URI, CRL> getCrlCache() {
    if (mCRLCache == null) {
      mCRLCache = Collections.synchronizedMap(new HashMap<URI, CRL>());
    }
    return mCRLCache;
  }

  private static String localize(String zMessageTextKey, Object... values) {
    return new Message(JceCertViewerPanel.class, zMessageTextKey)
            .format(values);
  }

  /**
   * Falls back to the default pattern when no date format is set. The date must not be null; shown
   * callers check nullable dates first.
   */
  final String formatDate(Date date) {
    return (mDateFormat != null) ? mDateFormat.format(date)
            : DateTool.format("yyyy-MM-dd HH:mm", date);
  }

  /**
   * Render certificate entries of JLists.
   */
  private static final class CertificateListRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 7907209593627036558L;
    public CertificateListRenderer() {
    }
    
    @Override
    public Component getListCellRendererComponent(
      JList list, Object value,
      int index, boolean isSelected, boolean cellHasFocus
    ) {
      // The superclass sets colors and a default text. The text is then replaced by a compact
      // subject or a description; unsupported values keep the default text.
      Component cmpBase = super.getListCellRendererComponent(list,
              value, index, isSelected, cellHasFocus);

      if (value instanceof X509Certificate) {
        String zSubjectFull = ((X509Certificate)value).getSubjectDN().getName();
        setText(CertificateInspectionTool.getCompactDN(zSubjectFull));
      }
      else if (value instanceof Certificate) {
        setText(CertificateInspectionTool.getCertificateDescription(((Certificate)value)));
      }
      else {
        logger.warn("unsupported list entry class: " + value);
      }
      
      return cmpBase;
    }
  }
}
