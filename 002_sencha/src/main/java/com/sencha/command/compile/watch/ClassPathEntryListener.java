package com.sencha.command.compile.watch;

import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.watchers.BaseFileEventListener;
import com.sencha.tools.watchers.FileEvent;

/**
 * This handles the file events for the paths of a {@link ClassPathScope}
 * and enqueues the triggers that react to them, an
 * {@link UpdateRegistrationTrigger} followed by a {@link ClassPathEntryTrigger}.
 */
class ClassPathEntryListener extends BaseFileEventListener {
	private WatchProcessor _processor;
	private ClassPathScope _scope;

	public ClassPathEntryListener(WatchProcessor processor,
			ClassPathScope scope) {
		this._processor = processor;
		setScope(scope);
	}

	@Override
	public void process(FileEvent fe) {
		// The registration update is queued ahead of the entry trigger for this path. Only DELETED
		// events count as deletions; creates and modifications pass false.
		_processor.enqueueTrigger(new UpdateRegistrationTrigger());

		_processor.enqueueTrigger(new ClassPathEntryTrigger(fe.getPath(), fe
				.getType() == FileEvent.Type.DELETED, getScope()));
	}

	public ClassPathScope getScope() {
		return _scope;
	}

	/**
	 * CompileWatcher replaces the scope when another scope registers the same path, so events go
	 * to the latest scope.
	 */
	public void setScope(ClassPathScope _scope) {
		this._scope = _scope;
	}

}
