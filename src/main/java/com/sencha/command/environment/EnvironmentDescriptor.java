package com.sencha.command.environment;

import com.google.gson.annotations.SerializedName;
import com.sencha.util.Configuration;

import java.io.File;

/**
 * A short description of a loaded environment (its kind and folders), as handed to clients of the
 * service host as JSON.
 */
public class EnvironmentDescriptor {

    /**
     * Loads the workspace that holds the given folder (the folder itself or one above it).
     *
     * @param dir the folder to start from
     * @return the description of the workspace, or null if the folder is in none
     */
    public static EnvironmentDescriptor loadWorkspace(File dir) {
        BuildEnvironment env = BuildEnvironment.load((Configuration) null, dir);
        WorkspaceEnvironment workspace = env.getWorkspaceEnvironment();
        return (workspace == null) ? null : new EnvironmentDescriptor("workspace", workspace);
    }

    EnvironmentDescriptor(String type, BuildEnvironment env) {
        _type = type;
        _path = env.getBaseDir().getPath();
        _configDir = env.getConfigDirectory();
    }

    public String getPath() {
        return _path;
    }

    @SerializedName("type")
    private final String _type;

    @SerializedName("path")
    private final String _path;

    @SerializedName("configDir")
    private final String _configDir;
}
