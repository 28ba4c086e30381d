/*
 * Emits one Ext.ClassManager.addNameAlternateMappings call with a JSON map from each named,
 * non-virtual class in the enabled sources to its alternate class names. The TreeMap keeps keys
 * alphabetical.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AlternateNamesMetaDataGenerator extends MetaDataGenerator{

	
	
	public AlternateNamesMetaDataGenerator(){
		this.setTpl("Ext.ClassManager.addNameAlternateMappings({0});");
	}
	
	@Override
	protected Object getData(CompilerContext context) {
		
		Map<String, List<String>> alternates = new TreeMap<String,List<String>>(); 

		for(SourceFile sf: context.topoSort().getEnabled()){
			for(MetaClassDefinition cls : sf.getSymbols().getClasses()){
				if(cls.isVirtual() || cls.className == null)continue; //skip virtual classes
				List<String> alts = cls.getAlternateClassNames();
				// When filterEmpty is true, classes without alternate names get no entry at all;
				// otherwise they map to an empty list.
				if(alts.size() > 0|| !this.filterEmpty)alternates.put(cls.className, alts);
			}
		}
		return alternates;
	}
}
