/*
 * Builds one ClassMetadata record for each class definition in each enabled source file, and the
 * inherited doConcat writes the list as JSON under the default "{0}" template. No filter is
 * applied, so virtual and unnamed classes are included too.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;

import java.util.ArrayList;
import java.util.List;

public class ManifestMetadataGenerator extends MetaDataGenerator{
	
	/**
	 * Flat record whose arrays are copied from the definition's lists when getData builds it.
	 */
	public static class ClassMetadata{
		public String name;
		public String extend;
		public String[] alias;
		public String[] requires;
		public String[] mixins;
		public boolean singleton;
		public String alternateClassName;
	}
	
	@Override
	protected Object getData(CompilerContext context) {
		
		List<ClassMetadata> buffer = new ArrayList<ClassMetadata>();
		
		for(SourceFile sf: context.getEnabledSourceFiles())
		{
			
			for(MetaClassDefinition d : sf.getSymbols().getClasses())
			{
				final ClassMetadata metadata = new ClassMetadata();
				metadata.name = d.className;			
				metadata.extend = d.getBaseClassName();

				// Passing an array of the exact size makes toArray fill that array in list order.
				metadata.alias = d.getAllAliases().toArray(
						new String[d.getAllAliases().size()]);
				
				metadata.requires = d.getRequires().toArray(
						new String[d.getRequires().size()]);
				
				metadata.mixins = d.getMixins().toArray(
						new String[d.getMixins().size()]);
				
				// only the first alternate class name is emitted
				metadata.alternateClassName = d.getAlternateClassNames().size() > 0 ? d.getAlternateClassNames().get(0) : null;
				
				// The singleton flag is copied straight from the definition's field.
				metadata.singleton = d.isSingleton;
				
				buffer.add(metadata);
			}
		}
		
		return buffer;
	}
}
