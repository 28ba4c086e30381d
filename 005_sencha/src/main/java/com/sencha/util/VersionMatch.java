package com.sencha.util;

import java.io.File;

/**
 * An installed version of the program found for a required version range: its folder, the range it provides
 * and the range that was required.
 */
public class VersionMatch {
    public VersionMatch(File path, VersionRange range, VersionRange required) {
        _path = path;
        _range = range;
        _required = required;
    }

    public File getPath() {
        return _path;
    }

    public VersionRange getRequiredRange() {
        return _required;
    }

    private final File _path;
    private final VersionRange _range;
    private final VersionRange _required;
}
