/*
 * Holds the shared lifecycle for watcher services. start runs the subclass's run loop on a spawned
 * thread, shutdown sets a flag that the loop reads through doShutdown, and waitForShutdown joins
 * that thread. getDefaultService checks the running Java version and returns the
 * notification-based service, failing below 1.7. Bulk token registration forwards each token to
 * the subclass's registerToken.
 */
package com.sencha.tools.watchers;

import com.sencha.exceptions.ExVersion;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.PlatformUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.ThreadUtil;
import com.sencha.util.Version;

import java.util.Collection;

import org.slf4j.Logger;

public abstract class BaseFileWatcherService implements FileWatcherService
{
	
	private static final Logger _logger = SenchaLogManager.getLogger();


	protected boolean _running = false;
	protected boolean _shutdown = false;
	
	@Override
	public abstract void run();

	private Thread _thread;
	
	@Override
	public void start()
	{
		// Cleared before spawning, so a service that was shut down earlier does not stop its new
		// loop at once.
		_shutdown = false;
		
		_thread = ThreadUtil.spawn(new Runnable(){

			@SuppressWarnings("synthetic-access")
			@Override
			public void run()
			{
				BaseFileWatcherService.this.run();
				
			}
			
		}, true);
		
	}
	

	@Override
	public synchronized void shutdown()
	{
		_shutdown = true;
	}
	
	@Override
	public void waitForShutdown(int timeoutMills)
	{
		// Does nothing if start has never been called.
		if (_thread != null)
		{
			ThreadUtil.join(_thread, timeoutMills);
		}
		
	}
	
	@Override
	public void waitForShutdown()
	{
		// Waits at most 30000 ms, that is 30 seconds.
		this.waitForShutdown(30000);
	}

	protected synchronized boolean doShutdown()
	{
		return _shutdown;
	}
	
	/**
	 * 
	 * @return preferred FileWatchService for the current platform
	 */
	public static FileWatcherService getDefaultService()
	{
		Version current = PlatformUtil.getJavaVersion();
		Version minimum = new Version("1.7.0.0");
		
		if (current.isLessThan(minimum))
		{
			String message = StringUtil.join(
					new String[]{
						"", 
						"Filesystem monitoring features require at least Java 7, but Java version {0} was detected.",
						"Please upgrade to Java 7 to enable filesystem monitoring",
						""}, 
					StringUtil.NewLine);
			
			_logger.error(StringUtil.formatTemplate(message, current));				
			throw new ExVersion("Java 7 is required for file system monitoring.").raise();
		}
		else
		{
			return new NotificationFileWatcherService();
		}
	}

	@Override
	public void registerTokens(Collection<FileWatchToken> tokens)
	{
		for (FileWatchToken token : tokens)
		{
			this.registerToken(token);
		}
		
	}
	
	@Override
	public void registerTokens(FileWatchToken... tokens)
	{
		for (FileWatchToken token : tokens)
		{
			this.registerToken(token);
		}
		
	}
}
