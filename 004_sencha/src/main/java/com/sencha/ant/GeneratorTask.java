/*
 * Fills a Generator's context from nested load and param elements, then runs it. Each createLoad
 * or createParam call appends its element to one list, in the order the elements appear. At
 * execute, every element writes into the generator's shared context map, so a later element
 * overwrites a key set by an earlier one. generate runs only after all of them have applied. The
 * dir/file and todir/tofile attributes set the generator's source and target directly.
 */
package com.sencha.ant;

import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.generator.Generator;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.slf4j.Logger;

public class GeneratorTask extends BaseAntTask
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    public interface ContextSource
    {
        public void apply();
    }

    /**
     * Copies key/value pairs from a file into the context. The file path is expanded for
     * properties and made absolute as soon as it is set.
     */
    public class Load implements ContextSource
    {
        private String _file;
        private LOAD_TYPE _type;

        public void setFile(String name) {
            Project project = getProject();
            String resolved = project.replaceProperties(name);
            _file = project.resolveFile(resolved).getAbsolutePath();
        }

        public void setType(String type) {
            // The type is upper-cased before the enum lookup, so "json" and "Properties" both
            // work; any other string makes valueOf throw IllegalArgumentException.
            _type = LOAD_TYPE.valueOf(type.toUpperCase());
        }

        @Override
        public void apply()
        {
            final Map<String,Object> context = _generator.getContext();
            LOAD_TYPE type = _type;
            // With no explicit type, the file extension picks one: "app.json" gives JSON,
            // "build.cfg" gives PROPERTIES, and "notes.txt" raises an argument error. The
            // missing-file check happens only on this path.
            if (type == null) {
                if (StringUtil.isNullOrEmpty(_file)) {
                    throw new ExArg("Missing required 'file' attribute on <load>").raise();
                }
                if (_file.endsWith(".json")) {
                    type = LOAD_TYPE.JSON;
                } else if (_file.endsWith(".properties") || _file.endsWith(".conf") || _file.endsWith(".cfg")) {
                    type = LOAD_TYPE.PROPERTIES;
                } else {
                    throw new ExArg("Unknown type of 'file' on <load>: '{0}'", _file).raise();
                }
            }
            switch (type) {
            case PROPERTIES:
                loadProperties(context);
                break;
            case JSON:
                loadJson(context);
                break;
            }
        }

        private void loadProperties(final Map<String,Object> context)
        {
            Configuration conf = new Configuration();
            conf.load(new File(_file));
            // Returning true keeps the iteration going, so every configuration entry is copied.
            conf.each(new Configuration.Each() {
                @Override
                public boolean each(String key, Object value) {
                    context.put(key, value);
                    return true;
                }
            });
        }

        @SuppressWarnings("unchecked")
        private void loadJson(final Map<String, Object> context)
        {
            // The whole file is parsed as one JSON object; only its top-level keys are copied, and
            // nested values go in unchanged as single entries.
            Map<String, Object> obj = JsonUtil.fromJson(FileUtil.readFile(_file), Map.class);
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                context.put(entry.getKey(), entry.getValue());
            }

            // containsKey looks at the whole context, so a name put there by an earlier element
            // also gets copied to appName when this file ends in app.json.
            if (_file.endsWith("app.json") && context.containsKey("name")) {
                context.put("appName", context.get("name"));
            }
        }
    }

    /**
     * A single name/value pair for the context. The value comes either from value
     * (property-expanded when it is a String) or from location (made an absolute file path);
     * whichever setter runs last decides it.
     */
    public class Param implements ContextSource
    {
        private String _name;
        private Object _value;

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = getProject().replaceProperties(name);
        }

        public void setLocation(Object value)
        {
            Project project = getProject();
            String resolved = project.replaceProperties(value.toString());
            _value = project.resolveFile(resolved).getAbsolutePath();
        }

        public Object getValue() {
            return _value;
        }

        public void setValue(Object value) {
            if (value instanceof String) {
                _value = getProject().replaceProperties((String) value);
            } else {
                _value = value;
            }
        }

        @Override
        public void apply()
        {
            final Map<String,Object> context = _generator.getContext();
            context.put(getName(), getValue());
        }
    }

    public enum LOAD_TYPE { JSON, PROPERTIES }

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

    public void setDir(String dir) {
        _generator.setSource(dir);
    }

    public void setFile(String file) {
        _generator.setSource(file);
    }

    public void setTodir(String dir) {
        _generator.setTarget(dir);
    }

    /**
     * Unlike todir, tofile also marks the target as a single file.
     */
    public void setTofile(String file) {
        _generator.setTarget(file);
        _generator.setTargetFile(true);
    }

    /**
     * Filled by createLoad and createParam in element order; doExecute applies the entries in this
     * order.
     */
    private final List<ContextSource> _contextSources = new ArrayList<GeneratorTask.ContextSource>();

    private final Generator _generator = new Generator();

    @Override
    public void doExecute()
    {
        _logger.debug("Running generate");

        for (ContextSource contextSource : _contextSources) {
            contextSource.apply();
        }
        _generator.generate();
    }
}
