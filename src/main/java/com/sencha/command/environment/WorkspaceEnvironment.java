/*
 * Represents a workspace root, recognized by .sencha/workspace/sencha.cfg and found by walking up
 * from a directory. Its configuration loads the JSON file, then the cfg file, then inherits
 * command settings, and resolves references last. It also acts as a registry of child environments
 * keyed by the string form of their base directory, so load reuses a registered child instead of
 * building it again. Framework environments are loaded from a directory named by the "<name>.dir"
 * config property.
 */
package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class WorkspaceEnvironment extends BuildEnvironment {

    public static final String WORKSPACE_CONFIG = ".sencha/workspace/sencha.cfg";
    public static final String WORKSPACE_JSON = "workspace.json";

    public static boolean recognize(File directory) {
        return hasFile(directory, WORKSPACE_CONFIG);
    }

    /**
     * Starts at the canonical form of dir and moves to the parent directory until one holds the
     * workspace config. Returns null when no ancestor, up to the root, has it. Example: starting
     * at /w/packages/p with the config at /w returns an environment for /w.
     */
    public static WorkspaceEnvironment scan(CmdEnvironment cmdEnv, File dir) {
        WorkspaceEnvironment workspace = null;
        File d = PathUtil.getCanonicalFile(dir);
        while (d != null) {
            boolean isWorkspace = recognize(d);
            if (isWorkspace) {
                workspace = new WorkspaceEnvironment(cmdEnv, d, null);
                break;
            }
            d = d.getParentFile();
        }
        return workspace;
    }

    WorkspaceEnvironment(CmdEnvironment cmdEnv, File baseDir, Configuration baseConfig) {
        super("workspace", cmdEnv, baseDir, null, baseConfig);
        loadJsonConfig();
        loadConfigFile();

        Configuration config = getConfig();

        inheritConfig(getCmdEnvironment());
        config.evaluatePropertyReferences();
    }

    @Override
    public BuildEnvironment load(File directory) {
        File dir = scan(directory);
        String absPath = dir.toString();
        // The lookup uses the directory's string form, the same key that register stores, so a
        // match needs both strings to be identical.
        BuildEnvironment env = _childEnvironments.get(absPath);
        if (env == null) {
            env = super.load(dir);
        }
        return env;
    }

    @Override
    public WorkspaceEnvironment getWorkspaceEnvironment() {
        return this;
    }

    public FrameworkEnvironment loadFrameworkEnvironment(String frameworkName) {
        // Reads the "<frameworkName>.dir" property, for example "ext.dir", and returns null when
        // it is unset or empty.
        String dir = getConfig().get(frameworkName + ".dir", String.class);
        if (StringUtil.isNullOrEmpty(dir)) {
            return null;
        } else {
            return loadFrameworkEnvironment(new File(dir));
        }
    }

    public FrameworkEnvironment loadFrameworkEnvironment(File directory) {
        _logger.debug("attempting to load framework from {}", directory.getAbsolutePath());
        
        BuildEnvironment env = load(directory, getInitialConfig());
        // Returns null, with a debug message, when nothing loads from the directory or the loaded
        // environment has no framework.
        FrameworkEnvironment frameworkEnv = env == null ? null : env.getFrameworkEnvironment();
        
        if (frameworkEnv == null) {
            _logger.debug("Missing framework at {}.dir=\"{}\"", directory.getName(), directory.getAbsolutePath());
        }
        
        return frameworkEnv;
    }

    @Override
    public ClassPathScope getClassPathScope() {
        ClassPathScope scope = super.getClassPathScope();
        String tagName = "workspace";
        scope.addTagDuringLoad(tagName);
        return scope;
    }

    /**
     * Stores the environment under its base directory string, which is the key that load checks
     * first.
     */
    void register(BuildEnvironment env) {
        String absPath = env.getBaseDir().toString();
        _childEnvironments.put(absPath, env);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private final Map<String, BuildEnvironment> _childEnvironments =
            new HashMap<String, BuildEnvironment>();
}
