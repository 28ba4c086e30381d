/*
 * Generates Sencha projects: a workspace, a starter application, and controllers, views, models,
 * forms, profiles and themes inside an existing application. Each command gathers options from
 * setters or execute arguments, fills a property map and passes it with a target name to the
 * inherited run. Before the base check, validateCurrentConfig requires framework.dir for the
 * workspace and app commands and app.dir for the element generators. AppCommand may run
 * WorkspaceCommand first to create a workspace or add a missing framework, then reads the
 * configuration again to compute the framework path relative to the application. Model and form
 * commands parse "name:type" lists into FieldDef objects and reject any name or type that is not
 * made of word characters.
 */
package com.sencha.command.generator;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BasePluginCommands;
import com.sencha.command.SenchaConfigManager;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

@Doc("Generates models, controllers, etc. or an entire application")
public class GeneratorCommands extends BasePluginCommands {

	private static final Logger _logger = SenchaLogManager.getLogger();

	public GeneratorCommands() {
	}

	@Doc("Initializes a multi-app workspace")
	public class WorkspaceCommand extends BasePluginCommand {
		
		private String _path;
		private String _frameworkPath;
		/**
		 * Both flags start true and are cleared by setFrameworkPath and setWorkspacePath; execute
		 * turns them into args.skipCopy and args.skipCreate.
		 */
		private boolean _copyFramework = true;
		private boolean _createWorkspace = true;
		
		@Doc("Sets the target path for the workspace")
		public void setPath(String path) {
			_path = path;
		}
		
		
		/**
		 * Uses an already present framework: copying is switched off, so execute sends this path
		 * and args.skipCopy instead of a location inside the workspace.
		 */
		public void setFrameworkPath(String path) {
			_copyFramework = false;
			_frameworkPath = path;
		}
		
		/**
		 * Targets an existing workspace: besides setting the path it switches off creation, so
		 * AppCommand can use it to copy only a missing framework.
		 */
		public void setWorkspacePath(String path) {
			_createWorkspace = false;
			setPath(path);
		}


		/**
		 * A non-empty path argument overrides the setter. When copying, the framework path becomes
		 * the absolute form of <path>/<framework name>, e.g. path "ws" and framework "ext" give
		 * <cwd>/ws/ext; framework.relative.path is always just the framework name.
		 */
		public void execute(@Configures("path") String path) {
			if (!StringUtil.isNullOrEmpty(path)) {
				setPath(path);
			}
			String frameworkName = mustGetFrameworkName();
			Map<String, Object> props = new HashMap<String, Object>();
			props.put("args.path", PathUtil.getAbsolutePath(_path));
			props.put("framework.name", frameworkName);
			if (_copyFramework) {
				_frameworkPath = PathUtil.getAbsolutePath(new File(_path, frameworkName));
			} else  {
				props.put("args.skipCopy", true);
			}
			if (!_createWorkspace) {
				props.put("args.skipCreate", true);
			}
			props.put("framework.path", _frameworkPath);
			props.put("framework.relative.path", frameworkName);
			run("generate-workspace", props);
		}

		@Override
		public void validateCurrentConfig() {
			
			Configuration config = this.getConfiguration();
			// Without framework.dir in the loaded configuration an ExState stops the command
			// before the base validation runs.
			if (!config.has("framework.dir")) {
				_logger.error("Unable to locate 'framework.dir' property from sencha.cfg");
				_logger.error("Please ensure this command was executed from a valid framework directory");
				throw new ExState("Non-framework directory");
			}
			super.validateCurrentConfig();
		}
	}

	@Doc("Generates a starter application")
	public class AppCommand extends BaseNamePathCommand {

		/**
		 * Defaults passed to the generate-app target unless the matching setters are called.
		 */
		private String _library = "core";
		private boolean _upgrade = false;
		private String _controllerName = "Main";
		private String _viewName = "Main";
		private String _themeName = "theme";
		

		public AppCommand() {
		}
		
		@Doc ("the pre-built library to use (core or all). Default: core")
		public void setLibrary(String lib) {
			this._library = lib;
		}

		public String getLibrary() {
			return _library;
		}
		
		@Override
		@Required
		@Doc ("The path for the generated application")
		public void setPath(String path) {
			super.setPath(path);
		}
		
		@Doc ("The name of the default Controller")
		public void setControllerName(String name) {
			_controllerName = name;
		}
		
		@Doc ("The name of the defalut View")
		public void setViewName(String name) {
			_viewName = name;
		}
		
		@Doc ("The name of the defualt Theme")
		public void setThemeName(String name) {
			_themeName = name;
		}

		public void setUpgrade(boolean enable) {
			_upgrade = enable;
		}

		public void execute(@Configures("name") String name, @Configures("path") String path) {

			Map<String, Object> props = new HashMap<String, Object>();

			// Non-empty arguments override the values set through setName and setPath.
			if (!StringUtil.isNullOrEmpty(name)) {
				setName(name);
			}

			if (!StringUtil.isNullOrEmpty(path)) {
				setPath(path);
			}

			String framework = getFrameworkName();
			String appName = getApplicationName();
			String workspacePath = getWorkspacePath();
			String absPath = new File(getPath()).getAbsolutePath();

			// A non-empty application name means the path already holds an application; that is
			// allowed only with upgrade.
			if (!StringUtil.isNullOrEmpty(appName)) {
				if (!_upgrade) {
					_logger.error("Path {} is already a configured application named : {}", this.getPath(), appName);
					throw new ExState(StringUtil.formatString("Path %s is already configured for application %s", this.getPath(), appName));
				}
			}

			// Configuration as seen from the target path tells whether it already lies inside a
			// workspace.
			Configuration config = new SenchaConfigManager(this.getPath()).getConfig();
			// No workspace: one is created rooted at the application path itself, with the
			// framework copied in.
			if (!config.has("workspace.dir")) {
				_logger.debug("creating workspace at '{}'", getPath());
				WorkspaceCommand cmd = new WorkspaceCommand();
				cmd.setConfiguration(this.getConfiguration());
				cmd.execute(this.getPath());
			} else {
				// The workspace root from the configuration replaces the value read earlier and is
				// compared with the absolute application path.
				workspacePath = config.get("workspace.dir").toString();
				_logger.debug("checking {} and {}", workspacePath, absPath);
				// Paths are compared as plain strings; generating into the workspace root itself
				// is refused unless upgrading.
				if (workspacePath.equals(absPath) && !_upgrade) {
					_logger.error("The specified application path {} is already configured as a workspace", getPath());
					throw new ExState("Cannot generate application to existing workspace root.");
				} else if (!config.has(framework + ".dir") || (config.get(framework + ".dir") != null && !new File(config.get(framework + ".dir").toString()).exists())) {
					_logger.info("Workspace does not have framework {}, Copying framework to '{}'", framework, workspacePath);
					WorkspaceCommand cmd = new WorkspaceCommand();
					cmd.setConfiguration(this.getConfiguration());
					cmd.setWorkspacePath(workspacePath);
					cmd.execute(null);
				}
			}



			// Configuration is read again after the workspace steps above so <framework>.dir
			// reflects any workspace just created or updated.
			absPath = new File(getPath()).getAbsolutePath();
			config = new SenchaConfigManager(getPath()).getConfig();
			String fwPath = config.get(framework + ".dir").toString();
			
			// The framework location relative to the application, with a trailing separator
			// dropped and separators turned to forward slashes, so a result such as "..\ext\" ends
			// up as "../ext".
			String relPath = PathUtil.getRelativePath(absPath, fwPath);
			if (relPath.endsWith(File.separator)) {
				relPath = relPath.substring(0, relPath.length() - File.separator.length());
			}
			props.put("framework.path", PathUtil.convertPathCharsToUnix(PathUtil.normalizePathCharacters(relPath)));
			props.put("args.controllerName", _controllerName);
			props.put("args.viewName", _viewName);
			props.put("args.themeName", _themeName);
			props.put("args.library", _library);
			// args.upgrade is only present when upgrading, so the target sees it absent otherwise.
			if (_upgrade) {
				props.put("args.upgrade", this._upgrade);
			}
			run("generate-app", props);
		}

		@Override
		public void validateCurrentConfig() {

			Configuration cfg = this.getConfiguration();
			if (!cfg.has("framework.dir")) {
				_logger.error("Unable to locate 'framework.dir' property from sencha.cfg");
				_logger.error("Please ensure this command was executed from a valid framework directory");
				throw new ExState("Non-framework directory");
			}
			
			super.validateCurrentConfig();
		}
		
	}
	
	public class AppElementGenerator extends BaseNamePathCommand {
		
		/**
		 * Element generators work on the current directory unless a path is set.
		 */
		protected AppElementGenerator() {
			setPath(".");
		}
		
		
		@Override
		public void validateCurrentConfig() {
			Configuration config = this.getConfiguration();
			// Requires app.dir, so these commands only run from within a generated application.
			if (!config.has("app.dir")) {
				_logger.error("Please ensure this command was executed from a valid application directory");
				throw new ExState("Unable to locate 'app.dir' config property from sencha.cfg");
			}
			super.validateCurrentConfig();
		}
	}

	@Doc("Generates a Controller for the current application")
	public class ControllerCommand extends AppElementGenerator {

		@Override
		@Required
		@Doc ("The name of the Controller to generate")
		public void setName(String name) {
			super.setName(name);
		}
		
		public void execute(@Configures("name") String name) {
			run("generate-controller");
		}
	}

	@Doc("Generates a View for the current application (ExtJS Specific")
	public class ViewCommand extends AppElementGenerator {

		@Override
		@Required
		@Doc ("The name of the View to generate")
		public void setName(String name) {
			super.setName(name);
		}
		
		public void execute(@Configures("name") String name) {
			run("generate-view");
		}
	}

	/**
	 * Holds one field of a model or form; the getters are used for validation and serialisation,
	 * and the list of these goes to the target as args.fields.
	 */
	public static class FieldDef {
		
		public String name;
		public String label;
		public String type;

		public String getName() {
			return name;
		}
		
		public String getLabel() {
			return label;
		}
		
		public String getType() {
			return type;
		}
		
	}

	@Doc("Generates a Model for the current application")
	public class ModelCommand extends AppElementGenerator {

		private String _fields;

		@Override
		@Required
		@Doc ("The name of the Model to generate")
		public void setName(String name) {
			super.setName(name);
		}

		@Required
		@Doc ("Comma separated list of \"name:type\" field pairs")
		public void setFields(String fields) {
			_fields = fields;
		}
		
		public void execute(@Configures("name") String name, @Configures("fields") String fields) {
			Map<String, Object> props = new HashMap<String, Object>();
			List<FieldDef> fieldDefs = new ArrayList<FieldDef>();
			// Each comma-separated "name:type" entry becomes a FieldDef, with "auto" when no type
			// is given; e.g. "id:int,title" gives id/int and title/auto. Anything after a second
			// colon is dropped.
			for (String f : _fields.split(",")) {
				String[] splits = f.split(":");
				FieldDef fd = new FieldDef();
				fd.name = splits[0];
				if (splits.length>1) {
					fd.type = splits[1];
				} else {
					fd.type = "auto";
				}
				fieldDefs.add(fd);
			}
			// All fields are parsed first, then each name and type must be one or more of
			// [A-Za-z0-9_]; the first failure logs and throws, so nothing is generated. E.g.
			// "first name:string" fails on the space, and an empty entry fails its name.
			Pattern validIdentifier = RegexUtil.getInstance().get("^[\\w]+$");
			for (FieldDef def : fieldDefs) {
				if (!validIdentifier.matcher(def.getName()).matches()) {
					_logger.error("{} is not a valid field name", def.getName());
					throw new ExState("Invalid Field Name");
				}
				if (!validIdentifier.matcher(def.getType()).matches()) {
					_logger.error("{} is not a valid field type", def.getType());
					throw new ExState("Invalid Field type");
				}
			}
			// The JSON form is built only for this debug line; the target receives the FieldDef
			// list itself.
			_logger.debug("adding fields : {}", StringUtil.escapeForLogging(JsonUtil.toJson(fieldDefs)));
			props.put("args.fields", fieldDefs);
			run("generate-model", props);
		}
	}

	@Doc("Generates a Form for the current application (Touch Specific)")
	public class FormCommand extends AppElementGenerator {

		private String _xtype;
		private String _fields;

		@Override
		@Required
		@Doc ("The name of the Form to generate")
		public void setName(String name) {
			super.setName(name);
		}

		@Required
		@Doc ("Comma separated list of \"name:type\" field pairs")
		public void setFields(String fields) {
			_fields = fields;
		}

		@Doc ("the xtype for the form.  Defaults to the lowercase form of the name.")
		public void setXtype(String xtype) {
			_xtype = xtype;
		}

		public void execute(@Configures("name") String name, @Configures("fields") String fields, @Configures("xtype") String xtype) {
			List<FieldDef> fieldDefs = new ArrayList<FieldDef>();
			Map<String, Object> props = new HashMap<String, Object>();
			FieldDef fd;
			// As in ModelCommand, but a missing type becomes "text" and each label is the
			// upper-cased name, e.g. "email" gets label "EMAIL".
			for (String f : _fields.split(",")) {
				fd = new FieldDef();
				String[] splits = f.split(":");
				fd.name = splits[0];
				fd.label = fd.name.toUpperCase();
				if (splits.length>1) {
					fd.type = splits[1];
				} else {
					fd.type = "text";
				}
				fieldDefs.add(fd);
			}
			// When the xtype argument is empty, the lower-cased command name is used, e.g.
			// "UserForm" becomes "userform".
			if (StringUtil.isNullOrEmpty(xtype)) {
				xtype = getName().toLowerCase();
			}
			// Same word-character rule as ModelCommand, applied to every name and type before
			// generating.
			Pattern validIdentifier = RegexUtil.getInstance().get("^[\\w]+$");
			for (FieldDef def : fieldDefs) {
				if (!validIdentifier.matcher(def.getName()).matches()) {
					_logger.error("{} is not a valid field name", def.getName());
					throw new ExState("Invalid Field Name");
				}
				if (!validIdentifier.matcher(def.getType()).matches()) {
					_logger.error("{} is not a valid field type", def.getType());
					throw new ExState("Invalid Field type");
				}
			}
			props.put("args.fields", fieldDefs);
			props.put("args.xtype", xtype);
			run("generate-form", props);
		}
	}

	@Doc("Generates a Profile for the current application (Touch Specific)")
	public class ProfileCommand extends AppElementGenerator {

		@Override
		@Required
		@Doc ("The name of the Profile to generate")
		public void setName(String name) {
			super.setName(name);
		}
		
		public void execute(@Configures("name") String name) {
			run("generate-profile");
		}
	}

	@Doc("Generates a theme page for slice operations (ExtJS Specific)")
	public class ThemeCommand extends AppElementGenerator {

		@Override
		@Required
		@Doc ("The name of the Theme to generate")
		public void setName(String name) {
			super.setName(name);
		}
		
		/**
		 * The name defaults to "theme", so the command runs without a name option.
		 */
		public ThemeCommand() {
			super();
			setName("theme");
		}
		
		public void execute(@Configures("name") String name) {
			// A non-empty argument replaces the default or the set name.
			if (!StringUtil.isNullOrEmpty(name)) {
				setName(name);
			}
			Map<String, Object> props = new HashMap<String, Object>();
			String fwpath = mustGetFrameworkPath();
			// The framework location relative to the command path, trailing separator removed and
			// separators turned to forward slashes, as in AppCommand.
			String relPath = PathUtil.getRelativePath(this.getPath(), fwpath);
			if (relPath.endsWith(File.separator)) {
				relPath = relPath.substring(0, relPath.length() - File.separator.length());
			}
			props.put("framework.path", PathUtil.convertPathCharsToUnix(PathUtil.normalizePathCharacters(relPath)));
			run("generate-theme", props);
		}
	}



	/**
	 * Each factory call returns a new inner command tied to this command set.
	 */
	public WorkspaceCommand createWorkspace() {
		return new WorkspaceCommand();
	}

	public AppCommand createApp() {
		return new AppCommand();
	}

	public ControllerCommand createController() {
		return new ControllerCommand();
	}

	public ViewCommand createView() {
		return new ViewCommand();
	}

	public ModelCommand createModel() {
		return new ModelCommand();
	}

	public ProfileCommand createProfile() {
		return new ProfileCommand();
	}

	public ThemeCommand createTheme() {
		return new ThemeCommand();
	}
	
	public FormCommand createForm() {
		return new FormCommand();
	}
}
