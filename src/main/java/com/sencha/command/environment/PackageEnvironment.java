/*
 * Models a package directory as a build environment and works out which other packages it builds
 * on. The constructor assembles configuration in layers: the package's JSON and cfg files first,
 * then workspace settings, then framework settings (skipped when the package is itself a
 * framework), then command settings, and resolves property references only after all of them are
 * loaded. The packages a package extends are found by following getExtendPackageEnvironment from
 * one package to the next, then reversed and cached. Most listing methods split requirements into
 * these base packages and all other required packages. That split decides the order of class path
 * scopes, resource paths, preprocessor options and page model requirements.
 */
package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.page.PageModel;
import com.sencha.tools.pkg.Model;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class PackageEnvironment extends AppOrPackageEnvironment {
    protected static final Logger _logger = SenchaLogManager.getLogger();
    public static String PACKAGE_CONFIG = ".sencha/package/sencha.cfg";

    /**
     * A directory counts as a package when PACKAGE_CONFIG exists beneath it, for example
     * dir/.sencha/package/sencha.cfg.
     */
    public static boolean recognize(File directory) {
        return hasFile(directory, PACKAGE_CONFIG);
    }

    PackageEnvironment(CmdEnvironment cmdEnv, WorkspaceEnvironment workspace,
                       FrameworkEnvironment frameworkEnv, File baseDir, Configuration baseConfig) {
        super("package", cmdEnv, workspace, baseDir, frameworkEnv, baseConfig);

        Configuration config = getConfig();
        // The name comes from the package model and is set before any file is loaded, so it is
        // already present when property references are evaluated further down.
        config.set("package.name", getModel().getName());

        loadJsonConfig();
        loadConfigFile();

        Model.Package pkg = getModel();

        // Themes which extend another package and set no framework default
        // package.framework to "ext":
        if(pkg.getType().isTheme() && this.hasExtend() && !hasPrefixedConfigProperty("framework")) {
            _logger.debug("defaulting package.framework to ext");
            config.set("package.framework", "ext");
        }
        
        // Layer order matters: workspace, then framework, then command environment.
        // evaluatePropertyReferences runs only once every layer is present.
        inheritConfig(getWorkspaceEnvironment());

        // If we aren't actually defining a framework, load the framework
        // definition so we can get framework.* properties from the framework:
        if(!pkg.getType().isFramework()) {
            loadFrameworkConfig();
        }

        inheritConfig(getCmdEnvironment());
        config.evaluatePropertyReferences();

        // These four properties are stored as guarded callbacks rather than fixed strings. For a
        // package A that extends B, and B extends C, the base names join to "C,B", because
        // getBasePackageEnvironments lists the root of the chain first.
        config.set("package.base.names", guard(Zone.PKG, new CollectionUtil.Func0<String>() {
            public String call() {
                return StringUtil.join(getBasePackageNames(), ",");
            }
        }));
        // Lists the directories of the same base chain, in the same root-first order as
        // package.base.names.
        config.set("package.base.packages", guard(Zone.PKG, new CollectionUtil.Func0<String>() {
            public String call() {
                return StringUtil.join(CollectionUtil.wrap(getBasePackageEnvironments())
                        .transform(new CollectionUtil.Func<PackageEnvironment, String>() {
                            public String map(PackageEnvironment i) {
                                return i.getDirectory();
                            }
                        }), ",");
            }
        }));

        // Lists the required packages that are not in the extend chain, using each one's model
        // name.
        config.set("package.requires.names", guard(Zone.PKG, new CollectionUtil.Func0<String>() {
            public String call() {
                return StringUtil.join(CollectionUtil.wrap(getRequiredPackagesNoBases())
                        .transform(new CollectionUtil.Func<PackageEnvironment, String>() {
                            public String map(PackageEnvironment pkgEnv) {
                                return pkgEnv.getModelName();
                            };
                        }), ",");
            }
        }));
        
        // Lists the directories of the same non-base required packages, in the same order as
        // package.requires.names.
        config.set("package.requires.packages", guard(Zone.PKG, new CollectionUtil.Func0<String>() {
            public String call() {
                return StringUtil.join(CollectionUtil.wrap(getRequiredPackagesNoBases())
                        .transform(new CollectionUtil.Func<PackageEnvironment, String>() {
                            public String map(PackageEnvironment i) {
                                return i.getDirectory();
                            }
                        }), ",");
            }
        }));

    }

    //------------------------------------------------------------------------

    @Override
    public PackageEnvironment getPackageEnvironment() {
        return this;
    }

    //------------------------------------------------------------------------

    public String getExtend() {
        return getModel().getExtend();
    }
    
    public final boolean hasExtend() {
        return !StringUtil.isNullOrEmpty(getExtend());    
    }
    
    /**
     * Caches the resolved base package. A null lookup result is not stored, so a base that cannot
     * be found is looked up again on every call.
     */
    private PackageEnvironment _basePackage;
    
    public PackageEnvironment getExtendPackageEnvironment() {
        if(_basePackage == null && hasExtendPackageEnvironment()) {
            // Looks up the package named by "extend" in the workspace repository.
            _basePackage = getWorkspaceRepository(). 
                    getPackageEnvironment(getExtend());
        }
        return _basePackage;
    }
    
    public boolean hasExtendPackageEnvironment() {
        return !StringUtil.isNullOrEmpty(getExtend());
    }
    
    //------------------------------------------------------------------------

    protected String[] getPluginDirProperties() {
        return new String[] { 
            "package.config.dir", 
            "workspace.config.dir", 
            "framework.config.dir"
        };
    }

    //------------------------------------------------------------------------

    public ClassPathScope getClassPathScope() {
        // Builds a chain of scopes, each parented on the one before it. The framework scope sits
        // at the root, then each required package in getRequiredPackageEnvironments order, and
        // this package's own scope comes last. For theme T extending B with requires [core, B],
        // the chain is framework, then core, then B (tagged package-T-base), then T.
        FrameworkEnvironment frameworkEnv = getFrameworkEnvironment();

        ClassPathScope parent = null;
        Collection<PackageEnvironment> bases = getBasePackageEnvironments();
        
        // Keyed by environment name so the loop below can tell, by name, which required packages
        // are also bases.
        final Map<String, PackageEnvironment> baseNames = 
                CollectionUtil.wrap(bases).map(
                    new CollectionUtil.Func<PackageEnvironment, String>() {
                        public String map(PackageEnvironment i) {
                            return i.getEnvironmentName();
                        }
                    });
        
        if(frameworkEnv != null) {
            PackageEnvironment frameworkPkgEnv = frameworkEnv.getPackageEnvironment();
            // When the framework is itself backed by a package environment, no framework scope is
            // placed at the root and the chain starts at null.
            if(frameworkPkgEnv == null) {
                parent = frameworkEnv.getClassPathScope();
            }
        }

        for(PackageEnvironment env : getRequiredPackageEnvironments()) {
            ClassPathScope pkg = env.getPackageClassPathScope();
            pkg.setParentScope(parent);
            
            if(baseNames.containsKey(env.getEnvironmentName())) {
                // Only base packages receive the "package-<this name>-base" tag; other required
                // packages are only re-parented.
                pkg.addTagDuringLoad("package-" + getEnvironmentName() + "-base");
                // invalidate cache to make sure change takes effect...
                pkg.invalidate();
            }                        
            parent = pkg;
        }

        ClassPathScope pkg = getPackageClassPathScope();
        pkg.setParentScope(parent);
        return pkg;
    }

    public ClassPathScope getPackageClassPathScope() {
        // Returns only this package's own scope, with its tags and overrides entries, and without
        // the parent chain that getClassPathScope attaches.
        ClassPathScope pkg = super.getClassPathScope();
        Model.Package pkgModel = getModel();

        // add package tags
        final String packageTags[] = { "packageSrc", "package-" + getEnvironmentName() };
        final String frameworkTags[] = {"framework", "framework-" + getEnvironmentName()};
        final String overridesTags[] = {"packageOverrides", "overrides"};

        // use the name 'framework' instead of the package name since it's the canonical
        // incarnation
        if (pkgModel.getType().isFramework()) {
            pkg.addTagDuringLoad(frameworkTags);
            pkg.setName("framework");
        }
        
        pkg.addTagDuringLoad(packageTags);
        
        // The prefixed "overrides" property is a comma-separated path list, and each path becomes
        // its own entry tagged packageOverrides and overrides. For example,
        // "overrides,locale/overrides" adds two entries.
        String overridesProp = getPrefixedConfigProperty("overrides");
        if (overridesProp != null) {
            pkg.addPathEntries(CollectionUtil.wrap(StringUtil.split(overridesProp, ","))
                    .transform(new CollectionUtil.Func<String, ClassPathScope.PathEntrySpec> () {

                        @Override
                        public ClassPathScope.PathEntrySpec map(String i) {
                            ClassPathScope.PathEntrySpec spec = new ClassPathScope.PathEntrySpec();
                            spec.path = i;
                            Collections.addAll(spec.tags, overridesTags);
                            return spec;
                        }
                    }));
        }
        return pkg;
    }

    //------------------------------------------------------------------------

    public List<String> getBootstrapJsFiles() {
        // Packages contribute no bootstrap files; a new empty list is returned on each call.
        List<String> files = new ArrayList<String>();
        return files;
    }

    public List<String> getBootstrapCssFiles() {
        List<String> files = new ArrayList<String>();
        return files;
    }

    //------------------------------------------------------------------------

    private Model.Package _packageModel;

    /**
     * Loads package.json from the package directory on first use and caches the model. When the
     * file is absent the result is null, and the load is attempted again on the next call.
     */
    public Model.Package getPackageModel() {
        if (_packageModel == null) {
            File jsonFile = getFile("package.json");
            if (jsonFile.exists()) {
                _packageModel = Model.Package.load(jsonFile);
            } 
        }
        return _packageModel;
    }

    /**
     * Lets a caller supply the model directly, so package.json is not read. Returns this so calls
     * can be chained.
     */
    PackageEnvironment setPackageModel(Model.Package p) {
        _packageModel = p;
        return this;
    }

    @Override
    public String getPreprocessorOptions() {
        // Produces the options of each required package, then this environment's own options, all
        // joined with commas. Each required package contributes only its own options through
        // getPackagePreprocessorOptions, so their requirements are not pulled in again.
        return CollectionUtil.transform(getRequiredPackageEnvironments(), 
                new CollectionUtil.Func<PackageEnvironment, String>() {
                    @Override
                    public String map(PackageEnvironment pkg) {
                        return pkg.getPackagePreprocessorOptions();
                    }                    
        })
        .append(super.getPreprocessorOptions())
        .join(",");
    }

    public String getPackagePreprocessorOptions() {
        return super.getPreprocessorOptions();
    }

    @Override
    public Model.Package getModel() {
        return getPackageModel();
    }

    public Model.Package.Type getType() {
        return getModel().getType();
    }

    @Override
    public Collection<VersionedName> getRequires() {
        // Ensures the extended package is a requirement. If no existing requirement has its name
        // (any version counts), it is parsed from "extend" and put first. For example, extend
        // "base-theme" with requires [font] gives [base-theme, font].
        Collection<VersionedName> requires = super.getRequires();
        if(hasExtend()) {
            boolean hasBaseRequire = false;
            for(VersionedName req : requires) {
                if(req.getName().equals(getExtend())) {
                    hasBaseRequire = true;
                }
            }
            if(!hasBaseRequire) {
                VersionedName req = VersionedName.parse(getExtend());
                requires = CollectionUtil.wrap(req).append(requires);
            }
        }
        return requires;
    }

    //------------------------------------------------------------------------

    private Collection<PackageEnvironment> _basePackages;

    /**
     * Walks the extend chain from this package outward, collecting each base. The list is then
     * reversed so the root-most base comes first, and cached for later calls. Example: A extends B
     * and B extends C; the walk collects [B, C] and returns [C, B].
     */
    public Collection<PackageEnvironment> getBasePackageEnvironments() {
        if(_basePackages == null) {
            Collection<PackageEnvironment> bases = new ArrayList<PackageEnvironment>();   
            PackageEnvironment parent = this; 
            while((parent = parent.getExtendPackageEnvironment()) != null) { 
                bases.add(parent);
            }
            _basePackages = CollectionUtil.wrap(bases).reverse();
        }
        return _basePackages;        
    }
    
    /**
     * Required environments are dropped when their model name matches the model name of any base
     * package.
     */
    public Collection<PackageEnvironment> getRequiredPackagesNoBases() {
        Collection<PackageEnvironment> reqs = getRequiredPackageEnvironments();
        Collection<PackageEnvironment> bases = getBasePackageEnvironments();
        Map<String, PackageEnvironment> baseMap = CollectionUtil.wrap(bases)
                .map(new CollectionUtil.Func<PackageEnvironment, String>() {
                    @Override
                    public String map(PackageEnvironment i) {
                        return i.getModel().getName();
                    }
        });
        
        return CollectionUtil.wrap(reqs).filter(new CollectionUtil.Filter<PackageEnvironment>() {
            public boolean test(PackageEnvironment input) {
                return !baseMap.containsKey(input.getModel().getName());
            }
        });
    }    
      
    //------------------------------------------------------------------------
       
    public Collection<String> getBasePackageNames() {
        // Bases without a model are mapped to null and then removed by notNull, so they contribute
        // no name.
        return CollectionUtil.wrap(getBasePackageEnvironments())
                .transform(new CollectionUtil.Func<PackageEnvironment, String>() {
                    public String map(PackageEnvironment i) {
                        if(i.getModel() != null) {
                            return i.getModel().getName();
                        }
                        return null;
                    }
                })
                .notNull();
    }
    
    public Collection<String> getRequiredPackageNames() {
        Collection<String> reqs = super.getRequiredPackageNames();
        Collection<String> bases = getBasePackageNames();        
        // Removes base package names from the inherited list so that getAllRequiredPackageNames
        // can put the bases in front without duplicating them.
        return CollectionUtil.wrap(reqs).filter(new CollectionUtil.Filter<String>() {
            public boolean test(String input) {
                return !bases.contains(input);
            }
        });
    }   
    
    public Collection<String> getRequiredPackageNamesNoBases() {
        return CollectionUtil.wrap(getRequiredPackagesNoBases())
                .transform(new CollectionUtil.Func<PackageEnvironment, String>() {
                    public String map(PackageEnvironment i) {
                        return i.getModelName();
                    }
                });
    }
    
    public Collection<String> getAllRequiredPackageNames() {
        // Gives base names first, then the remaining requirements. Example: bases [C, B] and
        // requires [B, font] give [C, B, font].
        return CollectionUtil.copy(getBasePackageNames()).append(getRequiredPackageNames());
    }
    
    //------------------------------------------------------------------------
    
    @Override
    public List<ResourceManager.ResourcePathSpec> getResourcePaths() {
        List<ResourceManager.ResourcePathSpec> resPaths = super.getResourcePaths();
        // The package's resources folder is added, when it exists, only if no prefixed
        // resource.paths property is set. It is appended to whatever the superclass returned.
        boolean hasConfigPaths = hasPrefixedConfigProperty("resource.paths"); 
        if(!hasConfigPaths) {            
            String defaultPath = PathUtil.join(getDirectory(), "resources");
            if(new File(defaultPath).exists()) {
                resPaths.add(getResourcePathSpec(defaultPath));
            }
        }        
        return resPaths;
    }

    public List<ResourceManager.ResourcePathSpec> getAllResourcePaths() {
        // Collects paths in this order: non-base required packages, then bases, then this package.
        // In ResourceManager.getResourceMap a later entry replaces an earlier one for the same
        // destination, so this package's files win over its bases' files.
        List<ResourceManager.ResourcePathSpec> resPaths =
                new ArrayList<ResourceManager.ResourcePathSpec>();

        for(PackageEnvironment pkg : getRequiredPackagesNoBases()) {
            String prefix = pkg.getEnvironmentName();
            List<ResourceManager.ResourcePathSpec> pkgResPaths = pkg.getResourcePaths();
            for(ResourceManager.ResourcePathSpec spec : pkgResPaths) {
                // Each non-base required package gets its environment name as a prefix, which
                // ResourceManager uses as a subfolder of the destination. Base package paths keep
                // their own prefix.
                spec.setPrefix(prefix);
            }
            resPaths.addAll(pkgResPaths);
        }
        for(PackageEnvironment pkg : getBasePackageEnvironments()) {
            resPaths.addAll(pkg.getResourcePaths());
        }
        resPaths.addAll(getResourcePaths());
        return resPaths;
    }

    //------------------------------------------------------------------------

    @Override
    public String getPageModelPreprocessorOptions() {
        // Uses the page model without requirements, so only this package's own settings shape the
        // preprocessor options.
        return getPageModelPreprocessorOptions(getPageModel(false));
    }

    public PageModel getPageModel() {
        return getPageModel(true);
    }

    /**
     * When includeRequirements is true, adds the page models of the non-base required packages
     * followed by those of the bases. Each of those is fetched with false, so their own
     * requirements are not added again. A null model from the superclass is returned unchanged.
     */
    public PageModel getPageModel(boolean includeRequirements) {
        PageModel model = super.getPageModel();
        if(model != null && includeRequirements) {
            CollectionUtil.Func<PackageEnvironment, PageModel> getter = 
                    new CollectionUtil.Func<PackageEnvironment, PageModel>() {
                        @Override
                        public PageModel map(PackageEnvironment i) {
                            return i.getPageModel(false);
                        }
                    };
            model.addRequirements(CollectionUtil.transform(getRequiredPackagesNoBases(), getter)
                .append(CollectionUtil.transform(getBasePackageEnvironments(), getter)));
        }
        return model;
    }

}
