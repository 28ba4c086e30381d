/*
 * Base command classes for plugin-driven commands that run a build-environment target.
 * BasePluginCommand.dispatch first strips a framework specifier such as ext@version and a toolkit
 * name (classic, modern, universal) from the arguments, then dispatches normally. doExecute
 * bundles parameters, configuration and a build environment, reloaded by default, and executes the
 * target. Subclasses add arguments by extending getParameters and calling super. BasePathCommand
 * adds args.path, BaseNameCommand adds args.name and args.filename, and BaseNamePathCommand adds
 * all three.
 */
package com.sencha.command;

import com.sencha.cli.Arguments;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.WorkspaceEnvironment;
import com.sencha.command.generator.GeneratorCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionedName;
import com.sencha.util.functional.Func2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public abstract class BasePluginCommands extends BaseConfigCommands {

    public static class BasePluginCommand extends BaseSenchaCommand {
        /**
         * Detection runs before super.dispatch because both detectors remove the matched token
         * from the arguments, so normal parsing never sees it; a found framework specifier is
         * parsed into a VersionedName.
         */
        @Override
        public void dispatch(Arguments arguments) {
            String fwSpec = detectFrameworkSpecifier(arguments);
            if (fwSpec != null) {
                _logger.debug("Detected framework specifier {}", fwSpec);
                frameworkSpecifier(fwSpec);
            }
            String toolkitSpec = detectToolkitSpecifier(arguments);
            if (toolkitSpec != null) {
                _logger.debug("Detected toolkit specifier {}", toolkitSpec);
                _toolkitSpecifier = toolkitSpec;
            }
            super.dispatch(arguments);
        }

        public String toolkitSpecifier() {
            return _toolkitSpecifier;
        }
        public void toolkitSpecifier(String toolkitSpecifier) {
            _toolkitSpecifier = toolkitSpecifier;
        }
        private String _toolkitSpecifier;

        public VersionedName frameworkSpecifier() {
            return _frameworkSpecifier;
        }

        public void frameworkSpecifier(String frameworkSpecifier) {
            _frameworkSpecifier = VersionedName.parse(frameworkSpecifier);
        }

        public void frameworkSpecifier(VersionedName frameworkSpecifier) {
            _frameworkSpecifier = frameworkSpecifier;
        }
        /**
         * Null until a framework specifier is detected or set.
         */
        private VersionedName _frameworkSpecifier = null;

        /**
         * Returns its argument so the call can be used inline.
         */
        public boolean allowReload(boolean enable) {
            _allowReload = enable;
            return enable;
        }
        public boolean allowReload() {
            return _allowReload;
        }
        /**
         * True by default, so doExecute reloads the build environment unless a caller turns this
         * off.
         */
        private boolean _allowReload = true;



        /**
         * Holds the parameters, configuration and build environment used for one target execution.
         */
        public static class CustomEnvDescriptor {
            private BuildEnvironment buildEnvironment;
            private Configuration config;
            private Map<String, Object> parameters;

            public CustomEnvDescriptor(Map<String, Object> params, Configuration cfg, BuildEnvironment be) {
                setBuildEnvironment(be);
                setConfig(cfg);
                setParameters(params);
            }

            public BuildEnvironment getBuildEnvironment() {
                return buildEnvironment;
            }

            public void setBuildEnvironment(BuildEnvironment buildEnvironment) {
                this.buildEnvironment = buildEnvironment;
            }

            public Configuration getConfig() {
                return config;
            }

            public void setConfig(Configuration config) {
                this.config = config;
            }

            public Map<String, Object> getParameters() {
                return parameters;
            }

            public void setParameters(Map<String, Object> parameters) {
                this.parameters = parameters;
            }
        }

        /**
         * With reload allowed the result comes from reloadCustomBuildEnvironment; otherwise the
         * current environment, configuration and a newly built parameter map are bundled
         * unchanged.
         */
        protected CustomEnvDescriptor getCustomEnvDescriptor() {
            BuildEnvironment be = getBuildEnvironment();
                Map<String, Object> parameters = getParameters();
                Configuration config = getConfiguration();
                if (allowReload()) {
                    return reloadCustomBuildEnvironment();
                }
                return new CustomEnvDescriptor(parameters, config, be);
        }

        /**
         * validateCurrentConfig runs first. The build environment is then loaded again from its
         * own directory with the current configuration, so settings changed after the original
         * load take effect. A build environment must already exist.
         */
        protected CustomEnvDescriptor reloadCustomBuildEnvironment() {
            validateCurrentConfig();
            Map<String, Object> params = getParameters();
            Configuration cfg = getConfiguration();
            BuildEnvironment be = getBuildEnvironment();
            be = BuildEnvironment.load(cfg, be.getDirectory());
            return new CustomEnvDescriptor(params, cfg, be);
        }

        protected void doExecute(String target) {
            CustomEnvDescriptor env = getCustomEnvDescriptor();
            Map<String, Object> parameters = env.getParameters();
            Configuration config = env.getConfig();
            BuildEnvironment be = env.getBuildEnvironment();

            if (_logger.isDebugEnabled()) {
                _logger.debug("invoking {} on {} => {}", target, be.getClass().getSimpleName(), be.getDirectory());
            }

            be.execute(target, parameters, config);
        }

        /**
         * A new mutable map on each call lets subclasses call super and add their own keys.
         */
        protected Map<String, Object> getParameters() {
            return new HashMap<>();
        }

        /**
         * Empty hook called before each reload; subclasses may override it to check the
         * configuration.
         */
        public void validateCurrentConfig() {

        }

        public boolean detectFrameworkArgument() {
            return _detectFrameworkArgument;
        }
        public void detectFrameworkArgument(boolean detect) {
            _detectFrameworkArgument = detect;
        }
        private boolean _detectFrameworkArgument = true;

        private final Logger _logger = SenchaLogManager.getLogger();

        /**
         * Scans the remaining arguments from the first up to the first "and" or "then" token. Each
         * is matched against the workspace framework keys and then against ext and touch. The
         * first match is removed from the arguments and returned; null means no match or detection
         * disabled.
         */
        public String detectFrameworkSpecifier(Arguments args) {

            if (!detectFrameworkArgument()) {
                return null;
            }

            String specifier = null;

            int len = args.getRemainingCount();
            int offset = 0;
            Func2<String, String, String> argChecker = new Func2<String, String, String>() {
                @Override
                public String map(String framework, String arg) {
                    // remove dash prefixes from arg
                    while (arg.startsWith("-")) {
                        arg = arg.substring(1);
                    }
                    _logger.debug("checking arg {} for framework match {}", arg, framework);
                    if (!StringUtil.isNullOrEmpty(arg) && ((arg.equals(framework)) || arg.startsWith(framework + "@"))) {
                        String[] parts = arg.split("@");
                        String version = GeneratorCommands.DEFAULT_SPECIFIER_VERSION;

                        if (parts.length > 1) {
                            version = parts[1];
                        }

                        return framework + "@" + version;
                    }
                    return null;
                }
            };

            String next = args.peek(offset);
            // Stays null when there is no build or workspace environment, which limits matching to
            // ext and touch.
            Set<String> fwKeys = null;
            BuildEnvironment be = getBuildEnvironment();
            if (be != null) {
                WorkspaceEnvironment we = be.getWorkspaceEnvironment();
                if (we != null) {
                    fwKeys = we.getFrameworkKeys();
                }
            }

            while ((offset < len) && !"and".equals(next) && !"then".equals(next)) {
                boolean found = false;
                // check the workspace framework keys first
                if ((fwKeys != null)) {
                    for (String fwKey : fwKeys) {
                        if (argChecker.map(fwKey, next) != null) {
                            found = true;
                            break;
                        }
                    }
                    // Unlike the ext and touch branches, the returned specifier here is the
                    // argument minus its dashes, so a bare key gets no default version appended.
                    if (found) {
                        // we found a match, so discard the match
                        args.remove(offset);
                        specifier = next;
                        // strip leading dashes if any
                        while (specifier.startsWith("-")) {
                            specifier = specifier.substring(1);
                        }
                        break;
                    }
                }
                // When neither name matches, specifier is left null, so a scan that ends without a
                // match returns null.
                specifier = argChecker.map("ext", next);
                if (specifier != null) {
                    // we found a match, so discard the match
                    args.remove(offset);
                    break;
                }
                specifier = argChecker.map("touch", next);
                if (specifier != null) {
                    // we found a match, so discard the match
                    args.remove(offset);
                    break;
                }

                offset += 1;
                next = args.peek(offset);
            }

            return specifier;
        }


        public boolean detectToolkitArgument() {
            return _detectToolkitArgument;
        }
        public void detectToolkitArgument(boolean detect) {
            _detectToolkitArgument = detect;
        }
        private boolean _detectToolkitArgument = true;

        /**
         * Runs the same scan as detectFrameworkSpecifier for the exact names classic, modern or
         * universal, with no version part. If none is found and the configuration has app.dir, the
         * toolkit is taken from the first folder of buildenvironment.load.dir below app.dir.
         */
        public String detectToolkitSpecifier(Arguments args) {

            if (!detectToolkitArgument()) {
                return null;
            }

            String specifier = null;

            int len = args.getRemainingCount();
            int offset = 0;
            Func2<String, String, String> argChecker = new Func2<String, String, String>() {
                @Override
                public String map(String toolkit, String arg) {
                    // remove dash prefixes from arg
                    while (arg.startsWith("-")) {
                        arg = arg.substring(1);
                    }
                    _logger.debug("checking arg {} for toolkit match {}", arg, toolkit);
                    if (!StringUtil.isNullOrEmpty(arg) && (arg.equals(toolkit))) {
                        return toolkit;
                    }
                    return null;
                }
            };

            String next = args.peek(offset);

            while ((offset < len) && !"and".equals(next) && !"then".equals(next)) {

                specifier = argChecker.map("classic", next);
                if (specifier != null) {
                    // we found a match, so discard the match
                    args.remove(offset);
                    break;
                }

                specifier = argChecker.map("modern", next);
                if (specifier != null) {
                    // we found a match, so discard the match
                    args.remove(offset);
                    break;
                }

                specifier = argChecker.map("universal", next);
                if (specifier != null) {
                    // we found a match, so discard the match
                    args.remove(offset);
                    break;
                }

                offset += 1;
                next = args.peek(offset);
            }
            // Fallback example: with app.dir /w/app and load dir /w/app/modern/src, cutting the
            // prefix and separator leaves modern/src, and its first segment, modern, is returned.
            // A first segment that is not a toolkit name leaves null. The load dir is assumed to
            // lie under app.dir.
            if (specifier==null) {
                Configuration config = getConfiguration();
                if (config.has("app.dir")){
                    if (!config.get("buildenvironment.load.dir").equals(config.get("app.dir")) ){
                        String[] subtree = config.get("buildenvironment.load.dir").toString().
                                substring(config.get("app.dir").toString().length()+1).split(Pattern.quote(File.separator));
                        if (subtree.length>0) {
                            if (subtree[0].equals("classic") || subtree[0].equals("modern")
                                    || subtree[0].equals("universal") ) {
                                specifier = subtree[0];
                            }
                        }
                    }
                }
            }

            return specifier;
        }
    }

    /**
     * Adds args.path: the set path, or getDefaultPath() when none is set, turned into an absolute
     * path.
     */
    public static class BasePathCommand extends BasePluginCommand {
        public String getPath() {
            return _path;
        }

        public void setPath(String path) {
            _path = path;
        }

        private String _path;

        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();

            String path = StringUtil.defaultString(_path, getDefaultPath());

            path = PathUtil.getAbsolutePath(path);

            params.put("args.path", path);
            _logger.debug("BasePathCommand => args.path : {}", path);
            return params;
        }

        /**
         * Subclasses override this to change the path used when none is set.
         */
        protected String getDefaultPath() {
            return ".";
        }

        private static final Logger _logger = SenchaLogManager.getLogger();
    }

    /**
     * Adds args.name and args.filename; the filename replaces dots with separators and uses
     * forward slashes, so MyApp.view.Main gives MyApp/view/Main.
     */
    public static class BaseNameCommand extends BasePluginCommand {
        public String getName() {
            return _name;
        }

        public void setName(String name) {
            _name = name;
        }

        private String _name;

        @Override
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();

            String name = StringUtil.defaultString(_name, getDefaultName());

            params.put("args.name", name);
            params.put("args.filename", PathUtil.convertPathCharsToUnix(name.replace(".", File.separator)));
            return params;
        }

        /**
         * Returns null, so a subclass must set a name or override this before getParameters runs,
         * since the name is dereferenced when building args.filename.
         */
        protected String getDefaultName() {
            return null;
        }
    }

    /**
     * Repeats the path handling of BasePathCommand on top of BaseNameCommand, so it publishes
     * args.name, args.filename and args.path.
     */
    public static class BaseNamePathCommand extends BaseNameCommand {
        public String getPath() {
            return _path;
        }

        public void setPath(String path) {
            _path = path;
        }

        private String _path;

        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();

            String path = StringUtil.defaultString(_path, getDefaultPath());
            // A path left at "." is replaced by the build environment directory when that
            // environment is an app, so the default points at the app root rather than the current
            // folder.
            if (".".equals(path)) {
                BuildEnvironment be = getBuildEnvironment();
                if (be != null && be.isAppEnvironment()) {
                    path = be.getDirectory();
                }
            }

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
}
