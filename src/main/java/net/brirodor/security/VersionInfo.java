package net.brirodor.security;

import net.brirodor.util.VersionInfoBase;

/**
 * <code>{@link VersionInfo}</code> contains the version of this API.
 *
 *
 */
public final class VersionInfo extends VersionInfoBase
{

    // ------------------------------------------------------------------------
    //  Public Constants
    // ------------------------------------------------------------------------
    /**
     * The singleton version info.
     */
    public static final VersionInfo INSTANCE = new VersionInfo();

    // ------------------------------------------------------------------------
    //  Main Interface
    // ------------------------------------------------------------------------
    /**
     * Command-line entry point.
     *
     * @param pArgs the command-line arguments.
     */
    public static void main(String[] pArgs)
    {
        // The arguments are passed to doMain unchanged.
        INSTANCE.doMain(pArgs);
    }

    /**
     * Constructor.
     *
     */
    private VersionInfo()
    {
        // The constructor is private, so INSTANCE is the only instance. The three strings are the
        // author, the major.minor.revision number and the qualifier, in that order.
        super(
                // the entity that authored the software
                "Jane Example (private), Exampleland",
                // the major.minor.revision part of the version number
                "0.19.784",
                // the qualifier part of the version number
                "alpha");
    }
}
