/*
 * Compiles regular expressions on demand and keeps them in maps held by one shared instance, so
 * asking again for the same text returns the same compiled Pattern. Plain texts, texts with flags
 * and glob texts each have their own map; fromGlob converts the glob and then stores the result
 * through get, so it also lands in the plain map. The static helpers only turn glob or
 * comma-separated wildcard text into regex text and never touch the maps.
 */
package com.sencha.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One shared instance caches compiled patterns by their text. Every method that reads or writes
 * the caches synchronizes on it because StringUtil's static helpers all use the same instance.
 */
public class RegexUtil
{
    public synchronized Pattern get(String pattern)
    {
        if (!_cache.containsKey(pattern)) {
            _cache.put(pattern, Pattern.compile(pattern));
        }
        return _cache.get(pattern);
    }

    public synchronized Pattern get(String pattern, int flags)
    {
        // Flags of zero share the plain map, so get("a", 0) and get("a") return the same Pattern.
        if (flags == 0) {
            return get(pattern);
        }
        // The flags are prefixed to the key so one text with different flags is compiled
        // separately, e.g. flags 8 with "^a" is stored under "8:^a".
        String key = flags + ":" + pattern;
        if (!_flagCache.containsKey(key)) {
            _flagCache.put(key, Pattern.compile(pattern, flags));
        }
        return _flagCache.get(key);
    }

    public synchronized RegexUtil put(String pattern, Pattern compiled)
    {
        // Replaces whatever is cached under that text, so later get(pattern) calls return the
        // supplied Pattern rather than compiling the text.
        _cache.put(pattern, compiled);
        return this;
    }

    public static RegexUtil getInstance()
    {
        return _instance;
    }

    public synchronized Pattern fromGlob(String glob)
    {
        Pattern regex = _globCache.get(glob);
        if (regex == null) {
            String text = globToRegexText(glob);
            regex = get(text);
            _globCache.put(glob, regex);
        }
        return regex;
    }

    public static String globToRegexText(String glob)
    {
        StringBuilder pattern = new StringBuilder();
        for (int i = 0, n = glob.length(); i < n; ++i) {
            char c = glob.charAt(i);
            switch (c) {
                case '?':
                    pattern.append('.');
                    break;
                case '*':
                    if (i < n - 1 && glob.charAt(i+1) == '*') {
                        ++i;
                        pattern.append(".*");
                    } else {
                        pattern.append("[^/]*");
                    }
                    break;
                default:
                    // Every non-alphanumeric character, including "/" and ".", is escaped with a
                    // backslash so it matches itself.
                    if (!Character.isLetterOrDigit(c)) {
                        pattern.append('\\');
                    }
                    pattern.append(c);
            }
        }
        return pattern.toString();
    }

    /**
     * A wildcard list as regex text: "*" matches any text, "?" one character, and commas separate
     * alternatives ("sencha-*,ext" gives "sencha\-.*|ext"). Null matches nothing but the empty text.
     */
    public static String wildcardToRegex(String wildcards)
    {
        StringBuilder pattern = new StringBuilder();
        // StringUtil.split trims each alternative and drops empty ones, so " a , ,b" yields two
        // alternatives joined by "|".
        for (String wildcard : StringUtil.split(wildcards, ",")) {
            if (pattern.length() > 0) {
                pattern.append('|');
            }
            for (char c : wildcard.toCharArray()) {
                if (c == '*') {
                    pattern.append(".*");
                } else if (c == '?') {
                    pattern.append('.');
                } else {
                    // Each remaining character is quoted on its own, so regex metacharacters such
                    // as "." or "+" match literally.
                    pattern.append(Pattern.quote(String.valueOf(c)));
                }
            }
        }
        return pattern.toString();
    }

    private static final RegexUtil _instance = new RegexUtil();

    private Map<String,Pattern> _cache = new HashMap<String,Pattern>();
    private Map<String,Pattern> _globCache = new HashMap<String,Pattern>();
    private Map<String,Pattern> _flagCache = new HashMap<String,Pattern>();
}
