/*
 * Builds the root environment for the command tool itself, rooted at the tool's base directory or
 * at a given directory. The constructor layers configuration in a fixed order: the version keys
 * from the directory's sencha.cfg, then user and all-versions sencha.cfg files, a default local
 * repository path, the built-in values again, a platform key, and each extension's configs, and
 * only then resolves property references. assertCompatibleVersion checks a required range against
 * this environment's range. On a mismatch, findBestMatch builds a fresh environment for each
 * sibling install to choose the best candidate, and an exception is thrown. A compatible but
 * improvable match sets the flag that isUpdateAvailable reports.
 */
package com.sencha.command.environment;

import com.sencha.command.Sencha;
import com.sencha.command.extensions.Extension;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.PlatformUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionMatch;
import com.sencha.util.VersionRange;

import java.io.File;

import org.slf4j.Logger;

public class CmdEnvironment extends BuildEnvironment {

    private CmdEnvironment(
            Configuration cfg,
            File dir) {
        // Has no parent environment and an empty config directory; a null dir means the base file
        // from Locator, otherwise the canonical form of dir.
        super(
                "cmd",
                null,
                (dir == null) ? Locator.getBaseFile()
                              : PathUtil.getCanonicalFile(dir),
                "",
                cfg
             );

        Configuration config = getConfig();

        //----------------------------------------
        // Load the cmd build config

        File senchaCfg = new File(getBaseDir(), "sencha.cfg");
        // Holds only this directory's sencha.cfg, so that its values can be copied in first and
        // applied again after the user-level files have loaded.
        Configuration temp = new Configuration();
        temp.load(senchaCfg);

        // First get the built-in version values
        config.set("cmd.version", temp.get("cmd.version"));
        config.set("cmd.minver", temp.get("cmd.minver"));

        // Load any overrides from our configuration files
        config.loadNewProperties(Locator.getUserDir("sencha.cfg"));
        // The user-directory file loads before the all-versions file.
        config.loadNewProperties(Locator.getAllVersionsDir("sencha.cfg"));
        // Unless they choose another, the local package repository lasts in the user's folder
        config.setNewProperty("repo.local.dir", Locator.getUserDir("repo").getPath());

        // Restore the built-in version values -
        // so user configurations cannot override them
        config.setNewProperties(temp);


        //----------------------------------------
        // Platform detection

        initPlatform();

        //----------------------------------------
        // load extensions

        for (Extension extension : Sencha.getExtensionLoader().getExtensions()) {
            // Each extension contributes up to three layers, in order: its user directory, its
            // all-versions directory and its own directory; loadConfig skips any that is null or
            // does not exist.
            loadConfig(extension, config, extension.getUserDir());
            loadConfig(extension, config, extension.getAllVersionsDir());
            loadConfig(extension, config, extension.getDirectory());
        }

        // Resolved last so that a reference can point at a value from any layer, including
        // extension configs.
        config.evaluatePropertyReferences();
    }

    CmdEnvironment(Configuration cfg) {
        this(cfg, null);
    }

    CmdEnvironment() {
        this(null);
    }

    @Override
    public CmdEnvironment getCmdEnvironment() {
        return this;
    }

    /**
     * Scans the immediate subdirectories of the all-versions directory that contain sencha.cfg,
     * building a full CmdEnvironment from the initial config for each one to read its version
     * range. A candidate is kept only if it intersects the required range and exceeds the best
     * range found so far. When nothing qualifies, the returned match carries a null path and a
     * null range.
     */
    public VersionMatch findBestMatch(
            VersionRange required,
            VersionRange provided) {
        File allVersions = Locator.getAllVersionsDir();
        File sibCfgFile; // SenchaCfg file to compare
        File[] siblings = allVersions.listFiles();
        VersionRange sibRange = null;
        VersionRange bestRange = null;
        File bestPath = null;

        _logger.trace("Scanning for compatible versions at {}", allVersions);
        // listFiles returns null when the directory is missing or cannot be read, and the scan is
        // then skipped.
        if (siblings != null) {
            for (File sibling : siblings) {
                if (!sibling.isDirectory()) {
                    continue;
                }
                sibCfgFile = new File(sibling, "sencha.cfg");
                if (sibCfgFile.exists()) {
                    _logger.trace("found candidate {}", sibCfgFile);
                    sibRange = new CmdEnvironment(getInitialConfig(), sibling).getVersionRange();
                    if (required.intersects(sibRange)) {
                        if (sibRange.exceeds(bestRange)) {
                            _logger.trace("found better match");
                            bestRange = sibRange;
                            bestPath = sibling;
                        }
                    } else {
                        _logger.trace("incompatible version");
                    }
                }
            }
        }

        VersionMatch better = new VersionMatch(bestPath, bestRange, required);

        return better;
    }
    /**
     * Returns quietly when the ranges intersect. Otherwise it looks for a better sibling install
     * and throws an IncompatibleException that carries that match.
     */
    public void assertCompatibleVersion(VersionRange requiredRange) {
        VersionRange providedRange = getVersionRange();

        if (requiredRange.intersects(providedRange)) {
            // If an update would improve the version match,
            // set the update-available flag
            // An update is possible only if the maxver is a number.
            if (requiredRange.exceeds(providedRange) &&
                !requiredRange.getMaxVer().toString().equals(Version.POS_INFINITY.toString())) {
                _updateAvailable = true;
            }
            return;
        }

        VersionMatch better = findBestMatch(requiredRange, providedRange);
        throw new IncompatibleException(better).raise();
    }
    public boolean isUpdateAvailable() {
        return _updateAvailable;
    }
    /**
     * extension.json is loaded under the extension's name before the directory's sencha.cfg.
     */
    private void loadConfig(Extension extension, Configuration config, File dir) {
        if (dir != null && dir.exists()) {
            _logger.trace("extension<{}>.loadConfig: {}", extension.getName(), dir);
            config.loadJson(new File(dir, "extension.json"), extension.getName());
            config.loadNewProperties(new File(dir, "sencha.cfg"));
        }
    }
    /**
     * Maps the host OS to windows, osx, linux-x64 or linux; on any other OS the method returns
     * early and cmd.platform is not set.
     */
    private void initPlatform() {
        String platform = null;

        if (PlatformUtil.isWindows()) {
            platform = "windows";
        } else if (PlatformUtil.isMac()) {
            platform = "osx";
        } else if (PlatformUtil.isLinux()) {
            if (PlatformUtil.is64bit()) {
                platform = "linux-x64";
            } else {
                platform = "linux";
            }
        } else {
            return;
        }

        Configuration config = getConfig();

        config.setNewProperty("cmd.platform", platform);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Set only by assertCompatibleVersion and never cleared afterwards.
     */
    private boolean _updateAvailable;
}
