package com.sencha.util;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a client is told about a file or folder: name, path, kind, size, time of last change and,
 * once loaded, the folder's children.
 */
public class FileInfo {

    public FileInfo(File file) {
        _file = file;
        _name = file.getName();
        _path = PathUtil.getCanonicalPath(file);
        _directory = file.isDirectory();
        _size = file.isFile() ? file.length() : 0;
        _modified = file.lastModified();
    }

    /**
     * Lists the children of a folder (sorted by name); with recursive, theirs too.
     *
     * @param recursive whether to descend into sub-folders
     */
    public void loadChildren(boolean recursive) {
        File[] files = _file.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        _children = new ArrayList<FileInfo>();
        for (File child : files) {
            FileInfo info = new FileInfo(child);
            if (recursive && info._directory) {
                info.loadChildren(true);
            }
            _children.add(info);
        }
    }

    private final transient File _file;

    @SerializedName("name")
    private final String _name;

    @SerializedName("path")
    private final String _path;

    @SerializedName("directory")
    private final boolean _directory;

    @SerializedName("size")
    private final long _size;

    @SerializedName("modified")
    private final long _modified;

    @SerializedName("children")
    private List<FileInfo> _children;
}
