package com.sencha.tools.compiler.ast;

import org.mozilla.javascript.ast.AstNode;

/**
 * Declares a type parameterized by a Rhino AST node subtype, with no members.
 */
public class AstTransformation<T extends AstNode> {
    
}
