/*
 * Turns the page model held by a PageModelLoader into build output: a filtered, renamed output
 * model plus the JSON, markup, deltas, app cache and copied files derived from it.
 * buildRawOutputPageModel computes the output model once and caches it. The JS framework and
 * bundle names must therefore be set before its first call, and later file-level steps change the
 * cached resources in place. buildFileDeltas fills in versions, and copyResourcesToOutputDirectory
 * rewrites paths, so the order of these calls shows in what buildOutputPageModel,
 * generateMarkupTags and buildBootstrapJson later produce. Markup generation goes through the
 * loader's directive processor.
 */
package com.sencha.tools.page;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compressors.Compressor;
import com.sencha.tools.compressors.yui.YuiCssCompressor;
import com.sencha.tools.compressors.yui.YuiJavascriptCompressor;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class PageModelBuilder extends BasePageModelProcessor {

    private static final Logger _logger = SenchaLogManager.getLogger();

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fields Section

    private PageModelLoader _pageLoader;
    private PageModel _outputModel;
    private String _jsFrameworkName;
    private String _jsBundleName;
    private String _cssBundleName;

    /**
     * Decides which input resources reach the output model; SDK scripts survive only in split
     * mode, where they are loaded as a separate file.
     */
    private CollectionUtil.Filter<PageModel.Resource> _outputResourceFilter = new CollectionUtil.Filter<PageModel.Resource>() {
        @Override
        public boolean test(PageModel.Resource input) {
            // bootstrap, microloader and bundled-in resources are left out, as is
            // sdk javascript unless running in split mode
            if (input.isBootstrap() ||
                input.isMicroloader() ||
                input.includeInBundle()
            ){
                return false;
            }
            if (input.isJavascript() && input.isSdk() && !isSplitMode()) {
                return false;
            }
            return true;
        }
    };

    private CollectionUtil.Func<PageModel.Resource, PageModel.Resource> _outputResourceFormatter = new CollectionUtil.Func<PageModel.Resource, PageModel.Resource>() {
        @Override
        public PageModel.Resource map(PageModel.Resource i) {
            return i.getOutputResource();
        }
    };

    /**
     * Used only for the bootstrap model, which is built from the input model rather than the
     * cached output model.
     */
    private CollectionUtil.Filter<PageModel.Resource> _bootstrapResourceFilter = new CollectionUtil.Filter<PageModel.Resource>() {
        @Override
        public boolean test(PageModel.Resource input) {
            // markup resources and resources without a path get filtered
            if (input.isMarkupResource() ||
                StringUtil.isNullOrEmpty(input.path)
            ){
                return false;
            }
            return true;
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor Section

    public PageModelBuilder(PageModelLoader loader){
        // The base class gets the loader's build environment, and the getters below delegate to
        // the loader rather than storing copies.
        super(loader.getBuildEnvironment());
        _pageLoader = loader;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Property Section

    public String getJsFrameworkName() {
        return _jsFrameworkName;
    }

    public void setJsFrameworkName(String jsFrameworkName) {
        _jsFrameworkName = jsFrameworkName;
    }

    public String getJsBundleName() {
        return _jsBundleName;
    }

    public void setJsBundleName(String jsBundleName) {
        _jsBundleName = jsBundleName;
    }

    public String getCssBundleName() {
        return _cssBundleName;
    }

    public void setCssBundleName(String cssBundleName) {
        _cssBundleName = cssBundleName;
    }

    @Override
    public PageModel getPageModel() {
        return _pageLoader.getPageModel();
    }

    @Override
    public BuildEnvironment getBuildEnvironment(){
        return _pageLoader.getBuildEnvironment();
    }

    public PageModelLoader.PageMode getPageMode(){
        return _pageLoader.getPageMode();
    }

    public boolean isSplitMode(){
        return _pageLoader.isSplitMode();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods Section

    /**
     * writes the output model, without markup resources, as json to the given file.
     */
    public void buildBootstrapJson(String jsonFileName){
        _logger.debug("building bootstrap json file to {}", jsonFileName);

        // Built from the cached raw model, so versions and paths written by earlier delta or copy
        // steps appear here.
        PageModel output = buildOutputPageModel().getOutputModel();

        CollectionUtil.Filter<PageModel.Resource> bootstrapFilter = new CollectionUtil.Filter<PageModel.Resource>() {
            @Override
            public boolean test(PageModel.Resource input) {
                return !input.isMarkupResource();
            }
        };

        output.js = CollectionUtil.filter(output.js, bootstrapFilter);
        output.css = CollectionUtil.filter(output.css, bootstrapFilter);

        // Uses JsonUtil.toJson rather than the public-only variant used by PageModel.toJson.
        FileUtil.writeFile(jsonFileName, JsonUtil.toJson(output));
    }

    public void buildFileDeltas(String archiveFolderName, String deltaFolderName, String outputPath){

        // Each local resource is handed to the generator with its relative path and update mode,
        // and the result becomes its version.
        DeltaGenerator generator = new DeltaGenerator(archiveFolderName, deltaFolderName);
        PageModel model = buildRawOutputPageModel();
        List<PageModel.Resource> resources = CollectionUtil.copy(model.js).append(model.css);

        // FIXME - probably need to re-do this so that canonical, absolute paths are managed separately from the resource path, so that content generation doesn't operate on a Resource instance and assume the path is local

        for (PageModel.Resource r : resources) {
            if (!r.isRemote()) {
                // Writes into the cached output model, so later bootstrap JSON or markup built
                // from it carries these versions.
                r.version = generator.generateDelta(outputPath, r.path, r.update);
            }
        }
    }

    public void buildCacheManifest(String cacheManifestFileName){
        PageModel model = this.getPageModel();
        AppCacheGenerator generator = new AppCacheGenerator();

        // Works from the loader's input model, not the filtered output model.
        generator.generateAppCache(model, cacheManifestFileName);
    }

    public String buildOutputMarkup(String markup, PageModelLoader.PageMode mode){
        StringBuilderWriter writer = new StringBuilderWriter();
        String outputMarkup = null;
        if (mode == PageModelLoader.PageMode.MICROLOADER){
            // The body pattern excludes '<', so only a microloader script node with no '<' inside
            // its body is matched.
            Pattern scriptNode = RegexUtil.getInstance()
                    .get("<script id=\"microloader\"([^<]+)</script>");

            // before final output, we need to manually replace the microloader script node
            _pageLoader.getDirectiveProcessor().writeOutputContent(writer);
            String indexMarkup = writer.getBuilder().toString();
            Matcher matcher = scriptNode.matcher(indexMarkup);

            // If no such node exists, outputMarkup stays null and null is returned.
            if (matcher.find()){
                String target = matcher.group(0);
                String replacement = markup;

                _logger.debug("Replacing {} with {}", target, replacement);

                outputMarkup = StringUtil.replace(indexMarkup, target, replacement);
            }
        } else {
            // In other modes, the supplied markup itself is run through the directive processor
            // instead of being spliced into the page.
            _pageLoader.getDirectiveProcessor()
                .writeOutputContent(new StringBuilder(markup), writer);

            outputMarkup = writer.getBuilder().toString();
        }

        return outputMarkup;
    }

    /**
     * generates link tags for the output css and script tags for the output js resources
     */
    public String generateMarkupTags(){
        StringBuilder buff = new StringBuilder();

        PageModel outputJson = buildOutputPageModel();

        // Stylesheet links are written before script tags, one per line, using the output model's
        // paths.
        for (PageModel.Resource res : outputJson.css){
            buff.append(StringUtil.formatString("<link rel=\"stylesheet\" href=\"%s\"/>", res.path))
                        .append(StringUtil.NewLine);
        }

        for (PageModel.Resource res : outputJson.js){
            buff.append(StringUtil.formatString("<script type=\"text/javascript\" src=\"%s\"></script>", res.path))
                    .append(StringUtil.NewLine);
        }

        return buff.toString();
    }

    /**
     *
     * @param microloaderPath - the fully resolved path to the microloader.js file
     * @param outputModel - the json to bootstrap the application
     * @return the JavaScript to embed in the page
     */
    public String generateMarkupMicroloadContent(String microloaderPath, PageModel outputModel, PageModel.MicroloadMode mode){
        StringBuilder buff = new StringBuilder();
        String microloaderContent = FileUtil.readFile(microloaderPath);

        // Changes the caller's model, so the mode is serialized into the embedded JSON.
        outputModel.mode = mode;
        buff.append("<script type=\"text/javascript\">").append(StringUtil.NewLine);
        // The inlined file is an expression that is called with the output model.
        buff.append(microloaderContent).append("(").append(outputModel.toJson()).append(");");
        buff.append("</script>");

        return buff.toString();
    }

    public PageModel buildRawOutputPageModel(){
        // Computed once per builder; later changes to bundle names or to the loader's model are
        // not reflected after the first call.
        if (_outputModel == null) {
            _logger.debug("building output PageModel");

            PageModel outputModel = new PageModel();
            PageModel inputModel = this.getPageModel();
            List<PageModel.Resource> inJs = inputModel.js;
            List<PageModel.Resource> inCss = inputModel.css;
            List<PageModel.Resource> outJs, outCss;

            outJs = CollectionUtil.<PageModel.Resource>wrap(inJs)
                                    .filter(_outputResourceFilter)
                                    .transform(_outputResourceFormatter);
            outCss = CollectionUtil.<PageModel.Resource>wrap(inCss)
                                    .filter(_outputResourceFilter)
                                    .transform(_outputResourceFormatter);

            outputModel.id = inputModel.id;
            outputModel.js = outJs;
            outputModel.css = outCss;
            // Platform models are shared by reference with the input model, not copied.
            outputModel.platforms.putAll(inputModel.platforms);

            updateResources(getJsFrameworkName(), getJsBundleName(), outJs);
            // CSS gets no SDK name, so updateResourcePath returns early for its SDK entry and only
            // the bundle entry is renamed.
            updateResources(null, getCssBundleName(), outCss);

            _outputModel = outputModel;
        }

        return _outputModel;
    }

    public PageModel buildOutputPageModel(){
        return buildRawOutputPageModel().getOutputModel();
    }

    private void updateResources(String sdkName, String bundleName, List<PageModel.Resource> resources){
        // now, update the filenames
        updateResourcePath(locateSdkEntry(resources), sdkName, resources, true);
        updateResourcePath(locateBundleEntry(resources), bundleName, resources, false);
    }

    private void updateResourcePath(PageModel.Resource res, String path, List<PageModel.Resource> collection, boolean isSdk){
        // An unset name leaves the list untouched, even when an entry exists.
        if (StringUtil.isNullOrEmpty(path)){
            return;
        }

        if (res == null){
            res = new PageModel.Resource();
            // Outside split mode, the new SDK resource is never added to the list, so setting its
            // path below changes nothing in the output.
            if (isSdk) {
                if (isSplitMode()) {
                    _logger.debug("creating new sdk resource : {}", path);
                    res.isSdk(true);
                    // The SDK script goes to the front so it loads before application scripts; a
                    // new bundle goes to the end.
                    collection.add(0, res);
                }
            }else{
                _logger.debug("creating new bundle resource : {}", path);
                res.isBundle(true);
                collection.add(res);
            }
        }

        res.path = path;
    }

    public PageModel buildBootstrapPageModel(final String pagePath){
        _logger.debug("Filtering output PageModel for bootstrapping");
        // Starts from the loader's input model rather than the cached output model, so the
        // framework and bundle renames are not applied here.
        PageModel output = this.getPageModel().getOutputModel();

        PageModel bootstrap = new PageModel();

        CollectionUtil.Func<PageModel.Resource, PageModel.Resource> pathConverter = new CollectionUtil.Func<PageModel.Resource, PageModel.Resource>() {
            @Override
            public PageModel.Resource map(PageModel.Resource i) {
                // Remote resources are passed through as the same instance; getOutputModel below
                // copies them.
                if (i.isRemote()){
                    return i;
                }
                PageModel.Resource out = i.getOutputResource();
                String relPath = PathUtil.getRelativePath(pagePath, i.getCanonicalPath());
                // The path is made relative to pagePath and given forward slashes, e.g.
                // "resources\app.css" becomes "resources/app.css".
                out.path = PathUtil.convertPathCharsToUnix(relPath);

                return out;
            }
        };

        bootstrap.id = output.id;
        bootstrap.js = CollectionUtil.filter(output.js, _bootstrapResourceFilter)
                                    .transform(pathConverter);
        bootstrap.css = CollectionUtil.filter(output.css, _bootstrapResourceFilter)
                                      .transform(pathConverter);

        // The final getOutputModel nulls empty platform and exclude lists and drops the other
        // collections.
        return bootstrap.getOutputModel();
    }


    public void copyResourcesToOutputDirectory(String outputPath){
        copyResourcesToOutputDirectory(outputPath, false);
    }

    public Collection<String> copyResourcesToOutputDirectory(String outputPath, boolean compress){
        PageModel model = buildRawOutputPageModel();

        // get a list of all the local resources
        List<PageModel.Resource> resources = CollectionUtil.copy(model.js).append(model.css);

        List<String> watchPaths = new ArrayList<String>();
        Compressor jscomp=null,  csscomp=null;

        if (compress){
            jscomp = new YuiJavascriptCompressor();
            csscomp = new YuiCssCompressor();
        }

        for (PageModel.Resource r : resources) {
            // just in case
            if (!r.isRemote()) {
                String fullPath = r.getCanonicalPath();

                // The returned list holds canonical source paths, e.g. for a caller watching the
                // sources for changes.
                watchPaths.add(fullPath);

                // The relative path, with special directory names removed, becomes the resource's
                // path and its location under outputPath.
                String subPath = PathUtil.removeSpecialDirNames(r.path);
                r.path = subPath;

                File destination = new File(outputPath, subPath);
                long lastModified = new File(fullPath).lastModified();
                // A missing destination counts as time 0, so it is always copied.
                long destLastModified = 0;
                if (destination.exists()) {
                    destLastModified = destination.lastModified();
                }

                // if the source file's last modified is more recent than the destination,
                // then ensure the output directory exists and copy from the source
                // to the destination.
                if (lastModified > destLastModified) {
                    _logger.info("copying {} to {}", fullPath, destination);
                    PathUtil.ensurePathExists(destination, false);

                    FileUtil.copy(new File(fullPath), destination);
                }

                // compress the copied file if requested
                if (compress) {
                    // Anything not ending in ".js" goes to the CSS compressor.
                    Compressor compressor = r.path.endsWith(".js") ? jscomp : csscomp;
                    if (compressor != null) {
                        _logger.info("compressing {}", destination);
                        String content = FileUtil.readFile(destination);
                        content = compressor.compress(content);

                        FileUtil.writeFile(destination, content);
                    }
                }
            }
        }

        return watchPaths;
    }


}
