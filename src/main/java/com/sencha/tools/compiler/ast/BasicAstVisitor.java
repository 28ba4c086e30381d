/*
 * Provides a pass-through visitor over Rhino JavaScript syntax trees that subclasses specialise by
 * overriding single visit overloads. A walk starts at doVisit, which stores the context and hands
 * the root to Rhino's AstNode.visit. The translator base then calls back into this visitor for
 * each node, and every overload here funnels into visitNode and then descend. The boolean each
 * overload returns steers the walk: true lets Rhino visit the node's children itself, while false
 * means the children were already handled or should be skipped. The current source file is kept as
 * state on the visitor and can be read back during a walk.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.exceptions.BasicException;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.sources.SourceFile;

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
 * Type parameter T is the caller's context object, which this class passes to visitNode unchanged.
 */
public class BasicAstVisitor<T> extends AstTranslator<T> implements AstVisitor<T> {
	/**
	 * Per-visitor state, not per-walk: it keeps its value across doVisit calls until
	 * setCurrentFile replaces it, and it is null until first set.
	 */
	private SourceFile _currentFile;

	/**
	 * Registers this instance as its own visitor in the translator base, so the callbacks the base
	 * dispatches land on the overloads below. A subclass constructor runs after this, so the
	 * registration is already in place when it starts.
	 */
	public BasicAstVisitor() {
		setVisitor(this);
	}

	/**
	 * The walk never sets this itself, so code that reads getCurrentFile during a visit depends on
	 * the caller having set it before doVisit.
	 */
	public void setCurrentFile(SourceFile file){
		_currentFile = file;
	}

	public SourceFile getCurrentFile(){
		return _currentFile;
	}

	@Override
	public void doVisit(AstNode node, T context) {
		// The context is stored before the walk starts so that it is in place for the callbacks
		// fired by node.visit.
		setContext(context);
		node.visit(this);
	}

	/**
	 * Default target of every overload, so overriding it changes the fallback for all node types
	 * at once. It returns descend's result, which is true by default, so Rhino continues into the
	 * children.
	 */
	public boolean visitNode(AstNode node,T context) {
		return descend(node,context);
	}
	
	/**
	 * Uses recurse false, leaving child traversal to Rhino.
	 */
	public boolean descend(AstNode node,T context){
		return descend(node,context,false);
	}
	
	/**
	 * With recurse false nothing is visited here and true is returned, so the walker descends.
	 * With recurse true the children are walked in sibling order from getFirstChild via getNext,
	 * each through child.visit(this), and false is returned. A childless node skips the loop and
	 * still returns false. Any exception is logged against this node and rethrown through
	 * BasicException.raise. When recursive descents are nested, each enclosing level catches the
	 * rethrow and logs it again against its own node.
	 */
	public boolean descend(AstNode node,T context,boolean recurse) {
		try {
			if (!recurse) {
				return true;
			}
		
			
			// The cast assumes every child is an AstNode; a child of another Node type raises
			// ClassCastException, which the catch below reports.
			for (AstNode child=(AstNode)node.getFirstChild();child!=null;child=(AstNode)child.getNext()) {
				child.visit(this);
			}
			
			// False stops Rhino from walking these children a second time after they were visited
			// above.
			return false;
		} catch (Exception ex) {
			CompilerMessage.GenericError.log(node, "Exception processing ast node");
			throw BasicException.raise(ex);
		}
	}
	
	
	/**
	 * Reached for nodes the base dispatches as unknown, and it takes the same default path as the
	 * typed overloads.
	 */
	@Override
	public boolean visitUnknownNode(AstNode node, T context) {
		return visitNode(node, context);
	}
	
		
	/**
	 * Each typed overload below only forwards to visitNode, so a subclass overrides just the node
	 * kinds it needs and keeps the default descent for the rest.
	 */
	@Override
	public boolean visit(Assignment node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(PropertyGet node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(ArrayLiteral node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(Block node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(CatchClause node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(Comment node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(ConditionalExpression node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(ElementGet node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(EmptyExpression node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(ErrorNode node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(ExpressionStatement node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(FunctionCall node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(IfStatement node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(InfixExpression node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(Jump node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(KeywordLiteral node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(LabeledStatement node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(Name node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(NumberLiteral node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(ObjectLiteral node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(ObjectProperty node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(ParenthesizedExpression node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(RegExpLiteral node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(ReturnStatement node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(StringLiteral node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(SwitchCase node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(ThrowStatement node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(TryStatement node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(UnaryExpression node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(VariableDeclaration node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(VariableInitializer node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(WithStatement node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(XmlFragment node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(XmlLiteral node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(XmlRef node, T context) {
		return visitNode(node, context);
	}

	@Override
	public boolean visit(Yield node, T context) {
		return visitNode(node, context);
	}	
	
	/**
	 * Scope, ScriptNode and FunctionNode each have their own overload; which one fires for a given
	 * node is decided by the dispatch in the base class, not here.
	 */
	@Override
	public boolean visit(Scope node, T context) {
		return visitNode(node, context);
	}
	
	@Override
	public boolean visit(ScriptNode node, T context) {
		return visitNode(node, context);
	}
	
	@Override
	public boolean visit(FunctionNode node, T context) {
		return visitNode(node, context);
	}
	
	@Override
	public boolean visit(BreakStatement node, T context) {
		return visitNode(node, context);
	}
	
	@Override
	public boolean visit(ContinueStatement node, T context) {
		return visitNode(node, context);
	}
	
	@Override
	public boolean visit(Label node, T context) {
		return visitNode(node, context);
	}
	
	@Override
	public boolean visit(SwitchStatement node, T context) {
		return visitNode(node, context);
	}
	
	@Override
	public boolean visit(ArrayComprehension node, T context) {
		return visitNode(node, context);
	}
	
	@Override
	public boolean visit(LetNode node, T context) {
		return visitNode(node, context);
	}
	
	/**
	 * Loop has an overload alongside the concrete loop kinds that follow; as with the scope types,
	 * the base class dispatch picks which one runs.
	 */
	@Override
	public boolean visit(Loop node, T context) {
		return visitNode(node, context);
	}
	@Override
	public boolean visit(DoLoop node, T context) {
		return visitNode(node, context);
	}
	
	@Override
	public boolean visit(ForLoop node, T context) {
		return visitNode(node, context);
	}
	
	@Override
	public boolean visit(ForInLoop node, T context) {
		return visitNode(node, context);
	}
	
	@Override
	public boolean visit(WhileLoop node, T context) {
		return visitNode(node, context);
	}
	
	@Override
	public boolean visit(ArrayComprehensionLoop node, T context) {
		return visitNode(node, context);
	}
	
	/**
	 * The parameter is named newexp, but the node is handled like every other overload.
	 */
	@Override
	public boolean visit(NewExpression newexp, T context) {
		return visitNode(newexp, context);
	}
	
}
