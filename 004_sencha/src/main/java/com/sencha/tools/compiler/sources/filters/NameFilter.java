/*
 * Selects source files whose full path matches any of the given glob patterns, each converted to a
 * regular expression once at construction.
 */
package com.sencha.tools.compiler.sources.filters;

import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class NameFilter extends Filter<SourceFile>
{


    private List<Pattern> _patterns = new ArrayList<>();

    public NameFilter(String... classes)
    {

        for (String cls : classes) {
            // Each glob is passed through path-character normalization before it is converted to
            // regex text.
            _patterns.add(Pattern.compile(RegexUtil.getInstance().globToRegexText(PathUtil.normalizePathCharacters(cls))));
        }
    }

    @Override
    public boolean test(SourceFile obj)
    {

        String name = obj.getFullPath();
        for (Pattern p : _patterns) {
            // find() is used rather than matches(), so it is enough for the converted pattern to
            // match any part of the full path.
            if (p.matcher(name).find()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return StringUtil.formatString("FileName(%s)", StringUtil.join(_patterns, ", "));
    }

}
