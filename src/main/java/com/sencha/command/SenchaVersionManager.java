/*
 * Decides whether the running Sencha Cmd can serve the current framework by intersecting two
 * version ranges read from configuration; if it cannot, it looks for a better-suited Cmd installed
 * beside it. checkVersion returns the shared VersionMatch.Current when compatible. Otherwise it
 * returns a new VersionMatch naming the best sibling found, with nulls when none fits. The static
 * assertCompatibleVersion methods turn any other result into an IncompatibleException carrying
 * that match.
 */
package com.sencha.command;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.Locator;
import com.sencha.util.Version;
import com.sencha.util.VersionRange;

import java.io.File;

import org.slf4j.Logger;

public class SenchaVersionManager
{
    public static class IncompatibleException extends BasicException
    {

        private VersionMatch _match;

        public IncompatibleException(VersionMatch match)
        {
            super("Current Command version was incompatible with required version");
            _match = match;
        }

        /**
         * Lets callers report where a compatible Cmd lives; null when no sibling matched.
         */
        public File getMatchPath()
        {
            if (_match != null) {
                return _match.path;
            } else {
                return null;
            }
        }
    }
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    public static class VersionMatch
    {
        File path;
        VersionRange range;
        /**
         * Compared by identity, so any other instance, even with equal fields, means incompatible.
         */
        public static VersionMatch Current = new VersionMatch();
    }

    /**
     * The running Cmd covers cmd.minver through cmd.version, for example 3.0.0 to 3.1.2.
     */
    private VersionRange getCommandVersionRange(Configuration config)
    {
        Version min = new Version(config.get("cmd.minver").toString());
        Version max = new Version(config.get("cmd.version").toString());

        return new VersionRange(min, max);
    }

    private VersionRange getSdkVersionRange(Configuration config)
    {
        String minVer = config.get("framework.cmd.minver").toString();
        String curVer = config.get("framework.cmd.version").toString();
        // A framework that recorded this placeholder instead of a concrete version is treated as
        // requiring exactly the running cmd.version as its upper bound.
        if ("${cmd.version}".equals(curVer)) {
            curVer = config.get("cmd.version").toString();
        }

        Version min = new Version(minVer);
        Version max = new Version(curVer);

        return new VersionRange(min, max);
    }

    public VersionMatch checkVersion(Configuration config)
    {
        VersionRange requiredRange = getSdkVersionRange(config);
        VersionRange providedRange = getCommandVersionRange(config);

        return checkVersion(requiredRange, providedRange);
    }

    public VersionMatch checkVersion(VersionRange requiredRange, VersionRange providedRange)
    {
        if (requiredRange.intersects(providedRange)) {
            // if current CMD is lower than the SDK's version do an update check
            if ( providedRange.getMaxVer().compareTo( requiredRange.getMaxVer() ) < 0 ) {
                _logger.warn("Sencha Cmd update is recommended");
            }
            return VersionMatch.Current;
        }

        // The scan covers the directories next to this Cmd's base directory, treating each one
        // that holds a sencha.cfg as another Cmd install.
        String loadPath = Locator.getBaseDir();
        File loadDir = new File(loadPath);
        File parent = loadDir.getParentFile();
        File[] siblings = parent.listFiles();

        VersionRange sibRange;
        VersionRange bestRange = null;
        File bestPath = null;

        _logger.trace("Scanning for compatible versions at {}", parent.getAbsolutePath());

        for (File sibling : siblings) {
            if (sibling.isDirectory()) {
                File sibCfgFile = new File(sibling, "sencha.cfg");
                if (sibCfgFile.exists()) {
                    _logger.trace("found candidate {}", sibCfgFile.getAbsolutePath());
                    Configuration sibCfg = new Configuration();
                    sibCfg.load(sibCfgFile);
                    sibRange = getCommandVersionRange(sibCfg);
                    if (requiredRange.intersects(sibRange)) {
                        // Among intersecting candidates the highest maximum wins; on equal maxima
                        // the later entry replaces the earlier, and listing order is up to the
                        // file system.
                        if (bestRange != null
                            && bestRange.getMaxVer().compareTo(sibRange.getMaxVer()) > 0) {
                            _logger.trace("already have better match");
                        } else {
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

        // Returned even when nothing matched, with both path and range null.
        VersionMatch better = new VersionMatch();
        better.path = bestPath;
        better.range = bestRange;

        return better;
    }

    public static void assertCompatibleVersion(Configuration config)
    {
        SenchaVersionManager versionManager = new SenchaVersionManager();
        VersionMatch match = versionManager.checkVersion(config);

        if (match != VersionMatch.Current) {
            throw new IncompatibleException(match).raise();
        }
    }

    public static void assertCompatibleVersion()
    {
        // The no-argument form loads configuration through SenchaConfigManager and requires both
        // framework and command settings before checking.
        SenchaConfigManager configMan = new SenchaConfigManager();
        configMan.mustHaveFrameworkConfig();
        configMan.mustHaveCommandConfig();

        assertCompatibleVersion(configMan.getConfig());
    }

}
