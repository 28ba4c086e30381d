/*
 * Reads a package repository over HTTP, resolving every request as a path against one base URL.
 * Catalogs, the certificate and activation keys are fetched as JSON and parsed into model data,
 * while package archives and their platform files are streamed to disk. The private downloadFile
 * overloads form a chain, from text or local file down to the one method that opens the URL, and
 * each failure is raised as an exception matching its cause. Extraction is not supported and
 * always raises.
 */
package com.sencha.tools.pkg;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.exceptions.ExTransfer;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.tools.pkg.model.Platform;
import com.sencha.util.CharsetDetector;
import com.sencha.util.JsonUtil;
import com.sencha.util.StreamUtil;
import com.sencha.util.VersionedName;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;

public class HttpRepository implements RepositoryReader
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * The base URL is normalized by fixUrl before it is stored, so every relative path resolves
     * beneath it.
     */
    public HttpRepository(URL server) {
        _server = fixUrl(server);
    }

    public URL getServerUrl() {
        return _server;
    }

    /**
     * Fetches name/version/name.pkg, then the file of each platform selected by the platforms
     * argument from the same version directory, and writes each one into the target directory
     * under the same file name.
     */
    public void exportPackage(final Model.Package pkg, final File to, final String platforms) {
        final String name = pkg.getName();
        final String fromPath = name + "/" + pkg.getVersion() + "/";
        final String pkgStr = name + ".pkg";
        downloadFile(fromPath + pkgStr, resolveTarget(to, pkgStr));
        pkg.each(null, platforms, new Platform.Each() {
            public void onPlatform(Platform platform, String platformFile) {
                 downloadFile(fromPath + platformFile, resolveTarget(to, platformFile));
            }
        });
    }

    /**
     * Rejects names that would land outside dir once canonicalized: for dir /out, the name ../x
     * resolves to /x, which does not start with /out/, so it is refused. The trailing separator
     * keeps a sibling such as /out2 from passing the prefix test.
     */
    private static File resolveTarget(File dir, String name) {
        File file = new File(dir, name);
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            if (!file.getCanonicalPath().startsWith(base))
                new ExState("Invalid file name: {0}", name).raise();
        } catch (IOException ex) {
            new ExArg(ex, "Invalid file name: {0}", name).raise();
        }
        return file;
    }

    public void extractPackage(Model.Package pkg, File to, String platform) {
        new ExState("This class ({0}) does not support extractPackage", getClass().getName()).raise();
    }

    public ActivationKeyStore getActivationKeys(String packageName, String userId)
    {
        ActivationKeyStore.Data data = downloadJson(packageName + '/' + userId + ".json",
                ActivationKeyStore.Data.class);
        return data.spawn();
    }

    public Certificate getCertificate()
    {
        Certificate.Data data = downloadJson("cert.json", Certificate.Data.class);
        return new Certificate(data);
    }

    /**
     * The overloads read catalog.json at the repository root or under a package name's directory.
     */
    public Model.Catalog getCatalog() {
       return downloadCatalog("");
    }

    public Model.Catalog getCatalog(String packageName) {
        return downloadCatalog(packageName + "/");
    }

    /**
     * Each lookup downloads the root catalog again; nothing is cached between calls.
     */
    public Model.Package getPackage(String packageName) {
        return getCatalog().getPackage(packageName);
    }

    public Model.Package getPackage(VersionedName packageName) {
        return getCatalog().getPackage(packageName);
    }

    /**
     * Any failure, from the network or from parsing, is only logged, and an empty catalog is
     * returned in its place, so callers see missing packages instead of an error.
     */
    private Model.Catalog downloadCatalog(String path) {
        Model.Catalog catalog;
        try {
            catalog = new Model.Catalog(downloadJson(path + "catalog.json", Model.Catalog.Data.class));
        } catch (Exception ex) {
            _logger.warn("Failed to download remote catalog : {}", ex.getMessage());
            catalog = new Model.Catalog();
        }
        return catalog;
    }

    /**
     * Buffers the whole response in memory, then decodes the bytes with a detected character set.
     */
    private String downloadFile(String path) {
        ByteArrayOutputStream memory = new ByteArrayOutputStream();
        downloadFile(path, memory);
        return CharsetDetector.decodeBytes(memory.toByteArray());
    }

    private <T> T downloadJson(String path, java.lang.Class<T> cls) {
        String json = downloadFile(path);
        try {
            return JsonUtil.fromJson(json, cls);
        } catch (Exception ex) {
            // Parse failures are rethrown with the request path in the message.
            throw new BasicException(ex, "Failed to load JSON from {} - {}", path, ex.getMessage()).raise();
        }
    }

    private void downloadFile(String path, File to) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(to);
            downloadFile(path, out);
        } catch (FileNotFoundException ex) {
            new ExNotFound(ex, "Failed to create file: {0}", to).raise();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void downloadFile(String path, OutputStream to) {
        URL url = null;
        try {
            // url is assigned before openStream runs, so the IOException handler can include it in
            // its message.
            url = new URL(_server, path);
            StreamUtil.copyAll(url.openStream(), to, StreamUtil.Close.BOTH);
        } catch (MalformedURLException ex) {
            new ExArg(ex, "Invalid URL path: {0}", path).raise();
        } catch (IOException ex) {
            new ExTransfer(ex, "Error downloading {0}", url.toString()).raise();
        }
    }

    private static URL fixUrl(URL input) {
        try {
            String file = input.getFile();
            if (!file.endsWith("/"))
                file = file + "/";
            return new URL(input.getProtocol(), input.getHost(), input.getPort(), file);
        } catch (MalformedURLException ex) {
            throw BasicException.raise(ex);
        }
    }

    private final URL _server;
}
