/*
 * Chooses a directory of framework config overrides from the plugin folders under
 * cmd.config.dir/plugins/touch and cmd.config.dir/plugins/ext. Each subfolder holding a sencha.cfg
 * becomes an Override whose range runs from cmd.framework.minver to cmd.framework.version.
 * getOverride rebuilds both lists on each call and picks a current fallback for each framework.
 * For the configured framework.name, it then returns the override whose range contains
 * framework.version and has the highest max. The result is null when framework.name is absent, or
 * when the name is neither touch nor ext.
 */
package com.sencha.command.environment;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionRange;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Class that detects and loads framework overrides placed by plugin packages
 */
public class FrameworkPluginLoader {
    /**
     * Version bounds as read from the plugin's sencha.cfg, where either may be null if the key is
     * missing, plus the plugin directory's absolute path.
     */
    public static class Override {
        public String min;
        public String max;
        public String path;
    }
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    private List<Override> touch= new ArrayList<Override>();
    private Override touchCurrent=null;
    private List<Override> ext= new ArrayList<Override>();
    private Override extCurrent=null;
    
    private Pattern _versionTest = RegexUtil.getInstance().get("\\d{1,5}\\.\\d{1,5}\\.\\d{1,5}(\\.\\d{1,5})?");
    
    public Override getOverride(Configuration config) {
        Override currOverride = null;
        
        touch= loadOverrides("touch",config);
        touchCurrent = getCurrent(touch);
        ext= loadOverrides("ext",config);
        extCurrent = getCurrent(ext);
        
        String frameworkName = config.get("framework.name",String.class);
        if (frameworkName!= null) {
       
            String frameworkVersion = config.get("framework.version", String.class);
            Matcher match = _versionTest.matcher(frameworkVersion);
            _logger.debug("Resolving framework config overrides for '{}'", frameworkName);
            
            List<Override> overrides= new ArrayList<Override>();
            Override current=null;
            
            // Any other name leaves the list empty and current null, so getOverride returns null.
            if ("touch".equals(frameworkName)) {
                overrides= touch;
                current=touchCurrent;
            } else if ("ext".equals(frameworkName)) {
                overrides= ext;
                current=extCurrent;
            }
            
            if (match.matches()) {
                _logger.debug("Detected framework version {}", frameworkVersion);
                
                Version ver = new Version(frameworkVersion);
                for (Override o: overrides) {
                    VersionRange range = new VersionRange(o.min,o.max);
                    if (range.contains(ver)) {
                        if (currOverride==null) {
                            currOverride=o;
                            _logger.debug("Detected framework override at '{}'", o.path);  
                        } else {
                            // Only a strictly higher max replaces the choice, so on a tie the
                            // earlier entry in directory-listing order wins. For example, with
                            // version 4.2.1 and ranges 4.1.0–4.2.2 and 4.2.0–4.2.5, the second is
                            // chosen.
                            Version max= new Version(o.max);
                            Version currMax = new Version(currOverride.max);
                            if (max.compareTo(currMax)>0) {
                                _logger.debug("Detected framework override at '{}'", o.path);
                                currOverride=o;
                            }
                        }
                    }
                }
                
                // If no override was matched and the
                // framework.config.dir did not contain 'plugin.xml'
                // assume it's the 'current' version and fall back to the baseline
                if (currOverride==null) {
                    // The fallback applies only when framework.config.dir is set and has no
                    // plugin.xml.
                    String dir = config.get("framework.config.dir", String.class);
                    if (dir!=null && !new File(dir,"plugin.xml").exists()) {
                        _logger.debug("Did not find {}/plugin.xml - default to 'current'",dir);
                        currOverride=current;
                    }
                }
                                
            } else {
                // A version string that does not fit the pattern skips range matching and uses the
                // fallback directly.
                currOverride=current;
            }
        }
        return currOverride;
    }
    /**
     * Returns the first override whose path ends in current. Otherwise it returns the one with the
     * highest max, so for maxes 4.1.0 and 4.2.1 it picks 4.2.1. An empty list yields null.
     */
    private Override getCurrent(List<Override> overrides) {
        Override current=null;
        
        for (Override o: overrides) {
            if (o.path.endsWith("current")) {
                return o;
            }
            if (current==null) {
                current=o;
            } else {
                Version max= new Version(o.max);
                Version currMax = new Version(current.max);
                if (max.compareTo(currMax)>0) {
                    current=o;
                }
            }
        }
        return current;
    }
    private List<Override> loadOverrides(String subdir, Configuration config) {
        
        List<Override> overrides = new ArrayList<Override>();

        String cmdPath = config.get("cmd.config.dir", String.class);

        String basePath = PathUtil.join(cmdPath, "plugins", subdir);
                
        File dir = new File(basePath);
        if (dir.exists()) {
            // Only subdirectories are considered; each is one plugin version.
            File[] versions = dir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            for (File pluginDir: versions) {
                File configFile = new File(pluginDir,"sencha.cfg");
                if (configFile.exists()) {
                    Configuration cfg = new Configuration();
                    cfg.load(configFile);
                    Override override = new Override();
                    override.path = PathUtil.getAbsolutePath(pluginDir);
                    override.max = cfg.get("cmd.framework.version", String.class);
                    override.min = cfg.get("cmd.framework.minver", String.class);
                    overrides.add(override);
                }
            }
        }
        return overrides;
    }
}
