package net.brirodor.security.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;

import net.brirodor.gui.widget.ModalDialog;

/**
 * Dialog to display details about the signers of signed content.
 * 
 */
public class JceCodeSignerDialog extends ModalDialog {

    private static final long serialVersionUID = 6392943901260772560L;
    
    /** Signer panel. */
    private final JceCodeSignerPanel mViewer;
    
    /** Close button. */
    private final JButton mCloseBtn;

    /**
     * Instantiates a new {@code JceCodeSignerDialog}.
     * 
     * @param owner
     *            the parent frame
     */
    public JceCodeSignerDialog(final Frame owner) {
        super(owner);
        setTitle(getResourceString("title", null));
        mViewer = new JceCodeSignerPanel();
        // The viewer is registered before the layout is built, in the same order as in
        // JceCertViewerDialog.
        getComponentFactory().registerComponentRecursively(mViewer);
        // The button label comes from ModalDialog's resources rather than this class's.
        mCloseBtn = createButton("button.close", ModalDialog.class);
        // create the actual layout
        final Box buttonRow = Box.createHorizontalBox();
        {
            buttonRow.add(Box.createHorizontalGlue());
            buttonRow.add(mCloseBtn);
            buttonRow.add(Box.createHorizontalGlue());
        }
        final Box content = Box.createVerticalBox();
        {
            // No strut above the viewer, because the panel's form already has a 10-pixel empty
            // border.
            content.add(mViewer);
            content.add(buttonRow);
            content.add(Box.createVerticalStrut(10));
            // This preferred size (500 by 300) becomes the initial size through the following
            // pack().
            content.setPreferredSize(new Dimension(500, 300));
        }
        getContentPane().add(content);
        setDisposeOnAction(true);
        // Pressing Enter activates the close button.
        getRootPane().setDefaultButton(mCloseBtn);
        pack();
        setupSizeAndPosition(owner);
    }

    /**
     * Returns the code signer viewer.
     * 
     * @return the code signer viewer
     */
    public final JceCodeSignerPanel getViewer() {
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
        // Action events from any other source are ignored, so they never trigger the dispose
        // action.
        if (event.getSource() == mCloseBtn) {
            // only the close button triggers the standard dispose action
            super.actionPerformed(event);
        }
    }

}
