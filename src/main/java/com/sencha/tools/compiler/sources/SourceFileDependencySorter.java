package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.util.CollectionUtil;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.mozilla.javascript.ast.AstNode;
import org.slf4j.Logger;

/**
 * SourceFileDependencySorter handles resolving, re-ordering and gathering
 * SourceFile dependencies required to produce an ordered list of dependencies
 */
public class SourceFileDependencySorter {

    /**
     * Indicates whether the SourceFileDependencySorter will make a special
     * attempt to ensure that file overrides are sorted to come down stream
     * from the files they target.
     */
    public SourceFileDependencySorter(boolean deferOverrides) {
        _ensureDeferredOverrides = deferOverrides;
    }

    public SourceFileDependencySorter() {
        this(false);
    }

    /**
     * Sorts the provided input files and properly sorts them to produce the correct file
     * include order, adding in any unspecified but required dependencies as necessary.
     *
     * @param symbolDataEntries - the list of files to sort by dependencies
     * @param scope             - the class path scope used to resolve external dependencies
     * @return correctly ordered source file dependencies
     */
    public List<SourceFile> sortByDependencies(
            Collection<SourceFile> symbolDataEntries, ClassPathScope scope) {
        return sortByDependencies(symbolDataEntries, scope, true);
    }

    /**
     * Sorts the provided input files and properly sorts them to produce the correct file
     * include order, adding in any unspecified but required dependencies as necessary.
     *
     * @param sources       - the list of files to sort by dependencies
     * @param scope         - the class path scope used to resolve external dependencies
     * @param sameCacheOnly - only include files belonging to the given scope in the result
     * @return correctly ordered source file dependencies
     */
    public List<SourceFile> sortByDependencies(
            Collection<SourceFile> sources,
            ClassPathScope scope,
            boolean sameCacheOnly) {
        // The time stamp is a per-pass id, so marks left on files by earlier passes do not count
        // as visited. Each pass gets an id greater than any earlier pass, even within one millisecond.
        long sortId = nextSortId();
        _filesToProcess.addAll(sources);

        // Maps each override target file to the files that override it, built from every file in
        // the scope with a non-empty override target.
        _overrides = CollectionUtil.wrap(scope.getAllSourceFiles()).filter(new CollectionUtil.Filter<SourceFile>() {
            @Override
            public boolean test(SourceFile input) {
                SourceFileSymbols symbols = input.getSymbols();
                return !StringUtil.isNullOrEmpty(symbols.getOverrideTarget());
            }
        }).index(new CollectionUtil.Func<SourceFile, SourceFile>() {
            @Override
            public SourceFile map(SourceFile i) {
                SourceFileSymbols symbols = i.getSymbols();
                return symbols.getOverrideTargetFile();
            }
        });

        _logger.debug("processing {} source files", _filesToProcess.size());
        while (_filesToProcess.size() > 0) {
            SourceFile file = _filesToProcess.poll();
            processFileDependencies(sortId, file, scope, sameCacheOnly);

            // Tail files are held back until the queue drains, then queued once with the flag set
            // so they load after everything else.
            if (_filesToProcess.size() == 0 && !_processTailFiles && _tailFiles.size() > 0) {
                _processTailFiles = true;
                _logger.debug("processing tail files");
                _filesToProcess.addAll(_tailFiles);
            }
        }

        List<SourceFile> sorted = _symbolDataInLoadOrder;
        // The result list is handed off and not recreated, so an instance sorts only once.
        _symbolDataInLoadOrder = null;
        if(_logger.isDebugEnabled()) {
            _logger.debug("new sorted order is : {}{}", StringUtil.NewLine,
                    CollectionUtil.wrap(sorted).transform(new CollectionUtil.Func<SourceFile, String>() {
                        @Override
                        public String map(SourceFile i) {
                            return i.getCanonicalPath();
                        }
                    }).join(StringUtil.NewLine));
        }

        return sorted;
    }

    private void processFileDependencies(long sortId,
                                         SourceFile sourceFile,
                                         ClassPathScope scope,
                                         boolean sameScopeOnly) {

        long fileSortId = sourceFile.getSortId();

        // if our sort id is equal to the sort id of the file being processed,
        // then we've got ourself a cycle and this requirement won't be met.
        // fortunately, for our purposes we can just ignore any circular requirements
        // as any other required convergent dependency will have either already been processed
        // or queued up for processing and will drain out in the proper order.
        if (sortId == fileSortId) {
            // a file still being loaded means a cycle; warn with the current loading chain
            if (!sourceFile.getProcessed()) {
                StringBuilder buff = new StringBuilder();
                buff.append(StringUtil.NewLine);
                for (LoadingFile loading : _loadingFiles) {
                    buff.append(loading.sourceFile.getCanonicalPath()).append(" ->").append(StringUtil.NewLine);
                }

                buff.append(sourceFile.getCanonicalPath()).append(StringUtil.NewLine);

                CompilerMessage.CircularRequirementsWarn.log((String) null, buff.toString());
            }
            // Files already finished in this pass also return here, which keeps each file out of
            // the result more than once.
            return;
        }

        SourceFileSymbols symbols = sourceFile.getSymbols();
        if (symbols.isTailFile() && !_processTailFiles) {
            // Resetting the sort id lets the tail phase process the file instead of treating it as
            // visited.
            sourceFile.setSortId(0);
            _tailFiles.add(sourceFile);
            return;
        }

        _logger.debug("Processing dependencies for file: {}", sourceFile.getName());

        // Marked before recursing so any path leading back to this file is caught as a cycle.
        sourceFile.setSortId(sortId);
        sourceFile.setProcessed(false);
        LoadingFile loading = new LoadingFile(sourceFile, null);
        _loadingFiles.push(loading);

        // the overridden file is evaluated before the overriding file, unless
        // the overridden file itself requires the overriding file

        if (symbols.getOverrideTargetFile() != null) {

            List<Dependency> targetReqs = symbols.getOverrideTargetFile().getSymbols().getRequirements();
            boolean targetRequiresOverride = false;
            // With deferred overrides the check is skipped, so the target is always processed
            // first.
            if (!_ensureDeferredOverrides) {
                for (Dependency d : targetReqs) {
                    if (sourceFile == d.getTarget()) {
                        targetRequiresOverride = true;
                        loading.dependency = d;
                        break;
                    }
                }
            }

            if (!targetRequiresOverride) {
                // let the overridden file process first
                processFileDependencies(sortId, symbols.getOverrideTargetFile(), scope, sameScopeOnly);
            }
        }


        for (Dependency d : symbols.getRequirements()) {
            SourceFile target = d.getTarget();

            // skip dependencies on the file itself
            if (sourceFile == target) {
                continue;
            }

            loading.dependency = d;
            if (_ensureDeferredOverrides) {
                if (sourceFile == target.getSymbols().getOverrideTargetFile()) {
                    // the required file overrides this file, so queue it at the front
                    // instead of processing it now
                    _filesToProcess.push(target);
                    continue;
                }
            }
            processFileDependencies(sortId, target, scope, sameScopeOnly);
        }

        loading.dependency = null;

        // Overrides of files defining a mixin are loaded before this class is added.
        for (MetaClassDefinition def : symbols.getClasses()) {
            for (String mixin : def.getMixins()) {
                for (SourceFile sf : symbols.getScopeSymbols().getFilesForDefinedName(mixin)) {
                    if (_overrides.containsKey(sf)) {
                        for (SourceFile override : _overrides.get(sf)) {
                            processFileDependencies(sortId, override, scope, sameScopeOnly);
                        }
                    }
                }
            }
        }

        if (_overrides.containsKey(sourceFile)) {
            // put the overrides of this file at the front of the queue so they
            // are processed next
            Collection<SourceFile> overrides = CollectionUtil.copy(_overrides.get(sourceFile)).reverse();
            for (SourceFile override : overrides) {
                _filesToProcess.push(override);
            }
        }

        sourceFile.setProcessed(true);
        _loadingFiles.pop();
        // Marked loaded even when excluded from the result below, so dependents still find it
        // handled.
        _loadedFiles.put(sourceFile, true);


        if (!sameScopeOnly || sourceFile.getScope() == scope) {
            _symbolDataInLoadOrder.add(sourceFile);
        }

        // Uses need not precede this file, so they go to the back of the queue.
        for (Dependency d : symbols.getUses()) {
            SourceFile target = d.getTarget();
            _filesToProcess.add(target);
        }
    }

    private boolean _processTailFiles = false;
    private List<SourceFile> _tailFiles = new ArrayList<SourceFile>();
    private Stack<LoadingFile> _loadingFiles = new Stack<LoadingFile>();
    private Deque<SourceFile> _filesToProcess = new LinkedList<SourceFile>();
    private Map<SourceFile, Boolean> _loadedFiles = new HashMap<SourceFile, Boolean>();
    private List<SourceFile> _symbolDataInLoadOrder = new ArrayList<SourceFile>();
    private boolean _ensureDeferredOverrides;
    private Map<SourceFile, ? extends Collection<SourceFile>> _overrides;
    private static final Logger _logger = SenchaLogManager.getLogger();
    private static long _lastSortId = 0;

    private static synchronized long nextSortId() {
        long id = System.currentTimeMillis();
        if (id <= _lastSortId) {
            id = _lastSortId + 1;
        }
        _lastSortId = id;
        return id;
    }

    private static class LoadingFile {

        SourceFile sourceFile;
        Dependency dependency;

        LoadingFile(SourceFile file, Dependency dependency) {
            sourceFile = file;
            this.dependency = dependency;
        }

        @Override
        public String toString() {
            String str = sourceFile.toString();
            if (dependency != null) {
                // Only the first reference of the dependency is described.
                Reference ref = dependency.getReferences().get(0);
                AstNode node = ref.getNode();
                if (node != null)
                    str += " (line " + (node.getLineno() + 1) + ")";
                str += " [" + ref.getReferenceType() + "]";
            }
            return str;
        }
    }
}
