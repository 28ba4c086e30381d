/*
 * Extracts bundled native libraries from the classpath into temporary files and loads them into
 * the JVM. The static entry point creates a fresh instance, stores the production flag that quiets
 * diagnostic output, and loads each named library in turn. For each library, the OS name picks a
 * platform folder and a file extension, and the JVM data model picks an x64 or x86 subfolder. The
 * matching resource is copied to a temp file, passed to System.load, and the temp file is then
 * deleted. Success is reported only if every library loaded.
 */
package com.sencha.licenses.update.libraries;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LoadLibrary {

    /**
     * When true, diagnostic prints are suppressed, while error messages still print.
     */
    private boolean production;

    /**
     * Returns true only if every named library loads, so passing no names returns true.
     */
    public static boolean loadLibraries(boolean isInProduction, String... libraries) {
        return new LoadLibrary().loadAllLibraries(isInProduction, libraries);
    }

    private LoadLibrary() {
    }

    private boolean loadAllLibraries(boolean isInProduction, String... libraries) {
        production=isInProduction;
        boolean successful = true;
        // A failure does not stop the loop, and later libraries are still attempted.
        for (String library : libraries) {
            boolean ret = false;
            try {
                ret = loadLibrary(library);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            if (!ret)
                successful = false;
        }
        return successful;
    }

    private boolean loadLibrary(String library) throws IOException {
        String platform;
        // Only Windows, Linux and macOS names are recognised, and anything else fails here before
        // any resource lookup.
        if ((platform = getPlatform()) == null) {
            System.out.println("LoadLibrary: Couldn't find Platform. platform="+platform);
            System.out.println("Exiting LoadLibrary.");
            return false;
        }

        // The path has no leading slash, so getResourceAsStream resolves it relative to this
        // class's package; for example "foo" on 64-bit Linux gives "linux/x64/foo.so".
        String libraryPath = getPlatform() + getDir() + "/" + getFileName(library);

        if (!production) System.out.println("\t@@@@ LoadLibraryAsStream 1 libraryPath="+libraryPath);

        InputStream fromLibraryStream = LoadLibrary.class.getResourceAsStream(libraryPath);
        if (fromLibraryStream == null)
        {
            // fall back to the explicit x64 and then x86 resource folders
            libraryPath = getPlatform() + "/x64" + "/" + getFileName(library);
            if (!production) System.out.println("\t@@@@ LoadLibraryAsStream 2 libraryPath="+libraryPath);

            fromLibraryStream = LoadLibrary.class.getResourceAsStream(libraryPath);
            if (fromLibraryStream == null)
            {
                libraryPath = getPlatform() + "/x86" + "/" + getFileName(library);
                if (!production) System.out.println("\t@@@@ LoadLibraryAsStream 3 libraryPath="+libraryPath);

                fromLibraryStream = LoadLibrary.class.getResourceAsStream(libraryPath);
            }

        }

        String extension = getLibraryExtension();
        // createTempFile rejects prefixes shorter than three characters, so a name like "ab" is
        // padded to "ab___".
        String tmpName = library.length() < 3 ? library + "___" : library;

        File tmpFileLibrary = File.createTempFile(tmpName, extension);
        if (!production) System.out.println("LoadLibrary: create tmp file. file="+tmpFileLibrary.getAbsolutePath());

        if (tmpFileLibrary == null) {
            if (!production) System.out.println("LoadLibrary: Could not create the tmpFileLibrary.");
            return false;}
        try {
            CopyOption[] options = new CopyOption[]{
                    StandardCopyOption.REPLACE_EXISTING
            };
            // If all three lookups missed, the stream is null and the copy throws, which lands in
            // the catch and returns false; REPLACE_EXISTING is needed because createTempFile has
            // already created the empty file.
            Files.copy(fromLibraryStream, tmpFileLibrary.toPath(), options);
        } catch (Exception e) {
            System.out.println("LoadLibrary: Could not copy library to tmp directory, Exiting!!!");
            e.printStackTrace();
            tmpFileLibrary.delete();
            return false;
        } finally {
            // The resource stream is closed whether the copy succeeds or fails.
            if (fromLibraryStream != null) fromLibraryStream.close();
        }
        if (!production) System.out.println("---- Finished copying the library to tmp directory.");

        return loadFromFile(tmpFileLibrary);
    }


    private boolean loadFromFile(File file) {

        boolean ret = true;
        try {
            System.load(file.toString());
            if (!production) System.out.println("\tlibrary loaded " + file.toString());
        } catch (Exception | UnsatisfiedLinkError e) {
            ret = false;
            System.out.println("loadLibrary Error: Could not load the library from file.");
        }

        // The temp file is deleted whether or not loading succeeded.
        file.delete();
        return ret;
    }

    /**
     * Returns null for unrecognised OS names, but loadLibrary reaches this only after getPlatform
     * has accepted the name.
     */
    private static String getLibraryExtension() {

        String osName = System.getProperty("os.name");
        osName = osName.toLowerCase();

        String extension = null;
        if (osName.contains("windows")) {
            extension = ".dll";
        }
        else if (osName.contains("linux")) {
            extension = ".so";
        }
        else if (osName.contains("mac")) {
            extension = ".dylib";
        }

        return extension;
    }

    private String getFileName(String library)
    {
        String osName = System.getProperty("os.name");
        osName = osName.toLowerCase();

        if (osName != null) {
            return library + getLibraryExtension();
        }
        return null;
    }

    private String getDir()
    {
        // A missing property or any value without "64" falls through to the x86 folder.
        String archData = System.getProperty("sun.arch.data.model");

        String dir = "";
        if (archData != null && archData.contains("64"))
            dir = "/x64";
        else
            dir =  "/x86";
            return dir;
    }

    /**
     * Matching is by substring of the lowercased os.name, so a name such as "Mac OS X" maps to
     * "mac".
     */
    private static String getPlatform() {

        String osName = System.getProperty("os.name");
        osName = osName.toLowerCase();

        
        if (osName.contains("windows"))
            return "windows";
        else if (osName.contains("linux"))
            return "linux";
        else if (osName.contains("mac"))
            return "mac";
        else
            return null;
    }
}
