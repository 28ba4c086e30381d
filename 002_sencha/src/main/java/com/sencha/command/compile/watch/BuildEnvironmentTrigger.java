/*
 * Reloads the build environment through the watcher held by the WatchContext and stores it back on
 * that watcher. It then gives the compile commands a fresh CompilerContext and configuration built
 * from it, and marks the compile token as not initialized.
 */
package com.sencha.command.compile.watch;

import com.sencha.command.compile.CompileCommands;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;

import org.slf4j.Logger;

public class BuildEnvironmentTrigger extends BasicWatchTrigger {
	private static final Logger _logger = SenchaLogManager.getLogger();

	@Override
	public boolean processTriggerAction(WatchContext watchContext) {
		_logger.debug("Reloading watch build envirionment");
		BuildEnvironmentWatcher watcher = watchContext.getEnvWatcher();
		BuildEnvironment newBe = watcher.reloadBuildEnviornment();
		
		watcher.setBuildEnviornment(newBe);
		
		// The new context takes the reloaded environment's config and is also linked to that
		// environment, so both describe the same reload.
		CompilerContext context = new CompilerContext(newBe.getConfig());
		context.setBuildEnvironment(newBe);
		CompileCommands commands = watchContext.getCompileCommands();
		_logger.debug("setting new context on compiler");
		commands.setContext(context);
		commands.setConfiguration(newBe.getConfig());
		_logger.debug("resetting compiler token");
		watchContext.getCompileToken().setInitialized(false);
		return true;
	}
}
