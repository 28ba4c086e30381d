/*
 * Describes a watcher: tokens are registered, start runs the loop in the background, shutdown
 * stops it, and waitForShutdown blocks until it ends or times out.
 */
package com.sencha.tools.watchers;

import java.util.Collection;

public interface FileWatcherService
{
	
	void start();
	void run();
	public void shutdown();
	
	void registerToken(FileWatchToken token);
	void registerTokens(Collection<FileWatchToken> tokens);
	void registerTokens(FileWatchToken ... tokens);
	
	void waitForShutdown();
	void waitForShutdown(int timeoutMills);
	
	
	
}
