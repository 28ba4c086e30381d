package com.sencha.util;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExParse;
import com.sencha.exceptions.ExTimeout;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility methods for URL manipulation.
 */
public class URLUtil {
    /**
     * Parses the given string as a URL, throwing a parse exception if it
     * is malformed.
     */
    public static URL toURL(String string) {
        try {
            return new URL(string);
        } catch (MalformedURLException e) {
            throw new ExParse(e);
        }
    }

    /**
     * Joins the given path elements with "/" separators and collapses
     * repeated slashes.
     *
     * The elements are scanned from last to first; if one of them is a URL
     * (according to {@link #isURL isURL}), that URL is returned as is and
     * everything before it is ignored.
     */
    public static String concatenate(String... paths) {
        String finalPath = "";
        // Scans from last to first, so the first URL found counting from the end is returned
        // alone.
        int i = paths.length - 1;
        // allow for algorithm to detect URLs in list, and ignore
        // anything that comes BEFORE a URL in the list
        while (i >= 0) {
            String path = paths[i];
            if (isURL(path)) {
                return path;
            }
            // Each element gets a leading "/", e.g. ("a/", "b") builds "/a//b", which collapses to
            // "/a/b". An empty array yields "".
            finalPath = "/" + path + finalPath;
            i--;
        }
        // canonicalize slashes
        return finalPath.replaceAll("/+", "/");
    }

    /**
     * Resolves the given (possibly relative) path against baseURL.
     * Backslashes in the path are treated as forward slashes.
     */
    public static URL absolutize(URL baseURL, String relativePath) {
        try {
            // An absolute spec replaces the base entirely. A relative one resolves against the
            // base's directory.
            return new URL(baseURL, relativePath.replace("\\", "/"));
        } catch (MalformedURLException e) {
            throw new ExParse(e);
        }
    }

    /**
     * Resolves each relative path in turn, each one against the result of
     * the previous one, starting from baseURL.
     */
    public static URL absolutize(URL baseURL, String... relativePaths) {
        URL url = baseURL;
        for (String relPath : relativePaths) {
            url = absolutize(url, relPath);
        }
        return url;
    }

    /**
     * Returns a list of URLs which are absolute representations of the
     * given relative paths against the given baseURL.
     */
    public static List<URL> absolutize(URL baseURL, Collection<String> relativePaths) {
        List<URL> urls = new ArrayList<URL>();
        for (String relPath : relativePaths) {
            // Unlike the varargs form, every path resolves against the same base.
            urls.add(absolutize(baseURL, relPath));
        }
        return urls;
    }

    /**
     * Returns true iff the given path looks like a valid URL.
     */
    public static boolean isURL(String path) {
        try {
            new URL(path);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Simple, fast method for determining if a URL exists.
     */
    public static boolean exists(String url) {
        return exists(url, false);
    }

    public static boolean exists(String url, boolean strict) {
        // This switch is static and affects every HttpURLConnection in the JVM. A redirect
        // response then counts as not existing.
        HttpURLConnection.setFollowRedirects(false);
        try {
            HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
            // HEAD fetches only headers, and only a 200 status counts as existing.
            con.setRequestMethod("HEAD");
            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        }
        catch (Exception ex) {
            // Strict mode wraps any failure. A non-200 status still returns false rather than
            // throwing.
            if(strict) {
                throw new BasicException(ex, "Failed to resolve the URL: {0}", url);
            }
            return false;
        }
    }

    public static void waitForResolve(String host) throws InterruptedException {
        int seconds = 0, timeout = 10;
        // Polls about once a second. After 11 failed checks and 11 sleeps, seconds reaches 11 and
        // ExTimeout is raised.
        while (!exists(host) && (seconds <= timeout)) {
            Thread.sleep(1000);
            seconds++;
            if (seconds > timeout) {
                new ExTimeout(StringUtil.formatString("Failed to resolve server URL: %s", host)).raise();
            }
        }
    }
}
