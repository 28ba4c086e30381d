/*
 * Declares one visit step over a node, a visitor and its context; the method's own T shadows the
 * interface's T.
 */
package com.sencha.tools.compiler.ast;

import org.mozilla.javascript.ast.AstNode;

public interface Translator<T>
{
    public <T> boolean visit( AstNode node, AstVisitor<T> visitor, T context );
}
