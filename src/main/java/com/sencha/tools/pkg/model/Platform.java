package com.sencha.tools.pkg.model;

import com.sencha.security.Signature;

/**
 * A platform-specific addition to a package, shipped beside the package file as
 * "&lt;name&gt;-&lt;platform&gt;.zip". Once sealed, the zip is signed as a whole and the content
 * list is dropped.
 */
public class Platform {
    /**
     * Receives each selected platform of a package with its zip file name.
     */
    public interface Each {
        void onPlatform(Platform platform, String platformFile);
    }

    /**
     * Signatures over the platform zip
     */
    public Signature.Data[] signatures;

    /**
     * The files of the platform zip
     */
    public Content[] content;
}
