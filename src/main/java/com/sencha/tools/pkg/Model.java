/*
 * Models applications, packages and catalogs of packages, and converts them between JSON
 * descriptors, .pkg zip archives and in-memory objects. Catalog groups Package objects by name and
 * then by version, answers lookups by versioned name, and merges another catalog into itself
 * without touching series that hold a local package. Package turns its Data record into typed
 * fields and back. It signs a .pkg archive by hashing every entry except the certificate and the
 * descriptor, and checkSignatures repeats that same hash to verify the result. It also seals
 * lockers for distribution and extracts an archive together with a per-platform zip. Application
 * and Package share requirement parsing through AppOrPackage, which reads several JSON shapes and
 * writes back a list of strings, or null when there are none.
 */
package com.sencha.tools.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExVersion;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.security.Signature;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.tools.pkg.model.Locker;
import com.sencha.tools.pkg.model.Platform;
import com.sencha.tools.pkg.model.Seal;
import com.sencha.util.Converter;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.Nameable;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.Persist;
import com.sencha.util.StreamUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionRange;
import com.sencha.util.VersionedName;
import com.sencha.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;

/**
 * Holds the file and path constants that the nested model types share, and the one logger they all
 * write to.
 */
public class Model {

    public static final String PKG_FILE_TYPE = "pkg";
    /**
     * Resolves to ".pkg", the suffix Package.load checks to tell a zipped package apart from a
     * bare JSON descriptor.
     */
    public static final String PKG_FILE_EXT = "." + PKG_FILE_TYPE;
    public static final String CATALOG_FILENAME = "catalog.json";
    public static final String PKG_FILENAME = "package.json";
    public static final String PKG_SENCHA_PATH = ".sencha/package/";
    public static final String PKG_PACKAGE_JSON_PATH = "package.json";
    /**
     * The certificate entry inside a .pkg archive. Signing and verification both leave it out of
     * the hash, because signWith may add it after hashing has started.
     */
    public static final String PKG_CERT_JSON_PATH = PKG_SENCHA_PATH + "cert.json";
    /**
     * Archive entries under this prefix are locker contents, and extract never writes them to
     * disk.
     */
    public static final String LOCKER_PREFIX = ".locker/";
    /**
     * Filled with the package name and a platform name. For example, "charts" and "ios" give
     * "charts-ios.zip", which is looked for in the same folder as the .pkg file.
     */
    public static final String PLATFORM_ZIP_TPL = "{0}-{1}.zip";

    /**
     * An application descriptor made of a name, an id and a list of requirements, built from its
     * JSON Data record.
     */
    public static final class Application extends AppOrPackage<Application> {

        /**
         * The JSON shape of an application file. spawn turns a loaded record back into an
         * Application.
         */
        public class Data extends Persist.DataObject<Application> {
            public String name;
            public String id;
            public Object requires;

            @Override
            public Application spawn() {
                return new Application(this);
            }
        }

        public Application(Data data) {
            super(data.name);
            setId(data.id);
            // Accepts any of the requirement shapes that addRequiresData handles: a map, a list or
            // a single string.
            addRequiresData(data.requires);
        }

        public static Application load(File file) {
            Data d = JsonUtil.loadJson(file, Data.class);
            return new Application(d);
        }

        public String getId() {
            return _id;
        }

        public void setId(String id) {
            _id = id;
        }

        /**
         * Builds a fresh record on each call. The requires field comes back as a list of strings
         * or null, whatever shape was originally read.
         */
        public Data getData() {
            Data d = new Data();
            d.name = getName();
            d.id = getId();
            d.requires = getRequiresData();
            return d;
        }

        private String _id;
    }

    /**
     * Container for the JSON list of packages in a folder.
     */
    public static final class Catalog extends Persist.BasicElement<Catalog> {

        /**
         * Callback for each(EachSeries), which is called once per package name in the catalog.
         */
        public interface EachSeries {
            void onSeries(String packageName);
        }

        public interface EachPackage {
            void onPackage(Package pkg);
        }

        /**
         * Public data for catalog file I/O.
         */
        public static class Data extends Persist.DataObject<Catalog> {
            /**
             * The version of this file format.
             */
            public String format;
            /**
             * An array of Packages, ordered by name and then by version.
             */
            public Package.Data[] packages;

            @Override
            public Catalog spawn() {
                return new Catalog(this);
            }
        }

        /**
         * Reads the whole file as text and parses it. The constructor then checks the format and
         * adds each package.
         */
        public static Catalog load(File file) {
            String json = FileUtil.readFile(file);
            Data d = JsonUtil.fromJson(json, Data.class);
            return new Catalog(d);
        }

        public Catalog() {
        }

        public Catalog(Collection<Package> pkgs) {
            add(pkgs);
        }

        public Catalog(Data data) {
            // _formats spans only 1 to 1, so any other format value raises ExVersion before any
            // package is read.
            if (!_formats.contains(new Version(data.format))) {
                new ExVersion("Catalog format \"{0}\" is not supported", data.format).raise();
            }
            // If two records share a name and version, the later one replaces the earlier, because
            // add keys each package by version.
            for (Package.Data pd : data.packages) {
                Package pkg = new Package(pd);
                add(pkg);
            }
        }

        /**
         * Adds a package to this catalog (replacing any matching Package).
         *
         * @param pkg The package to add.
         */
        public void add(Package pkg) {
            // getSeries creates the per-name map on first use, so adding a new name needs no
            // setup. Adding the same name and version again overwrites the earlier entry.
            Map<Version, Package> series = getSeries(pkg.getName());
            series.put(pkg.getVersion(), pkg);
        }

        /**
         * Adds a packages to this catalog (replacing any matching Packages).
         *
         * @param pkgs The packages to add.
         */
        public void add(Collection<Package> pkgs) {
            for (Package pkg : pkgs) {
                add(pkg);
            }
        }

        /**
         * Adds a packages to this catalog (replacing any matching Packages).
         *
         * @param pkgs The packages to add.
         */
        public void add(Package[] pkgs) {
            // A null array is ignored, so callers may pass one without checking it first.
            if (pkgs != null) {
                for (Package pkg : pkgs) {
                    add(pkg);
                }
            }
        }

        /**
         * Adds a packages to this catalog (replacing any matching Packages).
         *
         * @param pkg0 The first package to add.
         * @param pkg1 The second package to add.
         * @param pkgs More packages to add.
         */
        public void add(Package pkg0, Package pkg1, Package... pkgs) {
            add(pkg0);
            add(pkg1);
            add(pkgs);
        }

        /**
         * Visits every package across all names. The order follows the HashMaps and is not sorted.
         */
        public void each(EachPackage each) {
            for (Map<Version, Package> series : _packages.values()) {
                for (Package pkg : series.values()) {
                    each.onPackage(pkg);
                }
            }
        }

        public void each(String packageName, EachPackage each) {
            Map<Version, Package> series = _packages.get(packageName);
            if (series != null) {
                for (Package pkg : series.values()) {
                    each.onPackage(pkg);
                }
            }
        }

        public void each(EachSeries each) {
            for (String packageName : _packages.keySet()) {
                each.onSeries(packageName);
            }
        }

        /**
         * The map is unordered, but sorting with Package.Data.compareTo orders the written array
         * by name and then by version. The format field is written as the highest supported
         * version.
         */
        public Data getData() {
            Data d = new Data();
            d.format = _formats.getMaxVer().toString();
            List<Package.Data> list = new ArrayList<Package.Data>();
            for (Map<Version, Package> series : _packages.values()) {
                for (Package pkg : series.values()) {
                    list.add(pkg.getData());
                }
            }
            d.packages = list.toArray(new Package.Data[list.size()]);
            Arrays.sort(d.packages);
            return d;
        }

        /**
         * Returns the Package with the give versioned name.
         *
         * @param nameVer The versioned name of the package.
         * @return Returns the package or null if it is not found.
         */
        public Package getPackage(VersionedName nameVer) {
            // A specific version is an exact map lookup. Otherwise every package whose version
            // range the request matches is considered, and the highest version wins: with 1.0 and
            // 1.2 both matching, 1.2 is returned. Returns null when the name is unknown or nothing
            // matches.
            Map<Version, Package> series = _packages.get(nameVer.getName());
            if (series == null) {
                return null;
            }
            if (nameVer.isSpecificVersion()) {
                return series.get(nameVer.getSpecifiedVersion());
            }

            Package newest = null;
            for (Package pkg : series.values()) {
                Version ver = pkg.getVersion();
                if (nameVer.match(pkg.getVersionRange())) {
                    if (newest == null || newest.getVersion().compareTo(ver) < 0) {
                        newest = pkg;
                    }
                }
            }

            return newest;
        }

        /**
         * Returns the Package with the give versioned name.
         *
         * @param nameVer The versioned name of the package.
         * @return Returns the package or null if it is not found.
         */
        public Package getPackage(String nameVer) {
            return getPackage(VersionedName.parse(nameVer));
        }

        /**
         * Appends to the caller's list and returns that same list. A bare name adds every matching
         * package in the series, in map order. A versioned or specific request adds at most the
         * one package getPackage chooses.
         */
        public List<Package> getPackages(List<Package> packages, VersionedName nameVer) {
            Map<Version, Package> series = _packages.get(nameVer.getName());
            if (series != null) {
                if (!nameVer.isVersioned() && !nameVer.isSpecificVersion()) { // unversioned name
                    for (Package pkg : series.values()) {
                        if (nameVer.match(pkg.getVersionRange())) {
                            packages.add(pkg);
                        }
                    }
                } else {
                    Package pkg = getPackage(nameVer);
                    if (pkg != null) {
                        packages.add(pkg);
                    }
                }
            }
            return packages;
        }

        public List<Package> getPackages(VersionedName nameVer) {
            List<Package> packages = new ArrayList<Package>();
            return getPackages(packages, nameVer);
        }

        /**
         * The new catalog holds the same Package objects as this one, not copies, for just the
         * named series.
         */
        public Catalog getPackageCatalog(String name) {
            Catalog cat = new Catalog();
            Map<Version, Package> series = _packages.get(name);
            if (series != null) {
                cat.add(series.values());
            }
            return cat;
        }

        public int getPackageSeriesSize(String name) {
            Map<Version, Package> series = _packages.get(name);
            if (series == null) {
                return 0;
            }
            return series.size();
        }

        public List<Package> getPackageSeries(String name) {
            Map<Version, Package> series = _packages.get(name);
            List<Package> list = new ArrayList<Package>();
            if (series != null) {
                list.addAll(series.values());
            }
            return list;
        }

        /**
         * Counts packages across all series, not distinct package names.
         */
        public int getSize() {

            int count = 0;

            for (Map<Version, Package> series : _packages.values()) {
                count += series.size();
            }

            return count;
        }

        /**
         * For each name in the other catalog, this catalog's series is found or created. If the
         * first package that series yields is local, the series is left as it is. Otherwise,
         * versions missing here are added and versions already present are kept. Example: this
         * catalog has remote foo 1.0 and the other has foo 1.0 and 1.1, so only 1.1 is added.
         */
        public void merge(Catalog catalog) {
            catalog.each(new Catalog.EachSeries() {

                // Shared between onSeries and eachPkg. onSeries sets it before calling
                // catalog.each, so eachPkg always writes into the series for the current name.
                Map<Version, Package> series;

                @Override
                public void onSeries(String packageName) {
                    series = getSeries(packageName);
                    // Only the first package the HashMap yields is checked for the local flag.
                    Iterator iter = series.values().iterator();
                    if (iter.hasNext()) {
                        Package p = (Package) iter.next();
                        if (p.isLocal()) {
                            return;
                        }
                    }
                    catalog.each(packageName, eachPkg);
                }

                // Although declared after onSeries, this field is set when the anonymous object is
                // built, before any callback runs.
                final EachPackage eachPkg = new EachPackage() {
                    @Override
                    public void onPackage(Package pkg) {
                        if (!series.containsKey(pkg.getVersion())) {
                            series.put(pkg.getVersion(), pkg);
                        }
                    }
                };
            });
        }

        /**
         * Drops the name entirely once its last version is removed, so an emptied series does not
         * stay in the map. Returns null when either the name or the version is absent.
         */
        public Package removePackage(String packageName, Version version) {
            Map<Version, Package> series = _packages.get(packageName);
            if (series == null) {
                return null;
            }
            Package removed = series.remove(version);
            if (series.isEmpty()) {
                _packages.remove(packageName);
            }
            return removed;
        }

        public Package removePackage(String packageName, String version) {
            return removePackage(packageName, new Version(version));
        }

        /**
         * Lazily creates the version map for a name. Both add and merge rely on it.
         */
        private Map<Version, Package> getSeries(String packageName) {
            Map<Version, Package> series = _packages.get(packageName);
            if (series == null) {
                _packages.put(packageName, series = new HashMap<Version, Package>());
            }
            return series;
        }

        private static final VersionRange _formats = new VersionRange("1", "1");

        /**
         * Maps package name to a map of version to package.
         */
        private final Map<String, Map<Version, Package>> _packages = new HashMap<String, Map<Version, Package>>();
    }

    /**
     * Captures a package's meta-data.
     */
    public static final class Package extends AppOrPackage<Package> {

        /**
         * The lower-case names of these constants are the strings stored in Data.type and in the
         * package's _type field. getType maps such a string back to a constant.
         */
        public static enum Type {
            /**
             * A library of code
             */
            @Doc("A library of code")
            CODE,
            /**
             * An extension to Sencha Cmd
             */
            @Doc("An extension to Sencha Cmd")
            EXTENSION,
            /**
             * A framework
             */
            @Private
            @Doc("A framework")
            FRAMEWORK,
            /**
             * A user interface theme or skin
             */
            @Doc("A user interface theme or skin")
            THEME,
            /**
             * Localization overrides / styling
             */
            @Doc("Localization overrides / styling")
            LOCALE,
            /**
             * Unspecified type
             */
            @Doc("Unspecified type")
            OTHER;

            public boolean isExtension() {
                return this == EXTENSION;
            }

            public boolean isFramework() {
                return this == FRAMEWORK;
            }

            public boolean isLocale() {
                return this == LOCALE;
            }

            public boolean isTheme() {
                return this == THEME;
            }
        }

        public static class Data extends Persist.DataObject<Package> implements Comparable<Data> {
            /**
             * The name of the package.
             */
            public String name;
            /**
             * The format version for this package.
             */
            public String format;
            /**
             * The version of the package.
             */
            public String version;
            /**
             * The package is compatible with this minimum version.
             */
            public String compatVersion;
            /**
             * The team that creates this package.
             */
            public String creator;
            /**
             * The summary for this package.
             */
            public String summary;
            /**
             * The detailed description for this package. May be HTML.
             */
            public String detailedDescription;
            /**
             * The type of package (one of the {@link Type} names in lower case). Defaults to "code".
             */
            public String type;
            /**
             * The package name extended by this one.
             */
            public String extend;
            /**
             * Other packages that this one is dependent on. This may be an object of package
             * names to versions (where a version may itself be an object), an array of
             * requirement specs, or a single requirement string.
             */
            public Object requires;
            /**
             * An array of digital signatures for this package. The first signature is by
             * the package's own certificate; the others are secondary signatures.
             */
            public Signature.Data[] signatures;
            /**
             * If a package is "local", then it should never be overridden by a remote package
             * when catalogs are merged.
             */
            public Boolean local;
            /**
             * An identifier for a locale (e.g. en-US) or null if not a locale package.
             */
            public String locale;
            /**
             * The locker names to the locker itself.
             */
            public Map<String, Locker> locker;
            /**
             * The platforms that are available in this package.
             */
            public Map<String, Platform> platform;
            /**
             * Any sealed lockers.
             */
            public Map<String, Seal.Data> seal;

            @Override
            public int compareTo(Data o) {
                // Orders by name first. Ties are broken by comparing parsed Version objects rather
                // than raw strings, which makes Catalog.getData's output sorted by name and then
                // version.
                int c = name.compareTo(o.name);
                if (c == 0) {
                    c = new Version(version).compareTo(new Version(o.version));
                }
                return c;
            }

            /**
             * Temporarily sets signatures, local and locker to null, so the text the parent
             * produces does not include them. This way, adding a signature or changing the local
             * flag or lockers does not change the text that signatures cover. The original values
             * are put back afterwards.
             */
            public String signable() {
                Signature.Data[] keep;
                Boolean localWas;
                Map<String, Locker> lockerWas;

                keep = signatures;
                localWas = local;
                lockerWas = locker;
                signatures = null;
                local = null;
                locker = null;
                String ret = super.signable();
                signatures = keep;
                local = localWas;
                locker = lockerWas;

                return ret;
            }

            @Override
            public Package spawn() {
                return new Package(this);
            }
        }

        public static Package load(File file) {
            String json;
            Certificate cert = null;
            // A .json file is read directly and has no certificate. A .pkg archive supplies the
            // optional cert.json and the required package.json.
            if (file.getName().endsWith(".json")) {
                json = FileUtil.readFile(file);
            } else if (file.getName().endsWith(Model.PKG_FILE_EXT)) {
                json = ZipUtil.readEntry(file, Model.PKG_CERT_JSON_PATH);
                if (!StringUtil.isNullOrEmpty(json)) {
                    cert = new Certificate(JsonUtil.fromJson(json, Certificate.Data.class));
                }
                json = ZipUtil.readEntry(file, Model.PKG_FILENAME);
            } else {
                // Any other file suffix raises ExArg and yields null.
                new ExArg("File \"{0}\" is not a recognized package descriptor", file).raise();
                return null;
            }

            // A missing or empty descriptor also raises ExArg, including when a .pkg archive lacks
            // package.json.
            if (StringUtil.isNullOrEmpty(json)) {
                new ExArg("File does not have a package descriptor ({0})", file).raise();
            }

            Package.Data data = JsonUtil.fromJson(json, Package.Data.class);

            Package pkg = new Package(data);

            // The certificate comes from the archive, not from the descriptor, and is null for a
            // bare .json file.
            pkg.setCertificate(cert);

            return pkg;
        }

        /**
         * New packages default to type "code".
         */
        public Package(String name) {
            super(name);
            setType(Type.CODE);
        }

        public Package() {
            this((String) null);
        }

        public Package(Data data) {
            this(data.name);
            // A missing format is accepted. A present format other than 1 raises ExVersion.
            if (data.format != null && !_formats.contains(new Version(data.format))) {
                new ExVersion("Package format \"{0}\" is not supported on package \"{1}\"",
                        data.format, data.name).raise();
            }

            Version ver = new Version(data.version);

            // Stores the raw type string, which replaces the "code" default from this(data.name)
            // even when data.type is null.
            setActualType(data.type);
            setCreator(data.creator);
            setDetailedDescription(data.detailedDescription);
            setExtend(data.extend);
            setSummary(data.summary);
            // setVersion runs while no range exists, so it creates a one-point range that the
            // setVersionRange call below then replaces.
            setVersion(ver);
            // A missing local flag is treated as false.
            setLocal(data.local == null ? false : data.local);
            setLocale(data.locale);

            setLocker(data.locker);
            setPlatform(data.platform);
            // Each seal record is spawned into a Seal and attached with addSeal, which also sets
            // the seal's name and its owning package.
            if (data.seal != null) {
                for (String sealName : data.seal.keySet()) {
                    addSeal(sealName, data.seal.get(sealName).spawn());
                }
            }

            // Example: version 2.1.0 with compatVersion 2.0.0 gives the range 2.0.0–2.1.0. With no
            // compatVersion the range is 2.1.0–2.1.0.
            if (StringUtil.isNullOrEmpty(data.compatVersion)) {
                setVersionRange(new VersionRange(ver, ver));
            } else {
                setVersionRange(new VersionRange(new Version(data.compatVersion), ver));
            }

            addRequiresData(data.requires);

            if (data.signatures != null) {
                // Signatures keep their file order. The first one is checked as the primary
                // signature against the package's own certificate.
                for (Signature.Data sig : data.signatures) {
                    addSignature(new Signature(sig));
                }
            }
        }

        /**
         * Returns one slot per signature plus an overall flag at the end. With two signatures the
         * array has length 3: slot 0 is the primary, slot 1 the secondary, slot 2 the overall
         * result. A secondary whose certificate is not in certStore leaves its slot null and does
         * not fail the overall flag. A missing package certificate sets both the primary slot and
         * the overall flag to false.
         */
        public Boolean[] checkSignatures(File pkgFile, final Certificate.Store certStore) {
            int count = _signatures.size();
            final Boolean[] results = new Boolean[count + 1];

            final Signature.Verifier[] verifiers = new Signature.Verifier[count];
            int index = 0;

            // The overall flag starts as true only when at least one signature exists. Any failed
            // check below turns it false.
            results[count] = (count == 0) ? Boolean.FALSE : Boolean.TRUE;
            for (Signature sig : _signatures) {
                Certificate cert;

                if (index > 0) {
                    cert = certStore.getById(sig.getId());
                    if (cert == null) {
                        _logger.debug("Cannot check secondary signature by {}", sig.getName());
                    }
                } else {
                    cert = getCertificate();
                    if (cert == null) {
                        _logger.warn("Package has no certificate");
                        results[count] = results[0] = Boolean.FALSE;
                    }
                }

                if (cert != null) {
                    _logger.debug("Check signature {} by {}", index, cert.getName());
                    verifiers[index] = cert.verify(sig);
                }
                ++index;
            }

            // The feed must match signWith exactly: each entry's name and then its bytes, in
            // archive order, skipping cert.json and package.json. Any difference in entries or
            // order makes the check fail.
            ZipUtil.read(pkgFile, new ZipUtil.Reader() {
                @Override
                public boolean onEntry(ZipInputStream zipIn, ZipEntry entry) {
                    String name = entry.getName();

                    if (!(name.equals(PKG_CERT_JSON_PATH) || name.equals(PKG_PACKAGE_JSON_PATH))) {
                        byte[] data = StreamUtil.readAllData(zipIn);

                        _logger.debug("Verifying {} ({} bytes)", entry.getName(), data.length);
                        for (Signature.Verifier verifier : verifiers) {
                            if (verifier != null) {
                                verifier.update(name);
                                verifier.update(data);
                            }
                        }
                    }
                    return true;
                }

                @Override
                public void finish() {
                    int index = 0;
                    // The descriptor's signable text is added last, matching the final update
                    // signWith makes before finishing.
                    String signable = Package.this.signable();
                    for (Signature.Verifier verifier : verifiers) {
                        if (verifier != null) {
                            boolean chk = verifier.finish(signable);
                            results[index] = chk ? Boolean.TRUE : Boolean.FALSE;
                            if (!chk) {
                                results[count] = Boolean.FALSE; // mark the overall result as failed
                            }
                        }
                        // index advances even past null verifiers, so each result stays aligned
                        // with the signature at the same position.
                        ++index;
                    }
                }
            }
            );

            return results;
        }

        @Override
        public int compareTo(Nameable o) {
            int comp = super.compareTo(o);
            if (comp == 0 && o instanceof Package) {
                Package p = (Package) o;
                comp = getVersion().compareTo(p.getVersion());
            }
            return comp;
        }

        /**
         * Unzips pkgFile into toDir, then unpacks the matching platform zip if the package lists
         * that platform, and finally records the canonical extract path.
         */
        public void extract(File pkgFile, final File toDir, Certificate identity, String platform, final ActivationKeyStore keyStore) {
            toDir.mkdirs();
            // Entries are resolved against the canonical folder, so the startsWith check below
            // compares paths of the same form.
            final File absDir = PathUtil.getCanonicalFile(toDir);
            _logger.debug("Extracting {} to {}", pkgFile, absDir);

            ZipUtil.read(pkgFile, new ZipUtil.Reader() {

                public boolean onEntry(ZipInputStream zipIn, ZipEntry entry) {
                    String name = entry.getName();
                    File file = new File(absDir, name).getAbsoluteFile();

                    // never write outside of the target folder
                    if (!file.toPath().normalize().startsWith(absDir.toPath())) {
                        _logger.warn("Skipping entry outside of target folder: \"{}\"", name);
                        return true;
                    }

                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else if (name.startsWith(LOCKER_PREFIX)) {
                        // The text after the prefix is the locker name; for example, ".locker/pro"
                        // gives "pro". When a key store is present, it is asked for that locker's
                        // activation key.
                        String lockerName = name.substring(LOCKER_PREFIX.length());
                        if (keyStore != null) {
                            keyStore.getActivationKey(Package.this, lockerName);
                        } else {
                            _logger.debug("No activation - skipping \"{}\"", lockerName);
                        }
                    } else {
                        _logger.trace("Extracting {} to {}", name, file);
                        // Parent folders are created here because the archive may list a file
                        // without listing its directories first.
                        file.getParentFile().mkdirs();
                        StreamUtil.copyAll(zipIn, file);
                    }

                    return true;
                }

                public void finish() {
                }

            });

            // now that pkg has been unzipped, process platform specific files:
            if (platform != null && getPlatforms() != null && !getPlatforms().isEmpty() && hasPlatform(platform)) {
                // The platform zip must sit next to pkgFile under the name built by
                // getPlatformZipName. It is unpacked into the same folder after the main archive.
                File platformZip = new File(pkgFile.getParent(), getPlatformZipName(platform));
                ZipUtil.unzip(platformZip, absDir);
            }

            // Set only after both unzip steps have finished.
            setExtractPath(PathUtil.getCanonicalPath(toDir));
        }

        public String getPlatformZipName(String platformStr) {
            return StringUtil.formatTemplate(Model.PLATFORM_ZIP_TPL, getName(), platformStr);
        }

        /**
         * Builds and returns a new Package from this one's data, with local cleared, every
         * platform zip signed and every locker replaced by a seal. The Platform objects in the
         * data come from getPlatforms, so their signature and content changes are made on the
         * objects this package also holds.
         */
        public Package seal(final File pkgFile, Certificate cert, Certificate.Store trustees) {

            Package.Data data = getData();

            data.local = null; // Do not propagate local = true into the distributable package file
            if (data.platform != null) {
                for (Map.Entry<String, Platform> entry : data.platform.entrySet()) {
                    String platformStr = entry.getKey();
                    Platform platform = entry.getValue();

                    // Each listed platform needs its zip next to pkgFile, or ExNotFound is thrown.
                    // The zip file is signed with cert and the platform's content is cleared.
                    String platformZipName = getPlatformZipName(platformStr);
                    File platformFile = new File(pkgFile.getParentFile(), platformZipName);
                    if (platformFile.exists()) {
                        Signature.Signer signer = cert.sign();
                        platform.signatures = new Signature.Data[]{signer.update(platformFile).finish().getData()};
                        platform.content = null;
                    } else {
                        throw new ExNotFound("Platform zip not found: {0}", platformZipName);
                    }
                }
            }

            // Each locker becomes a Seal made with cert and trustees. The locker map is then
            // dropped, so the new package carries seals only.
            if (data.locker != null) {
                data.seal = new HashMap<String, Seal.Data>();
                for (String name : data.locker.keySet()) {
                    Locker locker = data.locker.get(name);
                    Seal seal = new Seal(name, locker, cert, trustees);
                    data.seal.put(name, seal.getData());
                }
                data.locker = null;
            }

            Package pkg = new Package(data);

            return pkg;
        }

        /**
         * Rewrites pkgFile in place. Every entry except cert.json and package.json is hashed by
         * name and then by bytes. In finish, the certificate is added if it is missing, the
         * signable descriptor text is hashed, the signature is stored, and a fresh package.json is
         * appended. checkSignatures depends on this same order of steps.
         */
        public void signWith(final File pkgFile, final Certificate cert) {
            final Signature.Signer signer = cert.sign();
            _logger.debug("Signing with {} at {}", cert.getName(), pkgFile);

            ZipUtil.update(pkgFile, new ZipUtil.Updater() {
                boolean hasCertificate;

                public void onEntry(ZipUtil.EntryWriter writer) {
                    String name = writer.getName();
                    // An existing certificate entry is kept unchanged in the archive. It becomes
                    // the package certificate if none was set yet.
                    if (name.equals(PKG_CERT_JSON_PATH)) {
                        hasCertificate = true;
                        byte[] data = StreamUtil.readAllData(writer.getEntityStream());
                        if (getCertificate() == null) {
                            setCertificate(new Certificate(JsonUtil.fromJson(data, Certificate.Data.class)));
                        }
                        writer.replace(data);
                    } else if (!name.equals(PKG_PACKAGE_JSON_PATH)) {
                        byte[] data = StreamUtil.readAllData(writer.getEntityStream());

                        _logger.debug("Signing {} ({} bytes)", writer.getName(), data.length);
                        signer.update(name);
                        signer.update(data);

                        writer.replace(data);
                    }
                }

                public void finish(ZipUtil.EntryWriter writer) {
                    Certificate pkgCert = getCertificate();
                    // With no cert.json in the archive, the signing certificate must match any
                    // package certificate already held, or ExArg is raised. It is then written
                    // into the archive and becomes the package certificate if there was none.
                    if (!hasCertificate) {
                        if (pkgCert != null && !cert.isSameIdentity(pkgCert)) {
                            new ExArg("Signing cert ({0}) it not package's certificate ({1})",
                                    cert.getName(), pkgCert.getName()).raise();
                        }
                        writer.append(PKG_CERT_JSON_PATH, cert.stringify());
                        if (pkgCert == null) {
                            // now we have a pkg cert!
                            pkgCert = cert;
                            setCertificate(pkgCert);
                        }
                    }
                    String signable = Package.this.signable();
                    signer.update(signable);
                    Signature sig = signer.finish();
                    // Signing again with the same certificate replaces its old signature. A
                    // signature whose id equals the package certificate's id becomes the primary
                    // at index 0; any other is appended as a secondary.
                    boolean found = removeSignatureById(sig.getId()) != null;
                    if (sig.getId().equals(pkgCert.getId())) {
                        _signatures.add(0, sig);
                        _logger.debug("{} primary signature", (found ? "Replacing" : "Adding"));
                    } else {
                        _signatures.add(sig);
                        _logger.debug("{} secondary signature", (found ? "Replacing" : "Adding"));
                    }

                    // The descriptor written here includes the new signature. signable leaves
                    // signatures out, so the hash just taken stays valid.
                    writer.append(PKG_PACKAGE_JSON_PATH, Package.this.stringify());
                }

            });
        }

        /**
         * local is written only when it is true. Non-empty seals take the place of lockers.
         * compatVersion is written only when it differs from the version. signatures is left null
         * rather than empty when there are none. The platform map is the package's own map, not a
         * copy.
         */
        public Data getData() {
            Data d = new Data();
            d.format = _formats.getMaxVer().toString();
            d.name = getName();
            d.creator = getCreator();
            d.version = getVersion().toString();
            d.extend = getExtend();
            d.detailedDescription = getDetailedDescription();
            d.summary = getSummary();
            d.type = getActualType();
            d.local = isLocal() ? true : null;
            d.locale = getLocale();
            d.requires = getRequiresData();

            Map<String, Seal> seals = getSeals();
            if (seals != null && !seals.isEmpty()) {
                d.seal = new HashMap<String, Seal.Data>();
                for (String sealName : _seals.keySet()) {
                    d.seal.put(sealName, _seals.get(sealName).getData());
                }
            } else {
                d.locker = getLocker();
            }
            d.platform = getPlatforms();

            // Omit compatVersion if same as version...
            if (!_versionRange.getMaxVer().equals(_versionRange.getMinVer())) {
                d.compatVersion = _versionRange.getMinVer().toString();
            }

            d.signatures = new Signature.Data[_signatures.size()];
            int index = 0;
            for (Signature sig : _signatures) {
                d.signatures[index++] = sig.getData();
            }
            if (index == 0) {
                d.signatures = null;
            }

            return d;
        }

        /**
         * Returns the raw type string, which may not name any Type constant.
         */
        public String getActualType() {
            return _type;
        }

        public void setActualType(String type) {
            this._type = type;
        }

        public Certificate getCertificate() {
            return _cert;
        }

        public void setCertificate(Certificate cert) {
            _cert = cert;
        }

        public Version getCompatVersion() {
            return _versionRange.getMinVer();
        }

        /**
         * Builds a range from v up to the current version, which replaces any earlier minimum.
         */
        public void setCompatVersion(Version v) {
            _versionRange = new VersionRange(v, _version);
        }

        public String getCreator() {
            return _creator;
        }

        public void setCreator(String creator) {
            _creator = creator;
        }

        public String getDetailedDescription() {
            return _detailedDescription;
        }

        public void setDetailedDescription(String detailedDescription) {
            _detailedDescription = detailedDescription;
        }

        public String getExtend() {
            return _extend;
        }

        public void setExtend(String extend) {
            _extend = extend;
        }

        /**
         * The name must start with a letter and have at least one more letter, digit or
         * underscore, in either case. "ab1" passes, while "a" and "my-pkg" raise ExArg.
         */
        public void setName(String name) {
            if (!_nameRegex.matcher(name).matches()) {
                new ExArg("Invalid package name: \"{0}\"", name).raise();
            }
            super.setName(name);
        }

        public void addSignature(Signature sig) {
            _signatures.add(sig);
        }

        public List<Signature> getSignatures() {
            return _signatures;
        }

        /**
         * Removes only the first signature with a matching id. It returns right after the removal,
         * so the loop never continues over the changed list.
         */
        public Signature removeSignatureById(String id) {
            for (Signature old : _signatures) {
                if (old.getId().equals(id)) {
                    _signatures.remove(old);
                    return old;
                }
            }
            return null;
        }

        public VersionedName getCanonicalName() {
            Version ver = getVersion();
            return VersionedName.parse(getName() + '@' + ver);
        }

        public String getSummary() {
            return _summary;
        }

        public void setSummary(String summary) {
            _summary = summary;
        }

        public boolean isTheme() {
            return getType() == Type.THEME;
        }

        /**
         * Converter maps the stored string onto a Type. An unrecognized string logs a warning and
         * is reported as OTHER, while the raw string itself is kept.
         */
        public Type getType() {
            Type[] out = new Type[1];
            if (Converter.tryConvert(_type, out)) {
                return out[0];
            }

            _logger.warn("Package {} has unrecognized type {}", getName(), _type);
            return Type.OTHER;
        }

        /**
         * Stores the constant's lower-case name; for example, THEME is stored as "theme".
         */
        public void setType(Type type) {
            _type = type.toString().toLowerCase();
        }

        public Version getVersion() {
            return _version;
        }

        /**
         * Only the first version given creates a range. Later calls change the version but leave
         * the existing range as it is.
         */
        public void setVersion(Version v) {
            _version = v;
            if (_versionRange == null) {
                _versionRange = new VersionRange(v, v);
            }
        }

        public VersionRange getVersionRange() {
            return _versionRange;
        }

        /**
         * When no version has been set, the version defaults to the top of the range.
         */
        public void setVersionRange(VersionRange v) {
            _versionRange = v;
            if (_version == null) {
                _version = v.getMaxVer();
            }
        }

        public boolean isAutoSignable() {
            return _autoSign;
        }

        public void setAutoSignable(boolean b) {
            _autoSign = b;
        }

        public String getRemoteName() {
            return _remoteName;
        }

        public void setRemoteName(String name) {
            this._remoteName = name;
        }

        public String getExtractPath() {
            return _extractPath;
        }

        public void setExtractPath(String path) {
            this._extractPath = path;
        }

        public boolean isLocal() {
            return _local;
        }

        public void setLocal(boolean local) {
            _local = local;
        }

        public String getLocale() {
            return _locale;
        }

        public void setLocale(String locale) {
            _locale = locale;
        }

        public Package addLocker(String name, Locker locker) {
            if (_locker == null) {
                _locker = new HashMap<String, Locker>();
            }
            _locker.put(name, locker);

            return this;
        }

        public Package addPlatform(String name, Platform platform) {
            if (_platform == null) {
                _platform = new HashMap<String, Platform>();
            }
            _platform.put(name, platform);
            return this;
        }

        public Map<String, Locker> getLocker() {
            return _locker;
        }

        public Map<String, Platform> getPlatforms() {
            return _platform;
        }

        /**
         * "*" selects every declared platform. Otherwise the string is split into names, and any
         * unknown name is skipped with a warning. Each selected platform is passed along with its
         * zip file name. Nothing happens when the package declares no platforms.
         */
        public void each(File pkgFile, String platforms, Platform.Each each) {
            if (getPlatforms() == null || getPlatforms().isEmpty()) {
                return;
            }

            Collection<String> values;

            if ("*".equals(platforms)) {
                values = getPlatforms().keySet();
            } else {
                values = Arrays.asList(StringUtil.split(platforms));
            }

            for (String platformName : values) {
                Platform platform = getPlatform(platformName);
                if (platform == null) {
                    _logger.warn("No such platform to export: {}", platformName);
                    continue;
                }
                each.onPlatform(platform, getPlatformZipName(platformName));
            }
        }

        public Platform getPlatform(String platformName) {
            return _platform != null ? _platform.get(platformName) : null;
        }

        public boolean hasPlatform(String platform) {
            return getPlatform(platform) != null;
        }

        public void setLocker(Map<String, Locker> locker) {
            _locker = locker;
        }

        public void setPlatform(Map<String, Platform> platform) {
            this._platform = platform;
        }

        /**
         * Creates the map if setSeals had set it to null. It also stamps the seal with its name
         * and this package before storing it.
         */
        public Package addSeal(String name, Seal seal) {
            if (_seals == null) {
                _seals = new HashMap<String, Seal>();
            }

            seal.setName(name);
            seal.setPackage(this);

            _seals.put(name, seal);
            return this;
        }

        public Seal getSeal(String lockerName) {
            return _seals == null ? null : _seals.get(lockerName);
        }

        public Map<String, Seal> getSeals() {
            return _seals;
        }

        public void setSeals(Map<String, Seal> seals) {
            this._seals = seals;
        }

        private static final VersionRange _formats = new VersionRange("1", "1");

        private static final Pattern _nameRegex = Pattern.compile("^[a-z]([a-z0-9_])+$", Pattern.CASE_INSENSITIVE);

        private boolean _autoSign;
        private Certificate _cert;
        private String _creator;
        private String _extend;
        private String _summary;
        private String _detailedDescription;
        private String _type;
        private String _remoteName;
        /**
         * Order matters: after signing, index 0 holds the primary signature made with the package
         * certificate.
         */
        private List<Signature> _signatures = new ArrayList<Signature>();
        private Version _version;
        private VersionRange _versionRange;
        private String _extractPath;
        private boolean _local;
        private String _locale;

        private Map<String, Locker> _locker;
        private Map<String, Platform> _platform;
        /**
         * Starts empty. setSeals may replace it with null, which getSeal and addSeal both handle.
         */
        private Map<String, Seal> _seals = new HashMap<String, Seal>();
    }

    /**
     * Base for Application and Package that holds parsed requirements in the order they were
     * added.
     */
    public static abstract class AppOrPackage<T extends AppOrPackage<T>> extends Persist.NamedElement<T> {

        public void addRequires(VersionedName req) {
            _requires.add(req);
        }

        public List<VersionedName> getRequires() {
            return _requires;
        }

        protected AppOrPackage(String name) {
            super(name);
        }

        @SuppressWarnings({"IfMayBeConditional", "unchecked"})
        protected void addRequiresData(Object data) {
            if (data == null) {
                return;
            }

            if (data instanceof Map) {
                Map<String, Object> requiresMap = (Map<String, Object>) data;

                for (Map.Entry<String, Object> ent : requiresMap.entrySet()) {
                    Object reqData = ent.getValue();
                    VersionedName req;
                    String s = ent.getKey();

                    if (reqData instanceof Map) {
                        req = VersionedName.parse(s, (Map<String, Object>) reqData);
                    } else {
                        s = s + '@' + reqData;
                        req = VersionedName.parse(s);
                    }
                    addRequires(req);
                }
            } else if (data instanceof List) {
                for (Object spec : (List<Object>) data) {
                    VersionedName req;

                    if (spec instanceof Map) {
                        req = VersionedName.parse((Map<String, Object>) spec);
                    } else {
                        req = VersionedName.parse(ObjectUtil.toString(spec));
                    }
                    addRequires(req);
                }
            } else {
                VersionedName req = VersionedName.parse(ObjectUtil.toString(data));
                addRequires(req);
            }
        }

        /**
         * Always produces a list of strings, whatever shape was read, or null when there are no
         * requirements.
         */
        protected Object getRequiresData() {
            List<String> data;

            if (_requires.isEmpty()) {
                data = null;
            } else {
                data = new ArrayList<String>();
                for (VersionedName req : _requires) {
                    data.add(req.toString());
                }
            }

            return data;
        }

        private final List<VersionedName> _requires = new ArrayList<VersionedName>();
    }

    /**
     * One logger shared by all the nested classes.
     */
    private static final Logger _logger = SenchaLogManager.getLogger();
}
