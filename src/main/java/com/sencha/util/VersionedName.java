package com.sencha.util;

import com.sencha.exceptions.ExParse;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a name + optional version range. Specifying a single name
 * (with no version) is treated as specifying a range that matches every
 * version.
 */
public class VersionedName extends NamedObject {

    public static VersionedName parse(String name, String minVer, String version) {
        // e.g. ("foo", "1", "2") builds "foo@1-2". With neither version given the result is the
        // bare name, which is unversioned.
        StringBuilder spec = new StringBuilder(name);
        if (StringUtil.isNullOrEmpty(minVer)) {
            if (!StringUtil.isNullOrEmpty(version)) {
                spec.append("@").append(version);
            }
        } else {
            spec.append("@").append(minVer).append("-").append(StringUtil.defaultString(version));
        }
        return new VersionedName(spec.toString());
    }
    
    public static VersionedName parse(String name, Map props) {
        String ver = ObjectUtil.toStringNotEmpty(props.get("version")),
               min = ObjectUtil.toStringNotEmpty(props.get("minVersion"));
        
        return parse(name, min, ver);
    }
    
    public static VersionedName parse(Map props) {
        String name = ObjectUtil.toStringNotEmpty(props.get("name"));
        return parse(name, props);
    }
    
    public static VersionedName parse(String name) {
        return new VersionedName(name);
    }
    
    /**
     * Whether this version spec is for *EVERY* version. Returns true when
     * "*" or "..." is used in the spec -- for example "my-package@*".
     */
    public boolean isAll() {
        return _all;
    }

    /**
     * Whether this version spec is for "compatible" versions.
     */
    public boolean isCompat() {
        return _compat;
    }

    /**
     * Returns the inclusive range of versions matched, or null if no
     * version was given.
     */
    public VersionRange getVersionRange() {
        return _versionRange;
    }
    
    /**
     * Returns the single version named by this spec, or null if the spec
     * names no version or a range.
     */
    public Version getSpecifiedVersion() {
        // For a specific version min equals max, so max is that version.
        return isSpecificVersion() ? _versionRange.getMaxVer() : null;
    }
    
    /**
     * Returns whether this spec names exactly one version.
     */
    public boolean isSpecificVersion() {
        if(_versionRange == null)
            return false;
        Version minVer = _versionRange.getMinVer();
        Version maxVer = _versionRange.getMaxVer();
        return minVer.equals(maxVer);
    }

    /**
     * Returns whether this spec carries a version range.
     */
    public boolean isVersioned() {
        return _versionRange != null;
    }

    public boolean match(Version ver) {
        return match(ver.toRange());
    }

    /**
     * Returns true if the given range satisfies this spec.
     */
    public boolean match(VersionRange range) {
        // Any match to an unversioned query...
        if (_versionRange == null) {
            // A spec with no version matches any range.
            return true;
        }

        if (isCompat()) {
            // For a compatible ("?" suffix), we simply determine if any part
            // of the given range intersects this range.  If it doesn't, we
            // obviously aren't compatible.
            return _versionRange.intersects(range);
        }

        // Otherwise the top version of the given range must lie in this range
        Version ver = range.getMaxVer();
        // Only the given range's top version is tested. For a single version that is the version
        // itself.
        return _versionRange.contains(ver);
    }

    @Override
    public String toString() {
        String str = getName();
        if (_versionRange != null) {
            Version minVer = _versionRange.getMinVer();
            Version maxVer = _versionRange.getMaxVer();
            
            if (minVer == Version.NEG_INFINITY) {
                if (maxVer == Version.POS_INFINITY) {
                    // all versions
                    str += "/*";
                } else {
                    // up to MAX
                    str += "@-" + maxVer;
                }
            } else if(minVer != null) {
                // from MIN
                str += "@" + minVer;
                if (maxVer == Version.POS_INFINITY) {
                    // A trailing "-" marks an open upper bound, e.g. "foo@1-".
                    str += "-";
                } else if(!minVer.equals(maxVer)) {
                    str += "-" + maxVer;
                }
                if (_compat) {
                    str += "?";
                }
            }
        }
        return str;
    }
    
    private VersionedName(String fullName) {
        // The name is set later through setName once the separator has been found.
        super(null);
        
        VersionRange range = null;
        Version ver = null;
        // '/' takes precedence over '@', and only the first occurrence splits name from version.
        String nameVer = fullName.trim();
        int pos = nameVer.indexOf('/');
        boolean all = false, compat = false;
        
        if (pos < 0) {
            pos = nameVer.indexOf('@');
        }
        
        if (pos < 0) {
            setName(nameVer);
        }
        else {
            setName(nameVer.substring(0, pos).trim());
            String tail = nameVer.substring(pos + 1).trim();

            pos = tail.indexOf('-');
            // An empty tail, as in "foo@", leaves the name unversioned.
            if (!tail.isEmpty()) {
                if ("*".equals(tail) || "...".equals(tail)) {
                    range = VersionRange.ALL;
                    all = true;
                } else {
                    // Accepts "VER", "MIN-MAX", "MIN+MAX", "MIN-", "MIN+" and "-MAX", each
                    // optionally followed by "?".
                    Matcher m = _regex.matcher(tail);
                    if (!m.matches()) {
                        // fail() never returns normally, so the groups below are read only after a
                        // match.
                        fail(fullName);
                    }
                    
                    String minVer = m.group(1);
                    // Groups 1-3 hold min, separator and max. Groups 4-5 hold the leading '-' and
                    // max. Group 6 holds '?'. '+' is treated the same as '-'.
                    int group = minVer == null ? 4 : 2;
                    String sep = m.group(group),
                           maxVer = m.group(group+1),
                           compatStr = m.group(6);
                    
                    boolean allowCompat;
                    
                    if (minVer == null) {
                        // Should be -VER
                        range = VersionRange.upTo(new Version(maxVer));
                        allowCompat = false;
                    }
                    else if (maxVer != null) {
                        // Should be VER-VER or MIN-MAX
                        range = new VersionRange(minVer, maxVer);
                        allowCompat = true;
                    }
                    else if (sep == null) {
                        // Should be VER
                        range = new Version(minVer).toRange();
                        allowCompat = true;
                    }
                    else {
                        // Should be MIN-
                        range = VersionRange.atLeast(new Version(minVer));
                        allowCompat = false;
                    }

                    if (compatStr != null) {
                        // "?" is allowed only on a single version or a closed range, so "1-?" and
                        // "-2?" fail.
                        if (!allowCompat) fail(fullName);
                        compat = true;
                    }
                }
            }
        }
        
        _versionRange = range;
        _all = all;
        _compat = compat;
    }
    
    private static void fail(String str)
    {
        throw new ExParse("Not a valid name/version \"{0}\"", str).raise();
    }
    
    private static final Pattern _regex = Pattern.compile("^\\s*(?:(?:(\\d+(?:\\.[\\d]+)*)(?:\\s*([+-])\\s*(\\d+(?:\\.[\\d]+)*)?)?)|(?:([-])\\s*(\\d+(?:\\.[\\d]+)*)))\\s*(\\?)?\\s*$");
    private static final String VERSION_RE = "(\\d+(?:\\.[\\d]+)*)";
    
    private final VersionRange _versionRange;
    private final boolean _all, _compat;
}
