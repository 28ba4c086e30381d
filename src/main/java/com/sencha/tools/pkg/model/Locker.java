package com.sencha.tools.pkg.model;

/**
 * A locked part of a package: its content is zipped and encrypted with the key into
 * ".locker/&lt;name&gt;" of the package file. When the package is signed, each locker becomes a
 * {@link Seal}.
 */
public class Locker {
    /**
     * The key the content is encrypted with
     */
    public String key;

    /**
     * The files of the locker
     */
    public Content[] content;
}
