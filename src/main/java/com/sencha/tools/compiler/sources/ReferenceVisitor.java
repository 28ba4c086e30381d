/*
 * Walks a file's JavaScript AST and adds a Reference to the current source file for each defined
 * class the code names or instantiates. Calls to Ext.create, Ext.widget, Ext.setup and
 * Ext.application, new expressions, and plain or dotted names each become a reference of their own
 * type. Object literals, including class bodies passed to processDefineObject and instance
 * configs, go to an InstanceConfigReferenceProcessor. The _isActive flag is cleared inside
 * function bodies and set again inside onCreated functions, and it marks each reference as active
 * or lazy; each visit method's return value tells the walk whether to enter the node's children.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NewExpression;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

class ReferenceVisitor extends BaseDefineVisitor<SymbolCache> {

    private static final Logger _logger = SenchaLogManager.getLogger();

    private InstanceConfigReferenceProcessor _instanceProcessor = new InstanceConfigReferenceProcessor(this);

    /**
     * References created while this is false are inactive, which Reference treats as uses.
     */
    private boolean _isActive = true;
    private boolean _isClassDef = false;

    @Override
    protected boolean processDefineObject(ObjectLiteral obj, StringLiteral className, SymbolCache symbols) {
        // Saved and restored so a nested definition leaves the outer value intact.
        boolean classDefWas = _isClassDef;
        _isClassDef = true;
        processObjectAutoDependencies(obj, null, AstUtil.resolveName(className), symbols);
        _isClassDef = classDefWas;

        return false;
    }

    @Override
    public boolean visit(FunctionCall node, SymbolCache symbols) {
        String name = AstUtil.resolveName(node.getTarget());

        // Any call not matched below returns true, so its children are still walked.
        if ("Ext.create".equals(name)) {
            return processInstantiationFunctionCall(node, symbols, ReferenceType.ExtCreateCall);
        }

        else if ("Ext.widget".equals(name)) {
            return processInstantiationFunctionCall(node, symbols, ReferenceType.ExtWidgetCall);
        }

        // Ext.setup defaults to Ext.app.Application
        else if ("Ext.setup".equals(name)) {
            // Also passes SymbolCache.BaseAppConfig as defaults for processing the config object.
            return processInstantiationFunctionCall(node, symbols, ReferenceType.ExtSetupCall, "Ext.app.Application", SymbolCache.BaseAppConfig);
        }

        // Ext.application defaults to Ext.app.Application
        else if ("Ext.application".equals(name)) {
            return processInstantiationFunctionCall(node, symbols, ReferenceType.ExtApplicationCall, "Ext.app.Application", SymbolCache.BaseAppConfig);
        }

        else if ("Ext.define".equals(name)) {
            return super.visit(node, symbols);
        }

        return true;
    }

    private boolean processInstantiationFunctionCall(FunctionCall node, SymbolCache symbols, ReferenceType refType) {
        return processInstantiationFunctionCall(node, symbols, refType, null);
    }

    private boolean processInstantiationFunctionCall(FunctionCall node, SymbolCache symbols, ReferenceType refType, String baseClass) {
        return processInstantiationFunctionCall(node, symbols, refType, baseClass, null);
    }

    /**
     * A call with no arguments is skipped and left to the normal walk. The class name comes
     * from a string literal, from an extend key in a config-only Ext.setup or Ext.application
     * call, or from whatever expression is passed. baseClass is used when none of these yields a
     * name.
     */
    private boolean processInstantiationFunctionCall(FunctionCall node, SymbolCache symbols, ReferenceType refType, String baseClass, ObjectLiteral defaults) {
        String clsName = null;
        ObjectLiteral instanceConfig = null;
        List<AstNode> args = node.getArguments();

        if (args.isEmpty()) {
            return true;
        }

        AstNode arg1 = args.get(0);
        // The reference is attached to refNode, which moves to the extend value when the name
        // comes from there.
        AstNode refNode = arg1;

        if (arg1 instanceof StringLiteral) {
            clsName = ((StringLiteral)arg1).getValue();
            clsName = symbols.resolveClassName(clsName);

            // An undefined name is retried as "widget." plus the name, so "button" is looked up as
            // "widget.button", and that resolved name is used if it is defined.
            if (!symbols.isNameDefined(clsName)) {
                String widgetName = symbols.resolveClassName("widget." + clsName);
                if (symbols.isNameDefined(widgetName)) {
                    clsName = widgetName;
                }
            }

            // if there is a config too, handle that
            if (args.size() > 1) {
                AstNode arg2 = args.get(1);
                // Only an object literal second argument is read as the instance config.
                if (arg2 instanceof ObjectLiteral) {
                    instanceConfig = (ObjectLiteral)arg2;
                }
            }
        } else if (arg1 instanceof ObjectLiteral) {
            instanceConfig = (ObjectLiteral)arg1;

            // handle Ext.application / Ext.setup base class override with undefined name
            if (refType == ReferenceType.ExtSetupCall || refType == ReferenceType.ExtApplicationCall) {
                Map<String, AstNode> props = AstUtil.getObjectProperties(instanceConfig);
                if (StringUtil.isNullOrEmpty(clsName) && props.containsKey("extend")) {
                    refNode = props.get("extend");
                    clsName = AstUtil.resolveName(refNode);
                }

            }
        } else {
            // For any other first argument, such as a variable, the name resolved from the
            // expression is used, and an undefined name later logs a not-found message.
            clsName = AstUtil.resolveName(refNode);
        }

        // handle Ext.application/Ext.setup defaults
        if (StringUtil.isNullOrEmpty(clsName) && !StringUtil.isNullOrEmpty(baseClass)) {
            clsName = baseClass;
        }

        if (!StringUtil.isNullOrEmpty(clsName)) {
            _logger.debug("Detected Instantiation function call {}", refType);
            ensureCurrentFileHasRequirement(clsName, symbols, refNode, refType);
        }

        if (instanceConfig != null) {
            // clsName may be null here when no name was found, and the config is then processed
            // without a class.
            processObjectAutoDependencies(instanceConfig, defaults, clsName, symbols);
            return false; // don't need to check inside the config
        }

        return true;
    }

    @Override
    public boolean visit(ObjectLiteral literal, SymbolCache symbols) {
        // A literal outside any recognized call is processed with no class name; returning false
        // keeps its nested literals from being visited again on their own.
        processObjectAutoDependencies(literal, null, null, symbols);

        return false;
    }

    @Override
    public boolean visit(NewExpression newexp, SymbolCache symbols) {
        AstNode target = newexp.getTarget();
        String name = AstUtil.resolveName(target);

        name = symbols.resolveClassName(name);

        // An undefined constructor adds nothing, and its arguments are still walked.
        if (symbols.isNameDefined(name)) {
            ensureCurrentFileHasRequirement(name, symbols, newexp, ReferenceType.DirectInstantiation);

            List<AstNode> args = newexp.getArguments();

            // new Foo({a: 1}) is read as a config of Foo, but new Foo(x, {a: 1}) is not.
            if (args.size() == 1) {
                AstNode arg = args.get(0);
                if (arg instanceof ObjectLiteral) {
                    processObjectAutoDependencies((ObjectLiteral)arg, null, name, symbols);
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean visit(PropertyGet prop, SymbolCache symbols) {
        String name = AstUtil.resolveName(prop);

        return checkNameReference(name, symbols, prop);
    }

    @Override
    public boolean visit(Name prop, SymbolCache symbols) {
        String name = AstUtil.resolveName(prop);

        return checkNameReference(name, symbols, prop);
    }

    @Override
    public boolean visit(FunctionNode func, SymbolCache symbols) {
        boolean activeWas = _isActive;
        boolean active = false;

        boolean onCreatedWas = _isOnCreated;
        boolean onCreated = false;

        if (_isOnCreated) {
            // inside onCreated
            active = true;
        }

        boolean res;
        // At top level (active, not in onCreated) the body is walked inactive, so its references
        // are lazy. Inside onCreated while inactive, the body is walked active; if it is already
        // active there, the next branch walks it with onCreated cleared, so deeper functions turn
        // lazy again.
        if (active != activeWas) {
            _isActive = active;
            func.visit(this);
            _isActive = activeWas;

            res = false;
        } else if (onCreatedWas != onCreated) {
            _isOnCreated = onCreated;
            func.visit(this);
            _isOnCreated = onCreatedWas;

            res = false;
        } else {
            // Reached when already inactive outside onCreated, where neither flag would change.
            res = super.visit(func, symbols); // passthru
        }

        return res;
    }

    private boolean checkNameReference(String name, SymbolCache symbols, AstNode node) {
        // A defined name becomes a StaticReference and its parts are skipped; if the full name is
        // not defined, returning true lets the walk reach its parts, such as a dotted name's
        // target.
        if (!StringUtil.isNullOrEmpty(name) && symbols.isNameDefined(name)) {
            ensureCurrentFileHasRequirement(name, symbols, node, ReferenceType.StaticReference);

            return false; // don't need to check inside the name ref
        }

        return true;
    }


    private void ensureCurrentFileHasRequirement(String refname, SymbolCache scope, AstNode node) {
        // the default,if no reference type is provided
        ensureCurrentFileHasRequirement(refname, scope, node, ReferenceType.GenericAutoDependency);
    }

    private boolean skipReferencesForFile(SourceFile sf, SymbolCache scope) {
        // Core files neither receive references nor are referenced.
        return sf.isCoreFile();
    }

    protected void ensureCurrentFileHasRequirement(String refname, SymbolCache symbols, AstNode node, ReferenceType type) {
        // Lookups use the resolved name, but the Reference keeps refname as given.
        String className = symbols.resolveClassName(refname);

        if (!symbols.isNameDefined(className)) {
            CompilerMessage.DynamicReferenceNotFound.log(node, className);
            return;
        }


        // no reference if the name is defined in a skipped (core) file
        for (SourceFile sf : symbols.getFilesForDefinedName(className)) {
            if (skipReferencesForFile(sf, symbols)) {
                return;
            }
        }

        SourceFile sf = getCurrentFile();

        if (skipReferencesForFile(sf, symbols)) {
            return;
        }

        if (_logger.isDebugEnabled()) {
            String message;

            if (_isActive) {
                message = "Detected active instantiation reference to {} in file {}";
            } else {
                message = "Detected lazy instantiation reference to {} in file {}";
            }

            _logger.debug(message, refname, sf.getCanonicalPath());
        }

        Reference ref = new Reference(refname, type, sf, node);
        // The reference takes the current active state, so one found in an ordinary function body
        // is lazy.
        ref.setActive(_isActive);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Adding dynamic requirement on {} to {} as a {}", new Object[] {className, sf.getName(), ref.getReferenceType().name()});
        }

        sf.addReference(ref);
    }

    private void processObjectAutoDependencies(ObjectLiteral obj, ObjectLiteral defaults, String clsName, SymbolCache symbols) {
        // defaults comes only from the Ext.setup and Ext.application paths; every other caller
        // passes null.
        _instanceProcessor.processInstanceConfig(clsName, obj, defaults, getCurrentFile());
    }

}
