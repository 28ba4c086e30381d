package com.sencha.tools.pkg.model;

/**
 * One set of files of a package part (a locker or a platform): the files matching the patterns
 * under a folder, stored under the rebase path (or the folder path when there is none).
 */
public class Content {
    /**
     * The folder that holds the files
     */
    public String dir;

    /**
     * The path the files are stored under; null for the folder path
     */
    public String rebase;

    /**
     * File patterns; a leading "!" excludes. None means all files.
     */
    public String[] files;
}
