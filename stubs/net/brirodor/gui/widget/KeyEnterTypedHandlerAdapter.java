// Stand-in for the maker's net.brirodor.gui.widget library, written from its callers.
package net.brirodor.gui.widget;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * A key listener calling {@link #enterTyped()} when Enter is pressed; it consumes that key, so a
 * dialog's default button does not fire as well.
 */
public abstract class KeyEnterTypedHandlerAdapter extends KeyAdapter
{
    @Override
    public void keyPressed(KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.VK_ENTER)
        {
            event.consume();
            enterTyped();
        }
    }

    /** Called on Enter. */
    public abstract void enterTyped();
}
