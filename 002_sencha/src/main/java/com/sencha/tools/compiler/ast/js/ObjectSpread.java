/*
 * Unary syntax-tree node for an object spread, given the "..." operator at construction.
 */
package com.sencha.tools.compiler.ast.js;

public class ObjectSpread extends Unary {

    public ObjectSpread() {
        setOperator(Operators.getByValue("..."));
    }

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onObjectSpread(this);
    }

}
