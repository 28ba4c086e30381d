/*
 * Base visitor for Rhino JavaScript syntax trees, in which every typed visit overload defaults to
 * visitNode, and by default Rhino's own traversal goes on into the children. doVisit stores the
 * caller's context in the inherited state and then starts node.visit(this). A subclass overrides
 * one typed overload to act on one kind of node, or visitNode to act on all the others. descend
 * decides who walks the children: with recurse false it returns true and leaves the walk to Rhino;
 * with recurse true it walks the direct children itself and returns false. A failure during a
 * recursive walk is logged against the node and rethrown wrapped.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.exceptions.BasicException;
import com.sencha.tools.compiler.CompilerMessage;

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
 * T is the context type passed to every typed overload; the code here never reads it, only stores
 * it through setContext and passes it along.
 */
public class BasicAstVisitor< T >
    extends AstTranslator< T >
    implements AstVisitor< T >
{
    /**
     * Registers this instance through the inherited setVisitor at construction, so a subclass
     * needs no extra wiring before doVisit is called.
     */
    public BasicAstVisitor() {
        setVisitor( this );
    }

    /**
     * Rhino's NodeVisitor callback takes no context argument, so the context has to be stored with
     * setContext before node.visit begins the walk.
     */
    public void doVisit( AstNode node, T context ) {
        setContext( context );
        node.visit( this );
    }

    /**
     * Shared default for every typed overload and for visitUnknownNode; it returns descend's
     * non-recursive result, true, which tells Rhino to go on into the node's children.
     */
    public boolean visitNode( AstNode node, T context ) {
        return descend( node, context );
    }

    /**
     * Shorthand for descend with recurse false, which does no work and simply returns true.
     */
    public boolean descend( AstNode node, T context ) {
        return descend( node, context, false );
    }

    /**
     * With recurse true the children are walked here and false is returned; a caller that hands
     * this false back to Rhino keeps the same children from being walked a second time. For
     * example, for an InfixExpression a + 1, the left Name and the right NumberLiteral each get
     * child.visit(this) once, and the outer walk then skips them.
     */
    public boolean descend( final AstNode node, T context, boolean recurse )
    {
        try {
            if( !recurse ){
                return true;
            }

            // Lets the node enumerate its own direct children, whether held in fields or in the
            // Node child list, and hands each one to this visitor.
            node.visit( new NodeVisitor() {
                public boolean visit( AstNode child ) {
                    // Rhino's AstNode.visit first offers the node itself to the helper visitor;
                    // answering true for it is what makes Rhino go on to enumerate that node's
                    // children.
                    if( child == node ) {
                        return true;
                    }
                    // Each child enters this visitor's own traversal. Returning false stops the
                    // helper from also descending into the child's children, which that traversal
                    // already handles.
                    child.visit( BasicAstVisitor.this );
                    return false;
                }
            } );

            return false;
        }

        catch( Exception ex ) {
            // Logs the failing node first, then rethrows. Because this method declares no checked
            // exceptions, raise() must yield an unchecked throwable, so any exception caught here
            // can leave the method.
            CompilerMessage.GenericError.log( node, "Exception processing ast node" );
            throw BasicException.wrap( ex ).raise();
        }
    }

    /**
     * Routes to visitNode, so overriding visitNode also changes this fallback unless it is
     * overridden itself.
     */
    public boolean visitUnknownNode( AstNode node, T context ) {
        return visitNode( node, context );
    }

    /**
     * Every typed overload below only forwards to visitNode, so the default for all node kinds
     * changes in one place. Override a single overload to treat that kind differently, and call
     * descend with recurse true from it to walk its children explicitly.
     */
    public boolean visit( Assignment node, T context ) { return visitNode( node, context ); }
    public boolean visit( PropertyGet node, T context ){ return visitNode( node, context ); }
    public boolean visit( ArrayLiteral node, T context ){ return visitNode( node, context ); }
    public boolean visit( Block node, T context ){ return visitNode( node, context ); }
    public boolean visit( CatchClause node, T context ){ return visitNode( node, context ); }
    public boolean visit( Comment node, T context ){ return visitNode( node, context ); }
    public boolean visit( ConditionalExpression node, T context ){ return visitNode( node, context ); }
    public boolean visit( ElementGet node, T context ){ return visitNode( node, context ); }
    public boolean visit( EmptyExpression node, T context ){ return visitNode( node, context ); }
    public boolean visit( ErrorNode node, T context ){ return visitNode( node, context ); }
    public boolean visit( ExpressionStatement node, T context ){ return visitNode( node, context ); }
    public boolean visit( FunctionCall node, T context ){ return visitNode( node, context ); }
    public boolean visit( IfStatement node, T context ){ return visitNode( node, context ); }
    public boolean visit( InfixExpression node, T context ){ return visitNode( node, context ); }
    public boolean visit( Jump node, T context ){ return visitNode( node, context ); }
    public boolean visit( KeywordLiteral node, T context ){ return visitNode( node, context ); }
    public boolean visit( LabeledStatement node, T context ){ return visitNode( node, context ); }
    public boolean visit( Name node, T context ){ return visitNode( node, context ); }
    public boolean visit( NumberLiteral node, T context ){ return visitNode( node, context ); }
    public boolean visit( ObjectLiteral node, T context ){ return visitNode( node, context ); }
    public boolean visit( ObjectProperty node, T context ){ return visitNode( node, context ); }
    public boolean visit( ParenthesizedExpression node, T context ){ return visitNode( node, context ); }
    public boolean visit( RegExpLiteral node, T context ){ return visitNode( node, context ); }
    public boolean visit( ReturnStatement node, T context ){ return visitNode( node, context ); }
    public boolean visit( StringLiteral node, T context ){ return visitNode( node, context ); }
    public boolean visit( SwitchCase node, T context ){ return visitNode( node, context ); }
    public boolean visit( ThrowStatement node, T context ){ return visitNode( node, context ); }
    public boolean visit( TryStatement node, T context ){ return visitNode( node, context ); }
    public boolean visit( UnaryExpression node, T context ){ return visitNode( node, context ); }
    public boolean visit( VariableDeclaration node, T context ){ return visitNode( node, context ); }
    public boolean visit( VariableInitializer node, T context ){ return visitNode( node, context ); }
    public boolean visit( WithStatement node, T context ){ return visitNode( node, context ); }
    public boolean visit( XmlFragment node, T context ){ return visitNode( node, context ); }
    public boolean visit( XmlLiteral node, T context ){ return visitNode( node, context ); }
    public boolean visit( XmlRef node, T context ){ return visitNode( node, context ); }
    public boolean visit( Yield node, T context ){ return visitNode( node, context ); }
    public boolean visit( Scope node, T context ) { return visitNode( node, context ); }
    public boolean visit( ScriptNode node, T context ) { return visitNode( node, context ); }
    public boolean visit( FunctionNode node, T context ) { return visitNode( node, context ); }
    public boolean visit( BreakStatement node, T context ) { return visitNode( node, context ); }
    public boolean visit( ContinueStatement node, T context ) { return visitNode( node, context ); }
    public boolean visit( Label node, T context ) { return visitNode( node, context ); }
    public boolean visit( SwitchStatement node, T context ) { return visitNode( node, context ); }
    public boolean visit( ArrayComprehension node, T context ){ return visitNode( node, context ); }
    public boolean visit( LetNode node, T context ){ return visitNode( node, context ); }
    public boolean visit( Loop node, T context ){ return visitNode( node, context ); }
    public boolean visit( DoLoop node, T context ){ return visitNode( node, context ); }
    public boolean visit( ForLoop node, T context ){ return visitNode( node, context ); }
    public boolean visit( ForInLoop node, T context ){ return visitNode( node, context ); }
    public boolean visit( WhileLoop node, T context ){ return visitNode( node, context ); }
    public boolean visit( ArrayComprehensionLoop node, T context ){ return visitNode( node, context ); }
    public boolean visit( NewExpression node, T context ){ return visitNode( node, context ); }
}
