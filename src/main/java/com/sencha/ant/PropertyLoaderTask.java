package com.sencha.ant;

import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

public class PropertyLoaderTask extends BaseAntTask {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Shadows java.io.File inside this task, which is why doExecute names java.io.File in full.
     */
    public class File {

        private String _path;
        private Boolean _required;
        private String _prefix;

        public File() {

        }

        public void setPath(String path) {
            _path = path;
        }

        public String getPath() {
            return _path;
        }

        public void setRequired(boolean enable) {
            _required = enable;
        }

        public boolean getRequired() {
            if (_required != null) {
                return (boolean) _required;
            }

            return PropertyLoaderTask.this._required;
        }

        public void setPrefix(String prefix) {
            _prefix = prefix;
        }

        public String getPrefix() {
            // An empty prefix falls back to the task's prefix, so "" cannot clear the task-level
            // prefix.
            if (!StringUtil.isNullOrEmpty(_prefix)) {
                return _prefix;
            }

            return PropertyLoaderTask.this._prefix;
        }
    }

    private List<File> _files = new ArrayList<File>();
    private String _prefix;
    private String _keyTemplate  = "{0}.{1}";
    private boolean _required;
    private String _file;

    public void setPrefix(String prefix) {
        _prefix = prefix;
    }

    public void setKeyTemplate(String template) {
        _keyTemplate = template;
    }

    public void setRequired(String required) {
        // Any value that StringUtil.isTrue does not accept leaves the task optional.
        _required = StringUtil.isTrue(required);
    }

    // convenience - search can be made for multiple prop files inside a
    // nested block or a single one via an attribute - if an attribute is
    // set, then no nested file nodes are allowed
    public void setFile(String filename) {
        _file = filename;
    }

    @Override
    protected void doExecute() {

        Project proj = getProject();
        Configuration config = new Configuration();

        if (!StringUtil.isNullOrEmpty(_file)) {
            // The conflict is detected only at execution, after Ant has created all the nested
            // elements.
            if (_files.size() > 0) {
                throw new ExState("The 'file' attribute and nested 'file' nodes may not be specified at the same time").raise();
            }

            // This entry sets no required flag or prefix of its own, so the task-level values
            // apply to it.
            File f = new File();
            f.setPath(_file);
            _files.add(f);
        }

        // loading initial set from current project
        for (Object prop : proj.getProperties().keySet()) {
            String key = prop.toString();
            Object value = proj.getProperties().get(prop);
            config.setNewProperty(key, value);
        }

        // load from property files
        for(File f : _files) {
            java.io.File propFile = PathUtil.getCanonicalFile(f.getPath());

            // A missing required file raises ExNotFound; a missing optional file is logged and
            // skipped.
            if (!propFile.exists()) {
                if(f.getRequired()) {
                    throw new ExNotFound("Required property file {0} does not exist", propFile).raise();
                }
                else {
                    _logger.warn("Specified property file {} does not exist", propFile);
                    continue;
                }
            }

            config.setPrefixTemplate(_keyTemplate);

            // Only the .json extension selects JSON loading; every other name is read as a
            // properties file.
            if (propFile.getName().endsWith(".json")) {
                config.loadJson(propFile, f.getPrefix(), f.getRequired());
            }
            else {
                config.loadNewProperties(f.getPrefix(), propFile);
            }
        }

        config.evaluatePropertyReferences();

        // push everything back to ant, things that are set already will not be overwritten
        for (Map.Entry<String, Object> entry : config.getData().entrySet()) {
            Object value = entry.getValue();
            // Null values are skipped, because setNewProperty needs a string.
            if (value != null) {
                String key = entry.getKey();
                proj.setNewProperty(key, value.toString());
            }
        }
    }

    public File createFile() {
        File f = new File();
        _files.add(f);
        return f;
    }
}
