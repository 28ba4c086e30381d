/*
 * Builds a JavaScript call that registers the local aliases of each named, non-virtual class.
 * getData maps each class name to its alias list, and the inherited doConcat writes that map as
 * JSON into the template set in the constructor.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.tools.compiler.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AliasesMetaDataGenerator extends MetaDataGenerator {

    public AliasesMetaDataGenerator()
    {
        setTpl("Ext.ClassManager.addNameAliasMappings({0});");
    }

    @Override
    protected Object getData(SourceFileCache cache) {
        Map<String, List<String>> aliasMap = new HashMap<String, List<String>>();

        for (SourceFile sf : cache.getSourceFiles()) {
            for(MetaClassDefinition cls : sf.getClasses()){
                if(cls.isVirtual() || cls.className == null){
                    continue;
                }
                List<String> als = cls.getLocalAliases();
                // With filterEmpty set, classes without aliases are left out; otherwise they
                // appear with an empty list.
                if(als.size() <= 0 && filterEmpty) {
                    continue;
                }

                aliasMap.put(cls.className, als);
            }
        }
        return aliasMap;
    }
}
