/*
 * Pairs a canonicalized watch path with a handler and passes an event to that handler only when
 * the event's full path begins with the token's path. The registered flag is set from outside; the
 * notification service clears it when the watch key holding the token becomes invalid.
 */
package com.sencha.tools.watchers;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.PathUtil;

import java.io.File;

import org.slf4j.Logger;

/**
 * associates a watched path with its event handler
 * 
 */
public class FileWatchToken
{

	private static final Logger _logger = SenchaLogManager.getLogger();

	private String _path;

	private File _file;

	private FileEventHandler _handler;
	
	public FileWatchToken(String path, FileEventHandler handler)
	{
		_path = PathUtil.getCanonicalPath(path);
		_file = PathUtil.getCanonicalFile(path);
		_handler = handler;
	}
	
	public String getInputPath()
	{
		return _path;
	}

	public FileEventHandler getHandler()
	{
		return _handler;
	}
	

	public void fireEvent(FileEvent event)
	{
		
		String fullpath = event.getFullPath();
		_logger.debug("FireEvent : event path {} : token path {}", fullpath, _path);

		// This is a plain string prefix test on the canonical path, so events for the path itself
		// and for anything beneath it reach the handler.
		if (event.getFullPath().startsWith(_path))
		{
			_handler.process(event);
		}
		
	}

	private boolean _registered;

	public void setRegistered(boolean registered)
	{
		_registered = registered;
		
	}

	public boolean isRegistered()
	{
		return _registered;
	}
	

}
