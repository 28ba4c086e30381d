package com.sencha.util;

/**
 * Represents an inclusive range of versions, i.e. a pair of versions that
 * define a range. To be used with the {@link VersionedName} class.
 */
public final class VersionRange {
    /**
     * Sentinel ends make ALL contain every ordinary version.
     */
    public static final VersionRange ALL = new VersionRange(Version.NEG_INFINITY,
                                                            Version.POS_INFINITY);
    public static VersionRange atLeast(Version ver) { 
        return new VersionRange(ver, Version.POS_INFINITY);
    }
    public static VersionRange upTo(Version ver) { 
        return new VersionRange(Version.NEG_INFINITY, ver);
    }

    /**
     * Bounds are not checked. If min exceeds max, contains() is false for every version.
     */
    public VersionRange(Version minver, Version maxver) {
        _minver = minver;
        _maxver = maxver;
    }

    public VersionRange(String minver, String maxver) {
        _minver = new Version(minver);
        _maxver = new Version(maxver);
    }

    public Version getMinVer() {
        return _minver;
    }

    public Version getMaxVer() {
        return _maxver;
    }

    public boolean contains(Version ver) {
        // Inclusive at both ends.
        return _minver.compareTo(ver) <= 0 && ver.compareTo(_maxver) <= 0;
    }

    public VersionRange intersect(VersionRange other) {
        // Takes the larger minimum and the smaller maximum, e.g. [1-3] with [2-5] gives [2-3],
        // while [1-2] with [3-4] gives null.
        Version minver = _minver.compareTo(other._minver) < 0 ? 
                         other._minver : _minver;
        Version maxver = _maxver.compareTo(other._maxver) > 0 ?
                         other._maxver : _maxver;
        return (minver.compareTo(maxver) <= 0)
               ? new VersionRange(minver, maxver)
               : null;
    }
    
    public boolean intersects(VersionRange other) {
        // If there is no high-end overlap, then we've not intersected
        if (_minver.compareTo(other._maxver) > 0) {
            return false;
        }
        
        // If there exists no low-end overlap, then we've not intersected
        if (_maxver.compareTo(other._minver) < 0) {
            return false;
        }
        
        // If we get here, then there is an overlap from low/high, so we've
        // intersected
        return true;
    }

    @Override
    public int hashCode() {
        // Equal ranges have equal Version hashes, so this stays consistent with equals.
        return _minver.hashCode() * _maxver.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VersionRange) {
            VersionRange other = (VersionRange)obj;
            return _minver.equals(other._minver) && _maxver.equals(other._maxver);
        }
        return false;
    }

    public String toPrettyString() {
        return "[" + _minver + " - " + _maxver + "]";
    }

    @Override
    public String toString() {
        return _minver + "-" + _maxver;
    }

    public boolean exceeds(VersionRange range) {
        if (range == null) {
            // A null range always counts as exceeded.
            return true;
        }
        return getMaxVer().isGreaterThan(range.getMaxVer());
    }
    private final Version _minver;
    private final Version _maxver;
}
