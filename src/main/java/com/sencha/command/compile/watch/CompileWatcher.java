/*
 * Watches the files behind a compiler context and triggers a rebuild when they change.
 * registerContext covers every classpath scope with its parent scopes, plus the context's extra
 * watch files, and registers each directory recursively as FileWatchTokens. Each token's listener
 * is made by a factory that is given that token's path. Tokens are only collected until start, run
 * or triggerRebuild hands the new ones to the watcher service. Listeners queue invalidations on
 * the shared trigger context and call triggerRebuild.
 */
package com.sencha.command.compile.watch;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathEntry;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.watchers.BaseFileEventListener;
import com.sencha.tools.watchers.BaseFileWatcherService;
import com.sencha.tools.watchers.FileEvent;
import com.sencha.tools.watchers.FileWatchToken;
import com.sencha.tools.watchers.FileWatcherService;
import com.sencha.util.CollectionUtil;
import com.sencha.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public final class CompileWatcher {

    private static final Logger _logger = SenchaLogManager.getLogger();
    private FileWatcherService _service;
    /**
     * Every token added, in insertion order. The map below keys the same tokens by input path, so
     * each path is added only once.
     */
    private List<FileWatchToken> _tokens;
    private Map<String, FileWatchToken> _tokenMap;
    private CompileWatchTriggerContext _context;

    /**
     * Listener for a classpath scope's paths. It registers a newly appeared directory recursively,
     * invalidates the changed file's source, and triggers a rebuild on every event, whatever its
     * type.
     */
    private class ClassPathEntryListener extends BaseFileEventListener {

        private ClassPathScope _scope;

        public ClassPathEntryListener(ClassPathScope scope){
            _scope = scope;
        }

        @Override
        public void process(FileEvent fe) {
            boolean deleted = fe.type == FileEvent.Type.DELETED;
            String path = fe.getFullPath();
            File file = new File(path);
            // The new tokens for this subtree reach the service through the triggerRebuild call
            // just below.
            if (file.exists() && file.isDirectory()){
                registerPath(path, new CollectionUtil.Func<String,BaseFileEventListener>() {
                    @Override
                    public BaseFileEventListener map(String i) {
                        return new ClassPathEntryListener(_scope);
                    }
                });
            }
            processSourceFile(path, deleted);
            triggerRebuild();
        }

        /**
         * Work on a known source file happens immediately, while scope and entry invalidations are
         * only queued and run just before the next build.
         */
        private void processSourceFile(String path, boolean deleted){

            SourceFile sourceFile = getSourceFile(path);
            boolean invalidateSources = true;
            final List<ClassPathEntry> invalidEntries = new ArrayList<ClassPathEntry>();
            final File srcFile = new File(path);

            // A known file is disabled and its sources are invalidated; its classpath entry is
            // queued for invalidation only when the file was deleted.
            if (sourceFile != null){

                sourceFile.invalidateAllSources();
                sourceFile.setEnabled(false);
                if (deleted){
                    invalidEntries.add(sourceFile.getClassPathEntry());
                }
            } else {
                // no known source file for this path, so invalidate every entry in the scope
                _logger.debug("no source file for path {}", path);
                invalidEntries.addAll(_scope.getPathEntries());
            }
            // invalidateSources is never changed from true, so the queued scope invalidation
            // always passes true.
            final boolean clearSources = invalidateSources;
            _context.addInvalidation(new Runnable() {
                @Override
                public void run() {
                    _scope.invalidate(clearSources);
                }
            });

            for(final ClassPathEntry entry : invalidEntries) {
                _context.addInvalidation(new Runnable() {
                    @Override
                    public void run() {
                        entry.invalidate();
                    }
                });
            }
        }

        private SourceFile getSourceFile(String path){
            // The lookup uses the canonical path, so an equivalent path written another way still
            // finds the same source file.
            String absPath = PathUtil.getCanonicalPath(path);
            return _scope.lookupSourceFile(new File(absPath));
        }


    }

    /**
     * Listener for the context's extra watch files; its watch type decides which file changes
     * trigger a rebuild.
     */
    public class
    SassEntryListener extends BaseFileEventListener {

        private CompilerContext.WatchFileType _type;

        public SassEntryListener(CompilerContext.WatchFileType type){
            _type = type;
        }

        @Override
        public void process(FileEvent event) {
            String path = event.path;
            String fullpath = event.getFullPath();
            _logger.debug("found path: {} => {}", path, fullpath);
            String targetPath = fullpath;
            File dir = new File(targetPath);

            // A directory event registers the subtree with listeners of the same type and always
            // rebuilds, without the extension check below.
            if (dir.isDirectory()){
                registerPath(targetPath, new CollectionUtil.Func<String, BaseFileEventListener>() {
                    @Override
                    public BaseFileEventListener map(String i) {
                        return new SassEntryListener(_type);
                    }
                });
                triggerRebuild();
                return;
            }

            // SASS rebuilds only for .scss or .css files and RUBY only for .rb files. For example,
            // a change to a.scss under a RUBY watch is ignored. Any other type rebuilds on every
            // change.
            switch (_type) {
                case SASS:
                    if (targetPath.endsWith(".scss") || targetPath.endsWith(".css")) {
                        triggerRebuild();
                    }
                    break;
                case RUBY:
                    if (targetPath.endsWith(".rb")) {
                        triggerRebuild();
                    }
                    break;
                default:
                    triggerRebuild();
                    break;
            }
        }
    };

    /**
     * No rebuild action is set here, so setRebuildAction must be called before any event triggers
     * a rebuild.
     */
    public CompileWatcher(){
        _service = BaseFileWatcherService.getDefaultService();
        _tokens = new ArrayList<FileWatchToken>();
        _tokenMap = new HashMap<String, FileWatchToken>();
        _context = new CompileWatchTriggerContext();
    }

    public CompileWatcher(Runnable action){
        this();
        setRebuildAction(action);
    }

    public synchronized void setRebuildAction(Runnable action){
        _context.setRebuildAction(action);
    }

    private synchronized void registerScopePath(final ClassPathScope scope, String path){
        _logger.debug("adding scope path {}", path);
        CollectionUtil.Func<String, BaseFileEventListener> factory = new CollectionUtil.Func<String, BaseFileEventListener>() {
            @Override
            public BaseFileEventListener map(String i) {
                return new ClassPathEntryListener(scope);
            }
        };
        registerPath(path, factory);
    }

    /**
     * Adds a token for the path itself, then recurses into subdirectories and adds a token for
     * each file, with each listener built by the factory. Tokens reach the service only through
     * updateRegistration.
     */
    private synchronized void
    registerPath(String path, CollectionUtil.Func<String,BaseFileEventListener> factory){
        _logger.debug("registering path : {}", path);
        addToken(new FileWatchToken(path, factory.map(path)));

        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error, and the loop then goes over an empty array
            // instead.
            for (File child : children != null ? children : new File[0]) {
                if (child.isDirectory()) {
                    registerPath(child.getAbsolutePath(), factory);
                } else {
                    String childPath = child.getAbsolutePath();
                    addToken(new FileWatchToken(childPath, factory.map(childPath)));
                }
            }
        }
    }

    private synchronized void addToken(FileWatchToken token){
        String path = token.getInputPath();
        // The first token for a path wins, and a later one with a different listener is dropped.
        // registerContext adds scopes before watch files, so a path that is in both keeps the
        // scope listener.
        if (!_tokenMap.containsKey(path)){
            _tokens.add(token);
            _tokenMap.put(path, token);
        }
    }

    private synchronized void registerScope(final ClassPathScope scope) {
        _logger.debug("registering scope {}", scope.getIdentifier());
        for(String path : scope.getPaths()){
            registerScopePath(scope, path);
        }
    }

    /**
     * Collects the scope and all its ancestors into a set, so a parent shared by several scopes
     * appears only once.
     */
    public synchronized Set<ClassPathScope> getAllScopes(ClassPathScope scope){
        Set<ClassPathScope> scopes = new HashSet<ClassPathScope>();

        for (ClassPathScope parent : scope.getParentScopes()){
            scopes.addAll(getAllScopes(parent));
        }
        scopes.add(scope);
        return scopes;
    }

    public synchronized void registerContext(CompilerContext context) {
        Set<ClassPathScope> scopes = new HashSet<ClassPathScope>();
        for(ClassPathScope scope : context.getAllScopes()) {
            scopes.addAll(getAllScopes(scope));
        }

        for(ClassPathScope scope : scopes) {
            registerScope(scope);
        }

        Map<String,CompilerContext.WatchFileType> watchFiles = context.getWatchFiles();
        // Each factory is bound to its own watch type, so listeners created later in that subtree
        // keep the same type.
        for(final String key : watchFiles.keySet()){
            final CompilerContext.WatchFileType type = watchFiles.get(key);
            CollectionUtil.Func<String, BaseFileEventListener> factory = new CollectionUtil.Func<String, BaseFileEventListener>() {
                @Override
                public BaseFileEventListener map(String i) {
                    return new SassEntryListener(type);
                }
            };

            _logger.debug("registering path : {} => {}", type, key);
            registerPath(key, factory);
        }
    }

    /**
     * Registers any tokens found since the last call, then runs the rebuild. A failure is logged
     * rather than thrown back to the calling listener.
     */
    public synchronized void triggerRebuild() {
        try {
            _logger.debug("triggering rebuild");
            updateRegistration();
            _context.runBuild();
        } catch (Exception ex){
            _logger.warn(BasicException.stringify(ex));
        }
    }

    public synchronized void registerTokens(List<FileWatchToken> tokens){
        for (FileWatchToken token: tokens){
            // The registered flag stops a token from being given to the service twice across
            // repeated calls.
            if (!token.isRegistered()){
                _service.registerToken(token);
                token.setRegistered(true);
            }
        }
    }

    private synchronized void initialize(List<FileWatchToken> tokens) {

        if (_logger.isTraceEnabled()) {
            _logger.trace("initializing FileWatcherService : {}", _service.getClass().getName());
        }

        registerTokens(tokens);
    }

    public synchronized void updateRegistration(){
        initialize(_tokens);
    }

    /**
     * start and run both register the collected tokens first; start then calls the service's
     * start, while run calls the service's run.
     */
    public synchronized void start() {
        updateRegistration();
        _service.start();
    }

    public synchronized void run() {
        initialize(_tokens);
        _service.run();
    }
    public synchronized void stop() {
        _service.shutdown();
    }

}
