/*
 * Syntax-tree node for a for-await-of loop that holds three child nodes: the loop initializer, the
 * iterated collection and the body. The visitor is dispatched to its own callback first, and
 * descent then walks the children.
 */
package com.sencha.tools.compiler.ast.js;

public class ForAwaitOfStatement extends BaseNode {
    private BaseNode _initializer;
    private BaseNode _collection;
    private BaseNode _body;

    @Override
    <T> void doVisit(NodeVisitor<T> vis) {
        vis.onForAwaitOfStatement(this);
    }

    /**
     * Children are visited as initializer, collection, then body, so visitors meet them in source
     * order.
     */
    @Override
    public <T> void descend(NodeVisitor<T> vis) {
        vis.visit(_initializer);
        vis.visit(_collection);
        vis.visit(_body);
    }

    public BaseNode getInitializer() {
        return _initializer;
    }

    public void setInitializer(BaseNode init) {
        _initializer = init;
    }

    public BaseNode getCollection() {
        return _collection;
    }

    public void setCollection(BaseNode coll) {
        _collection = coll;
    }

    public BaseNode getBody() {
        return _body;
    }

    public void setBody(BaseNode body) {
        _body = body;
    }
}
