package com.sencha.tools.compiler.builder;

import com.sencha.tools.compiler.CompilerContext;

/**
 * One build step: it takes the compiler context and returns the context for the next step.
 */
public interface BuildProcessor {
    public CompilerContext build(CompilerContext context);
}
