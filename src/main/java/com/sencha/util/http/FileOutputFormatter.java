package com.sencha.util.http;

import com.sencha.util.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;

/**
 * Streams a file as the response body, whatever the responder's content is. A folder is sent as
 * a zip of everything under it.
 */
public class FileOutputFormatter implements OutputFormatter {
    /**
     * Creates a formatter for the given file or folder.
     *
     * @param file          The file to send.
     */
    public FileOutputFormatter(File file) {
        _file = file;
    }

    /**
     * Sets whether a content type is sent at all.
     *
     * @param enable        {@code true} to send one.
     *
     * @return This formatter.
     */
    public FileOutputFormatter enableMimeType(boolean enable) {
        _mimeTypeEnabled = enable;
        return this;
    }

    /**
     * Looks up the content type of the file by its name in the servlet container's table.
     *
     * @param context       The servlet context.
     *
     * @return This formatter.
     */
    public FileOutputFormatter detectMimeType(ServletContext context) {
        if (context != null) {
            _mimeType = context.getMimeType(_file.getName());
        }
        return this;
    }

    @Override
    public String getMimeType() {
        if (!_mimeTypeEnabled) {
            return null;
        }
        if (_file.isDirectory()) {
            return "application/zip";
        }
        return (_mimeType == null) ? "application/octet-stream" : _mimeType;
    }

    @Override
    public Wrapper wrap(Object content) {
        return new BinaryWrapper() {
            @Override
            public int getSize() {
                // A zip's size is only known once written; a file's is its length.
                long length = _file.isFile() ? _file.length() : 0;
                return (length > Integer.MAX_VALUE) ? 0 : (int) length;
            }

            @Override
            public void writeTo(ServletOutputStream out) throws IOException {
                if (_file.isDirectory()) {
                    ZipOutputStream zip = new ZipOutputStream(out);
                    addToZip(zip, _file, "");
                    zip.finish();
                    zip.flush();
                } else {
                    InputStream in = new FileInputStream(_file);
                    StreamUtil.copyAll(in, out, StreamUtil.Close.INPUT);
                }
            }
        };
    }

    /*
     * Adds the children of dir to the zip, named by their path below the sent folder.
     */
    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                addToZip(zip, child, name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(child);
                StreamUtil.copyAll(in, zip, StreamUtil.Close.INPUT);
                zip.closeEntry();
            }
        }
    }

    private final File _file;
    private boolean _mimeTypeEnabled;
    private String _mimeType;
}
