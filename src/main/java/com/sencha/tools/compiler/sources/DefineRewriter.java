/*
 * Replaces each Ext.define call in a parsed tree with code generated by a DefineRewriterPlugin.
 * visit resolves the call's target name. processDefineCall checks that the class is registered in
 * the ClassPathScopeSymbols and gathers the name, config and optional third-argument function.
 * getProcessedDefineNode hands these to the plugin and parses the returned source back into a
 * node, which is spliced into the call's parent when that parent is the root or an expression
 * statement. includeMetadata and addLocalXTypes are passed to the plugin on each call, so they
 * must be set before the walk.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.BasicAstVisitor;

import java.util.List;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

/**
 * AST visitor will visit define calls and rewrite them using a
 * DefineRewriterPlugin.
 */
public final class DefineRewriter extends BasicAstVisitor< ClassPathScopeSymbols >
{
    
    // <editor-fold defaultstate="collapsed" desc="Static Variables">
    // --------------------------------------------------------
    // Static Variables
    // --------------------------------------------------------
    
    private final static Logger _logger = SenchaLogManager.getLogger();

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Internal Members">
    // --------------------------------------------------------
    // Internal Members
    // --------------------------------------------------------
    
    private CompilerEnvirons _env = AstUtil.getDefaultEnvirons();
    /**
     * Set once through the constructor; every define in the walk is rewritten by this plugin.
     */
    private DefineRewriterPlugin _plugin;

     /**
      * Forwarded to the plugin along with includeMetadata for each rewritten define.
      */
     public boolean addLocalXTypes = false;
     public boolean cleanGeneratedSource = false;
     public boolean includeMetadata = false;

    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Constructor / Initialization">
    // --------------------------------------------------------
    // Constructor / Initialization
    // --------------------------------------------------------
    
    public DefineRewriter( DefineRewriterPlugin plugin ) {
        setPlugin( plugin );
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Public Interface">
    // --------------------------------------------------------
    // Public Interface
    // --------------------------------------------------------
    
    /**
     * Replaces Ext.define calls with the node produced by the plugin
     * @param call 
     * @param symbols 
     */
    @Override
    public boolean visit( FunctionCall call, ClassPathScopeSymbols symbols ) {
        AstNode parent = call.getParent();
        String name = AstUtil.resolveName( call.getTarget() );
        
        if ( "Ext.define".equals( name )) {
            AstNode newDefine = processDefineCall( call, symbols );
            
            if( newDefine != null ) {
                // At the root the call is swapped at the same index, which keeps statement order;
                // inside an expression statement only the expression is replaced. Any other parent
                // leaves the call unchanged.
                if( parent instanceof AstRoot ) {
                    List< AstNode > elems = ( (AstRoot) parent ).getStatements();
                    int idx = elems.indexOf( call );
                    elems.remove( idx );
                    elems.add( idx, newDefine );
                    newDefine.setParent( parent );
                } else if( parent instanceof ExpressionStatement ) {
                    ExpressionStatement expr = ( (ExpressionStatement ) parent );
                    expr.setExpression( newDefine );
                    newDefine.setParent( expr );
                }
            }
        }
        
        // Returning false stops descent into the call's arguments, so a define nested inside
        // another call's arguments is not visited.
        return false;
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Protected Interface">
    // --------------------------------------------------------
    // Protected Interface
    // --------------------------------------------------------
    
    protected void setPlugin( DefineRewriterPlugin plugin ) {
        _plugin = plugin;
    }
    
    protected DefineRewriterPlugin getPlugin() {
        return _plugin;
    }
       
    
    protected AstNode processDefineCall( FunctionCall call, ClassPathScopeSymbols symbols ) {
        List< AstNode > args = call.getArguments();
        
        // A non-string class name returns the call itself, so visit puts the same node back in
        // place.
        if ( !( args.get( 0 ) instanceof StringLiteral ) ) {
            return call;
        } else {
                  
            StringLiteral className = ( StringLiteral) args.get( 0 );   
            // A body in a form the declaration pass does not support (logged there) gave no class:
            // the define stays as it is.
            if ( symbols.getClassForName( className.getValue() ) == null ) {
                return null;
            }
            // The second argument is taken as the config without a type check; a third argument,
            // when present, must be a function node or the cast fails.
            AstNode config = args.get( 1 );
            
            FunctionNode onCreated = null;
            if( args.size() == 3 ) {
                onCreated = (FunctionNode) args.get( 2 );
            }
            
            return getProcessedDefineNode(className, config, onCreated, symbols );
        }
    }
    
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Internal Interface">
    // --------------------------------------------------------
    // Internal Interface
    // --------------------------------------------------------
    
    private AstNode getProcessedDefineNode( StringLiteral className, AstNode config, FunctionNode onCreated, ClassPathScopeSymbols o )
    {
        // A null result from the plugin leaves the original call in place; otherwise only the
        // first statement of the parsed output is used.
        String rootStr = getPlugin().process( className, config, onCreated, o, includeMetadata, addLocalXTypes );
        
        if(rootStr == null) return null;
        
        // The generated source is reparsed with the default environs held in _env.
        return AstUtil.parse( rootStr, _env )
                .getStatements()
                .get( 0 );
    }

    // </editor-fold>
}
