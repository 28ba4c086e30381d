package com.sencha.tools.page;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.MarkupProcessor;
import com.sencha.tools.compiler.sources.MarkupDirectiveProcessor;
import com.sencha.tools.compiler.sources.MarkupDirectiveProcessor.PageResource;
import com.sencha.tools.page.PageModel.Resource;
import com.sencha.util.CollectionUtil;
import com.sencha.util.CollectionUtil.Filter;
import com.sencha.util.CollectionUtil.Func;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * This class manages the preprocessing steps required on a page/config/app pair during the build process. The object
 * of this class is to gather a list of javascript and css files that will be consumed during the build. This includes
 * applying microloading or xcompile behaviors to work with markup level directives.
 */
public class PageModelLoader extends BasePageModelProcessor
{
    /** Discrete modes the loader processor can use, based on where the page resources were found */
    public static enum PageMode {
        /** Resources come only from markup tags in the page */
        XCOMPILE,
        /** Resources come only from the page json model */
        MICROLOADER,
        /** Resources come from both markup tags and the page json model, or from neither */
        MIXED
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Null until load() has run; set from which sources supplied resources.
     */
    private PageMode _mode;
    private MarkupDirectiveProcessor _processor = new MarkupDirectiveProcessor(true);
    /**
     * While this is false, a page whose mode resolves to MIXED makes mergeResources raise ExBuild.
     */
    private boolean _enableMixedMode = false;
    private boolean _splitMode = false;
    private String _pageTagName;
    private File _tempDirectory;

    public PageModelLoader(PageModel model, BuildEnvironment be) {
        super(be);
        _model = model;
        // The mixin is applied from the environment config before any resources are read from the
        // model.
        _model.loadMixin(_environment.getConfig());
    }

    /**
     * Methods for accepting and accessing the root markup tag name used to wrap markup content in app pages.
     */
    public void setTagName(String name)      { _pageTagName = name;        }
    public String getTagName()               { return _pageTagName;        }

    /**
     * Methods for accessing the directive processor used to read and parse markup comments in the index page.
     */
    public MarkupDirectiveProcessor getDirectiveProcessor() { return _processor; }

    /**
     * Returns the discovered pageMode for the model after loading.
     */
    public PageMode getPageMode() { return _mode; }

    /**
     * Returns true if the model is dealing with fragmented JS files being #included/required.
     */
    public boolean isSplitMode() { return _splitMode; }

    /**
     * Loads all page and package resources as applicable using a best-effort to find and order
     * everything that is required. Path resolution is also applied to local and remote resources.
     */
    public void load() {

        // loadMarkupTags parses the index page into _processor, so getStartingMarkup and
        // getEndingMarkup only return page content after load() has run.
        List<Resource> markupResources = loadMarkupTags();
        List<Resource> packageResources = loadPackageResources();
        List<Resource> jsonResources = loadModelResources();

        // The mode is chosen by which source (page json or markup tags) supplied resources.
        int jsonSize = jsonResources.size();
        int markupSize = markupResources.size();

        // The counts cover js and css together. For example, json 3 and markup 0 gives
        // MICROLOADER, json 0 and markup 2 gives XCOMPILE, and 0/0 or 3/2 gives MIXED.
        if (jsonSize > 0 && markupSize == 0)
            _mode = PageMode.MICROLOADER;
        else if (jsonSize == 0 && markupSize > 0)
            _mode = PageMode.XCOMPILE;
        else _mode = PageMode.MIXED;

        // js and css are merged separately but always with the same mode.
        _model.js = mergeJsResources(_mode, jsonResources, markupResources, packageResources);
        _model.css = mergeCssResources(_mode, jsonResources, markupResources, packageResources);
        _model.initialize();
        // Must follow the assignment of _model.js, because split detection scans that list.
        detectSplitMode();
    }

    /**
     * Looks for resources between the SDK entry and the bundle entry that are not included in the
     * bundle but require the SDK. This will cause the split-mode code to kick on.
     */
    private void detectSplitMode() {
        // True only when a resource lies strictly between the SDK entry and the bundle entry, is
        // kept out of the bundle and requires the SDK. If either entry is missing, or the bundle
        // comes before the SDK, the result is false.
        boolean splitMode = false;
        List<Resource> inJs = _model.js;
        Resource sdk = locateSdkEntry(inJs);
        Resource bundle = locateBundleEntry(inJs);

        if (sdk != null && bundle != null) {
            int sdkIndex = inJs.indexOf(sdk);
            int bundleIndex = inJs.indexOf(bundle);

            for (int x = sdkIndex + 1; x < bundleIndex; x++) {
                Resource res = inJs.get(x);
                if (!res.includeInBundle() && res.requiresSdk()) {
                    splitMode = true;
                    break;
                }
            }
        }
        _splitMode = splitMode;
    }

    /**
     * Returns the list of js and css resources listed in the pages json model.
     */
    private List<Resource> loadModelResources() {
        // The model is initialized before its lists are read. js entries come before css entries
        // in the result.
        _model.initialize();
        return CollectionUtil.<Resource>copy(_model.js).append(_model.css);
    }

    /**
     * Returns a file set of all of the resources in all of the spawned packages or profiles. This
     * function does not recurse, and is intentional. This should only collect the direct package
     * level resources without any sub-dependencies.
     */
    private List<Resource> loadPackageResources() {
        // Only each requirement's own js and css are collected; each requirement is initialized
        // before its lists are read.
        List<Resource> packageResources = new ArrayList<Resource>();
        for (PageModel dep : _model.getRequirements()) {
            dep.initialize();
            packageResources.addAll(CollectionUtil.<Resource>copy(dep.js).append(dep.css));
        }
        return packageResources;
    }

    /**
     * Makes sure the directory returned by getTempDirectory exists on disk.
     */
    protected File initTempDirectory() {
        File tmpDir = getTempDirectory();
        PathUtil.ensurePathExists(tmpDir, true);
        return tmpDir;
    }

    public void setTempDirectory(File dir) {
        _tempDirectory = dir;
    }

    /**
     * Created lazily. The temp file is deleted and recreated as a directory, which is marked for
     * deletion on exit. The returned path is a subdirectory named after the environment; that
     * subdirectory is created by initTempDirectory, not here.
     */
    public File getTempDirectory() {
        if (_tempDirectory == null) {
            File tmpDir = FileUtil.createTmpFile(".app-build-", "-tmp");
            FileUtil.delete(tmpDir);
            PathUtil.ensurePathExists(tmpDir, true);
            FileUtil.deleteOnExit(tmpDir);
            tmpDir = new File(tmpDir, _environment.getEnvironmentName());
            _tempDirectory = tmpDir;
        }
        return _tempDirectory;
    }

    /**
     * Fallback order is the model's indexHtmlPath, then the app.page.file config property, then
     * "index.html", so the result is never empty.
     */
    private String getIndexFile() {
        String indexFile = _model.indexHtmlPath;
        if (StringUtil.isNullOrEmpty(indexFile))
            indexFile = _environment.getConfigProperty("app.page.file");
        if (StringUtil.isNullOrEmpty(indexFile))
            indexFile = "index.html";
        return indexFile;
    }

    /**
     * Locates markup tag scripts and styles in the index file, and returns them as CSS/JS resources.
     */
    private List<Resource> loadMarkupTags() {

        String indexFile = getIndexFile();
        // A relative index path is taken relative to the directory of the page json.
        if (!StringUtil.isNullOrEmpty(indexFile) && !PathUtil.isAbsolute(indexFile)) {
            indexFile = PathUtil.join(_model.getJsonDirectory(), indexFile);
        }

        final String basePath = PathUtil.getCanonicalFile(indexFile).getParent();

        // An absolute path is returned unchanged. A relative path that exists under the index
        // directory is returned canonical. Any other path is returned as given and is later
        // treated as remote.
        Func<String, String> relPath = new Func<String, String>() {
            public String map(String i) {
                File file = new File(basePath, i);
                if (PathUtil.isAbsolute(i)) {
                    file = new File(i);
                } else if (new File(basePath, i).exists()) {
                    return PathUtil.getCanonicalPath(file);
                }
                return i;
            }
        };

        // Canonicalized before reading so that inputPath below is the index file's real parent
        // directory.
        indexFile = PathUtil.getCanonicalPath(indexFile);

        String indexContent = FileUtil.readFile(indexFile);
        _processor.parse(indexContent);

        String inputPath = PathUtil.getCanonicalFile(indexFile).getParentFile().getAbsolutePath();

        File tmpDir = initTempDirectory();
        // Resources are extracted relative to the index directory, and the temp directory and page
        // tag name are passed along with them.
        List<PageResource> resources = MarkupProcessor.extractResources(inputPath, _processor.getResources(),
                                                                        PathUtil.getCanonicalPath(tmpDir), getTagName());

        List<Resource> pageResources = new ArrayList<Resource>();

        for (PageResource r : resources) {
            String fullPath = relPath.map(r.path);
            // A path with no file on disk marks the resource as remote.
            File resFile = new File(fullPath);
            Resource res = _model.createResource();

            res.path = r.name;
            res.setCanonicalPath(fullPath);

            res.isMarkupResource(true)
                    .isBootstrap(r.isBootstrap)
                    .isMicroloader(r.isMicroload)
                    .isRemote(!resFile.exists())
                    .updateMode(null);

            res.setPageModel(_model);
            // Only local resources that are neither bootstrap nor microloader go into the bundle.
            res.includeInBundle(!res.isBootstrap() && !res.isMicroloader() && !res.isRemote());
            pageResources.add(res);
        }

        // Used to detect if the SDK bootstrap exists in the markup tags.
        detectSdkEntry(pageResources);

        return pageResources;
    }

    private List<Resource> mergeJsResources(PageMode mode, List<Resource> jsonResources, List<Resource> markupResources, List<Resource> packageResources) {
        Filter<Resource> jsFilter = new Filter<Resource>() {
            public boolean test(Resource input) {
                return input.isJavascript();
            }
        };

        return mergeResources(mode,
                CollectionUtil.filter(jsonResources, jsFilter),
                CollectionUtil.filter(markupResources, jsFilter),
                CollectionUtil.filter(packageResources, jsFilter));
    }

    private List<Resource> mergeCssResources(PageMode mode, List<Resource> jsonResources, List<Resource> markupResources, List<Resource> packageResources) {
        Filter<Resource> cssFilter = new Filter<Resource>() {
            public boolean test(Resource input) {
                return input.isCss();
            }
        };

        return mergeResources(mode,
                CollectionUtil.filter(jsonResources, cssFilter),
                CollectionUtil.filter(markupResources, cssFilter),
                CollectionUtil.filter(packageResources, cssFilter));
    }

    private List<Resource> mergeResources(PageMode mode, List<Resource> jsonResources, List<Resource> markupResources, List<Resource> packageResources) {
        List<Resource> merged;

        // NOTE: XCOMPILE: Here we can assume that the markup resources have been validated and that all resource
        // ordering is from the end-user. This should dictate where we inject our package JS files. By default
        // we can put this injection point where the SDK (or primary) js file is found.

        if (mode == PageMode.XCOMPILE)
        {
            // Package resources are placed right after the SDK entry in the markup order.
            merged = simpleMerge(markupResources, packageResources);
        }
        else if (mode == PageMode.MICROLOADER)
        {
            // Inject package entries into the json model
            merged = simpleMerge(jsonResources, packageResources);
        }
        else
        {
            if (!_enableMixedMode)
                throw new ExBuild("Mixed-Mode x-compile and microload markup is currently unsupported").raise();

            _logger.warn("Detected PageMode : {}", PageMode.MIXED);
            _logger.warn("This mode may produce inconsistent results on IE browsers");

            // json entries are first folded into the markup order; package resources are then
            // injected into that combined list.
            merged = markupMerge(markupResources, jsonResources);
            merged = simpleMerge(merged, packageResources);
        }

        return merged;
    }

    /**
     * Merges model list with package list, piggy-backing the dependency onto the end of an SDK entry
     * if detected, otherwise inserting it after the first entry of the list.
     */
    private List<Resource> simpleMerge(List<Resource> model, List<Resource> deps) {
        // deps go right after the SDK entry, or after the first entry when there is no SDK entry.
        // For example, [a, sdk, b] with [p, q] gives [a, sdk, p, q, b]. An empty model yields an
        // empty list, and deps are not added.
        List<Resource> merged = new ArrayList<Resource>();
        Resource sdk = locateSdkEntry(model);

        int insertPoint = model.indexOf(sdk);
        insertPoint = (insertPoint == -1)? 0 : insertPoint;

        for (int x = 0; x < model.size(); x++) {
            merged.add(model.get(x));
            if (x == insertPoint) {
                merged.addAll(deps);
            }
        }

        return merged;
    }

    /**
     * Inserts the json model entries not already present in the markup after the microloader
     * markup entry, and flags the markup entry matching the bundle.
     */
    private List<Resource> markupMerge(List<Resource> markupResources, List<Resource> jsonResources) {
        List<Resource> merged = new ArrayList<Resource>();
        Resource microLoad = locateMicroloadEntry(markupResources);
        int insertPoint = markupResources.indexOf(microLoad);
        // Without a microloader entry, the insert point is the json list size minus one, used as a
        // markup index. When the insert point is at or past the markup size, no json entries are
        // added. For example, markup [a, micro, b] and json [x] gives [a, micro, x, b].
        insertPoint = (insertPoint == -1)? jsonResources.size() - 1 : insertPoint + 1;

        // json entries whose canonical path already appears in the markup are skipped, so the same
        // file is not listed twice.
        Set<String> markupPaths = new HashSet<String>();
        markupPaths.addAll(CollectionUtil.<Resource>copy(markupResources)
                .transform(new Func<Resource, String>() {
                    public String map(Resource i) {
                        return i.getCanonicalPath();
                    }
                }));

        Resource bundle = locateBundleEntry(jsonResources);
        locateSdkEntry(jsonResources);

        for (int x = 0; x < markupResources.size(); x++) {
            if (x == insertPoint) {
                for (Resource m : jsonResources) {
                    if (!markupPaths.contains(m.getCanonicalPath()))
                        merged.add(m);
                }
            }

            Resource r = markupResources.get(x);
            // The markup entry whose canonical path matches the json bundle entry takes over the
            // bundle flag.
            if (bundle != null && r.getCanonicalPath().equals(bundle.getCanonicalPath()))
                r.bundle = true;
            merged.add(r);
        }

        return merged;
    }

    /**
     * Returns the starting markup read by the directive processor.
     */
    public String getStartingMarkup() {
        return _processor.getStartingMarkup();
    }

    /**
     * Returns the ending markup read by the directive processor.
     */
    public String getEndingMarkup() {
        return _processor.getEndingMarkup();
    }
}
