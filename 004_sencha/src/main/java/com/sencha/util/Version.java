package com.sencha.util;

import com.sencha.logging.SenchaLogManager;

import java.util.Arrays;

import org.slf4j.Logger;

public final class Version implements Comparable
{
    private final static Logger _logger = SenchaLogManager.getLogger();
    private final int[] _parts;
    private final String _text;

    /**
     * Every dot-separated part must parse as an int, so text such as "1.0-beta" makes parseInt
     * throw NumberFormatException.
     */
    public Version(String version)
    {
        if (_logger.isTraceEnabled()) {
            _logger.trace("Parsing Version String : " +
                StringUtil.escapeForLogging(version));
        }

        // Trailing zero parts are ignored (eg: 4.0.6.0 is considered the same
        // as 4.0.6).
        //
        String[] parts = version.split("\\.");
        int index = 0;
        int length = parts.length;

        // At least one part is always kept, so "0.0" becomes [0]. Only trailing zeros are dropped;
        // 4.0.6 keeps its inner 0.
        for (; length > 1;) {
            if (Integer.parseInt(parts[length - 1]) == 0) {
                --length;
            } else {
                break;
            }
        }

        _parts = new int[length];
        _text = version;

        for (String part: parts) {
            if (index < length) {
                _parts[index++] = Integer.parseInt(part);
            }
        }
    }

    public int getPart(int index)
    {
        return index < _parts.length ? _parts[index] : 0;
    }

    public int getPartCount()
    {
        return _parts.length;
    }

    @Override
    public int compareTo(Object to)
    {
        Version ver;
        if (to instanceof Version) {
            ver = (Version )to;
        } else {
            // Any other object is compared by parsing its toString().
            ver = new Version(to.toString());
        }
        return compareTo(ver);
    }

    public int compareTo(Version ver)
    {
        int len = Math.min(_parts.length, ver._parts.length);
        for (int i = 0; i < len; ++i) {
            int delta = _parts[i] - ver._parts[i];
            if (delta != 0) return delta;
        }
        // If they are the same, return zero if they are both the same length (or
        // more precisely, have the same number of significant digits), else then
        // compare their lengths. Note that the same lengths must have non-default
        // parts (ie: non-zero), otherwise they would not have been parsed.
        //
        return _parts.length - ver._parts.length;
    }

    // Hashes the parsed parts so that versions which compare equal
    // (eg: 4.0.6 and 4.0.6.0) share a hash code.
    //
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(_parts);
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof Version) ? compareTo((Version )obj) == 0 : false;
    }

    @Override
    public String toString()
    {
        return _text;
    }
}
