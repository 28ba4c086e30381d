/*
 * Holds an inclusive span of versions between a lower and an upper bound, ordered by
 * Version.compareTo, so trailing zero parts never matter and 4.0 and 4.0.0 act as the same bound.
 * The contains, intersect and intersects checks all reduce to comparisons of these two bounds.
 */
package com.sencha.util;

public final class VersionRange
{
    private final Version _minver, _maxver;

    public VersionRange(Version minver, Version maxver)
    {
        _minver = minver;
        _maxver = maxver;
    }

    public VersionRange(String minver, String maxver)
    {
        // Each bound is parsed with Integer.parseInt per dotted part, so a non-numeric part such
        // as "4.x" throws NumberFormatException here.
        _minver = new Version(minver);
        _maxver = new Version(maxver);
    }

    public Version getMinVer()
    {
        return _minver;
    }

    public Version getMaxVer()
    {
        return _maxver;
    }

    public boolean contains(Version ver)
    {
        // Both ends are inclusive: the range 4.0-4.1 contains 4.0 and 4.1 itself.
        return _minver.compareTo(ver) <= 0 && ver.compareTo(_maxver) <= 0;
    }

    public VersionRange intersect(VersionRange other)
    {
        // Takes the larger minimum and the smaller maximum; 1-3 with 2-5 gives 2-3, while 1-2 with
        // 3-5 gives 3 to 2, which fails the check below and yields null.
        Version minver = _minver.compareTo(other._minver) < 0
            ? other._minver : _minver;
        Version maxver = _maxver.compareTo(other._maxver) > 0
            ? other._maxver : _maxver;

        if (minver.compareTo(maxver) <= 0) {
            return new VersionRange(minver, maxver);
        }
        return null;
    }

    public boolean intersects(VersionRange other)
    {
        // Ranges that only touch at an end, such as 1-2 and 2-3, still count as intersecting
        // because equal bounds pass both tests.
        if (_minver.compareTo(other._maxver) > 0) return false;
        if (_maxver.compareTo(other._minver) < 0) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Version hashes its parsed parts, so ranges that are equal under equals, such as 4.0-5
        // and 4-5.0, get the same hash.
        return _minver.hashCode() * _maxver.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof VersionRange) {
            VersionRange other = (VersionRange) obj;
            return _minver.equals(other._minver) && _maxver.equals(other._maxver);
        }
        return false;
    }

    @Override
    public String toString()
    {
        return _minver + "-" + _maxver;
    }
}
