/*
 * Prints a syntax tree to the console as indented lines, one level deeper for each nested
 * visit(AstNode) call. visit(AstNode) raises the indent around the inherited walk, and visitNode
 * prints each node's class name before the default descent. The InfixExpression and FunctionCall
 * overloads print their own details instead of the class name.
 */
package com.sencha.tools.compiler.ast;

import com.sencha.util.ConsoleUtil;

import java.util.List;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.NumberLiteral;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.StringLiteral;

public class EchoVisitor
    extends BasicAstVisitor< AstVisitorContext >
{
    /**
     * Gives _context an indent level before any line is written, since writeln reads the indent
     * string from it.
     */
    public EchoVisitor() {
        _context = new AstVisitorContext();
    }

    public boolean visitNode( AstNode node, AstVisitorContext context ) {
        writeln( node.getClass().getSimpleName() );
        return super.visitNode( node, context );
    }

    /**
     * Increments before the inherited visit and decrements after it, so every node reached inside
     * that call prints one level deeper; a node's depth equals the number of enclosing visit
     * calls.
     */
    public boolean visit( AstNode node ) {
        ( ( AstVisitorContext ) _context ).indentLevel++;

        boolean res =  super.visit( node );

        ( ( AstVisitorContext ) _context ).indentLevel--;

        return res;
    }

    public boolean visit( InfixExpression node, AstVisitorContext context ){
        writeln( "InfixExpression : " + node.getOperator() );

        AstNode left = node.getLeft();
        AstNode right = node.getRight();

        if( left instanceof NumberLiteral ) {
            writeln( "Left : " + ( ( NumberLiteral ) left ).getValue() );
        }

        if( right instanceof NumberLiteral ) {
            writeln( "Right : " + ( ( NumberLiteral ) right ).getValue() );
        }

        return true;
    }



    public boolean visit( FunctionCall node, AstVisitorContext context ) {
        String name = AstUtil.resolveName( node.getTarget() );

        // For Ext.define calls this expects at least two arguments: a StringLiteral class name
        // first and an ObjectLiteral body second. Other argument kinds are skipped silently, and
        // the method returns false here instead of the true it returns for every other call.
        if( "Ext.define".equals( name ) ){
            writeln( "FOUND EXT DEFINE!!" );
            List< AstNode > args = node.getArguments();

            if( args.get( 0 ) instanceof StringLiteral ){
                String className = ( ( StringLiteral ) args.get( 0 ) ).getValue();

                writeln( "ClassName : " + className );
            }

            if( args.get( 1 ) instanceof ObjectLiteral ) {
                writeln( "USING LITERAL STYLE" );
                ObjectLiteral obj = ( ObjectLiteral ) args.get( 1 );

                for( ObjectProperty prop : obj.getElements() ) {
                    String propName =  AstUtil.resolveName( prop.getLeft() );

                    if( "requires".equals( propName ) ){
                        writeln( "HAS A REQUIRES ATTRIBUTE" );
                    }
                }
            }

            return false;
        }

        return true;
    }

    protected void writeln( String line ) {
        ConsoleUtil.echo( "%s%s", _context.getIndentString(), line );
    }
}
