/*
 * Builds the manifest in two buffers: sections holds the CACHE, NETWORK and FALLBACK lists as
 * written, and hashed holds the checksum input. The output is the header, a comment line with that
 * checksum, a blank line, then the sections, written to the named file.
 */
package com.sencha.tools.page;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Writes an HTML5 cache manifest from the page model's appCache lists (cache, network, fallback).
 * The comment line after the header carries a SHA-1 over the entries and over the content of each
 * cache entry found beside the manifest, so the manifest changes whenever a cached file does.
 */
public class AppCacheGenerator {

    private static final Logger _logger = SenchaLogManager.getLogger();

    public AppCacheGenerator() {
    }

    public void generateAppCache(PageModel model, String cacheManifestFileName) {
        PageModel.AppCacheManifest appCache = model.appCache;
        // A model without appCache still gets a manifest, with all three sections empty.
        if (appCache == null) {
            appCache = new PageModel.AppCacheManifest();
        }

        File manifestFile = PathUtil.getCanonicalFile(cacheManifestFileName);
        // Cache entries are resolved against the manifest's own folder.
        File baseDir = manifestFile.getParentFile();

        StringBuilder sections = new StringBuilder();
        StringBuilder hashed = new StringBuilder();

        sections.append("CACHE:").append(StringUtil.NewLine);
        for (String path : entries(appCache.getCachePaths())) {
            sections.append(path).append(StringUtil.NewLine);
            hashed.append(path).append(StringUtil.NewLine);
            File file = new File(baseDir, path);
            // Remote entries, and paths that are not a file in that folder, add only their path to
            // the hash.
            if (!PathUtil.isRemote(path) && file.isFile()) {
                hashed.append(FileUtil.readUnicodeFile(file));
            }
        }

        sections.append(StringUtil.NewLine).append("NETWORK:").append(StringUtil.NewLine);
        for (String path : entries(appCache.network)) {
            sections.append(path).append(StringUtil.NewLine);
        }

        sections.append(StringUtil.NewLine).append("FALLBACK:").append(StringUtil.NewLine);
        for (String path : entries(appCache.fallback)) {
            sections.append(path).append(StringUtil.NewLine);
        }

        // The hash thus covers the cache paths and local file contents, then every section,
        // including the network and fallback entries.
        hashed.append(sections);

        StringBuilder out = new StringBuilder();
        out.append("CACHE MANIFEST").append(StringUtil.NewLine);
        out.append("# ").append(FileUtil.createChecksum(hashed.toString())).append(StringUtil.NewLine);
        out.append(StringUtil.NewLine);
        out.append(sections);

        _logger.debug("writing cache manifest {}", manifestFile);
        FileUtil.writeFile(manifestFile, out.toString());
    }

    /**
     * Null lists count as empty, so every section header is still written.
     */
    private static List<String> entries(List<String> list) {
        return (list == null) ? Collections.<String>emptyList() : list;
    }
}
