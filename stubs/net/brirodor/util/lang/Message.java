// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util.lang;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A text from the resource bundle named after a class, formatted by java.text.MessageFormat.
 * A missing bundle or key throws MissingResourceException when the message is created.
 */
public final class Message
{
    private final String pattern;

    public Message(Class<?> owner, String key)
    {
        pattern = ResourceBundle.getBundle(owner.getName(), Locale.getDefault(), owner.getClassLoader()).getString(key);
    }

    /** The text with {0}, {1}... replaced by the arguments. */
    public String format(Object... arguments)
    {
        return new MessageFormat(pattern).format(arguments);
    }
}
