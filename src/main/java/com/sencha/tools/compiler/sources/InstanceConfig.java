/*
 * Builds a merged map of config values for one instance from three sources in priority order: the
 * instance's own object literal, then the defaults literal, then the full config collected up the
 * class hierarchy. Every merge is first-wins, so a key set by an earlier source hides later ones,
 * and a nested config object literal is flattened into the same map. Before the hierarchy is
 * added, the instance and default keys are copied into a separate map that isLocalValue consults.
 * The hierarchy config is computed once per class and stored back on the definition. While walking
 * the hierarchy, the first non-empty application name found is kept.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.ObjectLiteral;

public class InstanceConfig {

    private String _detectedAppName;
    private ObjectLiteral _config;
    private ObjectLiteral _defaults;
    private MetaClassDefinition _classDef;
    /**
     * All resolved values, keyed by config name.
     */
    private Map<String, AstNode> _mappedValues;
    /**
     * Only keys from the instance literal and the defaults.
     */
    private Map<String, AstNode> _localValues;

    public InstanceConfig(ObjectLiteral obj, ObjectLiteral defaults)
    {

        this(obj, defaults, null);

    }

    public InstanceConfig(ObjectLiteral obj, MetaClassDefinition prototype)
    {

        this(obj, null, prototype);

    }

    /**
     * Either defaults or prototype may be null; all mapping happens here, so getters are valid
     * right after construction.
     */
    public InstanceConfig(ObjectLiteral obj, ObjectLiteral defaults, MetaClassDefinition prototype)
    {

        _config = obj;
        _defaults = defaults;
        _classDef = prototype;
        if (_classDef != null){
            _detectedAppName = _classDef.detectedApplicationName;
        }
        mapConfigProperties();
    }

    /**
     * A null literal gives an empty map so every source can be merged the same way.
     */
    private Map<String, AstNode> getProps(ObjectLiteral obj){

        if (obj == null){
            return new HashMap<>();
        }

        return AstUtil.getObjectProperties(obj);
    }

    /**
     * Resolves the name in the scope symbols of the file that declared subClass.
     */
    private MetaClassDefinition getClassForName(String name, MetaClassDefinition subClass){

        ClassPathScopeSymbols symbols = subClass.getSourceFile().getScope().getScopeSymbols();
        return symbols.getClassForName(name);

    }


    private void mapConfigProperties(){

        _mappedValues = new HashMap<>();
        _localValues = new HashMap<>();

        /*
        Here we always add instance config properties first, then add config property values
        that are on the prototype.
        */
        addConfigProperties(_mappedValues, getProps(_config));
        // Defaults go in after the instance literal, so the instance's value wins on a shared key.
        addConfigProperties(_mappedValues, getProps(_defaults));

        // these are local values, defined in the instance config
        addConfigProperties(_localValues, _mappedValues);

        // collect the full config of the class hierarchy
        if (_classDef != null){
            detectApplicationName(_classDef);
            // Hierarchy values go in last and only fill keys neither the instance nor the defaults
            // set.
            addConfigProperties(_mappedValues, getFullConfigForClass(_classDef));
        }

    }

    /**
     * Climbs from the class through the classes it overrides or extends, stopping once a name is
     * found or no further class resolves.
     */
    private void detectApplicationName(MetaClassDefinition def){
        MetaClassDefinition base = def;
        do {
            if(StringUtil.isNullOrEmpty(_detectedAppName)){
                    _detectedAppName = base.detectedApplicationName;
            }
            if (base.isOverride){
                base = getClassForName(base.getOverride(), base);
            } else {
                base = getClassForName(base.getBaseClassName(), base);
            }
        } while (base != null && StringUtil.isNullOrEmpty(_detectedAppName));
    }

    /**
     * Reuses the cached map when present; otherwise walks from the class toward the root, so if B
     * extends A and both set width, B's width is kept.
     */
    private Map<String, AstNode> getFullConfigForClass (MetaClassDefinition classDef){
        Map<String, AstNode> fullConfig = classDef.getFullConfig();
        if (fullConfig == null){
            MetaClassDefinition base = classDef;

            fullConfig = new HashMap<>();

            do {

                // Also picks up an application name during the walk.
                if(StringUtil.isNullOrEmpty(_detectedAppName)){
                    _detectedAppName = base.detectedApplicationName;
                }
                addConfigProperties(fullConfig, getProps(base.getConfigObj()));
                if (base.isOverride){
                    base = getClassForName(base.getOverride(), base);
                } else {
                    base = getClassForName(base.getBaseClassName(), base);
                }
            } while (base != null);

            classDef.setFullConfig(fullConfig);

        }
        return fullConfig;
    }

    /**
     * A config key holding an object literal is merged recursively into the same map rather than
     * stored; a config key with any other value is stored as an ordinary property.
     */
    private void addConfigProperties(Map<String, AstNode> map, Map<String, AstNode> configs){
        for(Map.Entry<String, AstNode> entry : configs.entrySet()){

                String name = entry.getKey();
                AstNode value = entry.getValue();
                if ("config".equals(name) && value instanceof ObjectLiteral){
                    addConfigProperties(map, getProps((ObjectLiteral)value));
                } else {
                    addConfigProperty(map, name, value);
                }
        }
    }

    /**
     * First-wins: a value already present is never replaced.
     */
    private void addConfigProperty(Map<String, AstNode> map, String name, AstNode value){

        if (!map.containsKey(name)){
            map.put(name, value);
        }

    }

    public Map<String, AstNode> getValues(){
        return _mappedValues;
    }

    public AstNode getValue(String name){

        return _mappedValues.get(name);

    }

    public ObjectLiteral getOriginalValue(){
        return _config;
    }

    public MetaClassDefinition getClassDefinition(){
        return _classDef;
    }

    public String getDetectedApplicatioName(){
        return _detectedAppName;
    }

    /**
     * True for keys from the instance or the defaults, including flattened config entries, and
     * false for keys supplied only by the class hierarchy.
     */
    public boolean isLocalValue(String name){

        return _localValues.containsKey(name);

    }
}
