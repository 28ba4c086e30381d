/*
 * Walks a Rhino JavaScript AST and, for each call whose target resolves to Ext.define, finds the
 * class body object literal and passes it, with the class-name string, to the subclass's
 * processDefineObject. The body may be given directly as an object literal, or as a function,
 * bare, parenthesized or invoked, whose last statement returns an object literal. Shapes it does
 * not handle are logged as UnsupportedExtDefineFormat and true is returned. Calls resolving to
 * Ext.extend go to processExtExtend, which returns true. Every other call also returns true, and
 * the boolean from processDefineObject is passed back as visit's result.
 */
package com.sencha.tools.compiler;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.BasicAstVisitor;
import com.sencha.tools.compiler.sources.SourceFileCache;

import java.util.List;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

public abstract class BaseDefineVisitor extends BasicAstVisitor<SourceFileCache> {
  private final static Logger _logger = SenchaLogManager.getLogger();
  
  /**
   * Only the last statement of the function body is examined. A return of an object literal is
   * forwarded, while any other return or final statement is logged and yields true.
   */
  protected boolean processDefineFunction(FunctionNode func, StringLiteral className, SourceFileCache cache) {
    AstNode last = (AstNode) func.getBody().getLastChild();
    if (last instanceof ReturnStatement) {
      AstNode  value = ((ReturnStatement) last).getReturnValue();
      if (value instanceof ObjectLiteral) {
        return processDefineObject((ObjectLiteral) value, className, cache);
      }
      else {
        CompilerMessage.UnsupportedExtDefineFormat.log(func, 
          "function does not return object literal");
      }
    }
    else {
      CompilerMessage.UnsupportedExtDefineFormat.log(func);
    }
    return true;
  }
  
  protected abstract boolean processDefineObject(ObjectLiteral obj, StringLiteral className, 
    SourceFileCache cache);  

  protected boolean processExtDefine(FunctionCall node, SourceFileCache cache) {
    // look for Ext.define statements
    List<AstNode> args = node.getArguments();
    // A first argument that is not a string literal, such as a computed class name, is skipped
    // without logging. The call is expected to carry at least two arguments, since get(0) and
    // get(1) are read without a size check.
    if (!(args.get(0) instanceof StringLiteral)) {
      return true;
    }
    
    StringLiteral className = (StringLiteral) args.get(0);
    AstNode define = args.get(1);
    
    if (define instanceof ObjectLiteral) {
      ObjectLiteral obj = (ObjectLiteral) define;
      return processDefineObject(obj, className, cache);
    }
    else if (define instanceof ParenthesizedExpression) {
      ParenthesizedExpression expr = (ParenthesizedExpression) define;
      AstNode  decl = expr.getExpression();
      if (decl instanceof FunctionNode) {
        return processDefineFunction((FunctionNode) decl, className, cache);
      }
      else if (decl instanceof FunctionCall) {
        AstNode target = ((FunctionCall) decl).getTarget();
        if (target instanceof FunctionNode) {
          return processDefineFunction((FunctionNode) target, className, cache);
        }
      }
      else {
        CompilerMessage.UnsupportedExtDefineFormat.log(node);
      }
    }
    else if (define instanceof FunctionCall) {
      FunctionCall call = (FunctionCall) define;
      AstNode target = call.getTarget();
      if (target instanceof FunctionNode) {
        FunctionNode funcNode = (FunctionNode) target;
        return processDefineFunction(funcNode, className, cache);
      }
      else if (target instanceof ParenthesizedExpression) {
        ParenthesizedExpression expr = (ParenthesizedExpression) target;
        AstNode decl = expr.getExpression();
        if (decl instanceof FunctionNode) {
          return processDefineFunction((FunctionNode) decl, className, cache);
        }
      }
      else {
        CompilerMessage.UnsupportedExtDefineFormat.log(node);
      }
    }
    else if (define instanceof FunctionNode) {
      return processDefineFunction((FunctionNode) define, className, cache);
    }
    else {
      CompilerMessage.UnsupportedExtDefineFormat.log(node);
    }
    return true;
  }
  
  protected boolean processExtExtend(FunctionCall node, SourceFileCache ctx) {
    List<AstNode> args = node.getArguments();
    args.size();
    return true;
  }

  @Override
  public boolean visit(FunctionCall node, SourceFileCache cache) {
    // The resolved target name is compared by exact string. Any other call returns true with no
    // work.
    String name = AstUtil.resolveName(node.getTarget());
    if ("Ext.define".equals(name)) {
      return processExtDefine(node, cache);
    }
    else if ("Ext.extend".equals(name)) {
      return processExtExtend(node, cache);
    }
    
    return true;
  }  
}
