/*
 * File system path helpers built on java.io.File: creating parent directories, converting to
 * canonical, absolute and relative paths, and joining or normalizing separators. Methods that can
 * fail with an I/O error wrap it in BasicException, so callers see an unchecked error. The
 * ensurePathExists overloads all funnel into the File version, which by default creates the parent
 * of the given file.
 */
package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;

public class PathUtil
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Convert Windows path separators to Unix, if we are on 
     * windows, i.e. if File.separator != '/'
     */
    public static String convertPathCharsToUnix(String s)
    {
        if (PlatformUtil.isWindows())
            return s.replace("\\", "/");

        return s;
    }

    /**
     * With includeChild false, the directory is the file's parent, found by cutting the name off
     * the path text. "out/a.txt" gives "out", a bare "a.txt" gives ".", and "/a.txt" keeps "/"
     * because a lone separator is not trimmed. With includeChild true, the file itself is treated
     * as the directory. Returns true only when mkdirs created something, so a directory that
     * already exists yields false.
     */
    public static boolean ensurePathExists(final File file, boolean includeChild, FileUtil.ParentPathHandling parentPathHandling)
    {
        boolean created = false;
        File parent = file;
        if(!includeChild)
        {
            // get the file's parent
            String filePath = file.getPath();
            String dir = filePath.substring(0, filePath.length() - file.getName().length());
            dir = dir.endsWith(File.separator) && dir.length() > File.separator.length() ? dir.substring(0, dir.length() - File.separator.length()) : dir;
            parent = dir == null ? null : new File(dir.isEmpty() ? "." : dir);
        }

        // MUST_BE_PRESENT throws ExNotFound for a missing directory, CREATE_IF_NECESSARY creates
        // it with any missing ancestors, and any other handling value does nothing.
        switch(parentPathHandling)
        {
            case MUST_BE_PRESENT:
                if(parent != null && !parent.exists())
                    throw new ExNotFound("Parent directory did not exist : {0}", parent.getPath());
                break;
            case CREATE_IF_NECESSARY:
                created = parent.mkdirs();
                break;
            default:
                break;
        }

        return created;
    }

    public static boolean ensurePathExists(final File file) {
        return ensurePathExists(file, false, FileUtil.ParentPathHandling.CREATE_IF_NECESSARY);
    }

    public static boolean ensurePathExists(final String fileName, boolean includeChild, FileUtil.ParentPathHandling parentPathHandling)
    {
        File file = new File(fileName);
        return ensurePathExists(file, includeChild, parentPathHandling);
    }

    public static boolean ensurePathExists(final String fileName, FileUtil.ParentPathHandling parentPathHandling) {
        return ensurePathExists(new File(fileName), false, parentPathHandling);
    }

    public static boolean ensurePathExists(final String fileName) {
        return ensurePathExists(new File(fileName), false, FileUtil.ParentPathHandling.CREATE_IF_NECESSARY);
    }

    /**
     * getCanonicalPath resolves ".", ".." and symbolic links against the current directory; an I/O
     * failure becomes BasicException.
     */
    public static String normalizePath(String path)
    {
        try
        {
            return new File(path).getCanonicalPath();
        }
        catch (Exception ex)
        {
            throw new BasicException(ex);
        }
    }

    /**
     * Both paths are canonicalized and split on the separator, which is escaped so that "\" forms
     * a valid regex on Windows. From "/a/b/c" to the file "/a/d/e.txt", the parts ["", "a", "b",
     * "c"] and ["", "a", "d", "e.txt"] share 2 leading parts, which leaves 2 steps up:
     * "../../d/e.txt/".
     */
    public static String getRelativePath(String fromPath, String toPath)
    {
        String relpath;
        boolean toPathIsFile;

        fromPath = normalizePath(fromPath);
        toPath = normalizePath(toPath);

        toPathIsFile = new File(toPath).isFile();

        String[] basePaths = fromPath.split(StringUtil.formatString("\\%s", File.separator));
        String[] targetPaths = toPath.split(StringUtil.formatString("\\%s", File.separator));

        // we find the intersecting part of the paths and cut it off
        int min = Math.min(basePaths.length, targetPaths.length);
        int matchDepth = 0;

        int upDepth = 0;

        for (int i = 0; i < min; i++)
        {
            if (basePaths[i].equals(targetPaths[i]))
                matchDepth++;
            else
                break;
        }

        upDepth = basePaths.length - matchDepth;

        // each remaining element of the base path is replaced with "..",
        // followed by the rest of the target path
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < upDepth; i++)
        {
            sb.append("..").append(File.separator);
        }

        for (int i = matchDepth; i < targetPaths.length; i++)
        {
            sb.append(targetPaths[i]).append(File.separator);
        }

        relpath = sb.toString();
        // The trailing separator is dropped only when the target exists as a file, so a directory
        // or a missing target keeps it, as in "../x/".
        if(toPathIsFile)
        {
            if(relpath.endsWith(File.separator))
                relpath = relpath.substring(0, relpath.length()-1);
        }

        return relpath;
    }

    public static String getCurrentDirectory()
    {
        try
        {
            return new File(".").getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new BasicException(e).raise();
        }
    }

    public static String getCanonicalPath(String path)
    {
        if(_logger.isTraceEnabled())
            _logger.trace("Getting canonical path for : '{}'", path);

        return getCanonicalPath(new File(path));
    }

    public static File getCanonicalFile(File path)
    {
        try
        {
            return path.getCanonicalFile();
        }
        catch(Exception ex)
        {
            throw BasicException.wrap(ex).raise();
        }

    }

    public static String getCanonicalPath(File path)
    {
        try
        {
            return path.getCanonicalPath();
        }
        catch(Exception ex)
        {
            throw BasicException.wrap(ex).raise();
        }
    }

    public static String getAbsolutePath(File path)
    {
        return path.getAbsolutePath();
    }

    public static String getAbsolutePath(String path)
    {
        try
        {
            // A path starting with a tilde has it replaced by the user.home system property before
            // being made absolute, so "~/p" resolves under the home directory. Other relative
            // paths resolve against the current directory.
            if(path.startsWith("~"))
            {
                path = StringUtil.replaceFirst(path, "\\~", System.getProperty("user.home"));
            }

            return getAbsolutePath(new File(path));
        }
        catch(Exception e)
        {
            throw BasicException.wrap(e).raise();
        }

    }

    /**
     * The same tilde expansion is applied to the directory only, before file is resolved inside
     * it.
     */
    public static String getAbsolutePath(String directory, String file)
    {
        try
        {
            if(directory.startsWith("~"))
            {
                directory = StringUtil.replaceFirst(directory, "\\~", System.getProperty("user.home"));
            }

            return new File(directory, file).getAbsolutePath();
        }
        catch(Exception e)
        {
            throw BasicException.wrap(e).raise();
        }

    }

    /**
     * Order matters: "//" is replaced before "/" so a doubled slash collapses into one separator
     * instead of two, and a double backslash likewise goes before a single one. On a "/" system,
     * "a\b//c" becomes "a/b/c".
     */
    public static String normalizePathCharacters(String path) {
        return path.replace("//", File.separator)
            .replace("/", File.separator)
            .replace("\\\\", File.separator)
            .replace("\\", File.separator);
    }

    /**
     * Joins with the file separator, then normalizes, so any "//" formed where a part already ends
     * or starts with a slash collapses to one separator.
     */
    public static String join(String ... pathParts) {
        return normalizePathCharacters(StringUtil.join(pathParts, File.separator));
    }

    public static String join(Collection<String> pathParts) {
        return join(pathParts.toArray(new String[pathParts.size()]));
    }

    /**
     * Joins with the platform path-list separator (":" or ";") for class-path-style lists; slashes
     * inside each entry are normalized too.
     */
    public static String joinPaths(String ... paths) {
        return normalizePathCharacters(StringUtil.join(paths, File.pathSeparator));
    }

    public static String joinPaths(Collection<String> paths) {
        return joinPaths(paths.toArray(new String[paths.size()]));
    }

    public static boolean isAbsolute(String path) {
        return new File(path).isAbsolute();
    }

    public static boolean ensurePathExists(final File file, boolean includeChild)
    {
        return ensurePathExists(file, includeChild, FileUtil.ParentPathHandling.CREATE_IF_NECESSARY);
    }

    public static File getCanonicalFile(String path)
    {
        return getCanonicalFile(new File(path));
    }

    public static File getAbsoluteFile(String path)
    {
        return new File(getAbsolutePath(path));
    }

    /**
     * The path without its last name: "a/b/c.txt" gives "a/b"; a path with no parent gives "".
     */
    public static String getParentPath(String path)
    {
        String parent = new File(path).getParent();
        return parent == null ? "" : parent;
    }

    /**
     * True for a URL with a scheme ("http://...", "data:...") or a protocol-relative "//host/..." path; a
     * one-letter drive ("C:") is no scheme.
     */
    public static boolean isRemote(String path)
    {
        return path != null && (path.startsWith("//") || path.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*"));
    }

    /**
     * Drops the "." and ".." names of a relative path: "../resources/./a.png" gives "resources/a.png".
     */
    public static String removeSpecialDirNames(String path)
    {
        List<String> names = new ArrayList<String>();
        // Splitting on runs of slashes or backslashes yields an empty first name for a leading
        // separator, and that name is skipped, so "/a/b" becomes the relative "a/b".
        for (String name : path.split("[\\\\/]+")) {
            if (!name.equals(".") && !name.equals("..") && name.length() > 0) {
                names.add(name);
            }
        }
        return StringUtil.join(names, File.separator);
    }
}
