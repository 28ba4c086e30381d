package com.sencha.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtil
{
    /**
     * This is the platform line separator, so it is not always "\n".
     */
    public static String NewLine = System.getProperty("line.separator");

    // Converts a camel-case string to a dashified string (ie: CamelCase -> camel-case).
    //
    public static String dashify(String camelCase) {
        StringBuilder buffer = new StringBuilder();
        int previousUppers = 0;
        for (int i = 0, n = camelCase.length(); i < n; ++i) {
            char c = camelCase.charAt(i);
            boolean nextIsLower =
                (i + 1 < n && Character.isLowerCase(camelCase.charAt(i + 1)));
            // A dash goes before an uppercase letter that starts a run or is followed by a
            // lowercase letter, so acronyms stay together: "getHTTPResponse" gives
            // "get-http-response". The first character never gets a dash.
            if (i > 0) {
                if (Character.isUpperCase(c)) {
                    if (previousUppers == 0 || nextIsLower) {
                        buffer.append('-');
                    }
                    ++previousUppers;
                } else {
                    previousUppers = 0;
                }
            }
            buffer.append(c);
        }
        return buffer.toString().toLowerCase();
    }

    public static String formatString(String format, Object... args) {
        return String.format(format, args);
    }

    // Returns the number of characters that are shared
    // from the beginning of both strings.
    //
    public static int getMatchLength(String str1, String str2)
    {
        int n = Math.min(str1.length(), str2.length());
        for (int i = 0; i < n; ++i) {
            if (str1.charAt(i) != str2.charAt(i)) {
                return i;
            }
        }
        return n;
    }

    public static InputStream getStream(String data)
    {
        // Encodes with the platform default charset.
        return new ByteArrayInputStream(data.getBytes());
    }

    public static String join(Object[] parts, String separator) {
        StringBuilder sb = new StringBuilder();

        if (parts == null || parts.length == 0) {
            return "";
        }
        // Null elements print as "null". A single element gets no separator.
        sb.append(parts[0]);
        for (int i = 1; i < parts.length; ++i) {
            sb.append(separator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static String join(Collection parts, String separator) {
        return join(parts.toArray(new Object[parts.size()]), separator);
    }

    // Wraps any problem characters ("{" or "}" or "'") inside of single quotes
    // so that the conversion spec in the string is ignored by format().
    //
    public static String escapeForLogging(String str)
    {
        // Example: "a{b}" becomes a'{'b'}'
        Pattern pat = RegexUtil.getInstance().get("(\\{|\\}|\\')");
        Matcher m = pat.matcher(str);
        return m.replaceAll("'$1'");
    }

    // Returns the first non-null, non-empty string found.
    //
    public static String notNullOrEmpty(String... inputs)
    {
        for (String s: inputs) {
            if (!isNullOrEmpty(s)) {
                return s;
            }
        }
        return null;
    }

    // Returns true if the given string is null or empty.
    //
    public static boolean isNullOrEmpty(String s)
    {
        return (s == null || s.isEmpty());
    }

    // Replaces every literal occurrence of match; null or empty input is
    // returned as is.
    //
    public static String replace(String input, String match, String replacement)
    {
        if (isNullOrEmpty(input)) return input;

        return input.replace(match, replacement);
    }

    // Replaces every match of the given (cached) pattern.
    //
    public static String replaceAll(String input, String pat, String replacement)
    {
        // Each distinct pattern text stays cached in the shared RegexUtil. In replacement, $ and \
        // act as group references and escapes, as in Matcher.replaceAll.
        Pattern p = RegexUtil.getInstance().get(pat);
        Matcher m = p.matcher(input);
        return m.replaceAll(replacement);
    }

    // Replaces the first match of the given (cached) pattern.
    //
    public static String replaceFirst(String input, String pat, String replacement)
    {
        Pattern p = RegexUtil.getInstance().get(pat);
        Matcher m = p.matcher(input);
        return m.replaceFirst(replacement);
    }

    // Returns true if the given input matches the given pattern.
    //
    public static boolean matches(String input, String pat)
    {
        // The whole input must match, not just a substring.
        Pattern p = RegexUtil.getInstance().get(pat);
        Matcher m = p.matcher(input);
        return m.matches();
    }

    // Helpful function to quickly calculate the length of the common prefix
    // between two strings.
    //
    public static int getCommonPrefixLength(String str1, String str2)
    {
        // Example: "abcd" and "abxy" give 2; "ab" and "abc" also give 2.
        int len = Math.min(str1.length(), str2.length());
        for (int i = 0; i < len; i++) {
            if (str1.charAt(i) != str2.charAt(i)) {
                return i;
            }
        }
        return len;
    }

    // Deals with transforming all the different line ending formats
    // to the single '\n' version.
    //
    public static String normalizeLineEndings(String input)
    {
        // The order matters: replacing "\r\n" first would turn "\r\r\n" into "\r\n". A lone "\r"
        // is left unchanged.
        return input.replace("\r\r\n", "\n").replace("\r\n", "\n");
    }

    // Performs a fairly straightforward and robust strip of single-line comments
    // ("//...") from the input string.
    //
    // Note: parsing comments is difficult even for a general parser, as whether
    // or not the characters are interpreted as data or not depends on its context
    // parsed, of which this function has no knowledge. because of this, we require
    // that for single-line comments, the starting "//" be preceeded by whitespace
    // (including newlines).
    //
    public static String stripSingleLineComments(String input)
    {
        if (isNullOrEmpty(input)) return input;

        Pattern p = RegexUtil.getInstance().get("(^|\\s+?)//.*?$",
            Pattern.MULTILINE);
        Matcher m =  p.matcher(input);
        // find only decides whether to return the input itself; replaceAll resets the matcher and
        // scans from the start.
        boolean match = m.find();
        if (match) {
            return m.replaceAll("");
        }
        return input;
    }

    // Performs a fairly straightforward and robust strip of comment blocks
    // ("/* ...\n... */") from the input string.
    //
    // Note: parsing comments is difficult even for a general parser, as whether
    // or not the characters are interpreted as data or not depends on its context
    // parsed, of which this function has no knowledge.
    //
    public static String stripCommentBlocks(String input)
    {
        if (isNullOrEmpty(input)) return input;

        Pattern p = RegexUtil.getInstance().get("/\\*.*?\\*/", Pattern.DOTALL);
        Matcher m =  p.matcher(input);
        boolean match = m.find();
        if (match) {
            return m.replaceAll("");
        }
        return input;
    }

    // Strips both single-line comments ("//...") and then comment blocks
    // ("/* ...\n... */") from the input string (json).
    //
    // Note: parsing comments is difficult even for a general parser, as whether
    // or not the characters are interpreted as data or not depends on its context
    // parsed, of which this function has no knowledge. because of this, we require
    // that for single-line comments, the starting "//" be preceeded by whitespace
    // (including newlines).
    //
    public static String stripCommentsFromJson(String json)
    {
        String output = json;
        output = StringUtil.stripSingleLineComments(output);
        output = StringUtil.stripCommentBlocks(output);
        return output;
    }

    public static String convertToHex(byte[] data)
    {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // The mask drops the sign extension of negative bytes. Each byte gives two lowercase
            // digits, so {0x0F, (byte) 0xA5} becomes "0fa5".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }
    public static String defaultString(String s)
    {
        return defaultString(s, "");
    }

    public static String defaultString(String s, String dflt)
    {
        return s == null ? dflt : s;
    }

    /**
     * Fills a {@link java.text.MessageFormat} template: "{0}.{1}" with "app", "name" gives "app.name".
     */
    public static String formatTemplate(String template, Object... args)
    {
        return java.text.MessageFormat.format(template, args);
    }

    /**
     * Splits on a literal separator; parts are trimmed and empty parts dropped. Null gives no parts.
     */
    public static String[] split(String input, String separator)
    {
        List<String> parts = new ArrayList<String>();
        if (input != null) {
            for (String part : input.split(Pattern.quote(separator))) {
                part = part.trim();
                if (part.length() > 0) {
                    parts.add(part);
                }
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    public static String[] split(String input)
    {
        return split(input, ",");
    }

    /**
     * Joins the parts that are not null or empty with commas.
     */
    public static String join(Object[] parts)
    {
        List<Object> present = new ArrayList<Object>();
        for (Object part : parts) {
            if (part != null && part.toString().length() > 0) {
                present.add(part);
            }
        }
        return join(present, ",");
    }

    public static boolean isTrue(String s)
    {
        return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("yes")
            || s.trim().equals("1"));
    }

    public static boolean isFalse(String s)
    {
        return s != null && (s.trim().equalsIgnoreCase("false") || s.trim().equalsIgnoreCase("no")
            || s.trim().equals("0"));
    }

    public static byte[] getBytes(String s)
    {
        return getBytes(s, "UTF-8");
    }

    public static byte[] getBytes(String s, String charset)
    {
        return s.getBytes(Charset.forName(charset));
    }

    public static String toBase64(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] fromBase64(String text)
    {
        return Base64.getDecoder().decode(text.trim());
    }

    public static String capitalize(String s)
    {
        return isNullOrEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    public static String escapeXml(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static String escapeXmlAttr(String s)
    {
        return escapeXml(s).replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * "debug:true,foo:bar" gives {debug=true, foo=bar}; values stay strings. Null or empty gives an empty map.
     */
    public static Map<String, Object> getOptionsFromString(String opts)
    {
        Map<String, Object> options = new HashMap<String, Object>();
        for (String kvp : split(opts, ",")) {
            int colon = kvp.indexOf(':');
            if (colon < 0) {
                continue;
            }
            options.put(kvp.substring(0, colon).trim(), kvp.substring(colon + 1).trim());
        }
        return options;
    }
}
//eof: StringUtil.java
