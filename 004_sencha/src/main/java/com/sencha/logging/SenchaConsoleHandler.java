package com.sencha.logging;

import java.util.logging.ConsoleHandler;

import org.fusesource.jansi.AnsiConsole;

/**
 * Replaces ConsoleHandler's default System.err target with Jansi's AnsiConsole.out.
 */
public class SenchaConsoleHandler extends ConsoleHandler {
	public SenchaConsoleHandler() {
		super();
		setOutputStream(AnsiConsole.out);
	}
}
