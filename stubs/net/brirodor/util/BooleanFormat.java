// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Formats booleans as words. Format types: 0 true/false, 1 on/off, 2 yes/no. Styles: 0 lower
 * case, 1 upper case, 2 capitalized. Localized words come from this class's bundle.
 */
public final class BooleanFormat
{
    private static final String[][] WORDS = { { "true", "false" }, { "on", "off" }, { "yes", "no" } };

    private boolean localized;
    private int formatType;
    private int formatStyle;

    public void setLocalized(boolean localized)
    {
        this.localized = localized;
    }

    public void setFormatType(int formatType)
    {
        this.formatType = formatType;
    }

    public void setFormatStyle(int formatStyle)
    {
        this.formatStyle = formatStyle;
    }

    /** The word for the value in the set type and style. */
    public String format(boolean value)
    {
        String word = WORDS[formatType][value ? 0 : 1];
        if (localized)
        {
            word = ResourceBundle.getBundle(BooleanFormat.class.getName()).getString(word);
        }
        switch (formatStyle)
        {
            case 1:
                return word.toUpperCase(Locale.getDefault());
            case 2:
                return word.substring(0, 1).toUpperCase(Locale.getDefault()) + word.substring(1);
            default:
                return word;
        }
    }
}
