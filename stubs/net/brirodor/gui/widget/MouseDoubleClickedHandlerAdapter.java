// Stand-in for the maker's net.brirodor.gui.widget library, written from its callers.
package net.brirodor.gui.widget;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A mouse listener calling {@link #mouseDoubleClicked()} on a double click of the left button.
 */
public abstract class MouseDoubleClickedHandlerAdapter extends MouseAdapter
{
    @Override
    public void mouseClicked(MouseEvent event)
    {
        if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event))
        {
            mouseDoubleClicked();
        }
    }

    /** Called on a double click. */
    public abstract void mouseDoubleClicked();
}
