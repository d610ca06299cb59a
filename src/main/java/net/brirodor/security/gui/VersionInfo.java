package net.brirodor.security.gui;

import net.brirodor.util.VersionInfoBase;

/**
 * Version information about this library for identification and compatibility reasons.
 */
public final class VersionInfo extends VersionInfoBase {

	/**
	 * Singleton instance of this class.
	 */
	public static final VersionInfo INSTANCE = new VersionInfo();

	/**
	 * Tools main method for information displays and tests.
	 * 
	 * @param args The command line arguments.
	 */
	public static void main(final String[] args) {
		// Delegates command-line handling to the base class using the singleton.
		INSTANCE.doMain(args);
	}

	/**
	 * Hide the constructor.
	 */
	private VersionInfo() {
		// Private, so INSTANCE stays the only instance.
		super("Jane Doe (private), Switzerland", "0.19.784", "alpha");
	}

}
