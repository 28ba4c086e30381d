/*
 * Rewrites textual class references in every source file not yet marked optimized and stores the
 * result as that file's optimized source. One optimizer instance is shared across all files in a
 * build.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.ast.ReferenceOptimizer;
import com.sencha.tools.compiler.sources.SourceFile;

import org.slf4j.Logger;

public class ReferenceOptimizerBuilder extends BaseBuilder {

    public ReferenceOptimizerBuilder() {
    }

    @Override
    public CompilerContext doBuild(final CompilerContext context) {
        final ReferenceOptimizer opt = new ReferenceOptimizer();
        for (SourceFile sf : context.getAllSourceFiles()) {
            // The check is isOptimized rather than isFullyOptimized, so files whose source was set
            // by another step are left alone.
            if (!sf.isOptimized()) {
                _logger.debug("optimizing textual class references for file {}", sf.getCanonicalPath());
                final String optimized = opt.getOptimizedSource(sf);
                sf.setOptimizedSource(optimized);
            }
        }
        return context;
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
