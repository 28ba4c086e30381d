/*
 * Ant task that runs Sencha command-line commands written as the task's element text. addText
 * collects the text with project properties expanded. doExecute may first apply a configuration
 * taken from the project property __baseconfig__. It then turns each usable line of the text into
 * one argument and passes the array to Sencha.dispatch.
 */
package com.sencha.ant;

import com.sencha.command.Sencha;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.PropertyHelper;
import org.slf4j.Logger;

public class SenchaCommandTask extends BaseAntTask
{
    private static final Logger _logger = SenchaLogManager.getLogger();
    private StringBuilder _text = new StringBuilder();
    
    public void addText(String text)
    {
        if (!StringUtil.isNullOrEmpty(text))
        {
            // Each chunk is expanded as it arrives and appended with no separator, so consecutive
            // chunks join directly.
            _text.append(getProject().replaceProperties(text));
        }
    }

    public String getText()
    {
        return _text.toString();
    }
    
    @Override
    public void doExecute()
    {
        Sencha cmd = new Sencha();
        Object baseConfig = PropertyHelper.getProperty(getProject(), "__baseconfig__");
        if (baseConfig != null)
        {
            _logger.debug("loading '__baseconfig__' from project");
            // __baseconfig__ may be a JSON string, which is parsed into a new Configuration, or a
            // Configuration object, which is used as is. For any other type setConfiguration is
            // never called.
            Configuration cfg = null;
            if (baseConfig instanceof String)
            {
                cfg = new Configuration().loadJson((String)baseConfig);
            }
            else if (baseConfig instanceof Configuration)
            {
                cfg = (Configuration)baseConfig;
            }
            if (cfg != null)
            {
                cmd.setConfiguration(cfg);
            }
        }
        
        // parse text to line commands
        String text = StringUtil.normalizeLineEndings(getText().trim());
        List<String> cleaned = new ArrayList<String>();
        // Each line becomes one argument, so spaces do not split it: the text "-sdk x\n#
        // note\nbuild" yields ["-sdk x", "build"]. Blank lines and lines starting with # are
        // dropped.
        String[] parts = text.split("\n");
        for (String p : parts)
        {
            if (!StringUtil.isNullOrEmpty(p))
            {
                p = p.trim();
                if (!p.isEmpty() && !p.startsWith("#"))
                {
                    cleaned.add(p);
                }
            }
        }
        
        if (_logger.isTraceEnabled())
        {
            for(String arg : cleaned)
            {
                _logger.trace("arg : {}", arg);
            }    
        }

        cmd.dispatch(cleaned.toArray(new String[cleaned.size()]));
    }
}
