package net.brirodor.security.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;

import net.brirodor.gui.widget.ModalDialog;

/**
 * Dialog to display details about a single certificate.
 * 
 */
public class JceCertViewerDialog extends ModalDialog {

    private static final long serialVersionUID = -5218801821094517338L;

    /** The certificate viewer. */
    private final JceCertViewerPanel mViewer;

    /** Close button. */
    private final JButton mCloseBtn;

    /**
     * Instantiates a new {@code JceCertViewerDialog}.
     * 
     * @param parent
     *            the parent dialog
     */
    public JceCertViewerDialog(final Dialog parent) {
        // Both constructors must assign the final fields before initLayout, which reads them.
        super(parent);
        mViewer = new JceCertViewerPanel();
        // The button label comes from ModalDialog's resources rather than this class's.
        mCloseBtn = createButton("button.close", ModalDialog.class);
        initLayout(parent);
    }

    /**
     * Instantiates a new {@code JceCertViewerDialog}.
     * 
     * @param parent
     *            the parent frame
     */
    public JceCertViewerDialog(final Frame parent) {
        super(parent);
        mViewer = new JceCertViewerPanel();
        mCloseBtn = createButton("button.close", ModalDialog.class);
        initLayout(parent);
    }

    /**
     * Initializes the dialog layout.
     * 
     * @param parent
     *            the parent window
     */
    private void initLayout(final Component parent) {
        setTitle(getResourceString("title", null));
        getComponentFactory().registerComponentRecursively(mViewer);
        // create the actual layout
        final Box viewerRow = Box.createHorizontalBox();
        {
            viewerRow.add(Box.createHorizontalStrut(10));
            viewerRow.add(mViewer);
            viewerRow.add(Box.createHorizontalStrut(10));
        }
        final Box buttonRow = Box.createHorizontalBox();
        {
            buttonRow.add(Box.createHorizontalGlue());
            buttonRow.add(mCloseBtn);
            buttonRow.add(Box.createHorizontalGlue());
        }
        final Box content = Box.createVerticalBox();
        {
            content.add(Box.createVerticalStrut(10));
            content.add(viewerRow);
            content.add(Box.createVerticalStrut(10));
            content.add(buttonRow);
            content.add(Box.createVerticalStrut(10));
            // This preferred size (550 by 600) is what the following pack() uses as the initial
            // dialog size.
            content.setPreferredSize(new Dimension(550, 600));
        }
        getContentPane().add(content);
        setDisposeOnAction(true);
        // Pressing Enter anywhere in the dialog activates the close button.
        getRootPane().setDefaultButton(mCloseBtn);
        // pack() must run after the content and its preferred size are set. setupSizeAndPosition
        // runs afterwards so it works from the packed size.
        pack();
        setupSizeAndPosition(parent);
    }

    /**
     * Returns the certificate viewer.
     * 
     * @return the certificate viewer
     */
    public final JceCertViewerPanel getViewer() {
        return mViewer;
    }

    /**
     * Passes only the close button's events on to the standard handling.
     * 
     * @param event
     *            the action event
     * @see net.brirodor.gui.widget.ModalDialog#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(final ActionEvent event) {
        // Action events from any other source are dropped here and never reach the standard
        // handling.
        if (event.getSource() == mCloseBtn) {
            // only the close button triggers the standard dispose action
            super.actionPerformed(event);
        }
    }
    
}
