/*
 * Writes JavaScript that makes sure every namespace object used by the enabled classes of the
 * current scope exists. doConcat collects class names and their enclosing namespaces, plus
 * alternate class names and theirs, into a key set. generate then sorts the keys and writes one
 * line per key. Names without a dot are declared with "var x = x || {};", and dotted names are
 * assigned only if falsy.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.exceptions.ExBuild;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.MetaClassDefinition;
import com.sencha.util.StringUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamespaceBuilder extends BaseRelativePathGenerator{
	
	private final String _indent = "    ";
	
	

	@Override
	public void doConcat(CompilerContext context, Writer writer){
		
		ClassPathScope scope  = context.getCurrentScope();
		
		Map<String,MetaClassDefinition> classNames = scope.getAllClasses(); 		
		Map<String,String> classAlternates = scope.getAlternateClassNames(); 
		Map<String,Boolean> nsmap = new HashMap<String,Boolean>();
		String ns = null;
		for(MetaClassDefinition cls : classNames.values())
		{
			// Classes from disabled source files contribute nothing.
			if(cls.getSourceFile().getEnabled() == false)continue;	
			ns = MetaClassDefinition.getNamespace(cls.className);
			// A class with no namespace part becomes a root object itself, so Foo gives "var Foo =
			// Foo || {};".
			if(ns.isEmpty())nsmap.put(cls.className, true);
			else
			{
				// Each shorter namespace from getNamespace is added until it returns null or
				// empty; namespaces the class lists as ignored are left out.
				while(ns != null && ns.length() > 0)
				{
					if(!cls.getIgnoredNamespaces().containsKey(ns))nsmap.put(ns, true);
					ns = MetaClassDefinition.getNamespace(ns);
				}
			}//non root ns
		}//each
		
		for(String alt :classAlternates.keySet()){
			// An alternate name is checked against the source file of the class it resolves to;
			// ignored namespaces are not consulted on this path.
			if(scope.getScopeSymbols().getClassForName(alt).getSourceFile().getEnabled() == false)continue; //make sure our disabled are not explicitly included in build			
			ns = MetaClassDefinition.getNamespace(alt);
			if(ns.isEmpty())nsmap.put(alt, true);
			else
				while(ns != null && ns.length() > 0)
				{
					nsmap.put(ns, true);
					ns = MetaClassDefinition.getNamespace(ns);
				}
			}//each alternate
		
		try{
			this.generate(nsmap,scope,writer);
		}catch(Exception e){throw new ExBuild(e).raise();}
		
	}//concat
	
	
	protected void generate(Map<String,Boolean> nsmap,ClassPathScope scope,Writer writer)throws IOException
	{
		List<String> namespaces = new ArrayList<String>();
		namespaces.addAll(nsmap.keySet());
		// Sorting places every name after its own prefixes, for example "My" before "My.app", so a
		// parent's line is written before its children's.
		Collections.sort(namespaces);
		
		for(String namespace : namespaces)
		{
			if(!namespace.contains("."))
			{
				writer.append(
				StringUtil.formatString(
					"var %s = %s || {};%s",
					namespace,
					namespace,
					StringUtil.NewLine
					));
			}
			else
			{
				writer.append(
						StringUtil.formatString(
								"if (!%s) %s = {};%s", 
								namespace, 
								namespace, 
								StringUtil.NewLine
								)
						);
			}
		}///each namespace
	}
	
	
	
	
	
	
}//Class
