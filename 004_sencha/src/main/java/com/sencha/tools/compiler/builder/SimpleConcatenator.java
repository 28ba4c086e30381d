/*
 * Writes the source of each file in a SourceFileCache to the given writer, in the cache's order,
 * each followed by StringUtil.NewLine. Any I/O or path error is wrapped in ExBuild and raised.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;
import com.sencha.util.StringUtil;

import java.io.Writer;
import java.util.List;

import org.slf4j.Logger;

public class SimpleConcatenator extends BaseConcatenator
{
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    public SimpleConcatenator()
    {
        
    }

    @Override
    public void doConcat(SourceFileCache cache, Writer writer)
    {
        try
        {
            List<SourceFile> sources = cache.getSourceFiles();            
            for (SourceFile sf: sources)
            {
                _logger.debug("writing file : {}", sf.getFile().getCanonicalPath());
                writer.append(sf.getSource()).append(StringUtil.NewLine);
            }
        }
        catch (Exception ex)
        {
            // The first failure ends the loop; text already appended stays in the writer.
            throw new ExBuild(ex).raise();
        }
    }

}
