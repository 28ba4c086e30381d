/*
 * Static console helpers: they join arguments into one string, wrap it in named styles through
 * SenchaConsoleFormatter, and print through Jansi's AnsiConsole stream.
 */
package com.sencha.util;

import com.sencha.logging.SenchaConsoleFormatter;

import org.fusesource.jansi.AnsiConsole;

public final class Ansi {

    // --------------------------------------------------------------
    //#region ---------------------- Public ---------------------
    //#region ---------------------- Public ---------------------
    //#region ---------------------- Public ---------------------
    //----------------------------------------------------------------------

    public static String B(Object... text) {
        // Arguments are joined with no separator, so B("a", 1) styles the text "a1".
        return SenchaConsoleFormatter.applyStyle(StringUtil.join(text, ""), "bold");
    }

    public static String BU(Object...text) {
        // Applies both bold and underline to the same joined text.
        return SenchaConsoleFormatter.applyStyle(StringUtil.join(text, ""), "bold", "underline");
    }

    public static String U(Object...text) {
        return SenchaConsoleFormatter.applyStyle(StringUtil.join(text, ""), "underline");
    }

    public static String S(Object...text) {
        return SenchaConsoleFormatter.applyStyle(StringUtil.join(text, ""), "strikethrough");
    }

    // Resets attributes (0), foreground (39) and background (49) colors
    public static void ResetConsole() {
        // Printed without a newline, so the reset takes effect for whatever is written next.
        AnsiConsole.out.print(SenchaConsoleFormatter.ansiEscape(0)
                + SenchaConsoleFormatter.ansiEscape(39)
            + SenchaConsoleFormatter.ansiEscape(49));
    }

    public static void echo(String msg) {
        // Printing through AnsiConsole.out lets styled strings from B, U and S pass through
        // Jansi's console stream.
        AnsiConsole.out.println(msg);
    }

    //----------------------------------------------------------------------
    //#endregion -----------------------------------------------------------
    //#endregion -----------------------------------------------------------
    //#endregion -----------------------------------------------------------

}
