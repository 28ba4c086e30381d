/*
 * Builds the environment for an application directory, layered over its workspace, framework and
 * Cmd settings. The constructor loads the JSON and file configuration and detects Architect mode.
 * It then inherits workspace, framework and Cmd settings in that order, resolves property
 * references, and registers computed properties that list the app's theme and required packages.
 * The other overrides merge results from the required package environments resolved by the parent
 * class with the app's own results, usually placing packages before the app. These results are
 * class path scopes, preprocessor options, bootstrap files, resource paths and page models.
 */
package com.sencha.command.environment;

import com.sencha.command.environment.ResourceManager.ResourcePathSpec;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.ClassPathScope.PathEntrySpec;
import com.sencha.tools.page.PageModel;
import com.sencha.tools.pkg.Model;
import com.sencha.tools.pkg.Model.Application;
import com.sencha.util.CollectionUtil.Filter;
import com.sencha.util.CollectionUtil.Func;
import com.sencha.util.CollectionUtil.Func0;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

import static com.sencha.util.CollectionUtil.toList;
import static com.sencha.util.CollectionUtil.transform;
import static com.sencha.util.CollectionUtil.wrap;
import static com.sencha.util.StringUtil.isNullOrEmpty;

public class AppEnvironment extends AppOrPackageEnvironment
{
    public static final String  APP_JSON    = "app.json";
    public static final String  APP_CONFIG  = ".sencha/app/sencha.cfg";
    public static final String  ARCHITECT_MODE_PROPERTY = "cmd.architect.mode";

    private Model.Application _appModel;
    
    /**
     * A directory counts as an app only when it contains .sencha/app/sencha.cfg; app.json alone is
     * not checked.
     */
    public static boolean recognize(File directory)
    {
        return hasFile(directory, APP_CONFIG);
    }
    /**
     * The order of steps matters: each source is added before the next, and
     * evaluatePropertyReferences runs only after every source is loaded, including the framework
     * found through the app's own settings.
     */
    AppEnvironment(
        CmdEnvironment cmdEnv, 
        WorkspaceEnvironment workspace,
        File baseDir, 
        Configuration baseConfig)
    {
        // No framework is passed in, so loadFrameworkConfig below can create one from the app's
        // framework property.
        super("app", cmdEnv, workspace, baseDir, null, baseConfig);
        this.loadJsonConfig();
        this.loadConfigFile();
        this.detectArchitect(baseDir);
        this.inheritConfig(this.getWorkspaceEnvironment());
        this.loadFrameworkConfig();
        this.inheritConfig(this.getCmdEnvironment());
        Configuration config = this.getConfig();
        config.evaluatePropertyReferences();
        
        // The theme properties are set only when a theme is configured, while the requires
        // properties below are always set and leave theme packages out.
        if (hasTheme()) {
            // The value is a Func0 wrapped by guard in the APP zone rather than a fixed string, so
            // the list comes from this body; names come base theme first, in the order of
            // getThemePackageEnvironments.
            config.set("theme.base.names", guard(Zone.APP, new Func0<String>(){
                @Override
                public String call()
                {
                    return StringUtil.join(getThemePackageNames(), ",");
                }}));
            // Same theme chain as theme.base.names, but as package directories joined with commas.
            config.set("theme.base.packages", guard(Zone.APP, new Func0<String>(){
                @Override
                public String call()
                {
                    return StringUtil.join(wrap(getThemePackageEnvironments()).transform(new Func<PackageEnvironment,String>(){
                        @Override
                        public String map(PackageEnvironment i)
                        {
                            return i.getDirectory();
                        }}), ",");
                }}));
        }
        config.set("app.requires.names", guard(Zone.APP, new Func0<String>(){
            @Override
            public String call()
            {
                return StringUtil.join(getRequiredPackageNamesNoThemes(), ",");
            }}));
        // Directories of the required non-theme packages, comma-joined in resolution order.
        config.set("app.requires.packages", guard(Zone.APP, new Func0<String>(){
            @Override
            public String call()
            {
                return StringUtil.join(wrap(getRequiredPackagesNoThemes()).transform(new Func<PackageEnvironment,String>(){
                    @Override
                    public String map(PackageEnvironment i)
                    {
                        return i.getDirectory();
                    }}), ",");
            }}));
    }

    @Override
    public AppEnvironment getAppEnvironment()
    {
        return this;
    }

    /**
     * Only the exact string "true" enables it; values such as "TRUE" or "yes" do not.
     */
    public boolean isArchitectMode() {
        return "true".equals(this.getConfigProperty(ARCHITECT_MODE_PROPERTY));
    }
    
    /**
     * Chains the scopes framework, then each required package in order, then workspace, then app.
     * For packages A and B, A's parent is the framework scope, B's parent is A, the workspace's
     * parent is B and the app's parent is the workspace. Each call resets these parent links on
     * the shared scope objects.
     */
    @Override
    public ClassPathScope getClassPathScope()
    {
        FrameworkEnvironment fe = getFrameworkEnvironment();
        WorkspaceEnvironment we = getWorkspaceEnvironment();

        ClassPathScope app = super.getClassPathScope();
        ClassPathScope ws = we.getClassPathScope();

        final String[] appOverrideTags = { "appOverrides", "overrides" };      
        final String[] appTags = { "app-" + this.getEnvironmentName(), "appSrc", "app" };

        ClassPathScope lastParent = null;
        // A framework that is itself a package gets no root scope here; getRequires appends that
        // package to the required list instead.
        if (fe.getPackageEnvironment() == null) {
            lastParent = fe.getClassPathScope();
        }
        for (PackageEnvironment p : getRequiredPackageEnvironments()) {
            ClassPathScope pkg = p.getPackageClassPathScope();
            pkg.setParentScope(lastParent);
            lastParent = pkg;
        }
        ws.setParentScope(lastParent);
        // The overrides value is split on commas, and each entry becomes a path entry tagged
        // appOverrides and overrides; "overrides,legacy" gives two entries.
        String overridesProp = this.getPrefixedConfigProperty("overrides");
        app.addTagDuringLoad(appTags);
        if (overridesProp != null) {
            app.addPathEntries(wrap(StringUtil.split(overridesProp, ",")).
                    transform(new Func<String, PathEntrySpec>(){

                        @Override
                        public PathEntrySpec map(String i)
                        {
                            PathEntrySpec spec = new PathEntrySpec();
                            spec.path = i;
                            Collections.addAll(spec.tags, appOverrideTags);
                            return spec;
                        }}));
        }
        app.setParentScope(ws);
        return app;
    }

    
    /**
     * Concatenates each required package's files in resolution order; the app's own files are not
     * added here.
     */
    public List<String> getBootstrapJsFiles()
    {
        List<String> files = new ArrayList<String>();
        for (PackageEnvironment p : getRequiredPackageEnvironments()) {
            files.addAll(p.getBootstrapJsFiles());
        }
        return files;
    }
    
    public List<String> getBootstrapCssFiles()
    {
        List<String> files = new ArrayList<String>();
        for (PackageEnvironment p : getRequiredPackageEnvironments()) {
            files.addAll(p.getBootstrapCssFiles());
        }
        return files;
    }
    
    /**
     * app.json is loaded once and cached; if the file is missing this returns null and checks the
     * disk again on the next call.
     */
    public Model.Application getAppModel() {
        if (_appModel == null) {
            File jsonFile = this.getFile(APP_JSON);
            if (jsonFile.exists()) {
                this._appModel = Model.Application.load(jsonFile);
            }
        }
        return this._appModel;
    }

    /**
     * Joins, in order, the framework options (only when the framework is not a package), each
     * package's options, the workspace's and the inherited ones, dropping null and empty entries.
     * Framework "a:1", packages "" and "b:2", workspace null and inherited "c:3" give
     * "a:1,b:2,c:3".
     */
    @Override
    public String getPreprocessorOptions()
    {
        Collection<PackageEnvironment> environments = getRequiredPackageEnvironments();
        FrameworkEnvironment fe = this.getFrameworkEnvironment();
        String opts = null;
        if (fe != null && fe.getPackageEnvironment() == null) {
            opts = fe.getPreprocessorOptions();
        }
        return wrap(opts).
            append(transform(toList(environments), new Func<PackageEnvironment,String>(){

                @Override
                public String map(PackageEnvironment pkg)
                {
                    return pkg.getPackagePreprocessorOptions();
                }})).
            append(getWorkspaceEnvironment().getPreprocessorOptions()).
            append(super.getPreprocessorOptions()).
            filter(new Filter<String>(){
                @Override
                public boolean test(String input)
                {
                    return !isNullOrEmpty(input);
                }}).
            join(",");
    }

    @Override
    public Application getModel()
    {
        return getAppModel();
    }

    /**
     * Removes theme packages, matched by name, from the inherited list.
     */
    @Override
    public Collection<String> getRequiredPackageNames()
    {
        Collection<String> reqs = super.getRequiredPackageNames();
        final Collection<String> bases = this.getThemePackageNames();
        return wrap(reqs).filter(new Filter<String>(){
            @Override
            public boolean test(String input)
            {
                return !bases.contains(input);
            }});
    }
    
    /**
     * The default <dir>/resources is added only when no prefixed resource.paths property is set, a
     * theme is configured and the directory exists.
     */
    @Override
    public List<ResourcePathSpec> getResourcePaths()
    {
        List<ResourcePathSpec> resPaths = super.getResourcePaths();
        if (!this.hasPrefixedConfigProperty("resource.paths")) {
            if (this.hasTheme()) {
                String defaultPath = PathUtil.join(this.getDirectory(), "resources");
                if (new File(defaultPath).exists()) {
                    resPaths.add(this.getResourcePathSpec(defaultPath));
                }
            }
        }
        return resPaths;
    }

    /**
     * Non-theme packages come first, each spec prefixed with its package's environment name; this
     * changes the spec objects the package returned. Theme packages follow unprefixed, base theme
     * first, and the app's own paths come last.
     */
    @Override
    public List<ResourcePathSpec> getAllResourcePaths()
    {
        List<ResourcePathSpec> resPaths = new ArrayList<ResourcePathSpec>();
        for (PackageEnvironment pkg : getRequiredPackagesNoThemes()) {
            String prefix = pkg.getEnvironmentName();
            List<ResourcePathSpec> pkgResPaths = pkg.getResourcePaths();
            for (ResourcePathSpec spec : pkgResPaths) {
                spec.setPrefix(prefix);
            }
            resPaths.addAll(pkgResPaths);
        }
        for (PackageEnvironment pkg : getThemePackageEnvironments()) {
            resPaths.addAll(pkg.getResourcePaths());
        }
        resPaths.addAll(getResourcePaths());
        return resPaths;
    }

    
    /**
     * Uses the app's page model without package requirements.
     */
    @Override
    public String getPageModelPreprocessorOptions()
    {
        return getPageModelPreprocessorOptions(getPageModel(false));
    }
    
    @Override
    public PageModel getPageModel() {
        return getPageModel(true);
    }
    
    /**
     * Each package model is fetched with false, so only that package's own model is added and not
     * its requirements; non-theme packages come before theme packages. A null model from the
     * parent is returned as is.
     */
    public PageModel getPageModel(boolean includeRequirements) {
        PageModel model = super.getPageModel();
        if (model != null && includeRequirements) {
            Func<PackageEnvironment,PageModel> getter = new Func<PackageEnvironment,PageModel>()
            {
                @Override
                public PageModel map(PackageEnvironment i)
                {
                    return i.getPageModel(false);
                }
            };
            model.addRequirements(
                    transform(getRequiredPackagesNoThemes(), getter).
                    append(transform(getThemePackageEnvironments(), getter)));
        }
        return model;
    }
    
    final private static Logger _logger = SenchaLogManager.getLogger();
}
