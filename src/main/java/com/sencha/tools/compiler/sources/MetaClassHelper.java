/*
 * Splits a class config's object literal into its special keys and its instance members. The
 * constructor finds the literal, either the config itself or the object a config function returns,
 * and passes it to processObjLiteral. That method records the original literal, keeps the extend,
 * mixins, statics, inheritableStatics, alternateClassName, alias and singleton properties in their
 * own fields, and builds a new literal of instance members. The class definition is looked up
 * lazily by class name, and it also supplies the original literal when none was processed.
 */
package com.sencha.tools.compiler.sources;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.StringLiteral;

public final class MetaClassHelper {

    // objs
    private ObjectLiteral _originalDefinition;
    
    /**
     * Each of these holds the whole property found for its key and stays null if the key is
     * absent; if a key appears twice, the later property wins.
     */
    private ObjectProperty _extend;
    private ObjectProperty _mixinsDef;
    private ObjectProperty _statics;
    private ObjectProperty _inheritableStatics;
    private ObjectProperty _alternates;
    private ObjectProperty _alias;
    private ObjectProperty _singleton;
    private ObjectProperty _onClassExtended;

    /**
     * True only when the definition came from the object literal returned by a config function.
     */
    private boolean _isFunctionConfig;

    // generated metadata
    private ObjectLiteral _members;

    /**
     * Cached result of getClassDefinition.
     */
    private MetaClassDefinition _mcd;
    private String _className;

    private AstNode _config;

    private ClassPathScopeSymbols _symbols;

    public MetaClassHelper(String clsName, AstNode config, ClassPathScopeSymbols scope) {
        _className = clsName;
        _config = config;

        _symbols = scope;
        // _symbols and _className must already be set here, because the function-config path calls
        // getClassDefinition, which looks the class up through them.
        ObjectLiteral configObj = detectConfigObj(_config);
        if (configObj != null) {
            processObjLiteral(configObj);
        }
    }

    /**
     * Keys must match a filter exactly and case-sensitively, and with no filters every property is
     * kept; for {extend: ..., mixins: ..., foo: ...} filtered by "extend" and "mixins", only foo
     * remains, as the same property node object.
     */
    public ObjectLiteral getFilteredConfig(String... filters) {
        List<ObjectProperty> filteredProps = new ArrayList<ObjectProperty>();
        for (ObjectProperty prop : getOriginalDefinition().getElements()) {
            AstNode left = prop.getLeft();
            String propName;
            if (left instanceof Name) {
                propName = ((Name)left).getIdentifier();
            } else {
                // Keys are expected to be identifiers or string literals; any other key node fails
                // this cast.
                propName = ((StringLiteral)left).getValue();
            }
            boolean skip = false;
            for (String name : filters) {
                if (propName.equals(name)) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                filteredProps.add(prop);
            }
        }

        ObjectLiteral obj = new ObjectLiteral();
        obj.setElements(filteredProps);
        return obj;
    }

    /**
     * Each call replaces _members, so the member list reflects only the latest literal processed.
     */
    public void processObjLiteral(ObjectLiteral obj) {

        setOriginalDefinition(obj);

        _members = new ObjectLiteral();

        List<ObjectProperty> instMembers = new ArrayList<ObjectProperty>();

        // we need to separate statics, etc from the definition
        for (ObjectProperty prop : obj.getElements()) {
            AstNode nameNode = prop.getLeft();
            String name;

            if (nameNode instanceof Name) {
                name = ((Name)nameNode).getIdentifier();
            } else {
                name = ((StringLiteral)nameNode).getValue();
            }

            // extend, mixins and alias are kept out of the instance members
            if ("extend".equals(name)) {
                _extend = prop;
            } else if ("mixins".equals(name)) {
                _mixinsDef = prop;
            } else if ("statics".equals(name)) {
                // statics, inheritableStatics, alternateClassName and singleton are recorded and
                // also kept among the members, while extend, mixins and alias are kept out of
                // them.
                _statics = prop;
                instMembers.add(prop);
            } else if ("inheritableStatics".equals(name)) {
                _inheritableStatics = prop;
                instMembers.add(prop);
            } else if ("alternateClassName".equals(name)) {
                _alternates = prop;
                instMembers.add(prop);
            } else if ("alias".equals(name)) {
                _alias = prop;
            } else if ("singleton".equals(name)) {
                _singleton = prop;
                instMembers.add(prop);
            } else if ("xtype".equals(name)) {
                // xtype is skipped
            } else {
                // all other properties are instance members
                instMembers.add(prop);
            }
        }
        
        getMembers().setElements(instMembers);
    }

    private ObjectLiteral detectConfigObj(AstNode config) {
        ObjectLiteral objLiteral = null;

        if (config instanceof ObjectLiteral) {
            objLiteral = (ObjectLiteral)config;
            processObjLiteral(objLiteral);
        } else {
            // see if it is a function call defn
            // test for
            //   function() {
            //       return {
            //
            //       };
            //   }
            FunctionNode functionNode = getClassDefinition().getConfigFunctionNode(config);
            // If there is no config function either, nothing is processed and null is returned, so
            // getMembers and the role getters stay null.
            if (functionNode != null) {
                objLiteral = getClassDefinition().getFunctionReturnLiteral(functionNode);
                processObjLiteral(objLiteral);
                _isFunctionConfig = true;
            }
        }

        return objLiteral;
    }

    public ObjectLiteral getOriginalDefinition() {
        if (_originalDefinition != null) {
            return _originalDefinition;
        } else {
            return getClassDefinition().getConfigObj();
        }
    }

    public void setOriginalDefinition(ObjectLiteral originalDefinition) {
        this._originalDefinition = originalDefinition;
    }

    public ObjectProperty getExtend() {
        return _extend;
    }


    public ObjectProperty getStatics() {
            return _statics;
        }

    public ObjectProperty getInheritableStatics() {
        return _inheritableStatics;
    }

    public ObjectProperty getAlternates() {
            return _alternates;
        }

    public ObjectProperty getAlias() {
            return _alias;
        }


    public ObjectProperty getMixinsDef() {
        return _mixinsDef;
    }

    public ObjectProperty getSingleton() {
        return _singleton;
    }

    public ObjectProperty getOnClassExtended() {
        return _onClassExtended;
    }


    /**
     * Null when no config literal was found, since only processObjLiteral creates it.
     */
    public ObjectLiteral getMembers() {
     return _members;
    }
    
    public MetaClassDefinition getClassDefinition() {
        // A null lookup result is not cached, so a later call repeats the lookup.
        if (_mcd == null) {
            _mcd = _symbols.getClassForName(getClassName());
        }

        return _mcd;
    }

    public String getClassName() {
        return _className;
    }

    public boolean isFunctionConfig() {
        return _isFunctionConfig;
    }
}
