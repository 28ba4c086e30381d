/*
 * Holds directory and name settings for a command category, each set through a setter tagged with
 * a @ConfigKey such as "app.dir" or "framework.name". Plain getters return the stored value, which
 * is null until its setter runs. The mustGet methods read the same value but throw ExState with a
 * hint about the working directory when it is null or empty, so callers that need a value can fail
 * early. getBuildEnvironment reaches the environment through a Sencha parent lookup rather than
 * storing one.
 */
package com.sencha.command;

import com.sencha.cli.Commands;
import com.sencha.cli.annotations.ConfigKey;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.exceptions.ExState;
import com.sencha.util.StringUtil;

/**
 * Abstract, so only subclasses are created; the no-argument constructor sets nothing, leaving
 * every field below null.
 */
public abstract class BaseConfigCommands
        extends Commands {
    public BaseConfigCommands() {
    }

    /**
     * The build environment of the root command, or null when this group is not under one.
     */
    public BuildEnvironment getBuildEnvironment() {
        // When the lookup finds no Sencha command, the method returns null instead of calling
        // through it.
        Sencha sencha = getParent(Sencha.class);
        return (sencha == null) ? null : sencha.getBuildEnvironment();
    }

    /**
     * getPluginFile looks up plugin.xml under this key, not under "cmd.config.dir".
     */
    @ConfigKey("cmd.dir")
    public void setCommandPath(String cmdPath) {
        _commandPath = cmdPath;
    }

    public String getCommandPath() {
        return _commandPath;
    }

    /**
     * Stored as given with no check; unlike the framework, workspace and application values,
     * nothing here rejects null or empty.
     */
    private String _commandPath;

    @ConfigKey("cmd.config.dir")
    public void setCommandConfigPath(String cmdPath) {
        _commandConfigPath = cmdPath;
    }

    public String getCommandConfigPath() {
        return _commandConfigPath;
    }

    private String _commandConfigPath;

    @ConfigKey("framework.dir")
    public void setFrameworkPath(String frameworkPath) {
        _frameworkPath = frameworkPath;
    }

    public String getFrameworkPath() {
        return _frameworkPath;
    }

    /**
     * Accepts either a framework or an application directory, unlike the workspace and application
     * paths.
     */
    public String mustGetFrameworkPath() {
        String path = getFrameworkPath();

        // isNullOrEmpty treats null and "" alike, so an unset key and a key configured as empty
        // both end up in this exception.
        if (StringUtil.isNullOrEmpty(path)) {
            throw new ExState(
                    "Failed to determine framework path.  Please ensure this command was issued from either a framework or application directory");
        }

        return path;
    }

    private String _frameworkPath;

    @ConfigKey("framework.config.dir")
    public void setFrameworkConfigPath(String frameworkConfigPath) {
        _frameworkConfigPath = frameworkConfigPath;
    }

    public String getFrameworkConfigPath() {
        return _frameworkConfigPath;
    }

    private String _frameworkConfigPath;

    @ConfigKey("workspace.dir")
    public void setWorkspacePath(String workspacePath) {
        _workspacePath = workspacePath;
    }

    public String getWorkspacePath() {
        return _workspacePath;
    }

    /**
     * Same rule as mustGetFrameworkPath, but the message names only an application directory.
     */
    public String mustGetWorkspacePath() {
        String path = getWorkspacePath();

        if (StringUtil.isNullOrEmpty(path)) {
            throw new ExState(
                    "Failed to determine workspace path.  Please ensure this command was issued from an application directory.");
        }

        return path;
    }

    private String _workspacePath;

    @ConfigKey("workspace.config.dir")
    public void setWorkspaceConfigPath(String workspaceConfigPath) {
        _workspaceConfigPath = workspaceConfigPath;
    }

    public String getWorkspaceConfigPath() {
        return _workspaceConfigPath;
    }

    private String _workspaceConfigPath;

    @ConfigKey("app.dir")
    public void setApplicationPath(String appPath) {
        _applicationPath = appPath;
    }

    public String getApplicationPath() {
        return _applicationPath;
    }

    /**
     * Returns the path unchanged when it is non-empty; it does not check that the directory
     * exists.
     */
    public String mustGetApplicationPath() {
        String path = getApplicationPath();

        if (StringUtil.isNullOrEmpty(path)) {
            throw new ExState(
                    "Failed to determine application path.  Please ensure this command was issued from an application directory.");
        }

        return path;
    }

    private String _applicationPath;

    @ConfigKey("app.config.dir")
    public void setApplicationConfigPath(String appConfigPath) {
        _applicationConfigPath = appConfigPath;
    }

    public String getApplicationConfigPath() {
        return _applicationConfigPath;
    }

    /**
     * Like the other config dir fields, this has no throwing accessor, so callers must handle
     * null.
     */
    private String _applicationConfigPath;

    @ConfigKey("framework.name")
    public void setFrameworkName(String name) {
        _frameworkName = name;
    }

    public String getFrameworkName() {
        return _frameworkName;
    }

    /**
     * Names use the same null-or-empty test as paths, so a blank framework name fails even if
     * framework.dir is set.
     */
    public String mustGetFrameworkName() {
        String name = getFrameworkName();

        if (StringUtil.isNullOrEmpty(name)) {
            throw new ExState(
                    "Failed to determine framework name.  Please ensure this command was issued from either a framework or application directory");
        }

        return name;
    }

    private String _frameworkName;

    @ConfigKey("app.name")
    public void setApplicationName(String name) {
        _applicationName = name;
    }

    public String getApplicationName() {
        return _applicationName;
    }

    /**
     * Each mustGet call rereads the field, so a later setter call changes what it returns.
     */
    public String mustGetApplicationName() {
        String name = getApplicationName();

        if (StringUtil.isNullOrEmpty(name)) {
            throw new ExState(
                    "Failed to determine application name.  Please ensure this command was issued from either a framework or application directory");
        }

        return name;
    }

    private String _applicationName;
}
