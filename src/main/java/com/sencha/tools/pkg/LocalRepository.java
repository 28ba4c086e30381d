/*
 * Manages a package repository on disk, rooted at a base folder with a .sencha/repo folder for
 * configuration and a pkgs folder holding one <name>/<version> folder per package plus
 * catalog.json files. The constructor keeps the given configuration's keys except those under the
 * app., package., framework. and theme. prefixes. When sencha.cfg exists, it calls loadConfig,
 * which sets up the certificate store, signing certificate, autosign patterns, remotes and
 * plugins, and then rebuilds the in-memory catalog from the folders. Packages enter through
 * addPackage, which runs verifyPackage and checkCertificate, may seal and sign the file, copies it
 * into place, flushes the catalogs and runs plugin targets before and after. syncPackage pulls a
 * missing package from a remote through a temporary folder into addPackage, and lookups try the
 * local catalog before the remotes.
 */
package com.sencha.tools.pkg;

import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.plugin.PluginManager;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExFile;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.security.CertificateFileStore;
import com.sencha.security.CertificateMultiStore;
import com.sencha.security.Signature;
import com.sencha.tools.generator.DataStoreImpl;
import com.sencha.tools.generator.Generator;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.tools.pkg.model.Platform;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;
import com.sencha.util.VersionedName;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class LocalRepository implements Repository {
    /**
     * Paths come from the canonical base folder, so getContainedFile compares canonical paths
     * throughout. An uninitialized repository, one with no sencha.cfg, gets only a remote manager.
     * Its _certStore and _signingCert stay null, so isAnonymous reports true until init runs.
     */
    public LocalRepository(File baseDir, Configuration baseConfig) {
        _baseDir = PathUtil.getCanonicalFile(baseDir);
        _senchaDir = new File(_baseDir, SENCHA_DIR);
        _configDir = new File(_senchaDir, REPO_DIR);
        _packagesDir = new File(_baseDir, PKGS_DIR);

        if (baseConfig != null) {
            baseConfig.each(new Configuration.EachKey() {
                public boolean each(String key) {
                    if (!key.startsWith("app.") && !key.startsWith("package.") && !key.startsWith("framework.")
                            && !key.startsWith("theme."))
                        _baseConfig.set(key, baseConfig.get(key));

                    return true;
                }
            });
        }

        File senchaCfg = new File(_configDir, SENCHA_CFG);
        if (senchaCfg.exists()) {
            loadConfig(senchaCfg);
            // The catalog is rebuilt only after loadConfig, and catalogLoad rewrites every
            // catalog.json from what it finds on disk.
            catalogLoad();
        } else {
            _remoteMgr = new RepositoryRemoteManagerImpl(getRemotesDir());
        }
    }

    /**
     * Opens the local repository named by the configuration of the current folder
     * (repo.local.dir), initializing it when needed.
     */
    public static LocalRepository load() {
        return (LocalRepository) BuildEnvironment.load(null, PathUtil.getCanonicalFile("."))
                .getWorkspaceRepository().getLocalRepository();
    }

    /**
     * Creates the folders and runs the repo templates through Generator into the base folder. It
     * then reloads the sencha.cfg the templates wrote and finally creates and saves a new signing
     * certificate. A missing name or email becomes anonymous and a missing expiry becomes five
     * years; these defaults are written into the passed GenerateData itself.
     */
    public void init(Certificate.GenerateData genData) {
        if (genData == null)
            genData = new Certificate.GenerateData();

        String userName = genData.name;

        _configDir.mkdirs();
        _packagesDir.mkdirs();

        if (StringUtil.isNullOrEmpty(userName)) {
            userName = ANONYMOUS;
            genData.name = ANONYMOUS;
        }
        if (StringUtil.isNullOrEmpty(genData.email)) {
            genData.email = ANONYMOUS;
        }
        if (genData.expires == null) {
            genData.setExpiresYears(5);
        }

        // The generator's data store lives in .sencha/codegen.json and is saved in finally, so it
        // is written even when generation throws.
        DataStoreImpl store = new DataStoreImpl(new File(_senchaDir, CODEGEN_FILE), _baseDir);
        Generator gen = new Generator();
        File baseDir = new File(Locator.getBaseDir());

        gen.setDataStore(store);
        // Templates come from templates/repo under the tool's install folder, and they receive
        // senchadir and the resolved user name as context values.
        gen.setSource(new File(baseDir, "templates/" + REPO_DIR).toString());
        gen.setTarget(_baseDir.toString());
        gen.setTargetFile(false);
        gen.getContext().put("senchadir", SENCHA_DIR);
        gen.getContext().put("username", userName);

        try {
            gen.generate();
        } finally {
            store.save();
        }

        File senchaCfg = new File(_configDir, SENCHA_CFG);
        // Reloading makes the fresh sencha.cfg decide _certStore and the current _signingCert
        // before they are used below.
        loadConfig(senchaCfg);

        // Now that we have config again, update the cert info:

        boolean wasAnonymous = isAnonymous();
        Certificate oldCert = _signingCert;

        File certFile = new File(_packagesDir, CERT_FILE);
        File privateKeyFile = new File(_configDir, CERT_PRIVKEY_FILE);

        _signingCert = Certificate.generate(genData);

        if (!wasAnonymous && oldCert != null) {
            _logger.info("Signing new certificate with old certificate");

            _signingCert.signWith(oldCert);

            File oldCertFile = FileUtil.getUniqueFile(certFile);
            _logger.info("Saving old certificate as {}", oldCertFile);

            oldCert.save(oldCertFile);

            File oldKeyFile = FileUtil.getUniqueFile(privateKeyFile);
            _logger.info("Saving old private key as {}", oldKeyFile);

            oldCert.savePrivateKey(oldKeyFile, null);
        }

        _logger.info("Saving certificate as {}", certFile);

        // Putting the new certificate in the store lets verifyPackage and checkCertificate find it
        // by id. The public part goes to pkgs/cert.json and the private key to
        // .sencha/repo/private-key.json.
        _certStore.put(_signingCert);

        _signingCert.save(certFile);

        _logger.info("Saving private key as {}", privateKeyFile);

        _signingCert.savePrivateKey(privateKeyFile, null);
    }

    /**
     * A null name leaves the name that a new GenerateData starts with.
     */
    public void init(String userName) {
        final Certificate.GenerateData genData = new Certificate.GenerateData();

        if (userName != null)
            genData.name = userName;

        init(genData);
    }

    public void init() {
        final Certificate.GenerateData genData = new Certificate.GenerateData();

        init(genData);
    }

    /**
     * This is the same test the constructor uses to decide whether to load the configuration.
     */
    public boolean isInitialized() {
        File senchaCfg = new File(_configDir, SENCHA_CFG);

        return senchaCfg.exists();
    }

    public File getBaseDir() {
        return _baseDir;
    }

    public Certificate.Store getCertificateStore() {
        return _certStore;
    }

    public File getPackagesDir() {
        return _packagesDir;
    }

    public Certificate getSigningCertificate() {
        return _signingCert;
    }

    @Override
    public void exportPackage(Model.Package pkg, final File to, final String platforms) {
        syncPackage(pkg, platforms);

        final File pkgFile = getPkgFile(pkg);

        if (pkgFile == null)
            new ExNotFound("Package not found: {0}/{1}", pkg.getName(), pkg.getVersion()).raise();

        FileUtil.copy(pkgFile, new File(to, pkgFile.getName()));

        // Each platform zip is resolved next to the stored .pkg file in pkgs/<name>/<version>.
        pkg.each(pkgFile, platforms, new Platform.Each() {
            public void onPlatform(Platform platform, String platformFile) {
                File platformZip = new File(pkgFile.getParentFile(), platformFile);

                FileUtil.copy(platformZip, new File(to, platformFile));
            }
        });
    }

    @Override
    public void extractPackage(Model.Package pkg, File to, String platform) {
        syncPackage(pkg, platform);

        File pkgFile = getPkgFile(pkg);

        if (pkgFile == null)
            new ExNotFound("Package not found: {0}/{1}", pkg.getName(), pkg.getVersion()).raise();

        Certificate cert = getSigningCertificate();
        pkg.extract(pkgFile, to, cert, platform, getActivationKeys(pkg.getName(), cert.getId()));
    }

    /**
     * Extracts the package with the files of this machine's platform (cmd.platform).
     */
    public void extractPackage(Model.Package pkg, File to) {
        // cmd.platform is read from _config as built by loadConfig.
        extractPackage(pkg, to, _config.get(CONFIG_PLATFORM, String.class));
    }

    @Override
    public ActivationKeyStore getActivationKeys(String pkgName, String userId) {
        return new ActivationKeyStore();
    }

    @Override
    public Certificate getCertificate() {
        // This is built lazily from the signing certificate's data and cached, so later calls
        // return the same object.
        if (_publicCert == null)
            _publicCert = new Certificate(_signingCert.getData());

        return _publicCert;
    }

    @Override
    public Model.Catalog getCatalog() {
        // The result is a new Catalog object. The local entries are merged first and then each
        // remote's, and returning true keeps the iteration going over every remote.
        final Model.Catalog cat = new Model.Catalog();

        cat.merge(_catalog);

        _remoteMgr.each(new RepositoryRemoteManager.EachRemote() {
            public boolean onRemote(RemoteRepository remote) {
                cat.merge(remote.getCatalog());
                return true;
            }
        });

        return cat;
    }

    @Override
    public Model.Catalog getCatalog(final String packageName) {
        // This does the same as getCatalog(), but limited to one package series, locally and on
        // each remote.
        final Model.Catalog cat = new Model.Catalog();

        cat.merge(_catalog.getPackageCatalog(packageName));

        _remoteMgr.each(new RepositoryRemoteManager.EachRemote() {
            public boolean onRemote(RemoteRepository remote) {
                cat.merge(remote.getCatalog(packageName));
                return true;
            }
        });

        return cat;
    }

    @Override
    public Model.Package getPackage(final VersionedName packageName) {
        // A one-element array lets the anonymous callback write the result. The local catalog
        // wins. Otherwise remotes are asked in turn, and the callback returns false to stop at the
        // first one that returns a package. The result is null when no source has that name and
        // version.
        final Model.Package[] pkgHolder = new Model.Package[1];

        pkgHolder[0] = _catalog.getPackage(packageName);

        if (pkgHolder[0] == null) {
            _remoteMgr.each(new RepositoryRemoteManager.EachRemote() {
                public boolean onRemote(RemoteRepository remote) {
                    pkgHolder[0] = remote.getPackage(packageName);
                    return pkgHolder[0] == null;
                }
            });
        }

        return pkgHolder[0];
    }

    @Override
    public Model.Package getPackage(String packageName) {
        return getPackage(VersionedName.parse(packageName));
    }

    @Override
    public Model.Package addPackage(File pkgFile) {
        Model.Package pkg = verifyPackage(pkgFile);

        if (pkg == null)
            new ExFile("Invalid package file: {0}", pkgFile).raise();

        Map<String, String> args = new HashMap<String, String>();

        args.put("args.pkg.file", PathUtil.getCanonicalPath(pkgFile));

        if (pkg.isAutoSignable()) {
            boolean isCreator = pkg.getSignatures().isEmpty();

            args.put("args.creator", isCreator ? "true" : "false");

            // clear(args) drops any values these keys kept from an earlier call before apply sets
            // them. args.creator is removed afterwards so the later targets do not see it.
            _pluginMgr.clear(args).apply(args).execute("-before-package-sign");

            args.remove("args.creator");
            _pluginMgr.clear("args.creator");

            if (pkg.getSignatures().isEmpty()) {
                _logger.info("Signing new package {}", pkgFile);

                // seal returns the package object used from here on, so the signature below is
                // applied to the sealed one.
                pkg = pkg.seal(pkgFile, _signingCert, getCertificateStore());
            } else
                _logger.info("Auto-signing package {}", pkgFile);

            pkg.signWith(pkgFile, _signingCert);
        } else if (pkg.getSignatures().isEmpty()) {
            if (isAnonymous()) {
                _logger.error("The local repository was auto-generated and has no owner name");
                _logger.error("The repository must be explicitly initialized to add unsigned packages");
            } else {
                _logger.error("The local repository owner is \"{}\" but the package creator is \"{}\"",
                        _signingCert.getName(), pkg.getCreator());
                _logger.error("The repository owner must match the packge creator to add unsigned packages");
            }

            throw new ExFile("Cannot add unsigned package {0} created by \"{1}\" to repository", pkgFile,
                    pkg.getCreator()).raise();
        }

        String pkgName = pkg.getName();
        Version ver = pkg.getVersion();

        args.put("args.pkg.name", pkgName);
        args.put("args.pkg.version", ver.toString());

        // The before-add target sees the package file, name and version.
        _pluginMgr.apply(args).execute("-before-package-add");

        // The destination is pkgs/<name>/<version>. getContainedFile rejects a name or version
        // containing segments such as .. that would resolve outside pkgs.
        File dir = getContainedFile(_packagesDir, new File(new File(_packagesDir, pkgName), ver.toString()));

        dir.mkdirs();

        // The copy is always named <name>.pkg, the single .pkg that getPkgFileFromDir expects in a
        // version folder.
        FileUtil.copy(pkgFile, getContainedFile(dir, new File(dir, pkgName + ".pkg")));

        // Platform zips are looked up beside the source .pkg. A missing zip is only logged at
        // debug level, so a stored package can lack some of its platforms.
        if (pkg.getPlatforms() != null) {
            for (String platform : pkg.getPlatforms().keySet()) {
                String platformZipName = pkg.getPlatformZipName(platform);
                File platformFile = new File(pkgFile.getParentFile(), platformZipName);

                if (platformFile.exists())
                    FileUtil.copy(platformFile, getContainedFile(dir, new File(dir, platformZipName)));
                else
                    _logger.debug("Platform zip not found: {}", platformZipName);
            }
        }

        // package.json caches the metadata so catalogLoad can read it without opening the .pkg.
        pkg.save(new File(dir, "package.json"));

        // The in-memory catalog is updated first, because both the series catalog.json and the
        // master catalog.json are written from it.
        _catalog.add(pkg);

        catalogFlush(pkgName, true);

        _pluginMgr.execute("-after-package-add").clear(args);

        return pkg;
    }

    @Override
    public boolean deletePackage(Model.Package pkg) {
        String pkgName = pkg.getName();
        Version pkgVer = pkg.getVersion();
        Map<String, String> args = new HashMap<String, String>();

        args.put("args.pkg.name", pkgName);
        args.put("args.pkg.version", pkgVer.toString());

        _pluginMgr.clear(args).apply(args).execute("-before-package-remove");

        Model.Package old = _catalog.removePackage(pkgName, pkgVer);
        if (old == null) {
            _logger.warn("No such package version: {}/{}", pkgName, pkgVer);
            return false;
        }

        File dir = getContainedFile(_packagesDir, new File(_packagesDir, pkgName));

        if (_catalog.getPackageSeriesSize(pkgName) == 0) {
            _logger.info("Removing last version of package {}", pkgName);

            catalogFlushMaster();
        } else {
            _logger.info("Removing version {} of package {}", pkgVer, pkgName);

            dir = getContainedFile(_packagesDir, new File(dir, pkgVer.toString()));

            catalogFlush(pkgName, true);
        }

        FileUtil.delete(dir);

        _pluginMgr.execute("-after-package-remove").clear(args);

        return true;
    }

    @Override
    public Model.Catalog getLocalCatalog() {
        return _catalog;
    }

    @Override
    public Model.Catalog getLocalCatalog(String packageName) {
        return _catalog.getPackageCatalog(packageName);
    }

    @Override
    public RepositoryRemoteManager getRemoteManager() {
        if (_remoteMgr == null) {
            // TODO: error?
        }

        return _remoteMgr;
    }

    @Override
    public RepositorySecurityManager getSecurityManager() {
        return null;
    }

    @Override
    public boolean isAnonymous() {
        if (_signingCert == null)
            return true;

        return _signingCert.getName().equals(ANONYMOUS);
    }

    @Override
    public void signPackage(Model.Package pkg) {
        File pkgFile = getPkgFile(pkg);
        if (pkgFile == null) {
            new ExNotFound("Package not found: {0}/{1}", pkg.getName(), pkg.getVersion()).raise();
        }

        pkg.signWith(pkgFile, _signingCert);
    }

    @Override
    public boolean syncPackage(Model.Package pkg, String platforms) {
        File pkgFile = getPkgFile(pkg);
        if (pkgFile != null) {
            _logger.info("Package is already local: {}/{}", pkg.getName(), pkg.getVersion());
            return true;
        }

        RemoteRepository remote = _remoteMgr.findRemote(pkg);
        if (remote == null) {
            _logger.warn("Package not found: {}/{}", pkg.getName(), pkg.getVersion());
            return false;
        }

        File tempDir = new File(_packagesDir, "$temp$");

        tempDir.mkdirs();

        remote.exportPackage(pkg, tempDir, platforms);

        try {
            addPackage(new File(tempDir, pkg.getName() + ".pkg"));
        } finally {
            FileUtil.delete(tempDir);
        }

        return true;
    }

    /**
     * Syncs the package with all of its platforms.
     */
    @Override
    public boolean syncPackage(Model.Package pkg) {
        return syncPackage(pkg, ALL_PLATFORMS);
    }

    @Override
    public boolean syncPackageForced(Model.Package pkg) {
        return syncPackageForced(pkg, ALL_PLATFORMS);
    }

    @Override
    public boolean syncPackageForced(Model.Package pkg, String platforms) {
        RemoteRepository remote = _remoteMgr.findRemote(pkg);
        if (remote == null) {
            _logger.warn("Aborting - no remotes provide {}/{}", pkg.getName(), pkg.getVersion());
            return false;
        }

        deletePackage(pkg);

        return syncPackage(pkg, platforms);
    }

    @Override
    public Model.Package verifyPackage(File pkgFile) {
        if (pkgFile == null)
            new ExArg("Null package file").raise();

        Model.Package pkg = Model.Package.load(pkgFile);
        String pkgCreator = pkg.getCreator();
        String pkgName = pkg.getName();

        // checkSignatures yields one entry per signature. The primary entry must be exactly TRUE,
        // while a secondary entry is fatal only when it is FALSE, so any other value, null
        // included, lets that secondary pass.
        Boolean[] signatureChecks = pkg.checkSignatures(pkgFile, _certStore);
        int count = 0;
        boolean trusted = false;

        for (Signature sig : pkg.getSignatures()) {
            // count ends equal to the number of signatures, which the auto-sign rule below uses to
            // tell unsigned packages apart.
            int index = count++;

            CertCheck check;

            if (index == 0) {
                if (signatureChecks[0] != Boolean.TRUE) {
                    _logger.warn("Invalid primary package signature: {} ({})", pkgName, pkgFile);
                    new ExFile("Invalid primary package signature: {0} ({1})", pkgName, pkgFile).raise();
                }

                Certificate cert = pkg.getCertificate();

                check = checkCertificate(cert, CertRole.PRIMARY);

                if (check == CertCheck.FAILED) {
                    new ExFile("Invalid package certificate: {0} ({1})", pkgName, pkgFile).raise();
                }
            } else {
                // Secondary signers are looked up in the repository's own certificate store by
                // signature id, not taken from the package.
                Certificate cert = _certStore.getById(sig.getId());

                if (cert == null) {
                    // TODO - If this sig is trusted by our policy, then we need to abort

                    continue;
                }

                // If the cert for this sig is suspect, then skip it

                check = checkCertificate(cert, CertRole.SECONDARY);

                if (check == CertCheck.FAILED) {
                    continue;
                }

                // The cert checks okay, but is the signature signed ok?

                if (signatureChecks[index] == Boolean.FALSE) {
                    // This signature is invalid - we need to abort processing

                    _logger.warn("Invalid secondary package signature by {}: {} ({})", cert.getName(), pkgName,
                            pkgFile);
                    new ExFile("Invalid secondary package signature by {0}: {1} ({2})", cert.getName(), pkgName,
                            pkgFile).raise();
                }

                if (check == CertCheck.EXPIRED) {
                    // An expired cert still has its signature checked for tampering,
                    // but it is not used for _autoSignRegex:

                    continue;
                }
            }

            // A trusted signature allows the package to be auto-signed below

            if (check == CertCheck.TRUSTED) {
                trusted = true;
            }
        }

        // An anonymous repository never marks packages auto-signable. Example: with owner alice, a
        // signed package created by carol needs at least one TRUSTED signature and a creator
        // matching _autoSignRegex.
        if (!isAnonymous()) {
            if (count == 0) {
                if (_signingCert.getName().equals(pkgCreator)) {
                    pkg.setAutoSignable(true);
                }
            } else {
                if (trusted && _autoSignRegex != null && _autoSignRegex.matcher(pkgCreator).matches()) {
                    pkg.setAutoSignable(true);
                }
            }
        }

        return pkg;
    }

    @Override
    public void verifyPackage(Model.Package pkg) {
        File pkgFile = getPkgFile(pkg);

        if (pkgFile == null) {
            _logger.info("Package is not local: {}/{}", pkg.getName(), pkg.getVersion());
            new ExNotFound("Package is not local: {0}/{1}", pkg.getName(), pkg.getVersion()).raise();
        }

        verifyPackage(pkgFile);
    }

    @Override
    public Model.Package verifySignedPackage(File pkgFile) {
        Model.Package pkg = verifyPackage(pkgFile);

        if (pkg.getSignatures().isEmpty()) {
            throw new ExFile("Package has no signature: {0}", pkgFile).raise();
        }

        return pkg;
    }

    @Override
    public void verifySignedPackage(Model.Package pkg) {
        if (pkg.getSignatures().isEmpty()) {
            throw new ExFile("Package has no signature: {0}", pkg.getCanonicalName()).raise();
        }

        File pkgFile = getPkgFile(pkg);

        if (pkgFile == null) {
            _logger.info("Package is not local: {}/{}", pkg.getName(), pkg.getVersion());
            new ExNotFound("Package is not local: {0}/{1}", pkg.getName(), pkg.getVersion()).raise();
        }

        verifySignedPackage(pkgFile);
    }

    /**
     * Flush the catalog for the named package
     * 
     * @param pkgName
     * @param includeMaster
     *            Set to true to also flush the master catalog
     */
    private void catalogFlush(String pkgName, boolean includeMaster) {
        Model.Catalog catalog = _catalog.getPackageCatalog(pkgName);

        // Each series catalog sits in pkgs/<name>, beside that package's version folders.
        catalog.save(new File(new File(_packagesDir, pkgName), "catalog.json"));

        if (includeMaster) {
            catalogFlushMaster();
        }
    }

    /**
     * Flush all the series
     */
    private void catalogFlush() {
        // Series catalogs are written with includeMaster set to false, so the master file is
        // written once, after all of them.
        _catalog.each(new Model.Catalog.EachSeries() {
            public void onSeries(String packageName) {
                catalogFlush(packageName, false);
            }
        });

        catalogFlushMaster();
    }

    /**
     * Flush _catalog, which maps the "master" catalog
     */
    private void catalogFlushMaster() {
        // The master catalog is written from all of _catalog to pkgs/catalog.json.
        _catalog.save(new File(_packagesDir, "catalog.json"));
    }

    /**
     * Load the catalog from all package folders
     */
    private void catalogLoad() {
        // listFiles serves only as a folder walk: both filters return false and all work happens
        // inside them. Only pkgs/<name>/<version> folders holding one .pkg are loaded.
        // package.json is preferred, and it is written from the .pkg when missing. A package whose
        // name or version differs from its folders is logged and left out. Example:
        // pkgs/foo/1.2/foo.pkg declaring version 1.3 never reaches the catalog.
        _packagesDir.listFiles(new FileFilter() {
            public boolean accept(File pkgDir) {
                if (!pkgDir.isDirectory())
                    return false;

                final String pkgName = pkgDir.getName();

                pkgDir.listFiles(new FileFilter() {
                    public boolean accept(File pkgVerDir) {
                        if (!pkgVerDir.isDirectory())
                            return false;

                        // getPkgFileFromDir returns null for the keys folder, so activation keys
                        // are never read as a version.
                        File pkgFile = getPkgFileFromDir(pkgVerDir);

                        if (pkgFile == null)
                            return false;

                        File pkgJsonFile = new File(pkgVerDir, "package.json");
                        Model.Package pkg;

                        if (pkgJsonFile.exists())
                            pkg = Model.Package.load(pkgJsonFile);
                        else {
                            pkg = Model.Package.load(pkgFile);

                            pkg.save(pkgJsonFile);
                        }

                        if (!pkg.getName().equals(pkgName))
                            _logger.warn("Folder has wrongly named .pkg file: {}", pkgVerDir);
                        else if (!pkg.getVersion().toString().equals(pkgVerDir.getName()))
                            _logger.warn("Folder has wrong version .pkg file: {}", pkgVerDir);
                        else
                            _catalog.add(pkg);

                        return false; // no files to add
                    }
                });

                return false; // no folders to add, we handled them all.
            }
        });

        // Now we need to flush out our primary catalog...

        catalogFlush();
    }

    /**
     * Get the file name to store the activation keys for the given user
     */
    private File getActivationKeysFile(String packageName, String userId) {
        File dir = new File(new File(_packagesDir, packageName), KEYS_DIR);

        dir.mkdirs();

        return new File(dir, userId + ".json");
    }

    /**
     * Get the single .pkg file in the given folder - this assumes that the dir is in layout ensured by addPackage
     */
    private File getPkgFileFromDir(File dir) {
        // keys is a reserved subfolder of each package series, never a version.
        if (KEYS_DIR.equals(dir.getName()))
            return null;

        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".pkg");
            }
        });

        // A folder with no .pkg file, or with several, is logged and yields null, which callers
        // treat as not local.
        if (files.length != 1) {
            _logger.warn("Folder should have exactly one .pkg file: {}", dir);
            return null;
        }

        return files[0];
    }

    /**
     * Name and version map to pkgs/<name>/<version>, which must stay inside pkgs. The result is
     * null when that folder is absent or does not hold exactly one .pkg.
     */
    private File getPkgFile(Model.Package pkg) {
        File dir = getContainedFile(_packagesDir,
                new File(new File(_packagesDir, pkg.getName()), pkg.getVersion().toString()));

        if (dir.exists())
            return getPkgFileFromDir(dir);

        return null;
    }

    /**
     * Returns the given file after ensuring that it resolves to a location below the given folder
     */
    private File getContainedFile(File baseDir, File file) {
        // Both paths are canonicalized so .. segments are resolved before comparing. The trailing
        // separator stops a sibling such as pkgs2 from passing as inside pkgs. Example: base
        // /r/pkgs and file /r/pkgs/../x give /r/x, which fails the /r/pkgs/ prefix test. A path
        // equal to the base itself also fails.
        String base = PathUtil.getCanonicalPath(baseDir);
        String path = PathUtil.getCanonicalPath(file);

        if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
            throw new ExFile("Path is outside of folder {0}: {1}", baseDir, file).raise();

        return file;
    }

    private File getRemotesDir() {
        return new File(_configDir, REMOTES_DIR);
    }

    /**
     * PRIMARY is the certificate carried with signature 0. SECONDARY is a store certificate behind
     * any later signature.
     */
    private enum CertRole {
        PRIMARY, // the primary certificate/signature for the package
        SECONDARY, // a secondary certifcate/signature for the package
    }

    /**
     * FAILED overrides every other outcome, EXPIRED blocks promotion, and only ACCEPTABLE can be
     * promoted to TRUSTED.
     */
    private enum CertCheck {
        EXPIRED, FAILED, ACCEPTABLE, TRUSTED,
    }

    /**
     * The result starts as ACCEPTABLE and becomes EXPIRED for an expired certificate. cert.check
     * then walks the certificate's own signatures, and an invalid signature or an unsigned
     * certificate makes the result FAILED. For a PRIMARY certificate, a valid signature after
     * index 0 by a signer whose name matches repo.local.autosign.trust raises ACCEPTABLE to
     * TRUSTED. For a SECONDARY certificate, its own name matching that pattern does the same.
     * Example: an unexpired primary certificate with valid signatures 0 and 1, signature 1 by a
     * trusted name, yields TRUSTED.
     */
    private CertCheck checkCertificate(final Certificate cert, final CertRole role) {
        _logger.debug("Checking certificate {} (id={})", cert.getName(), cert.getId());

        // A single-element array lets the anonymous Check callbacks update the result.
        final CertCheck[] check = new CertCheck[] { CertCheck.ACCEPTABLE };

        if (cert.isExpired()) {
            // An expired cert is still checked so that tampering is detected,
            // but it is not treated as trusted

            _logger.debug("Certificate is expired");

            check[0] = CertCheck.EXPIRED;
        }

        cert.check(_certStore, new Certificate.Check() {
            public void invalid(int index, Signature sig, Certificate signer) {
                _logger.warn("Signature {} by {} has failed for {} (id={})", index, sig.getName(), cert.getName(),
                        cert.getId());

                check[0] = CertCheck.FAILED;
            }

            public void notSigned() {
                _logger.warn("Certificate {} is not signed (id={})", cert.getName(), cert.getId());

                check[0] = CertCheck.FAILED;
            }

            public void skipped(int index, Signature sig) {
                _logger.debug("Cannot check signature {} by {}", index, sig.getName());
            }

            public void valid(int index, Signature sig, Certificate signer) {
                _logger.trace("Signature {} by {} is valid", index, sig.getName());

                if (role == CertRole.PRIMARY && index > 0) {
                    // If this signer is "approved", then just indicate we are valid:

                    if (_trustRegex.matcher(signer.getName()).matches()) {
                        _logger.debug("Package certificate has trusted signature by {}", signer.getName());

                        if (check[0] == CertCheck.ACCEPTABLE) {
                            check[0] = CertCheck.TRUSTED;
                        }
                    }
                }
            }

        });

        if (role == CertRole.SECONDARY) {
            // When the role is SECONDARY, we want to auto-sign if our trust rules are met:

            // If the person who signed this package is "approved", then this is auto-signable:

            if (_trustRegex.matcher(cert.getName()).matches()) {
                _logger.debug("Package has trusted signature by {}", cert.getName());

                if (check[0] == CertCheck.ACCEPTABLE) {
                    check[0] = CertCheck.TRUSTED;
                }
            }
        }

        return check[0];
    }

    /**
     * path is the comma-separated folder list from repo.local.cert.store. Errors opening the first
     * folder propagate. Later folders are created if missing and skipped with a warning when they
     * still do not exist or cannot be read. One usable folder yields its file store directly.
     * Example: a,b,c yields a CertificateMultiStore holding a, b and c in that order.
     */
    private Certificate.Store loadCertificateStore(String path) {
        Certificate.Store store = null;
        CertificateMultiStore multiStore = null;
        String[] folders = path.split(",");

        for (String folder : folders) {
            File dir = PathUtil.getCanonicalFile(folder);
            CertificateFileStore fileStore;

            if (store == null) {
                // The first dir must exist:

                fileStore = new CertificateFileStore(dir, CertificateFileStore.Mode.DIR);
            } else {
                dir.mkdirs();

                // Other dirs must exist:

                if (!dir.exists()) {
                    _logger.warn("Certificate folder does not exist: {}", dir);
                    continue;
                }

                // And must read okay:

                try {
                    fileStore = new CertificateFileStore(dir, CertificateFileStore.Mode.DIR);
                } catch (Exception ex) {
                    _logger.warn("Could not read certificate folder: {} ({})", dir, ex.getMessage());
                    _logger.debug("Could not read certificate folder", ex);
                    continue;
                }
            }

            if (store == null)
                store = fileStore;
            else {
                if (multiStore == null) {
                    multiStore = new CertificateMultiStore();

                    multiStore.add(store);

                    store = multiStore;
                }

                multiStore.add(fileStore);
            }
        }

        return store;
    }

    /**
     * _config is rebuilt from _baseConfig, then sencha.cfg, then cmd.dir and repo.dir. Property
     * references are evaluated only after that, so values in sencha.cfg can refer to those two.
     * The derived state is then reset in turn: autosign patterns, a new remote manager, the
     * certificate store, the signing certificate, and finally the plugins.
     */
    private void loadConfig(File senchaCfg) {
        _config.clear();

        _config.setNewProperties(_baseConfig);
        _config.loadNewProperties(senchaCfg);
        _config.set("cmd.dir", Locator.getBaseDir());
        _config.set("repo.dir", _baseDir.toString());
        _config.evaluatePropertyReferences();

        String str = _config.get(CONFIG_AUTOSIGN_MATCH, String.class);

        // Wildcards from the configuration become regular expressions. Since they are used with
        // matches(), a pattern must cover the whole name.
        _autoSignRegex = RegexUtil.getInstance().get(RegexUtil.wildcardToRegex(str));

        _remoteMgr = new RepositoryRemoteManagerImpl(getRemotesDir());

        str = _config.get(CONFIG_AUTOSIGN_TRUST, String.class);

        _trustRegex = RegexUtil.getInstance().get(RegexUtil.wildcardToRegex(str));

        str = _config.get(CONFIG_CERT_STORE, String.class);

        _certStore = loadCertificateStore(str);

        str = _config.get(CONFIG_USERNAME, String.class);

        // When the store has certificates of the configured user name, the repository's own one
        // (cert.json) is the signing certificate, and its private key comes from private-key.json;
        // others of that name (synced or old) are only trusted. If none is found, _signingCert is
        // null, which isAnonymous treats as anonymous.
        Collection<Certificate> certs = _certStore.getByName(str);

        if (certs == null || certs.isEmpty()) {
            _signingCert = null;
        } else {
            _signingCert = _certStore.getById(Certificate.load(new File(_packagesDir, CERT_FILE)).getId());

            File privateKeyFile = new File(_configDir, CERT_PRIVKEY_FILE);

            _signingCert.loadPrivateKey(privateKeyFile, null);
        }

        // Load the repository plugin file

        _pluginMgr.setConfiguration(_config);
        // Plugins load only after setConfiguration, so they see the fully evaluated properties.
        _pluginMgr.load(new File(_configDir, PLUGIN_FILE));
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private static final String ANONYMOUS = "anonymous";
    /**
     * This selects every platform wherever a platforms string is passed.
     */
    private static final String ALL_PLATFORMS = "*";
    private static final String CONFIG_PLATFORM = "cmd.platform";
    private static final String CERT_FILE = "cert.json";
    private static final String CERT_PRIVKEY_FILE = "private-key.json";
    private static final String CODEGEN_FILE = "codegen.json";
    private static final String PLUGIN_FILE = "plugin.xml";
    /**
     * <base>/.sencha/repo holds sencha.cfg, private-key.json, plugin.xml and remotes, and
     * <base>/pkgs holds cert.json, catalog.json and the package folders.
     */
    private static final String PKGS_DIR = "pkgs";
    private static final String REPO_DIR = "repo";
    private static final String KEYS_DIR = "keys";
    private static final String REMOTES_DIR = "remotes";
    private static final String SENCHA_DIR = ".sencha";
    private static final String SENCHA_CFG = "sencha.cfg";
    /**
     * These keys are read by loadConfig after property references are evaluated.
     */
    private static final String CONFIG_AUTOSIGN_MATCH = "repo.local.autosign.match";
    private static final String CONFIG_AUTOSIGN_TRUST = "repo.local.autosign.trust";
    private static final String CONFIG_CERT_STORE = "repo.local.cert.store";
    private static final String CONFIG_USERNAME = "repo.local.username";

    /**
     * _catalog holds only local packages. getCatalog merges remote entries into new Catalog
     * objects instead.
     */
    private final Model.Catalog _catalog = new Model.Catalog();
    private final Configuration _baseConfig = new Configuration();
    private final File _baseDir;
    private final Configuration _config = new Configuration();
    private final PluginManager _pluginMgr = new PluginManager();
    private final File _configDir;
    private final File _packagesDir;
    private final File _senchaDir;
    /**
     * _remoteMgr is replaced on every loadConfig, as well as in the constructor for an
     * uninitialized repository.
     */
    private RepositoryRemoteManagerImpl _remoteMgr;
    private Pattern _autoSignRegex;
    private Pattern _trustRegex;
    private Certificate _publicCert;
    /**
     * This stays null until loadConfig finds a certificate in the store for the configured user
     * name.
     */
    private Certificate _signingCert;
    private Certificate.Store _certStore;
}
