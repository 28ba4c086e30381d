/*
 * Infix syntax-tree node for an optional computed lookup, created with the "?.[" operator and
 * carrying a flag that says whether this lookup begins an optional chain.
 */
package com.sencha.tools.compiler.ast.js;

public class OptionalMemberLookUpExpression extends Infix {
    private boolean isStartOfOptionalChain;

    public OptionalMemberLookUpExpression() {
        setOperator(Operators.getByValue("?.["));
    }

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onOptionalMemberLookUpExpression(this);
    }

    public boolean isStartOfOptionalChain() {
        return isStartOfOptionalChain;
    }

    public void setStartOfOptionalChain(boolean value) {
        isStartOfOptionalChain = value;
    }

}
