/*
 * Produces a map from class names to paths for the loader, reduced so that one namespace entry
 * stands in for the classes under it. getData maps every named non-virtual class and every
 * explicit define to its file's relative path and seeds the reduced and full maps with the fixed
 * entries. It then feeds the mappings, in descending key order, through isPathMappingHandled and
 * processPathMapping. fullSet records every name already mapped; reduced is what gets written.
 */
package com.sencha.tools.compiler.builder;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class LoaderPathsMetaDataGenerator extends MetaDataGenerator {

    private static final Logger _logger = SenchaLogManager.getLogger();

    public LoaderPathsMetaDataGenerator()
    {
        setTpl("Ext.Loader.addClassPathMappings({0});");
    }

    /**
     * Entries added here appear in the output as given and also count as known roots, so classes
     * whose paths start with a fixed path add nothing more.
     */
    private Map<String, String> _fixedEntries = new HashMap<String, String>();

    public void addFixedEntry(String name, String path)
    {
        _fixedEntries.put(name, path);
    }

    @Override
    protected Object getData(SourceFileCache cache)
    {
        Map<String, String> pathMap = new HashMap<String, String>();
        
        for (SourceFile sf : cache.getSourceFiles()) {
            String relPath = normalizePath(sf);
            for(MetaClassDefinition cls : sf.getClasses()){
                if(cls.isVirtual() || cls.className == null){
                    continue;
                }
                pathMap.put(cls.className, relPath);
            }
            for (String define : sf.getExplicitDefines()) {
                // Class names and defines share one map, so a name found in two files keeps the
                // path of the file visited later.
                pathMap.put(define, relPath);
            }
        }
        
        Map<String, String> reduced = new HashMap<String, String>();
        Map<String, String> fullSet = new HashMap<String, String>();
        
        reduced.putAll(_fixedEntries);
        fullSet.putAll(_fixedEntries);

        List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>();
        entries.addAll(pathMap.entrySet());
        
        // Descending order by key puts a name before any shorter name that is its prefix, e.g.
        // Ext.grid.Panel before Ext.grid.
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>(){
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return 0 - o1.getKey().compareTo(o2.getKey());
            }});
        
        for(Map.Entry<String, String> entry : entries){
            // handled is computed before this mapping updates fullSet, so it reflects only entries
            // processed earlier.
            boolean handled = isPathMappingHandled(entry, fullSet);
            processPathMapping(entry, reduced, fullSet, handled);
        }

        return reduced;
    }
    
    private boolean isPathMappingHandled(Map.Entry<String, String> pathMapping, Map<String, String> rootPaths) {
        String className = pathMapping.getKey();
        String filePath = pathMapping.getValue();
        String[] namespaces = className.split("\\.");
        
        // Iterate from the longest namespace to the shortest; the first
        // known one decides
        for (int i = namespaces.length; i >= 1; i--) {
            String namespace = StringUtil.join(Arrays.copyOfRange(namespaces, 0, i), ".");
            
            if (rootPaths.containsKey(namespace)) {
                String rootPath = rootPaths.get(namespace);
                // A plain string prefix test: root src with path src/grid/Panel.js gives true. A
                // longer known namespace with a different root gives false even if a shorter one
                // would match.
                if(filePath.startsWith(rootPath)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        
        return false;
    }
    
    private void processPathMapping(Map.Entry<String, String> pathMapping, Map<String, String> reduced, Map<String, String> fullSet, boolean isHandled) {
        String className = pathMapping.getKey();
        String filePath = pathMapping.getValue();
        String[] namespaces = className.split("\\.");
        String[] directories = filePath.split("/");
        File file = new File(getBasePath(), filePath);
        int dotIndex = className.lastIndexOf(".");
        String fileName = file.getName().replace(".js", "");
        String shortClassName = namespaces[namespaces.length - 1];

        // Only a file named after the last part of the class name is taken to follow the
        // namespace-equals-directory layout; e.g. Ext.grid.Panel in src/grid/Panel.js qualifies.
        if (fileName.equals(shortClassName)) {
            /**
             * Walk from the full class name down to the root namespace. Every
             * namespace not yet in the full set is mapped to the file's path
             * with as many trailing directories removed as namespace parts
             * were dropped, so it isn't repeated by another class.
             */
            String prefix = className;
            int prefixDiff = 0;
            
            for (int i = namespaces.length; i >= 1; i--) {
                String namespace = StringUtil.join(Arrays.copyOfRange(namespaces, 0, i), ".");
                
                if (!fullSet.containsKey(namespace)) {
                    prefix = namespace;
                    // For Ext.grid.Panel in src/grid/Panel.js with an empty fullSet, the loop maps
                    // Ext.grid.Panel to src/grid/Panel.js, Ext.grid to src/grid and Ext to src.
                    // That leaves prefix Ext and prefixDiff 2, the shortest namespace newly added.
                    prefixDiff = namespaces.length - i;

                    /** trim off remaining directories */
                    String[] parentPath = Arrays.copyOfRange(directories, 0, (directories.length - prefixDiff));
                    String parentPathJoined = StringUtil.join(parentPath, "/");
                    
                    if (_logger.isTraceEnabled()){
                        _logger.trace("adding fullset mapping for {} : {}", prefix, parentPathJoined);
                    }
                    
                    fullSet.put(namespace, parentPathJoined);
                }
            }

            /**
             * Only add to the reduced set when no enclosing namespace
             * mapping already covers this path.
             */
            if (!isHandled) {
                /** trim off remaining directories */
                String[] parentPath = Arrays.copyOfRange(directories, 0, (directories.length - prefixDiff));
                // Continuing the example, reduced gets Ext mapped to src. A later Ext.form.Field
                // in src/form/Field.js finds Ext known with a matching root, so it is handled and
                // only adds Ext.form and Ext.form.Field to fullSet.
                String parentPathJoined = StringUtil.join(parentPath, "/");

                if (_logger.isTraceEnabled()) {
                    _logger.trace("adding fullset mapping for {} : {}", prefix, parentPathJoined);
                }

                // When every namespace was already in fullSet, prefix stays the full class name
                // and prefixDiff 0, so the class is mapped to its own file path.
                reduced.put(prefix, StringUtil.join(parentPath, "/"));
            }

        } else {
            
            _logger.debug("path {} does not match pattern for {}", filePath, className);
            
            // Files that don't match are mapped one to one, e.g. Ext.Foo in src/util.js, and
            // recorded in fullSet as a root for names below them.
            reduced.put(className, filePath);
            fullSet.put(className, filePath);
        }
    }
}
