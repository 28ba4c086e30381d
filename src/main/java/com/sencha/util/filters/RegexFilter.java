/*
 * Checks a string against one or more regular expressions obtained from RegexUtil, and accepts it
 * when any of the patterns is found anywhere within it.
 */
package com.sencha.util.filters;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * A regex filter matches a set of regex expressions against the passed in string
 */
public class RegexFilter extends BaseStringFilter {
    private static final Logger _logger = SenchaLogManager.getLogger();

    private Pattern[] _tests;

    public RegexFilter(String filter) {
        _tests = new Pattern[] {RegexUtil.getInstance().get(filter) };
    }

    public RegexFilter(String[] filters) {
        List<Pattern> tst = new ArrayList<Pattern>();
        for (String filter : filters) {
            tst.add(RegexUtil.getInstance().get(filter));
        }
        _tests = tst.toArray(new Pattern[tst.size()]);
    }

    public RegexFilter(List<String> filters) {
        // A list is copied into an array and handled by the array constructor.
        this(filters.toArray(new String[filters.size()]));
    }

    public boolean test(String name) {
        // Null never matches, so an exclusive RegexFilter's isIncluded returns true for null.
        if (name == null) {
            return false;
        }

        for(Pattern p : _tests) {
            // find() allows a partial match, so a pattern like \.js accepts both a/b.js and
            // a/b.json unless it is anchored.
            if (p.matcher(name).find()) {
                return true;
            }
        }

        // With no patterns, nothing ever matches.
        return false;
    }

    @Override
    public String toString() {
        return StringUtil.formatString("Regex(%s)", StringUtil.join(_tests, ", "));
    }
}
