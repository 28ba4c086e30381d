/*
 * Holds the page descriptor read from a JSON file: script and stylesheet resources, app cache
 * lists, bundled resource paths and per-platform sub-models keyed by name. Relative paths are
 * resolved against the directory of the JSON file, so the JSON path must be set before any
 * resolution. Loading sets that path, initialize attaches each resource to its owning model, and
 * loadMixin merges resources from a named base model into this one. Each platform sub-model is
 * then processed the same way. getOutputModel produces a stripped copy holding only the id and
 * output copies of the resources, ready for serialization.
 */
package com.sencha.tools.page;

import com.google.gson.annotations.SerializedName;
import com.sencha.cli.annotations.Doc;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

public class PageModel {

    private static final Logger _logger = SenchaLogManager.getLogger();

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fields Section

    public String name;

    /**
     * Copied unchanged into every output model built from this one.
     */
    public UUID id;

    /**
     * Resolved against the JSON file's directory by getPagePath, so it may be relative or
     * absolute.
     */
    public String indexHtmlPath;

    public String url;

    public String platform;

    public String archivePath;

    /**
     * Name of a base model to merge in: looked up first among the container's platforms, then as a
     * file beside this model's JSON file.
     */
    public String mixin;

    @SerializedName("package")
    public String packageName;

    /**
     * Order matters: applyMixin puts the base model's entries ahead of these, so inherited
     * resources come first.
     */
    public List<Resource> js = new ArrayList<Resource>();

    public List<Resource> css = new ArrayList<Resource>();

    public AppCacheManifest appCache = new AppCacheManifest();

    public List<String> resources = new ArrayList<String>();

    public List<String> extras = new ArrayList<String>();

    public List<String> ignore = new ArrayList<String>();

    /**
     * Each platform model receives this model's JSON path in initialize and is mixed in with this
     * model acting as its container.
     */
    public Map<String, PageModel> platforms = new HashMap<String, PageModel>();

    public Map<String, Object> buildOptions = new HashMap<String, Object>();

    /**
     * Stays null until the builder sets it just before embedding the model in the page.
     */
    public MicroloadMode mode = null;

    /**
     * Absolute path of the source JSON file; every relative resource path is resolved against its
     * parent directory.
     */
    private String _jsonPath;

    private List<PageModel> _requirements = new ArrayList<PageModel>();

    /**
     * Set after the first container-based mixin pass so a platform reached more than once is
     * merged only once.
     */
    private boolean _mixinProcessed;

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner Classes Section

    public static class AppCacheManifest extends BasePageModelElement {
        /**
         * Public lists are what toJsonPublicOnly serializes; getCachePaths returns the cache list
         * itself, not a copy.
         */
        public List<String> cache = new ArrayList<String>();
        public List<String> network = new ArrayList<String>();
        public List<String> fallback = new ArrayList<String>();

        protected String _canonicalPath;

        public List<String> getCachePaths(){
            return this.cache;
        }

        public String toJson(){
            return toJson(false);
        }
        public String toJson(boolean pretty){
            return JsonUtil.toJsonPublicOnly(this, pretty);
        }
    }

    /**
     * Public fields mirror the JSON entry, while private flags hold runtime state that is set
     * through fluent setters and is not serialized.
     */
    public static class Resource extends BasePageModelElement {

        /**
         * Either this or bootstrap being true makes isBootstrap report true.
         */
        @SerializedName("x-bootstrap")
        public Boolean xbootstrap;

        public Boolean bootstrap;

        public String path;

        public Boolean bundle;

        public Boolean remote;

        public Boolean requiresSdk;

        public UpdateMode update;

        public Boolean includeInBundle;

        public String theme;

        public String version;

        /**
         * limit this resource to specific platforms
         */
        public List<String> platform = new ArrayList<String>();

        /**
         * filter this resource out of specific platforms
         */
        public List<String> exclude = new ArrayList<String>();


        private boolean _isSdk;
        private boolean _isMicroloader;
        /**
         * Boxed so that null means "unset", in which case the type is inferred from the path's
         * extension.
         */
        private Boolean _isJavaScript;
        private Boolean _isCss;
        private boolean _isMarkupResource;
        private boolean _bundleResource;

        // the resolved/canonical path for this resource
        protected String _canonicalPath;

        public String getPath(){
            return this.path;
        }
        public void setPath(String newPath){
            this.path = newPath;
        }

        public Resource isCss(boolean enable){
            _isCss = enable;
            return this;
        }

        /**
         * An explicit flag wins; otherwise the suffix decides, so "app.css" counts as CSS and
         * "app.css?v=2" does not. The path must be non-null here.
         */
        public boolean isCss(){
            if (this._isCss != null){
                return this._isCss;
            }
            return this.path.endsWith(".css");
        }

        public Resource isJavascript(boolean enable){
            _isJavaScript = enable;
            return this;
        }

        public boolean isJavascript(){
            if (this._isJavaScript != null){
                return this._isJavaScript;
            }

            return this.path.endsWith(".js");
        }

        /**
         * indicates that this resource should be loaded as part of the page's markup, instead of within
         * the microloader and loaded with document.write().
         */
        public Resource isMarkupResource(boolean enable){
            this._isMarkupResource = enable;
            return this;
        }
        public boolean isMarkupResource(){
            return this._isMarkupResource;
        }

        public Resource isMicroloader(boolean enable){
            this._isMicroloader = enable;
            return this;
        }
        public boolean isMicroloader(){
            return this._isMicroloader;
        }


        public Resource includeInBundle(boolean enable){
            this.includeInBundle = enable;
            return this;
        }

        public boolean includeInBundle(){
            return this.includeInBundle != null && this.includeInBundle;
        }

        /**
         * An unset flag stays null when false is passed, so the JSON gets no false entry; passing
         * true, or false over an existing value, stores the value.
         */
        public Resource isBootstrap(boolean enable){
            if (enable || this.bootstrap != null){
                this.bootstrap = enable;
            }
            return this;
        }

        public boolean isBootstrap(){
            return (this.bootstrap != null && this.bootstrap ||
                    this.xbootstrap != null && this.xbootstrap);
        }

        /**
         * When remote is null, passing false leaves it null so isRemote keeps probing the file
         * system; any other call stores the value.
         */
        public Resource isRemote(boolean enable){
            if (enable || remote != null){
                this.remote = enable;
            } else if (!enable){
                remote = null;
            }
            return this;
        }

        /**
         * Without an explicit flag, a resource counts as remote when no file exists at its
         * canonical path; any failure also yields true.
         */
        public boolean isRemote(){
            try {
                if (this.remote != null) {
                    return this.remote;
                }
                return !new File(this.getCanonicalPath()).exists();
            }catch(Exception ex){
                if (_logger.isDebugEnabled()){
                    _logger.error(BasicException.stringify(ex));
                }
                return true;
            }
        }

        public Resource updateMode(UpdateMode mode){
            update = mode;
            return this;
        }

        public UpdateMode updateMode(){
            return update;
        }

        public Resource isSdk(boolean enable){
            _isSdk = enable;
            return this;
        }
        public boolean isSdk(){
            return this._isSdk;
        }

        public Resource isBundle(boolean enable){
            this._bundleResource = enable;
            return this;
        }
        public boolean isBundle(){
            // True when either the JSON "bundle" field or the runtime flag set by isBundle(true)
            // is set.
            return this.bundle != null && this.bundle || this._bundleResource;
        }

        public boolean requiresSdk(){
            return this.requiresSdk != null && this.requiresSdk;
        }

        /**
         * Copies only the fields output needs, with the bundle flag folded into the runtime flag
         * and the canonical path resolved now. The platform and exclude lists are shared with this
         * resource, not cloned.
         */
        public Resource getOutputResource(){
            Resource res = new Resource();

            res.setPageModel(this.getPageModel());
            res.path = this.path;
            res.update = this.update;
            res.theme = this.theme;
            res.platform = this.platform;
            res.exclude = this.exclude;
            res.remote = this.remote;
            res.version = this.version;
            res.isBundle(this.isBundle());
            res.setCanonicalPath(this.getCanonicalPath());
            res.isMarkupResource(this.isMarkupResource());
            res.isMicroloader(this.isMicroloader());

            return res;
        }

        public String toJson(){
            return toJson(false);
        }
        public String toJson(boolean pretty){
            return JsonUtil.toJsonPublicOnly(this, pretty);
        }

        /**
         * Resolves lazily through the owning model and caches the result. Without a model the
         * cache is returned as is (possibly null); on failure it falls back to the raw path.
         */
        @Override
        public String getCanonicalPath(){
            try {
                if (StringUtil.isNullOrEmpty(this._canonicalPath)
                        && getPageModel() != null) {
                    this._canonicalPath = getPageModel().getCanonicalResourcePath(getPath());
                }
            } catch(Exception ex){
                if (_logger.isDebugEnabled()){
                    _logger.error(BasicException.stringify(ex));
                }
                _canonicalPath = this.path;
            }
            return this._canonicalPath;
        }
        public void setCanonicalPath(String path){
            this._canonicalPath = path;
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods Section

    public void setJsonPath(String path){
        this._jsonPath = path;
    }

    public String getJsonPath(){
        return this._jsonPath;
    }

    /**
     * Parent of the canonical JSON file, e.g. "/app/app.json" gives "/app".
     */
    public String getJsonDirectory(){
        return PathUtil.getCanonicalFile(getJsonPath()).getParent();
    }

    public String getPagePath(){
        return getCanonicalResourcePath(this.indexHtmlPath);
    }

    /**
     * Directory holding the resolved index page, used as the base for
     * getCanonicalPageResourcePath.
     */
    public String getPageDirectory(){
        return PathUtil.getCanonicalPath(new File(getPagePath()).getParentFile());
    }

    public void addRequirement(PageModel req){
        _requirements.add(req);
    }

    /**
     * Null arguments are dropped by notNull before adding.
     */
    public void addRequirements(PageModel...reqs){
        _requirements.addAll(CollectionUtil
                .<PageModel>wrap(reqs)
                .notNull());
    }

    public void addRequirements(Collection<PageModel> reqs){
        this._requirements.addAll(CollectionUtil
                .<PageModel>wrap(reqs)
                .notNull());

    }

    /**
     * Returns the live list, so callers' changes affect this model.
     */
    public List<PageModel> getRequirements(){
        return this._requirements;
    }

    public String getCanonicalResourcePath(String path){
        return getModelCanonicalPath(path, this.getJsonDirectory());
    }

    /**
     * Same as getCanonicalResourcePath but relative to the index page's directory instead of the
     * JSON file's.
     */
    public String getCanonicalPageResourcePath(String path){
        return getModelCanonicalPath(path, this.getPageDirectory());
    }

    /**
     * Absolute inputs are only canonicalized; relative ones are joined to basedir, e.g.
     * "resources/app.css" with "/app" gives "/app/resources/app.css".
     */
    private String getModelCanonicalPath(String subPath, String basedir){
        // first, make sure we're dealing with a path that can be resolved
        subPath = PathUtil.normalizePathCharacters(subPath);

        // if we're already absolute, then we are already a canonical path
        if (PathUtil.isAbsolute(subPath)){
            return PathUtil.getCanonicalPath(subPath);
        }

        // appending a relative path to some absolute path is annoying, but here we go :)
        return PathUtil.getCanonicalPath(new File(basedir, subPath));
    }

    /**
     * Returns a list of paths that need to be bundled and deployed with the page's content.
     */
    public List<String> getResources(){
        // Joins resources and extras into a new list and resolves each entry against the JSON
        // directory, leaving both fields unchanged.
        return CollectionUtil.copy(this.resources)
                             .append(extras)
                             .transform(new CollectionUtil.Func<String, String>() {
                                 @Override
                                 public String map(String i) {
                                     return getCanonicalResourcePath(i);
                                 }
                             });

    }

    /**
     * attaches this PageModel to its resources and app cache, and passes the json path on to the platform models
     */
    public void initialize(){
        final CollectionUtil.Func<String, String> canonicalPathTransformFunc = new CollectionUtil.Func<String, String>() {
            @Override
            public String map(String i) {
                return getCanonicalResourcePath(i);
            }
        };

        // Only attaches elements that have no model yet, so resources inherited from a mixin keep
        // their original model and resolve against its directory.
        CollectionUtil.Action<BasePageModelElement> modelSetter =
            new CollectionUtil.Action<BasePageModelElement>() {
                @Override
                public void process(BasePageModelElement input) {
                    if (input.getPageModel() == null) {
                        input.setPageModel(PageModel.this);
                        // For resources, this call resolves and caches the canonical path now,
                        // while the owning model is known.
                        String cpath = input.getCanonicalPath();
                    }
                }
            };

        CollectionUtil.apply(js, modelSetter);
        CollectionUtil.apply(css, modelSetter);
        if (appCache!=null){
            modelSetter.process(appCache);
        }

        // Platform models have no JSON file of their own, so they resolve paths and file mixins
        // against the parent's file.
        for (PageModel pform : platforms.values()) {
            pform.setJsonPath(this.getJsonPath());
        }
    }

    /**
     * Used for models loaded from a mixin file: no container, so the mixin name can only resolve
     * to a file, and the processed flag is not set.
     */
    public void loadMixin(Configuration config){
        applyMixin(this, null, config);
    }

    /**
     * initialize must run first so resources are attached to this model before inherited ones are
     * prepended.
     */
    public void loadMixin(PageModel container, Configuration config){
        // first make sure we're in a known state
        initialize();
        if (!_mixinProcessed){
            applyMixin(this, container, config);
            _mixinProcessed = true;
        }
    }

    /**
     * Builds a fresh model holding only the id and output copies of js and css, with the other
     * collections nulled so they stay out of the JSON.
     */
    public PageModel getOutputModel(){
        final PageModel output = new PageModel();
        CollectionUtil.Func<Resource, Resource> outputXform = new CollectionUtil.Func<Resource, Resource>() {
            @Override
            public Resource map(Resource i) {
                Resource res = i.getOutputResource();
                // doing this to make the Json pretty and not contain empty arrays
                if (res.platform != null && res.platform.isEmpty()){
                    res.platform = null;
                }
                if (res.exclude != null && res.exclude.isEmpty()){
                    res.exclude=null;
                }
                return res;
            }
        };

        output.id = this.id;
        output.js = CollectionUtil.transform(this.js, outputXform);
        output.css = CollectionUtil.transform(this.css, outputXform);

        output.ignore = null;
        output.extras = null;
        output.resources = null;
        output.buildOptions = null;
        output.platforms = null;
        output.appCache = null;
        output.mixin = null;
        output.archivePath = null;

        output.indexHtmlPath = null;
        output.name = null;

        return output;
    }

    public Resource createResource(){
        return new Resource();
    }

    public String toJson(){
        return toJson(false);
    }
    public String toJson(boolean pretty){
        return JsonUtil.toJsonPublicOnly(this, pretty);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Class Methods Section

    public static PageModel loadModelFromFile(File jsonFile, Configuration config){
        // The JSON path is set right after parsing, because every later path resolution and mixin
        // lookup depends on it.
        PageModel model = JsonUtil.loadJson(jsonFile, PageModel.class, config);
        model.setJsonPath(PathUtil.getCanonicalPath(jsonFile));

        return model;
    }

    public static void applyMixin(PageModel target, PageModel container, Configuration config){
        // TODO - handle circular references!!!
        PageModel base = null;
        String mixName = target.mixin;
        // Without a container, the lookup map is empty, so only a file can supply the mixin.
        Map<String, PageModel> platforms = (container != null ? container.platforms : new HashMap<String, PageModel>());

        if (!StringUtil.isNullOrEmpty(mixName)) {
            // A sibling platform is mixed in first, so its own inherited resources are already in
            // place before they are copied.
            if (platforms.containsKey(mixName)) {
                base = platforms.get(mixName);
                base.loadMixin(container, config);
            } else {
                // lookup JSON in 'target.getJsonPath()'
                File jsonFile = new File(target.getJsonDirectory(), mixName);
                // A missing file leaves base null, which is logged below and skips the merge.
                if (jsonFile.exists()) {
                    base = PageModel.loadModelFromFile(jsonFile, config);
                    base.loadMixin(config);
                }
            }

            if (base == null){
                _logger.error("Failed to locate JSON mixin {}, referenced in file {}",
                        mixName, target.getJsonPath());
            } else {
                // Base resources come first, e.g. base js [a, b] and target js [c] give [a, b, c].
                target.js = CollectionUtil.copy(base.js).append(target.js);
                target.css = CollectionUtil.copy(base.css).append(target.css);

                // Platforms already defined on the target win over same-named base platforms.
                for (String name : base.platforms.keySet()) {
                    if (!target.platforms.containsKey(name)) {
                        target.platforms.put(name, base.platforms.get(name));
                    }
                }
            }
        }

        // Runs even when there is no mixin, so every platform, inherited ones included, is merged
        // using the target as container.
        for (PageModel platform : target.platforms.values()) {
            platform.loadMixin(target, config);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Inner Class Section

    static public enum UpdateMode {
        /**
         * Passed with each local resource to DeltaGenerator when delta files are built.
         */
        Delta,
        Full,
    }

    public static enum MicroloadMode {
        @Doc("indicates json resources should be loaded in 'development' mode")
        Development,
        @Doc("indicates json resources should be loaded in 'testing' mode")
        Testing,
        @Doc("indicates json resources should be loaded in 'production' mode")
        Production
    }

    public static class BasePageModelElement {

        public void setPageModel(PageModel model){
            setPageModel(model, false);
        }
        /**
         * The first model assigned wins unless force is true, so later calls cannot move an
         * element to another model.
         */
        public void setPageModel(PageModel model, boolean force){
            if (_pageModel == null || force) {
                _pageModel = model;
            }
        }

        public PageModel getPageModel(){
            return _pageModel;
        }

        /**
         * Elements without a file of their own report null; Resource overrides this.
         */
        public String getCanonicalPath(){
            return null;
        }

        /**
         * Transient so serialization skips the back reference from the element to its owning
         * model.
         */
        private transient PageModel _pageModel;
    }
}
