package com.sencha.command;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;

/**
 * Base for commands that take their own debug switch: "-debug" raises the log level to debug
 * for the rest of the run, as the global option does.
 */
public abstract class BaseDebugCommand extends BaseSenchaCommand {

    @Doc("Sets log level to higher verbosity")
    public void setDebug(boolean debug) {
        if (debug) {
            SenchaLogManager.setLogLevelDebug();
        }
    }

    public boolean getDebug() {
        return SenchaLogManager.isLogLevelDebug();
    }
}
