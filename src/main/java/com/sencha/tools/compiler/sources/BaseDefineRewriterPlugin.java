/*
 * Gives define-rewriter plugins a shared test for whether a class config object literal declares
 * an "override" property.
 */
package com.sencha.tools.compiler.sources;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;

public abstract class BaseDefineRewriterPlugin implements DefineRewriterPlugin {

  /**
   * The config must be an ObjectLiteral or the cast throws; only keys written as bare identifiers
   * are checked, so a quoted key such as "override" in string form is skipped.
   */
  protected boolean configContainsOverrides(AstNode config) {

    boolean ret = false;
    final ObjectLiteral cfgObj = (ObjectLiteral)config;
    for(ObjectProperty prop : cfgObj.getElements()) {
      AstNode left = prop.getLeft();
      if (!(left instanceof Name)) {
        continue;
      }

      final String propName = ((Name)left).getIdentifier();
      if ("override".equals(propName)) {
        ret = true;
        break;
      }
    }

    return ret;
  }

}
