/*
 * Copies every current Ant property into a Configuration and hands it to BuildEnvironment.load for
 * the chosen directory. The resulting configuration is written back as Ant properties with
 * setNewProperty, so properties that are already set keep their values. Then, for each loaded
 * extension, every CommandProvider with an antlib resource gets a taskdef run through a class
 * loader. That loader is registered once per extension under a reference id.
 */
package com.sencha.ant;

import com.sencha.cli.CommandProvider;
import com.sencha.command.Sencha;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.extensions.Extension;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.ObjectUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.taskdefs.Taskdef;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;
import org.slf4j.Logger;

/**
 * Loads the Sencha Cmd build environment for a directory, publishes its
 * configuration as (optionally prefixed) Ant properties and registers the
 * antlib taskdefs provided by extensions.
 */
public class InitTask extends BaseAntTask {
    private static final Logger _logger = SenchaLogManager.getLogger();

    public static final String SENCHA_INIT_PROP  = "__x-sencha-initialized__";

    private String _dir;
    private String _prefix;


    public void setDir(String dir) {
        _dir = dir;
    }

    public void setPrefix(String prefix) {
        _prefix = prefix;
    }

    public void doExecute() {

        final Project proj = getProject();
        _logger.info("Initializing Sencha Cmd ant environment");

        // Without a dir attribute, the project's basedir property is used.
        String dir = (_dir == null) ? getProject().getProperty("basedir") : _dir;
        _logger.debug("Initialize Sencha Cmd{} in dir = {}", (_prefix == null) ? "" : " with prefix = '" + _prefix + "'", dir);

        // -----------------------------------------------------------------------

        // start from the current Ant properties
        Configuration initConfig = new Configuration();

        for (Object key : proj.getProperties().keySet()) {
            String pname = key.toString();
            // getProperty returns each value as a string, so the initial configuration sees string
            // values only.
            String pval = proj.getProperty(pname);
            initConfig.set(pname, pval);
        }

        if (_logger.isDebugEnabled()) {
            initConfig.each(new Configuration.Each() {
                @Override
                public boolean each(String key, Object value) {
                    _logger.debug("Initial Ant Value => {} : {}", key, value);
                    return true;
                }
            });                         
        }

        // load the build environment; inside a framework, prefer the package environment
        BuildEnvironment be = BuildEnvironment.load(initConfig, dir);
        // Inside a framework, the package environment is used when one exists, so its
        // configuration is the one published.
        if(be instanceof FrameworkEnvironment && be.getPackageEnvironment() != null) {
        	be = be.getPackageEnvironment();
        }
        
        Configuration config = be.getConfig();

        final String prefix = StringUtil.defaultString(_prefix);
        final PropertyHelper propHelp = getPropertyHelper();

        if (_logger.isDebugEnabled()) {
            config.each(new Configuration.Each() {
                @Override
                public boolean each(String key, Object value) {
                    _logger.debug("New Config Value  => {} : {}", key, value);
                    return true;
                }
            });             
        }

        config.each(new Configuration.Each() {
            public boolean each(String key, Object value) {
                // Each key is published with the prefix put in front; for example, prefix "app."
                // turns key "name" into "app.name". setNewProperty does not replace an existing
                // property.
                propHelp.setNewProperty(prefix + key, ObjectUtil.toString(value));
                return true;
            }
        });

        // -----------------------------------------------------------------------
        List<Extension> extensions = com.sencha.command.Sencha.getExtensionLoader().getExtensions();

        for (final Extension ext : extensions) {
            // Services are looked up through the extension's own class loader, so only providers
            // visible to that extension are found.
            ServiceLoader<CommandProvider> sl = ServiceLoader.load(CommandProvider.class, ext.getExtensionClassLoader());

            // Process extensions for Antlib options
            for (CommandProvider cp : sl) {
                String extAntlib = cp.getAntlibResource();
                if (!StringUtil.isNullOrEmpty(extAntlib)) {
                	  _logger.info("Adding antlib taskdef for {}", extAntlib);
                	  // The id depends only on the extension name, so all providers of one
                	  // extension share one loader.
                	  String refId = "senchaloader-" + ext.getName();
                	  
                	  // The reference is only a name at this point; it is resolved when the
                	  // taskdef executes, after the loader below has been registered.
                	  Reference loaderRef = new Reference(proj, refId);
                	  
                	  Taskdef def = (Taskdef) proj.createTask("taskdef");
                	  // The classpath and loader are built only the first time an id is seen;
                	  // later antlibs of the same extension reuse the registered loader.
                	  if(!proj.hasReference(refId)) {
                		  List<String> paths = ext.getAllJarPaths();
                		  Path classPath = def.createClasspath();
                		  for(String path : paths) {
                			  Path.PathElement el = classPath.createPathElement();
                			  el.setLocation(new File(path));
                		  }  
                		  
            			  // The new loader covers all of the extension's jar paths, with the
            			  // extension's class loader as parent.
            			  AntClassLoader newLoader = new AntClassLoader(ext.getExtensionClassLoader(), proj, classPath);	
            			  proj.addReference(refId, newLoader);
                	  }
            		  
            		  
            		  def.setLoaderRef(loaderRef);
            		  def.setResource(extAntlib);
            		  // Loads the antlib resource through the referenced loader, which defines its
            		  // tasks and types in the project.
            		  def.execute();
                }
            }
        }
    }

}
