// Stand-in for the maker's net.brirodor.gui.widget library, written from its callers.
package net.brirodor.gui.widget;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * A modal dialog that listens to its own buttons; texts come from the bundle named after the
 * dialog's class. With dispose-on-action set, any action it hears disposes it.
 */
public class ModalDialog extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private final ComponentFactory factory;
    private boolean disposeOnAction;

    public ModalDialog(Dialog owner)
    {
        super(owner, true);
        factory = new ComponentFactory(getClass(), this);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public ModalDialog(Frame owner)
    {
        super(owner, true);
        factory = new ComponentFactory(getClass(), this);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /** The dialog itself or the nearest dialog holding {@code component}, or null. */
    public static Dialog getParentDialogOf(Component component)
    {
        for (Component c = component; c != null; c = c.getParent())
        {
            if (c instanceof Dialog)
            {
                return (Dialog)c;
            }
        }
        return null;
    }

    /** The frame itself or the nearest frame holding {@code component}, or null. */
    public static Frame getParentFrameOf(Component component)
    {
        for (Component c = component; c != null; c = c.getParent())
        {
            if (c instanceof Frame)
            {
                return (Frame)c;
            }
        }
        return null;
    }

    /** The factory for this dialog's components; the dialog is its owner. */
    public ComponentFactory getComponentFactory()
    {
        return factory;
    }

    public String getResourceString(String key, String defaultText)
    {
        return factory.getResourceString(key, defaultText);
    }

    /** A button with the text under {@code key} in the bundle of {@code cls}, this dialog listening. */
    public JButton createButton(String key, Class<?> cls)
    {
        return factory.createButton(key, cls);
    }

    public void setDisposeOnAction(boolean disposeOnAction)
    {
        this.disposeOnAction = disposeOnAction;
    }

    /** Shrinks the (packed) dialog to the screen and centres it on {@code parent}. */
    public void setupSizeAndPosition(Component parent)
    {
        GraphicsConfiguration gc = getGraphicsConfiguration();
        Rectangle screen = gc.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        setSize(Math.min(getWidth(), screen.width - insets.left - insets.right),
            Math.min(getHeight(), screen.height - insets.top - insets.bottom));
        setLocationRelativeTo(parent);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        if (disposeOnAction)
        {
            dispose();
        }
    }
}
