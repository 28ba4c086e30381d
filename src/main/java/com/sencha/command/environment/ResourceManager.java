/*
 * Maps files under a set of source directories to paths under one destination directory, and
 * copies the ones that changed. Source directories are added one at a time, or replaced wholesale
 * from a build environment. setDestination must be called before getResourceMap or mergeResources,
 * because every target path is joined onto the destination. Each file is filtered by the
 * manager-wide globs plus the globs of its own source directory. getResourceMap also records each
 * source file it lists in a watch set, which keeps growing across calls.
 */
package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.FilterChain;
import com.sencha.util.filters.RegexFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class ResourceManager {

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * One source directory, with an optional prefix subfolder under the destination, include and
     * exclude globs, and a flag for JSON model resources.
     */
    public static class ResourcePathSpec {
        private String _inputPath;
        private String _prefix;
        private List<String> _excludes = new ArrayList<String>();
        private List<String> _includes = new ArrayList<String>();
        private boolean _isJsonResource = false;

        public ResourcePathSpec(String path) {
            this(path, null);
        }

        public ResourcePathSpec(String path, String prefix) {
            // Canonicalized so that PathUtil.getRelativePath in getResourceMap can compare it
            // against canonical file paths.
            _inputPath = PathUtil.getCanonicalPath(path);
            _prefix = prefix;
        }

        public String getInputPath() {
            return _inputPath;
        }

        public String getPrefix() {
            return _prefix;
        }

        public List<String> getIncludes() {
            return _includes;
        }

        public List<String> getExcludes() {
            return _excludes;
        }

        private List<String> normalizeFilters(List<String> filters) {
            return CollectionUtil.wrap(filters)
                    .transform(new CollectionUtil.Func<String, String>() {
                        public String map(String i) {
                            return RegexUtil.globToRegexText(PathUtil.join(getInputPath(), i));
                        }
                    });
        }

        public List<String> getRegexIncludes() {
            return normalizeFilters(getIncludes());
        }

        public List<String> getRegexExcludes() {
            return normalizeFilters(getExcludes());
        }

        public boolean hasExcludes() {
            return _excludes.size() > 0;
        }

        public boolean hasIncludes() {
            return _includes.size() > 0;
        }

        public void setPrefix(String prefix) {
            _prefix = prefix;
        }

        public boolean isJsonResource() {
            return _isJsonResource;
        }

        public void setIsJsonResource(boolean isjson) {
            _isJsonResource = isjson;
        }
    }

    private List<ResourcePathSpec> _paths = new ArrayList<ResourcePathSpec>();

    /**
     * The destination path
     */
    private String _dest;

    private List<String> _excludes = new ArrayList<String>();

    private List<String> _includes = new ArrayList<String>();

    /**
     * Collects every source file that any call to getResourceMap has listed. Nothing in this class
     * ever removes entries.
     */
    private Set<String> _watchResources = new HashSet<String>();

    public void addResourcePath(String path) {
        addResourcePath(new ResourcePathSpec(path));
    }

    public void addResourcePath(String path, String prefix) {
        addResourcePath(new ResourcePathSpec(path, prefix));
    }

    public void addResourcePath(ResourcePathSpec spec) {
        _paths.add(spec);
    }

    public void setDestination(String dest) {
        _dest = PathUtil.getCanonicalPath(dest);
    }

    /**
     * Splits the argument on commas, and each call appends to the list rather than replacing it.
     */
    public void addExcludes(String excludeGlob) {
        Collections.addAll(_excludes, StringUtil.split(excludeGlob, ","));
    }

    public void addIncludes(String includeGlob) {
        Collections.addAll(_includes, StringUtil.split(includeGlob, ","));
    }

    public boolean hasExcludes() {
        return _excludes.size() > 0;
    }

    public boolean hasIncludes() {
        return _includes.size() > 0;
    }

    private List<Filter> getFilters() {
        List<Filter> filters = new ArrayList<Filter>();
        if (hasIncludes()) {
            filters.add(new RegexFilter(_includes).setInclusive(true));
        }
        if (hasExcludes()) {
            filters.add(new RegexFilter(_excludes).setInclusive(false));
        }
        return filters;
    }

    private Filter getFilter(ResourcePathSpec spec) {
        // A fresh list is built for every spec: manager-wide filters first, then the spec's own
        // filters, so no spec's globs carry over to another spec.
        List<Filter> filters = new ArrayList<Filter>();
        filters.addAll(getFilters());

        if (spec.hasIncludes()) {
            filters.add(new RegexFilter(spec.getRegexIncludes()).setInclusive(true));
        }
        if (spec.hasExcludes()) {
            filters.add(new RegexFilter(spec.getRegexExcludes()).setInclusive(false));
        }
        
        return new FilterChain(filters).setInclusive(true);
    }

    /**
     * Keys are destination paths and values are source paths. When two specs produce the same
     * destination, the later spec in _paths wins. Example: destination /out, prefix "font", file
     * /p/font/res/a.css under /p/font/res maps to /out/font/a.css.
     */
    public Map<String, String> getResourceMap() {
        Map<String, String> pathMap = new HashMap<String, String>();
        for (ResourcePathSpec spec : _paths) {
            String src = spec.getInputPath();
            String prefix = spec.getPrefix();

            String dest = _dest;
            if (!StringUtil.isNullOrEmpty(prefix)) {
                dest = PathUtil.join(dest, prefix);
            }

            Filter filter = getFilter(spec);
            List<File> files = FileUtil.getAllFiles(src, Filter.getFileNameFilter(filter));

            for (File file : files) {
                String absPath = PathUtil.getCanonicalPath(file);
                String subPath = PathUtil.getRelativePath(src, absPath);
                
                if (spec.isJsonResource()) {
                    // For JSON model resources, the relative path is passed through
                    // removeSpecialDirNames before it is joined onto the destination.
                    subPath = PathUtil.removeSpecialDirNames(subPath);
                    _logger.trace("copying model resource {} to {}", absPath, new File(dest, subPath));                    
                }                
                
                String newDest = PathUtil.join(dest, subPath);
                pathMap.put(newDest, absPath);

                _watchResources.add(absPath);
            }
        }
        return pathMap;
    }

    /**
     * Copies a file when the target is missing, or when its modification time or its length
     * differs from the source. A source file that no longer exists is skipped.
     */
    public void mergeResources() {
        Map<String, String> pathMap = getResourceMap();
        int fileCount = 0;

        _logger.info("merging resources into {}", _dest);
        for (Map.Entry<String, String> paths : pathMap.entrySet()) {
            String dest = paths.getKey();
            String src = paths.getValue();

            File destFile = new File(dest);
            File srcFile = new File(src);

            if (srcFile.exists()) {
                if (!destFile.exists() || 
                        (srcFile.lastModified() != destFile.lastModified() ||
                                srcFile.length() != destFile.length())) {

                    _logger.debug("copying resource {} to {}", src, dest);

                    PathUtil.ensurePathExists(PathUtil.getCanonicalPath(destFile));
                    FileUtil.copy(srcFile, destFile);
                    // Copying the source modification time onto the target makes the two compare
                    // equal next time, so unchanged files are not copied again.
                    destFile.setLastModified(srcFile.lastModified());
                    fileCount++;

                }
            }
        }
        
         _logger.info("merged {} resources into {}", fileCount, _dest);
    }

    /**
     * Replaces every current path with the build environment's full list, which keeps that list's
     * order and therefore its override priority.
     */
    public void loadBuildEnvironment(BuildEnvironment be) {
        _paths.clear();
        _paths.addAll(be.getAllResourcePaths());
    }

    public void loadBuildEnvironmentModel(BuildEnvironment be) {
        _paths.clear();
        _paths.addAll(be.getResourcePathsFromModel());
    }

    public List<String> getPaths() {
        return CollectionUtil.wrap(_paths)
                .transform(new CollectionUtil.Func<ResourcePathSpec, String>() {
                    public String map(ResourcePathSpec i) {
                        return i.getInputPath();
                    }
                });
    }

    /**
     * Returns the live set, so it reflects every getResourceMap call made afterwards.
     */
    public Collection<String> getWatchPaths() {
        return _watchResources;
    }

}
