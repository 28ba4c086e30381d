/*
 * Runs one JavaScript file through a preprocessing Parser and writes the result to tofile. Nested
 * opt elements are only collected until execute. At that point, each one expands its name and
 * value for Ant properties and puts them in one options map, which is passed to the parser as its
 * parameters. The directive-tag flag defaults to true. The whole input is read as a Unicode file
 * and parsed in memory.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.jsb.statements.Parser;
import com.sencha.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

public class JsPreprocessorTask extends BaseAntTask
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _file;
    private String _tofile;
    private boolean _includeDirectiveTags = true;
    private Map<String,Object> _options = new HashMap<String, Object>();
    private List<Opt> _helpers = new ArrayList<Opt>();

    public void setFile(String filename) {
        _file = getProject().replaceProperties(filename);
    }

    public void setTofile(String filename) {
        _tofile = getProject().replaceProperties(filename);
    }

    public void setIncludeDirectiveTags(boolean enable) {
        _includeDirectiveTags= enable;
    }

    public class Opt
    {
        private String _name;
        private String _value;

        public void setName(String name) {
            _name = name;
        }

        public void setValue(String value) {
            _value = value;
        }

        public void apply() {
            final Project p = getProject();
            // Expansion happens here, at execute, not in the setters. Two opts with the same
            // expanded name leave the later one's value in the map.
            _options.put(p.replaceProperties(_name), p.replaceProperties(_value));
        }
    }

    public Opt createOpt() {
        Opt o = new Opt();
        _helpers.add(o);
        return o;
    }

    @Override
    protected void doExecute()
    {
        Parser p = new Parser();
        p.setIncludeDirectiveTags(_includeDirectiveTags);

        for (Opt o : _helpers) {
            o.apply();
        }
        // All opts are applied before the map is handed to the parser.
        p.setParams(_options);

        if (_logger.isDebugEnabled()) {
            _logger.info("Preprocessing js file {} to {}", _file, _tofile);
        }

        String data = FileUtil.readUnicodeFile(_file);
        data = p.parse(data);
        FileUtil.writeFile(_tofile, data);
    }
}
