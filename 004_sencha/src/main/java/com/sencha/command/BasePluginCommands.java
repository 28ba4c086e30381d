/*
 * Finds a plugin.xml build file and runs named Ant targets from it for plugin-backed commands. The
 * static getPluginFile searches the app, workspace, framework and cmd config directories in that
 * order. PluginLocatorCommand caches what it finds. BasePluginCommand calls its validation hook
 * and then hands the file, target and parameter map to an AntRunner. BaseNamePathCommand fills in
 * name and path parameters, with defaults, before passing the call on.
 */
package com.sencha.command;

import com.sencha.ant.AntRunner;
import com.sencha.cli.Command;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public abstract class BasePluginCommands
        extends BaseConfigCommands {
    protected class PluginLocatorCommand
            extends Command {
        /**
         * Returns the cached path if one was set by setPluginFile or by an earlier lookup.
         * Otherwise it runs the static search and stores the result, so later calls on the same
         * instance skip the search.
         */
        public String getPluginFile(Configuration config) {
            if (!StringUtil.isNullOrEmpty(_pluginFile)) {
                return _pluginFile;
            }

            _pluginFile = BasePluginCommands.getPluginFile(config);
            _logger.debug("located plugin {}", _pluginFile);

            return _pluginFile;
        }

        public void setPluginFile(String file) {
            _pluginFile = file;
        }

        private String _pluginFile;
    }

    protected class BasePluginCommand
            extends PluginLocatorCommand {
        protected BasePluginCommand() {
        }

        /**
         * All overloads end here. validateCurrentConfig runs before any AntRunner is built, so a
         * subclass can stop the call by throwing from it.
         */
        protected void run(String target,
                           Map<String, Object> params,
                           Configuration config) {
            validateCurrentConfig();

            AntRunner runner = new AntRunner();
            runner.setConfiguration(config);
            runner.run(new File(getPluginFile(config)), target, params, null);
        }

        /**
         * BaseNamePathCommand overrides this overload, so run(target) reaches that override and
         * gets the args.* defaults. run(target, config) calls the three-argument form directly and
         * skips them.
         */
        protected void run(String target, Map<String, Object> params) {
            run(target, params, getConfiguration());
        }

        protected void run(String target, Configuration config) {
            // A new mutable map is passed so overrides further down can put entries into it.
            run(target, new HashMap<String, Object>(), config);
        }

        protected void run(String target) {
            run(target, new HashMap<String, Object>());
        }

        /**
         * Empty hook, called before each Ant run; subclasses override it to check the
         * configuration.
         */
        public void validateCurrentConfig() {
        }
    }

    public class BaseNamePathCommand
            extends BasePluginCommand {
        public BaseNamePathCommand() {
        }

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        private String _name;

        public String getPath() {
            return _path;
        }

        public void setPath(String path) {
            _path = path;
        }

        private String _path;

        @Override
        protected void run(String target, Map<String, Object> params) {
            // Empty values fall back to "." and "default" before the parameters are built.
            // Example: name "foo.bar" gives args.filename "foo/bar" when the separator is '/', and
            // path "." is made absolute.
            if (StringUtil.isNullOrEmpty(_path)) {
                _path = ".";
            }

            if (StringUtil.isNullOrEmpty(_name)) {
                _name = "default";
            }

            // The caller's map is changed in place, so it must be mutable.
            params.put("args.name", _name);
            params.put("args.filename", _name.replace(".", File.separator));
            params.put("args.path", PathUtil.getAbsolutePath(_path));

            super.run(target, params);
        }
    }

    /**
     * Each later directory is tried only when the candidate before it does not exist. If cmd.dir
     * is absent, the null parent makes java.io.File resolve "plugin.xml" against the working
     * directory. The result is an absolute path; when nothing exists, ExState is thrown.
     */
    public static String getPluginFile(final Configuration config) {
        String appConfigDir = (config.has("app.config.dir") ? config.get("app.config.dir").toString() : null);
        String workspaceConfigDir = (config.has("workspace.config.dir") ? config.get("workspace.config.dir").toString() : null);
        String frameworkConfigDir = (config.has("framework.config.dir") ? config.get("framework.config.dir").toString() : null);
        String cmdConfigDir = (config.has("cmd.dir") ? config.get("cmd.dir").toString() : null);
        File plugin = null;

        _logger.debug("checking {} for plugin.xml", appConfigDir);
        if (!StringUtil.isNullOrEmpty(appConfigDir)) {
            plugin = new File(appConfigDir, "plugin.xml");
        }

        _logger.debug("checking {} for plugin.xml", workspaceConfigDir);
        if (((plugin == null) || !plugin.exists()) && !StringUtil.isNullOrEmpty(workspaceConfigDir)) {
            plugin = new File(workspaceConfigDir, "plugin.xml");
        }

        _logger.debug("checking {} for plugin.xml", frameworkConfigDir);
        if (((plugin == null) || !plugin.exists()) && !StringUtil.isNullOrEmpty(frameworkConfigDir)) {
            plugin = new File(frameworkConfigDir, "plugin.xml");
        }

        _logger.debug("checking {} for plugin.xml", cmdConfigDir);
        if ((plugin == null) || !plugin.exists()) {
            plugin = new File(cmdConfigDir, "plugin.xml");
        }

        if ((plugin != null) && plugin.exists()) {
            return PathUtil.getAbsolutePath(plugin);
        }

        throw new ExState("Failed to locate plugin.xml");
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
