/*
 * Selects source files that define at least one class whose name matches any of the given regular
 * expressions. It checks both the class definitions parsed from the file and its explicit define
 * names. Patterns are compiled once in the constructor and tried in order, stopping at the first
 * hit.
 */
package com.sencha.tools.compiler.sources.filters;

import com.sencha.tools.compiler.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DefineFilter extends Filter<SourceFile>
{


    private List<Pattern>  _patterns  = new ArrayList<>();

    
    public DefineFilter(String ...classes)
    {
        for(String cls : classes){
            // Each argument is taken as a raw regular expression, not a glob, so an invalid one
            // throws from Pattern.compile here.
            _patterns.add(Pattern.compile(cls));
        }
    }
    
    @Override
    public boolean test(SourceFile obj)
    {
        for(MetaClassDefinition cls : obj.getClasses()){
            if(testName(cls.className)){
                return true;
            }
        }
        
        // check the explicitly defined class names as well
        for(String cls : obj.getExplicitDefines()){
            if(testName(cls)){
                return true;
            }
        }
        
        // With no patterns, testName is always false, so no file passes.
        return false;
    }

  
    private boolean testName(String name){
        for(Pattern p : _patterns){
            // find() accepts a match anywhere in the name, so the pattern Ext.grid also accepts
            // Ext.grid.Panel, and the unescaped dot matches any character.
            if(p.matcher(name).find()){
                return true;
            }
        }
        return false;
    }
    

    @Override
    public String toString()
    {
        return StringUtil.formatString("Define(%s)", StringUtil.join(_patterns,", "));
    }

}
