/*
 * Infix syntax-tree node for optional member access, created with the "?." operator and carrying a
 * flag that says whether this access begins an optional chain.
 */
package com.sencha.tools.compiler.ast.js;

public class OptionalMemberExpression extends Infix {
    /**
     * False by default; only the setter changes it, so the code that builds the chain must set it.
     */
    private boolean isStartOfOptionalChain;
    private boolean isTrailing;

    public OptionalMemberExpression() {
        setOperator(Operators.getByValue("?."));
    }

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onOptionalMemberExpression(this);
    }

    public boolean isStartOfOptionalChain() {
        return isStartOfOptionalChain;
    }

    public void setStartOfOptionalChain(boolean value) {
        isStartOfOptionalChain = value;
    }

    public void setTrailingComma(boolean value) {
        isTrailing = value;
    }
}
