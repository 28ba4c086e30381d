/*
 * Edits the tree in place before later compilation. Each class body object passed to
 * processDefineObject loses its requires and uses properties, and numeric literals written with
 * hex letters are rewritten in decimal form.
 */
package com.sencha.tools.compiler;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.SourceFileCache;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NumberLiteral;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

public class DefinePreprocessor extends BaseDefineVisitor {
    private final static Logger _logger = SenchaLogManager.getLogger();

    @Override
    protected boolean processDefineObject(final ObjectLiteral obj, final StringLiteral className, final SourceFileCache cache) {
        // strip the requires/uses properties from the class body
        final List<ObjectProperty> propsToDelete = new ArrayList<>();
        // Only bare-name keys are checked, so a quoted 'requires' key is kept. Matches are
        // collected first and removed in a second loop, so the element list is not changed while
        // it is being iterated.
        for (final ObjectProperty prop : obj.getElements()) {
            final AstNode left = prop.getLeft();
            if (left instanceof Name) {
                final String propName = ((Name) left).getIdentifier();
                if ("requires".equals(propName) || "uses".equals(propName)) {
                    propsToDelete.add(prop);
                }
            }
        }
        for (final ObjectProperty prop : propsToDelete) {
            obj.getElements().remove(prop);
        }
        return true;
    }

    /**
     * Any letter a to f marks a literal for rewriting, e.g. 0x1F.
     */
    private Pattern _nonBase10Check = Pattern.compile("[a-fA-F]");

    @Override
    public boolean visit(NumberLiteral num, SourceFileCache cache) {
        final String val = num.getValue();
        // 0x1F becomes 31.0 through Double.toString. A decimal literal with an exponent such as
        // 1e5 contains e, so it is rewritten too, to 100000.0.
        if (_nonBase10Check.matcher(val).find()) {
            // its not base 10 encoded, lets reencode it
            num.setValue(new Double(num.getNumber()).toString());
        }
        return true;
    }

}
