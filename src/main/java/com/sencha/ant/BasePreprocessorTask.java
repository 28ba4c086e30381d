package com.sencha.ant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;

/**
 * Base of the tasks that preprocess one file (file, tofile) with options taken from nested
 * &lt;opt name="" value=""/&gt; elements.
 */
public abstract class BasePreprocessorTask extends BaseAntTask
{
    public void setFile(String filename) {
        _file = getProject().replaceProperties(filename);
    }

    public void setTofile(String filename) {
        _tofile = getProject().replaceProperties(filename);
    }

    /**
     * One option. Name and value are expanded at execute time; a repeated name keeps the last value.
     */
    public class Opt
    {
        public void setName(String name) {
            _name = name;
        }

        public void setValue(String value) {
            _value = value;
        }

        public void apply(Map<String, Object> options) {
            Project p = getProject();
            options.put(p.replaceProperties(_name), p.replaceProperties(_value));
        }

        private String _name;
        private String _value;
    }

    public Opt createOpt() {
        Opt o = new Opt();
        _opts.add(o);
        return o;
    }

    /**
     * The whole input is read before any output is written, so tofile may name the same file.
     */
    protected abstract void doPreprocess(Map<String, Object> options, String fromFile, String toFile);

    @Override
    protected void doExecute()
    {
        Map<String, Object> options = new HashMap<String, Object>();
        for (Opt o : _opts) {
            o.apply(options);
        }
        doPreprocess(options, _file, _tofile);
    }

    private String _file;
    private String _tofile;
    private final List<Opt> _opts = new ArrayList<Opt>();
}
