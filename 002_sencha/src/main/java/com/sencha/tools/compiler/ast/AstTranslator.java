/*
 * Connects Rhino's single-method NodeVisitor callback to a typed AstVisitor that has one visit
 * overload per node class, and passes along a context value chosen by the caller. When Rhino calls
 * visit(AstNode) during a walk, the node's exact runtime class is looked up in a prebuilt map. The
 * matching entry casts the node and calls the corresponding AstVisitor overload with the stored
 * context. Nodes whose class has no entry go to visitUnknownNode instead. The visitor and context
 * are set through chained setters before the walk starts, and the boolean from either path goes
 * straight back to Rhino, which uses it to decide whether to descend into the node's children.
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
 * Generic in the context type T so that one AstVisitor<T> implementation receives the same context
 * object on every callback; subclasses can override visitUnknownNode to handle node classes the
 * map does not cover.
 */
public class AstTranslator<T> implements NodeVisitor {
    
    /**
     * Shared by every dispatch; registered entries call methods on it, so it must be non-null
     * before any node with a map entry is visited, or that call throws NullPointerException.
     */
    protected AstVisitor<T> _visitor;
    /**
     * Passed unchanged as the second argument to every AstVisitor call and to visitUnknownNode;
     * this class only forwards it and never inspects it.
     */
    protected T _context;
    
    /**
     * Returns this so it can be chained with setVisitor, e.g. new
     * AstTranslator<Ctx>().setContext(ctx).setVisitor(v). The field is read at each visit, so
     * replacing it mid-walk changes the context seen by every later callback.
     */
    public AstTranslator<T> setContext(T context){
        _context = context;
        return this;
    }
    
    /**
     * Also returns this for chaining; like the context, the visitor is read at each visit, so a
     * swap takes effect on the next node.
     */
    public AstTranslator<T> setVisitor(AstVisitor<T> vis){
        _visitor = vis;
        return this;
    }
        
    /**
     * Built as an anonymous HashMap subclass whose instance initializer fills the table, so each
     * AstTranslator instance gets its own set of entries when constructed. Keys are matched by
     * exact class, not by inheritance: an entry for a base class is reached only by nodes whose
     * runtime class is exactly that base.
     */
    private Map<Class, Translator<T>> _translationMap = new HashMap<Class, Translator<T>>() {{
        
       // Every entry has this shape: it casts the node to the key class so that Java's overload
       // resolution picks, at compile time, the AstVisitor.visit overload for that type, and it
       // returns whatever that overload returns. The method declares its own <T>, which hides the
       // class's T, so the visitor and context types are tied together per call rather than to
       // this translator. Supporting a new node class means adding a line here and a matching
       // overload on AstVisitor.
       put(Assignment.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((Assignment)node, ctx); }});
       put(PropertyGet.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((PropertyGet)node, ctx); }});
       put(ArrayLiteral.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ArrayLiteral)node, ctx); }});
       put(Block.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((Block)node, ctx); }});
       put(CatchClause.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((CatchClause)node, ctx); }});
       put(Comment.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((Comment)node, ctx); }});
       put(ConditionalExpression.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ConditionalExpression)node, ctx); }});
       put(ElementGet.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ElementGet)node, ctx); }});
       put(EmptyExpression.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((EmptyExpression)node, ctx); }});
       put(ErrorNode.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ErrorNode)node, ctx); }});
       put(ExpressionStatement.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ExpressionStatement)node, ctx); }});
       put(FunctionCall.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((FunctionCall)node, ctx); }});
       put(IfStatement.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((IfStatement)node, ctx); }});
       put(InfixExpression.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((InfixExpression)node, ctx); }});
       // Only nodes whose class is exactly Jump land here; BreakStatement and ContinueStatement
       // have their own entries further down and go to their own overloads.
       put(Jump.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((Jump)node, ctx); }});
       put(KeywordLiteral.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((KeywordLiteral)node, ctx); }});
       put(LabeledStatement.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((LabeledStatement)node, ctx); }});
       put(Name.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((Name)node, ctx); }});
       put(NumberLiteral.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((NumberLiteral)node, ctx); }});
       put(ObjectLiteral.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ObjectLiteral)node, ctx); }});
       put(ObjectProperty.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ObjectProperty)node, ctx); }});
       put(ParenthesizedExpression.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ParenthesizedExpression)node, ctx); }});
       put(RegExpLiteral.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((RegExpLiteral)node, ctx); }});
       put(ReturnStatement.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ReturnStatement)node, ctx); }});
       put(StringLiteral.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((StringLiteral)node, ctx); }});
       put(SwitchCase.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((SwitchCase)node, ctx); }});
       put(ThrowStatement.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ThrowStatement)node, ctx); }});
       put(TryStatement.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((TryStatement)node, ctx); }});
       put(UnaryExpression.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((UnaryExpression)node, ctx); }});
       put(VariableDeclaration.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((VariableDeclaration)node, ctx); }});
       put(VariableInitializer.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((VariableInitializer)node, ctx); }});
       put(WithStatement.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((WithStatement)node, ctx); }});
       put(XmlFragment.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((XmlFragment)node, ctx); }});
       put(XmlLiteral.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((XmlLiteral)node, ctx); }});
       put(XmlRef.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((XmlRef)node, ctx); }});
       put(Yield.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((Yield)node, ctx); }});
       // Scope, ScriptNode and FunctionNode each need their own entry, because an exact-class
       // lookup would not route a FunctionNode to the Scope entry even though it extends Scope.
       put(Scope.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((Scope)node, ctx); }});
       put(ScriptNode.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ScriptNode)node, ctx); }});
       put(FunctionNode.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((FunctionNode)node, ctx); }});
       put(BreakStatement.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((BreakStatement)node, ctx); }});
       put(ContinueStatement.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ContinueStatement)node, ctx); }});
       put(Label.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((Label)node, ctx); }});
       put(SwitchStatement.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((SwitchStatement)node, ctx); }});
       put(ArrayComprehension.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ArrayComprehension)node, ctx); }});
       put(LetNode.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((LetNode)node, ctx); }});
       // Only nodes whose class is exactly Loop reach this entry; DoLoop, ForLoop, ForInLoop,
       // WhileLoop and ArrayComprehensionLoop are listed separately below and dispatch to their
       // own overloads.
       put(Loop.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((Loop)node, ctx); }});
       put(DoLoop.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((DoLoop)node, ctx); }});
       put(ForLoop.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ForLoop)node, ctx); }});
       put(ForInLoop.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ForInLoop)node, ctx); }});
       put(WhileLoop.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((WhileLoop)node, ctx); }});
       put(ArrayComprehensionLoop.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((ArrayComprehensionLoop)node, ctx); }});
       put(NewExpression.class, new Translator<T>() {  public <T> boolean visit(AstNode node, AstVisitor<T> vis, T ctx){ return vis.visit((NewExpression)node, ctx); }});
        }};
    
    /**
     * Rhino's entry point, called once per node while AstNode.visit walks the tree; Rhino descends
     * into the node's children only when this returns true. For example, if the AstVisitor's
     * IfStatement overload returns false, neither the condition nor the branches of that if are
     * visited. The raw Translator type lets the generic call compile without matching its type
     * arguments to the fields.
     */
    public boolean visit(AstNode node) {
      Translator translator = getTranslator(node);
      return translator.visit(node, _visitor, _context);
    }
    
    /**
     * Public, so callers can fetch the dispatch entry for a node without running it.
     */
    public Translator<T> getTranslator(AstNode node) {
      // lookup is by exact runtime class; anything not registered goes to visitUnknownNode
      Translator translator = _translationMap.get(node.getClass());
      // A hit returns the shared entry from the map; a miss builds a fresh fallback on every call,
      // which costs one small allocation per unregistered node.
      if(translator != null){
        return translator;
      } else {
        // The fallback ignores the visitor and context arguments it is given and reads this
        // translator's own _context. Through visit() the two are the same value, but a caller that
        // invokes the returned translator directly with a different context will see that context
        // replaced.
        return new Translator<T>() {
          public <T1> boolean visit(AstNode node, AstVisitor<T1> visitor, T1 context) {
            return AstTranslator.this.visitUnknownNode(node, AstTranslator.this._context);
          }
        };
      }
    }

    /**
     * The default of true keeps the walk going into the unknown node's children, so registered
     * node types beneath it still reach the visitor. An override that returns false prunes the
     * whole subtree under each unregistered node.
     */
    public boolean visitUnknownNode(AstNode node, T context){ return true; }
    
}
