package com.sencha.tools.compiler.builder;

import com.sencha.tools.compiler.sources.SourceFileCache;

/**
 * One build step: it takes the source cache and returns the cache for the next step.
 */
public interface BuildProcessor {
    public SourceFileCache build(SourceFileCache cache);
}
