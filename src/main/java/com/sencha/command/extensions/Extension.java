/*
 * Represents one extension folder. It finds the folder's jar files, follows each jar's manifest
 * Class-Path entries recursively, and turns the resulting paths into URLs for a class loader that
 * can load the extension's classes. The jar path list, the URL list and the shared class loader
 * are built on first request and then reused, so jars added to the folder later are not seen by
 * the same instance. Separately, extendCommands scans the folder for Ant plugin scripts and adds
 * commands for targets whose names start with the dashed command name.
 */
package com.sencha.command.extensions;

import com.sencha.ant.AntScript;
import com.sencha.cli.CommandFactory;
import com.sencha.cli.Commands;
import com.sencha.command.ant.AntCommandFactory;
import com.sencha.command.ant.AntCommandsFactory;
import com.sencha.command.plugin.PluginManager;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.ReflectionUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;

public class Extension {
    private static final Logger _logger = SenchaLogManager.getLogger();
    public static final String JSON_FILENAME = "extension.json";

    /**
     * _urls and _paths stay null until getAllUrls and getAllJarPaths first fill them, and neither
     * is ever reset.
     */
    private List<URL> _urls;
    private List<String> _paths;
    private String _name;
    private File _directory;
    /**
     * Created by getExtensionClassLoader, with this class's own loader as parent.
     */
    private ClassLoader _extensionLoader;
    /**
     * Created and scanned on the first extendCommands call only, so a configuration passed on
     * later calls is not applied to it.
     */
    private PluginManager _pluginManager;

    public Extension(File directory) {
        _logger.debug("Loaded extension: {}", directory);
        _directory = directory;
        // The folder name is the extension name, which also keys its user and all-versions folders
        // and the jar name in getJarPath.
        _name = _directory.getName();
    }

    public String getName() {
        return _name;
    }
    
    public File getAllVersionsDir() {
        return Locator.getAllVersionsDir("extensions", getName());
    }

    public File getDirectory() {
        return _directory;
    }
    
    public File getUserDir() {
        return Locator.getUserDir("extensions", getName());
    }
    
    public ClassLoader createExtensionClassLoader() {
        return createExtensionClassLoader(getClass().getClassLoader());
    }

    /**
     * Returns the manifest Class-Path entries of one jar as written, still relative. A missing
     * file, a jar without a manifest or Class-Path, or any read error gives an empty list, and
     * errors are only logged at debug level.
     */
    public List<String> getJarsFromManifest(String jarFile) {
        List<String> jars = new ArrayList<String>();
        try {
            _logger.debug("loading manifest for jar {}", jarFile);
            if (! new File(jarFile).exists()) {
                _logger.debug("file did not exist");
                return jars;
            }
            
            try (JarFile jar = new JarFile(jarFile)) {
                Manifest mf = jar.getManifest();
                if (mf != null) {
                    Attributes attrs = mf.getMainAttributes();
                    String cp = attrs.getValue("Class-Path");
                    if (! StringUtil.isNullOrEmpty(cp)) {
                        _logger.debug("get value {} for manifest class path", cp);
                        // Entries are split on single spaces, following the manifest Class-Path
                        // format.
                        Collections.addAll(jars, cp.split(" "));    
                    }
                }
            }
        } catch(Exception ex) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Error reading jar manifest (message : {})", ex.getMessage());
                _logger.debug(BasicException.stringify(ex));
            }
        }        
        
        return jars;
    }
    
    public URL getJarUrlForFile(String file) {
        URL url = ReflectionUtil.getJarUrl(new File(file));
        _logger.debug("Add extension classpath entry '{}' : {}", getName(), url);
        return url;        
    }
    
    /**
     * Returns only the top-level files ending in .jar; subfolders are not searched.
     */
    public List<File> getJars() {
        _logger.debug("Scanning extensions directory {} for extensions", _directory.getAbsolutePath());
        return CollectionUtil.wrap(_directory.listFiles()).filter(new CollectionUtil.Filter<File>() {
            @Override
            public boolean test(File input) {
                if (input.getName().endsWith(".jar")) {
                    _logger.debug("Located {}", input.getAbsolutePath());
                    return true;
                }
                return false;
            }
        });
    }
    
    /**
     * Resolves each Class-Path entry against the folder of the canonical jar path. For example,
     * /ext/foo/foo.jar with Class-Path 'lib/a.jar b.jar' gives /ext/foo/lib/a.jar and
     * /ext/foo/b.jar.
     */
    public List<String> getManifestJars(String jarpath) {
    	final File dir = PathUtil.getCanonicalFile(jarpath).getParentFile();
    	return CollectionUtil.wrap(getJarsFromManifest(jarpath)).transform(new CollectionUtil.Func<String, String>() {
    		@Override
    		public String map(String i) {
    			return PathUtil.join(dir.getAbsolutePath(), i);
    		}
    	});
    }
    
    /**
     * Depth-first: the jar's own canonical path comes first, followed by the full expansion of
     * each manifest entry in order. A jar named by two manifests appears twice.
     */
    private List<String> getAllJarPaths(String jarpath) {
    	final List<String> paths = new ArrayList<String>();
    	paths.add(PathUtil.getCanonicalPath(jarpath));
    	CollectionUtil.wrap(getManifestJars(jarpath)).apply(new CollectionUtil.Action<String>() {
			@Override
			public void process(String input) {
				paths.addAll(getAllJarPaths(input));
			}
		});
    	return paths;
    }
    
    /**
     * Expands every jar in the folder and caches the combined list in _paths.
     */
    public List<String> getAllJarPaths() {
    	if (_paths == null) {
	    	List<String> paths = new ArrayList<String>();
	        for (File jar : getJars()) {
	        	paths.addAll(getAllJarPaths(PathUtil.getCanonicalPath(jar)));
	        }
	        _paths = paths;
    	}
    	return _paths;
    }

    /**
     * Maps each cached jar path to a URL through getJarUrlForFile in the same order, so class
     * lookup follows the depth-first order; the list is cached.
     */
    public List<URL> getAllUrls() {
    	if (_urls == null) {
	        List<URL> urls = new ArrayList<URL>();
	        urls.addAll(CollectionUtil.wrap(getAllJarPaths()).transform(new CollectionUtil.Func<String, URL>() {
	        	@Override
	        	public URL map(String i) {
	        		return getJarUrlForFile(i);
	        	}
	        }));
	        _urls = urls;
    	}
        return _urls;
    }
    
    /**
     * Each call makes a new loader over the cached URLs; with standard URLClassLoader delegation
     * the parent is asked first.
     */
    public ClassLoader createExtensionClassLoader(ClassLoader parent) {
    	List<URL> urls = getAllUrls();
        URLClassLoader loader = new URLClassLoader(
                urls.toArray(new URL[urls.size()]), parent);
        return loader;
    }
    
    /**
     * Unlike createExtensionClassLoader, this returns one shared loader per extension, built on
     * the first call.
     */
    public ClassLoader getExtensionClassLoader() {
        if (_extensionLoader == null) {
            _extensionLoader = createExtensionClassLoader();
        }        
        return _extensionLoader;
    }

    /**
     * The expected main jar is <canonical folder>/<name>.jar; this does not check that the file
     * exists.
     */
    public String getJarPath() {
        return PathUtil.join(PathUtil.getCanonicalPath(_directory), _name + ".jar");
    }
    
    public void extendCommands(Commands commands) {
        extendCommands(commands, commands.getConfiguration());
    }
    
    /**
     * For example, if getCommandName(true) returns 'app.build', the prefix is 'app-build-'. Target
     * 'app-build-native' becomes a command run from that target. Target 'app-build-web-test'
     * yields a command group 'app.build.web' backed by the script, added only when no existing
     * command matches the name 'web'.
     */
    public void extendCommands(Commands commands, Configuration config) {
        if (_pluginManager == null) {
            _pluginManager = new PluginManager();
            _pluginManager.setConfiguration(config);
            _pluginManager.scan(_directory);
        }        
        String baseName = commands.getCommandName(true);
        String prefix = baseName.replaceAll("\\.", "-") + "-";        
        
        for (AntScript script : _pluginManager.getPlugins()) {
            for (String targetName : script.getTargets()) {
                if (targetName.startsWith(prefix)) {
                    String tail = targetName.substring(prefix.length());
                    int dash = tail.indexOf('-');
                    // With no further dash, the target itself is a leaf command.
                    if (dash < 0) {
                        commands.addCommands(
                            new AntCommandFactory(script, targetName));
                    } else {
                        // Only the first segment after the prefix names the group; the rest of the
                        // target name is not used here.
                        String name = tail.substring(0, dash);
                        boolean exists = false;
                        for (CommandFactory cmd : commands.commands()) {
                            if (cmd.equalsName(name)) {
                                exists = true;
                                break;
                            }
                        }
                        if (! exists) {
                            commands.addCommands(new AntCommandsFactory(script, 
                                baseName + "." + name));
                        }
                    }
                }
            }
        }
    }
}
