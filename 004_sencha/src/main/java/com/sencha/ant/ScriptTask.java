package com.sencha.ant;

import com.sencha.util.FileUtil;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.taskdefs.optional.script.ScriptDef;
import org.apache.tools.ant.taskdefs.optional.script.ScriptDefBase;

/**
 * Ant scriptdef whose nested text becomes the body of a JavaScript function named after the
 * definition. Nested script files are evaluated once, before the first call to that function.
 */
public class ScriptTask extends ScriptDef
{
    //--------------------------------------
    //  Inner Classes
    //--------------------------------------

    public class SourceEntry
    {
        //--------------------------------------
        //  Members
        //--------------------------------------

        private String _fileName;

        //--------------------------------------
        //  Construction
        //--------------------------------------

        public SourceEntry()
        {
            // Building an entry registers it, so the script files are evaluated in the order Ant
            // creates the nested elements.
            _sources.add(this);
        }

        //--------------------------------------
        //  Accessors
        //--------------------------------------

       /**
        * Set the src attribute. This is the name of a file to
        * load the script from.
        * @param filename the name of the file containing the script.
        */

        public void setSrc(String filename)
        {
            _fileName = filename;
        }

        /**
        * If set, it is the name of a file to load the script from.
        * @return the file name or null if not set.
        */

        public String getSrc()
        {
            // Properties are expanded on every read, so the path is resolved against the project's
            // properties at evaluation time, not when the attribute is set.
            return getProject().replaceProperties(_fileName);
        }

        /**
         * Read in the script from the file given by the src attribute.
         * @return the script as a string.
         */

        public String getSourceContent()
        {
            File f = new File(getSrc());
            return FileUtil.readUnicodeFile(f);
        } 
    }
    
    //--------------------------------------
    //  Members
    //--------------------------------------
    
    private List<SourceEntry> _sources = new ArrayList<SourceEntry>();
    private StringBuilder _bodyText = new StringBuilder();
    private JavaScriptHost _host = new JavaScriptHost();
    private String _defName;
    private String _funcName;
    private boolean _evaluated;
    
    //--------------------------------------
    //  Script
    //--------------------------------------
    
    public void addText(String text)
    {
        // Every chunk gets a trailing newline so that consecutive text blocks or files never join
        // onto one line.
        _bodyText.append(text).append(StringUtil.NewLine);
    }
    
    public SourceEntry createScript()
    {
        return new SourceEntry();
    }
    
    public void setSrc(File file)
    {
        addText(FileUtil.readUnicodeFile(file));
    }
    
    @Override
    public void setName(String name)
    {
        _defName = name;
        // A JavaScript function name cannot contain '-', so "copy-files" is defined and called as
        // copy_files.
        _funcName = _defName.replace("-", "_");
        super.setName(name);
    }
    
    @Override
    public void execute()
    {
        // The language is forced to javascript regardless of any language attribute, because the
        // body is evaluated by the JavaScript host.
        setLanguage("javascript");
        super.execute();
    }
    
    private void evaluateScripts()
    {
        if (!_evaluated)
        {
            // The flag is set before any evaluation, so a failing source is not retried on later
            // calls.
            _evaluated = true;
            StringBuilder text = new StringBuilder();
            for(SourceEntry entry : _sources)
            {
                _host.eval(entry.getSrc(), entry.getSourceContent());
            }
            String function = StringUtil.formatString(
                    "function %s(){%s}",
                    _funcName, _bodyText);
            
            _host.eval(_defName, function);
            _host.set("project", getProject());
        }
    }
    
    @SuppressWarnings("rawtypes")
    public void executeScript(Map attributes, Map elements, ScriptDefBase instance)
    {
        evaluateScripts();
        
        // These globals are bound for one call only and cleared afterwards, so one invocation
        // never sees the previous invocation's attributes or instance.
        _host.set("attributes", attributes);
        _host.set("elements", elements);
        _host.set("self", instance);
        
        _host.eval(null, StringUtil.formatString("%s();", _funcName));
        
        _host.set("attributes", null);
        _host.set("elements", null);
        _host.set("self", null);
    }
}
