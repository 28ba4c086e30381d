/*
 * Reads a JavaScript class definition's config and records its base class, mixins, requires, uses,
 * aliases, xtypes, alternate names, override target and singleton flag. The config can be an
 * object literal or a function whose last statement returns one. The constructor sets the names,
 * then calls processConfig, which unwraps the function forms through getConfigFunctionNode and
 * getFunctionReturnLiteral before processObjLiteral scans the properties. Dependency-like entries
 * are also registered as References on the shared SourceFileSymbols. Tag comments on other
 * properties call back onAutoDependency, whose map is lazily seeded from a statically cached
 * framework JSON file. Xtype and instance queries walk baseClass and mixedInClasses, which callers
 * set after construction.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.meta.Note;
import com.sencha.tools.compiler.meta.Tag;
import com.sencha.util.Converter;
import com.sencha.util.JsonUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.Comment;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

/**
 * Meta information of a class definition, read from its config object literal or from
 * the object literal returned by a config {@link FunctionNode}.
 * The meta information is analyzed and stored internally.
 */
public class MetaClassDefinition
    implements Tag.Visitor
{
	/**
	 * Directory that holds implicitClassDependencies.json, shared by every instance; while it is
	 * null, loadAutoDepedencies returns null and each instance starts with an empty
	 * auto-dependency map.
	 */
	public static String FrameworkConfigPath = null;
	private static final Logger _logger = SenchaLogManager.getLogger();

	/**
	 * Parsed dependency file, keyed by class name and then by property name; it is built on the
	 * first lookup after FrameworkConfigPath is set and is not rebuilt if the path later changes.
	 */
	private static DependencyMap _defaultAutoDependencies;

    public enum DefineType
    {
        ObjectLiteral ,
        FunctionCall ,
        Factory ;
    }

    public MetaClassDefinition(String clsName, AstNode config, SourceFileSymbols symbols)
    {
        this(clsName, config, symbols, null);
    }

    /**
     * _baseCls and _symbols must be assigned before processConfig runs, because processObjLiteral
     * reads _baseCls and addReference needs the source file from _symbols.
     */
    public MetaClassDefinition(String clsName, AstNode config, SourceFileSymbols symbols, String baseCls)
    {
        this._baseCls = baseCls;

        setClassName(clsName);
        // Set to ObjectLiteral even when config is one of the function forms; the field is public,
        // so callers may change it afterwards.
        this.type = MetaClassDefinition.DefineType.ObjectLiteral;
        
        _symbols = symbols;

        processConfig(config);
    }
    
    /**
     * Returns the live map; ignoreNamespace records each namespace with the value true, and
     * repeated calls just overwrite the entry.
     */
    public Map<String, Boolean> getIgnoredNamespaces() {
    	return _ignoredNamespaces;
    }
    
    public void ignoreNamespace(String namespace) {
    	_ignoredNamespaces.put(namespace, true);
    }

    public ObjectLiteral getConfigObj() {
		return _configLiteral;
    }
    
    public String getProcessedConfig() {
		return _processedConfig;
    }

    /**
     * True for any recognised function form, even when its last statement does not return an
     * object literal and so no properties were processed.
     */
    public boolean isFunctionConfig() {
		return _isFunctionConfig;
    }
    
    public SourceFile getSourceFile() {
		return _symbols.getSourceFile();
    }

    public void setVirtual(boolean isVirtual)
    {
        this._isVirtual = isVirtual;
    }

    public boolean isVirtual()
    {
        return this._isVirtual;
    }

    /**
     * Falls back to "Ext.Base" when neither an extend property nor a constructor baseCls supplied
     * a name.
     */
    public String getBaseClassName()
    {
        if (this.extendName != null)
            return this.extendName;
        else
            return "Ext.Base";
    }

    /**
     * Drops the last dot-separated segment: "Ext.panel.Panel" gives "Ext.panel", and a name with
     * no dot gives "".
     */
    public static String getNamespace(String className)
    {
        String[] packages = className.split("\\.");
        StringBuilder sb = new StringBuilder();

        for (int i=0; i < packages.length-1; i++)
        {
            if (sb.length() > 0)
                sb.append(".");

            sb.append(packages[i]);
        }

        return sb.toString();
    }


    /**
     * Keeps the last dot-separated segment: "Ext.panel.Panel" gives "Panel", and a name with no
     * dot is returned unchanged.
     */
    public static String getShortName(String fullName)
    {
        String[] packages = fullName.split("\\.");
        return packages[packages.length-1];
    }


    /**
     * Set the class name and determine the class namespace and short name.
     */
    private void setClassName(String cls)
    {
        this.className = cls;
        this.shortName = MetaClassDefinition.getShortName(this.className);
        this.nameSpace = MetaClassDefinition.getNamespace(this.className);
    }
    
    /**
     * A baseCls passed to the constructor is applied before the loop, so a later extend property
     * overwrites extendName, while both names stay in requires.
     */
    protected void processObjLiteral(ObjectLiteral obj) {
		this._configLiteral = obj;

	    if(_baseCls != null) {
	    	extendName = _baseCls;
            addReference(_baseCls, ReferenceType.ClassExtend, null);
            _classRequires.add(_baseCls);
	    }
		
        // Loop through all of the object config properties
        for (ObjectProperty prop : obj.getElements())
        {
            AstNode nameNode = prop.getLeft();
            
            // Keys are either identifiers or quoted strings; a key of any other node type throws
            // ClassCastException at the cast.
            if(nameNode instanceof Name)
            	_currentPropertyName = ((Name)nameNode).getIdentifier();
            else
            	_currentPropertyName = ((StringLiteral)nameNode).getValue();
        	
        	
            // If the current configNode is "extend" then set the base class name.
            if ("extend".equals(_currentPropertyName))
            {
                // AstUtil.resolveName turns the right-hand expression into a dotted class name;
                // the Reference keeps the right-hand node so its source position is known.
                this.extendName = AstUtil.resolveName(prop.getRight());

                addReference(this.extendName, ReferenceType.ClassExtend, prop.getRight());
                this._classRequires.add(this.extendName);
            }
            else if ("mixins".equals(_currentPropertyName))
            {
                this.initMixins(prop);
            }
            else if ("requires".equals(_currentPropertyName))
            {
                this.initRequires(prop);
            }
            else if ("uses".equals(_currentPropertyName))
            {
                this.initUses(prop);
            }
            else if ("override".equals(_currentPropertyName))
            {
                // The override value must be a string literal; any other node type makes this cast
                // throw.
                this.overrideName = ((StringLiteral)prop.getRight()).getValue();
                this.isOverride= true;
            }
            else if ("alternateClassName".equals(_currentPropertyName))
            {
                this.initAlternates(prop);
            }
            else if ("alias".equals(_currentPropertyName))
            {
                this.initAliases(prop);
            }
            else if ("xtype".equals(_currentPropertyName))
            {
                this.initXTypes(prop);
            }
            else if ("singleton".equals(_currentPropertyName))
            {
                // singleton accepts a string literal or a true/false keyword; any other node, such
                // as an identifier, keeps the default "false" text.
                AstNode node = prop.getRight();
                try
                {
                    String value = "false";
                    if (node instanceof org.mozilla.javascript.ast.StringLiteral)
                    {
                        value = ((org.mozilla.javascript.ast.StringLiteral) node).getValue();
                    }
                    else if (node instanceof KeywordLiteral)
                    {
                        KeywordLiteral lit = (KeywordLiteral)node;
                        if (lit.isBooleanLiteral())
                            value = lit.toSource();
                    }

                    // A string that Converter cannot turn into a Boolean surfaces as ExParse, with
                    // the property's source text in the message.
                    this.isSingleton = Converter.convert(value, Boolean.class).booleanValue();
                }
                catch(Exception e)
                {
                    throw new ExParse(e, "Unable to parse {0} to boolean",
                    		node.toSource());
                }
            }
            else
            {
        		// For any other property, its attached comments are checked for tags;
        		// _currentPropertyName still holds this property, so a Note visiting this object
        		// lets onAutoDependency key the dependency by it.
        		SourceFile sf = getSourceFile();
        		List<Comment> comments = sf != null ? sf.getCommentsForNode(prop) : null;

        		if(comments != null) {
        			for(Comment comment : comments) {
        				String text = comment.getValue();
        				if(Tag.detect(text)) {
        					Note note = new Note(comment);
        					note.visit(this);
        				}
        			}
        		}
            }
        }

        // Cleared so that a tag visited after the scan is not attached to the last property seen.
        _currentPropertyName = null;
        
        // Aliases are sorted once, after every property has been read, so getAliases returns them
        // alphabetically. Xtypes keep the order in which they were added, so getXType returns the
        // first one added, whether it came from xtype or from a "widget." alias.
        Collections.sort(_classAliases);
    }

	/**
	 * The tag's type text is an object body without braces, for example "aliasPrefix":"widget.",
	 * which is wrapped in {} before parsing. The entry is stored in the map from
	 * getAutoDependencies. When this class has an entry in the framework file, that map is the
	 * statically cached one, so the put is seen by other instances with the same class name.
	 */
	@Override
	public void onAutoDependency(Tag tag) {
		String json = tag.getType();
		
		if(json != null) {
			json = "{" + json + "}";
		
			AutoDependency dep = JsonUtil.fromJson(json, AutoDependency.class);

			dep.propertyName = _currentPropertyName;
			dep.className = this.className;
			
			getAutoDependencies().put(_currentPropertyName, dep);
		}
	}

	/**
	 * JSON-bound record of an implicit dependency. className and propertyName are always
	 * overwritten by the code that creates or loads an entry.
	 */
	public static class AutoDependency
    {
        public String className;
        public String propertyName;
        public String aliasPrefix;
        public boolean mvc;
        public boolean profile;
        public String defaultPropertyName;
        public String directRef;
    }

	/**
	 * Loaded lazily on first use. For a class listed in the framework file, the map returned is
	 * the one held in the static cache, not a copy; otherwise it is a fresh HashMap owned by this
	 * instance.
	 */
	public Map<String, AutoDependency> getAutoDependencies() {
		if(_autoDependencies == null) {
			_autoDependencies = loadAutoDepedencies(this.className);
			if(_autoDependencies == null)
				_autoDependencies = new HashMap<String, AutoDependency>();
		}
		return _autoDependencies;
	}

	public AutoDependency getAutoDependency(String propertyName)
    {
        return getAutoDependencies().get(propertyName);
    }

    /**
     * A config that is neither an object literal nor a recognised function form, such as a string
     * or an identifier, is ignored and leaves every list empty.
     */
    private void processConfig(AstNode config) {
    	ObjectLiteral objLiteral = null;
    	
    	if(config instanceof ObjectLiteral) {
    		objLiteral = (ObjectLiteral)config;
    		processObjLiteral(objLiteral);
    	}
    	else {
			FunctionNode functionNode = this.getConfigFunctionNode(config);

			if (functionNode != null) {
			    
			    objLiteral = getFunctionReturnLiteral(functionNode);
			    if (objLiteral != null)
			        processObjLiteral(objLiteral);
			   
			    _isFunctionConfig = true;
			}
    	}
    }
    
	/**
	 * addAlias and addXtype call each other, and the two sets end the recursion. For example,
	 * addAlias("widget.foo") records the alias, then addXtype("foo") records the xtype and calls
	 * addAlias("widget.foo") again, which the set rejects. An alias such as "controller.main" adds
	 * only the alias; 7 is the length of "widget.".
	 */
	private void addAlias(String alias) {
		if (_classAliasesSet.add(alias)) {
			this._classAliases.add(alias);
			if (alias.startsWith("widget."))
				addXtype(alias.substring(7));
		}
	}

	private void addXtype(String xtype) {
		if (_classXtypesSet.add(xtype)) {
			this._xtypes.add(xtype);
			addAlias("widget." + xtype);
		}
	}

    /**
     * alias may be a single string or an array whose elements must all be string literals, or the
     * cast throws. Duplicates are dropped by addAlias.
     */
    private void initAliases(ObjectProperty alias)
    {
        if(alias != null)
        {
            AstNode als = alias.getRight();
            if (als instanceof ArrayLiteral)
            {
                for(AstNode el: ((ArrayLiteral)als).getElements())
                {
                	String aliasStr = ((org.mozilla.javascript.ast.StringLiteral)el).getValue();
                	addAlias(aliasStr);
                }
            }
            else
            {
                String aliasStr = ((org.mozilla.javascript.ast.StringLiteral)als).getValue();
                addAlias(aliasStr);
            }
        }
    }

    /**
     * Alternate names are neither de-duplicated nor registered as References; each element must be
     * a string literal.
     */
    private void initAlternates(ObjectProperty alternates)
    {
        if(alternates != null)
        {
            AstNode alt = alternates.getRight();
            if (alt instanceof ArrayLiteral)
            {
                for(AstNode el: ((ArrayLiteral)alt).getElements())
                {
                    this._classAlternates.add(((org.mozilla.javascript.ast.StringLiteral)el).getValue());
                }
            }
            else
            {
                this._classAlternates.add(((org.mozilla.javascript.ast.StringLiteral)alt).getValue());
            }
        }
    }

    /**
     * An xtype value that is neither a string nor an array is ignored; array elements must be
     * string literals.
     */
    private void initXTypes(ObjectProperty prop)
    {
    	AstNode node = prop.getRight();

    	if(node instanceof org.mozilla.javascript.ast.StringLiteral) {
    		String xtypeStr = ((StringLiteral)node).getValue();
    		addXtype(xtypeStr);
    	}
    	else if(node instanceof ArrayLiteral) {
    		ArrayLiteral array = (ArrayLiteral)node;

    		for(AstNode n: array.getElements()) {
    			String xtypeStr = ((StringLiteral)n).getValue();
    			addXtype(xtypeStr);
    		}

    	}
    }

    public String getOverride()
    {
        return this.overrideName;
    }

    public String getXType()
    {
        if(_xtypes.isEmpty())
        {
            return null;
        }
        else
        {
            return _xtypes.get(0);
        }
    }

    /**
     * Returns null, and records nothing on the symbols, when there is no source file. Callers
     * still update their own lists and check for null before calling setReferenceNode.
     */
    private Reference addReference(String name, ReferenceType type, AstNode node)
    {
		SourceFile sf = getSourceFile();

		if (sf != null) {
			Reference dr = new Reference(name, type, sf, node);
			_symbols.addReference(dr);
			return dr;
		}
		
		return null;
	}

    /**
     * Non-string array elements are skipped, and a value that is neither an array nor a string is
     * ignored. Each Reference points at its element, and its reference node is set to the whole
     * requires property.
     */
    public void initRequires(ObjectProperty requires)
    {
        if(requires != null)
        {
            AstNode req = requires.getRight();
            if (req instanceof ArrayLiteral)
            {
                for(AstNode el: ((ArrayLiteral)req).getElements())
                {
                    if (el instanceof org.mozilla.javascript.ast.StringLiteral)
                    {
                        String reqName = ((org.mozilla.javascript.ast.StringLiteral)el).getValue();

                        this._classRequires.add(reqName);
                        Reference ref = addReference(reqName, ReferenceType.ClassRequire, el);
                        if(ref != null)
                        	ref.setReferenceNode(requires);
                    }
                }
            }
            else if (req instanceof org.mozilla.javascript.ast.StringLiteral)
            {
            	String reqName = ((org.mozilla.javascript.ast.StringLiteral)req).getValue();

                this._classRequires.add(reqName);
                Reference ref = addReference(reqName, ReferenceType.ClassRequire, req);
                if(ref != null)
                	ref.setReferenceNode(requires);
            }

        }
    }

    /**
     * Used names go only into _classUses, not into requires. Array elements, and any non-array
     * value, must be string literals or the cast throws.
     */
    public void initUses(ObjectProperty uses)
    {
        if(uses != null)
        {
            AstNode useCls = uses.getRight();
            if (useCls instanceof ArrayLiteral)
            {
                for(AstNode el: ((ArrayLiteral)useCls).getElements())
                {
                    String useName = ((org.mozilla.javascript.ast.StringLiteral)el).getValue();

                    this._classUses.add(useName);
                    Reference ref = addReference(useName, ReferenceType.ClassUses, el);
                    if(ref != null)
                    	ref.setReferenceNode(uses);
                }
            }
            else
            {
                String useName = ((org.mozilla.javascript.ast.StringLiteral)useCls).getValue();

                this._classUses.add(useName);
                Reference ref = addReference(useName, ReferenceType.ClassUses, useCls);
                if(ref != null)
                	ref.setReferenceNode(uses);
            }
        }
    }

    /**
     * The array form accepts string literals or dotted PropertyGet names and skips other elements.
     * The object form resolves each value through AstUtil.resolveName and does not keep the keys.
     * Every mixin name goes into both mixins and requires.
     */
    public void initMixins(ObjectProperty mixins)
    {
        if(mixins != null)
        {
            AstNode useCls = mixins.getRight();
            if (useCls instanceof ArrayLiteral)
            {
                for(AstNode el: ((ArrayLiteral)useCls).getElements())
                {
                    String mname = null;

                    if(el instanceof org.mozilla.javascript.ast.StringLiteral) {
                    	mname = ((org.mozilla.javascript.ast.StringLiteral)el).getValue();
                    }
                    else if(el instanceof PropertyGet) {
                    	mname = AstUtil.resolveName((PropertyGet)el);
                    }

                    if(mname != null) {
                    	this._classMixins.add(mname);
                    	this._classRequires.add(mname);
                		addReference(mname, ReferenceType.ClassMixin, el);
                    }
                }
            }
            else
            {
                for(ObjectProperty el: ((ObjectLiteral)useCls).getElements())
                {
                    String mname = AstUtil.resolveName(el.getRight());
                    AstNode left = el.getLeft();
                    if(left instanceof Name) {
                    	((Name)left).getIdentifier();
                    }
                    else {
                    	((org.mozilla.javascript.ast.StringLiteral)left).getValue();
                    }

                    
                    this._classMixins.add(mname);
                    this._classRequires.add(mname);
            		addReference(mname, ReferenceType.ClassMixin, el.getRight());
                }
            }
        }
    }

    /**
     * This getter and the four below return the internal lists themselves, so changes made by
     * callers affect this definition.
     */
    public List<String> getAlternateClassNames()
    {
        return this._classAlternates;
    }

    public List<String> getAliases()
    {
        return this._classAliases;
    }

    public List<String> getMixins()
    {
        return this._classMixins;
    }

    public List<String> getRequires()
    {
        return this._classRequires;
    }

    public List<String> getUses()
    {
        return this._classUses;
    }

    /**
     * Returns a new list built from getLocalXTypes, so the declaration order is not preserved.
     */
    public List<String> getShallowXTypes()
    {
    	List<String> xtypes = new ArrayList<String>();
        if (this._xtypes != null) {
            xtypes.addAll(getLocalXTypes());
        }
        return xtypes;
    }

    /**
     * Takes the union of the xtypes of the baseClass chain, this class and every mixed-in class;
     * the HashSet removes duplicates and gives no order. Until callers link baseClass and
     * mixedInClasses, the result equals the local xtypes.
     */
    public List<String> getAllXTypes()
    {
        Set<String> allXtypes = new HashSet<>();

        getAllXTypes(allXtypes);

        List<String> ret = new ArrayList<>(allXtypes);

        return ret;
    }
    
    public List<String> getLocalXTypes() {
    	Set<String> localXtypes = new HashSet<>();
        if (this._xtypes != null) {
            localXtypes.addAll(this._xtypes);
        }
        return new ArrayList<>(localXtypes);
    }
    
    /**
     * Each xtype gets a "widget." prefix, then the own aliases are appended with no
     * de-duplication. A local xtype foo therefore yields "widget.foo" from both loops, because
     * addXtype already added that alias.
     */
    public List<String> getAllAliases() {
    	List<String> xtypes = getAllXTypes();
    	List<String> aliases = getAliases();
    	List<String> all = new ArrayList<>();
    	
    	for(String xtype:xtypes) {
    		if(!xtype.startsWith("widget."))
    			all.add("widget." + xtype);
    		else
    			all.add(xtype);
    	}
    	
    	for(String als:aliases)
			all.add(als);

    	return all;
    }
    
    /**
     * Same as getAllAliases, but limited to this class's own xtypes.
     */
    public List<String> getLocalAliases()
    {
    	List<String> xtypes = getLocalXTypes();
    	List<String> aliases = getAliases();
    	List<String> all = new ArrayList<>();
    	
    	for(String xtype:xtypes) {
    		if(!xtype.startsWith("widget."))
    			all.add("widget." + xtype);
    		else
    			all.add(xtype);
    	}
    	
    	for(String als:aliases)
			all.add(als);

    	return all;
    }

    private void getAllXTypes(Set<String> xtypes)
    {
        if(baseClass != null)
            baseClass.getAllXTypes(xtypes);

        if(_xtypes != null)
        {
            xtypes.addAll(_xtypes);
        }

        for(MetaClassDefinition def : mixedInClasses)
        {
            def.getAllXTypes(xtypes);
        }
    }

    /**
     * Walks the linked baseClass chain. extendName is compared only when baseClass is unset, and
     * only one level deep: if A extends B and B is unlinked, A is an instance of "B" but not of
     * B's own parent. Mixins are not considered.
     */
    public boolean isInstanceOf(String className)
    {
        if(this.className.equals(className))
            return true;

        if(baseClass != null)
        {
            return baseClass.isInstanceOf(className);
        }
        else if (!StringUtil.isNullOrEmpty(extendName) && extendName.equals(className))
        {
            return true;
        }

        return false;
    }
    
	/**
    * Sets the return value of the {@link FunctionNode}'s last {@link ReturnStatement}.
    * @param func The {@link FunctionNode} to modify.
    * @param node The {@link AstNode} to set as the returnStatement's return value.
    * @return The modified function, null if the last statement in the
    * {@link FunctionNode}'s body wasn't a {@link ReturnStatement}.
    */
	public AstNode setFunctionReturnLiteral(FunctionNode func, AstNode node)
    {
        // Only the body's last child is examined, so a return statement earlier in the body does
        // not count. The return value is replaced in place, which changes the caller's AST.
        AstNode last = (AstNode)func.getBody().getLastChild();
        boolean hasRetLiteral = false;
        ReturnStatement retStatement = null;

        if (last instanceof ReturnStatement)
        {
            hasRetLiteral = true;
            retStatement = (ReturnStatement)last;
        }

        if (!hasRetLiteral)
        {
            return null;
        }
        retStatement.setReturnValue(node);
        return func;
    }

	/**
	 * Recognises four shapes: (function(){}()), function(){}(), (function(){})() and a bare
	 * function. Call arguments are ignored, and any other shape returns null.
	 */
	public FunctionNode getConfigFunctionNode(AstNode config)
    {
		FunctionNode ret = null;
		
        if (config instanceof ParenthesizedExpression)
        {
            ParenthesizedExpression parent = (ParenthesizedExpression)config;
            AstNode expr = parent.getExpression();
            if(expr instanceof FunctionCall)
            {
                FunctionCall fcall = (FunctionCall)expr;

                AstNode target = fcall.getTarget();
                if(target instanceof FunctionNode)
                {// (function(){...}())
                    ret = (FunctionNode)target;
                }
            }
        }
        else if (config instanceof FunctionCall)
        {
            FunctionCall fcall = (FunctionCall)config;

            AstNode target = fcall.getTarget();
            if(target instanceof FunctionNode)
            {// function(){...}()
                ret = (FunctionNode)target;
            }
            else if(target instanceof ParenthesizedExpression)
            {// (function(){...})()
                ParenthesizedExpression parent = (ParenthesizedExpression)target;
                AstNode expr = parent.getExpression();
                if(expr instanceof FunctionNode)
                {
                    ret = (FunctionNode)expr;
                }
            }
        }
        else if (config instanceof FunctionNode)
        {// function(){...}
            ret = (FunctionNode)config;
        }

        return ret;
    }
    
    public void setFullConfig(Map<String, AstNode> config) {
		_fullConfig = config;
	}

    public Map<String, AstNode> getFullConfig() {
		return _fullConfig;
	}
    
    /**
     * Returns null unless the last statement returns an object literal directly; returning a
     * variable, for example, yields null.
     */
    ObjectLiteral getFunctionReturnLiteral(FunctionNode func) {
		
    	AstNode last = (AstNode)func.getBody().getLastChild();
    	
        // Use the object literal returned by the function's last statement
        if (last instanceof ReturnStatement)
        {
            ReturnStatement ret = (ReturnStatement)last;
            AstNode val = ret.getReturnValue();
            if(val instanceof ObjectLiteral) {
            	return (ObjectLiteral)val;
            }
        }

        return null;

	}

	private static Map<String, AutoDependency> loadAutoDepedencies(String className) {
		
		if(FrameworkConfigPath == null)
			return null;

		// When the file does not exist, the cache stays an empty map, so every class name looks up
		// null and getAutoDependencies falls back to an empty map.
		if(_defaultAutoDependencies == null) {
			_defaultAutoDependencies = new DependencyMap();

			File file = new File(FrameworkConfigPath, "implicitClassDependencies.json");
			if(file.exists()) {
				_logger.debug("Loading dependencies file {}", file.getAbsolutePath());
					
	        	_defaultAutoDependencies = JsonUtil.loadJson(file, DependencyMap.class);
	        	
	        	// Set classname and property on the dependency info
	        	for(Map.Entry<String, Map<String, AutoDependency>> outer:_defaultAutoDependencies.entrySet()) {
	        		
	        		String clsName = outer.getKey();
	        		
		        	for(Map.Entry<String, AutoDependency> inner:outer.getValue().entrySet()) {
		        		AutoDependency dep = inner.getValue();
		        		
		        		if(dep != null) {
			            	dep.className = clsName;
			            	dep.propertyName = inner.getKey();	        			
		        		}
		        	}
	        	}
	        }
		}
		
		return _defaultAutoDependencies.get(className);
		
    }

	/**
	 * A concrete subclass, so the JSON loader can be handed the nested generic map type as a plain
	 * Class.
	 */
	public static class DependencyMap extends HashMap<String, Map<String, AutoDependency>> {}

    private List<String> _classAliases = new ArrayList<>();
    /**
     * The two sets mirror _classAliases and _xtypes, giving constant-time duplicate checks and
     * ending the addAlias/addXtype recursion.
     */
    private Set<String> _classAliasesSet = new HashSet<>();
    private Set<String> _classXtypesSet = new HashSet<>();
    private List<String> _classAlternates = new ArrayList<>();
    private List<String> _classMixins = new ArrayList<>();
    /**
     * Collects extend, constructor baseCls, mixin and requires names; the same name can appear
     * more than once, for example a mixin also listed in requires.
     */
    private List<String> _classRequires = new ArrayList<>();
    private List<String> _classUses = new ArrayList<>();

    private String _processedConfig = "";
    private ObjectLiteral _configLiteral;
    
    private boolean _isVirtual = false;

    private boolean _isFunctionConfig = false;
    
    public String detectedApplicationName;
    
	private Map<String, AutoDependency> _autoDependencies;

	/**
	 * The property under scan, read by onAutoDependency while a Note visits this object; it is
	 * null outside processObjLiteral.
	 */
	private String _currentPropertyName;

	public DefineType type;

	/**
	 * Not set by this class; callers link baseClass and mixedInClasses, which the xtype and
	 * isInstanceOf traversals depend on.
	 */
	public MetaClassDefinition baseClass;

	public List<MetaClassDefinition> mixedInClasses = new ArrayList<>();

	public String extendName;

	public String overrideName;

	public String className;

	public String nameSpace;

	public String shortName;

	public boolean isSingleton;

	public boolean isOverride;
	
	private SourceFileSymbols _symbols;

	private Map<String, Boolean> _ignoredNamespaces = new HashMap<>();
	
	private List<String> _xtypes = new ArrayList<>();
	private String _baseCls;
	
	private Map<String, AstNode> _fullConfig;

}
