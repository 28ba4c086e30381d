package com.sencha.util.filters;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

/**
 * A substring filter matches a set of substrings against the incoming string.
 */
public class SubstringFilter extends BaseStringFilter {
    private static final Logger _logger = SenchaLogManager.getLogger();

    private String[] _tests;

    public SubstringFilter(String content) {
        _tests = new String[] { content };
    }

    /**
     * The array is kept by reference, so later changes to it change this filter.
     */
    public SubstringFilter(String[] tests) { _tests = tests; }

    /**
     * Writes the substrings' path separators the platform's way, as file paths are tested.
     */
    public SubstringFilter normalizePathChars() {
        String[] tests = new String[_tests.length];
        for (int i = 0; i < tests.length; ++i) {
            tests[i] = PathUtil.normalizePathCharacters(_tests[i]);
        }
        _tests = tests;
        return this;
    }

    public boolean test(String name) {
        // Null never matches, so an exclusive filter includes null.
        if (name == null) {
            return false;
        }

        // Case-sensitive; any one contained substring is enough.
        for(String t : _tests) {
            if (name.contains(t)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return StringUtil.formatString("Substring(%s)", StringUtil.join(_tests, ", "));
    }
}
