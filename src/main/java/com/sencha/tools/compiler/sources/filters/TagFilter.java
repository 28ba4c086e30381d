/*
 * Selects source files whose symbol tags include any of the given tag names. Each name is compared
 * as an exact key of the file's tag map.
 */
package com.sencha.tools.compiler.sources.filters;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class TagFilter extends Filter<SourceFile>
{

    private static final Logger _logger    = SenchaLogManager.getLogger();

    private List<String>          _tags    = new ArrayList<>();


    
    public TagFilter(String ...tags)
    {
        for(String tag:tags){
            // Tags are stored as plain strings, so neither pattern matching nor case folding
            // applies.
            _tags.add(tag);
        }
    }
    
    @Override
    public boolean test(SourceFile obj)
    {
        // The guard avoids building the tag key set for the log message when tracing is off.
        if(_logger.isTraceEnabled()){
            _logger.trace("Checking for {} in {}",_tags,obj.getSymbols().getTags().keySet());
        }
        
        for (String tag : _tags) {
            if(obj.getSymbols().getTags().containsKey(tag)){
                return true;
            }
        }
        // An empty tag list never lets a file through.
        return false;
    }
    

    @Override
    public String toString()
    {
        return StringUtil.formatString("Tag(%s)", StringUtil.join(_tags, ", "));
    }

}
