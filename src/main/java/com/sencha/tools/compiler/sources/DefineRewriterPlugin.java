package com.sencha.tools.compiler.sources;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.StringLiteral;

public interface DefineRewriterPlugin {

    /**
     * Produces the rewritten source text for one define call, resolving classes through classMap.
     */
    public String process(StringLiteral appName, AstNode config, FunctionNode fn, ClassPathScopeSymbols classMap, boolean externs, boolean addLocalXTypes);

}
