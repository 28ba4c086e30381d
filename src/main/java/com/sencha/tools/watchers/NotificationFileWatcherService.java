/*
 * Watches paths through the JDK WatchService. Each path gets a WatchSet in _tokens, keyed by
 * absolute path, holding the tokens for that exact path and, for registered directories, a
 * WatchKey; _watchKeys maps keys back to their sets. Registering a token watches the nearest
 * existing directory above its path. The run loop takes signalled keys, turns their events into
 * FileEvents and dispatches them to tokens on matching paths. It then compares the current
 * existence of watched paths under the event path with the stored state, to generate CREATED or
 * DELETED events and to start watching paths that have appeared.
 */
package com.sencha.tools.watchers;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * file watch service which uses java7's notification
 * scheme to monitor filesystem changes instead of polling.
 * 
 * runs a while (!doShutdown()) loop which takes keys from the notification
 * provider and bubbles out events as they are recieved.
 * 
 */
public class NotificationFileWatcherService extends BaseFileWatcherService
{

	private static final Logger _logger = SenchaLogManager.getLogger();

	protected WatchService _service;
	
	/**
	 * exists holds whether the path was present when last checked; processEvent compares it with
	 * the filesystem to detect paths that appear or vanish.
	 */
	private class WatchSet
	{
		public WatchSet(String path)
		{
			_path = path;
			_exists = new File(_path).exists();
		}
		
		public Set<FileWatchToken> tokens = new HashSet<>();
		public WatchKey key;
		private boolean _exists;
		private final String _path;
		
		public void setExists(boolean exists)
		{
			_exists = exists;
		}
		
		public boolean exists()
		{
			return _exists;
		}
		
	} 
	
	
	private final Map<String,WatchSet> _tokens = new HashMap<>();
	/**
	 * Lets a signalled key be traced back to the directory set it was registered for.
	 */
	private final Map<WatchKey, WatchSet> _watchKeys = new HashMap<>();
	
	public NotificationFileWatcherService() 
	{
		try
		{
			_service = FileSystems.getDefault().newWatchService();
			if (_logger.isDebugEnabled())
			{
				_logger.warn("using {}", _service.getClass().getName());
			}
		}
		catch (IOException ex)
		{
			throw BasicException.raise(ex);
		}
	}

	@Override
	public void run()
	{
		_logger.debug("running NotificationFileWatcherService");
		try
		{
			while (!this.doShutdown())
			{
				// Blocks until a key is signalled. The shutdown flag is checked only between keys,
				// so shutdown also closes the service, which makes take throw
				// ClosedWatchServiceException and ends the loop quietly.
				WatchKey key = _service.take();
				if (key != null)
				{
					_logger.debug("recieved watch key : {}", key.watchable().toString());
					this.processWatchKey(key);
				}
			}
		}
		catch (ClosedWatchServiceException ex)
		{
			ObjectUtil.ignore(ex);
		}
		catch (Exception ex)
		{
			throw BasicException.raise(ex);
		}
		finally
		{
			try
			{
				// Shutdown may already have closed the service, so a second close is tolerated.
				_service.close();
			}
			catch (ClosedWatchServiceException ex)
			{
				ObjectUtil.ignore(ex);
			}
			catch (Exception ex)
			{
				_logger.error(BasicException.stringify(ex));
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private synchronized void processWatchKey(WatchKey key)
	{
		for (WatchEvent<?> event : key.pollEvents())
		{
			WatchEvent.Kind<?> type = event.kind();
			if (type == StandardWatchEventKinds.OVERFLOW)
			{
				_logger.debug("overflow event detected, continuing");
				continue;
			}
			
			WatchEvent<Path> ev = (WatchEvent<Path>)event;
			FileEvent fe = new FileEvent();
			
			if (type == StandardWatchEventKinds.ENTRY_CREATE)
			{
				fe.type = FileEvent.Type.CREATED;
			}
			else if (type == StandardWatchEventKinds.ENTRY_DELETE)
			{
				fe.type = FileEvent.Type.DELETED;
			}
			else
			{
				fe.type = FileEvent.Type.MODIFIED;
			}
			
			// The context is the entry name relative to the watched directory, and the watchable
			// is that directory, so getFullPath joins them into an absolute path.
			fe.path = ev.context().toString();
			fe.watchPath = key.watchable().toString();
			String fullPath = fe.getFullPath();
			this.processEvent(fullPath, fe);
		}
		
		// Resetting lets the key be signalled again; it returns false once the key is no longer
		// valid, for example after its directory is deleted.
		boolean valid = key.reset();

		// A synthetic event for the directory itself, MODIFIED or DELETED if it is gone, so tokens
		// on the directory hear about every change inside it.
		FileEvent event = new FileEvent();
		event.path = key.watchable().toString();
		event.watchPath = event.path;
		File path = new File(event.path);
		event.type = FileEvent.Type.MODIFIED;
		if (!path.exists())
		{
			event.type = FileEvent.Type.DELETED;
		}
		
		event.source = FileEvent.Source.WATCHKEY;
		
		this.processEvent(event.path, event);
		
		if (!valid)
		{
			this.removeWatchKey(key);
		}
		
	}
	
	/**
	 * Dispatches the event, then rechecks each watched path beginning with the event path. For
	 * example, after "/w/a" is created, a token path "/w/a/b.txt" that now exists yields a CREATED
	 * event with watchPath "/w/a" and path "b.txt", and that path is queued for watching.
	 */
	private synchronized void processEvent(String path, FileEvent fe)
	{
		String fullPath = fe.getFullPath();
		this.dispatchEvent(fullPath, fe);
		
		Set<String> pathsToWatch = new HashSet<>();
		
		for (String k : _tokens.keySet())
		{
			if (k.startsWith(fullPath))
			{
				File f = new File(k);
				WatchSet s = _tokens.get(k);
				if (f.exists() != s.exists())
				{
					/* detect and generate */
					FileEvent nfe = new FileEvent();
					nfe.path = PathUtil.getRelativePath(fullPath, k);
					nfe.watchPath = fullPath;
					nfe.type = FileEvent.Type.DELETED;
					nfe.source = FileEvent.Source.CALCULATED;
					if (f.exists())
					{
						nfe.type = FileEvent.Type.CREATED;
						pathsToWatch.add(k);
					}
					
					s.setExists(f.exists());
					// The event path itself already received the raw event above.
					if (!k.equals(fullPath))
					{
						this.dispatchEvent(k, nfe);
					}
				}
			}
		}
		
		// Watches are added after the scan because addWatchPath can insert into _tokens, which
		// must not change while its key set is being iterated.
		for (String pathToWatch : pathsToWatch)
		{
			this.addWatchPath(pathToWatch);
		}
		
	}
	
	private void dispatchEvent(String path, FileEvent fe)
	{
		// Only tokens registered under exactly this path are reached.
		if (_tokens.containsKey(path))
		{
			WatchSet set = _tokens.get(path);
			if (_logger.isDebugEnabled())
			{
				_logger.debug("detected file event : {} => {} => {}", fe.source, fe.type, path);
			}
			for (FileWatchToken token : set.tokens)
			{
				token.fireEvent(fe);
			}
		}		
		
	}

	/**
	 * The dead key's tokens are marked unregistered and dropped from the set, and its path is
	 * registered again, which falls back to the nearest existing parent.
	 */
	private synchronized void removeWatchKey(WatchKey key)
	{
		if (_watchKeys.containsKey(key))
		{
			WatchSet set = _watchKeys.get(key);
			set.key = null;
			for (FileWatchToken token : set.tokens)
			{
				token.setRegistered(false);
			}
			
			set.tokens.clear();
			_watchKeys.remove(key);
			this.addWatchPath(set._path);
		}
	}
	
	private synchronized WatchKey addWatchPath(String path)
	{
		try
		{
			// walk up to the nearest existing directory
			File f = PathUtil.getCanonicalFile(path);
			// Steps up through missing paths and files, since only existing directories can be
			// registered.
			while (!f.exists() || f.isFile())
			{
				f = f.getParentFile();
			}
			
			SensitivityWatchEventModifier mod = SensitivityWatchEventModifier.HIGH;
			String absPath = f.getAbsolutePath();
			_logger.debug("registering watch token {}", absPath.toString());
			WatchSet set = this.getWatchSet(absPath);
			// Each directory is registered at most once; later calls reuse the stored key.
			if (set.key == null)
			{
				set.key = Paths.get(absPath).register(
					_service, 
					new WatchEvent.Kind<?>[]{
						StandardWatchEventKinds.ENTRY_CREATE, 
						StandardWatchEventKinds.ENTRY_DELETE, 
						StandardWatchEventKinds.ENTRY_MODIFY},
						mod);
				
				_watchKeys.put(set.key, set);
			}
			
			return set.key;
		}
		catch (Exception ex)
		{
			throw BasicException.raise(ex);
		}
	}
	
	private synchronized WatchSet getWatchSet(String path)
	{
		if (!_tokens.containsKey(path))
		{
			_tokens.put(path, new WatchSet(path));
		}
		
		return _tokens.get(path);
	}
	
	private synchronized Set<FileWatchToken> getWatchTokens(String path)
	{
		// The token joins the set for its own path, while the actual watch is placed on the
		// nearest existing directory above it.
		WatchSet set = this.getWatchSet(path);
		this.addWatchPath(path);
		return set.tokens;
	}

	@Override
	public synchronized void registerToken(FileWatchToken token)
	{
		_logger.debug("registering watch token with WatchService");
		
		String pathStr = token.getInputPath();
		// A null or empty path is ignored and the token is not registered.
		if (!StringUtil.isNullOrEmpty(pathStr))
		{
	        this.getWatchTokens(pathStr).add(token);
		}
		
		
	}

	@Override
	public synchronized void shutdown()
	{
		// The flag is set before closing, so the loop does not pick up another key after take is
		// woken by the close.
		super.shutdown();
		try
		{
			_logger.debug("stopping WatchService");
			_service.close();
		}
		catch (Exception ex)
		{
			throw BasicException.raise(ex);
		}
		
	}
}
