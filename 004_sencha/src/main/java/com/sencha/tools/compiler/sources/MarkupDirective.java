/*
 * Recognises directives written inside HTML comments, such as <!-- <x-compile> --> or <!--
 * </x-compile> -->. BaseDirective then parses the text between the angle brackets into a
 * MarkupDirective.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.util.RegexUtil;

import java.util.regex.Pattern;

public class MarkupDirective extends BaseDirective {

    public MarkupDirective(String text){
        super(text);
    }
    
    protected MarkupDirective() { }

    protected Pattern getCommentLineRe(){
        return _commentLineRe;
    }
    
    protected BaseDirective create(String directive){
        return new MarkupDirective(directive);
    }

    private static final Pattern _commentLineRe = RegexUtil.getInstance().get(
        "^\\p{Blank}*<\\!\\-\\-\\p{Blank}*<(.*)"
    	 +"\\p{Blank}*>\\p{Blank}*\\-\\-\\>\\p{Blank}*$");

    /**
     * Returns null when the whole line is not such a comment; the throwaway instance only gives
     * access to parseDirective.
     */
    public static MarkupDirective parse(String directive){
        return (MarkupDirective)new MarkupDirective().parseDirective(directive);
    }
}
