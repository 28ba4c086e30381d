/*
 * Reacts to file events on a CompilerContext's watch-file paths. A directory event queues a
 * RegisterPathTrigger that watches that directory with another listener of the same type. A file
 * event queues a plain BasicWatchTrigger when the extension suits the type, and then always queues
 * an UpdateRegistrationTrigger.
 */
package com.sencha.command.compile.watch;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.watchers.BaseFileEventListener;
import com.sencha.tools.watchers.FileEvent;
import com.sencha.util.CollectionUtil;

import java.io.File;

import org.slf4j.Logger;

public class SassEntryListener extends BaseFileEventListener {
	private static final Logger _logger = SenchaLogManager.getLogger();

	private WatchProcessor _processor;
	private CompilerContext.WatchFileType _type;

	public SassEntryListener(WatchProcessor processor, CompilerContext.WatchFileType type) {
		this._processor = processor;
		_type = type;
	}

	@Override
	public void process(FileEvent event) {
		_logger.debug("detected change to sass entry: {}", event.getPath());
		final String targetPath = event.getPath();
		File f = new File(targetPath);

		if (f.isDirectory()) {
			_processor.enqueueTrigger(new RegisterPathTrigger(targetPath,
					new CollectionUtil.Func<String, BaseFileEventListener>() {
						public BaseFileEventListener map(String i){
							return new SassEntryListener(_processor, _type);
						}
					}));
		} else {
			// For example, a change to a .rb file under a SASS watch queues no rebuild, only the
			// registration update; any type other than SASS or RUBY rebuilds for every file.
			switch (_type) {
			case SASS:
				// only .scss and .css files are watched in the sass classpath
				if (targetPath.endsWith(".scss") || targetPath.endsWith(".css")) {
					_processor.enqueueTrigger(new BasicWatchTrigger());
				}
				break;

			case RUBY:
				if (targetPath.endsWith(".rb")) {
					_processor.enqueueTrigger(new BasicWatchTrigger());
				}
				break;
			default:
				_processor.enqueueTrigger(new BasicWatchTrigger());
				break;
			}

			_processor.enqueueTrigger(new UpdateRegistrationTrigger());
		}
	}
}
