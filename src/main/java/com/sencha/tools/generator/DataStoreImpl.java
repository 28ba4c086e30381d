/*
 * Keeps a JSON codegen database that records, for each generated target file, which template and
 * parameters produced it, and stores every template version as deflated base64 text keyed by its
 * checksum. get records the new generation for a target and returns an entry that can rebuild the
 * previous output, which the merge step uses as its common base. save then drops template versions
 * that no target points to any more and writes the file back. The archive is loaded once in the
 * constructor and lives in memory until save.
 */
package com.sencha.tools.generator;

import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.LineEnding;
import com.sencha.util.Pair;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.ZipUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class DataStoreImpl implements DataStore {

    //--------------------------------------------------------------------------

    public DataStoreImpl(File archive, File baseDir) {
        _archiveFile = PathUtil.getCanonicalFile(archive);
        _baseDir = PathUtil.getCanonicalPath(baseDir);
        // A missing archive file starts an empty database; init then creates whichever map the
        // loaded JSON lacks.
        _archive = _archiveFile.exists() ?
                JsonUtil.loadJson(_archiveFile, Archive.class) :
                new Archive();
        _archive.init();
    }

    //--------------------------------------------------------------------------

    @Override
    public Entry get(File target, Generator.SourceFile source, Map<String, Object> parameters) {
        String path = PathUtil.getCanonicalPath(target);
        // Rejects targets outside the base directory; a separator is appended before the prefix
        // test so a base of /a/b does not accept /a/bc/x.
        if (!path.equals(_baseDir)
                && !path.startsWith(_baseDir.endsWith(File.separator) ? _baseDir : _baseDir + File.separator)) {
            throw new ExArg("Invalid file {0} (not in basedir {1})", path, _baseDir).raise();
        }
        // Target names are kept relative to the base, with forward slashes and no leading slash,
        // e.g. base /p and target /p/app/x.js give app/x.js, so the key is the same on any OS.
        String name = path.substring(_baseDir.length());
        name = PathUtil.convertPathCharsToUnix(name);
        if (name.startsWith("/")) {
            name = name.substring(1);
        }

        // Line endings are normalised to UNIX before hashing, so a template checked out with CRLF
        // endings gets the same checksum and version key.
        String content = LineEnding.UNIX.fixup(FileUtil.readFile(source.file));
        byte[] data = StringUtil.getBytes(content);
        String hash = FileUtil.createChecksum(data);
        String sourceName = source.file.getName();
        // Versions are grouped under the template's file name alone, without its directory.
        Map<String, String> versions = _archive.sources.get(sourceName);
        if (versions == null) {
            _archive.sources.put(sourceName, versions = new HashMap<String, String>());
        }
        Record rec = _archive.targets.get(name);
        Record oldRec = null;
        byte[] oldSource = null;
        if (rec == null) {
            //
            // We get here the first time a file is generated into this project.
            // The current source will be saved as the proper original version
            // of the file and no merge conflicts occur (true).
            //
            _archive.targets.put(name, rec = new Record());
        } else {
            // An unchanged template means the current bytes are the old source; otherwise the
            // older version is looked up and inflated, and oldSource stays null if that version is
            // no longer stored.
            if (hash.equals(rec.version)) {
                // We've already got a fresh copy of the source
                oldSource = data;
            } else if (versions.containsKey(rec.version)) {
                oldSource = StringUtil.fromBase64(versions.get(rec.version));
                oldSource = ZipUtil.inflate(oldSource);
            }
            // A copy of the prior record is taken because rec is updated in place below, while the
            // entry must regenerate with the old parameters and template name.
            oldRec = new Record();
            oldRec.parameters = rec.parameters;
            oldRec.source = rec.source;
            oldRec.version = rec.version;
        }
        rec.parameters = parameters;
        rec.source = sourceName;
        rec.version = hash;
        // Each distinct version is stored once; the hash is taken before deflating, so it
        // identifies the normalised text rather than the compressed bytes.
        if (!versions.containsKey(hash)) {
            int before = data.length;
            data = ZipUtil.deflate(data);
            int after = data.length;
            _logger.trace("Deflated source file {} from {} -> {} bytes", sourceName, before, after);
            versions.put(hash, StringUtil.toBase64(data));
        }

        return new EntryImpl(name, oldRec, oldSource);
    }

    @Override
    public void save() {
        //
        // GC the data store, removing source records that are no longer in use.
        //
        _logger.debug("Garbage collecting codegen database");
        // Mark and sweep: collect every stored (template, hash) pair, remove those still
        // referenced by a target record, then delete the rest, dropping a template's map once it
        // is empty.
        Set<Pair<String, String>> removeHashes = new HashSet<Pair<String, String>>();
        for (Map.Entry<String, Map<String, String>> ent : _archive.sources.entrySet()) {
            String name = ent.getKey();
            for (String hash : ent.getValue().keySet()) {
                removeHashes.add(Pair.create(name, hash));
            }
        }
        for (Record rec : _archive.targets.values()) {
            removeHashes.remove(Pair.create(rec.source, rec.version));
        }
        for (Pair<String, String> pair : removeHashes) {
            String key = pair.getLeft();
            Map<String, String> versions = _archive.sources.get(key);
            if (versions != null) {
                String hash = pair.getRight();
                _logger.debug("Removing codegen source {} version {}", key, hash );
                versions.remove(hash);
                if (versions.isEmpty()) {
                    _logger.debug("Removing codegen source {}", key);
                    _archive.sources.remove(key);
                }
            }
        }

        _logger.debug("Flushing codegen database to {}", _archiveFile);
        JsonUtil.saveJson(_archive, _archiveFile); // write the updated DB
    }

    //--------------------------------------------------------------------------

    public static class Archive {
        /**
         * Template file name mapped to checksum, mapped to the base64 of the deflated text.
         */
        public Map<String, Map<String, String>> sources;
        /**
         * Relative target path mapped to the record of its latest generation.
         */
        public Map<String, Record> targets;

        /**
         * A loaded archive may lack either map; both are created empty so the rest of the class
         * never has to test for null.
         */
        private void init() {
            if (sources == null) {
                sources = new HashMap<String, Map<String, String>>();
            }
            if (targets == null) {
                targets = new HashMap<String, Record>();
            }
        }
    }

    public static class Record {
        public String source;
        public String version;
        public Map<String, Object> parameters;
    }

    /**
     * Holds the state from before the current generation: _oldRec is null on a first generation,
     * and _oldSrc is null when the old template text is no longer stored.
     */
    private class EntryImpl implements Entry {

        private final String _name;
        private final Record _oldRec;
        private final byte[] _oldSrc;

        EntryImpl(String name, Record oldRec, byte[] oldSource) {
            _name = name;
            _oldRec = oldRec;
            _oldSrc = oldSource;
        }

        @Override
        public boolean restoreTo(File baseFile) {
            // Returns false when there is nothing to rebuild; otherwise it regenerates the
            // previous output into baseFile and returns true.
            if (_oldRec == null) {
                _logger.debug("No previous version for {}", _name);
                return false;
            }
            if (_oldSrc == null) {
                _logger.debug("No source archive found for {}", _name);
                return false;
            }
            //
            // Extract the base source file and do the generation
            //
            File archive = new File(_archiveFile.getParentFile(), _oldRec.source);
            _logger.trace("Extracting archive to temp file {}", archive);
            // The old template is written under its own file name next to the archive, so
            // SourceFile derives the same mode, extension and transformer from it; any file with
            // that name is deleted first and deleted again in finally.
            archive.delete();
            // Stored text has UNIX line endings and is converted back to native endings before it
            // is regenerated.
            FileUtil.writeFile(archive, LineEnding.NATIVE.fixup(new String(_oldSrc)));
            try {
                Generator.SourceFile old = new Generator.SourceFile(_oldRec.parameters, archive);
                old.generate(baseFile);
            } finally {
                _logger.trace("Cleaning up temp file {}", archive);
                archive.delete();
            }

            return true;
        }
    }

    //--------------------------------------------------------------------------

    private static final Logger _logger = SenchaLogManager.getLogger();

    private final Archive _archive;
    private final File _archiveFile;
    private final String _baseDir;
}
