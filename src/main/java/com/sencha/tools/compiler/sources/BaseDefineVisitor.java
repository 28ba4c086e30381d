/*
 * Visits function calls and, for Ext.define, locates the class body object literal through several
 * wrappings. These include a plain object, a function returning an object, and immediately invoked
 * or parenthesized functions. The object is handed to the subclass's processDefineObject, whose
 * boolean result becomes the return value of visit. Shapes it cannot read are logged as an
 * unsupported define format and treated as true. When processing returns false and a third
 * argument is present, that callback is visited with _isOnCreated set. Ext.extend calls are routed
 * to a hook that returns true by default.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.BasicAstVisitor;

import java.util.List;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

abstract class BaseDefineVisitor<T> extends BasicAstVisitor<T> {

  private static final Logger _logger = SenchaLogManager.getLogger();

  /**
   * Looks only at the last statement of the body: for example function(){ var a = 1; return
   * {extend: 'X'}; } reaches processDefineObject, while a body ending in anything but a return is
   * logged and yields true.
   */
  protected boolean processDefineFunction(FunctionNode func, StringLiteral className, T symbols) {
    AstNode last = (AstNode) func.getBody().getLastChild();
    if (last instanceof ReturnStatement) {
      AstNode value = ((ReturnStatement) last).getReturnValue();
      if (value instanceof ObjectLiteral) {
        return processDefineObject((ObjectLiteral) value, className, symbols);
      } else {
        CompilerMessage.UnsupportedExtDefineFormat.log(func, "function does not return object literal");
      }
    } else {
      CompilerMessage.UnsupportedExtDefineFormat.log(func);
    }
    return true;
  }

  protected abstract boolean processDefineObject(ObjectLiteral obj, StringLiteral className, T symbols);

  /**
   * Expects at least two arguments once the first is a string literal, since args.get(1) is read
   * unconditionally.
   */
  protected boolean processExtDefine(FunctionCall node, T symbols) {

    boolean keepGoing = true;
    List<AstNode> args = node.getArguments();
    // A class name that is not a literal string, such as a concatenation, is skipped and the visit
    // continues.
    if ((args.get(0) instanceof StringLiteral) == false) {
      return keepGoing;
    }

    StringLiteral className = (StringLiteral) args.get(0);

    AstNode define = args.get(1);
    AstNode onCreated = null;

    if (args.size() > 2) {
      onCreated = args.get(2);
    }

    if (define instanceof ObjectLiteral) {
      ObjectLiteral obj = (ObjectLiteral) define;
      keepGoing = processDefineObject(obj, className, symbols);
    } else if (define instanceof ParenthesizedExpression) {
      ParenthesizedExpression expr = (ParenthesizedExpression) define;
      AstNode decl = expr.getExpression();
      if (decl instanceof FunctionNode) {
        keepGoing = processDefineFunction((FunctionNode) decl, className, symbols);
      } else if (decl instanceof FunctionCall) {
        AstNode target = ((FunctionCall) decl).getTarget();
        if (target instanceof FunctionNode) {
          keepGoing = processDefineFunction((FunctionNode) target, className, symbols);
        }
      } else {
        CompilerMessage.UnsupportedExtDefineFormat.log(node);
      }
    } else if (define instanceof FunctionCall) {
      FunctionCall call = (FunctionCall) define;
      AstNode target = call.getTarget();

      if (target instanceof FunctionNode) {
        FunctionNode funcNode = (FunctionNode) target;
        keepGoing = processDefineFunction(funcNode, className, symbols);
      } else if (target instanceof ParenthesizedExpression) {
        ParenthesizedExpression expr = (ParenthesizedExpression) target;
        AstNode decl = expr.getExpression();
        if (decl instanceof FunctionNode) {
          keepGoing = processDefineFunction((FunctionNode) decl, className, symbols);
        }
      } else {
        CompilerMessage.UnsupportedExtDefineFormat.log(node);
      }
    } else if (define instanceof FunctionNode) {
      keepGoing = processDefineFunction((FunctionNode) define, className, symbols);
    } else {
      CompilerMessage.UnsupportedExtDefineFormat.log(node);
    }

    // The callback is visited only when processing returned false; the flag is raised around the
    // visit so subclass handlers can tell callback code apart, then cleared.
    if (onCreated != null && keepGoing == false) {
      _isOnCreated = true;
      onCreated.visit(this);
      _isOnCreated = false;
    }
    return keepGoing;
  }

  /**
   * True only while the third Ext.define argument is being visited.
   */
  protected boolean _isOnCreated = false;

  /**
   * Hook for Ext.extend calls; the default returns true.
   */
  boolean processExtExtend(FunctionCall node, T symbols) {
    return true;
  }

  @Override
  public boolean visit(FunctionCall node, T symbols) {
    String name = AstUtil.resolveName(node.getTarget());
    if ("Ext.define".equals(name)) {
      return processExtDefine(node, symbols);
    } else if ("Ext.extend".equals(name)) {
      return processExtExtend(node, symbols);
    }

    return true;
  }
}
