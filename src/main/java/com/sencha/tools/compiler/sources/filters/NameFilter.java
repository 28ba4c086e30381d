/*
 * Keeps source files whose canonical path matches any of the glob patterns passed to the
 * constructor, compiling each glob to a regex once.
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

    private List<Pattern> _patterns = new ArrayList<Pattern>();

    public NameFilter(String... classes) {
        for(String cls : classes){
            _patterns.add(Pattern.compile(RegexUtil.globToRegexText(PathUtil.normalizePathCharacters(cls))));
        }
    }

    @Override
    public boolean test(SourceFile obj) {
        String name = obj.getCanonicalPath();
        for(Pattern p : _patterns) {
            // find() succeeds on a match anywhere in the path, so the first hit returns true, and
            // an empty pattern list yields false.
            if(p.matcher(name).find()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString(){
        // Lists each compiled pattern's regex text, comma-separated.
        return StringUtil.formatString("FileName(%s)", StringUtil.join(_patterns, ", "));
    }
}
