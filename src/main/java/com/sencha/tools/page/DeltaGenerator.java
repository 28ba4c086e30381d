package com.sencha.tools.page;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Versions the output resources of an app and writes the deltas a client needs to update from an
 * earlier version. Every version of a resource is archived as archive/&lt;path&gt;/&lt;version&gt;, the
 * version being the SHA-1 of the content. For a resource in Delta update mode, the delta from each
 * archived older version is written as delta/&lt;path&gt;/&lt;old version&gt;.json: a JSON array where a
 * pair of numbers copies (offset, length) characters of the old version and a string is new text.
 */
public class DeltaGenerator {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Length of the blocks of the old content that the new content is matched against.
     */
    private static final int BLOCK_SIZE = 16;

    private static final int MAX_OFFSETS = 8;

    private String _archiveFolder;
    private String _deltaFolder;

    public DeltaGenerator(String archiveFolderName, String deltaFolderName) {
        _archiveFolder = archiveFolderName;
        _deltaFolder = deltaFolderName;
    }

    /**
     * Archives outputPath/path under its version and, in Delta mode, writes the deltas from its
     * older archived versions. Returns the version, or null when the file does not exist.
     */
    public String generateDelta(String outputPath, String path, PageModel.UpdateMode mode) {
        File file = new File(outputPath, path);
        if (!file.exists()) {
            _logger.warn("Skipping delta generation for missing file {}", file);
            return null;
        }

        String content = FileUtil.readUnicodeFile(file);
        String version = FileUtil.createChecksum(content);
        String subPath = PathUtil.removeSpecialDirNames(path);
        File archiveDir = new File(_archiveFolder, subPath);
        File archiveFile = new File(archiveDir, version);

        if (mode == PageModel.UpdateMode.Delta) {
            File[] archived = archiveDir.listFiles();
            if (archived != null) {
                for (File old : archived) {
                    if (!old.isFile() || old.getName().equals(version)) {
                        continue;
                    }
                    File deltaFile = new File(new File(_deltaFolder, subPath), old.getName() + ".json");
                    _logger.debug("writing delta {}", deltaFile);
                    String delta = JsonUtil.toJson(computeDelta(FileUtil.readUnicodeFile(old), content));
                    FileUtil.writeFile(deltaFile, delta);
                }
            }
        }

        if (!archiveFile.exists()) {
            _logger.debug("archiving {} as {}", file, archiveFile);
            FileUtil.writeFile(archiveFile, content);
        }

        return version;
    }

    /**
     * Returns the operations that build newContent from oldContent: Integer pairs (offset, length)
     * copy from oldContent, Strings are inserted as they are.
     */
    private static List<Object> computeDelta(String oldContent, String newContent) {
        Map<String, List<Integer>> blocks = new HashMap<String, List<Integer>>();
        for (int x = 0; x + BLOCK_SIZE <= oldContent.length(); x += BLOCK_SIZE) {
            String key = oldContent.substring(x, x + BLOCK_SIZE);
            List<Integer> offsets = blocks.get(key);
            if (offsets == null) {
                offsets = new ArrayList<Integer>();
                blocks.put(key, offsets);
            }
            // repeated blocks (e.g. runs of blanks) keep only their first offsets
            if (offsets.size() < MAX_OFFSETS) {
                offsets.add(x);
            }
        }

        List<Object> ops = new ArrayList<Object>();
        StringBuilder literal = new StringBuilder();
        int pos = 0;
        int newLen = newContent.length();

        while (pos < newLen) {
            List<Integer> offsets = (pos + BLOCK_SIZE <= newLen)
                    ? blocks.get(newContent.substring(pos, pos + BLOCK_SIZE))
                    : null;
            if (offsets == null) {
                literal.append(newContent.charAt(pos++));
                continue;
            }

            // take the longest match, grown forward past the block and back into the pending text
            int bestStart = 0, bestLen = 0, bestBack = 0;
            for (int offset : offsets) {
                int len = BLOCK_SIZE;
                while (pos + len < newLen && offset + len < oldContent.length()
                        && newContent.charAt(pos + len) == oldContent.charAt(offset + len)) {
                    len++;
                }
                int back = 0;
                while (back < literal.length() && offset - back > 0
                        && newContent.charAt(pos - back - 1) == oldContent.charAt(offset - back - 1)) {
                    back++;
                }
                if (len + back > bestLen + bestBack) {
                    bestStart = offset;
                    bestLen = len;
                    bestBack = back;
                }
            }

            literal.setLength(literal.length() - bestBack);
            if (literal.length() > 0) {
                ops.add(literal.toString());
                literal.setLength(0);
            }
            ops.add(bestStart - bestBack);
            ops.add(bestLen + bestBack);
            pos += bestLen;
        }

        if (literal.length() > 0) {
            ops.add(literal.toString());
        }
        return ops;
    }
}
