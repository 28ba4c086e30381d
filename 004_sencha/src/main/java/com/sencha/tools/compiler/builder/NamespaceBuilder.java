/*
 * Writes JavaScript that declares every namespace enclosing the cache's class names and alternate
 * class names. doConcat gathers those namespaces by applying MetaClassDefinition.getNamespace
 * repeatedly until it gives null or empty. It then writes a header comment, followed by either one
 * guarded assignment per namespace or a single nested object literal, chosen by assignmentStyle.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;
import com.sencha.util.StringUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamespaceBuilder extends BaseRelativePathGenerator {	

    public boolean assignmentStyle = false;
	
    @Override
    public void doConcat(SourceFileCache cache, final Writer writer){
		
		List<SourceFile> sources = cache.getSourceFiles();
		Map<String, MetaClassDefinition> classNames = SourceFile.getClasses(sources);
		Map<String, String> classAlternates = SourceFile.getAlternateClassNames(sources);

		// Used only as a set of namespace names: every value is true, so duplicates collapse.
		Map<String,Boolean> nsmap = new HashMap<String, Boolean>();
		for(MetaClassDefinition cls : classNames.values()) {
			String ns = MetaClassDefinition.getNamespace(cls.className);
			while(ns != null && ns.length() > 0){
				nsmap.put(ns,true);
				ns = MetaClassDefinition.getNamespace(ns);
			}
		}
		
		for(String alt : classAlternates.keySet()) {
			String ns = MetaClassDefinition.getNamespace(alt);
			while(ns != null && ns.length() > 0){
				nsmap.put(ns,true);
				ns = MetaClassDefinition.getNamespace(ns);
			}
		}

		try {
			writer.append("// ************ namespace definitions ************ ").append(StringUtil.NewLine);
			if(assignmentStyle) {
				generateAssignmentStyle(nsmap, cache, writer);
			}else{
				generateObjectStyle(nsmap, cache, writer);
			}
			
		} catch(Exception e) {
			throw new ExBuild(e).raise();
		}
			
	}
	
	protected void generateAssignmentStyle(Map<String,Boolean> nsmap, SourceFileCache sources, Writer writer) throws IOException {
		List<String> namespaces = new ArrayList<String>();
		namespaces.addAll(nsmap.keySet());
		// Sorting puts a parent before its children, since Ext is a prefix of Ext.grid, so each
		// assignment can rely on its parent already existing.
		Collections.sort(namespaces);
		
		for(String namespace : namespaces){
			// Top-level names get var, e.g. var Ext = Ext || {};, while Ext.grid gives Ext.grid =
			// Ext.grid || {};.
			if(!namespace.contains(".")){
				writer.append("var ");
			}
			
			writer.append(StringUtil.formatString("%s = %s || {};%s",namespace, namespace, StringUtil.NewLine));
		}
	}
	
	protected void generateObjectStyle(Map<String,Boolean> nsmap, SourceFileCache sources, Writer writer) throws IOException {
		Map<String,Object> roots = new HashMap<String,Object>();
		// Each dotted name is split into parts and walked into a tree of nested maps, creating
		// missing levels, so Ext and Ext.grid give one Ext node holding an empty grid node.
		for(String ns : nsmap.keySet()){
			String[] parts = ns.split("\\.");
			Map<String,Object> level = roots;
			for(String part : parts){
				if(!level.containsKey(part)){
					level.put(part, new HashMap<String,Object>());
				}
				level = (Map<String,Object>)level.get(part);
			}
		}

		// Without namespaces, nothing follows the header line.
		if(roots.isEmpty()) return;
		writer.append("var ");
		printNsObj(roots, _indent, writer, true);
		writer.append(";");
	}
	
	private final String _indent = "    ";
	
	@SuppressWarnings("unchecked")
	private void printNsObj(Map<String, Object> ns, String indent, Writer writer, boolean isroot) throws IOException{

		List<String> vars = new ArrayList<String>();
		for(String var : ns.keySet()) vars.add(var);
		Collections.sort(vars);
		// Names at each level are sorted and comma-separated. Root names use = so they form one
		// var declaration, and nested names use : as object keys. For Ext and Ext.grid the output
		// is var, then Ext = { with grid : {} indented inside, then the closing brace and ;.
		for(int i=0; i<vars.size(); i++){
			if(i>0)
				writer.append(",");
			String name = vars.get(i);
			String op = isroot ? "=" : ":";
			writer.append( StringUtil.formatString("%s%s%s %s {", StringUtil.NewLine, indent, name, op ) );
			Map<String,Object> val = (Map<String,Object>)ns.get(name);
			if(val.size() == 0){
				writer.append("}");
			}else{
				printNsObj(val, indent + _indent, writer, false);
				writer.append( StringUtil.formatString("%s%s}", StringUtil.NewLine, indent ) );
			}
		}
		
	}

}
