/*
 * Emits one Ext.ClassManager.addNameAliasMappings call whose argument is a JSON map from class
 * name to alias list, rendered by the inherited doConcat. Virtual classes and classes without a
 * name are skipped. The TreeMap sorts keys alphabetically whatever order topoSort returns.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AliasesMetaDataGenerator extends MetaDataGenerator{

	
	
	public AliasesMetaDataGenerator(){this.setTpl("Ext.ClassManager.addNameAliasMappings({0});");}
	
	@Override
	protected Object getData(CompilerContext context) {
		
		Map<String, List<String>> aliasMap = new TreeMap<String,List<String>>(); 

		for(SourceFile sf: context.topoSort().getEnabled()){
			for(MetaClassDefinition cls : sf.getSymbols().getClasses())
			{
				if(cls.isVirtual() || cls.className == null)continue; //skip virtual classes
				List<String> als = cls.getAliases();
				// When filterEmpty is false, a class with no aliases still appears, mapped to an
				// empty list.
				if(als.size() > 0 || !filterEmpty)aliasMap.put(cls.className, als);
			}
		}
		return aliasMap;
	}
}
