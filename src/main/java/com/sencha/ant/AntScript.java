/*
 * Wraps one Ant build file in a project that callers prepare, fill with properties and then run
 * targets from, in a fluent style where most methods return the same instance. The usual order is
 * load, which attaches loggers and sets the base directory, then apply to seed properties, then
 * init to parse the file; execute, hasTarget, getTargets and getTarget call init themselves. When
 * cmd.ant.lib.dir names an existing directory, init swaps the held project for one created through
 * an extension class loader, copying listeners and properties across. Unless Sencha logging is at
 * debug or trace, a filter on the error stream trims stack traces from Ant output.
 */
package com.sencha.ant;

import com.sencha.command.extensions.Extension;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.BaseLogStream;
import com.sencha.logging.LoggerErrorStream;
import com.sencha.logging.LoggerInfoStream;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configurable;
import com.sencha.util.Configuration;
import com.sencha.util.Locator;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.SubBuildListener;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Taskdef;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.slf4j.Logger;

public final class AntScript implements Configurable
{
   /**
    * Uses setNewProperty, so a property that is already set keeps its old value; the trace branch
    * only reports which case applies. For example, applying x=1 and then x=2 leaves x as 1.
    */
   public AntScript apply(String prop, String value) {
      if (_logger.isTraceEnabled()) {
         if (PropertyHelper.getProperty(_project, prop) == null) {
            _logger.trace("Initializing Ant property: {} = {}", prop, value);
         } else {
            _logger.trace("Property Already Set: {} = {}", prop, PropertyHelper.getProperty(_project, prop));
         }
      }
      PropertyHelper.setNewProperty(_project, prop, value);
      return this;
   }

   /**
    * Stores the configuration even when it is null, then feeds each entry through the
    * single-property apply, so existing project properties still take precedence.
    */
   public AntScript apply(Configuration config) {
      setConfiguration(config);
      
      if (config != null) {
         config.each(new Configuration.Each() {
            public boolean each(String key, Object value) {
               AntScript.this.apply(key, ObjectUtil.toString(value));
               return true;
            }
         });
      }
      return this;
   }

   public <T> AntScript apply(Map<String, T> props) {
      for (Map.Entry<String, T> entry : props.entrySet()) {
         apply(entry.getKey(), ObjectUtil.toString(entry.getValue()));
      }
      return this;
   }

   public AntScript clear(Collection<String> props) {
      for (String prop : props) {
         _project.setProperty(prop, null);
      }
      return this;
   }

   public AntScript clear(String... props) {
      return clear(Arrays.asList(props));
   }
   
   /**
    * Parses the build file first if needed. A null or empty target list runs nothing, not even the
    * default target, and any exception from Ant is wrapped in a BasicException and raised.
    */
   public AntScript execute(String... targets)
   {
      init();
      if (targets != null && targets.length > 0) {
         _logger.debug("Executing targets {} in Ant file {}", StringUtil.join(targets, ","), _antFile);
         Vector<String> vector = new Vector<String>();
         vector.addAll(Arrays.asList(targets));
         
         try {
           _project.executeTargets(vector);
         } catch (Exception ex) {
            throw BasicException.wrap(ex).raise();
         }
      }
      return this;
   }
   
   public AntScript execute(List<String> _targets) {
      return execute(_targets.toArray(new String[_targets.size()]));
   }

   public File getAntFile()
   {
      return _antFile;
   }
   
   public String getAntFilePath() {
      return _antFile.getAbsolutePath();
   }
   
   public String getDefaultTarget() {
      return _project.getDefaultTarget();
   }

   /**
    * Keeps the caller's order and drops names the parsed file does not define; hasTarget triggers
    * parsing on the first call.
    */
   public String[] getSupportedTargets(String[] targets) {
      List<String> supported = new ArrayList<String>();
      for (String target: targets) {
         if (hasTarget(target)) {
            supported.add(target);
         }
      }
      return supported.toArray(new String[supported.size()]);
   }

   public boolean hasTarget(String target) {
      init();
      return _project.getTargets().containsKey(target);
   }
   
   /**
    * Returns true for an empty argument list, because no name can fail the check.
    */
   public boolean hasTargets(String... targets) {
      for (String target : targets) {
         if (!hasTarget(target)) {
            return false;
         }
      }
      return true;
   }
   
   @SuppressWarnings("rawtypes")
   public List<String> getTargets() {
      init();
      List<String> targets = new ArrayList<String>();
      for (Object name : _project.getTargets().keySet()) {
         targets.add(name.toString());
      }
      return targets;
   }
   
   public Target getTarget(String name) {
      init();
      return _project.getTargets().get(name);
   }
   
   /**
    * Returns null until init has run, even for properties that apply has already set.
    */
   public String getProperty(String name) {
      if (_initialized) {
         return _project.getProperty(name);
      }
      return null;
   }

   public Configuration getConfiguration() {
      return _config;
   }

   public void setConfiguration(final Configuration config) {
      _config = config;
   }

   /**
    * Affects only projects set up by later load calls, because load reads the level when it
    * creates the logger.
    */
   public void setDebug() {
      _debugLevel = Project.MSG_DEBUG;
   }
   
   public void setVerbose() {
      _debugLevel = Project.MSG_VERBOSE;
   }
   
   /**
    * The flag is set before the work, so repeated calls do nothing. load must already have stored
    * the Ant file, and properties such as cmd.ant.lib.dir must be applied beforehand, because
    * initClassLoader reads them before the file is parsed.
    */
   public AntScript init() {
      if (!_initialized) {
         _initialized = true;
         initClassLoader();
         ProjectHelper.configureProject(_project, _antFile);
      }
      return this;
   }

   /**
    * Swaps in a project from an extension loader only when the lib path property is non-empty and
    * the directory exists. It then makes sure the shared loader reference exists on whichever
    * project is now held.
    */
   private void initClassLoader() {
      String libPath = _project.getProperty(ANT_LIB_PATH_PROPERTY);
      if (!StringUtil.isNullOrEmpty(libPath)) {
         File libDir = new File(libPath);
         if (libDir.exists()) {
            initClassLoader(libDir);
         }
      }

      setSenchaLoaderReference();
   }

   /**
    * Registers the loader once per project; loadSenchaCmd uses it as the loader reference for its
    * taskdef.
    */
   private void setSenchaLoaderReference() {
      if (!_project.hasReference(SENCHA_LOADER_REF_NAME)) {
         @SuppressWarnings("removal")
         AntClassLoader antLoader = new AntClassLoader(getClass().getClassLoader(), _project, new Path(_project));
         _project.addReference(SENCHA_LOADER_REF_NAME, antLoader);
      }
   }

   /**
    * Ant's Project class is loaded through the new loader so that its tasks resolve against the
    * extension jars. Listeners are copied before init so the new project reports to the same
    * loggers, and every current property is copied after init. Any failure is raised as a
    * BasicException.
    */
   private void initClassLoader(File libdir) {
      _logger.debug("Initializing Ant project classloader with path : {}", libdir);

      Extension ext = new Extension(libdir);
      ClassLoader currLoader = getClass().getClassLoader();
      ClassLoader newLoader = ext.createExtensionClassLoader(currLoader);

      try
      {
         Project newProj = (Project)newLoader.loadClass( "org.apache.tools.ant.Project" ).newInstance();
         newProj.setCoreLoader(newLoader);
         for (Object listener : _project.getBuildListeners()) {
            newProj.addBuildListener((BuildListener)listener);
         }
         newProj.init();
         for (Object k : _project.getProperties().keySet()) {
            String key = k.toString();
            newProj.setProperty(key, _project.getProperty(key));
         }
         
         _project = newProj;

      } catch (Exception ex) {
         throw BasicException.raise(ex);
      }

   }

   /**
    * Must run before init, which parses the file stored here. Output reaches the logger at info
    * level, and errors pass through CallStackFilter unless debug or trace logging is on. Global
    * listeners registered after this call are not added to this project.
    */
   public AntScript load(File antFile) {
      _antFile = antFile.getAbsoluteFile();
      BuildLogger logger = new DefaultLogger();
      logger.setMessageOutputLevel(_debugLevel);

      OutputStream outStream = new LoggerInfoStream(_logger, null);

      OutputStream errStream;
      if (SenchaLogManager.isLogLevelDebug() || SenchaLogManager.isLogLevelTrace()) {
         errStream = new LoggerErrorStream(_logger, null);
      } else {
         errStream = new LoggerErrorStream(_logger, new CallStackFilter());
      }

      logger.setErrorPrintStream(new PrintStream(errStream));
      logger.setOutputPrintStream(new PrintStream(outStream));
       
      _project.addBuildListener(logger);
      for (SubBuildListener listener : _globalListeners) {
         _project.addBuildListener(listener);
      }
      _project.init();
      _project.setBaseDir(_antFile.getParentFile());
      _project.setProperty("ant.file", _antFile.getAbsolutePath());

      return this;
   }

   /**
    * Adds a listener to every project that `load` sets up from now on (a service watching all
    * builds). The list is shared by all threads.
    */
   public static void addGlobalBuildListener(SubBuildListener listener) {
      _globalListeners.add(listener);
   }

   public static void removeGlobalBuildListener(SubBuildListener listener) {
      _globalListeners.remove(listener);
   }

   /**
    * Defines Sencha Cmd tasks from the antlib.xml resource, loaded through the senchaloader
    * reference so they come from this class's loader. cmd.dir is set through apply, so an existing
    * value is kept.
    */
   public AntScript loadSenchaCmd() {
      setSenchaLoaderReference();

      File cmdDir = new File(Locator.getBaseDir())
         .getAbsoluteFile();

      File cmdJar = new File(cmdDir, "sencha.jar");
      apply("cmd.dir", cmdDir.getAbsolutePath());

      Taskdef taskdef = (Taskdef)_project.createTask("taskdef");
      taskdef.setResource("com/sencha/ant/antlib.xml");
      taskdef.setLoaderRef(new Reference(_project, SENCHA_LOADER_REF_NAME));
      taskdef.execute();
      return this;
   }

   /**
    * Synchronized because the remembered last line is shared by every line that passes through the
    * same stream.
    */
   private static class CallStackFilter extends BaseLogStream.DefaultFilter {
      private String _lastLine;

      public synchronized String transform(String line) {
         line = super.transform(line);

         if (_atFilter.matcher(line).matches()) {
            return null;
         }

         if (_causedByFilter.matcher(line).matches()) {
            return null;
         }

         if (_moreFilter.matcher(line).matches()) {
            return null;
         }

         // Drops a non-empty line that equals the one just kept, so a repeated message prints
         // once; empty lines are not deduplicated.
         if (!line.isEmpty() && line.equals(_lastLine)) {
            return null;
         }

         _lastLine = line;
         return line;
      }
   }

   /**
    * Matches either one Java identifier or the constructor name <init>, so frames like "at
    * com.x.Y.<init>(Y.java:5)" are caught as well.
    */
   private static final String _identRe = "(?:(?:\\<init\\>)|(?:[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*))";
   private static final String _fullNameRe = _identRe + "(?:\\." + _identRe + ")*";

   /**
    * Matches a frame line such as "   at com.x.Y.run(Y.java:10)"; the part in parentheses must not
    * be empty.
    */
   private static final Pattern _atFilter = Pattern.compile("^\\s*at " + _fullNameRe + "\\([^\\)]+\\)$");
   private static final Pattern _causedByFilter = Pattern.compile("^Caused by\\: .*$");
   /**
    * Matches the "... 12 more" summary line that ends a shortened cause.
    */
   private static final Pattern _moreFilter = Pattern.compile("^\\s*\\.\\.\\. \\d+ more$");

   private static final Logger _logger = SenchaLogManager.getLogger();
   /**
    * Copy-on-write, so load iterates a snapshot while other threads add or remove listeners.
    */
   private static final List<SubBuildListener> _globalListeners = new CopyOnWriteArrayList<SubBuildListener>();

   private File _antFile;
   private Configuration _config = null;
   private int _debugLevel = Project.MSG_INFO;
   /**
    * Replaced by initClassLoader when an Ant lib directory is configured, so read it again after
    * init rather than keep an earlier reference.
    */
   private Project _project = new Project();
   private boolean _initialized;

   /**
    * Read before the build file is parsed, so it must be applied from outside rather than defined
    * inside the file.
    */
   public static final String ANT_LIB_PATH_PROPERTY = "cmd.ant.lib.dir";
   public static final String SENCHA_LOADER_REF_NAME = "senchaloader";
}
