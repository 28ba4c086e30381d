/*
 * Parses a dotted version string into an int array with trailing zero parts trimmed, and keeps the
 * original text for toString. compareTo orders two versions part by part, then by part count, and
 * equals and hashCode both rely on the trimmed parts. The two infinity texts parse to one-part
 * sentinels of -1000000 and 1000000, so they sort below or above versions whose first part lies
 * between them.
 */
package com.sencha.util;

import com.sencha.logging.SenchaLogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

/**
 * A dotted numeric version. Trailing zero parts are dropped, so "1.0" and
 * "1" compare as equal.
 */
public final class Version implements Comparable {
    
    private static final Logger _logger = SenchaLogManager.getLogger();

    public static final String NEG_INFINITY_TEXT = "-\u221e";
    public static final String POS_INFINITY_TEXT = "+\u221e";

    public static final Version NEG_INFINITY = new Version(NEG_INFINITY_TEXT);
    public static final Version POS_INFINITY = new Version(POS_INFINITY_TEXT);

    public Version(String version) {
        if (_logger.isTraceEnabled()){
            _logger.trace("Parsing Version String : "+version);
        }
        _text = version;
        if (NEG_INFINITY_TEXT.equals(version)) {
            _parts = new int[] { -1000000 };
        }
        else if (POS_INFINITY_TEXT.equals(version)) {
            _parts = new int[] { 1000000 };
        }
        else {
            String[] parts = version.split("\\.");
            int index = 0,
                length = parts.length;
            
            while ((length > 1) && Integer.parseInt(parts[length-1]) == 0) {
                --length;
            }
            _parts = new int[length];
            
            // index stops at the trimmed length, so the dropped zero parts are skipped.
            for (String part : parts) {
                if(index < length){
                    _parts[index++] = Integer.parseInt(part);
                }
            }
        }
    }

    public static Version parse(String s) {
        // Null or empty input yields null instead of throwing.
        if (s == null || s.length() == 0) {
            return null;
        }
        return new Version(s);
    }

    public int getPart(int i) {
        // Parts beyond the stored count read as 0.
        return (i < _parts.length) ? _parts[i] : 0;
    }

    public int getPartCount() {
        return _parts.length;
    }

    // This implements Comparable
    @Override
    public int compareTo(Object to) {
        Version ver;
        if (to instanceof Version) {
            ver = (Version)to;
        } else {
            // for other classes, try converting to a string and parse that:
            ver = new Version(to.toString());
        }
        return compareTo(ver);
    }

    public int compareTo(Version ver) {
        int len = Math.min(_parts.length, ver._parts.length);
        for (int i = 0; i < len; ++i) {
            // Numeric subtraction, not text order: "1.2" against "1.10" gives 2 - 10 = -8, so 1.2
            // sorts first.
            int delta = _parts[i] - ver._parts[i];
            if (delta != 0) {
                return delta;
            }
        }
        // On an equal prefix the longer version is greater: "1.2.1" against "1.2" gives 1. "1.2.0"
        // equals "1.2" because its zero was trimmed.
        return _parts.length - ver._parts.length;
    }

    @Override
    public int hashCode() {
        // must agree with equals, which compares the normalized parts
        return Arrays.hashCode(_parts);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Version) {
            return compareTo((Version)obj) == 0;
        }
        return false;
    }

    public String getPartialVersionStr(int parts){
        List<String> list = new ArrayList<String>();
        // Stops at whichever limit comes first, and trimmed zeros are not restored: "2.0" asked
        // for 2 parts gives "2".
        for(int i = 0; i < parts && i != _parts.length; i++){
            list.add(_parts[i] + "");
        }
        return StringUtil.join(list, ".");
    }

    public boolean hasSamePartialVersion(Version ver, int count){
        // Counts are taken after trimming, so "1.0" compared with "1.0" at count 2 returns false.
        if(ver.getPartCount() < count || this.getPartCount() < count) return false;
        for(int i = 0; i < count; i++){
            if(ver.getPart(i) != this._parts[i]){
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Returns the original text, so equal versions such as "1" and "1.0" can print
        // differently.
        return _text;
    }

    public boolean isGreaterThan(Version ver){
        return this.compareTo(ver) > 0;
    }

    public boolean isGreaterThan(String ver){
        return this.isGreaterThan(new Version(ver));
    }

    public boolean isLessThan(Version ver){
        return this.compareTo(ver) < 0;
    }

    public boolean isLessThan(String ver){
        return this.isLessThan(new Version(ver));
    }
    
    /**
     * Returns a version range containing just this version.
     */
    public VersionRange toRange() {
        return new VersionRange(this, this);
    }

    private final int[] _parts;
    private final String _text;
}
