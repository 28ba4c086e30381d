/*
 * Resolves the packages an app or package depends on, extracts them into the workspace and loads a
 * PackageEnvironment for each one. Lookups use a catalog built by merging packages found by
 * scanning configured directories with the entries of a local repository. The usual path is
 * resolvePackageEnvironments, then resolvePackageModels, then extractPackages, then
 * loadPackageEnvironments. The workspace catalog, local repository and extract path are each
 * computed on first use from the chosen environment's config and then cached in fields.
 */
package com.sencha.command.environment;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.tools.pkg.PackageResolver;
import com.sencha.tools.pkg.RepositoryReader;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionedName;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

/**
 * The main class that resolves packages from the various locations.
 * This class is also responsible for loading the dependency graph 
 * and providing ways to access resolved packages
 */
public class WorkspaceRepository implements RepositoryReader {
    
    WorkspaceRepository(BuildEnvironment env) {
        // The candidates are passed in order from the app-or-package environment down to env
        // itself, and every config lookup in this class goes through the one that is kept.
        _environment = ObjectUtil.notNull(
            env.getAppOrPackageEnvironment(),
            env.getWorkspaceEnvironment(),
            env.getFrameworkEnvironment(),
            env
        );
    }
    public void setForcePackageExtract(boolean enable) {
        // When enabled, extractPackage(pkg, to, platform) replaces an existing target folder after
        // backing it up, instead of reusing that folder as it stands.
        _forcePackageExtract = enable;
    }
    public boolean getForcePackageExtract() {
        return _forcePackageExtract;
    }
    /**
     * The workspace catalog is searched before the merged catalog. An unknown name raises
     * ExNotFound naming the extract path and, only when framework.packages.dir is set, that
     * directory as well, e.g. "Package "foo" not found in ws/packages or ext/packages".
     */
    public Model.Package extractPackage(String name) {
        Model.Package pkg = getPackage(name);
        if(pkg == null) {
            Configuration config = _environment.getConfig();
            String dir = config.get(FRAMEWORK_PACKAGES_DIR, String.class);
            throw new ExNotFound(
                "Package \"{0}\" not found in {1}{2}", 
                name,
                getExtractPath(),
                (dir == null ? "" : " or " + dir)
            );
        }
        return extractPackage(pkg);
    }
    public Model.Package extractPackage(Model.Package pkg) {
        // extract
        String baseExtractPath = getExtractPath();
        String packageExtractPath = PathUtil.join(baseExtractPath, pkg.getName());
        // Only packages without an extract path are extracted, so packages found by scanning keep
        // the folder they were found in. The target is the workspace packages dir joined with the
        // package name, e.g. "ws/packages" and "foo" give "ws/packages/foo". The platform comes
        // from the cmd.platform property.
        if (StringUtil.isNullOrEmpty(pkg.getExtractPath())) {
            extractPackage(pkg, new File(packageExtractPath), _environment.getConfigProperty("cmd.platform"));
        }
        return pkg;
    }
    public Collection<Model.Package> extractPackages(Collection<Model.Package> packages) {
        // Packages are extracted in place, and the same collection is returned so the call can
        // feed straight into loadPackageEnvironments.
        for (Model.Package pkg : packages) {
            extractPackage(pkg);
        }
        return packages;
    }
    public Collection<PackageEnvironment> resolvePackageEnvironments(Model.AppOrPackage model) {
        return resolvePackageEnvironments(model, _environment.getInitialConfig());
    }
    public Collection<PackageEnvironment> resolvePackageEnvironments(String name, Collection<VersionedName> requires) {
        return resolvePackageEnvironments(name, requires, _environment.getInitialConfig());
    }
    public Collection<PackageEnvironment> resolvePackageEnvironments(Model.AppOrPackage model, Configuration initConfig) {
        // Extraction must come before loading, because loading opens each package's extract path.
        return loadPackageEnvironments(extractPackages(resolvePackageModels(model)), initConfig);
    }
    public Collection<PackageEnvironment> resolvePackageEnvironments(String name, Collection<VersionedName> requires, Configuration initConfig) {
        return loadPackageEnvironments(extractPackages(resolvePackageModels(name, requires)), initConfig);
    }
    public Collection<Model.Package> resolvePackageModels(Model.AppOrPackage model) {
        _logger.debug("Resolving packages for : {}", model.getName());
        // A resolver is built over a freshly merged catalog on every call. applyTransitivity runs
        // before getPackages is read.
        PackageResolver resolver = new PackageResolver(getCatalog());
        resolver.add(model);
        resolver.applyTransitivity();
        Collection<Model.Package> resolved = resolver.getPackages();
        // The guard skips the logging loop entirely when debug logging is off.
        if(_logger.isDebugEnabled()) {
            for(Model.Package p : resolved) {
                _logger.debug("Resolved : {}", p.getName());
            }
        }
        return resolved;
    }
    public Collection<Model.Package> resolvePackageModels(String name, Collection<VersionedName> requires) {
        _logger.debug("Resolving packages for : {}", name);
        // This works like the model overload, but the root is a bare name plus an explicit
        // requires list.
        PackageResolver resolver = new PackageResolver(getCatalog());
        resolver.add(name, requires);
        resolver.applyTransitivity();
        Collection<Model.Package> resolved = resolver.getPackages();
        if(_logger.isDebugEnabled()) {
            for(Model.Package p : resolved) {
                _logger.debug("Resolved : {}", p.getName());
            }
        }
        return resolved;
    }    
    private Collection<PackageEnvironment> loadPackageEnvironments(Collection<Model.Package> models, final Configuration initConfig) {
        // Every package is mapped with the same initConfig, so all resolved packages inherit the
        // same app settings.
        return CollectionUtil.wrap(models).transform(new CollectionUtil.Func<Model.Package, PackageEnvironment>() {
            public PackageEnvironment map(Model.Package i) {
                return loadPackageEnvironment(i, initConfig);
            }
        });
    }
    private PackageEnvironment loadPackageEnvironment(Model.Package model, Configuration initialConfig) {
        Configuration config = new Configuration();
        if(initialConfig != null) {
            // Only the keys in INHERITED_APP_PROPS that are present are copied, and a leading
            // "app." is renamed to "package.". Because the app keys come later in the array,
            // app.locale overwrites a package.locale copied earlier, e.g. package.locale=en
            // followed by app.locale=fr leaves package.locale=fr.
            for(String name : INHERITED_APP_PROPS) {
                if(initialConfig.has(name)) {
                    // package.framework, app.locale, etc
                    String newPropName = name.replaceAll("^app\\.", "package.");
                    // touch, neptune, etc
                    Object value = initialConfig.get(name);
                    if(_logger.isDebugEnabled()) {
                        _logger.debug("Setting secondary package prop: {} = {} (from {})", newPropName, value, name);                        
                    }
                    config.set(newPropName, value);
                }
            }
        }
        // Requires the extract path set by scanning or extraction; the loaded environment must be
        // a package environment, or mustGetPackageEnvironment fails.
        File pkgDir = new File(model.getExtractPath());
        BuildEnvironment env = _environment.load(pkgDir, config);
        PackageEnvironment pkgEnv = env.mustGetPackageEnvironment();
        pkgEnv.setPackageModel(model);
        return pkgEnv;
    }
    public PackageEnvironment getPackageEnvironment(String name) {
        return getPackageEnvironment(name, _environment.getInitialConfig());
    }
    public PackageEnvironment getPackageEnvironment(String name, Configuration initialConfig) {
        // Extraction happens first, so an unknown name raises ExNotFound before any environment is
        // loaded.
        return loadPackageEnvironment(extractPackage(name), initialConfig);
    }   
    public void exportPackage(Model.Package pkg, File to, String platforms) {
        getLocalRepository().exportPackage(pkg, to, platforms);
    }
    public void extractPackage(Model.Package pkg, File to, String platform) {
        // A local-only package is left untouched and its extract path is not set.
        if (pkg.isLocal()) {
            _logger.warn("Cannot extract local-only package {}", pkg.getName());
            return;
        }
        if (to.exists()) {
            // even at this point, we can still be forced onward
            if (!_forcePackageExtract) {
                // we're done
                File pkgFile = new File(to.getAbsolutePath(), "package.json");
                if(pkgFile.exists()) {
                    // already extracted at this point, load the existing package.json
                    Model.Package.load(pkgFile);
                    _logger.warn(
                        "Cannot extract package {} to {} because a folder by that name already exists, possibly for another version of this pacakge", 
                        pkg.getName(), 
                        to
                    );
                } else {
                    _logger.warn(
                        "Cannot extract package {} to {} because a folder by that name already exists, possibly for another version of this pacakge", 
                        pkg.getName(), 
                        to
                    );
                }
                _logger.warn("if this is related to an application, please run 'sencha app refresh -pacakges' to upgrade packages");
                // Pointing the package at the existing folder lets later environment loading use
                // what is already on disk.
                pkg.setExtractPath(to.getAbsolutePath());
                return;
            }
            _logger.warn("A version of package {} is already extracted into this workspace", pkg.getName());   
            // The backup sits beside the target, e.g. "ws/packages/foo.$old". Any leftover backup
            // from an earlier run is deleted first so that the rename can succeed.
            File old = new File(to.getAbsolutePath() + ".$old");
            if (old.exists()) {
                FileUtil.delete(old);
            }
            // backup old version
            _logger.warn("attempting to replace extracted package {}", pkg.getName());
            // If the rename fails, nothing has been changed yet, so the method stops before
            // extracting anything.
            if (!to.renameTo(old)) {
                throw new BasicException("Failed to back up package {0} at {1}", pkg.getName(), to.getAbsolutePath()).raise();
            }
            // The backup is deleted only after extraction succeeds. On any failure the partial
            // folder is removed, the backup is renamed back, and the original exception is wrapped
            // in the raised one.
            try {
                // extract into place
                getLocalRepository().extractPackage(pkg, to, platform);
                // delete backup if install was successful
                FileUtil.delete(old);
            } catch(Exception ex) {
                // restore backup if extract was unsuccessful
                FileUtil.delete(to);
                old.renameTo(to);
                _logger.error("Failed to replace package {} at {}", pkg.getName(), to);
                String msg = StringUtil.formatTemplate(
                    "Failed to extract package {0} to {1}",
                    pkg.getName(),
                    to.getAbsolutePath()
                );
                throw new BasicException(ex, msg).raise();
            }
        }
        // normal case, first run
        else {
            // With no existing folder, extraction is delegated straight to the local repository.
            getLocalRepository().extractPackage(pkg, to, platform);
        }
    }
    public ActivationKeyStore getActivationKeys(String pkgName, String userId) {
        return getLocalRepository().getActivationKeys(pkgName, userId);
    }
    public Model.Catalog getCatalog() {
        // Building a new catalog keeps the merge from changing the cached workspace catalog.
        Model.Catalog catalog = new Model.Catalog();
        catalog.merge(getWorkspaceCatalog());
        // Workspace and local repository entries are merged into a new catalog, so lookups search
        // both sources.
        catalog.merge(getLocalRepository().getCatalog());
        return catalog;
    }
    public Model.Catalog getCatalog(String packageName) {
        // Both sources are narrowed to the one package name before they are merged.
        Model.Catalog catalog = getWorkspaceCatalog().getPackageCatalog(packageName);
        catalog.merge(getLocalRepository().getCatalog().getPackageCatalog(packageName));
        return catalog;
    }
    public Certificate getCertificate() {
        return getLocalRepository().getCertificate();
    }
    public RepositoryReader getLocalRepository() {
        // The repository is created once from repo.local.dir and initialized if needed.
        // setLocalRepository replaces it and skips that initialization.
        if(_localRepository == null) {
            Configuration config = _environment.getConfig();
            File repoPath = new File(config.get("repo.local.dir", String.class));
            _localRepository = new LocalRepository(repoPath, config);
            if(!_localRepository.isInitialized()) {
                _localRepository.init();
            }
        }
        return _localRepository;
    }
    public void setLocalRepository(LocalRepository repo) {
        _localRepository = repo;
    }
    public Model.Package getPackage(String packageName) {
        _logger.debug("loading package model for package {}", packageName);
        // Because the workspace is checked first, a package scanned in the workspace wins over a
        // repository entry with the same name. The fallback rebuilds the merged catalog on each
        // miss.
        Model.Package pkg = getWorkspaceCatalog().getPackage(packageName);
        if(pkg != null) {
            return pkg;
        }
        return getCatalog().getPackage(packageName);
    }
    public Model.Package getPackage(VersionedName packageName) {
        Model.Package pkg =  getWorkspaceCatalog().getPackage(packageName);
        if(pkg != null) {
            return pkg;
        }
        return getCatalog().getPackage(packageName);
    }
    private List<String> getPackageDirectories(Configuration config) {
        // The order is ext.dir, touch.dir, framework.packages.dir, workspace.packages.dir, and
        // unset keys come back as null entries that the scan skips.
        return CollectionUtil.wrap(
            config.get(DEFAULT_EXT_DIR, String.class),
            config.get(DEFAULT_TOUCH_DIR, String.class),
            config.get(FRAMEWORK_PACKAGES_DIR, String.class),
            config.get(WORKSPACE_PACKAGES_DIR, String.class)
        );
    }
    private Model.Catalog scanWorkspacePackages() {
        // Packages from all directories go into one catalog in scan order.
        Model.Catalog catalog = new Model.Catalog();
        Configuration config = _environment.getConfig();
        List<String> dirs = getPackageDirectories(config);
        for(String dir : dirs) {
            if(dir != null) {
                scanPackages(catalog, dir);
            }
        }
        return catalog;
    }
    private void scanPackages(final Model.Catalog catalog, String directory) {
        // Missing or empty directories are ignored, so an unset key adds nothing.
        if(StringUtil.isNullOrEmpty(directory)) return;
        File dir = new File(directory);
        if(!dir.exists()) {
            return;
        }
        _logger.debug("scanning directory {} for packages", directory);
        final CollectionUtil.Func<String,Boolean> scanner = new CollectionUtil.Func<String,Boolean>(){
            public Boolean map(String i) {
                File f = new File(i);
                String path = f.getAbsolutePath();
                File cfgFile = new File(path, ".sencha/package/sencha.cfg");
                File jsonFile = new File(path, "package.json");
                // A directory counts as a package only if it holds .sencha/package/sencha.cfg. Its
                // package.json is then loaded, and its absolute path becomes the extract path.
                if(f.isDirectory() && new File(f.getAbsolutePath(), ".sencha/package/sencha.cfg").exists()) {
                    Model.Package p = Model.Package.load(jsonFile);
                    _logger.debug("Found workspace package {}", p.getCanonicalName());
                    p.setExtractPath(path);
                    _logger.debug("extract path : {}", path);
                    catalog.add(p);
                    return true;
                }
                return false;
            }
        };
        // If the directory is itself a package, e.g. ext.dir pointing at a framework package, only
        // it is added. Otherwise each immediate child is tested, e.g. "ws/packages/foo", one level
        // deep.
        if(!scanner.map(directory)) {
            File[] subFiles = dir.listFiles();
            if(subFiles != null) {
                for(File f : subFiles) {
                    scanner.map(f.getAbsolutePath());
                }
            }
        }
    }
    private String getExtractPath() {
        // The configured value is read once and cached, so later config changes are not seen.
        if(_extractPath == null) {
            _extractPath = _environment.getConfig().get(WORKSPACE_PACKAGES_DIR, String.class);
        }
        return _extractPath;
    }
    private Model.Catalog getWorkspaceCatalog() {
        return getWorkspaceCatalog(false);
    }
    private Model.Catalog getWorkspaceCatalog(boolean refresh) {
        // Passing true forces a rescan, while the no-argument form reuses the cached catalog.
        if(_workspaceCatalog == null || refresh) {
            _workspaceCatalog = scanWorkspacePackages();
        }
        return _workspaceCatalog;
    }
    /**
     * Order matters: app keys come after package keys, so their renamed values overwrite them in
     * loadPackageEnvironment.
     */
    private static final String[] INHERITED_APP_PROPS = new String[] {
        "package.framework",
        "package.locale",
        "app.framework",
        "app.locale",
        "framework.name"
    };
    private static final Logger _logger = SenchaLogManager.getLogger();
    private static final String WORKSPACE_PACKAGES_DIR = "workspace.packages.dir";
    private static final String FRAMEWORK_PACKAGES_DIR = "framework.packages.dir";
    private static final String DEFAULT_EXT_DIR = "ext.dir";
    private static final String DEFAULT_TOUCH_DIR = "touch.dir";
    /**
     * Created lazily by getLocalRepository unless it was set directly.
     */
    private LocalRepository _localRepository;
    private final BuildEnvironment _environment;
    /**
     * Filled by scanning on first use, and it holds packages whose extract path is already set.
     */
    private Model.Catalog _workspaceCatalog;
    private String _extractPath;
    /**
     * Defaults to false, so existing extracted folders are reused rather than replaced.
     */
    private boolean _forcePackageExtract = false;
}
