/*
 * Rewrites one class definition into the source text of a parenthesized Ext.cmd.derive call, with
 * arguments in a fixed order. The arguments are the class name, base class, config, enumerable
 * member count, xtypes, xtype chain and its object form, aliases, mixins, names and the onCreated
 * function. A DefineRewriterBuilder supplies each argument's data. Any missing argument is written
 * as 0, so the positions never shift. Helper methods turn lists into indented multi-line array or
 * object literals, with depth taken from the shared indent level.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.util.CollectionUtil;
import com.sencha.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.StringLiteral;

@SuppressWarnings("unchecked")
public class StringBuilderPluginImpl  extends BaseDefineRewriterPlugin {
    /**
     * One indent unit; getIndent repeats it once per level.
     */
    private String _indent ="    ";
    private String _newline = StringUtil.NewLine;
    // 1 based index (indent level will indent until the indent count is reached so that 1 = 1 indent)
    private int _indentLevel = 0;

    @Override
    public  String process(StringLiteral className, AstNode config, FunctionNode onCreated, ClassPathScopeSymbols symbols,  boolean includeMetadata, boolean addLocalXTypes) {
        MetaClassHelper def = new MetaClassHelper(AstUtil.resolveName(className), config, symbols);

        // A config containing overrides gets no derive string; null is returned instead.
        if(configContainsOverrides(def.getOriginalDefinition()))
            return null;

        StringBuilder buff = new StringBuilder();
        _indentLevel = 2;

        DefineRewriterBuilder builder = new DefineRewriterBuilder(def, symbols, includeMetadata, addLocalXTypes);
        // Opens "(Ext.cmd.derive('Name', Base, config,". The class name is quoted, but the base
        // class name is inserted bare, as an expression.
        buff.append("(")
            .append("Ext.cmd.derive('")
            .append(AstUtil.resolveName(className)).append("', ")
            .append(def.getClassDefinition().getBaseClassName())
            .append(", ")
            .append(builder.buildConfig(config))
            .append(",");

        buff.append(_newline).append(_newline);

        // A count of zero or below is written as 0.
        int enumerableMembers = builder.buildEnumerableMembers();
        buff.append(getIndent(_indentLevel));
        if(enumerableMembers > 0){
            buff.append(StringUtil.formatString("%s", enumerableMembers));
            }
        else {
            buff.append("0");
        }
        buff.append(",").append(_newline);

        List<String> xtypes = builder.buildXTypes();
        // Each conditional argument writes indent, value or default, then a comma and a blank
        // line.
        conditional(buff, xtypes, new CollectionUtil.Func<List<String>,String>(){
            public String map( List<String>i) {
                return formatArray(quoteEntries(i), _indentLevel);
            }}, "0");

        List<String> xtypesChain = builder.buildXTypesChain();
        conditional(buff, xtypesChain, new CollectionUtil.Func<List<String>, String>() {
            public String map(List<String> i) {
                // This argument fills two positions: an array of the quoted names and an object
                // mapping each name to true. For example, ["panel"] gives ["panel"] and {"panel":
                // true}. That is why the default is "0, 0".
                return StringUtil.join(new String[]{
                        formatArray(quoteEntries(i), _indentLevel),",", _newline, formatBooleanObject(i, _indentLevel)
                    },"");
            }}, "0, 0");

        List<String> aliases = builder.buildAliases();
        conditional(buff, aliases, new CollectionUtil.Func<List<String>, String>() {
            public String map(List<String> i) {
                return formatArray(quoteEntries(i), _indentLevel);
            }}, "0");

        List<Map<String,String>> mixins = builder.buildMixins();
        List<String> mixinLiterals = builder.buildMixinLiterals();
        buff.append(getIndent(_indentLevel));
        // Mixin maps take precedence over mixin literals. Each map is written as ['name', value],
        // with the name in single quotes and the value inserted as is, all on one line.
        if (mixins != null && mixins.size() > 0){
            buff.append(StringUtil.join(new String[]{
                    "[",
                        CollectionUtil.wrap(mixins).transform(new CollectionUtil.Func<Map<String,String>,String>(){
                            public String map(Map<String,String>i ) {
                                return StringUtil.formatString("['%s', %s]", i.get("name"), i.get("value"));
                            }}).join(","),
                    "]"
                }, ""));
        }
        else if(mixinLiterals != null && mixinLiterals.size() > 0){
            def.getClassName();
            buff.append(StringUtil.join(new String[]{
                "[",
                    _newline,  getIndent(_indentLevel + 1), CollectionUtil.wrap(mixinLiterals).transform(
                            new CollectionUtil.Func<String,String>(){
                                 public String map(String i ) {
                                        // For a literal X, this writes [X.prototype.mixinId ||
                                        // X.$className, X], falling back to the class name when no
                                        // mixin id is set.
                                        return StringUtil.formatString("[%s.prototype.mixinId || %s.$className, %s]", i, i, i);
                             }})
                            .join("," + _newline + getIndent(_indentLevel + 2)),
                    _newline,
                    getIndent(_indentLevel),
                "]"},""));
        }
        else {
            buff.append("0");
        }
        // Unlike the conditional arguments, this one ends with a single newline and no blank line.
        buff.append(",").append(_newline);

        List<String> names = builder.buildNames();
        conditional(buff, names, new CollectionUtil.Func<List<String>, String>() {


            public String map(List<String> i) {

                // Names are written unquoted, unlike xtypes and aliases, so each entry must
                // already be a valid expression.
                return formatArray(i, _indentLevel);
            }}, "0");



        buff.append(getIndent(_indentLevel));
        if(onCreated != null){
            // The function's source is inserted verbatim. As the last argument, it takes no
            // trailing comma.
            buff.append(onCreated.toSource());
        }
        else
            buff.append("0");

        buff.append(_newline);
        // Closes the derive call and then the outer parenthesis that process opened.
        buff.append("    )").append(_newline);
        buff.append(")");

        return buff.toString();
    }

    /**
     * Wraps each entry in double quotes and otherwise leaves it unchanged.
     */
    private List<String> quoteEntries(List<String> entries){
        return CollectionUtil.wrap(entries)
                .transform(new CollectionUtil.Func<String, String>() {
                    public String map(String i) {
                        return "\"" + i + "\"";}});
    }

    private void conditional(StringBuilder buff,
                             List<String> items,
                             CollectionUtil.Func<List<String>,String> valueGetter,
                             String defaultValue){
        // The indent comes before the value, so a value from formatArray, which starts with its
        // own indent, begins doubly indented.
        buff.append(getIndent(_indentLevel));
        if(items != null && items.size() > 0){
            buff.append(valueGetter.map(items));
        }
        else
            buff.append(defaultValue);
        buff.append(",").append(_newline).append(_newline);
    }
    
    private String getIndent(int level){
        StringBuilder buff = new StringBuilder();
        for(int x=0;x<level;x++)  buff.append(_indent);
        return buff.toString();
    }
    

    /**
     * The template quotes each raw value as a key set to true, so callers pass unquoted entries.
     */
    private String formatBooleanObject(List<String> vals, int indentLevel){
        return formatElement(vals, indentLevel, true, "\"{0}\": true");
    }

    private String formatArray(List<String> vals, int indentLevel){
        return formatElement(vals, indentLevel, false, "{0}");
    }

    /**
     * The opening bracket goes at the given level, the items one level deeper, and the closing
     * bracket back at the given level. For example, [a, b] at level 2 becomes an 8-space "[", then
     * a and b at 12 spaces, then an 8-space "]".
     */
    private String formatElement(List<String>vals, int indentLevel, boolean isObj, String tpl){
        String indent = getIndent(indentLevel);
        StringBuilder builder = new StringBuilder();
        builder.append(indent)
                .append(isObj ? "{" : "[")
                .append(_newline);
        indentLevel += 1;
        builder.append(getIndent(indentLevel));
             builder.append(formatBlock(vals, indentLevel, tpl))
             .append(_newline)
             .append(indent)
             .append((isObj ? "}": "]"));
             return builder.toString();
    }

    private String formatBlock(List<String> items, int indentlevel, final String tpl){
        // The separator gives each item after the first its own line at the block level.
        // formatElement has already written the first item's indent.
        String separator = StringUtil.formatString(",%s%s", StringUtil.NewLine,  getIndent(indentlevel));
        String result = CollectionUtil.wrap(items).transform(new CollectionUtil.Func<String, String>(){
            // Substitutes each item for {0} in the template, then joins the results.
            public String map(String i) {return StringUtil.formatTemplate(tpl, i);}}).join( separator );       
        return result;
    }


}
