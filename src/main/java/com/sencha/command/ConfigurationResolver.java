/*
 * Finds a Sencha metadata directory by walking from a target path up to the filesystem root.
 * Construction canonicalizes the path and resolves at once: for each directory on the way up,
 * testDir looks in its .sencha child (hidden mode) or in the directory itself, and accepts it when
 * it holds a subdirectory named by the type, or when no type is set. A match sets _configPath, the
 * directory meant to hold sencha.cfg, and _resolvedPath, the project root, and the accessors build
 * files relative to these two. Constructors that take a type default to hidden mode, the
 * String-only one does not.
 */
package com.sencha.command;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.SubstringFilter;

import java.io.File;

import org.slf4j.Logger;

public class ConfigurationResolver {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * These names are static and mutable, so setSenchaDir changes where every resolver created
     * afterwards looks.
     */
    public static String CONFIG_FILE_NAME = "sencha.cfg";
    public static String SENCHA_DIR = ".sencha";

    public static void setSenchaDir(String dir) {
        SENCHA_DIR = dir;
    }

    public static String getSenchaDir() {
        return SENCHA_DIR;
    }

    private File _targetPath;
    private String _typeName;
    private File _configPath;
    private File _resolvedPath;
    private boolean _isHidden;

    public ConfigurationResolver(String path) {
        this(path, null, false);
    }

    public ConfigurationResolver(String path, String typeName) {
        this(path, typeName, true);
    }

    public ConfigurationResolver(String path, String typeName, boolean hidden) {
        this(new File(path), typeName, hidden);
    }

    public ConfigurationResolver(File path, String typeName) {
        this(path, typeName, true);
    }
    
    public ConfigurationResolver(File path, String typeName, boolean hidden) {
        // Canonicalizing first makes the parent walk follow real directories rather than "." or
        // ".." segments.
        _targetPath = new File(PathUtil.getCanonicalPath(path));
        _typeName = typeName;
        _isHidden = hidden;
        resolvePath();
    }

    public File getTargetDirectory() {
        return _targetPath;
    }

    public String getTypeName() {
        return _typeName;
    }

    public boolean exists() {
        // _configPath is set only inside testSenchaDir on a match, so this stays false when the
        // whole walk found nothing.
        return _configPath != null;
    }

    public boolean isHidden() {
        return _isHidden;
    }

    public void setHidden(boolean hide) {
        _isHidden = hide;
    }

    /**
     * Tests the target path and each of its parents for the config directory.
     * If the target directory itself does not match but contains exactly one
     * entry other than stderr.txt (an exploded archive dir), that entry is
     * tested as well.
     */
    private void resolvePath() {
        File path = new File(PathUtil.getCanonicalPath(_targetPath));
        int count = 0;
        do {
            File found = testDir(path);
            // The single-entry check runs only for the starting directory (count 0); stderr.txt is
            // excluded before counting, so a folder holding stderr.txt and one subfolder still
            // tests that subfolder.
            if (found == null && count == 0 && path.exists() && path.isDirectory()) {
                File[] subfiles = path.listFiles(Filter.getFileNameFilter(
                    new SubstringFilter("stderr.txt").setInclusive(false)
                ));
                if (subfiles.length == 1) {
                    found = testDir(subfiles[0]);
                }
            }
            if (found != null) {
                // Example: hidden with type "app" matching /p/.sencha/app gives found /p/.sencha
                // and _resolvedPath /p, while _configPath is /p/.sencha/app.
                _resolvedPath = isHidden() ? found.getParentFile() : found;
                return;
            }
            count++;
        } while ((path = path.getParentFile()) != null);
    }

    private File testDir(File path) {
        if (_isHidden) {
            return testSenchaDir(new File(path, getSenchaDir()));
        }
        return testSenchaDir(path);
    }

    private File testSenchaDir(File testDir) {
        if (_logger.isTraceEnabled()) {
            _logger.debug("testing {} for {}", PathUtil.getAbsolutePath(testDir), _typeName);
        }
        if (testDir.exists() && testDir.isDirectory()) {
            // With no type name any existing directory is accepted, so a non-hidden untyped
            // resolver matches the start directory itself when it exists.
            if (StringUtil.isNullOrEmpty(_typeName)) {
                _logger.debug("found sencha.cfg at {}", PathUtil.getAbsolutePath(testDir));
                _configPath = testDir;
                return testDir;
            }
            File typeDir = new File(testDir, _typeName);
            if (typeDir.exists() && typeDir.isDirectory()) {
                _logger.debug("found {} at {}", _typeName, PathUtil.getAbsolutePath(typeDir));
                _configPath = typeDir;
                // Returns the container of the type directory, not the type directory, so
                // _resolvedPath is derived from the container.
                return testDir;
            }
        }
        return null;
    }

    public boolean hasConfig() {
        // Finding the directory is not enough; sencha.cfg must also exist inside _configPath.
        return exists() && getMetadataFile(ConfigurationResolver.CONFIG_FILE_NAME).exists();
    }

    public File getConfigFile() {
        if (!hasConfig()) {
            return null;
        }
        return getMetadataFile(ConfigurationResolver.CONFIG_FILE_NAME);
    }

    /**
     * Empty input returns the project root itself, an absolute path is returned unchanged, and
     * anything else is joined onto the root.
     */
    public File getRelativePath(String relPath) {
        if (StringUtil.isNullOrEmpty(relPath)) {
            return _resolvedPath;
        }
        if (PathUtil.isAbsolute(relPath)) {
            return new File(relPath);
        }
        return new File(_resolvedPath, relPath);
    }

    /**
     * Same rules as getRelativePath, but relative to the metadata directory instead of the project
     * root.
     */
    public File getMetadataFile(String subPath) {
        if (StringUtil.isNullOrEmpty(subPath)) {
            return _configPath;
        }
        if (PathUtil.isAbsolute(subPath)) {
            return new File(subPath);
        }
        return new File(_configPath, subPath);
    }
}
