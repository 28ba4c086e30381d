/*
 * Runs a code generator from an Ant task, configured by attributes and nested elements. Ant calls
 * the setters first, which record paths, a source and a target. Each nested <load> and <param>
 * element is queued as a context source and applied only inside doExecute. doExecute sets up the
 * data store when both store and basedir are known, then fills the generator's context from the
 * queued sources in declaration order. It then configures any merge tool, runs generate, and
 * reports the number of merge conflicts in the merge.conflicts property.
 */
package com.sencha.ant;

import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.generator.DataStoreImpl;
import com.sencha.tools.generator.Generator;
import com.sencha.util.Configuration;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

public class GeneratorTask extends BaseAntTask {

    /**
     * Each implementation writes entries into the generator's context map when doExecute calls
     * apply.
     */
    public interface ContextSource {
        void apply();
    }

    /**
     * Load.setType upper-cases its attribute and matches it against these names, so "json" and
     * "Json" both select JSON; valueOf throws IllegalArgumentException for any other name.
     */
    public enum LOAD_TYPE {
        JSON,
        PROPERTIES
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Sources are kept in the order Ant created the nested elements and applied in that order, so
     * a later <load> or <param> overwrites a key set by an earlier one.
     */
    private final List<ContextSource> _contextSources = new ArrayList<ContextSource>();
    private final Generator _generator = new Generator();

    /**
     * Stays null unless the basedir attribute is set, or unless doExecute derives it from a
     * directory target.
     */
    private File _baseDir;
    private File _store;
    private Boolean _keepMergeFiles = false;

    /**
     * Ant calls this once per nested <load>, before its attributes are set; that is harmless
     * because apply reads the attributes only at execution time.
     */
    public Load createLoad() {
        Load load = new Load();
        _contextSources.add(load);
        return load;
    }

    public Param createParam() {
        Param param = new Param();
        _contextSources.add(param);
        return param;
    }

    public void setBasedir(String baseDir) {
        _baseDir = PathUtil.getAbsoluteFile(baseDir);
    }

    /**
     * Shares the generator's source with setFile, so whichever of dir or file Ant sets last wins.
     */
    public void setDir(String dir) {
        _generator.setSource(dir);
    }

    public void setFile(String file) {
        _generator.setSource(file);
    }

    public void setKeepMergeFiles(boolean keep) {
        _keepMergeFiles = keep;
    }

    public void setOriginal(String original) {
        // values starting with "no-legacy" leave the original load path unset
        if (!StringUtil.isNullOrEmpty(original) && !original.startsWith("no-legacy")) {
            _logger.debug("Setting original load path to {}", original);
            _generator.setOriginal(PathUtil.getAbsoluteFile(original));
        }
    }

    public void setStore(String store) {
        _store = PathUtil.getAbsoluteFile(store);
    }

    public void setTodir(String dir) {
        _generator.setTarget(dir);
    }

    /**
     * Marks the target as a single file, which stops doExecute from using the target as the
     * basedir.
     */
    public void setTofile(String file) {
        _generator.setTarget(file);
        _generator.setTargetFile(true);
    }

    @Override
    public void doExecute() {
        final Project proj = getProject();

        // Only the exact string "true" turns architect mode on; any other value or an unset
        // property leaves it off.
        if ("true".equals(proj.getProperty("cmd.architect.mode"))) {
            _generator.setArchitectMode(true);
        }

        _logger.debug("Running generate");

        // with a store but no basedir, the target dir becomes the basedir,
        // unless the target is a single file
        if (_store != null && _baseDir == null && _generator.isTargetFile() == false) {
            // For example, store="cache/store.json" with todir="out" and no basedir makes basedir
            // the absolute path of out, so the check below then passes.
            setBasedir(_generator.getTarget());
        }

        _generator.setKeepMergeFiles(_keepMergeFiles);

        // A store and a basedir must be given together. If only one is given, ExArg is raised; if
        // neither is given, no data store is installed.
        if (_store != null && _baseDir != null) {
            _logger.debug("Initialize generator store {} (basedir={})", _store, _baseDir);
            _store.getParentFile().mkdirs();
            _generator.setDataStore(new DataStoreImpl(_store, _baseDir));
        }
        else if(_baseDir != null) {
            new ExArg("Must provide 'store' attribute with 'basedir'").raise();
        }
        else if (_store != null) {
            new ExArg("Must provide 'basedir' attribute with 'store'").raise();
        }

        // Sources are applied only after the data store is configured and before the merge tool
        // and generate.
        for (ContextSource contextSource : _contextSources) {
            contextSource.apply();
        }
        // if we have a merge tool, configure the merge tool arguments
        String mergeTool = proj.getProperty("cmd.merge.tool");
        if (!StringUtil.isNullOrEmpty(mergeTool)) {
            _generator.setMergeTool(mergeTool);
            // The arguments are read only when a merge tool is set, so cmd.merge.tool.args alone
            // has no effect.
            String mergeToolArgs = proj.getProperty("cmd.merge.tool.args");
            if (!StringUtil.isNullOrEmpty(mergeToolArgs)) {
                _generator.setMergeToolArgs(mergeToolArgs);
            }
        }

        _generator.generate();

        int conflicts = _generator.getMergeConflicts();
        // With zero conflicts the merge.conflicts property is not touched.
        if (conflicts > 0) {
            _logger.debug("Detected {} merge conflicts", conflicts);
            proj.setProperty("merge.conflicts", String.format("%d", conflicts));
        }
    }

    public class Load implements ContextSource {

        private String _file;
        private LOAD_TYPE _type;

        public void setFile(String name) {
            Project proj = getProject();
            name = proj.replaceProperties(name);
            // Property references are expanded first, then a relative name is resolved against the
            // project's base directory.
            _file = proj.resolveFile(name).getAbsolutePath();
        }

        public void setType(String type) {
            _type = LOAD_TYPE.valueOf(type.toUpperCase());
        }

        public void apply() {
            Map<String, Object> context = _generator.getContext();
            // An explicit type wins over the extension. Without one, "settings.cfg" is loaded as
            // PROPERTIES, and "data.yaml" raises ExArg.
            LOAD_TYPE type = _type;
            if (type == null) {
                if (StringUtil.isNullOrEmpty(_file)) {
                    throw new ExArg("Missing required 'file' attribute on <load>").raise();
                }
                else if (_file.endsWith(".json")) {
                    type = LOAD_TYPE.JSON;
                } else if (_file.endsWith(".properties") || _file.endsWith(".conf") || _file.endsWith(".cfg")) {
                    type = LOAD_TYPE.PROPERTIES;
                } else {
                    throw new ExArg("Unknown type of 'file' on <load>: '{0}'", _file).raise();
                }
            }

            switch(type) {
                case PROPERTIES: {
                    loadProperties(context);
                    break;
                }
                case JSON: {
                    loadJson(context);
                    break;
                }
            }
        }

        private void loadProperties(final Map<String, Object> context) {
            Configuration conf = new Configuration();
            conf.load(new File[] { new File(_file) });

            conf.each(new Configuration.Each() {
                @Override
                public boolean each(String key, Object value) {
                    context.put(key, value);
                    return true;
                }
            });
        }

        private void loadJson(Map<String, Object> context) {
            Map<String, Object> obj = JsonUtil.loadJson(
                    new File(_file),
                    Map.class
            );

            // Only top-level keys are copied; nested JSON values go in as the loaded objects.
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                context.put(entry.getKey(), entry.getValue());
            }

            // when loading an app.json, its "name" is also made available as "appName"
            if(_file.endsWith("app.json") && context.containsKey("name")) {
                context.put("appName", context.get("name"));
            }
        }
    }

    /**
     * Adds one name/value pair to the generator's context.
     */
    public class Param implements ContextSource {

        private String _name;
        private Object _value;

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = getProject().replaceProperties(name);
        }

        /**
         * Replaces any earlier value with an absolute path, so whichever of value or location Ant
         * sets last wins.
         */
        public void setLocation(Object value) {
            Project proj = getProject();
            String location = value.toString();
            location = proj.replaceProperties(location);
            _value = proj.resolveFile(location).getAbsolutePath();
        }

        public Object getValue() {
            return _value;
        }

        public void setValue(Object value) {
            // Only string values get ${...} property expansion; other objects are stored as given.
            if (value instanceof String) {
                _value = getProject().replaceProperties(((String)value));
            } else {
                _value = value;
            }
        }

        @Override
        public void apply() {
            _logger.trace("setParam: {} {}", _name, _value);
            Map<String, Object> context = _generator.getContext();
            context.put(getName(), getValue());
        }
    }

}
