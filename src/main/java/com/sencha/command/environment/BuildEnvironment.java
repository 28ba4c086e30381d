/*
 * Finds the nearest recognizable project folder at or above a directory and builds the matching
 * environment (app, framework, package or workspace) on top of a Cmd environment, exposing its
 * settings through a prefixed Configuration. The static load creates the Cmd environment first;
 * instance load canonicalizes the path, delegates to a known workspace, then uses scan to walk up
 * to a recognized base directory. Each environment keeps its own Configuration seeded from an
 * initial configuration, and most getters read keys of the form "<prefix>.<name>" from it. Errors
 * caught by guard are stored as Failure records and only surface when checkState or a mustGet
 * method is called with a matching Zone. Plugin execution builds a fresh PluginManager per call,
 * gathering plugin directories from config, the Cmd install and extensions.
 */
package com.sencha.command.environment;

import com.sencha.ant.AntScript;
import com.sencha.command.Sencha;
import com.sencha.command.extensions.Extension;
import com.sencha.command.plugin.PluginManager;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.page.PageModel;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.JsonUtil;
import com.sencha.util.Locator;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionRange;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * <p>
 * Base class for the environments Cmd is able to work with, such as workspaces, frameworks,
 * applications, packages and Cmd itself. Each environment holds the configuration known for its
 * directory, which can come from the base configuration or from files on disk (such as sencha.cfg,
 * json settings, plugins and metadata).
 * </p>
 * Environments can be nested, and a nested environment can inherit the configuration of its
 * parent.
 */
public abstract class BuildEnvironment
{

  public static final String CONFIG_FILE_NAME = "sencha.cfg";
  public static final String SENCHA_DIR = ".sencha";


  /**
   * Creates the Cmd environment from the given configuration and loads the environment recognized
   * at or above the given directory. Falls back to the Cmd environment when nothing is recognized.
   *
   * @param baseConfig the base configuration for the Cmd environment
   * @param directory the directory to start scanning from
   * @return the loaded environment, or the Cmd environment
   */
  static public BuildEnvironment load(Configuration baseConfig, File directory)
  {
    // The Cmd environment is always built first, because every other environment is constructed
    // with it as its parent and pulls its initial configuration from it.
    BuildEnvironment cmdEnv = new CmdEnvironment(baseConfig);
    // Instance load with no base config; yields null when no recognized folder is found at or
    // above the directory.
    BuildEnvironment env = cmdEnv.load(directory);
    return ObjectUtil.notNull(env, cmdEnv);
  }

  static public BuildEnvironment load(Configuration baseConfig, String directory)
  {
    return BuildEnvironment.load(baseConfig, new File(directory));
  }

  /**
   * Loads the environment recognized at or above the given directory. When a workspace other than
   * this environment is known, loading is delegated to that workspace.
   *
   * @param directory the directory to start scanning from
   * @param baseConfig the base configuration for the new environment, may be null
   * @return the loaded environment, or null if nothing is recognized
   */
  public BuildEnvironment load(File directory, Configuration baseConfig)
  {
    // Canonicalizing first means the scan below walks real parent directories, so paths like
    // "a/../b" or symlinks do not cut the walk short.
    directory = PathUtil.getCanonicalFile(directory);

    // This base class returns null here, so delegation only happens in subclasses that know their
    // workspace.
    WorkspaceEnvironment workspace = getWorkspaceEnvironment();

    if (workspace != null && workspace != this)
    {
      // Delegating lets the workspace become the parent of whatever is found, so nested apps and
      // packages see the workspace settings.
      return workspace.load(directory, baseConfig);
    }

    CmdEnvironment cmdEnv = getCmdEnvironment();
    BuildEnvironment env = null;

    File baseDir = scan(directory);
    if (baseDir != null)
    {
      // The test order matches scan, so the type chosen here is the same one that made scan stop;
      // a folder matching several types is treated as an app first, then framework, package,
      // workspace.
      if (AppEnvironment.recognize(baseDir))
        env = new AppEnvironment(cmdEnv, workspace, baseDir, baseConfig);
      else if (FrameworkEnvironment.recognize(baseDir))
        env = new FrameworkEnvironment(cmdEnv, workspace, baseDir, baseConfig);
      else if (PackageEnvironment.recognize(baseDir))
        env = new PackageEnvironment(cmdEnv, workspace, null, baseDir, baseConfig);
      else if (WorkspaceEnvironment.recognize(baseDir))
        env = new WorkspaceEnvironment(cmdEnv, baseDir, baseConfig);
    }
    if (env != null)
    {
      // Records both the requested folder and the recognized root; e.g. loading from /ws/app/src
      // inside app /ws/app stores load.dir=/ws/app/src and dir=/ws/app.
      env.getConfig().set("buildenvironment.load.dir", directory.toString());
      env.getConfig().set("buildenvironment.dir", baseDir.toString());
    }
    return env;
  }

  public BuildEnvironment load(File directory)
  {
    return load(directory, null);
  }

  /**
   * Walks from the canonical directory up through its parents and returns the first one any
   * environment type recognizes.
   */
  public File scan(File directory)
  {
    directory = PathUtil.getCanonicalFile(directory);

    File baseDir = directory;

    while (baseDir != null)
    {
      if (AppEnvironment.recognize(baseDir))
        return baseDir;
      else if (FrameworkEnvironment.recognize(baseDir))
        return baseDir;
      else if (PackageEnvironment.recognize(baseDir))
        return baseDir;
      else if (WorkspaceEnvironment.recognize(baseDir))
        return baseDir;

      //  Crawl up until something is recognized...
      baseDir = baseDir.getParentFile();
    }
    // Only reached once getParentFile has run past the filesystem root, so the result here is
    // always null.
    return baseDir;
  }

  // Constructor - REVIEW: if any of the following args could be null-value, deal with it.
  BuildEnvironment(String prefix, CmdEnvironment cmdEnv, File baseDir, String configPath,
    Configuration baseConfig)
  {
    // Initial config precedence: an explicit baseConfig, otherwise the Cmd environment's initial
    // config, otherwise an empty Configuration (the case for the Cmd environment itself when built
    // without a parent).
    if (baseConfig != null)
    {
      _initialConfig = baseConfig;
    }
    else if (cmdEnv != null)
    {
      _initialConfig = cmdEnv.getInitialConfig();
    }
    else
    {
      _initialConfig = new Configuration();
    }

    _baseDir = PathUtil.getCanonicalFile(baseDir);
    _configPrefix = prefix;
    _cmdEnv = cmdEnv;
    _config = new Configuration();
    // The working config starts from the initial config so environment-specific keys set later sit
    // alongside inherited ones.
    _config.setNewProperties(_initialConfig);
    _config.set(prefix + ".dir", _baseDir.toString());
    File configDir;
    // Config directory rules: null path gives baseDir/.sencha/<prefix> (e.g. prefix "app" at /w/a
    // gives /w/a/.sencha/app), an empty path uses baseDir itself, any other path is resolved
    // relative to baseDir.
    if (configPath == null)
    {
      configDir = new File(new File(_baseDir, SENCHA_DIR), prefix);
    }
    else if (configPath.length() == 0)
    {
      configDir = _baseDir;
    }
    else
    {
      configDir = new File(_baseDir, configPath);
    }
    if (configDir != null)
    {
      _config.set(prefix + ".config.dir", configDir.toString());
    }

  }

  BuildEnvironment(String prefix, CmdEnvironment cmdEnv, File baseDir, String configPath)
  {
    this(prefix, cmdEnv, baseDir, configPath, null);
  }


  BuildEnvironment(String prefix, CmdEnvironment cmdEnv, File baseDir)
  {
    this(prefix, cmdEnv, baseDir, null);
  }

  /**
   * The environment lookup getters in this class return null; subclasses override the ones they
   * can answer, and the mustGet methods turn a null into an error.
   */
  public AppEnvironment getAppEnvironment()
  {
    return null;
  }

  public CmdEnvironment getCmdEnvironment()
  {
    return _cmdEnv;
  }

  public AppOrPackageEnvironment getAppOrPackageEnvironment()
  {
    return null;
  }

  public FrameworkEnvironment getFrameworkEnvironment()
  {
    return null;
  }

  public PackageEnvironment getPackageEnvironment()
  {
    return null;
  }

  public WorkspaceEnvironment getWorkspaceEnvironment()
  {
    return null;
  }

  public BuildEnvironment apply()
  {
    return this;
  }

  /**
   * Flags architect mode in the config only when a ".architect" entry exists in the given folder;
   * otherwise the config is left as is.
   */
  public void detectArchitect(File appDir)
  {
    File architectFile = new File(appDir, ".architect");
    if (architectFile.exists())
    {
      getConfig().set("cmd.architect.mode", "true");
    }
  }

  //<Plugin-Methods>
  public void execute(String target, Map<String, Object> params)
  {
    execute(target, params, getConfig());
  }

  public void execute(String target, Map<String, Object> params, Configuration config)
  {
    // A new PluginManager is created on every call, so plugin scans never accumulate across
    // executions; _pluginFile, however, is a field and keeps the first plugin.xml found on earlier
    // calls.
    _pluginManager = new PluginManager();
    _pluginManager.setConfiguration(config);
    loadPlugins(config);
    _pluginManager.load(_pluginFile);

    _pluginManager.apply(params);

    // Phases run in a fixed order: for target "build" that is "-before-build", then "build", then
    // "-after-build", the latter two through the reverse-order execution methods.
    _pluginManager.execute("-before-" + target);
    _pluginManager.executeReverseFirst(target);
    _pluginManager.executeReverse("-after-" + target);
  }
  //</Plugin-Methods>

  //<Configuration-Work>
  public void syncSystemProperties()
  {
    // Every config key starting with "system." becomes a JVM system property with that prefix
    // removed, e.g. "system.file.encoding" sets "file.encoding".
    final String system = "system.";
    _config.each(system, new Configuration.Each()
    {
      public boolean each(String key, Object value)
      {
        String name = key.substring(system.length());
        String val = ObjectUtil.toString(value);
        _logger.debug("Setting Java system property: {}=\"{}\"", name, val);
        System.setProperty(name, val);
        return true;
      }
    });
  }

  /**
   * Order matters: loadPlugins keeps the first plugin.xml it finds, so the app config folder wins
   * over workspace and framework ones.
   */
  protected String[] getPluginDirProperties()
  {
    return new String[]{ "app.config.dir", "workspace.config.dir", "framework.config.dir" };
  }

  /**
   * Reads plugin.xml from this environment's config directory into an Ant script object.
   */
  protected AntScript getPluginFile()
  {
    AntScript script = new AntScript();
    script.load(new File(getConfigDirectory(), "plugin.xml"));
    return script;
  }

  /**
   * Returns true when the folder exists and was scanned; a plugin.xml is only remembered while
   * none has been picked yet, so the earliest scanned folder wins.
   */
  private boolean loadPlugins(File dir)
  {
    if (dir != null && dir.exists())
    {
      _pluginManager.scan(dir);
      if (_pluginFile == null)
      {

        _logger.debug("Checking for plugin.xml in: {}", dir);
        File file = new File(dir, "plugin.xml");
        if (file.exists())
        {
          _logger.debug("Loading plugin: {}", file);
          _pluginFile = file;
        }
      }
      return true;
    }
    return false;
  }

  private void loadPlugins(Configuration config)
  {
    for (String propName : getPluginDirProperties())
    {
      loadPlugins(config.get(propName, File.class));
    }
    // After the configured folders, the "plugins" folder from the Cmd install location is scanned.
    loadPlugins(Locator.getBaseFile("plugins"));

    // Falls back to the Cmd environment's config directory only when cmd.dir is missing or points
    // to a folder that does not exist.
    if (!loadPlugins(config.get("cmd.dir", File.class)))
    {
      loadPlugins(getCmdEnvironment().getConfigDir());
    }

    // Extension folders are scanned last, so their plugin.xml is used only if no earlier folder
    // supplied one.
    for (Extension extension : Sencha.getExtensionLoader().getExtensions())
    {
      loadPlugins(extension.getDirectory());
    }

  }

  /**
   * Replays failures stored by guard; the first one whose zone counts as important for the
   * requested zone is thrown, and less important ones are only logged as warnings.
   */
  public void checkState(Zone zone)
  {
    for (Failure failure : _failures)
    {
      failure.check(zone);
    }
  }

  public File getBaseDir()
  {
    return _baseDir;
  }


  public final Configuration getConfig()
  {
    return _config;
  }

  public String getClassPathSetting()
  {
    return _config.get(_configPrefix + ".classpath", String.class);
  }

  public String getDirectory()
  {
    return _config.get(_configPrefix + ".dir", String.class);
  }

  public File getConfigDir()
  {
    String dir = getConfigDirectory();
    return dir == null ? null : new File(dir);
  }

  public String getConfigDirectory()
  {
    return _config.get(_configPrefix + ".config.dir", String.class);
  }

  /**
   * Builds "<prefix>.<name>", e.g. prefix "app" and "classpath" gives "app.classpath"; a null or
   * empty prefix uses the name unchanged.
   */
  public boolean hasPrefixedConfigProperty(String propname)
  {
    propname = StringUtil.isNullOrEmpty(_configPrefix) ? propname : _configPrefix + "." + propname;
    return _config.has(propname);
  }

  public String getPrefixedConfigProperty(String propname)
  {
    propname = StringUtil.isNullOrEmpty(_configPrefix) ? propname : _configPrefix + "." + propname;
    return _config.get(propname, String.class);
  }

  public boolean hasConfigProperty(String propname)
  {
    return _config.has(propname);
  }

  public String getConfigProperty(String propname)
  {
    return _config.get(propname, String.class);

  }

  public String getClassPath()
  {
    return getPrefixedConfigProperty("classpath");
  }

  /**
   * Builds a scope from the prefixed dir, ignores, classpath and tag settings; absent settings are
   * simply left unset on the scope.
   */
  public ClassPathScope getClassPathScope()
  {

    // build the scope from settings
    _logger.debug("building classpath scope for {}", getEnvironmentNameOrType());

    ClassPathScope scope = new ClassPathScope();


    String classpath = getClassPath();
    String basepath;

    basepath = getPrefixedConfigProperty("dir");

    scope.setBasePath(basepath);

    if (hasPrefixedConfigProperty("ignores"))
    {
      // Ignores and classpath are both comma-separated lists; each classpath item becomes a
      // PathEntrySpec with only its path filled in.
      String[] ignores = StringUtil.split(getPrefixedConfigProperty("ignores"), ",");
      scope.addIgnores(false, ignores);
    }

    if (!StringUtil.isNullOrEmpty(classpath))
    {
      scope.addPathEntries(CollectionUtil.wrap(StringUtil.split(classpath, ","))
        .transform(new CollectionUtil.Func<String, ClassPathScope.PathEntrySpec>()
        {
          public ClassPathScope.PathEntrySpec map(String i)
          {
            ClassPathScope.PathEntrySpec spec = new ClassPathScope.PathEntrySpec();
            spec.path = i;
            return spec;
          }
        }));
    }

    if (hasPrefixedConfigProperty("tags.corefiles"))
    {
      scope.setTagsForCoreFiles(getPrefixedConfigProperty("tags.corefiles"));
    }

    if (hasPrefixedConfigProperty("tags.classdefs"))
    {
      scope.setTagsForClassDefs(getPrefixedConfigProperty("tags.classdefs"));
    }

    return scope;
  }

  public String getConfigPreprocessorOptions()
  {
    return StringUtil.defaultString(getPrefixedConfigProperty("preprocessor.opts"));
  }

  /**
   * The option list starts with the empty string, so when a model exists the joined result begins
   * with a separator, e.g. buildOptions {debug: true} gives ",debug:true"; with no model the
   * result is "".
   */
  public String getPageModelPreprocessorOptions(PageModel model)
  {
    String opts = "";

    if (model != null)
    {
      List<String> newOpts = new ArrayList<String>();
      newOpts.add(opts);

      Map<String, Object> modelOpts = model.buildOptions;
      for (String key : modelOpts.keySet())
      {
        newOpts.add(StringUtil.formatString("%s:%s", key, modelOpts.get(key)));
      }

      opts = StringUtil.join(newOpts, ",");
    }
    return opts;
  }

  public String getPageModelPreprocessorOptions()
  {
    return getPageModelPreprocessorOptions(getPageModel());
  }

  /**
   * Combines the "<prefix>.preprocessor.opts" setting (empty when unset) with the page model's
   * build options.
   */
  public String getPreprocessorOptions()
  {
    _logger.debug("getting preprocessor options for environment {}", getEnvironmentNameOrType());

    return StringUtil.join(new String[]{ getConfigPreprocessorOptions(),
      getPageModelPreprocessorOptions() });
  }

  //</Configuration-Work>

  public File getFile(String subpath)
  {
    // Resolved against the environment folder from "<prefix>.dir", not the config folder;
    // getMetadataFile below uses the config folder instead.
    return new File(getDirectory(), subpath);
  }

  public File getMetadataFile(String subpath)
  {
    return new File(getConfigDirectory(), subpath);
  }

  public Version getVersion()
  {
    // When Version.parse yields null the upper bound becomes positive infinity, and getMinVer
    // below falls back to negative infinity, so a missing setting leaves that side of the range
    // open.
    Version ver = Version.parse(getPrefixedConfigProperty("version"));
    ver = ObjectUtil.notNull(ver, Version.POS_INFINITY);
    return ver;
  }

  public Version getMinVer()
  {
    Version ver = Version.parse(getPrefixedConfigProperty("minver"));
    ver = ObjectUtil.notNull(ver, Version.NEG_INFINITY);
    return ver;
  }

  public VersionRange getVersionRange()
  {
    return new VersionRange(getMinVer(), getVersion());
  }

  /**
   * Unlike getVersionRange, these keys are read without the environment prefix; missing bounds are
   * opened up the same way.
   */
  public VersionRange getRangeFromProperties(String minVerProp, String verProp)
  {
    Version minver = Version.parse(getConfigProperty(minVerProp));
    Version version = Version.parse(getConfigProperty(verProp));

    minver = ObjectUtil.notNull(minver, Version.NEG_INFINITY);
    version = ObjectUtil.notNull(version, Version.POS_INFINITY);

    return new VersionRange(minver, version);
  }

  public void assertCompatibleCmdVersion()
  {

  }

  public Version getCmdVersion()
  {
    return getCmdEnvironment().getVersion();

  }

  public Configuration getInitialConfig()
  {
    return _initialConfig;
  }

  public String getEnvironmentName()
  {
    return getPrefixedConfigProperty("name");
  }

  public String getEnvironmentNameOrType()
  {
    String name = getEnvironmentName();
    if (StringUtil.isNullOrEmpty(name))
    {
      name = this.getClass().getSimpleName();
    }
    return name;
  }

  /**
   * A null parent leaves the configuration untouched; otherwise the parent's properties are merged
   * through setNewProperties.
   */
  public void inheritConfig(BuildEnvironment baseEnv)
  {
    if (baseEnv != null)
    {
      _config.setNewProperties(baseEnv.getConfig());
    }
  }

  public void loadConfigFile()
  {
    // Reads sencha.cfg from the config directory, e.g. /w/a/.sencha/app/sencha.cfg for an app at
    // /w/a.
    File configFile = new File(getConfigDirectory(), CONFIG_FILE_NAME);
    _config.loadNewProperties(configFile);
  }

  /**
   * Returns false without touching the config when the file is missing; otherwise the parsed JSON
   * passes through the filter hook and is mapped under the environment prefix.
   */
  public boolean loadJsonConfig(String fileName)
  {
    Configuration config = getConfig();
    File jsonFile = getFile(fileName);
    if (!jsonFile.exists())
    {
      return false;
    }
    Object data = JsonUtil.loadJson(jsonFile, HashMap.class);
    data = filterJsonConfigProperties(data);
    config.mapObjectProperties(data, _configPrefix);
    return true;
  }

  public boolean loadJsonConfig()
  {
    // The default name is "<prefix>.json", e.g. "app.json", looked up in the environment folder.
    return loadJsonConfig(_configPrefix + ".json");
  }

  /**
   * Created lazily on first use and then reused for the lifetime of this environment.
   */
  public WorkspaceRepository getWorkspaceRepository()
  {
    if (_repo == null)
    {
      _repo = new WorkspaceRepository(this);
    }
    return _repo;
  }

  /**
   * Each mustGet method raises when this environment has no such parent or self, then replays
   * stored failures for its zone, so guarded load errors surface only for commands that need that
   * environment.
   */
  public AppOrPackageEnvironment mustGetAppOrPackageEnvironment()
  {
    AppOrPackageEnvironment appOrPkgEnv = getAppOrPackageEnvironment();
    if (appOrPkgEnv == null)
    {
      throw new ExState("Command must be run from an app or package folder").raise();
    }
    appOrPkgEnv.checkState(Zone.APP_PKG);
    return appOrPkgEnv;
  }

  public AppEnvironment mustGetAppEnvironment()
  {
    AppEnvironment appEnv = getAppEnvironment();

    if (appEnv == null)
    {
      throw new ExState("Command must be run from an application folder").raise();
    }

    appEnv.checkState(Zone.APP);
    return appEnv;
  }

  public PackageEnvironment mustGetPackageEnvironment()
  {
    PackageEnvironment pkgEnv = getPackageEnvironment();

    if (pkgEnv == null)
    {
      throw new ExState("Command must be run from a package folder").raise();
    }

    pkgEnv.checkState(Zone.PKG);
    return pkgEnv;
  }

  public FrameworkEnvironment mustGetFrameworkEnvironment()
  {
    FrameworkEnvironment frameworkEnv = getFrameworkEnvironment();

    if (frameworkEnv == null)
    {
      throw new ExState("Command must be run from a framework folder").raise();
    }

    frameworkEnv.checkState(Zone.FRAMEWORK);
    return frameworkEnv;
  }

  public WorkspaceEnvironment mustGetWorkspaceEnvironment()
  {
    WorkspaceEnvironment workspaceEnv = getWorkspaceEnvironment();

    if (workspaceEnv == null)
    {
      throw new ExState("Command must be run from a workspace folder").raise();
    }

    workspaceEnv.checkState(Zone.WORKSPACE);
    return workspaceEnv;
  }

  /**
   * Currently returns exactly the configured resource paths and ignores the page model paths.
   */
  public List<ResourceManager.ResourcePathSpec> getAllResourcePaths()
  {
    return getResourcePaths();  // for now this is the same.
  }


  /**
   * Relative entries of "<prefix>.resource.paths" are joined to the environment folder, e.g.
   * "resources,/abs" at /w/a gives /w/a/resources and /abs; each entry gets the shared include and
   * exclude patterns.
   */
  public List<ResourceManager.ResourcePathSpec> getResourcePaths()
  {
    List<ResourceManager.ResourcePathSpec> paths = new ArrayList<ResourceManager.ResourcePathSpec>();

    if (hasPrefixedConfigProperty("resource.paths"))
    {
      String[] resPaths = StringUtil.split(getPrefixedConfigProperty("resource.paths"), ",");
      for (String resPath : resPaths)
      {
        if (!PathUtil.isAbsolute(resPath))
        {
          resPath = PathUtil.join(getDirectory(), resPath);
        }
        paths.add(getResourcePathSpec(resPath));
      }
    }

    return paths;
  }

  public List<ResourceManager.ResourcePathSpec> getResourcePathsFromModel()
  {
    List<ResourceManager.ResourcePathSpec> paths = new ArrayList<ResourceManager.ResourcePathSpec>();
    PageModel model = getPageModel();
    paths.addAll(getPathsFromModel(model));
    return paths;
  }

  /**
   * Requirements are visited first, so specs for required models come before the model's own spec
   * in the result.
   */
  private List<ResourceManager.ResourcePathSpec> getPathsFromModel(PageModel model)
  {
    List<ResourceManager.ResourcePathSpec> specs = new ArrayList<ResourceManager.ResourcePathSpec>();

    if (model != null)
    {
      // recurse on model requirements first
      for (PageModel req : model.getRequirements())
      {
        specs.addAll(getPathsFromModel(req));
      }

      // A model with no resources adds no spec of its own, though its requirements may still add
      // theirs.
      if (model.getResources().size() > 0)
      {
        _logger.debug("adding model resource spec for dir : {}", model.getJsonDirectory());
        ResourceManager.ResourcePathSpec spec = new ResourceManager.ResourcePathSpec(
          model.getJsonDirectory());
        for (String path : model.getResources())
        {
          _logger.trace("processing resource path : {}", path);
          // Includes are stored relative to the model's JSON folder, and any backslash left after
          // normalizing is doubled before it is stored as a pattern.
          String relPath = PathUtil.getRelativePath(model.getJsonDirectory(), path);
          relPath = PathUtil.normalizePathCharacters(relPath).replace("\\", "\\\\");
          _logger.trace("adding resource include path : {}", relPath);
          spec.getIncludes().add(relPath);
        }
        // The model's ignore list becomes the excludes, and the spec is flagged as coming from a
        // JSON model.
        spec.getExcludes().addAll(model.ignore);
        spec.setIsJsonResource(true);

        specs.add(spec);
      }
    }
    return specs;
  }


  /**
   * Includes and excludes are comma-separated; null or empty settings add no patterns.
   */
  protected ResourceManager.ResourcePathSpec getResourcePathSpec(String resPath)
  {
    ResourceManager.ResourcePathSpec spec = new ResourceManager.ResourcePathSpec(resPath);

    if (!StringUtil.isNullOrEmpty(getResourceIncludes()))
    {
      Collections.addAll(spec.getIncludes(), StringUtil.split(getResourceIncludes(), ","));
    }

    if (!StringUtil.isNullOrEmpty(getResourceExcludes()))
    {
      Collections.addAll(spec.getExcludes(), StringUtil.split(getResourceExcludes(), ","));
    }

    return spec;
  }

  public String getResourceIncludes()
  {
    String result = null;
    if (hasPrefixedConfigProperty("resource.includes"))
    {
      result = getPrefixedConfigProperty("resource.includes");
    }

    return result;
  }

  public String getResourceExcludes()
  {
    String result = null;
    if (hasPrefixedConfigProperty("resource.excludes"))
    {
      result = getPrefixedConfigProperty("resource.excludes");
    }

    return result;
  }

  public Version getLastCmdUpdateVersion()
  {
    String verStr = "0.0.0.0";

    if (hasPrefixedConfigProperty("cmd.version"))
    {
      verStr = getPrefixedConfigProperty("cmd.version");
    }

    return new Version(verStr);
  }

  public int verifyCmdVersionCompatibility()
  {
    return 0;
  }

  /**
   * Holds a caught exception together with the zone it happened in, so checkState can decide later
   * whether to throw it or just warn.
   */
  private static class Failure
  {
    Failure(Zone zone, Exception ex)
    {
      this._zone = zone;
      this._error = BasicException.wrap(ex);
    }

    void check(Zone zone)
    {
      if (zone.important(_zone))
      {
        // Rethrows as a new BasicException built from the stored one, so the caller sees the
        // original message.
        throw new BasicException(_error, _error.getMessage());
      }
      _logger.warn("Potential {} issue: {}", _zone.getDescription(), _error.getMessage());
    }

    private final BasicException _error;
    private final Zone _zone;
  }

  private void log(Failure failure)
  {
    _failures.add(failure);
  }

  /**
   * Loaded lazily from "<prefix>.json" in the environment folder; a missing file or a load error
   * leaves the cache null, so later calls try again.
   */
  public PageModel getPageModel()
  {
    if (_pageModel == null)
    {
      _logger.debug("loading page model for {}", getEnvironmentNameOrType());

      String jsonFileName = _configPrefix + ".json";
      File jsonFile = new File(getDirectory(), jsonFileName);
      try
      {
        if (jsonFile.exists())
        {

          PageModel model = PageModel.loadModelFromFile(jsonFile, getConfig());
          // The model is only cached after initialize succeeds; an exception from either step is
          // logged as a warning instead of propagating.
          model.initialize();
          _pageModel = model;
        }
      }
      catch (Exception ex)
      {
        _logger.warn("Failed loading file {} : {}", jsonFile, ex.getMessage());
      }
    }
    return _pageModel;
  }

  /**
   * Hook for subclasses to change parsed JSON before it is mapped into the config; here the data
   * is returned as is.
   */
  protected Object filterJsonConfigProperties(Object data)
  {
    return data;
  }

  protected static boolean hasFile(File directory, String fileName)
  {
    File file = new File(directory, fileName);
    return file.exists();
  }

  /**
   * Runs the action now and records any exception as a Failure instead of throwing it, deferring
   * the error to checkState.
   */
  protected void guard(Zone zone, Runnable action)
  {
    try
    {
      action.run();
    }
    catch (Exception e)
    {
      log(new Failure(zone, e));
    }
  }

  /**
   * Returns a wrapper that runs nothing until call(); on an exception it records a Failure for the
   * zone and returns errorRet.
   */
  protected <T> CollectionUtil.Func0<T> guard(final Zone zone, final CollectionUtil.Func0<T> func,
    final T errorRet)
  {
    return new CollectionUtil.Func0<T>()
    {
      public T call()
      {
        try
        {
          return func.call();
        }
        catch (Exception e)
        {
          BuildEnvironment.this.log(new Failure(zone, e));
        }
        return errorRet;
      }
    };
  }

  protected <T> CollectionUtil.Func0<T> guard(final Zone zone, final CollectionUtil.Func0<T> func)
  {
    // Same as above with null as the value returned on failure.
    return guard(zone, func, null);
  }

  static private final Logger _logger = SenchaLogManager.getLogger();

  private final File _baseDir;
  private final CmdEnvironment _cmdEnv;
  private final Configuration _config;
  private final Configuration _initialConfig;

  private final String _configPrefix;

  private File _pluginFile;
  /**
   * Replaced by a new manager on each execute call.
   */
  private PluginManager _pluginManager = new PluginManager();

  /**
   * Failures gathered by guard, replayed in order by checkState.
   */
  private List<Failure> _failures = new ArrayList<Failure>();

  private WorkspaceRepository _repo;
  private PageModel _pageModel;
}
