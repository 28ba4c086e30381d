package com.sencha.util;

import java.io.File;

/**
 * An installed version of the program found for a required version range: its folder and the range that
 * was required.
 */
public class VersionMatch {
    public VersionMatch(File path, VersionRange range, VersionRange required) {
        _path = path;
        _required = required;
    }

    public File getPath() {
        return _path;
    }

    public VersionRange getRequiredRange() {
        return _required;
    }

    private final File _path;
    private final VersionRange _required;
}
