// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.ResourceBundle;

/** Display texts of enum constants. */
public final class EnumHelper
{
    private EnumHelper()
    {
    }

    /** The text under the constant's name in the bundle named after its enum class; a missing text throws. */
    public static String formatGui(Enum<?> value)
    {
        Class<?> type = value.getDeclaringClass();
        return ResourceBundle.getBundle(type.getName(), java.util.Locale.getDefault(), type.getClassLoader()).getString(value.name());
    }
}
