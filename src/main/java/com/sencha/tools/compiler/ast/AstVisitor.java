/*
 * Declares a visitor over Rhino syntax trees with one overload per node class, each taking the
 * node and a caller-chosen context of type T, plus doVisit as the entry point. Because it extends
 * NodeVisitor, an implementation can also be passed straight to AstNode.visit, as BasicAstVisitor
 * does, and Rhino then calls its one-argument visit(AstNode). The typed overloads are ordinary
 * Java overloads: the compiler chooses among them by the argument's static type, not by the node's
 * runtime class.
 */
package com.sencha.tools.compiler.ast;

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
 * T is the context passed to every overload; nothing in this interface constrains it, so any
 * object type works.
 */
public interface AstVisitor<T> extends NodeVisitor {

    /**
     * The meaning of the boolean is not fixed here; in BasicAstVisitor the overloads return
     * visitNode's value, which by default comes from descend: true when Rhino should walk the
     * children itself, false when they were already walked.
     */
    public boolean visit(Assignment node, T context);
    public boolean visit(PropertyGet node, T context);
    public boolean visit(ArrayLiteral node, T context);
    public boolean visit(Block node, T context);
    public boolean visit(CatchClause node, T context);
    public boolean visit(Comment node, T context);
    public boolean visit(ConditionalExpression node, T context);
    public boolean visit(ElementGet node, T context);
    public boolean visit(EmptyExpression node, T context);
    /**
     * In Rhino, Jump is a supertype of BreakStatement, ContinueStatement, Label and
     * SwitchStatement, and through Scope of the loop and function nodes, so one node can match
     * several overloads; the most specific static type wins.
     */
    public boolean visit(ErrorNode node, T context);
    public boolean visit(ExpressionStatement node, T context);
    public boolean visit(FunctionCall node, T context);
    public boolean visit(IfStatement node, T context);
    public boolean visit(InfixExpression node, T context);
    public boolean visit(Jump node, T context);
    public boolean visit(KeywordLiteral node, T context);
    public boolean visit(LabeledStatement node, T context);
    public boolean visit(Name node, T context);
    public boolean visit(NumberLiteral node, T context);
    public boolean visit(ObjectLiteral node, T context);
    public boolean visit(ObjectProperty node, T context);
    public boolean visit(ParenthesizedExpression node, T context);
    public boolean visit(RegExpLiteral node, T context);
    public boolean visit(ReturnStatement node, T context);
    public boolean visit(StringLiteral node, T context);
    public boolean visit(SwitchCase node, T context);
    public boolean visit(ThrowStatement node, T context);
    public boolean visit(TryStatement node, T context);
    public boolean visit(UnaryExpression node, T context);
    public boolean visit(VariableDeclaration node, T context);
    public boolean visit(VariableInitializer node, T context);
    public boolean visit(WithStatement node, T context);
    public boolean visit(XmlFragment node, T context);
    public boolean visit(XmlLiteral node, T context);
    public boolean visit(XmlRef node, T context);
    public boolean visit(Yield node, T context);
    /**
     * Scope, ScriptNode and FunctionNode form a chain in Rhino's class hierarchy, with
     * FunctionNode extending ScriptNode, which extends Scope; a FunctionNode held in a variable
     * typed Scope selects visit(Scope), not visit(FunctionNode).
     */
    public boolean visit(Scope node, T context);
    public boolean visit(ScriptNode node, T context);
    public boolean visit(FunctionNode node, T context);
    public boolean visit(BreakStatement node, T context);
    public boolean visit(ContinueStatement node, T context);
    public boolean visit(Label node, T context);
    public boolean visit(SwitchStatement node, T context);
    public boolean visit(ArrayComprehension node, T context);
    public boolean visit(LetNode node, T context);
    /**
     * Loop is the Rhino parent of DoLoop, ForLoop, ForInLoop and WhileLoop, and
     * ArrayComprehensionLoop extends ForInLoop; for example, an ArrayComprehensionLoop passed as
     * ForInLoop selects visit(ForInLoop).
     */
    public boolean visit(Loop node, T context);
    public boolean visit(DoLoop node, T context);
    public boolean visit(ForLoop node, T context);
    public boolean visit(ForInLoop node, T context);
    public boolean visit(WhileLoop node, T context);
    public boolean visit(ArrayComprehensionLoop node, T context);
    public boolean visit(NewExpression exp, T context);

    /**
     * Entry point that takes the root node and the context for the whole walk; BasicAstVisitor
     * stores the context before calling node.visit(this).
     */
    public void doVisit(AstNode node, T context);
}
