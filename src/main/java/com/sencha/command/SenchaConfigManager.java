/*
 * Builds the merged Configuration for a run by loading sencha.cfg files found by four resolvers:
 * the command install at Locator's base directory, and framework, workspace and app resolvers that
 * search upward from the target path. getConfig loads the command file first, then either only the
 * framework file, when the working directory lies inside a framework that lies inside the app, or
 * the workspace file, the app file and the framework the app names in app.framework. After each
 * layer it records that layer's dir and config.dir properties, then evaluates property references
 * and passes the result through checkForOverride, which may reload all layers around a plugin
 * override. The result is cached until getConfig(true) is called, and the mustHave* methods throw
 * ExState when a layer is missing.
 */
package com.sencha.command;

import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;

import org.slf4j.Logger;

public class SenchaConfigManager {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Untyped and non-hidden, so this resolver matches the base directory itself, and
     * hasCommandConfig only needs a sencha.cfg there.
     */
    private ConfigurationResolver _commandResolver = new ConfigurationResolver(Locator.getBaseDir());
    private ConfigurationResolver _workspaceResolver;
    private ConfigurationResolver _frameworkResolver;
    private ConfigurationResolver _applicationResolver;
    private Configuration _config;

    public SenchaConfigManager() {
        this(".");
    }

    public SenchaConfigManager(String targetPath) {
        // The framework is found by a plain cmd subdirectory, while workspace and app use the
        // hidden .sencha/workspace and .sencha/app layout.
        _frameworkResolver = new ConfigurationResolver(targetPath, "cmd", false);
        _workspaceResolver = new ConfigurationResolver(targetPath, "workspace");
        _applicationResolver = new ConfigurationResolver(targetPath, "app");
    }

    public boolean hasCommandConfig() {
        return _commandResolver.hasConfig();
    }

    public boolean hasWorkspaceConfig() {
        return _workspaceResolver.hasConfig();
    }

    public boolean hasFrameworkConfig() {
        return _frameworkResolver.hasConfig();
    }

    public boolean hasApplicationConfig() {
        return _applicationResolver.hasConfig();
    }

    public Configuration getConfig() {
        return getConfig(false);
    }

    public Configuration getConfig(boolean reload) {

        // Cached result is reused unless reload is requested; _config is set only by
        // checkForOverride.
        if(_config != null && !reload) {
            return _config;
        }

        Configuration config = new Configuration();
        boolean skipAppConfig = false; //if the app is using the framework we're pointed to

        // Load the command defaults
        if (hasCommandConfig()) {
            config.load(_commandResolver.getConfigFile());
            // Set some defaults:
            setCmdProperties(config);
        }
        // If we are pointed to a fw that contains the app...
        if (hasFrameworkConfig() && hasApplicationConfig()
            && PathUtil.getCanonicalPath(".").startsWith(PathUtil.getCanonicalPath(_frameworkResolver.getRelativePath(null)))
            && PathUtil.getCanonicalPath(_frameworkResolver.getRelativePath(null)).startsWith(PathUtil.getCanonicalPath(_applicationResolver.getRelativePath(null))))
        {
            config.load(_frameworkResolver.getConfigFile());
            // Set some defaults:
            setFrameworkProperties(config);
            // Records that the app config was left out so checkForOverride does not load workspace
            // or app files later either.
            skipAppConfig = true;
        } else {
            // If a workspace is found then we load it
            if (hasWorkspaceConfig()) {
                config.load(_workspaceResolver.getConfigFile());
                // Set some defaults:
                setWorkspaceProperties(config);
            }
            if (hasApplicationConfig()) {
                config.load(_applicationResolver.getConfigFile());
                // Set some defaults:
                setApplicationProperties(config);
                // If the app specifies a framework, then we go and get it.
                if (config.has("app.framework")) {
                    // References are evaluated before app.framework is read, so the framework name
                    // and its .dir value are read after expansion.
                    config.evaluatePropertyReferences();
                    String framework = config.get("app.framework").toString();
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("checking for property : {}", framework + ".dir");
                    }
                    // The lookup key is the framework name plus ".dir", e.g. app.framework "ext"
                    // needs an "ext.dir" entry, else ExState after all keys are logged at debug
                    // level.
                    if (!config.has(framework + ".dir")) {
                        _logger.error("app config specified framework {}, but could not determine path", framework);
                        _logger.debug("available config parameters:");
                        config.each(new Configuration.Each() {
                            @Override
                            public boolean each(String key, Object value) {
                                _logger.debug("\t{} : {}", key, value);
                                return true;
                            }
                        });
                        throw new ExState("could not determine path to framework {0}", framework);
                    }
                    String fwPath = config.get(framework + ".dir").toString();

                    // Relative framework paths are resolved against the workspace
                    if (!PathUtil.isAbsolute(fwPath)) {
                        // A relative framework path is taken from the workspace root, not from the
                        // app or working directory.
                        fwPath = PathUtil.getAbsolutePath(_workspaceResolver.getRelativePath(fwPath));
                    }
                    _logger.debug("loading framework config from {}", fwPath);
                    // Replaces the resolver built from the target path, so later
                    // hasFrameworkConfig and setFrameworkProperties calls refer to the app's
                    // framework.
                    _frameworkResolver = new ConfigurationResolver(fwPath, "cmd", false);
                    if (hasFrameworkConfig()) {
                        config.load(
                            _frameworkResolver.getConfigFile(),
                            _workspaceResolver.getConfigFile(), //allow overriding this value in workspace and app
                            _applicationResolver.getConfigFile()
                        );
                        
                        // Set some defaults:
                        setFrameworkProperties(config);
                    }
                }

            } else if (hasFrameworkConfig()) {
                // If a framework config is found, load it:
                config.load(_frameworkResolver.getConfigFile());

                // Set some defaults:
                setFrameworkProperties(config);
            }
        }

        // The final evaluation covers every layer loaded on whichever branch ran.
        config.evaluatePropertyReferences();

        // checkForOverride returns the same object it was given, so the cached _config and the
        // returned value are one instance.
        _config = checkForOverride(config, skipAppConfig);

        return config;

    }

    /**
     * When an override applies, framework.config.dir is pointed at the plugin directory and the
     * files are reloaded in order: command, framework, the override's sencha.cfg, then workspace
     * and app unless skipAppConfig; with no override the config passes through untouched.
     */
    private Configuration checkForOverride(Configuration config, boolean skipAppConfig) {

        _logger.debug("Checking for framework config overrides");

        ConfigOverrideLoader loader = new ConfigOverrideLoader();
        ConfigOverrideLoader.Override override = loader.getOverride(config);

        if (override != null) {

            String newConfigPath = override.path;
            _logger.debug("using framework config override '{}'", newConfigPath);
            config.set("framework.config.dir", newConfigPath);

            config.load(_commandResolver.getConfigFile());

            if (hasFrameworkConfig()) {
                config.load(_frameworkResolver.getConfigFile());
            }

            config.load(new File(newConfigPath, "sencha.cfg"));

            //we do this to make sure the override gets excluded appropriately
            //it can only be excluded if the app config is set to use this framework,
            //in which case we skip loading ourself again

            if (!skipAppConfig) {
                if (hasWorkspaceConfig()) {
                    config.load(_workspaceResolver.getConfigFile());
                }
                if (hasApplicationConfig()) {
                    config.load(_applicationResolver.getConfigFile());
                }
            }

            config.evaluatePropertyReferences();
        }

        //cache this s.t. we don't do it twice
        _config = config;
        return config;

    }

    /**
     * Each set*Properties method writes only when its resolver found a config; dir is the project
     * root and config.dir the metadata directory, e.g. /p/app and /p/app/.sencha/app.
     */
    private void setCmdProperties(Configuration config) {
        if (hasCommandConfig()) {
            config.set("cmd.dir", PathUtil.getAbsolutePath(_commandResolver.getRelativePath(null)));
            config.set("cmd.config.dir", PathUtil.getAbsolutePath(_commandResolver.getMetadataFile(null)));
        }
    }

    private void setFrameworkProperties(Configuration config) {
        if (hasFrameworkConfig()) {
            // If a framework exists, then we need to set the framework properties:
            config.set("framework.dir", PathUtil.getAbsolutePath(_frameworkResolver.getRelativePath(null)));
            config.set("framework.config.dir", PathUtil.getAbsolutePath(_frameworkResolver.getMetadataFile(null)));
        }
    }

    private void setWorkspaceProperties(Configuration config) {
        if (hasWorkspaceConfig()) {
            // If a workspace exists, then we need to set the workspace properties:
            config.set("workspace.dir", PathUtil.getAbsolutePath(_workspaceResolver.getRelativePath(null)));
            config.set("workspace.config.dir", PathUtil.getAbsolutePath(_workspaceResolver.getMetadataFile(null)));
        }
    }

    private void setApplicationProperties(Configuration config) {
        if (hasApplicationConfig()) {
            // If an application exists, then we need to set the application properties:
            config.set("app.dir", PathUtil.getAbsolutePath(_applicationResolver.getRelativePath(null)));
            config.set("app.config.dir", PathUtil.getAbsolutePath(_applicationResolver.getMetadataFile(null)));
        }
    }

    public void mustHaveApplicationConfig() {
        mustHaveConfig(_applicationResolver);
    }

    public void mustHaveFrameworkConfig() {
        mustHaveConfig(_frameworkResolver);
    }

    public void mustHaveWorkspaceConfig() {
        mustHaveConfig(_workspaceResolver);
    }

    public void mustHaveCommandConfig() {
        mustHaveConfig(_commandResolver);
    }

    /**
     * Throws only when the resolver has no sencha.cfg; the message is built from the resolver's
     * own target, type name and hidden flag.
     */
    private void mustHaveConfig(ConfigurationResolver resolver) {
        if (!resolver.hasConfig()) {
            throwStateException(resolver.getTargetDirectory(), resolver.getTypeName(), resolver.isHidden());
        }
    }

    private void throwStateException(File targetPath, String typeName, boolean hidden) {

        // The expected path shown depends on hidden mode, e.g. ".sencha/workspace/sencha.cfg" for
        // the workspace and "cmd/sencha.cfg" for the framework.
        throw new ExState(
            StringUtil.formatString("Failed to locate '%s' in directory '%s' or any parent folders",
                StringUtil.formatString("%s%s/sencha.cfg", hidden ? ConfigurationResolver.getSenchaDir() + "/" : "", typeName),
                targetPath.getAbsolutePath()
            )
        );
    }

}
