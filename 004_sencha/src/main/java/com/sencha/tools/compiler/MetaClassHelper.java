/*
 * Splits a parsed JavaScript object literal into class-level directive properties and the
 * remaining instance members. processObjLiteral lets the superclass handle the literal first, then
 * stores each recognized directive property in its own field, adds xtype values to the inherited
 * xtypes collection, and places all other properties in members. getFilteredConfig rebuilds a
 * literal from the stored definition, so it depends on processObjLiteral having run.
 */
package com.sencha.tools.compiler;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.StringLiteral;

public class MetaClassHelper extends MetaClassDefinition {
    /**
     * The literal last passed to processObjLiteral, directive properties included; it stays null
     * until that method runs.
     */
    public ObjectLiteral originalDefinition;
    
    /**
     * Each directive field holds the whole property node, key and value, or null when the key is
     * absent; a repeated key keeps its last occurrence.
     */
    public ObjectProperty extend;
    public ObjectProperty mixins;
    public ObjectProperty requires;
    public ObjectProperty uses;
    public ObjectProperty override;
    public ObjectProperty statics;
    public ObjectProperty inheritableStatics;
    /**
     * Filled from the key alternateClassName, not from a key of this field's name.
     */
    public ObjectProperty alternates;
    public ObjectProperty alias;
    public ObjectProperty singleton;
    public ObjectProperty onClassExtended;
    
    /**
     * A fresh literal holding only the properties that match none of the recognized keys.
     */
    public ObjectLiteral members;

    public MetaClassHelper(String clsName) {
        super(clsName);
    }

    public MetaClassHelper(StringLiteral clsName) {
        super(clsName.getValue());
    }

    public MetaClassHelper(String clsName, ObjectLiteral defs) {
        super(clsName, defs);
    }

    public MetaClassHelper(StringLiteral clsName, ObjectLiteral defs) {
        super(clsName.getValue(), defs);
    }
    
    @Override
    protected void processObjLiteral(ObjectLiteral obj) {
        super.processObjLiteral(obj);
        originalDefinition = obj;
        
        // Extract all the class meta members out of the definition
        // what remains are instance members.
        members = new ObjectLiteral(); 
        List<ObjectProperty> instMembers = new ArrayList<>();

        for (ObjectProperty prop : obj.getElements()) {
            AstNode nameNode = prop.getLeft();
            String name;

            // Keys must be identifiers or string literals; any other key node, such as a number,
            // makes the cast below throw ClassCastException.
            if (nameNode instanceof Name) {
                name = ((Name)nameNode).getIdentifier();
            } else {
                name = ((StringLiteral)nameNode).getValue();
            }
            
            if ("extend".equals(name)) {
                this.extend = prop;
            } else if ("mixins".equals(name)) {
                this.mixins = prop;
            } else if ("requires".equals(name)) {
                this.requires = prop;
            } else if ("uses".equals(name)) {
                this.uses = prop;
            } else if ("override".equals(name)) {
                this.override = prop;
            } else if ("statics".equals(name)) {
                this.statics = prop;
            } else if ("inheritableStatics".equals(name)) {
                this.inheritableStatics = prop;
            } else if ("alternateClassName".equals(name)) {
                this.alternates = prop;
            } else if ("alias".equals(name)) {
                this.alias = prop;
            } else if ("singleton".equals(name)) {
                this.singleton = prop;
            } else if ("onClassExtended".equals(name)) {
                this.onClassExtended = prop;
            } else if ("xtype".equals(name)) {
                // xtype takes a string or an array of strings and accumulates across repeated
                // keys; a value of any other node type is dropped entirely, and a non-string array
                // element makes the cast throw.
                AstNode node = prop.getRight();
                if (node instanceof StringLiteral) {
                    this.xtypes.add(((StringLiteral)node).getValue());
                } else if (node instanceof ArrayLiteral) {
                    ArrayLiteral array = (ArrayLiteral)node;
                    for (AstNode n : array.getElements()) {
                        this.xtypes.add(((StringLiteral)n).getValue());
                    }
                }
            } else {
                instMembers.add(prop);
            } 
        }
        
        this.members.setElements(instMembers);
    }
    
    /**
     * Keeps the definition's properties in order, skipping those whose key equals a filter; for
     * {extend:'A', foo:1, bar:2} with filters extend and bar only foo remains, and with no filters
     * every property is kept.
     */
    public ObjectLiteral getFilteredConfig(String ...filters) {
        List<ObjectProperty> filteredProps = new ArrayList<>();

        for (ObjectProperty prop : originalDefinition.getElements()) {
            AstNode left = prop.getLeft();
            String propName;
            
            if (left instanceof Name) {
                propName = ((Name)left).getIdentifier();
            } else {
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
}
