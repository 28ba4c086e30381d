/*
 * Derives the text fragments and name lists needed to rewrite one class definition call, reading
 * everything from the MetaClassHelper given at construction and, for xtypes, from the class-path
 * symbol cache. Each build method either takes a directive's right-hand node and turns it into
 * strings or walks the members or statics object literal. Member and method name lists skip
 * directive keys and quote plain identifiers. Most list builders return null rather than an empty
 * list. The only mutating step is buildConfig, which rewrites the config function's return literal
 * before producing source.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.tools.compiler.ast.AstUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.StringLiteral;

public class DefineRewriterBuilder
{
    private final ClassPathScopeSymbols _scope;
    private final MetaClassHelper _def;
    /**
     * When true, buildXTypesChain falls back to the class definition's own xtypes if the cache has
     * none for the class.
     */
    private final boolean _addLocalXTypes;

    public DefineRewriterBuilder (MetaClassHelper def, ClassPathScopeSymbols cache, boolean includeMetadata, boolean addLocalXTypes)
    {
        _addLocalXTypes = addLocalXTypes;
        _scope = cache;
        _def = def;
    }

    /**
     * Copies the definition's aliases into a new list and returns null when there are none.
     */
    public List<String> buildAliases ()
    {
        StringBuilder ret = new StringBuilder();
        MetaClassHelper def = getDef();

        List<String> retList = new ArrayList<String>();
        for(String als : def.getClassDefinition().getAliases()){
            retList.add(als);
        }

        return (retList.isEmpty()? null : retList);

    }

    /**
     * The alternateClassName value may be one string literal or an array of them, and any other
     * node kind yields null; array elements are cast to StringLiteral, so a non-string element
     * throws ClassCastException.
     */
    public List<String> buildAlternates ()
    {
        StringBuilder ret = new StringBuilder();
        MetaClassHelper def = getDef();

        List<String> retList = new ArrayList<String>();

        if (def.getAlternates() != null) {
            AstNode alternates = def.getAlternates().getRight();
            if (alternates instanceof StringLiteral) {
                String altClass = ((StringLiteral)alternates).getValue();
                retList.add(altClass);
            } else if (alternates instanceof ArrayLiteral) {
                for (AstNode alt : ((ArrayLiteral)alternates).getElements()) {
                    String altClass = ((StringLiteral)alt).getValue();
                    retList.add(altClass);
                }
            }
        }

        return (retList.isEmpty()? null : retList);

    }

    /**
     * For an object body, the members literal's source is returned and config is not touched; for
     * a function body, the function's returned literal is first replaced with the members object
     * so the emitted source reflects it.
     */
    public String buildConfig(AstNode config)
    {
        MetaClassHelper def = getDef();

        boolean isFunctionConfig = def.isFunctionConfig();
        if (!isFunctionConfig) {
          return def.getMembers().toSource();
        }

          // Must run before toSource, otherwise the emitted function would still return its
          // original literal.
          updateReturnLiteral(config);

        return config.toSource();

    }

    /**
     * ORs one bit per special member name present, e.g. members holding constructor and valueOf
     * give 0x1 | 0x4 = 5; keys are matched on their source text.
     */
    public int buildEnumerableMembers ()
    {
          int enumerableMembers = 0;
          MetaClassHelper def = getDef();
          ObjectLiteral members = def.getMembers();

          for (ObjectProperty prop : members.getElements()){
            String leftName = prop.getLeft().toSource();
            Integer mask = _enumerablesMap.get(leftName);
            if (mask != null){
              enumerableMembers |= mask;
            }
          }
        return enumerableMembers;
    }

    /**
     * Returns an empty string when the directive is absent, otherwise the source of its right-hand
     * value.
     */
    public String buildInheritableStatics ()
    {
        MetaClassHelper def = getDef();

        if (def.getInheritableStatics() == null){
            return "";
        }

        return def.getInheritableStatics().getRight().toSource();

    }

    /**
     * Members are keys whose value is not a function; methods are keys whose value is a function.
     */
    public List<String> buildMemberNames ()
    {
        return buildMemberNames(MemberType.MEMBERS);
    }

    public List<String> buildMethodsNames ()
    {
        return buildMemberNames(MemberType.METHODS);
    }

    public List<String> buildStaticMemberNames (){
        return buildStaticMemberNames(MemberType.STATICMEMBERS);
    }

    public List<String> buildStaticMethodNames (){
        return buildStaticMemberNames(MemberType.STATICMETHODS);
    }

    /**
     * Handles only the object-literal form of mixins, turning each property into a map with "name"
     * for its key and "value" for its resolved target; the array form is handled by
     * buildMixinLiterals.
     */
    public List<Map<String, String>> buildMixins (){
       StringBuilder ret = new StringBuilder();
        MetaClassHelper def = getDef();

        List<Map<String, String>> retList = new ArrayList<Map<String, String>>();

        if (def.getMixinsDef() != null) {
            AstNode mixes = def.getMixinsDef().getRight();
            if (mixes instanceof ObjectLiteral) {
                for (ObjectProperty prop : ((ObjectLiteral)mixes).getElements()) {
                    String name = AstUtil.resolveName(prop.getLeft());
                    String target = AstUtil.resolveName(prop.getRight());
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", name);
                    map.put("value", target);
                    retList.add(map);
                }
            }
        }

        return (retList.isEmpty()? null : retList);
    }

    /**
     * Handles only the array form of mixins, resolving each element to a name; an object-literal
     * mixins value yields null here.
     */
    public List<String> buildMixinLiterals (){

        MetaClassHelper def = getDef();


        List<String> retList = new ArrayList<String>();

        if (def.getMixinsDef() != null) {
            AstNode mixes = def.getMixinsDef().getRight();
            if (mixes instanceof ArrayLiteral) {
                for (AstNode mix : ((ArrayLiteral)mixes).getElements()) {
                    String name = AstUtil.resolveName(mix);
                    retList.add(name);
                }
            }
        }

        return (retList.isEmpty()? null : retList);
    }

    public List<String> buildXTypes ()
    {
        // Shallow xtypes come from the symbol cache for the class name alone.
        List<String> retList = getCache().getShallowXTypesForClass(getDef().getClassName());
        return (retList.isEmpty()? null: retList);
    }


    public List<String> buildXTypesChain ()
    {
        List<String> retList = getCache().getXTypesForClass(getDef().getClassName());
        // The definition's own xtypes are used only when the cache returned none and local xtypes
        // are enabled.
        if(retList.isEmpty() && isAddLocalXTypes()){
            retList.addAll(getDef().getClassDefinition().getAllXTypes());
        }

        return (retList.isEmpty()? null : retList);
    }

    private boolean isAddLocalXTypes ()
    {
        return _addLocalXTypes;
    }

    /**
     * Walks the members literal, skipping directive keys; the empty branches act as filters, so
     * for {extend:'A', foo:1, bar:function(){}} MEMBERS yields 'foo' and METHODS yields 'bar'.
     */
    private List<String> buildMemberNames (MemberType memberType){

        List<String> ret = new ArrayList<String>();
        MetaClassHelper def = getDef();

        for (ObjectProperty prop : def.getMembers().getElements()) {
            AstNode left = prop.getLeft();
            AstNode right = prop.getRight();
            if (!isDirective(left)) {
                // An empty branch drops the property: function values for MEMBERS, non-function
                // values for METHODS.
                if (memberType == MemberType.MEMBERS && right instanceof FunctionNode) {
                } else if (memberType == MemberType.METHODS && !(right instanceof FunctionNode)) {
                } else {
                    ret.add(normalizeIdent(left));
                }
            }
        }
        return (ret.isEmpty()? null: ret);
    }

    /**
     * Produces a flat list of namespace and short-name pairs, the class name first and then each
     * alternate name in order.
     */
    public List<String> buildNames (){

        List<String> ret = new ArrayList<String>();
        MetaClassHelper def = getDef();

        addName(def.getClassName(), ret);
        List<String> alternates = new ArrayList<String>();
        if (def.getAlternates() != null) {
          AstNode altNode = def.getAlternates().getRight();
          if (altNode instanceof ArrayLiteral) {
            for (AstNode alt : ((ArrayLiteral)altNode).getElements()) {
                String name = ((StringLiteral)alt).getValue();
                alternates.add(name);
            }
          } else if (altNode instanceof StringLiteral) {
            String name = ((StringLiteral)altNode).getValue();
            alternates.add(name);
          }
        }
        if (!alternates.isEmpty()) {
            for (String altName : alternates) {
                addName(altName, ret);
            }
        }





       return (ret.isEmpty()? null: ret );
    }

    public boolean buildIsSingleton ()
    {
        return getDef().getClassDefinition().isSingleton;
    }

    /**
     * Appends exactly two entries per name, so entries pair up by position; an empty namespace
     * becomes the token 0, and only the short name is wrapped in single quotes.
     */
    private void addName(String fullName, List<String> names){
        String nameSpace=MetaClassDefinition.getNamespace(fullName);
        String className = MetaClassDefinition.getShortName(fullName);
        if(nameSpace.isEmpty()){
            nameSpace = "0";
        }
        names.add(nameSpace);
        names.add("'" + className +"'");
    }

    /**
     * The same filtering as buildMemberNames, applied to the statics object; its right side is
     * cast to ObjectLiteral, so a statics value of any other kind throws ClassCastException.
     */
    private List<String> buildStaticMemberNames (MemberType memberType){

        List<String> ret = new ArrayList<String>();
        MetaClassHelper def = getDef();

        ObjectProperty statics = def.getStatics();
        if (statics != null){
            ObjectLiteral sRight = (ObjectLiteral)statics.getRight();
            for (ObjectProperty staticProp : sRight.getElements()) {
            AstNode left = staticProp.getLeft();
            AstNode right = staticProp.getRight();
            if (!isDirective(left)){
                if(memberType == MemberType.STATICMEMBERS && right instanceof FunctionNode){
                } else if(memberType == MemberType.STATICMETHODS && !(right instanceof FunctionNode)){}
                       else {
                            ret.add(normalizeIdent(left));
                        }
                }
            }
        }

        return (ret.isEmpty()? null: ret);
    }

    private ClassPathScopeSymbols getCache()
    {
        return _scope;
    }

    private MetaClassHelper getDef()
    {
        return _def;
    }

    /**
     * A key counts as a directive only when its source text equals one of the listed names.
     */
    private boolean isDirective (AstNode node)
    {
        return _directives.contains(node.toSource());
    }

    /**
     * A plain identifier key foo becomes 'foo'; a string-literal key keeps its source, which
     * already carries its quotes.
     */
    private String normalizeIdent (AstNode ident)
    {
        String ret;

        if(!(ident instanceof StringLiteral)){
            ret = "'"+ident.toSource()+"'";
        } else {
            ret = ident.toSource();
        }
        return ret;
    }

    /**
     * Finds the function node inside the config and sets its return literal to the members object,
     * changing the AST in place.
     */
    private void updateReturnLiteral (AstNode node)
    {
        MetaClassHelper def = getDef();

        FunctionNode fn = def.getClassDefinition().getConfigFunctionNode(node);
        def.getClassDefinition().setFunctionReturnLiteral(fn, def.getMembers());
    }

        /**
         * Keys that configure the class itself rather than declare members, so name lists exclude
         * them.
         */
        private final String[] _directiveList = new String[] {
        "requires", "uses", "extend", "mixins", "alias", "singleton", "override", "alternateClassName", "xtype",
    };
    private final Set<String> _directives = new HashSet<>(Arrays.asList(_directiveList));

    /**
     * Each name maps to a distinct bit, so ORing masks never loses which names were seen.
     */
    private static final Map<String, Integer> _enumerablesMap = new HashMap() {
        {
            put("constructor", 0x1);
            put("toString", 0x2);
            put("valueOf", 0x4);
            put("toLocaleString",0x8);
        }
    };

    /**
     * Selects which filter the shared name-list walkers apply.
     */
    private enum MemberType {

        MEMBERS, METHODS, STATICMEMBERS, STATICMETHODS

    }

}
