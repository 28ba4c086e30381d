package com.sencha.tools.watchers;

import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

/**
 * wrapper for a filesystem event
 * 
 */
public class FileEvent
{
	/**
	 * from the filesystem or calculated
	 */
	public enum Source
	{
		/**
		 * FILESYSTEM is a raw watch event, WATCHKEY is built after a key reset for the watched
		 * directory itself, and CALCULATED is inferred from a change in existence.
		 */
		FILESYSTEM, WATCHKEY, CALCULATED;
		
	}
	
	public enum Type
	{
		/**
		 * the target was created on the filesystem
		 */
		CREATED,
		
		/**
		 * the target was deleted on the filesystem
		 */
		DELETED,
		
		/**
		 * the target was modified on the filesystem 
		 */
		MODIFIED;
		
	}

	public Type type;

	public Source source = Source.FILESYSTEM;
	
	/**
	 * path to the event target, relative to the watch path
	 */
	public String path;
	
	/**
	 * watched path the event was reported for
	 */
	public String watchPath;

	/**
	 * Synthesized events set path equal to watchPath, so this returns watchPath unjoined.
	 * watchPath must be non-null whenever path is non-empty.
	 */
	public String getFullPath()
	{
		if (StringUtil.isNullOrEmpty(this.path) || this.watchPath.equals(this.path))
		{
			return this.watchPath;
		}
		else
		{
			return PathUtil.join(this.watchPath, this.path);
		}
	}
	
}
