/*
 * Keeps file-watch tokens for a CompilerContext's classpath scope paths and extra watch files, and
 * hands them to a FileWatcherService. registerContext gathers every scope of the context together
 * with its parent scopes, found recursively. It registers each scope's paths and directly loaded
 * source files with ClassPathEntryListener handlers, and the context's watch files with
 * SassEntryListener handlers. Nothing reaches the service until updateRegistration registers the
 * tokens not yet marked registered and then synchronizes the service. triggerRebuild can run that
 * update before queuing a trigger on the WatchProcessor.
 */
package com.sencha.command.compile.watch;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.watchers.BaseFileEventListener;
import com.sencha.tools.watchers.FileEventHandler;
import com.sencha.tools.watchers.FileWatchToken;
import com.sencha.tools.watchers.FileWatcherService;
import com.sencha.util.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public final class CompileWatcher {
	private static final Logger _logger = SenchaLogManager.getLogger();
	/**
	 * _tokens and _tokenMap hold the same tokens: the list keeps the order they were added for
	 * registration, and the map, keyed by input path, finds an existing token to merge into.
	 */
	private List<FileWatchToken> _tokens = new ArrayList<FileWatchToken>();
	private Map<String, FileWatchToken> _tokenMap = new HashMap<String, FileWatchToken>();
	private FileWatcherService _service;
	private WatchProcessor _processor;

	public CompileWatcher(WatchProcessor processor, FileWatcherService service) {
		_processor = processor;
		_service = service;
	}

	private void registerScopePath(final ClassPathScope scope, String path) {
		_logger.debug("adding scope path {}", path);

		// The factory builds a new listener bound to this scope each time it is called;
		// registerPath calls it once, with the path.
		CollectionUtil.Func<String, BaseFileEventListener> factory = new CollectionUtil.Func<String, BaseFileEventListener>() {
			public BaseFileEventListener map(String i) {
				return new ClassPathEntryListener(_processor, scope);
			}
		};

		registerPath(path, factory);
	}

	/**
	 * This is a hook for registering any arbitrary path using a factory
	 * to create the handler. For example, we use {@link SassEntryListener} to
	 * register sass directories as paths without a {@link ClassPathScope}.
	 */
	public void registerPath(String path, CollectionUtil.Func<String, BaseFileEventListener> factory) {
		_logger.debug("registering path : {}", path);
		
		// The token returned by addToken is not used here; when the path is already known, the new
		// token is dropped and only the existing one stays listed.
		addToken(new FileWatchToken(path, factory.map(path)));
	}

	/**
	 * Merges {@link FileWatchToken}'s so that duplicated paths can get updated
	 * and share the same token.
	 */
	private FileWatchToken addToken(FileWatchToken token) {
		String path = token.getInputPath();
		FileWatchToken current = _tokenMap.get(path);

		if (current == null) {
			_tokens.add(token);
			_tokenMap.put(path, token);
		} else {

			FileEventHandler currHandler = current.getHandler();
			FileEventHandler tokenHandler = token.getHandler();

			// Handlers merge only when they are of the same class: a second scope on the same path
			// repoints the existing ClassPathEntryListener to the newer scope, so the last
			// registered scope wins. A handler of a different class is discarded along with the
			// new token.
			if (tokenHandler.getClass() == currHandler.getClass()) {
				if (currHandler instanceof ClassPathEntryListener) {
					ClassPathEntryListener currCPEL = (ClassPathEntryListener) currHandler;
					ClassPathEntryListener tokenCPEL = (ClassPathEntryListener) tokenHandler;
					currCPEL.setScope(tokenCPEL.getScope());
				}
			}

			token = current;
		}

		return token;
	}

	private void registerScope(final ClassPathScope scope) {
		_logger.debug("registering scope {}", scope.getIdentifier());
		for (String path : scope.getPaths()) {
			registerScopePath(scope, path);
		}

		// Directly loaded source files are watched one by one by canonical path, in addition to
		// the scope's own paths.
		CollectionUtil.wrap(scope.getSourceFiles()).filter(new CollectionUtil.Filter<SourceFile>() {
			@Override
			public boolean test(SourceFile input) {
				return input.isDirectLoaded();
			}
		}).apply(new CollectionUtil.Action<SourceFile>() {
			@Override
			public void process(SourceFile input) {
				registerScopePath(scope, input.getCanonicalPath());
			}
		});
	}

	public Set<ClassPathScope> getAllScopes(ClassPathScope scope) {
		Set<ClassPathScope> scopes = new HashSet<ClassPathScope>();

		for (ClassPathScope parent : scope.getParentScopes()) {
			scopes.addAll(getAllScopes(parent));
		}

		scopes.add(scope);

		return scopes;
	}

	public void registerContext(CompilerContext context) {
		BuildEnvironment be = context.getBuildEnvironment();
		// The ignore filter is set on the service before any path of this context is added.
		_service.setIgnoreFilter(be.getFileFilter());

		Set<ClassPathScope> scopes = new HashSet<ClassPathScope>();

		for (ClassPathScope scope : context.getAllScopes()) {
			scopes.addAll(getAllScopes(scope));
		}

		for (ClassPathScope scope : scopes) {
			registerScope(scope);
		}

		Map<String, CompilerContext.WatchFileType> watchFiles = context.getWatchFiles();

		// Each entry maps a path to its type; the type is captured so the listener created for
		// that path filters events by it.
		for (final String key : watchFiles.keySet()) {
			final CompilerContext.WatchFileType type = watchFiles.get(key);
			CollectionUtil.Func<String, BaseFileEventListener> factory = new CollectionUtil.Func<String, BaseFileEventListener>() {
				@Override
				public BaseFileEventListener map(String i) {
					return new SassEntryListener(_processor, type);
				}
			};

			_logger.debug("registering path : {} => {}", type, key);
			registerPath(key, factory);
		}
	}

	public void triggerRebuild() {
		triggerRebuild(new BasicWatchTrigger());
	}

	public void triggerRebuild(BasicWatchTrigger trigger) {
		triggerRebuild(trigger, true);
	}

	/**
	 * With update true, tokens added since the last update are handed to the service before the
	 * trigger is queued.
	 */
	public void triggerRebuild(BasicWatchTrigger trigger, boolean update) {
		if (update) {
			updateRegistration();
		}
		_processor.enqueueTrigger(trigger);

	}

	public void registerTokens(List<FileWatchToken> tokens) {
		for (FileWatchToken token : tokens) {
			// The registered flag keeps a token from going to the service twice across repeated
			// updateRegistration calls.
			if (!token.isRegistered()) {
				_service.registerToken(token);
				token.setRegistered(true);
			}
		}
	}

	private void initialize(List<FileWatchToken> tokens) {
		if (_logger.isTraceEnabled()) {
			_logger.trace("initializing FileWatcherService : {}", _service.getClass().getName());
		}

		registerTokens(tokens);
	}

	public void updateRegistration() {
		_logger.debug("Updating CompileWatcher file system registrations...");

		initialize(_tokens);

		// Synchronization runs on every update, after any new tokens are registered.
		_service.synchronizeRegistrations();
	}

}
