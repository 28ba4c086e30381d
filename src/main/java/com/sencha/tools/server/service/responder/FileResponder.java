/*
 * Exposes one file or directory over HTTP. GET returns file bytes, a download attachment or a
 * directory listing; PUT replaces content, POST appends to it and DELETE removes it. As a
 * ResponderFactory it resolves each further path segment to a child FileResponder, so a URL walks
 * down the tree one name at a time. The recursive and download flags are plain properties read by
 * GET.
 */
package com.sencha.tools.server.service.responder;

import com.sencha.exceptions.ExState;
import com.sencha.tools.server.service.ServiceContext;
import com.sencha.util.FileInfo;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.http.FileOutputFormatter;
import com.sencha.util.http.Responder;
import com.sencha.util.http.ResponderFactory;
import com.sencha.util.http.annotations.Body;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileResponder extends BaseServiceResponder implements ResponderFactory {

    private File _file;
    private boolean _recursive;
    private boolean _content;
    private boolean _download;

    public FileResponder(String path, ServiceContext ctx) {
        this(PathUtil.getCanonicalFile(path), ctx);
    }

    public FileResponder(File file, ServiceContext ctx) {
        super(ctx);
        _file = file;
    }

    public void handleDelete() {
        FileUtil.delete(_file);
    }

    public void handlePut(@Body InputStream content) {
        writeContent(content, false);
    }

    public void handlePost(@Body InputStream content) {
        writeContent(content, true);
    }

    public void writeContent(InputStream content, boolean append) {
        File target = _file;
        // The directory check comes after the path is ensured, so writing to a directory fails
        // with ExState instead of opening an output.
        PathUtil.ensurePathExists(_file);
        if (target.isDirectory()) {
            throw new ExState("Cannot write content to directory {0}", target);
        }
        OutputStream output = StreamUtil.openFileOutput(target, append);
        StreamUtil.copyAll(content, output, StreamUtil.Close.BOTH);
    }

    public Object handleGet(Context ctx) {

        // A missing path answers 404 with a text body naming the requested path, rather than
        // throwing.
        if (!_file.exists()) {
            ctx.setStatus(Status.NOT_FOUND);
            return StringUtil.formatString("%s not found", ctx.getCurrentPath());
        }

        FileInfo fi = new FileInfo(_file);

        // Download takes priority over the file and directory branches. A directory gets ".zip"
        // added to the suggested name, so "docs" is offered as "docs.zip".
        if (_download) {
            String name = _file.getName();
            if (_file.isDirectory()) {
                name += ".zip";
            }
            ctx.setResponseHeader("content-disposition",
                    StringUtil.formatString("attachment; filename='%s'", name));
            ctx.setOutputFormatter(new FileOutputFormatter(_file).enableMimeType(true));
            return null;
        }

        // A regular file streams its bytes with a MIME type detected through the servlet context.
        if (_file.isFile()) {
            ctx.setOutputFormatter(new FileOutputFormatter(_file).detectMimeType(ctx.getServletContext()).enableMimeType(true));
            return null;
        }
        
        // Only existing directories reach this point. The recursive flag goes to loadChildren, and
        // the FileInfo itself is the response.
        fi.loadChildren(isRecursive());

        return fi;
    }

    /**
     * Maps each child name to its File in listFiles order. A path that is not a directory, or that
     * cannot be read, gives an empty map because listFiles returns null.
     */
    private Map<String, File> getChildren() {
        Map<String, File> childMap = new LinkedHashMap<String, File>();
        File[] children = _file.listFiles();
        if (children != null && children.length > 0) {
            for (File child : children) {
                childMap.put(child.getName(), child);
            }
        }
        return childMap;
    }

    private Map<String, Responder> getChildResponders() {
        Map<String, Responder> childMap = new HashMap<String, Responder>();
        Map<String, File> children = getChildren();
        for (String name : children.keySet()) {
            Responder r = new FileResponder(children.get(name), getContext());
            childMap.put(name, r);
        }
        return childMap;
    }

    /**
     * Existing children are matched by exact name. An unmatched name still gets a responder for
     * the path under this directory, so a later PUT or POST can target a new file.
     */
    public Responder getResponder(String name) {
        Responder responder = getChildResponders().get(name);
        if (responder != null) {
            return responder;
        }

        return new FileResponder(new File(_file, name), getContext());
    }

    public boolean isRecursive() {
        return _recursive;
    }

    public void setRecursive(boolean recursive) {
        _recursive = recursive;
    }

    public boolean isContent() {
        return _content;
    }

    public void setContent(boolean content) {
        _content = content;
    }

    public boolean isDownload() {
        return _download;
    }

    public void setDownload(boolean download) {
        _download = download;
    }
}
