package com.sencha.cli;

/**
 * Adds commands from an extension. Instances are found with ServiceLoader in each extension's
 * class loader (META-INF/services/com.sencha.cli.CommandProvider).
 */
public interface CommandProvider {
	/**
	 * Called for every command group as it is set up; the root's full name is "sencha".
	 */
	void extendCommands (Commands parent);

	/**
	 * A class-path resource holding an Ant antlib, or null/empty for none.
	 */
	String getAntlibResource ();
}
