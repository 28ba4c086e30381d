/*
 * Defers registering a path with the CompileWatcher until the WatchProcessor runs this trigger,
 * passing the stored listener factory along unchanged; it always reports that it acted.
 */
package com.sencha.command.compile.watch;

import com.sencha.tools.watchers.BaseFileEventListener;
import com.sencha.util.CollectionUtil;

public class RegisterPathTrigger extends BasicWatchTrigger{
	private String _path;
	private CollectionUtil.Func<String, BaseFileEventListener> _factory;
	
	public RegisterPathTrigger(String path, CollectionUtil.Func<String, BaseFileEventListener>factory){
		_path = path;
		_factory = factory;
	}

	@Override
	public boolean processTriggerAction(WatchContext context) {
		context.getCompileWatcher().registerPath(_path, _factory);
		return true;
	}
}
