package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * Locates the base files and paths for the com.sencha.tools.
 */
public class Locator {

    /**
     * The computed base dir for the compiler and tools.
     */
    private static String locatorBaseDir = null;

    private static final String CMD_GRAND_DIRECTORY = "cmd_files";


    /**
     * Validates the resource url and converts the input path
     * to an absolute path based on the location.
     *
     * @param baseLocation The resource base location.
     * @param path The path to the resource, this can be a full or partial file name.
     * The path is relative to the baseLocation, not the package..
     *
     * @return a URL to the resource.
     */
    public static URL getResourceUrl(Class baseLocation, String path) {

        // obtains absolute path to location
        String classAbsPath = baseLocation.getName().replace('.', '/') + ".class";

        // should return a non-null url
        URL url = baseLocation.getClassLoader().getResource(classAbsPath);
        String urlStr = url.toString();

        try {
            String pathPrefix = null;

            // For Locator the class URL ends in "com/sencha/util/Locator.class". A path starting
            // with '/' strips all of that, leaving the classpath root (in a jar, the part ending
            // in "!/"). A relative path strips only "Locator.class" and resolves against the
            // package directory.
            if (path.startsWith("/")) {
                // The given path is absolute -- means that it doesn't start with
                // the packages name.
                pathPrefix = urlStr.substring(0, urlStr.length() - classAbsPath.length());
                path = path.substring(1);
            }
            else {
                // determines class file name
                String classFileName = classAbsPath.substring(classAbsPath.lastIndexOf('/') + 1);
                pathPrefix = urlStr.substring(0, urlStr.length() - classFileName.length());
            }

            url = new URL(pathPrefix + path);
        }
        catch (Exception ex) {
            throw new ExArg(ex, "Invalid resource path '{0}'", path).raise();
        }

        return url;
    }


    //region Base Directories

    /**
     * Returns the root directory for the com.sencha.tools or test files.
     *
     * @param cls the class used to determine location
     * @return The decoded directory path.
     */
    public static String getBaseDir(Class cls) {

        // Obtains url to root of jar, or root of class path if not in jar
        URL url = getResourceUrl(cls, "/");
        String path = url.getPath();

        if ("jar".equals(url.getProtocol())) {
            // For "file:/opt/x/sencha.jar!/" this keeps "file:/opt/x/sencha.jar", then its
            // directory "file:/opt/x/", then "/opt/x/". Repeated leading slashes collapse to one.
            path = path.substring(0, path.indexOf("!/"));
            path = path.substring(0, path.lastIndexOf('/') + 1);
            if (path.startsWith("file:")) {
                path = path.substring(5);
                while (path.startsWith("//")) {
                    path = path.substring(1);
                }
            }
        }
        else {
            // "test-classes" is tried first because "classes" also matches inside it.
            // ".../target/classes/" becomes ".../target/files/", and an index of 0 leaves the path
            // unchanged.
            int index = path.lastIndexOf("test-classes");
            if (index < 0) {
                index = path.lastIndexOf("classes");
            }
            if (index > 0) {
                path = path.substring(0, index) + "files/";
            }
        }

        // Drop the leading '/' of Windows drive paths such as "/c:/..."
        if (_windowPathRe.matcher(path).matches()) {
            path = path.substring(1);
        }

        try {
            // The URL path is percent-encoded, so "%20" decodes to a space.
            return URLDecoder.decode(path, "UTF-8");
        }
        catch(Exception e){
            throw new BasicException(e).raise();
        }

    }

    /**
     * Returns to root directory for the com.sencha.tools.  It takes not default parameters.  The files under
     * the cmd_files entries of the running jar are extracted to a temporary directory on the first call, and
     * the result is cached.
     *
     * @return The directory.
     */
    public static String getBaseDir() {
        // Computed once; later calls return the same temporary directory.
        if (locatorBaseDir != null) {
            return locatorBaseDir;
        }

        try {
            final CodeSource src = Locator.class.getProtectionDomain().getCodeSource();
            final URL jar = src.getLocation();
            final Path tmpPath = Files.createTempDirectory(Locator.class.getSimpleName());
            final Path cmdPath = tmpPath.resolve(CMD_GRAND_DIRECTORY).resolve("cmd");

            final File classDir = new File(jar.toURI());
            if (classDir.isDirectory()) {
                // Loaded from a class folder (tests run before the jar exists): its cmd_files tree
                // is copied the same way, and there is no jar to copy in.
                FileUtils.copyDirectory(new File(classDir, CMD_GRAND_DIRECTORY),
                        tmpPath.resolve(CMD_GRAND_DIRECTORY).toFile());
                locatorBaseDir = cmdPath.toString();
                _logger.debug("Sencha base dir: {}", locatorBaseDir);
                return locatorBaseDir;
            }

            // Reading the code source as a zip assumes the classes were loaded from a jar file.
            try (ZipInputStream zip = new ZipInputStream(jar.openStream())) {

                ZipEntry ze = null;

                while ((ze = zip.getNextEntry()) != null) {
                    String entryName = ze.getName();
                    // Only file entries under cmd_files are extracted. Their parent directories are
                    // created as needed, so directory entries can be skipped.
                    if (ze.isDirectory() || !entryName.startsWith(CMD_GRAND_DIRECTORY)) {
                        continue;
                    }
                    Path targetFile = tmpPath.resolve(ze.getName());
                    Files.createDirectories(targetFile.getParent());
                    // ZipInputStream stops at the current entry's end, so this copies just that entry.
                    // It fails if the target already exists.
                    Files.copy(zip, targetFile);
                }
            }

            // The base dir is <temp>/cmd_files/cmd, whether or not the jar contained that folder.
            locatorBaseDir = URLDecoder.decode(cmdPath.toString(), "UTF-8");
            _logger.debug("Sencha base dir: {}", locatorBaseDir);

            // The running jar is copied in as sencha.jar. REPLACE_EXISTING lets it overwrite an
            // extracted entry of the same name.
            Files.copy(
                    Paths.get(jar.toURI()),
                    cmdPath.resolve("sencha.jar"),
                    StandardCopyOption.REPLACE_EXISTING);
            return locatorBaseDir;
        }
        catch (Exception e) {
            throw new BasicException(e).raise();
        }
    }

    //endregion

    //region Base Files

    /**
     * Returns the base file for the com.sencha.tools or test files.
     */
    public static File getBaseFile(Class cls) {
        return new File(getBaseDir(cls));
    }

    /**
     * Returns the com.sencha.tools base directory.  See Locator#getBaseDir() for a description of the base dir.
     *
     * @return The directory.
     */
    public static File getBaseFile() {
        return new File(getBaseDir());
    }

    /**
     * Returns a file or folder by name under the base directory, e.g. "plugins".
     */
    public static File getBaseFile(String name) {
        return new File(getBaseFile(), name);
    }

    /**
     * Returns the user's own configuration folder, <user home>/.sencha/cmd, or a path under it
     * (e.g. "sencha.cfg", or "extensions", name). It is shared by all installed versions.
     */
    public static File getUserDir(String... names) {
        return join(new File(System.getProperty("user.home"), ".sencha/cmd"), names);
    }

    /**
     * Returns the folder that holds one sibling folder per installed version (the parent of the
     * base directory), or a path under it (e.g. "sencha.cfg", or "extensions", name).
     */
    public static File getAllVersionsDir(String... names) {
        return join(getBaseFile().getAbsoluteFile().getParentFile(), names);
    }

    private static File join(File dir, String... names) {
        for (String name : names) {
            dir = new File(dir, name);
        }
        return dir;
    }

    /**
     * Returns the location of the extensions directory under the base directory.  The directory
     * will be created if it doesn't exist.
     *
     * @return The directory.  This will not be null.
     */
    public static File getExtensionsDir() {
        File dir = new File(getBaseFile(), "extensions");
        dir.mkdirs();
        return dir;
    }

    /**
     * Returns the com.sencha.tools base test files directory.
     *
     * @return The canonical path of the directory.
     */
    public static String getTestDir() {
        final String dir = getBaseDir();
        // Resolved against the base directory and canonicalised, so the ".." segments disappear
        // from the result.
        final File file = new File(dir, "../../src/test/files");
        return PathUtil.getCanonicalPath(file);
    }

    /**
     * Returns the unit test scratch directory.
     */
    public static String getTestTempDir() {
        return getTestTempDir(null);
    }

    /**
     * Returns an unit test scratch directory.
     *
     * @param sub The subdirectory name to append onto the scratch directory.
     * @return The path to test directory.
     */
    @SuppressWarnings("unused")
    public static String getTestTempDir(String sub) {
        final String dir = getBaseDir();
        final File file = new File(dir, "../test-temp");
        // A null sub returns the scratch directory itself.
        return PathUtil.getCanonicalPath(sub == null ? file : new File(file, sub));
    }

    //endregion

    private final static Logger _logger = SenchaLogManager.getLogger();
    private final static Pattern _windowPathRe = Pattern.compile("^\\/[a-z]\\:\\/.*$", Pattern.CASE_INSENSITIVE);
}
