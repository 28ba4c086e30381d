/*
 * Records what one JavaScript class definition declares in its object literal (parent, mixins,
 * requires, uses, override, alternate names, aliases, xtypes, singleton flag) and works out which
 * other source files that class needs. Parsing happens once, when the literal is passed to the
 * constructor; the getters then serve the stored lists. Dependency resolution builds a layered
 * InstanceConfig chain through getDefaultInstanceConfig, matches its property values against rules
 * loaded once from implicitClassDependencies.json, and adds each matched class's file path to a
 * SourceFile's required file names. Several static values are shared by all instances: the rule
 * cache, FrameworkConfigPath and CompilerContext's config. FrameworkConfigPath must be set before
 * the first rule lookup, because the cache is filled only on that first call.
 */
package com.sencha.tools.compiler;

import com.google.gson.reflect.TypeToken;
import com.sencha.exceptions.ExCircularReference;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;
import com.sencha.util.Configuration;
import com.sencha.util.Converter;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.KeywordLiteral;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

public class MetaClassDefinition {

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * These lists stay null until the matching key appears in the literal. Their getters turn null
     * into an empty list.
     */
    private List<String>        _calculatedAliases;

    private List<String> _calculatedAlternates;
    private List<String> _calculatedRequires;

    private List<String> _calculatedUses;
    private List<String> _calculatedMixins;
    /**
     * Maps each mixin class name to its key in the object form of mixins. For the array form the
     * key is mapped to null.
     */
    private Map<String, String>    _calculatedMixinNames;
    /**
     * The literal passed to processObjLiteral, kept so that processConfigTypeRefs and the
     * InstanceConfig chain can read it again later. It is null for definitions built from a name
     * only.
     */
    private ObjectLiteral       _initialConfig;
    /**
     * Within this class, only ObjectLiteral is ever assigned, and only by the constructor that
     * takes a literal.
     */
    public static enum DefineType
    {
        ObjectLiteral,
        FunctionCall,
        Factory
    }

    private boolean _isVirtual = false;
    public String   detectedApplicationName;
    public DefineType type;
    public SourceFile sourceFile;
    /**
     * Neither baseClass nor mixedInClasses is assigned within this class. getAllXTypes and
     * isInstanceOf read them as links to other definitions.
     */
    public MetaClassDefinition baseClass;
    public List<MetaClassDefinition> mixedInClasses = new ArrayList<MetaClassDefinition>();
    public String   extendName;
    public String   overrideName;
    public String   className;
    public String   nameSpace;
    public String   shortName;
    /**
     * Filled from the xtype key, with one entry for a string and one per element for an array.
     * getXType returns the first entry.
     */
    public List<String> xtypes = new ArrayList<String>();
    public boolean  isSingleton;

    public void setVirtual(boolean isVirtual)
    {
        _isVirtual = isVirtual;
    }
    public boolean isVirtual()
    {
        return _isVirtual;
    }

    /**
     * Falls back to "Ext.Base" when there is no extend key, so every definition has a base name to
     * resolve. getBaseClassDefinition handles the case where that name resolves to the class
     * itself.
     */
    public String getBaseClassName()
    {
        if (extendName != null)
        {
            return extendName;
        }
        return "Ext.Base";
    }

    /**
     * Name-only definition: the literal, type and calculated lists stay unset, and the getters
     * return empty lists.
     */
    public MetaClassDefinition(String clsName)
    {
        setClassName(clsName);
    }

    public MetaClassDefinition(StringLiteral clsName)
    {
        this(clsName.getValue());
    }

    /**
     * The type is set before parsing so that it holds even if parsing throws.
     */
    public MetaClassDefinition(String clsName, ObjectLiteral defs)
    {
        this(clsName);
        this.type = DefineType.ObjectLiteral;
        processObjLiteral(defs);
    }

    public MetaClassDefinition(StringLiteral clsName, ObjectLiteral defs)
    {
        this(clsName.getValue(), defs);
    }

    /**
     * Splits the dotted name, e.g. "Foo.view.Main" gives shortName "Main" and nameSpace
     * "Foo.view". A name with no dot, "Main", gives shortName "Main" and nameSpace "".
     */
    public void setClassName(String cls) {
        className = cls;
        String[] packages = className.split("\\.");
        shortName = packages[packages.length - 1];
        nameSpace = getNamespace(className);
    }

    /**
     * Walks every property of the definition literal and dispatches on its key; keys not listed
     * here are ignored. Values are cast straight to the expected node type. If a key repeats, the
     * later list initializer replaces the earlier list, while xtype entries accumulate.
     */
    protected void processObjLiteral(ObjectLiteral obj)
    {
        _initialConfig = obj;
        for (ObjectProperty prop : obj.getElements())
        {
            AstNode nameNode = prop.getLeft();
            String name;
            // Identifier keys (extend:) and quoted keys ('extend':) are treated alike.
            if (nameNode instanceof Name) {
                name = ((Name)nameNode).getIdentifier();
            }
            else
            {
                name = ((StringLiteral)nameNode).getValue();
            }
            if ("extend".equals(name))
            {
                extendName = ((StringLiteral)prop.getRight()).getValue();
            }
            else if ("mixins".equals(name))
            {
                initMixins(prop);
            }
            else if ("requires".equals(name))
            {
                initRequires(prop);
            }
            else if ("uses".equals(name))
            {
                initUses(prop);
            }
            else if ("override".equals(name))
            {
                overrideName = ((StringLiteral)prop.getRight()).getValue();
            }
            else if ("alternateClassName".equals(name))
            {
                initAlternates(prop);
            }
            else if ("alias".equals(name))
            {
                initAliases(prop);
            }
            else if ("xtype".equals(name))
            {
                // Only string and array values are read; any other node type adds nothing.
                AstNode node = prop.getRight();
                if (node instanceof StringLiteral) {
                    xtypes.add(((StringLiteral)node).getValue());
                }
                else if (node instanceof ArrayLiteral) {
                    ArrayLiteral array = (ArrayLiteral)node;
                    for (AstNode n : array.getElements()) {
                        xtypes.add(((StringLiteral)n).getValue());
                    }
                }
            }
            else if ("singleton".equals(name))
            {
                // The value starts as "false". A string literal's text or a true/false keyword's
                // source replaces it, so other nodes, such as numbers, leave the flag false. A
                // conversion failure becomes an ExParse that quotes the escaped source of the
                // node.
                AstNode node = prop.getRight();
                try {
                    String value = "false";
                    if (node instanceof StringLiteral) {
                        value = ((StringLiteral)node).getValue();
                    } else if (node instanceof KeywordLiteral) {
                        KeywordLiteral lit = (KeywordLiteral)node;
                        if (lit.isBooleanLiteral())
                        {
                            value = lit.toSource();
                        }
                    }
                    isSingleton = Converter.convert(value, Boolean.class);
                } catch (Exception e) {
                    throw new ExParse(e, "Unable to parse {0} to boolean", StringUtil.escapeForLogging(node.toSource()));
                }
            }
        }
    }

    /**
     * Joins every segment except the last, e.g. "A.b.C" gives "A.b". A name without dots gives "".
     */
    public static String getNamespace(String className)
    {
        String[] packages = className.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < packages.length - 1; i++)
        {
            if (sb.length() > 0)
            {
                sb.append(".");
            }
            sb.append(packages[i]);
        }
        return sb.toString();
    }
    /**
     * A new list is assigned before the null check, so a null property resets the aliases to
     * empty. The value may be one string literal or an array of them.
     */
    public void initAliases(ObjectProperty alias)
    {

        List<String> names = _calculatedAliases = new ArrayList<String>();
        if (alias != null)
        {
            AstNode als = alias.getRight();
            if (als instanceof ArrayLiteral)
            {
                for (AstNode el : ((ArrayLiteral)als).getElements())
                {
                    names.add(((StringLiteral)el).getValue());
                }
            }
            else
            {
                names.add(((StringLiteral)als).getValue());
            }
        }
    }

    /**
     * Same shape as initAliases: a null property yields an empty list; otherwise a single string
     * or an array of strings is accepted.
     */
    private void initAlternates(ObjectProperty alternates)
    {

        List<String> names = _calculatedAlternates = new ArrayList<String>();
        if (alternates != null)
        {
            AstNode alt = alternates.getRight();
            if (alt instanceof ArrayLiteral)
            {
                for (AstNode el : ((ArrayLiteral)alt).getElements())
                {
                    names.add(((StringLiteral)el).getValue());
                }
            }
            else
            {
                names.add(((StringLiteral)alt).getValue());
            }
        }
    }

    public String getOverride()
    {
        return overrideName;
    }

    /**
     * Returns the first declared xtype, or null when none was declared.
     */
    public String getXType() {
        if (xtypes.size() == 0) {
            return null;
        }
        return xtypes.get(0);
    }

    /**
     * Replaces any earlier requires list. A single string becomes a one-element list.
     */
    public void initRequires(ObjectProperty requires)
    {
        List<String> names = _calculatedRequires = new ArrayList<String>();
        if (requires != null)
        {
            AstNode req = requires.getRight();
            if (req instanceof ArrayLiteral)
            {
                for (AstNode el : ((ArrayLiteral)req).getElements())
                {
                    names.add(((StringLiteral)el).getValue());
                }
            }
            else
            {
                names.add(((StringLiteral)req).getValue());
            }
        }
    }

    /**
     * Replaces any earlier uses list. Uses entries are kept apart and are not part of
     * getAllRequirements.
     */
    public void initUses(ObjectProperty uses)
    {
        List<String> names = _calculatedUses = new ArrayList<String>();
        if (uses != null)
        {
            AstNode useCls = uses.getRight();
            if (useCls instanceof ArrayLiteral)
            {
                for (AstNode el : ((ArrayLiteral)useCls).getElements())
                {
                    names.add(((StringLiteral)el).getValue());
                }
            }
            else
            {
                names.add(((StringLiteral)useCls).getValue());
            }
        }
    }
    /**
     * Accepts two forms. ['A.B'] yields names [A.B] and the map entry A.B to null. {obs: 'A.B'}
     * yields names [A.B] and the map entry A.B to "obs". Because the map is keyed by class name,
     * listing the same class under two keys keeps only the last key, while the names list keeps
     * both.
     */
    public void initMixins(ObjectProperty mixins)
    {
        List<String> names = _calculatedMixins = new ArrayList<String>();
        _calculatedMixinNames = new HashMap<String, String>();
        if (mixins != null)
        {
            AstNode useCls = mixins.getRight();
            if (useCls instanceof ArrayLiteral)
            {
                for (AstNode el : ((ArrayLiteral)useCls).getElements())
                {
                    String mname = ((StringLiteral)el).getValue();
                    names.add(mname);
                    _calculatedMixinNames.put(mname, null);
                }
            }
            else
            {
                for (ObjectProperty el : ((ObjectLiteral)useCls).getElements())
                {
                    String mname = ((StringLiteral)el.getRight()).getValue();
                    AstNode left = el.getLeft();
                    String lname;
                    if (left instanceof Name) {
                        lname = ((Name)left).getIdentifier();
                    }
                    else
                    {
                        lname = ((StringLiteral)left).getValue();
                    }
                    names.add(mname);
                    _calculatedMixinNames.put(mname, lname);

                }
            }
        }
    }

    /**
     * Returns null both for an unknown mixin and for one declared in array form.
     */
    public String getLocalMixinName(String mixin)
    {
        if (_calculatedMixinNames != null && _calculatedMixinNames.containsKey(mixin))
        {
            return _calculatedMixinNames.get(mixin);
        }
        return null;
    }

    /**
     * Builds the list in order: parent, then requires, then mixins. Duplicates are kept. Example:
     * extend 'A', requires ['B'], mixins {m: 'C'} gives [A, B, C].
     */
    public List<String> getAllRequirements()
    {
        List<String> reqs = new ArrayList<String>();
        if (extendName != null)
        {
            reqs.add(extendName);
        }
        reqs.addAll(getRequires());
        reqs.addAll(getMixins());
        return reqs;
    }

    /**
     * Unlike getAliases, getUses and getAlternateClassNames, this getter stores the empty list it
     * creates, so entries a caller adds become part of the definition. getMixins does the same.
     */
    public List<String> getRequires()
    {
        if (_calculatedRequires == null)
        {
            _calculatedRequires = new ArrayList<String>();
        }
        return _calculatedRequires;
    }

    public List<String> getAlternateClassNames()
    {
        if (_calculatedAlternates == null)
        {
            return new ArrayList<String>();
        }
        return _calculatedAlternates;
    }

    public List<String> getAliases()
    {
        if (_calculatedAliases == null)
        {
            return new ArrayList<String>();
        }
        return _calculatedAliases;
    }

    public List<String> getUses()
    {
        if (_calculatedUses == null)
        {
            return new ArrayList<String>();
        }
        return _calculatedUses;
    }

    public List<String> getMixins()
    {

        if (_calculatedMixins == null)
        {
            _calculatedMixins = new ArrayList<String>();
        }
        return _calculatedMixins;
    }

    /**
     * Unites the base chain's xtypes, this class's own xtypes and every mixed-in class's xtypes,
     * recursing through the baseClass and mixedInClasses links. The HashSet drops duplicates and
     * does not keep declaration order.
     */
    public List<String> getAllXTypes() {
        Set<String> xtypes = new HashSet<String>();
        if (baseClass != null) {
            xtypes.addAll(baseClass.getAllXTypes());
        }
        if (this.xtypes != null) {
            xtypes.addAll(this.xtypes);
        }
        for (MetaClassDefinition def : mixedInClasses) {
            xtypes.addAll(def.getAllXTypes());
        }
        return new ArrayList<String>(xtypes);
    }

    /**
     * Same deduplication as getAllXTypes, but over this class's own xtypes only.
     */
    public List<String> getLocalXTypes() {
        Set<String> xtypes = new HashSet<String>();
        if (this.xtypes != null) {
            xtypes.addAll(this.xtypes);
        }
        return new ArrayList<String>(xtypes);
    }

    /**
     * Each xtype gets a "widget." prefix unless it already has one, e.g. "grid" becomes
     * "widget.grid" and "widget.grid" is kept as is. Declared aliases are appended unchanged, so
     * an alias equal to a prefixed xtype appears twice.
     */
    public List<String> getAllAliases()
    {
        List<String> xtypes = getAllXTypes();
        List<String> aliases = getAliases();
        List<String> all = new ArrayList<String>();
        for (String xtype : xtypes) {
            if (!xtype.startsWith("widget.")) {
                all.add("widget." + xtype);
            }
            else
            {
                all.add(xtype);
            }
        }
        for (String als : aliases) {
            all.add(als);
        }
        return all;
    }


    /**
     * Same as getAllAliases, but inherited and mixin xtypes are left out.
     */
    public List<String> getLocalAliases()
    {
        List<String> xtypes = getLocalXTypes();
        List<String> aliases = getAliases();
        List<String> all = new ArrayList<String>();
        for (String xtype : xtypes) {
            if (!xtype.startsWith("widget.")) {
                all.add("widget." + xtype);
            }
            else
            {
                all.add(xtype);
            }
        }
        for (String als : aliases) {
            all.add(als);
        }
        return all;
    }

    /**
     * One rule from implicitClassDependencies.json. baseClassName is the lookup key; propertyName,
     * then defaultPropertyName, names the config value to inspect. If directRef is set, that name
     * is required directly. Otherwise aliasPrefix (or propertyName) and the MVC or profile flags
     * shape the prefix added to short names.
     */
    public class ImplicitDependency
    {
        public String baseClassName;
        public String propertyName;
        public String aliasPrefix;
        public boolean isMvcDep;
        public boolean isProfileDep;
        public String defaultPropertyName;
        public String directRef;

    }

    /**
     * Shared by all instances and filled once, on the first lookup. It is keyed by baseClassName
     * and holds every rule for that class in file order.
     */
    private static Map<String, List<ImplicitDependency>> _implicitDependencies = null;

    /**
     * Directory that holds implicitClassDependencies.json. It must be set before the first
     * getImplicitDependencies call; later changes are not read.
     */
    public static String FrameworkConfigPath = null;

    /**
     * Returns a new list on each call, so callers may change it without touching the cache. If the
     * path is unset or the file is missing on the first call, the cache stays empty for every
     * later call.
     */
    public static List<ImplicitDependency> getImplicitDependencies(String className)
    {
        List<ImplicitDependency> deps = new ArrayList<ImplicitDependency>();
        if (_implicitDependencies == null)
        {
            _implicitDependencies = new HashMap<String, List<ImplicitDependency>>();

            if (FrameworkConfigPath == null)
            {
                return deps;
            }

            File definitionsFile = new File(FrameworkConfigPath, "implicitClassDependencies.json");
            if (definitionsFile.exists()) {
                _logger.debug("Loading implicit dependencies file {}", definitionsFile.getAbsolutePath());
                deps = JsonUtil.fromJson(FileUtil.readFile(definitionsFile), new TypeToken<List<ImplicitDependency>>(){}.getType());
                for (ImplicitDependency dep : deps) {
                   _logger.debug("Adding implicit dependency for {}", dep.baseClassName);
                    if (!_implicitDependencies.containsKey(dep.baseClassName)) {
                        _implicitDependencies.put(dep.baseClassName, new ArrayList<ImplicitDependency>());
                    }
                    _implicitDependencies.get(dep.baseClassName).add(dep);

                }
                // The parsed list is reused as the return value, so it is emptied before the
                // entries for className are added back.
                deps.clear();
            }
        }

        if (_implicitDependencies.containsKey(className)) {
            deps.addAll(_implicitDependencies.get(className));
        }

        return deps;
    }

    /**
     * Recurses through nested object literals; string values at the root level are skipped and
     * arrays are not entered. Only when framework.name is "touch" does a nested xclass key add a
     * requirement, e.g. {items: {xclass: 'Foo.Bar'}} requires the file of Foo.Bar. CurrentConfig
     * is dereferenced, so it must be set first.
     */
    private void processConfigTypeRefs(Map<String, AstNode> obj, boolean isRoot) {

        Configuration config = CompilerContext.CurrentConfig;
        String framework = config.has("framework.name") ?
                config.get("framework.name").toString()
                : null;

        for (Map.Entry<String, AstNode> entry : obj.entrySet()) {
            String name = entry.getKey();
            AstNode right = entry.getValue();
            if (right instanceof ObjectLiteral) {
                processConfigTypeRefs(AstUtil.getObjectProperties((ObjectLiteral)right), false);
            } else if (!isRoot && right instanceof StringLiteral)
            {
                String value = ((StringLiteral)right).getValue();

                if ("touch".equals(framework) && "xclass".equals(name))
                {
                    _logger.debug("Detected xclass reference from {} to {}", className, value);
                    addImplicitRequirement(value, sourceFile);
                }
            }
        }
    }

    /**
     * Resolves the name through the cache of the file and appends the absolute path of the
     * defining file to that file's required file names. A name with no known definition is logged
     * and adds nothing.
     */
    private void addImplicitRequirement(String name, SourceFile file)
    {
        SourceFileCache cache = file.getSourceFileCache();
        String className = cache.resolveClassName(name);
        MetaClassDefinition def = cache.getClassForName(className);

        if (_logger.isDebugEnabled()) {
            _logger.debug("Adding implicit dependency on {} for {} to file {}",
                    this.className,
                    className,
                    file.getFile().getAbsolutePath());
        }
        if (file == null) {
            _logger.error("file was null");
        }
        if (def == null) {
            _logger.error("def was null");
            _logger.error("failed to find meta class definition for name {}", className);
            return;
        }
        file.getRequiredFileNames().add(def.sourceFile.getFile().getAbsolutePath());
    }

    /**
     * Lowercased last segment, e.g. "Ext.app.Controller" gives "controller".
     */
    private String getNamespaceFromSimpleClassName(String baseClassName)
    {
        return baseClassName.substring(baseClassName.lastIndexOf(".") + 1).toLowerCase();
    }

    /**
     * Returns the text captured before the namespace segment, or null when the whole name does not
     * match the built pattern.
     */
    private String getPrefixFromClassName(String baseClassName, String namespace)
    {
        Pattern p = RegexUtil.getInstance().get("^(.*)\\." + namespace + "\\.");
        Matcher m = p.matcher(baseClassName);
        if (m.matches()) {
            return m.group(1);
        }

        return null;
    }

    /**
     * The application name comes from this definition first, then from the instance config, then,
     * for Ext.app.Application itself, from its resolved name property. MVC example:
     * startingClassName "MyApp.controller.Main" and propertyName "views" give "MyApp.views.". A
     * profile rule adds a namespace: the lowercased last segment of startingClassName, unless a
     * namespace string other than "auto" is configured. Example: "App.profile.Phone" with
     * aliasPrefix "view" gives "App.view.phone.". The replace collapses ".." left by an empty
     * middle part. A trailing dot is always ensured.
     */
    private String getNamespacePrefix(InstanceConfig instanceConfig, ImplicitDependency dep, String startingClassName)
    {
        String appName = detectedApplicationName;
        if (StringUtil.isNullOrEmpty(appName)) {
            if (!StringUtil.isNullOrEmpty(instanceConfig.detectedAppName)) {
                appName = instanceConfig.detectedAppName;
            } else if ("Ext.app.Application".equals(className) && instanceConfig.getValue("name") != null) {
                appName = AstUtil.resolveName(instanceConfig.getValue("name"));
            }
        }

        String prefix = StringUtil.isNullOrEmpty(dep.aliasPrefix) ? dep.propertyName : dep.aliasPrefix;
        if (dep.isMvcDep) {
            String root = startingClassName.contains(".") ? startingClassName.substring(0, startingClassName.indexOf(".")) : startingClassName;

            if (!StringUtil.isNullOrEmpty(appName)) {
                root = appName;
            }
            if (StringUtil.isNullOrEmpty(root)) {
                root = getPrefixFromClassName(startingClassName, getNamespaceFromSimpleClassName(className));
            }
            prefix = root + "." + prefix;
        } else if (dep.isProfileDep) {
            String root = startingClassName.contains(".") ? startingClassName.substring(0, startingClassName.indexOf(".")) : startingClassName;

            if (!StringUtil.isNullOrEmpty(appName)) {
                root = appName;
            }
            if (StringUtil.isNullOrEmpty(root)) {
                root = getPrefixFromClassName(startingClassName, getNamespaceFromSimpleClassName(className));
            }

            String namespace = getNamespaceFromSimpleClassName(startingClassName);
            AstNode nsNode = instanceConfig.getValue("namespace");
            if (nsNode instanceof StringLiteral) {
                String nsVal = ((StringLiteral)nsNode).getValue();
                if (!"auto".equals(nsVal)) {
                    namespace = nsVal;
                }
            }

            prefix = StringUtil.join(new String[] { root, prefix, namespace }, ".").replace("..", ".");
        }
        if (! prefix.endsWith(".")) {
            prefix += ".";
        }
        return prefix;
    }

    /**
     * Applies the rules of this class to the given instance config, then repeats up the base chain
     * with the same config. For each rule, the value is found through the InstanceConfig layers. A
     * value may be a string, an object with a type, or an array, and each named class becomes a
     * requirement of file.
     */
    public void resolveImplicitDependencies(InstanceConfig instanceConfig, SourceFile file, String startingClassName)
    {
        if (_logger.isTraceEnabled()) {
            _logger.trace("Calculating implicit dependencies for {}", file.getFile().getAbsolutePath());
        }
        SourceFileCache cache = file.getSourceFileCache();
        String myName = className;
        List<ImplicitDependency> deps = getImplicitDependencies(myName);

        for (ImplicitDependency dep : deps) {
            // When this is the starting class, every rule is skipped, so only rules of its
            // ancestors, reached by the base recursion, take effect.
            if (className.equals(startingClassName)) {
                continue;
            }
            AstNode prop = instanceConfig.getValue(dep.propertyName);

            if (prop == null && !StringUtil.isNullOrEmpty(dep.defaultPropertyName)) {
                prop = instanceConfig.getValue(dep.defaultPropertyName);
            }

            if (prop == null)
            {
                continue;
            }
            // A directRef adds its class whenever the property is present, whatever the value is.
            if (!StringUtil.isNullOrEmpty(dep.directRef)) {
                addImplicitRequirement(dep.directRef, file);
            } else {
                String prefix = getNamespacePrefix(instanceConfig, dep, startingClassName);

                if (prop instanceof StringLiteral) {
                    // A name already in the definition map is used as is. Otherwise "Main" with
                    // prefix "MyApp.view." becomes "MyApp.view.Main".
                    String alias = AstUtil.resolveName(prop);
                    if (!cache.getDefinitionMap().containsKey(alias)) {
                        // "Foo@pkg" becomes "pkg.Foo". Any parts after the second '@' segment are
                        // ignored.
                        if (alias.contains("@")) {
                            String[] parts = alias.split("@");
                            alias = parts[1] + "." + parts[0];
                        } else {
                            alias = prefix + alias;
                        }
                    }
                    addImplicitRequirement(alias, file);
                } else if (prop instanceof ObjectLiteral) {
                    ObjectLiteral config = (ObjectLiteral)prop;
                    Map<String, AstNode> configProps = AstUtil.getObjectProperties(config);
                    String alias = AstUtil.resolveName(configProps.get("type"));

                    // An object without a resolvable type is reported as a compiler error, and the
                    // rule is skipped for this value.
                    if (StringUtil.isNullOrEmpty(alias)) {
                        CompilerMessage.GenericError.log(prop, "Could not resolve 'type' property from object literal");
                        continue;
                    }
                    if (!cache.getDefinitionMap().containsKey(alias)) {
                        if (alias.contains("@")) {
                            String[] parts = alias.split("@");
                            alias = parts[1] + "." + parts[0];
                        } else {
                            alias = prefix + alias;
                        }
                    }
                    addImplicitRequirement(alias, file);

                    // The nested literal is layered over the referenced class's default config and
                    // resolved again. startingClassName is kept, so the skip check still refers to
                    // the outer class.
                    String resolvedClassName = cache.resolveClassName(alias);
                    MetaClassDefinition def = cache.getClassForName(resolvedClassName);
                    InstanceConfig cfg = new InstanceConfig(config, def);
                    InstanceConfig bcfg = def.getDefaultInstanceConfig();
                    cfg.setBaseConfig(bcfg);
                    def.resolveImplicitDependencies(cfg, file, startingClassName);

                } else if (prop instanceof ArrayLiteral) {
                    ArrayLiteral array = (ArrayLiteral)prop;

                    // Elements whose names do not resolve are skipped silently; the others are
                    // rewritten as in the string case.
                    for (AstNode node : array.getElements()) {
                        String reqName = AstUtil.resolveName(node);
                        if (!StringUtil.isNullOrEmpty(reqName)) {
                            if (!cache.getDefinitionMap().containsKey(reqName)) {
                                if (reqName.contains("@")) {
                                    String[] parts = reqName.split("@");
                                    reqName = parts[1] + "." + parts[0];
                                } else {
                                    reqName = prefix + reqName;
                                }
                            }

                            addImplicitRequirement(reqName, file);
                        }
                    }
                }
            }
        }


        //recurse into base classes
        MetaClassDefinition base = cache.getClassForName(cache.resolveClassName(this.getBaseClassName()));

        // Stops when the base name has no definition in the cache.
        if (base != null) {
            base.resolveImplicitDependencies(instanceConfig, file, startingClassName);
        }

    }

    /**
     * A lookup layered over one object literal: its own properties, then its nested config block,
     * then an optional base InstanceConfig. The property maps are built on first use and then
     * cached.
     */
    public static class InstanceConfig
    {
        public String detectedAppName;
        private MetaClassDefinition _target;
        private InstanceConfig _baseConfig;
        private ObjectLiteral _originalValue;

        public InstanceConfig(ObjectLiteral obj, MetaClassDefinition target) {
            _originalValue = obj;
            _target = target;
        }

        private Map<String, AstNode> _mappedValues;

        /**
         * Cached on first call, so later edits to the literal are not seen.
         */
        public Map<String, AstNode> getValues() {
            if (_mappedValues == null) {
                _mappedValues = AstUtil.getObjectProperties(_originalValue);
            }
            return _mappedValues;
        }

        private Map<String, AstNode> _mappedConfigValues;

        /**
         * Reads the nested config object. If it is missing or not an object literal, an empty map
         * is cached instead.
         */
        public Map<String, AstNode> getConfigValues() {

            if(_mappedConfigValues == null && getValues().containsKey("config"))
            {
                AstNode node = getValues().get("config");
                if (node instanceof ObjectLiteral) {
                    _mappedConfigValues = AstUtil.getObjectProperties((ObjectLiteral)node);
                }
            }
            if (_mappedConfigValues == null) {
                _mappedConfigValues = new HashMap<String, AstNode>();
            }
            return _mappedConfigValues;
        }

        public void setBaseConfig(InstanceConfig config) {
            _baseConfig = config;
        }

        /**
         * Own properties shadow the config block, and both shadow the base chain. Returns null
         * when no layer has the name.
         */
        public AstNode getValue(String name)
        {
            if (getValues().containsKey(name)) {
                return getValues().get(name);
            } else if (getConfigValues().containsKey(name)) {
                return getConfigValues().get(name);
            } else if (_baseConfig != null) {
                return _baseConfig.getValue(name);
            }
            return null;
        }

        public ObjectLiteral getOriginalValue() {
            return _originalValue;
        }
    }

    /**
     * Uses this definition's own file, with its own name as the starting class.
     */
    public void resolveImplicitDependencies(InstanceConfig instanceConfig)
    {
        resolveImplicitDependencies(instanceConfig, sourceFile, className);
    }

    /**
     * When the class extends Ext.app.Application and a base application config exists, that config
     * is merged with the class's properties before the walk. The walk starts at the root level, so
     * top-level strings are skipped.
     */
    public void processConfigTypeRefs() {
        if (_logger.isTraceEnabled()) {
            _logger.trace("Type Refs => {} : {}", className, extendName);
        }
        Map<String, AstNode> props = AstUtil.getObjectProperties(_initialConfig);
        if (CompilerContext.BaseAppConfig != null && "Ext.app.Application".equals(extendName)) {
            _logger.debug("loading default application config");
            _logger.debug("mapping in base application config to {}", className);
            Map<String, AstNode> defaults = AstUtil.getObjectProperties(CompilerContext.BaseAppConfig);
            props = AstUtil.merge(defaults, props);
        }
        processConfigTypeRefs(props, true);
    }

    /**
     * Resolution runs only for definitions built from a literal.
     */
    public void resolveImplicitDependencies()
    {
        InstanceConfig config = getDefaultInstanceConfig();

        if (_initialConfig != null)
        {
            resolveImplicitDependencies(config);
        }
    }

    public InstanceConfig getDefaultInstanceConfig()
    {
        return getDefaultInstanceConfig(_baseClasses);
    }

    private InstanceConfig _baseConfig;
    /**
     * Built once and cached in _baseConfig. The first build runs processConfigTypeRefs, which can
     * add xclass requirements as a side effect, then chains the base class's default config using
     * the shared name stack. The stack of this instance is cleared after every call, so the next
     * top-level call starts a fresh chain.
     */
    private InstanceConfig getDefaultInstanceConfig(Stack<String> bases) {
        if (_baseConfig == null) {
        processConfigTypeRefs();
        InstanceConfig config = new InstanceConfig(_initialConfig, this);
        if (!StringUtil.isNullOrEmpty(detectedApplicationName)) {
                config.detectedAppName = detectedApplicationName;
            }
            MetaClassDefinition base = getBaseClassDefinition(bases);
            // A class whose base resolves to itself gets this back from getBaseClassDefinition.
            // Chaining it would recurse without end.
            if (base != null && base != this) {
                config.setBaseConfig(base.getDefaultInstanceConfig(bases));
            }
            _baseConfig = config;
        }

        _baseClasses.clear();

        return _baseConfig;
    }

    /**
     * Stack of base names seen along one chain. The recursive calls pass it on, so it collects
     * every ancestor of the starting class.
     */
    private Stack<String> _baseClasses = new Stack<String>();
    /**
     * Resolves the base name and pushes it onto the stack before returning the definition.
     * Example: A extends B and B extends A. A pushes B, then B pushes A, then A finds B already on
     * the stack. That logs the chain and throws ExCircularReference.
     */
    private MetaClassDefinition getBaseClassDefinition(Stack<String> baseClasses)
    {
        SourceFileCache cache = sourceFile.getSourceFileCache();
        String baseName = cache.resolveClassName(this.getBaseClassName());
        if (baseClasses.contains(baseName)) {
            String chain = StringUtil.join(baseClasses.toArray(new String[baseClasses.size()]), " ->\n");
            chain += " ->\n" + this.className;
            _logger.error("Circular extends reference :\n{}", StringUtil.escapeForLogging(chain));
            throw new ExCircularReference("Circular extends reference for class {0}", className);
        }
        baseClasses.add(baseName);
        if (_logger.isTraceEnabled()) {
            _logger.trace("getting class definition for {} from {}", baseName, this.className);
        }
        // A self-reference returns this rather than looking up the name in the cache.
        if (baseName.equals(this.className)) {
            return this;
        }
        return cache.getClassForName(baseName);
    }

    /**
     * Compares plain names only: first this class's own name, then the baseClass chain when
     * baseClass is set. extendName is consulted only when no baseClass is linked. Mixins, aliases
     * and alternate names are not considered.
     */
    public boolean isInstanceOf(String className)
    {
        if (this.className.equals(className))
        {
            return true;
        }

        if (baseClass != null)
        {
            return baseClass.isInstanceOf(className);
        }

        if (!StringUtil.isNullOrEmpty(extendName) && extendName.equals(className))
        {
            return true;
        }
        return false;
    }

}
