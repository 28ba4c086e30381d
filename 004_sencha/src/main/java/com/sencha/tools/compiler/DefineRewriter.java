/*
 * Replaces Ext.define calls with JavaScript that builds the class directly, by generating source
 * text and parsing it back into a node. The visit finds each Ext.define call, and
 * processDefineCall picks the config shape: an object literal, or a factory function call whose
 * function returns one. processObjectLiteralDefine then emits a block that assigns the result of
 * Ext.derive or Ext.Base._applyOverride, followed by mixin, alias and xtype calls and the optional
 * created callback. The public flags change what is emitted and must be set before visiting.
 */
package com.sencha.tools.compiler;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.BasicAstVisitor;
import com.sencha.tools.compiler.sources.SourceFileCache;
import com.sencha.util.StringUtil;

import java.util.List;

import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

public class DefineRewriter extends BasicAstVisitor<SourceFileCache> {
    private final static Logger _logger = SenchaLogManager.getLogger();

    /**
     * When true, a class that has no xtypes in the cache gets the xtypes from its own config.
     */
    public boolean addLocalXTypes = false;
    /**
     * When true, a rewritten factory function is rebuilt by reparsing its source.
     */
    public boolean cleanGeneratedSource = false;

    /**
     * When true, each alias is emitted as a _setAlias call.
     */
    public boolean includeMetadata = false;

    @Override
    public boolean visit(FunctionCall call, SourceFileCache cache) {
        final AstNode parent = call.getParent();
        final String name = AstUtil.resolveName(call.getTarget());
        if ("Ext.define".equals(name)) {
            final AstNode newDefine = processDefineCall(call, cache);
            if (newDefine != null) {
                // The replacement keeps the statement's place. At the root it takes the call's
                // index, inside an expression statement it becomes the expression, and under any
                // other parent the call stays as it is.
                if (parent instanceof AstRoot) {
                    final List<AstNode> elems = ((AstRoot) parent).getStatements();
                    final int idx = elems.indexOf(call);
                    elems.remove(idx);
                    elems.add(idx, newDefine);
                } else if (parent instanceof ExpressionStatement) {
                    final ExpressionStatement expr = (ExpressionStatement) parent;
                    expr.setExpression(newDefine);
                }
            }

        }
        return false;
    }

    /**
     * Rewrites an Ext.define call into generated class creation code, or returns null
     * when the call is left unchanged.
     */
    protected AstNode processDefineCall(final FunctionCall call, final SourceFileCache cache) {
        final List<AstNode> args = call.getArguments();
        // The first argument must be a string literal and a second argument must exist. A third
        // argument, when present, must be a function node and is used as the created callback.
        final StringLiteral className = (StringLiteral) args.get(0);

        final AstNode config = args.get(1);
        AstNode result = null;

        FunctionNode onCreated = null;
        if (args.size() == 3) {
            onCreated = (FunctionNode) args.get(2);
        }
        // The forms handled are {...}, (function(){...}()), function(){...}() and
        // (function(){...})(). Any other form returns null.
        if (config instanceof ObjectLiteral) {
            result = processObjectLiteralDefine(className, (ObjectLiteral) config, onCreated, cache);
        } else if (config instanceof ParenthesizedExpression) {
            final ParenthesizedExpression parent = (ParenthesizedExpression) config;
            final AstNode expr = parent.getExpression();
            if (expr instanceof FunctionCall) {
                final FunctionCall fcall = (FunctionCall) expr;
                final AstNode target = fcall.getTarget();
                if (target instanceof FunctionNode) {
                    final FunctionNode node = (FunctionNode) target;
                    final AstNode func = processFunctionNodeDefine(className, node, onCreated, cache);
                    if (func == null) {
                        return null;
                    }
                    fcall.setTarget(func);
                    // This is set only when the function body was rewritten; the caller then
                    // replaces the whole Ext.define call with this expression.
                    result = parent;
                }
            }
        } else if (config instanceof FunctionCall) {
            final FunctionCall fcall = (FunctionCall) config;
            final AstNode target = fcall.getTarget();
            if (target instanceof FunctionNode) {
                final FunctionNode node = (FunctionNode) target;
                final AstNode func = processFunctionNodeDefine(className, node, onCreated, cache);
                if (func == null) {
                    return null;
                }

                fcall.setTarget(func);
                result = fcall;
            } else if (target instanceof ParenthesizedExpression) {
                final ParenthesizedExpression parent = (ParenthesizedExpression) target;
                final AstNode expr = parent.getExpression();
                if (expr instanceof FunctionNode) {
                    final AstNode func = processFunctionNodeDefine(className, (FunctionNode) expr, onCreated, cache);
                    if (func == null) {
                        return null;
                    }
                    parent.setExpression(func);
                    result = fcall;
                }
            }
        }
        return result;
    }


    protected AstNode processFunctionNodeDefine(final StringLiteral className, FunctionNode func, final FunctionNode onCreated, final SourceFileCache cache) {
        // Only a factory whose last body statement returns an object literal is rewritten. For
        // example, function(){ var x = 1; return {extend:'B'}; } then runs the generated class
        // code before the return.
        final AstNode last = (AstNode) func.getBody().getLastChild();
        if (last instanceof ReturnStatement) {
            final ReturnStatement ret = (ReturnStatement) last;
            final AstNode val = ret.getReturnValue();
            if (val instanceof ObjectLiteral) {
                final AstNode newDefine = processObjectLiteralDefine(className, (ObjectLiteral) val, onCreated, cache);
                if (newDefine == null) {
                    return null;
                }
                final ExpressionStatement expr = new ExpressionStatement();
                expr.setExpression(newDefine);
                func.getBody().addChildBefore(expr, ret);
                // The return value is replaced by the parsed class expression from
                // getSafeClassName, so the factory still returns the created class.
                ret.setReturnValue((AstNode) cache.getContext().parse(getSafeClassName(className.getValue())).getStatements().get(0));
                if (cleanGeneratedSource) {
                    func = (FunctionNode) cache.getContext().parse(func.toSource()).getStatements().get(0);
                }

                return func;
            }

        }
        return null;
    }

    protected String getSafeClassName(final String cls) {
        final String[] packages = cls.split("\\.");
        String cName = cls;
        final String shortName = packages[packages.length - 1];
        // A hyphen cannot appear in a dotted JavaScript path, so the last segment is indexed by
        // string on its namespace, e.g. a name ending in .foo-bar becomes the namespace followed
        // by ['foo-bar'].
        if (cls.contains("-")) {
            final String ns = MetaClassDefinition.getNamespace(cls);
            cName = StringUtil.formatString("%s['%s']", ns, shortName);
        }
        return cName;
    }

    protected AstNode processObjectLiteralDefine(final StringLiteral className, final ObjectLiteral config, final FunctionNode onCreated, final SourceFileCache cache) {
        final MetaClassHelper def = new MetaClassHelper(className, config);
        final String cls = def.className;
        final String ns = def.nameSpace;
        final StringBuilder sb = new StringBuilder();
        String cName = cls;
        if (cls.contains("-")) {
            cName = StringUtil.formatString("%s['%s']", ns, def.shortName);
        }
        if (def.singleton != null) {
            // singletons are not rewritten
            return null;
        }
        // The generated code is wrapped in a block so it parses as one statement, which is taken
        // as element 0 at the end.
        sb.append("{");
        if (def.override == null) {
            // A class that is not an override is assigned to cName and to each alternate name in a
            // chain, e.g. A = B = Ext.derive(...).
            sb.append(StringUtil.formatString("%s = ", cName));
            if (def.alternates != null) {
                final AstNode alternates = def.alternates.getRight();
                if (alternates instanceof StringLiteral) {
                    final String altClass = ((StringLiteral) alternates).getValue();
                    sb.append(StringUtil.formatString("%s = ", altClass));
                } else if (alternates instanceof ArrayLiteral) {
                    for (final AstNode alt : ((ArrayLiteral) alternates).getElements()) {
                        final String altClass = ((StringLiteral) alt).getValue();
                        sb.append(StringUtil.formatString("%s = ", altClass));
                    }
                }
            }

            final String membersSrc = def.members.toSource();
            // Ext.derive receives the class name, the base class and the members, followed by
            // statics and inheritable statics, with null standing in for either section when it is
            // absent.
            sb.append(StringUtil.formatString("Ext.derive('%s', %s, %s", cls, def.getBaseClassName(), membersSrc));
            if (def.statics != null) {
                sb.append(StringUtil.formatString(", %s", def.statics.getRight().toSource()));
            } else {
                sb.append(", null");
            }

            if (def.inheritableStatics != null) {
                sb.append(StringUtil.formatString(", %s", def.inheritableStatics.getRight().toSource()));
            } else {
                sb.append(", null");
            }
            sb.append(")");

            // In object form, the key of each entry is the mixin id. In array form, the id is
            // taken at run time from the mixin's prototype.mixinId or its $className. The casts
            // require Name keys and string values.
            if (def.mixins != null) {
                final AstNode mixes = def.mixins.getRight();
                if (mixes instanceof ObjectLiteral) {
                    for (final ObjectProperty prop : ((ObjectLiteral) mixes).getElements()) {
                        final String name = ((Name) prop.getLeft()).getIdentifier();
                        final String target = ((StringLiteral) prop.getRight()).getValue();
                        sb.append(StringUtil.formatString(".mixin('%s', %s)", name, target));
                    }
                } else if (mixes instanceof ArrayLiteral) {
                    for (final AstNode mix : ((ArrayLiteral) mixes).getElements()) {
                        final String name = ((StringLiteral) mix).getValue();
                        sb.append(StringUtil.formatString(".mixin(%s.prototype.mixinId || %s.$className, %s)", name, name, name));
                    }
                }
            }

            if (includeMetadata && def.alias != null) {
                for (final String als : def.getAliases()) {
                    sb.append(StringUtil.formatString("._setAlias('%s')", als));
                }
            }
            // lets include xtypes from other classes
            final List<String> xtypes = cache.getXTypesForClass(cls);
            // Cache xtypes take precedence. Local xtypes are added only when the cache list is
            // empty and addLocalXTypes is set.
            if (xtypes.size() == 0 && addLocalXTypes) {
                xtypes.addAll(def.getAllXTypes());
            }
            if (xtypes.size() > 0) {
                // For example, xtypes panel and grid give ._setXTypesData(['panel','grid'],
                // {'panel':true,'grid':true}).
                sb.append(StringUtil.formatString("._setXTypesData([", cName));
                for (int i = 0; i < xtypes.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append(StringUtil.formatString("'%s'", xtypes.get(i)));
                }
                sb.append("], {");
                for (int i = 0; i < xtypes.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append(StringUtil.formatString("'%s':true", xtypes.get(i)));
                }
                sb.append("})");
            }
        } else {
            // An override applies the filtered config to the target class named by its override
            // property. cName becomes that target, so the created callback is applied to it.
            final ObjectLiteral overrides = def.getFilteredConfig("override");
            String overrideTarget = ((StringLiteral) def.override.getRight()).getValue();
            sb.append(StringUtil.formatString("Ext.Base._applyOverride(%s, %s)", overrideTarget, overrides.toSource()));
            cName = overrideTarget;
        }
        sb.append(";");

        if (onCreated != null) {
            // The callback runs with this bound to the class expression, e.g.
            // (function(){...}).apply(A);.
            sb.append(StringUtil.formatString("(%s).apply(%s);", onCreated.toSource(), cName));
        }

        sb.append("};");
        final String data = sb.toString();
        // The block source is parsed by the context, and its first statement is returned as the
        // replacement node.
        final AstNode root = (AstNode) cache.getContext().parse(data).getStatements().get(0);
        return root;
    }

    protected AstNode processComplexDefine(final StringLiteral config, final AstNode define, final CompilerContext cache) {
        return null;
    }
}
