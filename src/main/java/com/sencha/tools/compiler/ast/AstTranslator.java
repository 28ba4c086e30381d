/*
 * Forwards each Rhino AST node handed to it through the Rhino NodeVisitor callback to a
 * type-specific overload of an AstVisitor, and passes along a caller-chosen context object. The
 * visitor and context are held as instance state, set through chainable setters, and both must be
 * in place before a traversal starts. Two routing paths exist, chosen by a static flag. The
 * default path switches on the node's numeric type code. The other path looks up a per-class
 * translator in a map keyed by simple class name. Nodes that neither path recognises go to
 * visitUnknownNode, which by default returns true.
 */
package com.sencha.tools.compiler.ast;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.ast.ArrayComprehension;
import org.mozilla.javascript.ast.ArrayComprehensionLoop;
import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.Block;
import org.mozilla.javascript.ast.BreakStatement;
import org.mozilla.javascript.ast.CatchClause;
import org.mozilla.javascript.ast.Comment;
import org.mozilla.javascript.ast.ConditionalExpression;
import org.mozilla.javascript.ast.ContinueStatement;
import org.mozilla.javascript.ast.DoLoop;
import org.mozilla.javascript.ast.ElementGet;
import org.mozilla.javascript.ast.EmptyExpression;
import org.mozilla.javascript.ast.ErrorNode;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.ForInLoop;
import org.mozilla.javascript.ast.ForLoop;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.IfStatement;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.Jump;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Label;
import org.mozilla.javascript.ast.LabeledStatement;
import org.mozilla.javascript.ast.LetNode;
import org.mozilla.javascript.ast.Loop;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NewExpression;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.NumberLiteral;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.RegExpLiteral;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.Scope;
import org.mozilla.javascript.ast.ScriptNode;
import org.mozilla.javascript.ast.StringLiteral;
import org.mozilla.javascript.ast.SwitchCase;
import org.mozilla.javascript.ast.SwitchStatement;
import org.mozilla.javascript.ast.ThrowStatement;
import org.mozilla.javascript.ast.TryStatement;
import org.mozilla.javascript.ast.UnaryExpression;
import org.mozilla.javascript.ast.VariableDeclaration;
import org.mozilla.javascript.ast.VariableInitializer;
import org.mozilla.javascript.ast.WhileLoop;
import org.mozilla.javascript.ast.WithStatement;
import org.mozilla.javascript.ast.XmlFragment;
import org.mozilla.javascript.ast.XmlLiteral;
import org.mozilla.javascript.ast.XmlRef;
import org.mozilla.javascript.ast.Yield;

/**
 * Routes Rhino AstNode objects to the matching visit method of the given
 * visitor implementation, passing along a context of type <T>.
 *
 */
public class AstTranslator<T> implements NodeVisitor {

    /**
     * Receives every typed call from both routing paths. If it is still null when a recognised
     * node arrives, the call on it throws NullPointerException. Unrecognised nodes reach
     * visitUnknownNode, which does not touch it.
     */
    protected AstVisitor<T> _visitor;
    /**
     * Handed unchanged to every visitor overload and to visitUnknownNode. The translator never
     * reads it, so it may be null if the visitor accepts that.
     */
    protected T _context;

    /**
     * Returns this so calls can be chained, for example new
     * AstTranslator<Foo>().setContext(ctx).setVisitor(vis). The context is per-instance state, so
     * changing it partway through a traversal changes what later nodes receive.
     */
    public AstTranslator<T> setContext(T context) {
        _context = context;
        return this;
    }

    /**
     * Chainable like setContext. The visitor replaced here is the one used by every later visit on
     * this instance, on either routing path.
     */
    public AstTranslator<T> setVisitor(AstVisitor<T> vis) {
        _visitor = vis;
        return this;
    }

    /**
     * Keyed by the exact simple class name of a node, so the lookup does not follow inheritance. A
     * node whose class is a subclass of a listed type, but has a different simple name, is not
     * found and goes to visitUnknownNode.
     */
    private Map<String, Translator<T>> _translationMap = new HashMap<String, Translator<T>>();

    /**
     * Fills the map per instance, so each translator carries its own set of anonymous translators.
     * The visitor and context still need to be set before visiting.
     */
    public AstTranslator() {
        initializeTranslationMap();
    }

    /**
     * Each entry casts the node to one concrete class and calls vis.visit with it. The cast is
     * what picks the matching AstVisitor overload, because Java resolves overloads from the static
     * argument type at compile time. Without it, every call would bind to whichever overload takes
     * a plain AstNode, if one exists.
     */
    private void initializeTranslationMap() {
        _translationMap.put("Assignment", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((Assignment) node, ctx);
            }
        });
        _translationMap.put("PropertyGet", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((PropertyGet) node, ctx);
            }
        });
        _translationMap.put("ArrayLiteral", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ArrayLiteral) node, ctx);
            }
        });
        _translationMap.put("Block", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((Block) node, ctx);
            }
        });
        _translationMap.put("CatchClause", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((CatchClause) node, ctx);
            }
        });
        _translationMap.put("Comment", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((Comment) node, ctx);
            }
        });
        _translationMap.put("ConditionalExpression", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ConditionalExpression) node, ctx);
            }
        });
        _translationMap.put("ElementGet", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ElementGet) node, ctx);
            }
        });
        _translationMap.put("EmptyExpression", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((EmptyExpression) node, ctx);
            }
        });
        _translationMap.put("ErrorNode", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ErrorNode) node, ctx);
            }
        });
        _translationMap.put("ExpressionStatement", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ExpressionStatement) node, ctx);
            }
        });
        _translationMap.put("FunctionCall", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((FunctionCall) node, ctx);
            }
        });
        _translationMap.put("IfStatement", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((IfStatement) node, ctx);
            }
        });
        _translationMap.put("InfixExpression", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((InfixExpression) node, ctx);
            }
        });
        _translationMap.put("Jump", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((Jump) node, ctx);
            }
        });
        _translationMap.put("KeywordLiteral", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((KeywordLiteral) node, ctx);
            }
        });
        _translationMap.put("LabeledStatement", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((LabeledStatement) node, ctx);
            }
        });
        _translationMap.put("Name", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((Name) node, ctx);
            }
        });
        _translationMap.put("NumberLiteral", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((NumberLiteral) node, ctx);
            }
        });
        _translationMap.put("ObjectLiteral", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ObjectLiteral) node, ctx);
            }
        });
        _translationMap.put("ObjectProperty", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ObjectProperty) node, ctx);
            }
        });
        _translationMap.put("ParenthesizedExpression", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ParenthesizedExpression) node, ctx);
            }
        });
        _translationMap.put("RegExpLiteral", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((RegExpLiteral) node, ctx);
            }
        });
        _translationMap.put("ReturnStatement", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ReturnStatement) node, ctx);
            }
        });
        _translationMap.put("StringLiteral", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((StringLiteral) node, ctx);
            }
        });
        _translationMap.put("SwitchCase", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((SwitchCase) node, ctx);
            }
        });
        _translationMap.put("ThrowStatement", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ThrowStatement) node, ctx);
            }
        });
        _translationMap.put("TryStatement", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((TryStatement) node, ctx);
            }
        });
        _translationMap.put("UnaryExpression", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((UnaryExpression) node, ctx);
            }
        });
        _translationMap.put("VariableDeclaration", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {

                return vis.visit((VariableDeclaration) node, ctx);
            }
        });
        _translationMap.put("VariableInitializer", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((VariableInitializer) node, ctx);
            }
        });
        _translationMap.put("WithStatement", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((WithStatement) node, ctx);
            }
        });
        _translationMap.put("XmlFragment", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((XmlFragment) node, ctx);
            }
        });
        _translationMap.put("XmlLiteral", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {

                return vis.visit((XmlLiteral) node, ctx);
            }
        });
        _translationMap.put("XmlRef", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((XmlRef) node, ctx);
            }
        });
        _translationMap.put("Yield", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((Yield) node, ctx);
            }
        });
        // Scope, ScriptNode and FunctionNode each need their own key, because lookup is by exact
        // name. A FunctionNode is therefore found under "FunctionNode" and never falls back to the
        // "ScriptNode" or "Scope" entry.
        _translationMap.put("Scope", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {

                return vis.visit((Scope) node, ctx);
            }
        });
        _translationMap.put("ScriptNode", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ScriptNode) node, ctx);
            }
        });
        _translationMap.put("FunctionNode", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((FunctionNode) node, ctx);
            }
        });
        _translationMap.put("BreakStatement", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {

                return vis.visit((BreakStatement) node, ctx);
            }
        });
        _translationMap.put("ContinueStatement", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ContinueStatement) node, ctx);
            }
        });
        _translationMap.put("Label", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((Label) node, ctx);
            }
        });
        _translationMap.put("SwitchStatement", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((SwitchStatement) node, ctx);
            }
        });
        _translationMap.put("ArrayComprehension", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ArrayComprehension) node, ctx);
            }
        });
        _translationMap.put("LetNode", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((LetNode) node, ctx);
            }
        });
        // Found only when a node's simple class name is exactly "Loop". DoLoop, ForLoop,
        // ForInLoop, WhileLoop and ArrayComprehensionLoop nodes are matched by their own keys, not
        // by this one.
        _translationMap.put("Loop", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((Loop) node, ctx);
            }
        });
        _translationMap.put("DoLoop", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((DoLoop) node, ctx);
            }
        });
        _translationMap.put("ForLoop", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ForLoop) node, ctx);
            }
        });
        _translationMap.put("ForInLoop", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((ForInLoop) node, ctx);
            }
        });
        _translationMap.put("WhileLoop", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {
                return vis.visit((WhileLoop) node, ctx);
            }
        });
        _translationMap.put("ArrayComprehensionLoop", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {

                return vis.visit((ArrayComprehensionLoop) node, ctx);
            }
        });
        _translationMap.put("NewExpression", new Translator<T>() {
            public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx) {

                return vis.visit((NewExpression) node, ctx);
            }
        });

    }

    /**
     * Static, so it is shared by every AstTranslator instance in the process. When true, as
     * initialised, visit routes through dispatch by type code. The map built in the constructor is
     * consulted only when it is false.
     */
    private static boolean _useDispatch = true;

    /**
     * Called once for each node by Rhino's tree walk. Rhino's AstNode.visit descends into a node's
     * children only when this returns true. The boolean returned by the visitor overload, or by
     * visitUnknownNode, therefore decides whether the subtree below the node is walked.
     */
    public boolean visit(AstNode node) {
        if (_useDispatch) {
            return dispatch(node);
        } else {
            // For a ForInLoop node this yields "ForInLoop", which selects the entry that casts to
            // ForInLoop. A class with no entry yields a key that the lookup misses.
            String nodeType = node.getClass().getSimpleName();
            // Uses the raw Translator type, so the visitor and context are passed without generic
            // checks. A context of the wrong type would only fail inside the visitor overload.
            Translator translator = _translationMap.get(nodeType);
            if (translator != null) {
                return translator.visit(node, _visitor, _context);
            } else {
                // Missing map entries are not an error here. They take the same default as
                // unrecognised type codes in dispatch.
                return visitUnknownNode(node, _context);
            }
        }
    }

    // Switches on the Rhino token type code of the node.
    public boolean dispatch(AstNode node) {
        // The result depends on the node's numeric type code, not its Java class. For example,
        // code 40 casts to NumberLiteral. Code 119 needs an instanceof test because two loop
        // classes share it. A code not listed here falls to the default branch, even when the
        // node's class has an entry in the translation map.
        int nodeType = node.getType();
        switch (nodeType) {
            // Each single-class case casts without checking. Every node reporting this code must
            // therefore be an instance of the cast class, or the cast throws ClassCastException
            // and aborts the walk.
            case 4:
                return _visitor.visit((ReturnStatement) node, _context);

            // Four different codes all arrive at the InfixExpression overload. Telling them apart
            // is left to the visitor, for example by reading the node's type again.
            case 21:
            case 22:
            case 23:
            case 24:
                return _visitor.visit((InfixExpression) node, _context);

            case 30:
                return _visitor.visit((NewExpression) node, _context);

            case 33:
                return _visitor.visit((PropertyGet) node, _context);

            case 38:
                return _visitor.visit((FunctionCall) node, _context);

            case 39:
                return _visitor.visit((Name) node, _context);

            case 40:
                return _visitor.visit((NumberLiteral) node, _context);

            case 41:
                return _visitor.visit((StringLiteral) node, _context);

            case 48:
                return _visitor.visit((RegExpLiteral) node, _context);

            case 65:
                return _visitor.visit((ArrayLiteral) node, _context);

            case 66:
                return _visitor.visit((ObjectLiteral) node, _context);

            case 87:
                return _visitor.visit((ParenthesizedExpression) node, _context);

            case 103:
                return _visitor.visit((ObjectProperty) node, _context);

            case 109:
                return _visitor.visit((FunctionNode) node, _context);

            case 114:
                return _visitor.visit((SwitchStatement) node, _context);

            case 115:
                return _visitor.visit((SwitchCase) node, _context);

            case 117:
                return _visitor.visit((WhileLoop) node, _context);

            case 118:
                return _visitor.visit((DoLoop) node, _context);

            // both for and for-in loops share this token type
            case 119:
                // Unlike the single-class cases, this branch tests the class before casting. A
                // node with code 119 that is neither ForLoop nor ForInLoop goes to
                // visitUnknownNode instead of throwing.
                if (node instanceof ForLoop) {
                    return _visitor.visit((ForLoop) node, _context);
                } else if (node instanceof ForInLoop) {
                    return _visitor.visit((ForInLoop) node, _context);
                } else {
                    return visitUnknownNode(node, _context);
                }

            // both blocks and scopes share this token type
            case 129:
                // Tested in this order, a node that is a Block is sent to the Block overload
                // before the Scope test is reached. Only a non-Block node is checked against
                // Scope, and anything else with this code is treated as unknown.
                if (node instanceof Block) {
                    return _visitor.visit((Block) node, _context);
                } else if (node instanceof Scope) {
                    return _visitor.visit((Scope) node, _context);
                } else {
                    return visitUnknownNode(node, _context);
                }

            case 161:
                return _visitor.visit((Comment) node, _context);

            // Every code without a case ends here. That includes classes the map path does handle,
            // such as Assignment, CatchClause, IfStatement or VariableDeclaration. The two routing
            // paths can therefore deliver the same node to different methods.
            default:
                return visitUnknownNode(node, _context);
        }
    }

    /**
     * Returns true whatever the node, so Rhino still walks into the children of nodes the
     * translator cannot route. Typed overloads are then reached for recognised descendants. The
     * context is accepted but not used here, and a subclass can override this method to observe or
     * cut off such subtrees.
     */
    public boolean visitUnknownNode(AstNode node, T context) {
        return true;
    }
}
