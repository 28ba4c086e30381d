/*
 * Holds a JSB project definition (packages, builds, resources and input and output roots) and
 * drives building it. parseTargets must run after these lists are filled: it merges pkgs into
 * targets, flattens each target's packages and builds into the project-level lists, indexes
 * packages by id and points every package and build back at this project. build then creates the
 * deploy directory, creates all packages before all builds, and copies resources from jsbDir to
 * deployDir. Target.afterCreate calls back into compressTarget, and builds resolve their package
 * ids through getPackageById.
 */
package com.sencha.tools.compiler.jsb.projects;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compressors.yui.YuiJavascriptCompressor;
import com.sencha.util.FileUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class Project
{ 
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    public String projectName;
    public String licenseText;
    
    /**
     * Output root; makeDeployDir creates it, and copyResources and Target.parseTarget place output
     * under it.
     */
    public String deployDir;
    
    /**
     * Input root that resource sources and Target include paths are prefixed with.
     */
    public String jsbDir;

    /**
     * The name of the project
     */
    public String name;
    
    /**
     * List of package definitions
     */
    public List<Package> packages = new ArrayList<Package>();

    /**
     * List of build definitions
     */
    public List<Build> builds = new ArrayList<Build>();

    /**
     * List of external resources (eg - images) to be included in the build
     */
    public static class Resource
    {
        public String src;
        public String dest;
    }
    public List<Resource> resources = new ArrayList<Resource>();
        
    
    /**
     * One entry of targets or pkgs; parseTargets copies its packages and builds into the
     * project-level lists.
     */
    public static class Pkg
    {
        public List<Package> packages = new ArrayList<Package>();
        public List<Build> builds = new ArrayList<Build>();
    }
    
    public List<Pkg> targets = new ArrayList<Pkg>();
    
    /**
     * Entries of the "pkgs" object, merged into targets by parseTargets
     */
    public List<Pkg> pkgs = new ArrayList<Pkg>();
    
    /**
     * Adds to the lists instead of replacing them, so a second call appends pkgs to targets again
     * and duplicates every package and build.
     */
    public void parseTargets()
    {
        this.targets.addAll(pkgs);
        
        for (Pkg p: targets)
        {
            this.packages.addAll(p.packages);
            this.builds.addAll(p.builds);
        }
        
        //map packages to their id
        for (Package p: packages)
        {
            // A later package with the same id replaces the earlier one in the map.
            _packageMap.put(p.id, p);
        }
        
        //pipes the instance of project be used to allow packages/builds to
        //lookup their dependencies.
        for (Build b: builds)
        {
            b.project = this;
        }
        
        for (Package p: packages)
        {
            p.project = this;
        }
    }
    
    /**
     * Filled only by parseTargets; lookups before that call return null.
     */
    private Map<String, Package> _packageMap = new HashMap<String, Package>();
    
    public Package getPackageById(String id)
    {
        // An unknown id gives null; getSourceFiles and getSpecFiles skip such ids.
        if (_packageMap.containsKey(id))
        {
            return _packageMap.get(id);
        }
        
        return null;
    }
    
    public void makeDeployDir()
    {
        _logger.debug("Creating deployment directory");
        File dir = new File(deployDir);
        // mkdirs creates missing parents, and its result is ignored, so an existing directory is
        // not an error.
        dir.mkdirs();
    }
    
    public void build()
    {
        // Packages are all created before any build is created.
        makeDeployDir();
        createPackages();
        createBuilds();        
        
        copyResources();        
        
        _logger.info("Done Building");
    }
    
    public void createPackages()
    {
        for (Package pkg: packages)
        { 
            pkg.create();
        }
    }
    
    public void createBuilds()
    {
        for (Build build: builds)
        {
            build.create();
        }
    }
    
    public void copyResources()
    {
        _logger.info("Copy resources...");
        
        for (Resource r: resources)
        {          
            String src = jsbDir + File.separator + r.src;
            // Destination name candidates in order dest, src, empty string; e.g. jsbDir "app", src
            // "img/a.png" and no dest copy app/img/a.png to deployDir/img/a.png on a '/' system.
            String dest = deployDir + File.separator + ObjectUtil.notNull(new String[]{r.dest, r.src, ""});
            
            _logger.debug("  + {} -> {}", r.src, dest);
            
            FileUtil.copy(new File(src), new File(dest));
        }        
    }
    
    /**
     * Compresses only when nocompress is false and compress is true, so nocompress, as set by
     * setNoCompress, overrides a target's own compress flag. The compressed text replaces the
     * buffer through setContent.
     */
    public void compressTarget(Target target)
    {
        if (target.nocompress == false)
        {   
            if(target.compress)
            {
                String content = target.getContent();
                _logger.info("  * Compress and obfuscate {}...", target.target);
                YuiJavascriptCompressor compressor = new YuiJavascriptCompressor();
                String compressed = compressor.compress(content);
                target.setContent(compressed);
            }
        }
    }
    
    /**
     * Returns nothing; it logs at info level a comment header and, for each build, a script tag
     * per file of each package the build lists, with src "../../" plus the file's path and name.
     * Ids without a matching package are skipped but still followed by a blank line.
     */
    public void getSourceFiles()
    {
        _logger.info("<!--");
        _logger.info("    Source files");
        _logger.info("-->");
        _logger.info("");
                
        for (Build b: builds)
        {         
            _logger.info(StringUtil.formatString("<!-- build: %s -->", b.name));
            
            for(String pkgId: b.packages)
            {
                Package p = getPackageById(pkgId);
                if (p != null)
                {
                    _logger.info(StringUtil.formatString("<!-- package: %s -->", p.name));
                    
                    for (Target.JsFile f: p.files)
                    {
                        _logger.info(StringUtil.formatString(
                            "<script type=\"text/javascript\"src=\"../../%s%s\"></script>", 
                            f.path,
                            f.name));
                    }
                    _logger.info("");
                }
                
                _logger.info("");
            }
        }        
    }
    
    /**
     * Same walk as getSourceFiles, but each tag points under "spec/".
     */
    public void getSpecFiles()
    {
        _logger.info("<!--");
        _logger.info("    Spec files");
        _logger.info("-->");
        _logger.info("");
        for (Build b: builds)
        {        
            _logger.info(StringUtil.formatString("<!-- build: %s -->", b.name));
            
            for(String pkgId: b.packages)
            {
                Package p = getPackageById(pkgId);
                if (p != null)
                {
                    _logger.info(StringUtil.formatString("<!-- package: %s -->", p.name));
                    
                    for (Target.JsFile f: p.files)
                    {     
                        _logger.info(StringUtil.formatString(
                            "<script type=\"text/javascript\"src=\"spec/%s%s\"></script>", 
                            f.path.replace("src/", ""),
                            f.name));
                    }
                    _logger.info("");
                }
                _logger.info("");
            }
        }
    }

    /**
     * use this to toggle compression 
     * @param nocompress
     */
    public void setNoCompress(boolean nocompress)
    {
        // Overwrites the flag on every build and package listed at call time, so call it after
        // parseTargets; items added later keep their own value.
        for (Build build: builds)
        {
            build.nocompress = nocompress;
        }
        
        for (Package p: packages)
        {
            p.nocompress = nocompress;
        }
    }
}
