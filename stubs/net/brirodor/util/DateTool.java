// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Date formatting. */
public final class DateTool
{
    private DateTool()
    {
    }

    /** The date formatted by the SimpleDateFormat pattern in the default time zone. */
    public static String format(String pattern, Date date)
    {
        return new SimpleDateFormat(pattern).format(date);
    }
}
