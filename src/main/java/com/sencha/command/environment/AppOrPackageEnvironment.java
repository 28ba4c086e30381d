/*
 * Shared base for app and package environments that settles the framework and workspace an
 * environment sits in and works out which packages it requires. getRequires starts from the
 * model's requires, adds the configured theme and, when the framework is a package, that package
 * and its requires. It then drops packages the workspace repository cannot resolve, plus locale
 * and theme packages that do not match the configured locale and theme.
 * getRequiredPackageEnvironments resolves that list once and caches it; resolving can swap in a
 * framework found among the packages and rerun its config loading. Theme chains, theme-free
 * package lists, Cmd version checks and JSON config filtering build on these results.
 */
package com.sencha.command.environment;

import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.Model;
import com.sencha.tools.pkg.Model.Package;
import com.sencha.util.CollectionUtil;
import com.sencha.util.CollectionUtil.Action;
import com.sencha.util.CollectionUtil.Filter;
import com.sencha.util.CollectionUtil.Func;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;

import static com.sencha.util.CollectionUtil.wrap;
import static com.sencha.util.StringUtil.NewLine;
import static com.sencha.util.StringUtil.defaultString;
import static com.sencha.util.StringUtil.formatTemplate;
import static com.sencha.util.StringUtil.isNullOrEmpty;
import static com.sencha.util.StringUtil.join;

public abstract class AppOrPackageEnvironment extends BuildEnvironment
{
    /**
     * The workspace comes from the argument or from WorkspaceEnvironment.scan around baseDir; if
     * both yield null, registration is skipped and _workspace stays null. A null frameworkEnv can
     * be filled in later by loadFrameworkConfig.
     */
    protected AppOrPackageEnvironment(
        String prefix,
        CmdEnvironment cmdEnv, 
        WorkspaceEnvironment workspaceEnv,
        File baseDir, 
        FrameworkEnvironment frameworkEnv,
        Configuration baseConfig)
    {
        super(prefix, cmdEnv, baseDir, null, baseConfig);
        this._framework = frameworkEnv;
        if (workspaceEnv != null) {
            this._workspace = workspaceEnv;
        } else {
            // no workspace given, look for one around the base directory
            this._workspace = WorkspaceEnvironment.scan(cmdEnv, baseDir);
        }
        if (_workspace != null) {
            _workspace.register(this);
        }
    }
    
    /**
     * A framework is created only when none is set and the prefixed framework property names one
     * whose "<name>.dir" property exists. For example, framework=ext with ext.dir set loads a
     * FrameworkEnvironment from the absolute form of that path. Without the dir property no
     * framework is created. The current framework's config is inherited in every case, so a call
     * after _framework is assigned only re-inherits.
     */
    protected void loadFrameworkConfig()
    {
        if (this._framework == null && this.hasPrefixedConfigProperty("framework")) {
            _logger.debug("Framework dependency detected");
            String frameworkName = this.getPrefixedConfigProperty("framework");
            String frameworkPath = this.getConfigProperty(frameworkName + ".dir");
            if (frameworkPath != null) {
                frameworkPath = PathUtil.getAbsolutePath(frameworkPath);
                _logger.debug("Loading framework {} from {}", frameworkName, frameworkPath);
                this._framework = new FrameworkEnvironment(
                    this.getCmdEnvironment(),
                    this._workspace,
                    new File(frameworkPath),
                    null);
                _logger.debug("Loaded framework from {}", _framework.getBaseDir());
            }
        }
        this.inheritConfig(this._framework);
    }
    
    public abstract Model.AppOrPackage getModel();
    
    /**
     * Returns a new empty list when there is no model, so callers can iterate without a null
     * check.
     */
    public Collection<VersionedName> getModelRequires() {
        Model.AppOrPackage model = this.getModel();
        if (model != null) {
            return model.getRequires();
        } else {
            return new ArrayList<VersionedName>();
        }
    }

    /**
     * The result is built in three stages: the model requires, with the theme added if missing;
     * then the framework package and its requires; then a filter by resolvability, locale and
     * theme.
     */
    public Collection<VersionedName> getRequires()
    {
        final boolean isApp = this instanceof AppEnvironment;
        Collection<VersionedName> requires = getModelRequires();

        final String theme = this.getTheme();
        final String locale = this.getLocale();
        final String themeName, localeName;
        // if app doesn't include theme package, add it
        if (hasTheme()) {
            // The theme require is matched by parsed name only, case-insensitively, so a require
            // of the theme at any version counts.
            boolean hasThemeRequire = false;
            for (VersionedName req : requires) {
                if (req.getName().equalsIgnoreCase(VersionedName.parse(theme).getName())) {
                    hasThemeRequire = true;
                }
            }
            if (!hasThemeRequire) {
                VersionedName req = VersionedName.parse(this.getTheme());
                // The missing theme is prepended, so it leads the list.
                requires = wrap(req).append(requires);
            }
            themeName = theme;
        } else {
            themeName = null;
        }
        if (hasLocale()) {
            localeName = locale;
        } else {
            localeName = null;
        }

        BuildEnvironment frameworkEnv = this.getFrameworkEnvironment();
        if (frameworkEnv != null) {
            PackageEnvironment frameworkPkg = frameworkEnv.getPackageEnvironment();
            // The check against this keeps the framework package from calling getRequires on
            // itself, which would recurse without end; its canonical name and requires are
            // appended after the others.
            if (frameworkPkg != null && frameworkPkg != this) {
                Collection<VersionedName> frameworkPkgRequires = frameworkPkg.getRequires();
                requires = wrap(requires).
                    append(frameworkPkg.getModel().getCanonicalName()).
                    append(frameworkPkgRequires);
            }
        }

        final WorkspaceRepository repo = this.getWorkspaceRepository();
        // An array is used because the anonymous filter can only capture final locals; index 0
        // records a theme match and index 1 a locale match.
        final boolean foundPackages[] = new boolean[2];
        
        requires = wrap(requires).filter(new Filter<VersionedName>(){

            @Override
            public boolean test(VersionedName input)
            {
                // Unresolvable requires are dropped with a warning rather than failing here.
                Package pkg = repo.getPackage(input);
                if (pkg == null) {
                    AppOrPackageEnvironment._logger.warn("Failed to resolve package {}", input);
                    return false;
                }
                // A locale package with no locale property logs an error but still falls through
                // to return true, so it is kept.
                if (pkg.getType() == Package.Type.LOCALE) {
                    if (isNullOrEmpty(pkg.getLocale())) {
                        AppOrPackageEnvironment._logger.error("Locale package {} has no locale property",  pkg.getName());
                    } else {
                        // A default build, with no locale set, excludes every locale package.
                        if (isNullOrEmpty(localeName)) {
                            AppOrPackageEnvironment._logger.debug(
                                "Excluding locale package {}, using default locale build", pkg.getName(), localeName);
                            return false; // don't load any locales for default builds
                        } else {
                            VersionedName localeVerName = VersionedName.parse(localeName);
                            // Locales match on the parsed name of the configured locale,
                            // case-insensitively, against the package's locale property.
                            if (!localeVerName.getName().equalsIgnoreCase(pkg.getLocale())) {
                                AppOrPackageEnvironment._logger.debug(
                                    "Excluding locale package {} for app.locale={} build",
                                    pkg.getName(), localeName);
                                return false;
                            } else {
                                AppOrPackageEnvironment._logger.debug(
                                    "Including locale package {} for app.locale={} build",
                                    pkg.getName(), localeName);
                                foundPackages[1] = true;
                            }
                        }
                    }
                } else if (pkg.getType() == Package.Type.THEME) {
                    // prune out any themes that aren't this app's theme
                    if (isNullOrEmpty(themeName)) {
                        // With no theme set, theme packages are kept; only apps log an error about
                        // it.
                        if (isApp) {
                            AppOrPackageEnvironment._logger.error("Theme package {} found, but app.theme not specified",  pkg.getName());
                        }
                    } else {
                        VersionedName themeVerName = VersionedName.parse(themeName);
                        if (!themeVerName.getName().equalsIgnoreCase(pkg.getName())) {
                            AppOrPackageEnvironment._logger.debug(
                                "Excluding theme package {} for app.theme={} build",
                                pkg.getName(), themeName);
                            return false;
                        } else {
                            AppOrPackageEnvironment._logger.debug(
                                "Including theme package {} for app.theme={} build",
                                pkg.getName(), themeName);
                            foundPackages[0] = true;
                        }
                    }
                } else {
                    AppOrPackageEnvironment._logger.debug("Including {} package {} for build",
                        pkg.getActualType(), pkg.getName());
                }
                return true;
            }});
        // After filtering, a configured theme must have matched a resolvable theme package. With
        // app.theme=my-theme and no such package, this throws ExNotFound.
        if (!foundPackages[0] && !isNullOrEmpty(themeName)) {
            _logger.error("Theme \"{}\" not found", themeName);
            throw new ExNotFound("Required package \"{0}\" not found", themeName);
        }
        return requires;
    }

    
    /**
     * Set on the first call and never cleared, so later config changes do not re-resolve the
     * packages.
     */
    private Collection<PackageEnvironment> _requiredPackages;
    /**
     * Packages are resolved through the workspace repository using the model name, getRequires and
     * the current config.
     */
    public Collection<PackageEnvironment> getRequiredPackageEnvironments() {
        if (_requiredPackages == null) {
            if (this.getModel() != null) {
                _requiredPackages = this.getWorkspaceRepository().resolvePackageEnvironments(
                    this.getModel().getName(),
                    this.getRequires(), 
                    this.getConfig());
                // detect and load framework environments for each found package
                wrap(_requiredPackages).apply(new Action<PackageEnvironment>(){
                    @Override
                    public void process(PackageEnvironment input)
                    {
                        if (input.getType().isFramework()) {
                            _logger.debug("detected framework pacakge {}", input.getModelName());
                            // Each framework-type package replaces _framework, so with several the
                            // last one wins. Because _framework is now set, loadFrameworkConfig
                            // skips its property lookup and only inherits the new framework's
                            // settings before references are re-evaluated.
                            AppOrPackageEnvironment.this._framework = 
                                AppOrPackageEnvironment.this.getWorkspaceEnvironment().loadFrameworkEnvironment(new File(input.getDirectory()));
                            AppOrPackageEnvironment.this.loadFrameworkConfig();
                            AppOrPackageEnvironment.this.getConfig().evaluatePropertyReferences();
                        }
                    }});
            } else {
                // With no model, an empty list is cached.
                _requiredPackages = new ArrayList<PackageEnvironment>();
            }
        }
        return _requiredPackages;
    }
    
    @Override
    public AppOrPackageEnvironment getAppOrPackageEnvironment()
    {
        return this;
    }

    @Override
    public FrameworkEnvironment getFrameworkEnvironment()
    {
        return _framework;
    }

    @Override
    public WorkspaceEnvironment getWorkspaceEnvironment()
    {
        return _workspace;
    }
    
    /**
     * Packages without a model yield null names, which notNull removes.
     */
    public Collection<String> getRequiredPackageNames()
    {
        return wrap(this.getRequiredPackageEnvironments()).
            transform(new Func<PackageEnvironment,String>(){

                @Override
                public String map(PackageEnvironment i)
                {
                    if (i.getModel() != null) {
                        return i.getModel().getName();
                    } else {
                        return null;
                    }}}).notNull();
    }
    
    public Collection<String> getRequiredPackageNamesNoThemes()
    {
        return  wrap(this.getRequiredPackagesNoThemes()).
            transform(new Func<PackageEnvironment,String>(){
                @Override
                public String map(PackageEnvironment pkgEnv)
                {
                    return pkgEnv.getModel().getName();
                }}).notNull();
    }
    
    /**
     * Packages are matched by model name, not identity; requires [core, theme-a] with theme chain
     * [theme-a] give [core].
     */
    public Collection<PackageEnvironment> getRequiredPackagesNoThemes() {
        Collection<PackageEnvironment> reqs = this.getRequiredPackageEnvironments();
        Collection<PackageEnvironment> bases = this.getThemePackageEnvironments();
        final Map<String,PackageEnvironment> baseMap = wrap(bases).map(new CollectionUtil.Func<PackageEnvironment,String>(){

            @Override
            public String map(PackageEnvironment i)
            {
                return i.getModel().getName();
            }});
        return wrap(reqs).filter(new CollectionUtil.Filter<PackageEnvironment>(){

            @Override
            public boolean test(PackageEnvironment input)
            {
                return !baseMap.containsKey(input.getModel().getName());
            }});
    }
    
     public String getTheme() {
         return this.getPrefixedConfigProperty("theme");
     }
     
     public String getLocale() {
         return this.getPrefixedConfigProperty("locale");
     }
     protected PackageEnvironment _themePackageEnvironment;
     /**
      * Resolved only when a theme is set; a null result is not cached, so the repository is asked
      * again on the next call.
      */
     public PackageEnvironment getThemePackageEnvironment() {
        if (_themePackageEnvironment == null) {
            if (hasTheme()) {
                _themePackageEnvironment = this.getWorkspaceRepository().
                    getPackageEnvironment(getTheme(), this.getConfig());
            }
        }
        return _themePackageEnvironment;
     }
     protected Collection<PackageEnvironment> _themePackageEnvironments;
     /**
      * Walks the extend links up from the configured theme, then reverses so the base theme comes
      * first. If my-theme extends neptune, which extends base, the result is [base, neptune,
      * my-theme]. The result is cached even when empty, as it is with no theme.
      */
     public Collection<PackageEnvironment> getThemePackageEnvironments() {
         if (_themePackageEnvironments == null) {
             Collection<PackageEnvironment> bases = new ArrayList<PackageEnvironment>();
             PackageEnvironment parent = this.getThemePackageEnvironment();
             while (parent != null) {
                 bases.add(parent);
                 parent = parent.getExtendPackageEnvironment();
             }
             _themePackageEnvironments = wrap(bases).reverse();
         }
         return _themePackageEnvironments;
     }
     public Collection<String> getThemePackageNames() {
         return wrap(getThemePackageEnvironments()).transform(new Func<PackageEnvironment,String>(){

            @Override
            public String map(PackageEnvironment i)
            {
                if (i.getModel() != null) {
                    return i.getModel().getName();
                } else {
                    return null;
                }}}).notNull();
     }
     public boolean hasTheme() {
         return !isNullOrEmpty(getTheme());
     }
     public boolean hasLocale() {
         return !isNullOrEmpty(getLocale());
     }
     

     
     /**
      * Each Sass getter reads its prefixed sass.* setting through defaultString.
      */
     public String getSassEtcPath() {
         return defaultString(this.getPrefixedConfigProperty("sass.etcpath"));
     }
     public String getSassSrcPath() {
         return defaultString(this.getPrefixedConfigProperty("sass.srcpath"));
     }
     public String getSassVarPath() {
         return defaultString(this.getPrefixedConfigProperty("sass.varpath"));
     }
     public String getSassRubyPath() {
         return defaultString(this.getPrefixedConfigProperty("sass.rubypath"));
     }
     
     public String getModelName() {
         return this.getModel().getName();
     }
     
     /**
      * Compares the Cmd version that last updated this environment with the running one and
      * returns -1 if it is older, 1 if newer and 0 otherwise. The message fills {0} with the
      * last-update version, {1} with the running version and {2} with "app" or "package".
      */
     @Override
     public int verifyCmdVersionCompatibility()
     {
         Version cmdVer = this.getCmdVersion();
         Version curVer = this.getLastCmdUpdateVersion();
         String typeName = (this instanceof AppEnvironment)? "app" : "package";
         if (curVer.isLessThan(cmdVer)) {
             String message = join(new String[]{
                 "",
                 "The application was last modified by an older version of Sencha Cmd ({0})",
                 "the current is {1}.",
                 "Please run \"sencha {2} upgrade\" to update to {1}.",
                 ""},
                 NewLine);
             _logger.error(formatTemplate(message, curVer, cmdVer, typeName));
             return -1;
         } else if (curVer.isGreaterThan(cmdVer)) {
             String message = join(new String[]{
                 "",
                 "The application was last modified by a newer version of Sencha Cmd ({0})",
                 "the current is {1}.",
                 "Please install a newer Sencha Cmd version comptible with {0}.",
                 ""},
                 NewLine);
             _logger.error(formatTemplate(message, curVer, cmdVer, typeName));
             return 1;
         }
         return 0;
     }

     /**
      * Removes structural keys from the map in place so they are not taken as config properties.
      * buildOptions is instead mapped into the config with the "build.options." prefix, and data
      * that is not a map is returned unchanged.
      */
     @Override
     protected Object filterJsonConfigProperties(Object data)
     {
         // drop entries that are not plain config properties
         if (data instanceof Map) {
             @SuppressWarnings("unchecked")
            Map<String,Object> props = (Map<String,Object>)data;
             props.remove("requires");
             props.remove("js");
             props.remove("css");
             props.remove("appCache");
             props.remove("platforms");
             props.remove("resources");
             props.remove("ignore");
             Object buildOptions = props.remove("buildOptions");
             if (buildOptions != null) {
                 this.getConfig().mapObjectProperties(buildOptions, "build.options.");
             }
         }
         return data;
     }

    @Override
    public void execute(String target, Map<String, Object> params, Configuration config)
    {
        // load required packages
        this.getRequiredPackageEnvironments();
        // Resolving packages first lets a framework found among them be loaded, and the config
        // re-evaluated, before the target runs.
        super.execute(target, params, config);
    }

    final private static Logger _logger = SenchaLogManager.getLogger();
    
    /**
     * Mutable: set by the constructor, by loadFrameworkConfig or during package resolution.
     */
    private FrameworkEnvironment _framework;
    /**
     * Fixed at construction and may be null when no workspace was given or found.
     */
    final private WorkspaceEnvironment _workspace;
}
