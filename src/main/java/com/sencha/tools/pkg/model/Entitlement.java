package com.sencha.tools.pkg.model;

import com.sencha.util.JsonUtil;
import com.sencha.util.Persist;
import com.sencha.util.Version;
import com.sencha.util.VersionRange;

/**
 * What an activation key grants: the versions of a package whose locker it opens.
 */
public class Entitlement extends Persist.BasicElement<Entitlement> {
    public static class Data extends Persist.DataObject<Entitlement> {
        /**
         * The lowest version granted; none for no lower bound
         */
        public String minVersion;

        /**
         * The highest version granted; none for no upper bound
         */
        public String maxVersion;

        @Override
        public Entitlement spawn() {
            return new Entitlement(this);
        }
    }

    public Entitlement(Data data) {
        _versionRange = new VersionRange(
                data.minVersion == null ? Version.NEG_INFINITY : new Version(data.minVersion),
                data.maxVersion == null ? Version.POS_INFINITY : new Version(data.maxVersion));
    }

    @Override
    public Data getData() {
        Data data = new Data();
        Version min = _versionRange.getMinVer();
        Version max = _versionRange.getMaxVer();
        data.minVersion = Version.NEG_INFINITY.equals(min) ? null : min.toString();
        data.maxVersion = Version.POS_INFINITY.equals(max) ? null : max.toString();
        return data;
    }

    public VersionRange getVersionRange() {
        return _versionRange;
    }

    public String toJson() {
        return JsonUtil.toJson(getData());
    }

    private final VersionRange _versionRange;
}
