/*
 * Chooses which framework plugin directory under the command install should override the
 * framework's own config. loadOverrides turns each subdirectory of plugins/touch and plugins/ext
 * into an Override whose min and max versions come from its sencha.cfg, and getCurrent picks a
 * fallback entry per framework. getOverride then takes the list for the framework named in
 * framework.name and returns the entry whose version range contains framework.version, preferring
 * the highest max, or the fallback when the version cannot be parsed or the framework config
 * directory has no plugin.xml. The public touch/ext lists and their current entries are rebuilt on
 * each getOverride call, and the result is null when framework.name is absent.
 */
package com.sencha.command;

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

public class ConfigOverrideLoader {

    private final static Logger _logger = SenchaLogManager.getLogger();

    /**
     * One plugin directory: path is its absolute path, max and min come from cmd.framework.version
     * and cmd.framework.minver and stay null when those keys are missing.
     */
    public static class Override {
        public String min;
        public String max;
        public String path;
    }

    /**
     * Empty until getOverride runs; each call replaces these four fields with freshly scanned
     * data.
     */
    public List<Override> touch = new ArrayList<Override>();
    public Override touchCurrent = null;
    public List<Override> ext = new ArrayList<Override>();
    public Override extCurrent = null;
    private Pattern _versionTest = RegexUtil.getInstance().get("\\d{1,5}\\.\\d{1,5}\\.\\d{1,5}(\\.\\d{1,5})?");

    public ConfigOverrideLoader() {
    }

    public Override getOverride(Configuration config) {

        Override currOverride = null;
        // Both frameworks are scanned whatever framework.name says, so the public fields are
        // filled even when no framework is configured.
        touch = loadOverrides("touch", config);
        touchCurrent = getCurrent(touch);
        ext = loadOverrides("ext", config);
        extCurrent = getCurrent(ext);

        if (config.has("framework.name")) {

            String frameworkName = config.get("framework.name").toString();
            // framework.version is read whenever framework.name is present; both values are taken
            // through toString.
            String frameworkVersion = config.get("framework.version").toString();
            Matcher match = _versionTest.matcher(frameworkVersion);
            _logger.debug("resolving framework config overrides for '{}'", frameworkName);

            List<Override> overrides = new ArrayList<Override>();
            Override current = null;

            // Any framework name other than touch or ext keeps an empty list and a null fallback,
            // so the result is null on every branch below.
            if ("touch".equals(frameworkName)) {
                overrides = touch;
                current = touchCurrent;
            } else if ("ext".equals(frameworkName)) {
                overrides = ext;
                current = extCurrent;
            }

            // matches() needs the whole string to match, so a suffix such as "4.1.3-beta" falls to
            // the fallback branch.
            if (match.matches()) {
                _logger.debug("Detected framework version {}", frameworkVersion);
                Version ver = new Version(frameworkVersion);

                for (Override o : overrides) {

                    VersionRange range = new VersionRange(o.min, o.max);

                    if (range.contains(ver)) {

                        // The first range containing the version is taken; a later one replaces it
                        // only when its max is strictly greater, e.g. maxes 4.1.9 then 4.2.0 both
                        // containing 4.1.3 give the 4.2.0 entry, while equal maxes keep the entry
                        // seen first in listFiles order.
                        if (currOverride == null) {

                            currOverride = o;
                            _logger.debug("detected framework override at '{}'", o.path);

                        } else {

                            Version max = new Version(o.max);
                            Version currMax = new Version(currOverride.max);

                            if (max.compareTo(currMax) > 0) {

                                _logger.debug("detected framework override at '{}'", o.path);
                                currOverride = o;

                            }
                        }
                    }
                }

                //for unknown override, test for plugin.xml
                //if no plugin.xml, use current override

                String fwConfigPath = config.get("framework.config.dir").toString();
                // When the framework config directory has no plugin.xml, the range-based pick is
                // dropped for the per-framework fallback, even if that fallback is null.
                if (!new File(fwConfigPath, "plugin.xml").exists()) {

                    //todo: this would be a lot cleaner if we injected a ConfigForOverride into the override list
                    // i.e framework.config.dir => /path/to/framework/sencha.cfg, then we end up with
                    // framework.config.dir => /path/to/framework/current/sencha.cfg
                    // and eliminate the need for the special case here

                    currOverride = current;

                }

            } else {
                //we failed to detect a version, use current override
                currOverride = current;
            }
        }

        return currOverride;
    }

    /**
     * A path ending in "current" is returned at once; otherwise the entry with the greatest max
     * wins, the first one seen on ties, and an empty list gives null.
     */
    private Override getCurrent(List<Override> overrides) {

        Override current = null;

        for (Override o : overrides) {

            if (o.path.endsWith("current")) {
                //just use this if we find it, since it will be loose files
                //and we don't have a way to explicitly specify versions
                //for these or a pathway to copy it to jars
                return o;

            } else if (current == null) {

                current = o;

            } else {
                Version max = new Version(o.max);
                Version currMax = new Version(current.max);

                if (max.compareTo(currMax) > 0) {
                    current = o;
                }
            }
        }

        return current;

    }

    /**
     * Scans cmd.config.dir/plugins/<subdir>; if that directory does not exist the result is an
     * empty list.
     */
    private List<Override> loadOverrides(String subdir, Configuration config) {

        List<Override> overrides = new ArrayList<Override>();

        String cmdPath = config.get("cmd.config.dir").toString();
        String basePath = PathUtil.join(cmdPath, "plugins", subdir);
        File dir = new File(basePath);

        if (dir.exists()) {

            // Only subdirectories count as plugin versions; plain files in the folder are skipped.
            File[] versions = dir.listFiles(new FileFilter() {
                @java.lang.Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });

            for (File pluginDir : versions) {

                File configFile = new File(pluginDir, "sencha.cfg");
                Configuration cfg = new Configuration();
                // Each plugin directory's sencha.cfg is loaded without first checking that it
                // exists.
                cfg.load(configFile);
                Override override = new Override();
                override.path = PathUtil.getAbsolutePath(pluginDir);

                //if path ends with "current" we ignore other values in the file
                //since we can always use the loose definitions

                if (cfg.has("cmd.framework.version")) {
                    override.max = cfg.get("cmd.framework.version").toString();
                }

                if (cfg.has("cmd.framework.minver")) {
                    override.min = cfg.get("cmd.framework.minver").toString();
                }

                overrides.add(override);
            }
        }

        return overrides;

    }
}
