// Stand-in for the maker's net.brirodor.gui.widget library, written from its callers.
package net.brirodor.gui.widget;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * A transparent square icon that keeps a place free.
 */
public class BlankIcon extends ImageIcon
{
    private static final long serialVersionUID = 1L;

    public BlankIcon(int size)
    {
        super(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }
}
