/*
 * Holds one directive parsed from the text inside a comment. A leading "/" marks an end tag, the
 * first word is the name, and later word="value" pairs become attributes. Subclasses supply the
 * whole-line comment pattern, whose group 1 is that inner text, and a create factory;
 * parseDirective combines the two and returns null for lines that do not match.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.ExParse;
import com.sencha.util.RegexUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseDirective {
    /**
     * Each match is one name made of word characters, dots and hyphens, optionally followed by
     * ="..." with no double quote inside the value.
     */
    protected static final Pattern _directiveRe=RegexUtil.getInstance().get(
        "\\p{Blank}*([\\w\\.\\-]+)"+
            "(?:\\p{Blank}*[=]\\p{Blank}*\"([^\"]*)\")?",
        Pattern.CASE_INSENSITIVE);
    protected final Map<String,String> _attrs=new HashMap<String,String>();
    protected boolean _isEnd;
    protected String _name;

    protected abstract Pattern getCommentLineRe();

    protected abstract BaseDirective create(String text);

    protected BaseDirective() { }

    public BaseDirective(String text) {
        String str=text;

        if(_isEnd=str.startsWith("/"))
            str=str.substring(1);

        Matcher match=_directiveRe.matcher(str);
        String name=null;
        int end=0;

        // Matches must follow one another with nothing between them. For `x-compile foo=bar`,
        // "x-compile" ends at 9 and " foo" at 13, but the next match "bar" starts at 14, so the
        // unquoted value is rejected.
        while(match.find()) {
            int start=match.start();

            if(start!=end)
                throw new ExParse("Invalid directive: \"{0}\"",text).raise();

            // The first token is the name and may not carry a value; text starting with a non-name
            // character, such as "!x", fails the start check because the first match then starts
            // after 0.
            if(start==0) {
                name=match.group(1);

                if(match.group(2)!=null)
                    throw new ExParse("Invalid directive: \"{0}\"",text).raise();
            } else {
                if(_isEnd)
                    throw new ExParse("Invalid end directive: \"{0}\"",text).raise();

                _attrs.put(match.group(1),match.group(2));
            }

            end=match.end();
        }

        // Trailing non-blank text that no match consumed is rejected; an empty inner text passes
        // and leaves the name null.
        if(!str.substring(end).trim().isEmpty())
            throw new ExParse("Invalid directive: \"{0}\"",text).raise();

        _name=name;
    }

    protected BaseDirective parseDirective(String line){
        Matcher match=getCommentLineRe().matcher(line);
        if(match.matches()){
            String inner=match.group(1);
            return create(inner);
        }else
            return null;
    }
        

    public String getAttribute(String key) {
        return _attrs.get(key);
    }

    public boolean hasAttribute(String key) {
        return _attrs.containsKey(key);
    }

    public Map<String,String> getAttributes() {
        return _attrs;
    }

    public String getName() {
        return _name;
    }

    public boolean isEndTag(){
    	return _isEnd;
    }
}
