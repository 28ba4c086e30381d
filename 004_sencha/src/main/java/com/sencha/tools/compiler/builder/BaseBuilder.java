/*
 * Base for build steps: build passes the source cache straight to doBuild, and subclasses read
 * filterEmpty to drop entries whose lists are empty.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.SourceFileCache;

import org.slf4j.Logger;

public abstract class BaseBuilder
        implements BuildProcessor {

    private static final Logger _logger = SenchaLogManager.getLogger();

    public boolean filterEmpty = false;

    public abstract SourceFileCache doBuild(SourceFileCache cache);

    @Override
    public SourceFileCache build(SourceFileCache cache) {

        return doBuild(cache);
    }
}
