/*
 * Base classes for commands that run one named target of the build environment. doExecute calls
 * the validation hook and then hands the target, a parameter map and the configuration to
 * BuildEnvironment.execute. The parameter map is built by a chain of getParameters overrides: each
 * calls super first and then adds its own "args." entries, so BaseNamePathCommand yields
 * args.name, args.filename and args.path together. A name or path that was never set falls back to
 * an overridable default.
 */
package com.sencha.command;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.plugin.PluginManager;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public abstract class BasePluginCommands extends BaseConfigCommands {

    /**
     * True when the configuration names a framework (framework.dir), i.e. the command was issued
     * from a framework or from an application that uses one.
     */
    public boolean hasFramework() {
        return !StringUtil.isNullOrEmpty(getFrameworkPath());
    }

    public static class BasePluginCommand extends BaseSenchaCommand {
        /**
         * The validation hook runs before the build environment is fetched, so an override that
         * throws stops the command before any target executes.
         */
        protected void doExecute(String target) {
            this.validateCurrentConfig();
            BuildEnvironment be = this.getBuildEnvironment();
            be.execute(
                target,
                getParameters(),
                getConfiguration()
            );
        }

        /**
         * Each call returns a new mutable map, so overrides can add entries to what super returns
         * without affecting other calls.
         */
        protected Map<String, Object> getParameters() {
            return new HashMap<>();
        }

        /**
         * Empty by default; it is the hook doExecute calls first.
         */
        public void validateCurrentConfig() {};

        private final Logger _logger = SenchaLogManager.getLogger();

        private PluginManager _pluginManager = new PluginManager();

        private File _pluginFile;
    }

    public static class BaseNameCommand extends BasePluginCommand {
        private String _name;

        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        /**
         * args.filename turns the dotted name into a path with forward slashes: "view.main.Main"
         * becomes "view/main/Main" on any platform, because the dots are first replaced by the
         * platform separator and then converted to Unix separators.
         */
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();

            String name = StringUtil.defaultString(_name, getDefaultName());

            params.put("args.name", name);
            params.put("args.filename", PathUtil.convertPathCharsToUnix(
                name.replace(".", File.separator)
            ));

            return params;
        }

        /**
         * Fallback used by getParameters when no name was set; subclasses override it to supply
         * one.
         */
        protected String getDefaultName() {
            return null;
        }
    };


    public static class BaseNamePathCommand extends BaseNameCommand {
        private String _path;

        public String getPath() {
            return _path;
        }

        public void setPath(String path) {
            _path = path;
        }

        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();

            // An unset path uses getDefaultPath and is then made absolute, so the default "." puts
            // the current directory's absolute path into args.path.
            String path = StringUtil.defaultString(_path, getDefaultPath());
            path = PathUtil.getAbsolutePath(path);

            params.put("args.path", path);
            _logger.debug("BaseNamePathCommand => args.path : {}", path);

            return params;
        }

        protected String getDefaultPath() {
            return ".";
        }

        private static final Logger _logger = SenchaLogManager.getLogger();
    }

    public static class BasePathCommand extends BasePluginCommand {
        private String _path;

        public String getPath() {
            return _path;
        }

        public void setPath(String path) {
            _path = path;
        }

        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();

            // Same path handling as BaseNamePathCommand, but without the name parameters.
            String path = StringUtil.defaultString(_path, getDefaultPath());
            path = PathUtil.getAbsolutePath(path);

            params.put("args.path", path);

            _logger.debug("BasePathCommand => args.path : {}", path);

            return params;
        }

        protected String getDefaultPath() {
            return ".";
        }

        private static final Logger _logger = SenchaLogManager.getLogger();
    }
}
