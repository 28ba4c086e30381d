/*
 * Drives a page-based build from the environment's page model. It loads the model for a tag and
 * writes a master bundle file that requires each bundled JavaScript resource in order. It then
 * sets up a class path scope around that file and makes it the compiler's current scope. The
 * loader and builder are created from the model in the constructor. The path setters only store
 * values that buildBootstrapJson, buildFileDeltas and buildCacheManifest later hand to the
 * builder, so those paths must be set before the build methods run.
 */
package com.sencha.tools.page;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.ClassPathEntry;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.filters.TagFilter;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppBuilder {

    /**
     * Loader and builder stay null when the environment has no page model. In that case
     * getTempDirectory, setTempDirectory, load and the build methods fail with a
     * NullPointerException.
     */
    public AppBuilder(BuildEnvironment be) {
        
        _environment = be;
        _model = _environment.getPageModel();
        
        if (_model != null) {
            _loader = new PageModelLoader(_model, _environment);
            _builder = new PageModelBuilder(_loader);
        }
    }

    /**
     * @return the pageModel
     */
    public PageModel getPageModel() {
        return _model;
    }

    /**
     * @return the loader
     */
    public PageModelLoader getLoader() {
        return _loader;
    }

    /**
     * @return the pageBuilder
     */
    public PageModelBuilder getBuilder() {
        return _builder;
    }
    
    
    /**
     * @param tag the tag to set
     */
    public void setTagName(String tag) {
        this._tagName = tag;
    }

    /**
     * @return the tag
     */
    public String getTagName() {
        
        // Falls back lazily to the page model's name and caches it, so the model name is read at
        // most once; a later setTagName still replaces it.
        if(_tagName == null) {
            
            _tagName = getPageModel().name;
        }
        
        return _tagName;
    }
    
    /**
     * @return the jsonFilePath
     */
    public String getJsonFilePath() {
        return _jsonFilePath;
    }

    /**
     * @param jsonFilePath the jsonFilePath to set
     */
    public void setJsonFilePath(String jsonFilePath) {
        this._jsonFilePath = jsonFilePath;
    }

    /**
     * @return the pageFilePath
     */
    public String getPageFilePath() {
        return _pageFilePath;
    }

    /**
     * @param pageFilePath the pageFilePath to set
     */
    public void setPageFilePath(String pageFilePath) {
        this._pageFilePath = pageFilePath;
    }

    /**
     * @return the microLoaderPath
     */
    public String getMicroloaderPath() {
        return _microloaderPath;
    }

    /**
     * @param microLoaderPath the microLoaderPath to set
     */
    public void setMicroloaderPath(String microLoaderPath) {
        this._microloaderPath = microLoaderPath;
    }
    
    /**
     * @return the microloaderMode
     */
    public PageModel.MicroloadMode getMicroloaderMode() {
        return _microloaderMode;
    }

    /**
     * @param microloaderMode the microloaderMode to set
     */
    public void setMicroloaderMode(PageModel.MicroloadMode microloaderMode) {
        this._microloaderMode = microloaderMode;
    }

    /**
     * @return the bootPath
     */
    public String getBootPath() {
        return _bootPath;
    }

    /**
     * @param bootPath the bootPath to set
     */
    public void setBootPath(String bootPath) {
        this._bootPath = bootPath;
    }
    

    /**
     * @return the deltaArchivePath
     */
    public String getDeltaArchivePath() {
        return _deltaArchivePath;
    }

    /**
     * @param deltaArchivePath the deltaArchivePath to set
     */
    public void setDeltaArchivePath(String deltaArchivePath) {
        this._deltaArchivePath = deltaArchivePath;
    }

    /**
     * @return the deltaOutputPath
     */
    public String getDeltaOutputPath() {
        return _deltaOutputPath;
    }

    /**
     * @param deltaOutputPath the deltaOutputPath to set
     */
    public void setDeltaOutputPath(String deltaOutputPath) {
        this._deltaOutputPath = deltaOutputPath;
    }
    
        /**
     * @return the cacheManifestPath
     */
    public String getCacheManifestPath() {
        return _cacheManifestPath;
    }

    /**
     * @param cacheManifestPath the cacheManifestPath to set
     */
    public void setCacheManifestPath(String cacheManifestPath) {
        this._cacheManifestPath = cacheManifestPath;
    }

    public void setTempDirectory(File dir) {
        getLoader().setTempDirectory(dir);
    }
    
    public File getTempDirectory() {
        return getLoader().getTempDirectory();
    }
    
    public BuildEnvironment getBuildEnvironment() {
        return _environment;
    }
    
    /**
     * The temp directory must be set first, because the page scope and the master bundle are both
     * placed there. The loader gets the tag and loads before anything else, since the resources
     * iterated below come from its page model.
     */
    public void load(CompilerContext context) {

        context.getCurrentScope();
                
        PageModelLoader loader = getLoader();
        String tag = getTagName();
        
        loader.setTagName(tag);
        loader.load();

        
        File scopeDir = getTempDirectory();
        List<ClassPathScope.ExternalReferenceSpec> specs = new ArrayList<ClassPathScope.ExternalReferenceSpec>();
        PageModel model = loader.getPageModel();
        String refName = "@core";
        
        // Master bundle content is a @tag line followed by one @require line per bundled resource,
        // in the model's order.
        StringBuilder buff = new StringBuilder();
        buff.append("// @tag ").append(tag).append(StringUtil.NewLine);
        
        ClassPathScope pageScope = context.createClassPathScope(scopeDir.getAbsolutePath());

        ClassPathEntry cpe = pageScope.getPathEntry(scopeDir.getAbsolutePath());
        
        for (PageModel.Resource res : model.js) {
            // Resources that are neither included in the bundle nor bundles themselves are skipped
            // entirely, getting no spec and no @require line.
            if (!(res.includeInBundle() || res.isBundle())) {
                continue;
                
            }
            ClassPathScope.ExternalReferenceSpec spec = new ClassPathScope.ExternalReferenceSpec();

            spec.srcName = res.getCanonicalPath();
            spec.refName = refName;
            spec.isFile = true;
            // Always false here, since isFile was just set to true.
            spec.allowNoMatchingFiles = !spec.isFile;
            specs.add(spec);

            // Chains the references. With bundled resources a.js then b.js, a.js refers to @core
            // and b.js refers to a.js's canonical path, so each spec points at its predecessor.
            refName = spec.srcName;
            buff.append("// @require ").append(res.getCanonicalPath()).append(StringUtil.NewLine);
            cpe.getSourceFile(res.getCanonicalPath(), true);
            
            
        }
        // For tag app the file is app-master-bundle.js in the temp directory.
        String masterBundleName = StringUtil.formatString("%s-master-bundle.js", tag);
        File masterBundleFile = new File(scopeDir, masterBundleName);
        String masterContent = buff.toString();
        // Written only when missing or when its content differs, so an unchanged file keeps its
        // contents and modification time.
        if( masterBundleFile.exists()) {
            String currentContent = FileUtil.readFile(masterBundleFile);
            if( !currentContent.equals(masterContent) ) {
                FileUtil.writeFile(masterBundleFile, masterContent);
            }
        }
        else {
            FileUtil.writeFile(masterBundleFile, masterContent);
        }
        pageScope.addTagDuringLoad(tag);
        pageScope.addExternalReference(specs.toArray(new ClassPathScope.ExternalReferenceSpec[specs.size()]));
        // The master bundle is fetched through the path entry only after its file is written and
        // the external references are added; its scope is then invalidated.
        SourceFile sf = cpe.getSourceFile(PathUtil.getCanonicalPath(masterBundleFile), true);
        ClassPathScope sfScope = sf.getScope();        
        sfScope.invalidate();
        // Everything is excluded first, then an inclusive TagFilter for the tag is passed to
        // enableTransitiveDependencies, so selection is driven by the tag the master bundle
        // declares.
        pageScope.excludeAll();
        Filter<SourceFile> filter = new TagFilter(tag);
        filter.setInclusive(true);
        pageScope.enableTransitiveDependencies(filter);
        
 
                
        // Registers a save set under the tag name and leaves the page scope as the context's
        // current scope.
        context.addSaveSet(tag);
        
        context.setCurrentScope(pageScope);
    }

    
    /**
     * Each build method passes the path stored earlier; a path that was never set is passed as
     * null.
     */
    public void buildBootstrapJson() {
        getBuilder().buildBootstrapJson(getJsonFilePath());
    }
    
    public void buildFileDeltas(String outputPath) {
        getBuilder().buildFileDeltas(getDeltaArchivePath(), getDeltaOutputPath(), outputPath);
    }
    
    public void buildCacheManifest() {
        getBuilder().buildCacheManifest(getCacheManifestPath());
    }

    private BuildEnvironment _environment;
    
    private PageModel _model;
    private PageModelLoader _loader;
    private PageModelBuilder _builder;

    private String _tagName;
    private String _jsonFilePath;
    private String _pageFilePath;
    private String _microloaderPath;
    private String _bootPath;
    private PageModel.MicroloadMode _microloaderMode;
    private String _deltaArchivePath;
    private String _deltaOutputPath;
    private String _cacheManifestPath;
    
}
