package com.sencha.command.environment;

/**
 * The part of an environment a failure belongs to, or that a command asks for. Failures recorded
 * by BuildEnvironment.guard while computing configuration are raised by checkState only when they
 * are important to the zone asked for; the others are logged as potential issues.
 */
public enum Zone {
    APP("app"),
    APP_PKG("app or package"),
    PKG("package"),
    FRAMEWORK("framework"),
    WORKSPACE("workspace");

    Zone(String description) {
        _description = description;
    }

    /**
     * A failure is important to its own zone; APP_PKG also takes those of APP and PKG.
     */
    public boolean important(Zone failureZone) {
        if (this == APP_PKG) {
            return failureZone == APP || failureZone == PKG || failureZone == APP_PKG;
        }
        return this == failureZone;
    }

    public String getDescription() {
        return _description;
    }

    private final String _description;
}
