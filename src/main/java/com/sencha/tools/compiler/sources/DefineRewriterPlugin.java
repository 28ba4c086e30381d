package com.sencha.tools.compiler.sources;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.StringLiteral;

public interface DefineRewriterPlugin {

    /**
     * Produces the rewritten source text for one define call, resolving classes through symbols.
     */
    public String process(StringLiteral className, AstNode config, FunctionNode onCreated, ClassPathScopeSymbols symbols, boolean includeMetadata, boolean addLocalXTypes);

}
