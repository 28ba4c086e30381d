/*
 * Holds the base directory that generators express source paths against; both normalizePath
 * variants ask PathUtil for a path relative to it.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.PathUtil;

/**
 * Provides the base implementation for path generators...
 */
public abstract class BaseRelativePathGenerator extends BaseConcatenator {

    protected String _basePath;

    public BaseRelativePathGenerator setBasePath(String path)
    {
        _basePath = path;
        return this;
    }

    public String getBasePath()
    {
        return _basePath;
    }

    protected String normalizePath(String path)
    {
        return PathUtil.getRelativePath(_basePath, path);
    }

    protected String normalizePath(SourceFile file)
    {
        // Uses the canonical path and turns backslashes into slashes, so output paths look the
        // same on every platform.
        return PathUtil.getRelativePath(_basePath, file.getCanonicalPath()).replace("\\", "/");
    }
}
