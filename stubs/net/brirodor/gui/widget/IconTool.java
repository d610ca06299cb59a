// Stand-in for the maker's net.brirodor.gui.widget library, written from its callers.
package net.brirodor.gui.widget;

import java.net.URL;
import java.util.MissingResourceException;

import javax.swing.ImageIcon;

/**
 * Loads icons shipped beside a class.
 */
public final class IconTool
{
    private IconTool()
    {
    }

    /** The image {@code <key>.png} beside {@code cls}; a missing one throws. */
    public static ImageIcon loadIcon(Class<?> cls, String key)
    {
        URL url = cls.getResource(key + ".png");
        if (url == null)
        {
            throw new MissingResourceException("no icon " + key + ".png beside " + cls.getName(), cls.getName(), key);
        }
        return new ImageIcon(url);
    }
}
