/*
 * Builds one metadata record per class in the source cache, in cache order, and returns the list
 * for the inherited doConcat to write as JSON. With no template set, the output is the bare JSON.
 * Virtual and unnamed classes are included here, unlike in the alias and path generators.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.tools.compiler.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;

import java.util.ArrayList;
import java.util.List;

public class ManifestMetadataGenerator extends MetaDataGenerator {

    /**
     * Plain holder whose public fields are the data handed to JsonUtil.
     */
    public static class ClassMetadata {

        public String name;
        public String extend;
        public String[] alias;
        public String[] requires;
        public String[] mixins;
        public boolean singleton;
        public String alternateClassName;
    }

    @Override
    protected Object getData(SourceFileCache cache) {
        List<ClassMetadata> buffer = new ArrayList<ClassMetadata>();
        for (SourceFile sf : cache.getSourceFiles()) {
            for (MetaClassDefinition def : sf.getClasses()) {

                ClassMetadata metadata = new ClassMetadata();
                metadata.name = def.className;
                metadata.extend = def.getBaseClassName();
                metadata.alias = def.getAllAliases().toArray(new String[def.getAllAliases().size()]);
                metadata.requires = def.getRequires().toArray(new String[def.getRequires().size()]);
                metadata.mixins = def.getMixins().toArray(new String[def.getMixins().size()]);
                // Only the first alternate class name is kept; a class without one gets null.
                metadata.alternateClassName = def.getAlternateClassNames().size() > 0 ? def.getAlternateClassNames().get(0) : null;
                metadata.singleton = def.isSingleton;

                buffer.add(metadata);
            }
        }

        return buffer;
    }
}
