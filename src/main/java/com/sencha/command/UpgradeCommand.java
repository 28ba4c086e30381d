/*
 * Upgrades the local install by downloading and running a platform installer. The option setters
 * fill fields that execute reads in one pass. It picks the repository, adding a beta folder when
 * asked. It finds the version, asking the repository for the latest when none is given. It stops
 * if that version is the running or an installed one, or if only a check was asked. Otherwise it
 * downloads the installer zip into a fresh temp folder, unpacks it and runs it with the install
 * root as prefix. execute rewrites _repository and creates _tempDir, and the private helpers then
 * read both.
 */
package com.sencha.command;

import com.sencha.cli.annotations.Default;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.exceptions.ExTransfer;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.PlatformUtil;
import com.sencha.util.ProcessUtil;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.ZipUtil;
import com.sencha.util.annotations.Alias;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

@Doc("Upgrades Sencha Cmd")
public class UpgradeCommand extends BaseSenchaCommand
{
//
// Public Upgrade Command API
//


    /**
     * Returns the beta flag.
     *
     * @return {@code true} if beta is enabled.
     */
    public boolean getBeta()
    {
        return _beta;
    }


    /**
     * Check for the latest beta or RC version (vs stable release)
     *
     * @param beta
     */
    @Doc("Check for the latest beta or RC version (vs stable release)")
    public void setBeta(boolean beta)
    {
        _beta = beta;
    }


    /**
     * Returns the check only flag.
     *
     * @return {@code true} if check only is enabled.
     */
    public boolean getCheck()
    {
        return _check;
    }


    /**
     * Sets the check only flag.
     *
     * @param check
     */
    @Doc("Only check for an upgrade but do not install it")
    public void setCheck(boolean check)
    {
        _check = check;
    }


    /**
     * Returns the force flag.
     *
     * @return {@code true} if the force flag has been enabled.
     */
    public boolean getForce()
    {
        return _force;
    }


    /**
     * Forces an install even if the installed version has the same version.
     *
     * @param force
     */
    @Doc("Force a (re)install even if the version is already installed")
    public void setForce(boolean force)
    {
        _force = force;
    }


    /**
     * Sets the update server.
     *
     * @param repository the update server name.
     */
    @Private
    @Doc("Sets the download repository URL")
    public void setRepository(String repository)
    {
        _repository = repository;

        // A trailing slash is added because file names are appended to the repository directly, so
        // "repo" becomes "repo/".
        if (!_repository.endsWith("/"))
        {
            _repository = repository + "/";
        }
    }


    /**
     * Returns the unattendend flag.
     *
     * @return The unattendend flag.
     *
     */
    public boolean getUnattended()
    {
        return _unattended;
    }


    /**
     * Runs the installer in unattended mode.
     *
     * @param unattended {@code true} to run in unattended mode.
     */
    @Private
    @Doc("Runs installer in silent / unattended mode")
    public void setUnattended(boolean unattended)
    {
        _unattended = unattended;
    }


//
    //
    // Sencha Command API
    //

    /**
     * Upgrades to the latest available or a specified version of Sencha Cmd.
     *
     * @param version The version to install.  Defaults to the latest version.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void execute(@Alias("version") @Default("") String version)
    {
        // The folder name carries the current time in milliseconds and sits under the system temp
        // folder.
        _tempDir = new File(getSystemTemporaryDirectory(), "sencha" + System.currentTimeMillis());
        _tempDir.mkdir();

        // The beta folder is added only while the repository is still the default, so a custom
        // repository is used as given even with -beta.
        if (_beta && CMD_REPO.equals(_repository))
        {
            _repository = _repository + "beta/";
        }

        // Get the latest version and store it back into _repository
        if (StringUtil.isNullOrEmpty(version))
        {
            // This runs before the version is appended below, so version.properties is read from
            // the repository root or its beta folder.
            version = findCurrentVersion();
        }

        // From here every download uses the version folder: with the default repository, -beta and
        // version 6.2.0, the base becomes CMD_REPO + "beta/6.2.0/".
        _repository = _repository + version + "/";

        // Compares against the folder name of the running install; -force does not bypass this
        // stop.
        if (version.equals(new File(Locator.getBaseDir()).getName()))
        {
            _logger.info("Sencha Cmd " + version + " is this version.");
            return;
        }

        // -force skips only this check, which looks for a folder named after the version beside
        // the base file.
        if (!_force && isVersionInstalled(version))
        {
            _logger.info("Sencha Cmd " + version + " is already installed");
            return;
        }

        // With -check the method ends after the version checks above, before any installer is
        // downloaded.
        if (_check)
        {
            return;
        }

        String binaryName = resolveBinaryName(version);

        try
        {
            _logger.info("Downloading {} from {} to temp folder {}", binaryName, _repository, _tempDir);
            File installerZip = downloadFile(binaryName);
            _logger.info("Extracting installer to {}", _tempDir);
            ZipUtil.unzip(installerZip, _tempDir);

            _logger.info("Running Installer");
            // Dropping ".zip" gives the name executeInstaller looks for in the temp folder, so
            // "SenchaCmd-6.2.0-osx.app.zip" becomes "SenchaCmd-6.2.0-osx.app".
            binaryName = binaryName.replace(".zip", "");
            executeInstaller(binaryName);
        }
        finally
        {
            // This runs whether the download, unpacking or install succeeds or throws; the early
            // returns above happen before this try block.
            _logger.info("Cleaning up temporary files in {}", _tempDir);
            FileUtil.delete(_tempDir);
        }
    }


    private boolean isVersionInstalled(String version){
        File curDir = Locator.getBaseFile();
        // Installed versions are taken to be sibling folders of the base file, named by the
        // version alone.
        File versionDir = new File( curDir.getParent(), version );
        return versionDir.exists();
    }


    private void executeInstaller(String binaryName)
    {
        File executablePath = new File(_tempDir, binaryName);

        if (PlatformUtil.isLinux() || PlatformUtil.isMac())
        {
            // The unpacked installer is made executable before it is run.
            ProcessUtil.exec("chmod", "-R", "755", executablePath.toString());
        }

        List<String> installerArgs = new ArrayList<>();

        if (PlatformUtil.isMac())
        {
            // On a Mac the unpacked path is an app bundle, so the script inside it is run instead.
            executablePath = new File(executablePath, "Contents/MacOS/installbuilder.sh");
        }
        else if (PlatformUtil.isWindows())
        {
            // On Windows the installer is started through "cmd /c".
            installerArgs.add("cmd");
            installerArgs.add("/c");
        }

        installerArgs.add(executablePath.toString());

        if (_unattended)
        {
            installerArgs.add("--mode");
            installerArgs.add("unattended");
        }

        // The prefix is three levels above the base folder: a base of /a/b/c/d/6.2.0 gives /a/b.
        String installPath = new File(Locator.getBaseDir()).getAbsoluteFile()
            .getParentFile().getParentFile().getParentFile().getAbsolutePath();

        installerArgs.add("--prefix");
        installerArgs.add(installPath);

        _logger.info("Installing {} from {} to {}", binaryName, _tempDir, installPath);

        // The installer runs with the temp folder as its working directory.
        ProcessUtil.exec(installerArgs.toArray(new String[installerArgs.size()]), _tempDir);
    }


    private File downloadFile(String fileName)
    {
        String urlStr = _repository + fileName;

        try
        {
            File outFile = new File(_tempDir, fileName);
            URL url = new URL(urlStr);

            _logger.debug("Downloading {} to {}", url, outFile);

            // Opening the connection does not send the request; the getResponseCode call below
            // does.
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();

            // A 404 gets its own not-found error. Other error codes make getInputStream throw an
            // IOException, which is reported below as a transfer failure.
            if (connection.getResponseCode() == 404)
            {
                throw new ExNotFound("Cannot download {0} - not found at {1}", fileName, _repository).raise();
            }

            InputStream input = connection.getInputStream();

            StreamUtil.copyAll(input, outFile, StreamUtil.Close.INPUT);

            return outFile;
        }
        catch (MalformedURLException e)
        {
            throw new ExArg("Invalid URL: {0}", urlStr).raise();
        }
        catch (IOException e)
        {
            throw new ExTransfer(e, "Download {0} failed: {1}", urlStr, e.getMessage()).raise();
        }
    }


    private String findCurrentVersion()
    {
        _logger.info("Determining the latest version of Sencha Cmd");

        // The properties file is saved in the temp folder like any other download.
        File versionFile = downloadFile("version.properties");

        // Load the downloaded file into a configuration
        Configuration config = new Configuration();
        config.load(versionFile);

        // The latest version is the version.full property of the downloaded file.
        String version = config.get("version.full", String.class);

        _logger.info("The latest version of Sencha Cmd is {}", version);

        return version;
    }


    private String resolveBinaryName(String version)
    {
        // For version 6.2.0 on 64-bit Linux this yields "SenchaCmd-6.2.0-linux-x64.run.zip".
        String binaryName = "SenchaCmd-" + version + "-";

        if (PlatformUtil.isWindows())
        {
            binaryName += "windows.exe.zip";
        }
        else if (PlatformUtil.isMac())
        {
            binaryName += "osx.app.zip";
        }
        else if (PlatformUtil.isLinux() && PlatformUtil.is64bit())
        {
            binaryName += "linux-x64.run.zip";
        }
        else if (PlatformUtil.isLinux() && !PlatformUtil.is64bit())
        {
            binaryName += "linux.run.zip";
        }
        else
        {
            // Any other platform ends the upgrade here, before any installer is downloaded.
            throw new ExState("Unsuported platform: {0}", PlatformUtil.getPlatform());
        }

        return binaryName;
    }


    private String getSystemTemporaryDirectory()
    {
        String tempDirectoryPath = FileUtils.getTempDirectoryPath();

        if (!tempDirectoryPath.endsWith(File.separator))
        {
            // The separator is added so the returned path always ends in one, whichever form the
            // library returns.
            tempDirectoryPath = tempDirectoryPath.concat(File.separator);
        }

        return tempDirectoryPath;
    }


//
// Instance Members
//


    private final static String CMD_REPO = "https://downloads.example/cmd/";

    /**
     * Starts as the default repository; setRepository and execute both rewrite it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private String _repository = CMD_REPO;
    private boolean _beta;
    private boolean _check = false;
    private boolean _unattended = false;
    private boolean _force = false;
    /**
     * Set at the start of execute and read by the download and install helpers, so they must run
     * after it.
     */
    private File _tempDir;


//
    //
    // Static Members
    //
    private static final org.slf4j.Logger _logger = SenchaLogManager.getLogger();
}
