/*
 * Groups the generator subcommands for workspaces, apps, controllers, views, models, profiles,
 * themes, forms and packages, each built by a create* factory method. Most follow one pattern:
 * execute copies non-empty arguments into setters, doExecute runs a named target, and an
 * overridden getParameters adds "args.*" and path entries to the inherited parameter map. App
 * generation first checks the name as a JavaScript variable, then makes sure a workspace with the
 * framework exists, dispatching the workspace subcommand on this outer object when needed. Model
 * and form field lists are parsed with FieldDef. The legacy template path set on the outer object
 * is stored in the configuration and also passed to app generation.
 */
package com.sencha.command.generator;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BasePluginCommands;
import com.sencha.command.SenchaConfigManager;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.WorkspaceEnvironment;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.ExpressionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

@Doc("Generates models, controllers, etc. or an entire application")
public class GeneratorCommands extends BasePluginCommands
{

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Matches one or more word characters (letters, digits, underscore) and nothing else, e.g.
     * "first_name" passes and "first-name" or "" fails; FieldDef checks names and types with it.
     */
    private static final Pattern _validIdentifier = RegexUtil.getInstance().get("^[\\w]+$");


    /**
     * Base for generators that write into an existing application; the default path is the app.dir
     * config value, or "." when that key is absent.
     */
    public class AppElementGenerator extends BaseNamePathCommand
    {
        protected AppElementGenerator()
        {
            // getWrapperBuildEnvironment belongs to the enclosing GeneratorCommands instance and
            // is reached here from the inner class.
            Configuration config = getWrapperBuildEnvironment().getConfig();
            String path = ObjectUtil.toString(config.get("app.dir"), ".");
            setPath(path);
        }

        public void validateCurrentConfig()
        {
            Configuration config = getConfiguration();
            // Unlike the constructor, which falls back to ".", validation requires app.dir to be
            // present in the configuration.
            if (!config.has("app.dir"))
            {
                _logger.error("Please ensure this command was executed from a valid application directory");
                throw new ExState("Unable to locate 'app.dir' config property from sencha.cfg");
            }
            super.validateCurrentConfig();
        }

    }

    /**
     * Builds the workspace generation parameters; the mode decides whether the framework is copied
     * and whether workspace metadata is created.
     */
    @Doc("Initializes a multi-app workspace")
    public class WorkspaceCommand extends BasePluginCommand
    {

        public String getPath()
        {
            return _path;
        }

        @Doc("Sets the target path for the workspace")
        public void setPath(String path)
        {
            _path = path;
        }

        public void setMode(WorkspaceMode mode)
        {
            _mode = mode;
        }

        public void setFrameworkName(String name)
        {
            _frameworkName = name;
        }

        public String getFrameworkName()
        {
            // Resolves the framework name lazily through mustGetFrameworkName and keeps it in
            // _frameworkName for later calls.
            if (StringUtil.isNullOrEmpty(_frameworkName))
            {
                _frameworkName = mustGetFrameworkName();
            }
            return _frameworkName;
        }

        public void execute(@Configures("path") String path)
        {
            // A null or empty argument keeps the path already set through setPath.
            if (!StringUtil.isNullOrEmpty(path))
            {
                setPath(path);
            }

            doExecute("generate-workspace");
        }

        protected Map<String, Object> getParameters()
        {
            Map<String, Object> params = super.getParameters();
            // args.path receives the absolute form of the target path, and the same value is used
            // below to load the target's environment.
            String absPath = PathUtil.getAbsolutePath(_path);

            params.put("args.path", absPath);

            // With no explicit mode, a full workspace is generated when a framework is available
            // and metadata only otherwise; the choice is stored in _mode, so later calls reuse it.
            if (_mode == null)
            {
                _mode = hasFramework() ? WorkspaceMode.FULL : WorkspaceMode.METADATA;
            }

            if (_mode.includeFramework())
            {
                String frameworkName = getFrameworkName();
                params.put("framework.name", frameworkName);
                // The framework lives in a folder named after it under the workspace path, e.g.
                // path /ws and name ext give /ws/ext, while framework.relative.path is just "ext".
                _frameworkPath = PathUtil.getAbsolutePath(new File(_path, frameworkName));
                params.put("framework.path", _frameworkPath);
                params.put("framework.relative.path", frameworkName);

                // check for framework version
                BuildEnvironment env = BuildEnvironment.load(null, absPath);
                // Only when the target already holds a workspace that can load this framework is
                // the version check below reached; otherwise the copy goes ahead unchanged.
                WorkspaceEnvironment we = env.getWorkspaceEnvironment();
                if (we != null)
                {
                    FrameworkEnvironment fe = we.loadFrameworkEnvironment(frameworkName);
                    if (fe != null)
                    {
                        Configuration current = getConfiguration();
                        File existing = fe.getBaseDir();
                        String fwverstr = current.get("framework.version", String.class);
                        String exverstr = fe.getConfig().get("framework.version", String.class);
                        Version fwver = new Version(fwverstr);
                        Version exver = new Version(exverstr);
                        // Any version difference, older or newer, deletes the existing framework
                        // folder so the copy replaces it; equal versions keep it.
                        if (fwver.compareTo(exver) != 0)
                        {
                            _logger.info("Removing existing framework at {}", existing);
                            FileUtil.delete(existing);
                        }
                        else if (!_mode.includeMetaData())
                        {
                            // if we only need the framework, but we have an existing
                            // same-version framework, skip the copy
                            params.put("args.skipCopy", true);
                        }
                    }
                }
            }
            else
            {
                // don't copy framework when not needed
                params.put("args.skipCopy", true);
            }

            // framework-only won't bootstrap
            if (!_mode.includeMetaData())
            {
                params.put("args.skipCreate", true);
            }

            return params;
        }

        private final Logger _logger = SenchaLogManager.getLogger();

        private String _frameworkName;

        private String _path;

        private String _frameworkPath;

        /**
         * Null means "not chosen yet": getParameters picks FULL or METADATA from hasFramework() on
         * first use.
         */
        private WorkspaceMode _mode = null;

    }

    /**
     * The modes map to the parameters built in WorkspaceCommand.getParameters: FULL copies the
     * framework and creates metadata, FRAMEWORK sets args.skipCreate, and METADATA sets
     * args.skipCopy.
     */
    public enum WorkspaceMode
    {
        @Doc("Fully initialize the workspace (including framework and metadata)")
        FULL, 
        @Doc("Only initialize the framework in the workspace (skip the metadata)")
        FRAMEWORK,
        @Doc("Only initialize the metadata for the workspace (skip the framework)")
        METADATA;

        public boolean includeFramework()
        {
            return this == FULL || this == FRAMEWORK;
        }

        public boolean includeMetaData()
        {
            return this == FULL || this == METADATA;
        }
    }

    /**
     * Generates a starter app; name and path are required. execute applies the name, validates it,
     * applies the path, prepares the workspace and then runs "generate-app".
     */
    @Doc("Generates a starter application")
    public class AppCommand extends BaseNamePathCommand
    {

        public String getLibrary()
        {
            return _library;
        }

        @Doc("the pre-built library to use (core or all). Default: core")
        public void setLibrary(String lib)
        {
            _library = lib;
        }

        @Override
        @Required
        @Doc("The name of the application to generate")
        public void setName(String name)
        {
            super.setName(name);
        }

        @Override
        @Required
        @Doc("The path for the generated application")
        public void setPath(String path)
        {
            super.setPath(path);
        }

        @Doc("The name of the default Controller")
        public void setControllerName(String name)
        {
            _controllerName = name;
        }

        public boolean getRefresh()
        {
            return _refresh;
        }

        @Doc("Set to false to skip the \"app refresh\" of the generated app")
        public void setRefresh(boolean refresh)
        {
            _refresh = refresh;
        }

        @Doc("Overrides the default Starter App template directory")
        public void setStarter(String starterTplDir)
        {
            _starterTplDir = PathUtil.getCanonicalPath(starterTplDir);
        }

        @Doc("The name of the defualt Theme")
        public void setThemeName(String name)
        {
            _themeName = name;
        }

        @Private
        @Doc("Enable upgrade-mode (basically just skips starter app template)")
        public void setUpgrade(boolean enable)
        {
            _upgrade = enable;
        }

        @Doc("The name of the default View")
        public void setViewName(String name)
        {
            _viewName = name;
        }

        public void execute(@Configures("name") String name, @Configures("path") String path)
        {
            if(!StringUtil.isNullOrEmpty(name))
            {
                setName(name);
            }
            
            // The name is checked before the path is applied or any workspace is created, so an
            // invalid name stops the command before anything is written.
            validateAppName();
            
            if(!StringUtil.isNullOrEmpty(path))
            {
                setPath(path);
            }
            
            getBuildEnvironment().detectArchitect(new File(getPath()));
            // The workspace must exist, or must gain the framework, before generate-app runs,
            // because getParameters reads the framework folder from the configuration at the app
            // path.
            generateWorkspace();
            
            doExecute("generate-app");
        }

        protected Map<String, Object> getParameters()
        {
            String wsPkgProp = "framework.packages.dir";
            Map<String, Object> params = super.getParameters();
            String absPath = new File(getPath()).getAbsolutePath();
            // Both the configuration and the environment are loaded at the app path, so they
            // reflect the workspace that generateWorkspace just set up.
            Configuration appConfig = new SenchaConfigManager(absPath).getConfig();
            BuildEnvironment appEnv = BuildEnvironment.load(getSenchaCommand().getCustomConfiguration(), absPath);

            String framework = getFrameworkName();

            // relative path to framework dir
            String frameworkDir = ObjectUtil.toString(appConfig.get(framework + ".dir"));
            String relPath = PathUtil.getRelativePath(absPath, frameworkDir);

            // check if framework packages dir is specified
            String pkgPath = appEnv.hasConfigProperty(wsPkgProp) ? appEnv.getConfigProperty(wsPkgProp).toString()
                    : new File(absPath, relPath + "/packages").getAbsolutePath();
            // relative path to packages dir
            String pkgRelPath = PathUtil.getRelativePath(absPath, pkgPath);

            // Drops one trailing separator, e.g. "../ext/" becomes "../ext"; both paths are then
            // put into Unix form with forward slashes.
            if (relPath.endsWith(File.separator))
            {
                relPath = relPath.substring(0, relPath.length() - File.separator.length());
            }
            if (pkgRelPath.endsWith(File.separator))
            {
                pkgRelPath = pkgRelPath.substring(0, pkgRelPath.length() - File.separator.length());
            }

            relPath = PathUtil.convertPathCharsToUnix(PathUtil.normalizePathCharacters(relPath));
            pkgRelPath = PathUtil.convertPathCharsToUnix(PathUtil.normalizePathCharacters(pkgRelPath));

            params.put("framework.path", relPath);
            params.put("packages.extract.path", pkgRelPath);
            params.put("args.controllerName", _controllerName);
            // The refresh flag is passed as the string "1" or "0" rather than as a boolean.
            params.put("args.refresh", _refresh ? "1" : "0");
            params.put("args.viewName", _viewName);
            params.put("args.themeName", _themeName);
            params.put("args.library", _library);

            // The starter folder, upgrade flag and legacy path are added only when set, so the
            // target's own defaults apply otherwise.
            if (_starterTplDir != null)
            {
                params.put("templates.app.starter.dir", _starterTplDir);
            }

            if (_upgrade)
            {
                params.put("args.upgrade", _upgrade);
            }

            // _legacyTemplatePath is the enclosing GeneratorCommands field, shared by every inner
            // command of that instance.
            if (!StringUtil.isNullOrEmpty(_legacyTemplatePath))
            {
                params.put("legacy.template.path", _legacyTemplatePath);
            }

            return params;
        }

        public void validateAppName()
        {
            String name = getName();
            // Evaluates "var <name> = 1;"; for example "my-app" yields "var my-app = 1;", and any
            // exception from the evaluation is reported as an invalid name.
            String expr = StringUtil.formatString("var %s = 1;", name);

            try
            {
                ExpressionUtil.getInstance().eval(expr, new HashMap());
            }
            catch (Exception ex)
            {
                _logger.error("Application name must be in the format of a valid javascript variable name");
                throw new ExState("Invalid application name : {0}", name);
            }

        }
        
        public void validateCurrentConfig()
        {
            Configuration config = getConfiguration();
            // App generation must be run from a framework folder, signalled by framework.dir in
            // the configuration.
            if (!config.has("framework.dir"))
            {
                _logger.error("Unable to locate 'framework.dir' property from sencha.cfg");
                _logger.error("Please ensure this command was executed from a valid framework directory");
                throw new ExState("Non-framework directory");
            }
            
            super.validateCurrentConfig();
        }
        
        /**
         * Prepares the target path: it fails if the path is already an app (unless upgrading),
         * creates a workspace there if none is found, fails if the target is the workspace root
         * (unless upgrading), and otherwise copies the framework into the workspace when it is
         * missing.
         */
        private void generateWorkspace()
        {
            String appName = getApplicationName();
            String absPath = new File(getPath()).getAbsolutePath();
            
            if (!StringUtil.isNullOrEmpty(appName) && !_upgrade)
            {
                _logger.error("Path {} is already a configured application named : {}", absPath, appName);
                throw new ExState("Path {0} is already configured for application {1}", absPath, appName).raise();
            }
            
            WorkspaceEnvironment we = WorkspaceEnvironment.scan(getBuildEnvironment().getCmdEnvironment(),
                    new File(absPath));
            // When the scan finds no workspace, an empty Configuration has no workspace.dir, which
            // leads to the create branch below.
            Configuration config = (we == null) ? new Configuration() : we.getConfig();

            String workspacePath = ObjectUtil.toStringNotEmpty(config.get("workspace.dir"));
            
            if (workspacePath == null)
            {
                _logger.debug("Creating workspace at: {}", absPath);
                
                // Runs the workspace subcommand on the app path with no mode, so WorkspaceCommand
                // picks FULL or METADATA from hasFramework().
                GeneratorCommands.this.dispatch("workspace", absPath);
                
                _logger.debug("App workspace created at: {}", absPath);
            }
            else
            {
                _logger.debug("Checking {} and {}", workspacePath, absPath);
                
                // In upgrade mode, generating into a path that is itself the workspace root is
                // allowed.
                if (workspacePath.equals(absPath) && !_upgrade)
                {
                    _logger.error("The target folder is already configured as a workspace: {}", absPath);
                    throw new ExState("Cannot generate app to existing workspace root.").raise();
                }
                
                String framework = getFrameworkName();
                
                Configuration wsConfig = null;
                // wsConfig is read from <workspace.config.dir>/sencha.cfg only when that file
                // exists; when it stays null, the third copy condition below is skipped.
                if (config.has("workspace.config.dir"))
                {
                    String cfgFile = config.get("workspace.config.dir", String.class) + File.separator + "sencha.cfg";
                    File wsConfigFile = PathUtil.getCanonicalFile(cfgFile);
                    
                    if (wsConfigFile.exists())
                    {
                        wsConfig = Configuration.read(wsConfigFile);
                    }
                }
                
                // copy the framework unless it is on disk and known to the workspace config
                String frameworkDir = ObjectUtil.toStringNotEmpty(config.get(framework + ".dir"));
                if ((frameworkDir == null) || !new File(frameworkDir).exists()
                        || (wsConfig != null && !wsConfig.has(framework + ".dir")))
                {
                    _logger.info("Workspace does not have framework {} at {} ... copying", framework, workspacePath);
                    
                    // Framework mode copies into the existing workspace root and sets
                    // args.skipCreate, so the workspace metadata is not recreated.
                    GeneratorCommands.this.dispatch("workspace", "-mode", "framework", workspacePath);
                    
                    _logger.debug("App framework added to workspace at: {}", workspacePath);
                }
                else
                {
                    _logger.debug("Workspace is suitable for App at: {}", workspacePath);
                }
            }
        }

        private String _library = "core"; // default to core library

        /**
         * These defaults reach the template as args.controllerName, args.viewName, args.themeName
         * and args.refresh unless the setters override them.
         */
        private String _controllerName = "Main";

        private boolean _refresh = true;

        private String _starterTplDir;

        private String _themeName = "default";

        private boolean _upgrade = false; // don't upgrade by default

        private String _viewName = "Main";

    }

    @Doc("Generates a Controller for the current application")
    public class ControllerCommand extends AppElementGenerator
    {

        @Override
        @Required
        @Doc("The name of the Controller to generate")
        public void setName(String name)
        {
            super.setName(name);
        }
        
        public void execute(@Configures("name") String name)
        {
            // Goes straight to the generate-controller target without copying its argument into
            // setName.
            doExecute("generate-controller");
        }

    }

    /**
     * Parses a packed "name[:type[:label]]" string, e.g. "age:int" gives name age, type int and
     * label null, and "age" alone gets the default type. The name and type must match
     * _validIdentifier; the label is not checked.
     */
    public static class FieldDef
    {
        public String name;
        public String label;
        public String type;
        
        public FieldDef(String packed, String defaultType)
        {
            // Parts after the third are ignored, e.g. "a:b:c:d" gives label "c".
            String[] splits = packed.split(":");
            
            name = splits[0];
            type = splits.length > 1 ? splits[1] : defaultType;
            label = splits.length > 2 ? splits[2] : null;
            
            // An empty name, as in ":int", fails because the pattern needs at least one character.
            if (!_validIdentifier.matcher(name).matches())
            {
                _logger.error("Invalid Field name: {}", name);
                throw new ExState("Invalid Field name: {0}", name).raise();
            }
            
            if (!_validIdentifier.matcher(type).matches())
            {
                _logger.error("Invalid Field type: {}", type);
                throw new ExState("Invalid Field type: {0}", type).raise();
            }
        }
        
        public String getName()
        {
            return name;
        }
        
        public String getLabel()
        {
            return label;
        }
        
        public String getType()
        {
            return type;
        }
        
        public String toString()
        {
            // A null label is printed as "null", e.g. "age:int:null", and the model and form
            // targets receive entries in this form.
            return name + ":" + type + ":" + label;
        }
    }
    
    @Doc("Generates a Form for the current application (Sencha Touch Specific)")
    public class FormCommand extends AppElementGenerator
    {

        public String getFields()
        {
            return _fields;
        }

        @Override
        @Required
        @Doc("The name of the Form to generate")
        public void setName(String name)
        {
            super.setName(name);
        }

        @Required
        @Doc("Comma separated list of \"name:type\" field pairs")
        public void setFields(String fields)
        {
            _fields = fields;
        }

        public String getXtype()
        {
            return _xtype;
        }

        @Doc("The xtype for the form. Defaults to the lowercase form of the name.")
        public void setXtype(String xtype)
        {
            _xtype = xtype;
        }

        public void execute(@Configures("name") String name, @Configures("fields") String fields, @Configures("xtype") String xtype)
        {
            if(!StringUtil.isNullOrEmpty(name))
            {
                setName(name);
            }
            
            if(!StringUtil.isNullOrEmpty(fields))
            {
                setFields(fields);
            }
            
            if(!StringUtil.isNullOrEmpty(xtype))
            {
                setXtype(xtype);
            }
                    
            doExecute("generate-form");
        }
        
        @Override
        protected Map<String, Object> getParameters()
        {
            Map<String, Object> params = super.getParameters();
            // The xtype defaults to the lowercase name, e.g. "UserForm" gives "userform".
            String xtype = StringUtil.defaultString(_xtype, getName().toLowerCase());
            List<String> fields = new ArrayList<String>();
            
            // Entries are split on commas with no trimming, so "a, b" yields " b", which fails the
            // identifier check in FieldDef.
            for (String f: _fields.split(","))
            {
                FieldDef def = new FieldDef(f, "text");
                
                if (def.label == null)
                {
                    // Missing labels are filled from the name, e.g. "email" becomes
                    // "email:text:Email".
                    def.label = StringUtil.capitalize(def.name);
                }
                
                fields.add(def.toString());
            }
            
            // The rebuilt entries are joined back with commas into one args.fields value.
            params.put("args.fields", StringUtil.join(fields, ","));
            params.put("args.xtype", xtype);
            
            return params;
        }
        
        private String _fields;
        
        private String _xtype;

    }

    @Doc("Generates a Model for the current application")
    public class ModelCommand extends AppElementGenerator
    {

        @Override
        @Required
        @Doc("The name of the Model")
        public void setName(String name)
        {
            super.setName(name);
        }

        public String getFields()
        {
            return _fields;
        }

        @Required
        @Doc("Comma separated list of \"name:type\" field pairs")
        public void setFields(String fields)
        {
            _fields = fields;
        }
        
        @Doc("The base class of the Model (default: Ext.data.Model)")
        public void setBase(String base)
        {
            _base = base;
        }

        public void execute(@Configures("name") String name, @Configures("fields") String fields)
        {
            if(!StringUtil.isNullOrEmpty(name))
            {
                setName(name);
            }
            
            if(!StringUtil.isNullOrEmpty(fields))
            {
                setFields(fields);
            }
            
            doExecute("generate-model");            
        }
        
        protected Map<String, Object> getParameters()
        {
            Map<String, Object> params = super.getParameters();
            List<String> fields = new ArrayList<String>();
            
            for (String f: _fields.split(","))
            {
                // Fields without a type default to "auto" here, unlike the form's "text".
                FieldDef def = new FieldDef(f, "auto");
                // Labels are dropped, e.g. "age:int:Age" becomes "age:int:null".
                def.label = null;
                fields.add(def.toString());
            }
            
            _logger.debug("Adding fields : {}", StringUtil.join(fields, ","));
            params.put("args.fields", StringUtil.join(fields, ","));
            
            // With no base set, the model extends Ext.data.Model.
            params.put("args.base", StringUtil.defaultString(_base, "Ext.data.Model"));
            
            return params;
        }

        private String _base;
        
        private String _fields;

    }

    @Doc("Generates a Profile for the current application (Sencha Touch Specific)")
    public class ProfileCommand extends AppElementGenerator
    {

        @Override
        @Required
        @Doc("The name of the Profile to generate")
        public void setName(String name)
        {
            super.setName(name);
        }
        
        public void execute(@Configures("name") String name)
        {
            // Goes straight to the generate-profile target without copying its argument into
            // setName.
            doExecute("generate-profile");
        }

    }

    /**
     * Generates a theme into the current folder by default; getParameters adds the framework
     * location relative to that path.
     */
    @Doc("Generates a theme page for slice operations (Ext JS Specific)")
    public final class ThemeCommand extends BaseNamePathCommand
    {

        public ThemeCommand()
        {
            setPath(".");
        }

        @Doc("The name of the theme package to extend (Ext JS 4.2+ only)")
        public void setExtend(String extend)
        {
            _extend = extend;
        }

        @Override
        @Required
        @Doc("The name of the Theme to generate")
        public void setName(String name)
        {
            super.setName(name);
        }
        
        public void execute(@Configures("name") String name)
        {
            if(!StringUtil.isNullOrEmpty(name))
            {
                setName(name);
            }
            
            doExecute("generate-theme");
        }

        protected Map<String, Object> getParameters()
        {
            Map<String, Object> params = super.getParameters();

            String fwpath = mustGetFrameworkPath();
            // The framework path is made relative to the theme path, loses one trailing separator,
            // and is put into forward-slash form, the same way AppCommand builds framework.path.
            String relPath = PathUtil.getRelativePath(getPath(), fwpath);

            if (relPath.endsWith(File.separator))
            {
                relPath = relPath.substring(0, relPath.length() - File.separator.length());
            }
            relPath = PathUtil.convertPathCharsToUnix(PathUtil.normalizePathCharacters(relPath));

            params.put("framework.path", relPath);

            // theme.extend.name is passed only when setExtend was called.
            if (_extend != null)
            {
                params.put("theme.extend.name", _extend);
            }

            return params;
        }

        private String _extend;

    }

    /**
     * Returns this command's build environment; AppElementGenerator's constructor uses it to read
     * app.dir.
     */
    private BuildEnvironment getWrapperBuildEnvironment()
    {
        return getBuildEnvironment();
    }

    /**
     * Each create* method returns a new inner command bound to this GeneratorCommands instance, so
     * the commands share its configuration and legacy template path.
     */
    public WorkspaceCommand createWorkspace()
    {
        return new WorkspaceCommand();
    }

    public AppCommand createApp()
    {
        return new AppCommand();
    }

    public ControllerCommand createController()
    {
        return new ControllerCommand();
    }

    public ViewCommand createView()
    {
        return new ViewCommand();
    }

    public ModelCommand createModel()
    {
        return new ModelCommand();
    }

    public GeneratePackageCommand createPackage()
    {
        // GeneratePackageCommand is a top-level class, so unlike the others it is created without
        // this outer instance.
        return new GeneratePackageCommand();
    }

    public ProfileCommand createProfile()
    {
        return new ProfileCommand();
    }

    public ThemeCommand createTheme()
    {
        return new ThemeCommand();
    }
    
    public FormCommand createForm()
    {
        return new FormCommand();
    }

    @Doc("Generates a View for the current application (Ext JS Specific)")
    public class ViewCommand extends AppElementGenerator
    {

        @Override
        @Required
        @Doc("The name of the View to generate")
        public void setName(String name)
        {
            super.setName(name);
        }

        public void execute(@Configures("name") String name)
        {
            // Goes straight to the generate-view target without copying its argument into setName.
            doExecute("generate-view");
        }

    }

    /**
     * Stores the path in the configuration under legacy.template.path and in the field that
     * AppCommand.getParameters reads.
     */
    public void setLegacyTemplatePath(String path)
    {
        getConfiguration().set("legacy.template.path", path);
        _legacyTemplatePath = path;
    }

    public String getLegacyTemplatePath()
    {
        return _legacyTemplatePath;
    }

    private String _legacyTemplatePath;
}
