// Stand-in for the maker's net.brirodor.util library, written from its callers.
package net.brirodor.util;

/** Version of a library; doMain prints it as "major.minor.revision-qualifier (author)". */
public abstract class VersionInfoBase
{
    private final String author;
    private final String number;
    private final String qualifier;

    protected VersionInfoBase(String author, String number, String qualifier)
    {
        this.author = author;
        this.number = number;
        this.qualifier = qualifier;
    }

    /** Prints the version line to standard output; the arguments are not used. */
    public void doMain(String[] args)
    {
        System.out.println(toString());
    }

    @Override
    public String toString()
    {
        return number + (qualifier == null || qualifier.isEmpty() ? "" : "-" + qualifier) + " (" + author + ")";
    }
}
