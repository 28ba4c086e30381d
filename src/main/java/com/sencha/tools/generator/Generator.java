/*
 * Generates a target file or directory tree from template files, choosing per file, by its name
 * suffix, whether to overwrite, to write only when the file is missing, or to three-way merge with
 * the user's edited copy. Callers fill the context and set the source, target, optional data
 * store, original location and merge options, then call generate. Each template name is rendered
 * through the thread's XTemplate transformer to get its target name. Merges rebuild the previous
 * output as a base, run Diff3 and count unresolved files as conflicts; the data store is saved
 * after every run.
 */
package com.sencha.tools.generator;

import com.sencha.exceptions.ExFile;
import com.sencha.exceptions.ExTemplate;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Diff3;
import com.sencha.util.FileUtil;
import com.sencha.util.ProcessUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class Generator {
    //--------------------------------------------------------------------------

    public static final String SACRED_SUFFIX = ".default"; // do write if missing
    public static final String MERGE_SUFFIX = ".merge"; // merge writes
    public static final String VELOCITY_SUFFIX = ".vm";
    public static final String XTEMPLATE_SUFFIX = ".tpl";

    /**
     * Callback set for Mode.dispatch; generateFileToFile supplies one per file, closing over that
     * file's source, target and original.
     */
    public interface ModeHandler {
        void doReplace();
        void doPreserve();
        void doMerge();
    }

    /**
     * Each constant forwards to its own handler method, so a new constant also needs a new
     * ModeHandler method.
     */
    public static enum Mode {
        REPLACE () {
            @Override
            void dispatch(ModeHandler handler) {
                handler.doReplace();
            }
        },
        PRESERVE () {
            @Override
            void dispatch(ModeHandler handler) {
                handler.doPreserve();
            }
        },
        MERGE () {
            @Override
            void dispatch(ModeHandler handler) {
                handler.doMerge();
            }
        };

        abstract void dispatch(ModeHandler which);
    }

    /**
     * Describes one template: its write mode, transformer type and base name come from its file
     * name, and it keeps the context used both for its target name and for rendering.
     */
    public static class SourceFile {

        public final String baseName;
        public final Mode mode;
        public final File file;
        public final String targetName;
        public final String type;
        private final Map<String, Object> _context;

        public SourceFile(Map<String, Object> context, File src) {
            _context = context;
            file = src;
            String name = src.getName();
            // At most one mode suffix is stripped, before the template extension is examined; e.g.
            // config.json.tpl.merge gives mode MERGE, then .tpl is found, so baseName is
            // config.json and type is .tpl.
            if (name.endsWith(SACRED_SUFFIX)) {
                mode = Mode.PRESERVE;
                name = name.substring(0, name.length() - SACRED_SUFFIX.length());
            } else if (name.endsWith(MERGE_SUFFIX)) {
                mode = Mode.MERGE;
                name = name.substring(0, name.length() - MERGE_SUFFIX.length());
            } else {
                mode = Mode.REPLACE;
            }
            // With dot > 0, a name whose only dot is its first character, such as .tpl, gets no
            // type; the HashMap lookup of a null key fails and ext stays null.
            int dot = name.lastIndexOf('.');
            String ext = dot > 0 ? name.substring(dot) : null;
            if (_transformers.containsKey(ext)) {
                // discard template-specific file extension
                name = name.substring(0, dot);
            } else {
                ext = null; // no transformer for the extension, leave as-is
            }

            // baseName keeps any placeholders; only targetName is rendered.
            baseName = name;
            type = ext;

            // The base name is applied as an XTemplate over the context, so placeholders written
            // into a file name become values in the target name.
            targetName = _defaultTransformer.get().transform(name, context);
            if (_logger.isTraceEnabled()) {
                _logger.trace(
                    "name: {}, type: {}, mode: {}, target: {}",
                    name, type, mode, targetName);
            }
        }

        //----------------------------------------------------------------------

        public void generate(final File targetFile) {
            // A file with no recognized template extension uses _nullTransform instead of a
            // rendering transformer.
            TransformerFactory factory = _transformers.get(type);
            Transformer transformer;
            if (factory == null) {
                transformer = _nullTransform;
            } else {
                if (_logger.isTraceEnabled()) {
                    _logger.trace("Evaluating template '{}' to '{}'",
                        file.getAbsolutePath(), targetFile.getAbsolutePath());
                }
                transformer = factory.get();
            }
            transformer.transform(file, targetFile, _context);
        }

        /**
         * Returns the file in originalDir named exactly the base name, or the base name followed
         * by a dot and more, wrapped with this file's context; returns null when the directory is
         * null or nothing matches.
         */
        public SourceFile findOriginal(File originalDir) {
            if (originalDir == null) {
                return null;
            }

            final File[] found = new File[1];

            // The trailing dot stops base name app from matching apple.js while still matching
            // app.js.tpl.
            final String prefix =  baseName + ".";
            // The filter records matches and rejects every file, so the listing result is unused
            // and the last match in listing order wins.
            originalDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    String name = file.getName();
                    if (name.equals(baseName) || name.startsWith(prefix)) {
                        _logger.debug("Using original source file {}", file);
                        found[0] = file;
                    }
                    return false;
                }
            });

            if (found[0] == null) {
                return null;
            }

            return new SourceFile(_context, found[0]);
        }

    }

    //--------------------------------------------------------------------------
    // Data
    //--------------------------------------------------------------------------

    private int _mergeConflicts = 0;

    //--------------------------------------------------------------------------

    public void generate() {
        // Reset per run; callers read the total through getMergeConflicts after generate returns.
        _mergeConflicts = 0;

        File sourceFile = new File(_source);
        File targetFile = new File(_target);

        // check that we can read from our inputs
        if (!sourceFile.canRead()) {
            throw new ExTemplate("Cannot read from source={0}", _source).raise();
        }

        try {
            // With setTargetFile(true), the target path is the output file itself; otherwise a
            // directory source is mirrored into the target, and a single file lands inside the
            // target directory under its rendered name.
            if (_isTargetFile) {
                generateFileToFile(
                    new SourceFile(_context, sourceFile), targetFile,
                    _original == null ? null : new SourceFile(_context, _original)
                );
            // Check if this is going from a single file to dir vs dir to dir.
            } else if (sourceFile.isDirectory()) {
                // Here _original is read as a directory parallel to the source tree, whereas the
                // two file cases treat it as the original template file itself.
                generateDirToDir(sourceFile, targetFile, _original);
            } else {
                generateFileToDir(
                    new SourceFile(_context, sourceFile), targetFile,
                    _original == null ? null : new SourceFile(_context, _original)
                );
            }
        } finally {
            // Saving in finally keeps the records of files already generated even when a later
            // file fails, so their next merge still has a base.
            if (_store != null) {
                _store.save();
            }
        }
    }

    //--------------------------------------------------------------------------

    public Map<String, Object> getContext() {
        return _context;
    }

    public DataStore getDataStore() {
        return _store;
    }

    public void setDataStore(DataStore store) {
        _store = store;
    }

    public File getOriginal() {
        return _original;
    }

    public void setOriginal(File original) {
        _original = original;
    }

    public boolean isTargetFile() {
        return _isTargetFile;
    }

    public void setTargetFile(boolean isFile) {
        _isTargetFile = isFile;
    }

    public String getSource() {
        return _source;
    }

    public void setSource(String source) {
        _source = source;
    }

    public String getTarget() {
        return _target;
    }

    public void setTarget(String target) {
        _target = target;
    }

    public int getMergeConflicts() {
        return _mergeConflicts;
    }

    public boolean isKeepMergeFiles() {
        return _keepMergeFiles;
    }

    public void setKeepMergeFiles(boolean keepMergeFiles) {
        this._keepMergeFiles = keepMergeFiles;
    }

    public String getMergeTool() {
        return _mergeTool;
    }

    public void setMergeTool(String tool) {
        _mergeTool = tool;
    }

    public String getMergeToolArgs() {
        return _mergeToolArgs;
    }

    public void setMergeToolArgs(String args) {
        _mergeToolArgs = args;
    }

    //--------------------------------------------------------------------------

    private void generateDirToDir(File sourceDir, File targetDir, File originalDir) {
        // The target directory is created even when the source directory is empty.
        prepareDir(targetDir);
        File[] sourceFiles = sourceDir.listFiles();
        for (File sourceFile : sourceFiles) {
            if (sourceFile.isDirectory()) {
                String name = sourceFile.getName();
                // The original tree is walked under the raw directory name, while the target
                // subdirectory gets the rendered name.
                File origSub = originalDir == null ? null : new File(originalDir, name);
                File subDir = new File(targetDir, transformString(name));
                generateDirToDir(sourceFile, subDir, origSub);
            } else {
                SourceFile src = new SourceFile(_context, sourceFile);
                // Each file's original is found by base name in the matching original
                // subdirectory; it is null when that directory is absent.
                SourceFile org = src.findOriginal(originalDir);
                generateFileToDir(src, targetDir, org);
            }
        }
    }

    //--------------------------------------------------------------------------

    private void generateFileToDir(SourceFile sourceFile, File targetDir, SourceFile originalFile) {
        // targetName has already had the mode suffix and template extension removed and its
        // placeholders rendered.
        generateFileToFile(sourceFile, new File(targetDir, sourceFile.targetName), originalFile);
    }

    //--------------------------------------------------------------------------

    private void generateFileToFile(final SourceFile sourceFile, final File targetFile, final SourceFile originalFile) {
        // The parent directory is created before the mode is checked, so even a PRESERVE file that
        // is skipped leaves its directory behind.
        prepareDir(targetFile.getAbsoluteFile().getParentFile());

        sourceFile.mode.dispatch(new ModeHandler() {
            @Override
            public void doReplace() {
                sourceFile.generate(targetFile);
            }

            @Override
            public void doPreserve() {
                // PRESERVE writes only when nothing exists at the target, so later runs never
                // overwrite a file the user may have edited.
                if (!targetFile.exists()) {
                    sourceFile.generate(targetFile);
                }
            }

            @Override
            public void doMerge() {
                // Get the old version of the input to figure out what to do
                DataStore.Entry entry = _store == null ? null : _store.get(targetFile, sourceFile, _context);
                if (!targetFile.exists()) {
                    sourceFile.generate(targetFile);
                } else {
                    File baseFile = new File(targetFile + TEMP_BASE_SUFFIX); // old gen
                    File oldFile = new File(targetFile + TEMP_OLD_SUFFIX); // custom edits
                    File newFile = new File(targetFile + TEMP_NEW_SUFFIX); // updated gen

                    if (!_keepMergeFiles) {
                        // A stale $old file from an earlier run is removed so the rename below can
                        // take its place; with keep set it is left alone.
                        oldFile.delete(); // clean up any previous mess...
                    }
                    // Move the current target file to the "$old" file. We will still test
                    // to see if this version is even different from the next version.
                    if (!targetFile.renameTo(oldFile)) {
                        throw new ExFile("Failed to move {0} to {1}", targetFile, oldFile).raise();
                    } else {
                        _logger.trace("Move original file out of the way {}", oldFile);
                    }

                    _logger.trace("Generating new version of file {}", targetFile);
                    sourceFile.generate(targetFile); // updated gen...

                    // In architect mode, files outside .sencha paths, other than app.json, get no
                    // conflict report; when such a merge cannot finish cleanly, the user's copy is
                    // moved back instead.
                    boolean skipWarn = getArchitectMode() && 
                                       !targetFile.getAbsolutePath().contains(".sencha") &&
                                       !targetFile.getAbsolutePath().endsWith("app.json");
                    boolean restoreOldFile = false;

                    // If the new file (just generated) matches the old file (targetFile renamed)
                    // then save plenty of time and do nothing! The file in the output location
                    // is already good!
                    if (FileUtil.match(targetFile, oldFile)) {
                        _logger.trace("New version of file {} matches old", targetFile);
                        // Identical output needs no merge: the fresh generation stays in place,
                        // and the $old copy is either discarded or kept as $new.
                        if (!_keepMergeFiles) {
                            FileUtil.deleteFiles(oldFile);
                        } else {
                            // keep our file as the NEW file
                            FileUtil.copy(targetFile, newFile);
                        }
                    } else if (entry == null) {
                        // Without a store the base cannot be rebuilt, so the user's copy stays as
                        // $old beside the new output for a manual merge, and one conflict is
                        // counted.
                        if (!skipWarn) {
                            addMergeConflict();
                            _logger.error("Cannot merge to {} - no data store provided", targetFile);
                            _logger.error(StringUtil.formatTemplate(
                                "Manual merge required: {0}{0}\t{1} {0}\t{2}{0}", 
                                    StringUtil.NewLine, targetFile, oldFile));
                        } else {
                            restoreOldFile = true; // prepare to restore the old file
                        }
                    } else if (!entry.restoreTo(baseFile) && originalFile == null) {
                        // Reached when restoreTo had no previous generation or template text and
                        // no original template was given; restoreTo runs in the condition above
                        // and writes baseFile when it succeeds.
                        if (!skipWarn) {
                            addMergeConflict();
                            _logger.error("Cannot merge to {} - no base version", targetFile);
                            _logger.error(StringUtil.formatTemplate(
                                "Manual merge required: {0}{0}\t{1} {0}\t{2}{0}", 
                                    StringUtil.NewLine, targetFile, oldFile));
                        } else {
                            restoreOldFile = true; // prepare to restore the old file
                        }
                    } else {
                        // baseFile can be missing only when restoreTo returned false, and then the
                        // condition above guarantees originalFile is non-null, so the original
                        // template renders the base instead.
                        if (!baseFile.exists()) {
                            // No archived base version, so generate it from the original file
                            _logger.trace("Restoring original base file {}", baseFile);
                            originalFile.generate(baseFile);
                        }
                        // The base is the previous generated output, merged with the new output in
                        // targetFile and the user's edits in oldFile; the labels tag each conflict
                        // hunk with its side.
                        Diff3 diff3 = new Diff3(baseFile, targetFile, oldFile);
                        diff3.setConflictLabels(" Generated", " Custom");
                        if (diff3.isConflicted()) {
                            // There were conflict(s) but still performed the merge
                            if (!skipWarn) {
                                // keep our file as the NEW file
                                FileUtil.copy(targetFile, newFile);
                                // and write the diff into the target location...
                                diff3.write(targetFile);
                                // The merge tool runs before the temp files are cleaned up below,
                                // so it can still read $base, $new and $old.
                                callMergeTool(targetFile);
                            } else {
                                restoreOldFile = true; // prepare to restore the old file
                            }
                        } else {
                            // File was written w/o conflicts and does not need to be preserved
                            diff3.write(targetFile);
                            _logger.debug("Generated conflict-free merge {}", targetFile);
                        }
                        // Clean up these files...
                        if (!_keepMergeFiles) {
                            // With keep off, this also removes the $new copy made for a conflicted
                            // merge, after the merge tool has finished.
                            FileUtil.deleteFiles(baseFile, oldFile, newFile);
                        }
                    }

                    // Restoring puts the user's file back over the new generation, so in architect
                    // mode an unmergeable file keeps the user's content and the new output is
                    // dropped.
                    if (restoreOldFile) {
                        if (oldFile.exists()) {
                            // The freshly generated target is deleted first so the rename back can
                            // succeed.
                            FileUtil.delete(targetFile);
                            if (!oldFile.renameTo(targetFile)) {
                                throw new ExFile("Failed to restore {0} to {1}", oldFile, targetFile).raise();
                            }
                        } else {
                            if (_logger.isDebugEnabled()) {
                                _logger.error("Cannot restore old file {} : does not exist", oldFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * With no tool configured, every call counts as one conflict. With a tool, the command runs
     * with placeholders replaced by the temp file paths, and it counts as a conflict only when the
     * arguments contain {out} and the target still has a line starting with seven '<' characters.
     */
    private void callMergeTool(File file) {
        boolean conflict = StringUtil.isNullOrEmpty(_mergeTool);

        if (!conflict) {
            _logger.warn("Use merge tool to resolve conflict: {}", file);

            List<String> cmd = new ArrayList<String>();
            cmd.add(_mergeTool);
            // Arguments are split on single spaces; e.g. args "{base} {user} -o {out}" for target
            // a.js become a.js.$base a.js.$old -o a.js.
            String[] args = _mergeToolArgs.split(" ");

            for (String arg : args) {
                arg = arg.replace(PARAM_BASE_FILE, file + TEMP_BASE_SUFFIX);
                arg = arg.replace(PARAM_GENERATED_FILE, file + TEMP_NEW_SUFFIX);                
                arg = arg.replace(PARAM_CUSTOM_FILE, file + TEMP_OLD_SUFFIX);
                arg = arg.replace(PARAM_OUT_FILE, file.toString());
                cmd.add(arg);
            }

            ProcessUtil.exec(cmd);

            // Without {out}, the result is taken from the $base file, which is copied over the
            // target without a check for conflict markers.
            if (_mergeToolArgs.indexOf(PARAM_OUT_FILE) >= 0) {
                for (String line : FileUtil.readFileLines(file)) {
                    if (line.startsWith("<<<<<<<")) {
                        conflict = true;
                        break;
                    }
                }
            } else {
                // Copy the base to the file
                FileUtil.copy(file + TEMP_BASE_SUFFIX, file.toString());
            }
        }

        if (conflict) {
            addMergeConflict();
            _logger.error("MERGE CONFLICT - {}", file);
            _logger.error("Please resolve manually");
        }
    }

    //--------------------------------------------------------------------------

    private void prepareDir(File targetDir) {
        // The mkdirs result is ignored; the checks that follow catch a failed create as well as an
        // existing path that is a plain file.
        targetDir.mkdirs(); // create target directory if necessary
        if (!targetDir.canWrite() || !targetDir.isDirectory()) {
            throw new ExTemplate("Cannot write to targetDir='{0}'", targetDir).raise();
        }
    }

    //--------------------------------------------------------------------------

    private String transformString(String str) {
        // Renders directory names the same way SourceFile renders target names.
        return _defaultTransformer.get().transform(str, _context);
    }

    //--------------------------------------------------------------------------

    public void setArchitectMode(boolean enable) {
        _architectMode = enable;
    }

    public boolean getArchitectMode() {
        return _architectMode;
    }

    private void addMergeConflict() {
        addMergeConflict(1);
    }

    private void addMergeConflict(int count) {
        _mergeConflicts += count;
    }

    //--------------------------------------------------------------------------
    // Data
    //--------------------------------------------------------------------------

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Shared by every file whose extension has no registered transformer.
     */
    private static final Transformer _nullTransform = new NullTransformer();

    // One per thread: a template host runs only on the thread that made it.
    private static final ThreadLocal<Transformer> _defaultTransformer = ThreadLocal.withInitial(XTemplateTransformer::new);

    /**
     * Keys include the dot, matching the extension SourceFile extracts. ".tpl" reuses the thread's
     * instance that also renders target names. The Velocity transformer is built on first use and
     * then reused.
     */
    private static final Map<String, TransformerFactory> _transformers = new HashMap<String, TransformerFactory>() {{
        put(VELOCITY_SUFFIX, new TransformerFactory() {
            VelocityTransformer _xform;
            @Override
            public Transformer get() {
                if (_xform == null) {
                    _xform = new VelocityTransformer();
                }
                return _xform;
            }
        });
        put(XTEMPLATE_SUFFIX, new TransformerFactory() {
            @Override
            public Transformer get() {
                return _defaultTransformer.get();
            }
        });
    }};

    /**
     * Temp files sit beside the target with these endings, e.g. app.js.$base, and the merge tool
     * receives the same paths.
     */
    private static final String TEMP_BASE_SUFFIX = ".$base";
    private static final String TEMP_OLD_SUFFIX = ".$old";
    private static final String TEMP_NEW_SUFFIX = ".$new";

    /**
     * Placeholders that callMergeTool replaces inside each merge-tool argument.
     */
    private static final String PARAM_BASE_FILE = "{base}";
    private static final String PARAM_GENERATED_FILE = "{generated}";
    private static final String PARAM_CUSTOM_FILE = "{user}";
    private static final String PARAM_OUT_FILE = "{out}";

    /**
     * One context per Generator, shared by every SourceFile it creates; callers fill it through
     * getContext before generate.
     */
    private final Map<String, Object> _context = new HashMap<String, Object>();
    private boolean _isTargetFile = false;
    private File _original;
    /**
     * Optional; without it, a MERGE file whose new output differs from the existing file is left
     * for a manual merge.
     */
    private DataStore _store;
    private String _source;
    private String _target;
    private boolean _architectMode;
    private boolean _keepMergeFiles = false;
    private String _mergeTool;
    /**
     * callMergeTool splits this string whenever _mergeTool is set, so both must be set together.
     */
    private String _mergeToolArgs;

    //--------------------------------------------------------------------------
    // Nested Types
    //--------------------------------------------------------------------------

    private interface TransformerFactory {
        Transformer get();
    }
}
