/*
 * Syntax-tree node for a function's parameter list, which keeps parameters in the order they were
 * added and visits them in that same order during descent.
 */
package com.sencha.tools.compiler.ast.js;

import java.util.ArrayList;
import java.util.List;

public class FormalParameterList extends ScriptNode {
    private List<BaseNode> _params = new ArrayList<BaseNode>();

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onFormalParameterList(this);
    }

    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        for (BaseNode param : _params) {
            vis.visit(param);
        }
    }

    /**
     * Returns the live backing list, so edits made by callers change this node directly.
     */
    public List<BaseNode> getParams() {
        return _params;
    }

    public void addParam(BaseNode param) {
        _params.add(param);
    }
}
