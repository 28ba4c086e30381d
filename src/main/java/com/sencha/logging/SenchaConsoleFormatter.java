/*
 * java.util.logging formatter that renders a record as a level tag and a message, each wrapped in
 * ANSI SGR escapes, ending with the platform line separator. Styles are looked up by name in a
 * shared static map of start and end code pairs. applyStyle nests several styles by wrapping
 * repeatedly, and EnableHighlights switches all styling off globally.
 */
package com.sencha.logging;

import com.sencha.util.PlatformUtil;
import com.sencha.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.fusesource.jansi.Ansi;

public class SenchaConsoleFormatter extends Formatter {
	public static boolean EnableHighlights = true;
	/**
	 * Maps a style name to its start code and the reset code that ends it. It is public and
	 * mutable, so entries added elsewhere become usable style names.
	 */
	public final static Map<String, int[]> FormatCodes = new HashMap<String, int[]>();
	private final static String _newLine = System.getProperty("line.separator");
	private final static int DEFAULT = Ansi.Color.DEFAULT.fg();
	private final static int RESET = Ansi.Attribute.RESET.value();
	
	static {
		FormatCodes.put("reset", new int[] { RESET, RESET });
	    FormatCodes.put("bold", new int[] { Ansi.Attribute.INTENSITY_BOLD.value(), RESET });
	    FormatCodes.put("dim", new int[] { Ansi.Attribute.INTENSITY_FAINT.value(), RESET });
	    FormatCodes.put("italic", new int[] { Ansi.Attribute.ITALIC.value(), RESET });
	    FormatCodes.put("underline", new int[] { Ansi.Attribute.UNDERLINE.value(), RESET });
	    FormatCodes.put("inverse", new int[] { Ansi.Attribute.NEGATIVE_ON.value(), RESET });
	    FormatCodes.put("strikethrough", new int[] { Ansi.Attribute.STRIKETHROUGH_ON.value(), RESET });
	    FormatCodes.put("default", new int[] { DEFAULT, RESET });
	    FormatCodes.put("white", new int[] { Ansi.Color.WHITE.fg(), RESET });
	    FormatCodes.put("gray", new int[] { 90, RESET });
	    FormatCodes.put("black", new int[] { Ansi.Color.BLACK.fg(), RESET });
	    FormatCodes.put("blue", new int[] { Ansi.Color.BLUE.fg(), RESET });
	    FormatCodes.put("cyan", new int[] { Ansi.Color.CYAN.fg(), RESET });
	    FormatCodes.put("green", new int[] { Ansi.Color.GREEN.fg(), RESET });
	    FormatCodes.put("magenta", new int[] { Ansi.Color.MAGENTA.fg(), RESET });
	    FormatCodes.put("red", new int[] { Ansi.Color.RED.fg(), RESET });
	    FormatCodes.put("yellow", new int[] { Ansi.Color.YELLOW.fg(), RESET });
	}
	
	public static String ansiEscape(int value) {
		// The code is zero-padded to two digits, so code 1 becomes ESC[01m.
		return StringUtil.formatString("\u001B[%02dm", value);
	}
	
	public static String applyStyle(String text, String styleName) {
		// An unknown style name gives null codes and throws NullPointerException at codes[0] while
		// highlights are on. With highlights off, any name is accepted.
		int[] codes = SenchaConsoleFormatter.FormatCodes.get(styleName);
		if (!EnableHighlights) {
			return text;
		}
		return StringUtil.formatString("%s%s%s", ansiEscape(codes[0]), text, 
			ansiEscape(codes[1]));
	}
	
	/**
	 * Styles apply in order, each wrapping the previous result. For example, ("x", "green",
	 * "bold") yields bold-on, green-on, x, reset, reset.
	 */
	public static String applyStyle(String text, String... styles) {
		for (String style : styles) {
			text = applyStyle(text, style);
		}
		return text;
	}

	private static String formatLevel(String name) {
		// Left-aligns the tag to at least three characters inside brackets and adds a tab, giving
		// "[INF]\t".
		return StringUtil.formatString("[%-3s]\t", name);
	}
	
	public static String formatLevelStyle(LogRecord record) {
		Level lvl = record.getLevel();
		String lvlName = "INF";
		if (lvl.equals(Level.INFO)) {
			return applyStyle(formatLevel(lvlName), 
				new String[] { "green", "bold" });
		}
		else if (lvl.equals(Level.FINER) || lvl.equals(Level.FINEST)) {
			lvlName = "TRC";
			return applyStyle(formatLevel(lvlName), 
				new String[] { "blue", "dim" });
		}
		else if (lvl.equals(Level.FINE)) {
			lvlName = "DBG";
			return applyStyle(formatLevel(lvlName), 
				new String[] { "blue", "bold" });
		}
		else if (lvl.equals(Level.WARNING)) {
			lvlName = "WRN";
			return applyStyle(formatLevel(lvlName), 
				new String[] { "yellow", "bold" });
		}
		else if (lvl.equals(Level.SEVERE)) {
			lvlName = "ERR";
			return applyStyle(formatLevel(lvlName), 
				new String[] { "red", "bold" });
		}
		// Levels not matched above, such as CONFIG or custom levels, get the bare "INF" text with
		// no brackets, tab or styling.
		return lvlName;
	}

	
	private String formatMessageStyle(LogRecord record) {
		Level lvl = record.getLevel();
		String message = formatMessage(record);
		// Only FINEST messages are dimmed: Windows uses bold black instead of the gray code.
		if (lvl.equals(Level.FINEST)) {
			if (PlatformUtil.isWindows()) {
				return applyStyle(message, new String[] { "black", "bold" });
			}
			else {
				return applyStyle(message, "gray");
			}
		}
		else {
			return applyStyle(message, "default");
		}
	}

	@Override
	public String format(LogRecord record) {
		String fmtLevel = formatLevelStyle(record);
		String fmtMessage = formatMessageStyle(record);
		
		// Styled level tags already end in a tab, so the message follows two tabs. The unstyled
		// fallback gets one.
		return StringUtil.formatString("%s\t%s%s", fmtLevel, fmtMessage, _newLine);
	}
}
