package com.sencha.util;

/**
 * Writes lines to the console.
 */
public final class ConsoleUtil {
    /**
     * Prints a line; with arguments, the text is a {@link String#format} pattern.
     */
    public static void echo(String format, Object... args) {
        Ansi.echo(args.length == 0 ? format : String.format(format, args));
    }

    private ConsoleUtil() {
    }
}
