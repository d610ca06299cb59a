// Stand-in for the maker's net.brirodor.gui.widget library, written from its callers.
package net.brirodor.gui.widget;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Builds labelled components for one owner component, with texts from the resource bundle named
 * after a class. Registered buttons get the owner as action listener when it is one.
 */
public class ComponentFactory
{
    private final Class<?> resourceClass;
    private final Component owner;

    public ComponentFactory(Class<?> resourceClass, Component owner)
    {
        this.resourceClass = resourceClass;
        this.owner = owner;
    }

    /** The text under {@code key} in this factory's bundle, or {@code defaultText} if missing and not null. */
    public String getResourceString(String key, String defaultText)
    {
        return getString(resourceClass, key, defaultText);
    }

    /** A label showing the text under {@code key}. */
    public JLabel createLabel(String key, String defaultText)
    {
        return new JLabel(getResourceString(key, defaultText));
    }

    /** A button showing the text under {@code key} in the bundle of {@code cls}; registered. */
    public JButton createButton(String key, Class<?> cls)
    {
        JButton button = new JButton(getString(cls, key, null));
        registerComponent(button);
        return button;
    }

    /** Adds {@code component} as a tab titled by the text under {@code tab.<name>}, in a scroll pane if asked. */
    public void addNamedTab(JTabbedPane tabs, Component component, String name, boolean scroll)
    {
        boolean wrap = scroll && !(component instanceof JScrollPane);
        tabs.addTab(getResourceString("tab." + name, null), wrap ? new JScrollPane(component) : component);
    }

    /**
     * A two-column form: {@code labels[i]} left of {@code fields[i]}; the field column takes the
     * extra width. With {@code fillHeight} the rows share the extra height, otherwise they keep
     * their preferred height at the top.
     */
    public JPanel createGridPanel(Component[] labels, Component[] fields, boolean fillHeight)
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weighty = fillHeight ? 1 : 0;
        for (int i = 0; i < labels.length; i++)
        {
            int top = (i == 0) ? 0 : 5;
            gbc.gridy = i;
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.FIRST_LINE_START;
            gbc.insets = new Insets(top, 0, 0, 10);
            panel.add(labels[i], gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.insets = new Insets(top, 0, 0, 0);
            panel.add(fields[i], gbc);
        }
        if (!fillHeight)
        {
            gbc.gridy = labels.length;
            gbc.gridx = 0;
            gbc.weighty = 1;
            panel.add(Box.createGlue(), gbc);
        }
        return panel;
    }

    /** Makes the owner, if an ActionListener, a listener of {@code component} when it is a button. */
    public void registerComponent(Component component)
    {
        if (owner instanceof ActionListener && component instanceof AbstractButton)
        {
            AbstractButton button = (AbstractButton)component;
            if (!Arrays.asList(button.getActionListeners()).contains(owner))
            {
                button.addActionListener((ActionListener)owner);
            }
        }
    }

    /** Registers {@code component} and everything inside it. */
    public void registerComponentRecursively(Component component)
    {
        registerComponent(component);
        if (component instanceof Container)
        {
            for (Component child : ((Container)component).getComponents())
            {
                registerComponentRecursively(child);
            }
        }
    }

    static String getString(Class<?> cls, String key, String defaultText)
    {
        try
        {
            return ResourceBundle.getBundle(cls.getName(), Locale.getDefault(), cls.getClassLoader()).getString(key);
        }
        catch (MissingResourceException e)
        {
            if (defaultText == null)
            {
                throw e;
            }
            return defaultText;
        }
    }
}
