/*
 * Gathers license, environment and usage data for the current build and packs it into a
 * LicenseDetails object through its builder. Most values come from guaranteedLicenseDataForKey,
 * which resolves the app and framework environments from the build environment and loads the
 * framework's license map on demand; until a map exists, it yields "unknown". Other values come
 * from system properties, the command-line arguments, the configuration, a git hash in the build
 * config, and the output of running npm whoami against a registry chosen by license type.
 * licenseDetails is the only public entry point and calls the getters in turn.
 */
package com.sencha.util;

import com.sencha.cli.Arguments;
import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.licenses.update.LicenseDetails;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.Model;

import cse.Cse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class License {
    /**
     * Reassigned on every lookup by attemptEnvironmentRetrieve, so it can become null again if the
     * build environment stops reporting an app.
     */
    private AppEnvironment _appEnvironment = null;
    /**
     * Framework environment of the app. Once set, it is kept even when a later lookup finds no
     * app, and it decides whether license data can load.
     */
    private FrameworkEnvironment _fwEnv = null;
    /**
     * License key/value map, loaded on demand and kept once non-null. While it is null, every key
     * lookup yields "unknown".
     */
    private Map<String, String> _licenseData = null;
    public final static String LICENSE_BUILD_DETAILS = "buildDetails";
    public final static String LICENSE_TEXT= "License Content Text";

    /**
     * Placeholder returned when no license data or framework is available.
     */
    private static final String _kDataNotFound = "unknown";
    private static final String _kProduct = "framework";
    /**
     * This key holds the license type string. getEventType and setNPMRegistryQueryArgs turn it
     * into a LicenseType, and getProduct appends it to the framework name.
     */
    private static final String _kProductVersion = "license";
    private static final String _kFrameworkVersion = "version";
    private static final String _kEventType = "eventType";
    private static final String _kLastAccessedFile = "lastAccessedFile";
    private static final String _kFeatures = "features";
    private static final String _kTrigger = "trigger";
    private static final String _kServiceRelease = "serviceRelease";
    private static final String _kSerialNumber = "serialNumber";
    private static final String _kLicensedTo = "licensedTo";
    private static final String _kLicenseExpiry = "licenseExpiry";
    /**
     * Read by getPiracyLicenseInfo, not by getValidLicenseInfo, which encodes the whole license
     * map instead.
     */
    private static final String _kValidLicenseInfo = "message";
    private static final String _kPiracyLicenseInfo = "piracyLicenseInfo";
    private static final String _kPiracyAuthorId = "piracyAuthorId";
    private static final String _kCustom1 = "custom1";
    private static final String _kCustom2 = "custom2";
    private static final String _kCustom3 = "custom3";
    private static final String _kCustom4 = "custom4";
    private static final String _kCustom5 = "custom5";

    /**
     * ProcessBuilder does not go through a shell, so on Windows it needs the .cmd wrapper to
     * launch npm.
     */
    private static final String _npm = isWindows() ? "npm.cmd" : "npm";
    private static final String _command = "whoami";
    private static final String _flag = "--registry";
    private static final String _testFeed = "test.npm.registry.example";
    private static final String _prodFeed = "npm.registry.example";
    private static final String _testCommunityFeed = "feeds.registry.example/F/community-test/npm/";
    private static final String _communityFeed = "feeds.registry.example/F/community/npm/";
    /**
     * Registry URL handed to npm. setNPMRegistryQueryArgs rebuilds it from the scheme on each
     * call, and being static it is shared by all instances.
     */
    private static String _args = "https://";
    private static final String _npmResponseInvalid = "Registered npm user not found";
    private static final String _licenseeNotFound = "No Licensee Found";

    private BuildEnvironment _buildEnvironment;
    private Version _version;
    private Configuration _config;
    /**
     * Command-line arguments are flattened to a string once, at construction, and later reported
     * as the trigger.
     */
    private String _cliArgs;

    public License(BuildEnvironment buildEnvironment, Version version, Configuration config, Arguments cliArgs) {
        _buildEnvironment = buildEnvironment;
        _version = version;
        _config = config;
        _cliArgs = cliArgs.toString();
    }

    /**
     * The getters run in the order the builder chain lists them. The first one that needs license
     * data triggers the environment lookup that later getters rely on, and getLicensee starts an
     * npm process, so this call waits for that process's output.
     */
    public LicenseDetails licenseDetails() {

        LicenseDetails licenseDetails = LicenseDetails.builder()
                .withDirectory(getAppPropertiesPath())
                .withProduct(getProduct())
                .withProductVersion(getProductVersion())
                .withEventType(getEventType())
                .withLastAccessedFile(getLastAccessedFile())
                .withFeaturesUsed(getFeaturesUsed())
                .withTrigger(getTrigger())
                .withServiceRelease(getServiceRelease())
                .withLicenseSerialNumber(getSerialNumber())
                .withLicensedTo(getLicensee())
                .withLicenseExpiryDate(getLicenseExpiry())
                .withValidLicenseInfo(getValidLicenseInfo())
                .withPiracyLicenseInfo(getPiracyLicenseInfo())
                .withPiracyAuthorId(getPiracyAuthorId())
                .withCustom1(getCustom1())
                .withCustom2(getCustom2())
                .withCustom3(getCustom3())
                .withCustom4(getCustom4())
                .withCustom5(getCustom5())
                .withLicensedFeature(getLicenseFeatures())
                .build();
        return licenseDetails;
    }

    /**
     * Builds the per-user update directory: AppData plus a fixed vendor subfolder on Windows, or
     * the home directory's Library/Application Support plus the same subfolder elsewhere. The
     * directory is created if missing; a failed creation is only logged, so the path is returned
     * even when it does not exist.
     */
    private String getAppPropertiesPath() {
        String workingDirectory;
        if(isWindows()) {
            workingDirectory = System.getenv("AppData");
        } else {
            workingDirectory = System.getProperty("user.home");
            workingDirectory += "/Library/Application Support";
        }

        workingDirectory += "/Sencha/Cmd/Update";
        Path path = Paths.get(workingDirectory);
        if (!Files.exists(path))
        {
            try {
                Files.createDirectories(path);
            } catch (IOException e){
                SenchaLogManager.getLogger().debug(e.toString());
            }
        }
        return path != null && !path.toString().isEmpty() ? path.toString() : "";
    }

    /**
     * Joins the framework name and license type with a space. For example, framework "ext" and
     * license "Commercial" give "ext Commercial", while no license data gives "unknown unknown". A
     * key missing from a loaded map prints as "null".
     */
    private String getProduct(){
        String product = String.format( "%s %s",
                guaranteedLicenseDataForKey(_kProduct),
                guaranteedLicenseDataForKey(_kProductVersion));
        return product;
    }

    private String getProductVersion() {
        return guaranteedLicenseDataForKey(_kFrameworkVersion);
    }

    /**
     * Maps the license type to an event category: Commercial and GPL count as legal use;
     * Community, Trial and Beta count as evaluation; any other type is unlicensed. Enum valueOf
     * requires the stored string to match a constant name exactly, case included.
     */
    private String getEventType() {
        LicenseUtil.LicenseType licenseType = LicenseUtil.LicenseType.valueOf(guaranteedLicenseDataForKey(
                _kProductVersion));

        String eventType;

        if (licenseType == null) {
            eventType = Cse.EventType.UNDEFINED.toString();
            return eventType;
        }

        switch(licenseType) {
            case Commercial:
            case GPL:
                eventType = Cse.EventType.LEGAL.toString();
                break;

            case Community:
            case Trial:
            case Beta:
                eventType = Cse.EventType.EVALUATION.toString();
                break;

            default:
                eventType = Cse.EventType.UNLICENSED.toString();
                break;
        }

        return eventType;
    }


    /**
     * Returns the framework base directory as an absolute path, or "unknown" if no earlier lookup
     * has found a framework. It does not run the lookup itself.
     */
    private String getLastAccessedFile() {
        if (_fwEnv == null) {
            return _kDataNotFound;
        }
        return _fwEnv.getBaseDir().getAbsolutePath();
    }


    private String getFeatures() {
        return guaranteedLicenseDataForKey(_kFeatures);
    }


    private String getTrigger() {
        return _cliArgs;
    }

    private String getServiceRelease() {
        // guaranteedLicenseDataForKey returns null for a key missing from a loaded map, so this
        // getter and its siblings turn that into an empty string.
        String value = guaranteedLicenseDataForKey(_kServiceRelease);
        return value != null ? value : "";
    }


    private String getSerialNumber() {
        String value = guaranteedLicenseDataForKey(_kSerialNumber);
        return value != null ? value : "";
    }

    private String getLicensedTo() {
        return guaranteedLicenseDataForKey(_kLicensedTo);
    }


    private String getLicenseExpiry() {
        String value = guaranteedLicenseDataForKey(_kLicenseExpiry);
        return value != null ? value : "";
    }

    /**
     * Serializes every license entry through each entry's toString, which is key=value for
     * standard maps, e.g. "[a=1, b=2]", and encodes the result. It relies on an earlier getter
     * having loaded _licenseData.
     */
    private String getValidLicenseInfo() {
        return encodelicense(Arrays.toString(_licenseData.entrySet().toArray()));
    }


    private String getPiracyLicenseInfo() {
        return guaranteedLicenseDataForKey(_kValidLicenseInfo);
    }

    private String getPiracyAuthorId() {
        String value = guaranteedLicenseDataForKey(_kPiracyAuthorId);
        return value != null ? value : "";
    }


    /**
     * Custom slot 1 carries the build-details entry rather than the custom1 key.
     */
    private String getCustom1() {
        String value = guaranteedLicenseDataForKey(LICENSE_BUILD_DETAILS);
        return value != null ? value : "";
    }

    private String getCustom2() {
        String value = guaranteedLicenseDataForKey(_kCustom2);
        return value != null ? value : "";
    }

    /**
     * Once a framework is known, this reports the tool's own version string; only without one does
     * it fall back to the custom3 license key.
     */
    private String getCustom3() {
        if (_fwEnv == null) {
            return guaranteedLicenseDataForKey(_kCustom3);
        }
        else {
            return String.format("Built with Sencha Command %s",_version.toString());
        }
    }

    private String getCustom4() {
        String value = guaranteedLicenseDataForKey(_kCustom4);
        return value != null ? value : "";
    }

    /**
     * Combines the git hash from the build config ("NONE" when absent) with the configuration's
     * string form, e.g. "git.current.hash=abc123, config=...".
     */
    private String getCustom5() {
        String hash = _buildEnvironment.getConfig().get("git.current.hash", String.class);
        if (hash == null) {
            hash = "NONE";
        }
        String value = _config.toString();
        value = "git.current.hash=" + hash + ", config=" + value;
        return value != null ? value : "";
    }

    /**
     * Case-insensitive substring test on the OS name, so any name containing "win" counts as
     * Windows.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * The licensee reported is the npm user name, not a value from license data. Only a null or
     * empty reply is replaced with the no-licensee text.
     */
    private String getLicensee() {
        // return npm whoami
        String licensee = getRegisteredNpmUser();

        if (licensee == null || licensee.isEmpty()) {
            licensee = _licenseeNotFound;
        }

        return licensee;
    }

    /**
     * setNPMRegistryQueryArgs must run first because it rebuilds the static _args used here. Only
     * standard output is read, to its end. If the process cannot start, the IOException is logged
     * and the "not found" text is returned, which getLicensee passes through unchanged because it
     * is non-empty.
     */
    private String getRegisteredNpmUser() {
        setNPMRegistryQueryArgs();

        String npmResponse = _npmResponseInvalid;

        try {
            ProcessBuilder pb = new ProcessBuilder( _npm, _flag, _args, _command);
            npmResponse = IOUtils.toString( pb.start().getInputStream() );
            return npmResponse;
        }
        catch (IOException e) {
            SenchaLogManager.getLogger().debug(e.toString());
        }
        return npmResponse;
    }


    /**
     * Resets _args to the bare scheme and then appends one host. Community licenses get the
     * community feed and every other type gets the production feed; for example, Commercial yields
     * the scheme followed by the production host.
     */
    private void setNPMRegistryQueryArgs() {
        LicenseUtil.LicenseType licenseType = LicenseUtil.LicenseType.valueOf(guaranteedLicenseDataForKey(_kProductVersion));

        // start from the bare scheme so repeated calls don't keep appending feeds
        _args = "https://";

        if (licenseType == null) {
            _args = _args + _prodFeed;
        }

        switch(licenseType) {
            case Community:
                _args = _args + _communityFeed;
                break;
            default:
                _args = _args + _prodFeed;
                break;
        }
    }

    /**
     * Lists the framework name followed by the app's required packages, separated by commas. For
     * example, framework "ext" with requires [font-awesome, ux] gives "ext, font-awesome, ux".
     */
    private String getFeaturesUsed() {
        String value = guaranteedLicenseDataForKey("framework");

        // get app requires
        Model.Application appEnvironment = _appEnvironment.getAppModel();
        List<?> requires = appEnvironment.getRequires();
        StringBuilder formattedString = new StringBuilder();
        Iterator<?> it = requires.iterator();
        while(it.hasNext()) {
            formattedString.append(it.next() + ", ");
        }

        // Drops the trailing ", " left by the loop. With no requires, the builder stays empty and
        // the result is "ext, ", ending in the separator.
        if (formattedString.length() > 0) {
            formattedString.setLength(formattedString.length() - 2);
        }

        return value + ", " + formattedString.toString();
    }

    /**
     * Reuses the event category as the licensed-feature value.
     */
    private String getLicenseFeatures() {
        return getEventType();
    }

    /**
     * Each lookup refreshes the environments first, so data appears as soon as a framework becomes
     * known. The result is "unknown" only while no map is loaded, and null for keys missing from a
     * loaded map.
     */
    private String guaranteedLicenseDataForKey(final String key) {
        attemptEnvironmentRetrieve();
        return _licenseData != null ? _licenseData.get(key) : _kDataNotFound;
    }

    /**
     * Re-reads the app environment on every call but loads license data only while the map is
     * still null, so later framework changes do not reload it.
     */
    private void attemptEnvironmentRetrieve() {
        _appEnvironment = _buildEnvironment.getAppEnvironment();

        if (_appEnvironment != null) {
            _fwEnv = _appEnvironment.getFrameworkEnvironment();
        }

        if (_fwEnv != null && _licenseData == null) {
            _licenseData = LicenseUtil.getLicenseInfo(_fwEnv.getBaseDir());
        }
    }

    /**
     * Narrows the text to the span from "Commercial License" up to "THIS SOFTWARE" or the end of
     * the text, and uses the whole text when the phrase is absent. DOTALL lets the lazy match run
     * across newlines.
     */
    private String encodelicense(String licenseDetails) {
        String regex = "Commercial License.*?(THIS SOFTWARE|$)";

        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(licenseDetails);

        String text = matcher.find() ? matcher.group() : licenseDetails;

        // Runs of newlines become single spaces and hyphens are removed before encoding.
        text = text.replaceAll("\\n+", " ");
        text = text.replace("-", "");

        byte[] encodedBytes = Base64.getEncoder().encode(text.getBytes());
        String base64Result = new String(encodedBytes);

        // Strips only a two-character pad; a single "=" is kept. For example, 4 input bytes encode
        // to 8 characters ending in "==", which are cut to 6.
        if (base64Result.endsWith("==")) {
            base64Result = base64Result.substring(0, base64Result.length() - 2);
        }

        return base64Result;
    }
}
