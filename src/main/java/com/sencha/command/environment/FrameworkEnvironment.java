/*
 * Represents a framework directory, recognized by the presence of cmd/sencha.cfg. The constructor
 * takes or scans for a workspace and registers with it. It builds a PackageEnvironment when
 * package.json loads. It then layers its own config, the Cmd environment's config, any plugin
 * override, and the workspace, and resolves references. After that, the package inherits the
 * finished framework config. It also publishes its config directory through a static field on
 * MetaClassDefinition. getFrameworkEnvironment re-checks Cmd version compatibility on every call
 * before returning itself.
 */
package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.MetaClassDefinition;
import com.sencha.tools.page.PageModel;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;

public final class FrameworkEnvironment extends BuildEnvironment {

    private static final Logger _logger = SenchaLogManager.getLogger();

    private final WorkspaceEnvironment _workspace;
    private final PackageEnvironment _packageEnv;

    // These are defined on FrameworkEnvironment - not BuildEnvironment
    public static final String FRAMEWORK_CONFIG_DIR = "cmd";
    public static final String FRAMEWORK_CONFIG = FRAMEWORK_CONFIG_DIR + "/sencha.cfg";

    public static boolean recognize(File directory) {
        return hasFile(directory, FRAMEWORK_CONFIG);
    }

    public FrameworkEnvironment(
            CmdEnvironment cmdEnv,
            WorkspaceEnvironment workspace,
            File baseDir,
            Configuration baseConfig) {
        super(
                "framework",
                cmdEnv,
                baseDir,
                FRAMEWORK_CONFIG_DIR,
                baseConfig
        );

        // With no workspace supplied, one is looked up from baseDir; the lookup may yield null,
        // which the registration below allows for.
        if (workspace == null) {
            _workspace = WorkspaceEnvironment.scan(cmdEnv, baseDir);
        }
        else
        {
            _workspace = workspace;
        }

        if (_workspace != null) {
            _workspace.register(this);
        }

        Configuration config = getConfig();

        //----------------------------------------
        // package.json

        if (loadJsonConfig("package.json")) {
            // The package shares this framework's base directory and base config, and receives
            // this environment as its framework.
            _packageEnv = new PackageEnvironment(
                    cmdEnv,
                    _workspace,
                    this,
                    baseDir,
                    baseConfig);
        } else {
            _packageEnv = null;
        }

        //----------------------------------------
        // defaults

        loadConfigFile();
        inheritConfig(getCmdEnvironment());

        // Runs after the Cmd config is inherited, because the plugin loader reads cmd.config.dir
        // as well as framework.name, framework.version and framework.config.dir. It runs before
        // the workspace layer is added.
        detectPluginOverrides();

        inheritConfig(_workspace);

        config.evaluatePropertyReferences();

        // The package inherits only after references are evaluated, so it sees resolved framework
        // values.
        if (_packageEnv != null) {
            _packageEnv.inheritConfig(this);
        }

        // A static assignment, so the value comes from the most recently constructed framework
        // environment.
        MetaClassDefinition.FrameworkConfigPath = getConfigDirectory();
    }

    @Override
    public final void assertCompatibleCmdVersion() {
        // The required range comes from framework.cmd.minver and framework.cmd.version; an
        // incompatible range ends in an IncompatibleException.
        getCmdEnvironment().assertCompatibleVersion(
                getRangeFromProperties("framework.cmd.minver", "framework.cmd.version"));
    }

    private void detectPluginOverrides() {
        _logger.debug("Detecting framework plugin");

        Configuration config = getConfig();
        FrameworkPluginLoader loader = new FrameworkPluginLoader();
        FrameworkPluginLoader.Override override = loader.getOverride(config);
        if (override != null) {
            String newConfigPath = override.path;

            _logger.debug("using framework plugin located at '{}'", newConfigPath);

            // The plugin directory replaces framework.config.dir, and its sencha.cfg is merged
            // into the config.
            config.set("framework.config.dir", newConfigPath);
            config.loadNewProperties(new File( newConfigPath, "sencha.cfg"));
        }
    }

    @Override
    public ClassPathScope getClassPathScope() {
        ClassPathScope scope= super.getClassPathScope();

        String name = getEnvironmentName();
        // Files loaded through this scope are tagged framework and framework-<environment name>.
        scope.addTagDuringLoad("framework", "framework-" + name);
        scope.setName("framework");

        if (getPackageEnvironment() == null) {
            // If we don't have a package environment, default the tags for core files
            // to "core". This is essentially what happens if no -core specifier
            // is used
            if (StringUtil.isNullOrEmpty(scope.getTagsForCoreFiles()))
            {
                // Core files and class definitions are both tagged core, but only when there is no
                // package and no core tag is already set.
                scope.setTagsForCoreFiles("core");
                scope.setTagsForClassDefs("core");
            }
        }

        return scope;
    }

    @Override
    public AppOrPackageEnvironment getAppOrPackageEnvironment() {
        return _packageEnv;
    }

    @Override
    public FrameworkEnvironment getFrameworkEnvironment() {
        // May throw, so every caller that reaches the framework this way is version-checked.
        assertCompatibleCmdVersion();
        return this;
    }

    @Override
    public PackageEnvironment getPackageEnvironment() {
        return _packageEnv;
    }

    @Override
    public WorkspaceEnvironment getWorkspaceEnvironment() {
        return _workspace;
    }

    @Override
    public PageModel getPageModel() {
        if (getPackageEnvironment() != null) {
            return getPackageEnvironment().getPageModel();
        } else {
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object filterJsonConfigProperties(Object data) {

        // Non-map JSON passes through unchanged; for a map, requires is removed before the
        // properties are merged.
        if (data instanceof Map) {
            Map<String, Object> props = (Map<String, Object>) data;

            // Never inherit requires from the framework
            props.remove("requires");
        }

        return data;
    }
}
