// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** A compiled java.util.regex pattern. */
public final class RegularExpression
{
    private final Pattern pattern;

    public RegularExpression(String regex) throws RegularExpressionException
    {
        try
        {
            pattern = Pattern.compile(regex);
        }
        catch (PatternSyntaxException e)
        {
            throw new RegularExpressionException("invalid regular expression: " + regex, e);
        }
    }

    /** True if the whole text matches. */
    public boolean isMatch(String text)
    {
        return pattern.matcher(text).matches();
    }
}
