/*
 * Prepares Ext.define config objects and number literals in a parsed tree. For each define body
 * handed over by the base visitor, it removes the requires and uses properties. It also rewrites
 * every number literal's source text to a canonical integer or double form.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NumberLiteral;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

/**
 * AST visitor that strips requires and uses from define calls and
 * normalizes number literals.
 */
public class DefinePreprocessor extends BaseDefineVisitor<ClassPathScopeSymbols> {

    // <editor-fold defaultstate="collapsed" desc="Static Variables">
    // --------------------------------------------------------
    // Static Variables
    // --------------------------------------------------------
    private static final Logger _logger = SenchaLogManager.getLogger();
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor / Initialization">
    // --------------------------------------------------------
    // Constructor / Initialization
    // --------------------------------------------------------
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Public Interface">
    // --------------------------------------------------------
    // Public Interface
    // --------------------------------------------------------
    @Override
    protected boolean processDefineObject( ObjectLiteral obj, StringLiteral className, ClassPathScopeSymbols o ) {

        // Remove requires and uses properties.
        List< ObjectProperty > propsToDelete = new ArrayList< ObjectProperty >();
        // Only keys written as bare identifiers are matched; a quoted key such as 'requires' is
        // left in place.
        for ( ObjectProperty prop : obj.getElements() ) {
            AstNode left = prop.getLeft();
            
            if ( left instanceof org.mozilla.javascript.ast.Name ) {
                String propName = ( (org.mozilla.javascript.ast.Name ) left).getIdentifier();
                if ( "requires".equals( propName )) propsToDelete.add( prop );
                if ( "uses".equals( propName ))   propsToDelete.add( prop );
            }
        }

        // Don't delete directly
        for ( ObjectProperty prop : propsToDelete ) obj.getElements().remove( prop );
        
        return true;
    }

    @Override
    public boolean visit( NumberLiteral num, ClassPathScopeSymbols o ) {
        double numValue = num.getNumber();
        
        // Values that survive an int cast print without a fraction: 0x10 becomes 16 and 2.0
        // becomes 2, while 1.5 stays 1.5. A whole number outside int range, such as 3e9, fails the
        // test because the cast saturates, and so prints as 3.0E9.
        if ( ( int ) numValue == numValue ) {
            num.setValue( new Integer(  ( int ) numValue ).toString() );
        } else {
            num.setValue( new Double( num.getNumber() ).toString() );
        }
        
        return true;
    }
    
    
    
    // </editor-fold>
}
