package net.brirodor.security.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import net.brirodor.asn.support.AsnOIDFormatter;
import net.brirodor.asn.support.AsnOIDFormatterImpl;
import net.brirodor.asn.support.AsnTool;
import net.brirodor.asn.value.AsnObjectIdentifier;
import net.brirodor.gui.widget.ComponentFactory;
import net.brirodor.security.AlternativeName;
import net.brirodor.security.CertificateInspectionTool;
import net.brirodor.security.Extension;
import net.brirodor.security.PKCS10CertificateRequest;
import net.brirodor.util.BooleanFormat;
import net.brirodor.util.DateTool;
import net.brirodor.util.ExceptionTool;
import net.brirodor.util.Logger;
import net.brirodor.util.ReplacementMapper;
import net.brirodor.util.StringList;
import net.brirodor.util.TextFileData;
import net.brirodor.util.lang.Message;

/**
 * A panel to display PKCS#10 certificate requests.
 */
public class PKCS10ViewerPanel extends JPanel {

	private static final Logger log = Logger.getLogger(PKCS10ViewerPanel.class);
	private static final long serialVersionUID = 6831075173225225413L;

	// instance fields --------------------------------------------------------

	/**
	 * The date format to be used.
	 */
	private SimpleDateFormat mDateFormat;

	/**
	 * The attached OidFormatter instance for OID to human readable text transformations.
	 */
	private AsnOIDFormatterImpl mOidFormat;

	// widgets ----------------------------------------------------------------

	/**
	 * The details tab.
	 */
	private final JTextArea mDetails;

	/**
	 * The dump tab.
	 */
	private final JTextArea mDump;

	/**
	 * The PEM tab.
	 */
	private final JTextArea mPEM;

	// construction -----------------------------------------------------------

	/**
	 * Constructs a new instance of this class.
	 */
	public PKCS10ViewerPanel() {
		setLayout(new BorderLayout());
		ComponentFactory cf = new ComponentFactory(PKCS10ViewerPanel.class, this);

		// the tabs
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		cf.registerComponent(tabs);

		// common values
		Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
		Font font = Font.decode("Monospaced-PLAIN-12");

		// details tab
		mDetails = createTextArea(5, 30, font, cursor);
		cf.addNamedTab(tabs, mDetails, "details", true);

		// raw tab
		mDump = createTextArea(10, 30, font, cursor);
		cf.addNamedTab(tabs, mDump, "dump", true);

		// PEM tab
		mPEM = createTextArea(10, 30, font, cursor);
		cf.addNamedTab(tabs, mPEM, "pem", true);

		// finalize
		add(tabs, BorderLayout.CENTER);
	}

	/**
	 * Creates a read only text area.
	 * 
	 * @param rows    the number of rows.
	 * @param columns the number of columns.
	 * @param font    the font to be used.
	 * @param cursor  the cursor to be used.
	 * @return The created instance.
	 */
	private JTextArea createTextArea(final int rows, final int columns, final Font font, final Cursor cursor) {
		JTextArea result = new JTextArea("", rows, columns);
		result.setEditable(false);
		// A null font keeps the text area's default font.
		if (font != null) {
			result.setFont(font);
		}
		result.setCursor(cursor);
		return result;
	}

	// PKCS10ViewerPanel implementation ---------------------------------------

	/**
	 * Loads the settings for this panel.
	 * 
	 * @param key    a key prefix to lookup properties.
	 * @param mapper a mapper instance to resolve the properties. If this
	 *               value is null, default values are used instead.
	 */
	public void loadSettings(final String key, final ReplacementMapper mapper) {
		// Default pattern, used unless the mapper supplies "<key>.DateFormat".
		String format = "yyyy-MM-dd HH:mm";
		if (mapper != null) {
			format = mapper.expandVariable(key + ".DateFormat", format, true);
		}
		setDateFormat(format);
	}

	/**
	 * Resets all components to the empty state.
	 */
	public void reset() {
		mDetails.setText("");
		mDump.setText("");
		mPEM.setText("");
	}

	/**
	 * Sets the PKCS10CertificateRequest to be displayed.
	 * 
	 * @param request the PKCS10CertificateRequest to be displayed.
	 */
	public final void setRequest(final PKCS10CertificateRequest request) {
		// A null request clears all three tabs instead of showing stale content.
		if (request == null) {
			reset();
		} else {
			StringBuilder details = new StringBuilder();
			StringBuilder dump = new StringBuilder();
			StringBuilder pem = new StringBuilder();

			if (request.isWellFormed()) {
				boolean signValid = false;
				String signException = null;

				// A failed verification must not abort the display, so the exception text is kept
				// as the reason shown in the details.
				try {
					signValid = request.verify();
				} catch (Exception e) {
					signException = ExceptionTool.getMessageOf(e);
				}

				// Three outcomes: valid; invalid with the caught exception's message; or invalid
				// with no reason when verify returned false without throwing.
				String signResult = signValid ? formatMessage("signature_valid") : signException == null ? formatMessage("signature_invalid_no_reason") : formatMessage("signature_invalid", signException);

				String pubKey = null;
				// An unreadable public key is reported inline so the rest of the details still
				// render.
				try {
					pubKey = CertificateInspectionTool.getKeyDescription(request.createPublicKey());
				} catch (Exception e) {
					pubKey = formatMessage("inaccessible_public_key", ExceptionTool.getMessageOf(e));
				}

				details.append(formatMessage("details", request.getVersion(), pubKey, signResult, formatOid(request.getSignatureAlgorithmOID()), request.getSubject().toString()));

				String challengePassword = request.getChallengePassword();
				if (challengePassword != null) {
					details.append(formatMessage("challenge_password", challengePassword));
				}

				if (request.hasCustomExtensions()) {
					details.append(formatMessage("extensions"));
					AsnOIDFormatter oidFormat = getOidFormat();
					Message extensionTemplate = loadMessage("extension_entry");
					// Formatting the pad message with an empty argument yields the prefix put
					// before each continuation line of an extension value.
					String extensionNewline = loadMessage("extension_entry_pad").format(new Object[] { "" });
					BooleanFormat criticalTag = new BooleanFormat();
					criticalTag.setLocalized(true);
					criticalTag.setFormatType(2);
					criticalTag.setFormatStyle(2);

					for (Iterator<Extension> itExt = request.getCustomExtensions().iterator(); itExt.hasNext();) {
						Extension ext = itExt.next();
						String oid = ext.getOID();
						StringBuilder extValue = new StringBuilder();
						// subject alternative name extension
						if ("2.5.29.17".equals(oid)) {
							AlternativeName altName = request.getAlternativeName();
							if (altName != null) {
								extValue.append(altName.format(loadMessage("subject_alt_name"), extensionNewline));
							} else {
								log.warn("could not parse AlternativeName");
							}
						}
						// Falls back to the raw ASN.1 dump when the extension is not the
						// alternative name, or when that name could not be parsed.
						if (extValue.length() == 0) {
							extValue.append(formatAsn(ext.getValue(), extensionNewline));
						}

						// The formatter is shared, so the display flag is set right before each
						// call. Java evaluates arguments left to right: the short name comes
						// first, then the numbered form. The flag is left at true afterwards.
						details.append(extensionTemplate.format(new Object[] { oidFormat.isKnown(oid) ? oidFormat.setAlwaysDisplayNumbers(false).formatLastComponent(oid) : oid,
						                                        oidFormat.setAlwaysDisplayNumbers(true).format(oid),
						                                        criticalTag.format(ext.isCritical()),
						                                        extValue.toString() }));
					}
				}

				if (request.hasAttributes()) {
					// Attributes already shown as challenge password or extension request are
					// subtracted. For example, 3 attributes including both leaves 1, so the header
					// is printed. This assumes each of the two occurs at most once.
					int count = request.getAttributeCount();
					if (challengePassword != null) {
						count--;
					}
					if (request.hasCustomExtensions()) {
						count--;
					}
					if (count > 0) {
						details.append(formatMessage("attributes"));
						AsnOIDFormatter oidFormat = getOidFormat();
						Message attributeTemplate = loadMessage("attribute_entry");
						String attributeNewline = loadMessage("attribute_entry_pad").format(new Object[] { "" });

						for (Iterator<String> itOid = request.getAttributeOIDs().iterator(); itOid.hasNext();) {
							String oid = itOid.next();
							StringBuilder attrValue = new StringBuilder();

							// challenge password and extension request are displayed separately
							switch (oid) {
								case PKCS10CertificateRequest.CHALLENGE_PASSWORD:
								case PKCS10CertificateRequest.EXTENSION_REQUEST:
								    break;
								default:
									attrValue.append(formatAsn(request.getAttribute(oid), attributeNewline));
							}

							// An attribute whose dump comes out empty is not listed either.
							if (attrValue.length() > 0) {
								details.append(attributeTemplate.format(new Object[] { oidFormat.isKnown(oid) ? oidFormat.setAlwaysDisplayNumbers(false).formatLastComponent(oid) : oid,
								                                        oidFormat.setAlwaysDisplayNumbers(true).format(oid),
								                                        attrValue.toString() }));
							}
						}
					}
				}
			} else {
				details.append(formatMessage("not_well_formed"));
			}

			// Dump and PEM are filled even for a request that is not well-formed.
			dump.append(formatAsn(request.getEncoded(), null));
			pem.append(CertificateInspectionTool.formatPEM(request));

			// display texts and reset the scroll position
			mDetails.setText(details.toString());
			mDump.setText(dump.toString());
			mPEM.setText(pem.toString());
			// Moving the caret to 0 after setText makes each tab open scrolled to the top.
			mDetails.setCaretPosition(0);
			mDump.setCaretPosition(0);
			mPEM.setCaretPosition(0);
		}
	}

	/**
	 * Loads the message for the given base name and formats it with the given arguments.
	 * 
	 * @param baseName the base name.
	 * @param args     the arguments.
	 * @return the formatted String.
	 */
	private static String formatMessage(final String baseName, final Object... args) {
		return loadMessage(baseName).format(args);
	}

	/**
	 * Loads the message for the given base name.
	 * 
	 * @param baseName the base name.
	 * @return the loaded message.
	 */
	private static Message loadMessage(final String baseName) {
		return new Message(PKCS10ViewerPanel.class, baseName);
	}

	/**
	 * Formats a date an generates an literal representation.
	 * 
	 * @param date the date to be formatted.
	 * @return the formatted date.
	 */
	private final String formatDate(final Date date) {
		if (mDateFormat != null) {
			return mDateFormat.format(date);
		} else {
			// Same default pattern as loadSettings, used when the format was cleared with null.
			return DateTool.format("yyyy-MM-dd HH:mm", date);
		}
	}

	/**
	 * Parses and formats an ASN.1 binary and generate a literal representation.
	 * 
	 * @param binary  the ASN.1 binary to be formatted.
	 * @param newline an optional prefix put before every line but the first.
	 * @return the formatted ASN.1 binary.
	 */
	private final String formatAsn(final byte[] binary, final String newline) {
		StringBuilder result = new StringBuilder();
		try {
			// OIDs inside the dump are always shown with their numbers.
			String asnDump = AsnTool.toString(binary, true, getOidFormat().setAlwaysDisplayNumbers(true));
			if (newline != null) {
				// The prefix goes before every line except the first, so continuation lines line
				// up under the entry template.
				StringList asnLines = new TextFileData(new StringReader(asnDump)).refLines();
				boolean first = true;
				for (String line : (Iterable<String>) (Iterable<?>) asnLines.getIterable()) {
					if (first) {
						first = false;
					} else {
						result.append(newline);
					}
					result.append(line);
				}
			} else {
				result.append(asnDump);
			}
		} catch (Exception e) {
			// A parse failure is shown as a stack trace in the text instead of propagating to the
			// caller.
			result.append(ExceptionTool.getStackTraceOf(e, true));
		}

		return result.toString();
	}

	/**
	 * Gets the OidFormatter instance to be used.
	 * 
	 * @return The OidFormatter instance to be used.
	 */
	public final AsnOIDFormatter getOidFormat() {
		// Created and loaded on first use, then reused. Its display-numbers flag is shared state
		// that callers set before each format call.
		if (mOidFormat == null) {
			mOidFormat = new AsnOIDFormatterImpl(true, true, true);

			// load custom set
			mOidFormat.loadExtendedNameSet();
			mOidFormat.loadCustomNameSet();
		}
		return mOidFormat;
	}

	/**
	 * Converts an object identifier to a short human readable OID literal.
	 * 
	 * @param oid the object identifier to be converted.
	 * @return the converted OID.
	 */
	private final String formatOid(final String oid) {
		AsnOIDFormatter formatter = getOidFormat();
		AsnObjectIdentifier ident = new AsnObjectIdentifier(oid);
		// Known OIDs are shown by their short name, unknown ones in full with numbers.
		if (formatter.isKnown(ident)) {
			return formatter.setAlwaysDisplayNumbers(false).formatLastComponent(ident);
		} else {
			return formatter.setAlwaysDisplayNumbers(true).format(ident);
		}
	}

	/**
	 * Sets the date format to be used.
	 * 
	 * @param newDateFormat the date format to be used.
	 */
	public final void setDateFormat(final String newDateFormat) {
		// Null clears the format, and formatDate then uses its fixed default.
		mDateFormat = newDateFormat == null ? null : new SimpleDateFormat(newDateFormat);
	}

	/**
	 * Gets the date format being used.
	 * 
	 * @return the date format being used.
	 */
	public final String getDateFormat() {
		return mDateFormat == null ? null : mDateFormat.toPattern();
	}

}
