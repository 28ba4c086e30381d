package com.sencha.command.compile.watch;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathEntry;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.translators.JsonViewTranslator;
import com.sencha.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Handles a change to one path inside a scope by resetting and invalidating the affected sources
 * and entries.
 */
public class ClassPathEntryTrigger extends BasicWatchTrigger {
    private static final Logger _logger = SenchaLogManager.getLogger();

    private boolean _deleted;
    private String _path;
    private ClassPathScope _scope;

    public ClassPathEntryTrigger(String path, boolean deleted, ClassPathScope scope) {
        super();
        this._deleted = deleted;
        this._path = path;
        this._scope = scope;
    }

    /**
     * Differentially resets the source file contained in the {@link ClassPathEntry} containing
     * _path, and notifies other source-files in the {@link ClassPathScope} _scope of a potential change by invalidating them.
     */
    @Override
    public boolean processTriggerAction(WatchContext context) {
        String path = _path;
        boolean deleted = _deleted;
        SourceFile sourceFile = getSourceFile(path);
        boolean invalidateSources = true;
        List<ClassPathEntry> invalidEntries = new ArrayList<ClassPathEntry>();
        File f = new File(path);

        _logger.debug("detected change to {}", path);

        if (sourceFile != null) {
            _logger.debug("found source file {}", sourceFile.getCanonicalPath());

            // ignore changes to the .js file of a JSON view source
            if (path.equals(sourceFile.getCanonicalPath()) && path.endsWith(".js") && (sourceFile.getTranslator() instanceof JsonViewTranslator)){
                _logger.debug("skipping change to {}", path);
                // Returns false here, as for directories and missing files, without invalidating
                // anything.
                return false;
            }

            //this file reference is wrong or out-of-date, must be reset!
            sourceFile.invalidateAllSources();
            // mark disabled in case the source-file has been deleted/moved.
            sourceFile.setEnabled(false);
            
            //add the current entry to the list of entries to invalidate
            if (deleted) {
                // Only a deletion invalidates the owning entry; on other changes only the source
                // file itself was reset above.
                invalidEntries.add(sourceFile.getClassPathEntry());
            } 
        } else if (!f.exists() || f.isDirectory()) { 
            // skip events for directories or non-existent files
            return false;
        } else {
            // this is an entry not previously registered with this scope
            _logger.debug("no source file for path {}", path);
            
            // clear out scope, because a new file has come along
            invalidEntries.addAll(_scope.getPathEntries());
        }

        // Reached for a known file that changed or a new regular file. The scope is always
        // invalidated. Then come all of its path entries for a new file, the owning entry for a
        // deletion, and none otherwise.
        _scope.invalidate();
        for (ClassPathEntry entry : invalidEntries) {
            entry.invalidate();
        }
        
        return true;
    }

    private SourceFile getSourceFile(String path) {
        // The lookup uses the canonical path, while the JSON-view check above compares the raw
        // path.
        String absPath = PathUtil.getCanonicalPath(path);
        return _scope.lookupSourceFile(new File(absPath));
    }
}
