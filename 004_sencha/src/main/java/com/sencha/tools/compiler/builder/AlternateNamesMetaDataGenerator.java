/*
 * Emits a JavaScript call that registers alternate class names. getData maps each named,
 * non-virtual class to its list of alternate names, and the inherited doConcat puts that map, as
 * JSON, into the constructor's template.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.tools.compiler.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlternateNamesMetaDataGenerator extends MetaDataGenerator {

    public AlternateNamesMetaDataGenerator()
    {
        setTpl("Ext.ClassManager.addNameAlternateMappings({0});");
    }

    @Override
    protected Object getData(SourceFileCache cache) {

        Map<String, List<String>> alternates = new HashMap<String, List<String>>();
        
        for (SourceFile sf : cache.getSourceFiles()) {
            for(MetaClassDefinition cls : sf.getClasses()){
                // Virtual classes and classes without a name are skipped; a class name seen in two
                // files keeps the list from the file visited later.
                if(cls.isVirtual() || cls.className == null){
                    continue;
                }
                List<String> alts = cls.getAlternateClassNames();
                if(alts.size() <= 0 && filterEmpty) {
                    continue;
                }
                alternates.put(cls.className, alts);
            }
        }
        
        return alternates;
    }
}
