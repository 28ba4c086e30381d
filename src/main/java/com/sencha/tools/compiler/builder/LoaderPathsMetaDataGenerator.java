package com.sencha.tools.compiler.builder;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;

public class LoaderPathsMetaDataGenerator extends MetaDataGenerator {
	
	private static final Logger _logger = SenchaLogManager.getLogger();		
	
	public LoaderPathsMetaDataGenerator(){this.setTpl("Ext.Loader.addClassPathMappings({0});");}
	
	/**
	 * Fixed entries seed both the output and the known roots, so classes under them count as
	 * already mapped. A repeated name keeps the last path.
	 */
	private Map<String,String> _fixedEntries = new HashMap<String,String>();
	public void addFixedEntry(String name,String path){
	 _fixedEntries.put(name, path);
	}
	
	@Override
	protected Object getData(CompilerContext context) {

		// Class name to relative file path. A name defined in several files keeps the path of the
		// last one.
		Map<String, String> pathMap = new HashMap<String, String>();
		for (SourceFile df : context.getEnabledSourceFiles()) {

			String rel = normalizePath(df);			
			for (MetaClassDefinition cls : df.getSymbols().getClasses()) {
				if (cls.isVirtual() || cls.className == null)
					continue; // skip virtual classes
				pathMap.put(cls.className, rel);
			}//class
			// catch @define values
			for (String s : df.getSymbols().getExplicitDefines()) {
				pathMap.put(s, rel);
			}
		}
		
		// reduced is what gets emitted, sorted by name. fullSet holds every root known so far,
		// including ones never emitted.
		Map<String, String> reduced = new TreeMap<String, String>();		
		Map<String, String> fullSet = new HashMap<String, String>();			
		reduced.putAll(_fixedEntries);
		fullSet.putAll(_fixedEntries);
		
		
		//we use entry set so we can override compare function which sorts map by key (descending)
		List<Map.Entry<String,String>> entries = new ArrayList<Map.Entry<String,String>>();
		entries.addAll(pathMap.entrySet());
		// In descending order a key sorts before any shorter key that is its prefix, e.g.
		// "Ext.grid.Panel" before "Ext.grid" before "Ext", so classes are processed before their
		// parent namespaces.
		Collections.sort(entries,new Comparator<Map.Entry<String,String>>(){
			@Override
			public int compare(Map.Entry<String, String> o1,Map.Entry<String, String> o2) {return 0 - (o1.getKey().compareTo(o2.getKey()));}			
		});		
		
		for (Map.Entry<String, String> entry : entries) {
			
			// Computed before processPathMapping updates fullSet for this entry, so it reflects
			// only entries processed earlier.
			boolean handled = this.isPathMappingHandled(entry, fullSet);			
			boolean conforms = this.entryConformsToNamespace(entry);
			
			
			if(!conforms)
			{
				if(_logger.isDebugEnabled())_logger.warn("class mapping does not conform to filesystem pattern : {} and {}",entry.getKey(),entry.getValue());
			}						
			this.processPathMapping(entry,reduced,fullSet,handled,conforms);
			
		}//entry
		
		return reduced;

	}//getData
	
	/**
	 * Finds the first namespace segment that equals any directory segment, then requires the
	 * remaining segments on both sides to be equal in count and value. E.g. "MyApp.view.Main" in
	 * "app/view/Main.js" anchors on "view" and leaves [view, Main] on both sides, so it conforms.
	 */
	private boolean entryConformsToNamespace(Map.Entry<String, String>entry){
		
		String className = entry.getKey();
		// replace removes every ".js" occurrence in the path, not only the extension.
		String relPath = entry.getValue().replace(".js", "");
		
		String[] namespaces  = className.split("\\.");
		String[] directories = relPath.split("/");		
				
		boolean anchorFound = false;
		
		int dirMatch = 0;
		int nsMatch = 0;
		
		for(int i = 0; i < namespaces.length && !anchorFound;i++)
		{
			for(int j = 0; j < directories.length && !anchorFound ; j++)
			{
				if(namespaces[i].equals(directories[j]))
				{
					nsMatch = i;
					dirMatch = j;
					anchorFound = true;
					break;
				}//matched anchor
			}//directories		
		}//namespaces
		
		if(!anchorFound)
		{
			_logger.debug("no namespace anchor found in file path");
			return false;
		}
		
		int nsLen = namespaces.length - nsMatch;
		int dirLen = directories.length - dirMatch;
		
		if(!(nsLen == dirLen))
		{
			_logger.debug("remainder lengths did not match : {} and {}",nsLen,dirLen);
			return false;
		}//len mismatch
		
			for(int i = 0; i < nsLen; i++)
			{
				if(!(namespaces[i+nsMatch].equals(directories[i+dirMatch])))
				{
					_logger.debug("{} did not match {}",namespaces[i+nsMatch], directories[i+dirMatch]);
					return false;
				}
			}//namespace
		
		
		return true;
		
	}//entryConformsToNamespace
	
	
	/**
	 * The first (longest) prefix found in rootPaths decides the result. E.g. with root "Ext.grid"
	 * -> "src/grid", "Ext.grid.Panel" in "src/grid/Panel.js" is handled because the leftover
	 * "Panel.js" ends the path.
	 */
	private boolean isPathMappingHandled(Map.Entry<String, String> pathMapping,Map<String,String> rootPaths){
		
		 String className = pathMapping.getKey();
         String filePath = pathMapping.getValue();
         String[] namespaces  = className.split("\\."); 
         
         //work up the map path from most specific to least specific
         for(int i = namespaces.length; i >=1; i--){
        	 String ns = StringUtil.join(Arrays.copyOfRange(namespaces, 0, i),".");
        	 if(rootPaths.containsKey(ns)){
        		 
        		 //if we have a hit, we need to make sure the suffix that's left
        		 //matches the rest of the file path
        		 String rootPath = rootPaths.get(ns);
        		 // A prefix hit whose root path does not lead the file path returns false without
        		 // trying shorter prefixes.
        		 if(filePath.startsWith(rootPath)){
        			 // When the full class name itself is a root, the leaf is empty and the file
        			 // only has to end in ".js".
        			 String[] leafNamespaces = Arrays.copyOfRange(namespaces, i,namespaces.length);
        			 final String subPath = StringUtil.join(leafNamespaces, "/") +".js";      			 
        			 if(!filePath.endsWith(subPath))return false;        			 
        			 else return true;
        		 }
        		 else return false;
         	}//contains ns
         }//set
         return false;
	}//isPathMappingHandled
	
	
	
	/**
	 * For a conforming entry, every prefix missing from fullSet is recorded with one trailing
	 * directory dropped per dropped segment. E.g. "MyApp.view.Main" in "app/view/Main.js" gives
	 * "MyApp.view" -> "app/view" and "MyApp" -> "app".
	 */
	private void processPathMapping(Map.Entry<String, String> pathMapping,Map<String,String> reduced, Map<String,String> fullSet , boolean isHandled ,boolean conformsToNS){
		
		String className = pathMapping.getKey();
		String filePath = pathMapping.getValue();
		
		String[] namespaces  = className.split("\\."); 
		String[] directories = filePath.split("/");
		
		File filepath = new File(this.getBasePath(), filePath);		
		int clsLastIdx = className.lastIndexOf(".");
		
		//is the fullset of path mappings missing any of the root namespaces?
		//we need to make sure all of the root paths are available so that
		//if any subclasses are loaded, they can be directly accessed.
		
		if(conformsToNS)
		{
			//the file path and class name match up, lets make sure our global collection has complete
	        //info so that we don't accidentally make matches in upstream folders
	        //that work for the first class but not the rest
			String prefix = className;
			int prefixDiff = 0;
			
	         // Runs from longest to shortest, so prefix and prefixDiff end at the shortest newly
	         // added namespace.
	         for(int i = namespaces.length; i >=1 && namespaces.length - i <= directories.length; i--){
	        	 
	        	 String namespace = StringUtil.join(Arrays.copyOfRange(namespaces, 0, i),".");        	 
	        			
	        	 if(!(fullSet.containsKey(namespace)))
	        	 {
	        		 //the file path matches the namespace and class name, we need to make sure
	        		 //the collection isn't globally missing the root class
	        		 prefix = namespace;
	        		 prefixDiff = namespaces.length - i;
	        		 String[] parentPath = Arrays.copyOfRange(directories, 0, directories.length - prefixDiff);
	        		 String parentPathJoined = StringUtil.join(parentPath,"/");
	        		 
	        		 if (_logger.isTraceEnabled())_logger.trace("adding fullset mapping for {} : {}",prefix,parentPathJoined);
	        		 fullSet.put(namespace, parentPathJoined);
	        	 }//add to set if necessary
	         }//for namespace
	        
	         // Emits only the shortest newly added root. If no prefix was missing, prefix stays
	         // the class name and the full file path is emitted.
	         if(!isHandled)
	         {
	        	 //there's no hits in the full set, lets add the namespace path parent as a path mapping to the output
        		 String[] parentPath = Arrays.copyOfRange(directories, 0, directories.length - prefixDiff);
        		 String parentPathJoined = StringUtil.join(parentPath,"/");
        		 if (_logger.isTraceEnabled())_logger.trace("adding fullset mapping for {} : {}",prefix,parentPathJoined);
        		 reduced.put(prefix, StringUtil.join(parentPath,"/"));	         	
	         }//not handled	         	         
		}
		else 
		{
			//if they don't conform, we need to report on it and add the full class name and path of the file as the only entry.			
			_logger.debug("path {} does not match pattern for {}",filePath,className);
			// A non-conforming class is mapped directly to its own file and recorded as a root.
			reduced.put(className, filePath);
			fullSet.put(className, filePath);
		}//not conforming
	}//processPathMapping
}
