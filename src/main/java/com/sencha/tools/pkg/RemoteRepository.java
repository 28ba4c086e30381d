/*
 * Wraps a remote package repository reader with a local cache directory that holds its settings
 * file, catalog and certificate. A Type builds the underlying reader from configuration and writes
 * its address back. save merges the type, priority and address into the settings file, and the
 * single-argument constructor later reads that file back. The catalog and certificate come from
 * the cache while fresh; otherwise they are fetched lazily from the remote and cached, falling
 * back to any older cached copy when the fetch fails. Package lookups all go through the catalog.
 */
package com.sencha.tools.pkg;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.NamedObject;
import com.sencha.util.VersionedName;

import java.io.File;
import java.net.URL;

import org.slf4j.Logger;

/**
 * A Package Repository that manages a remote repository
 *
 */
public final class RemoteRepository extends NamedObject implements RepositoryReader {
    /**
     * Keys in the per-remote settings file, which is named by SENCHA_CFG_FILENAME and lives inside
     * the cache directory.
     */
    public static final String CFG_REPO_REMOTE_TYPE = "repo.remote.type";
    public static final String CFG_REPO_REMOTE_URL = "repo.remote.url";
    public static final String CFG_REPO_REMOTE_PRIORITY = "repo.remote.priority";
    public static final String SENCHA_CFG_FILENAME = "sencha.cfg";
    
    /**
     * Each constant builds a reader from configuration, reports its address and stores that
     * address back; create and save must use the same keys so that a saved remote can be rebuilt.
     */
    public enum Type {
        HTTP {
            @Override
            public RepositoryReader create(Configuration cfg) {
                // Requires repo.remote.url to be present in the configuration as a URL.
                return new HttpRepository(cfg.get(CFG_REPO_REMOTE_URL, URL.class));
            }
            
            @Override
            public String getAddress(RepositoryReader repo) {
                // The cast assumes repo was built by this constant's create.
                HttpRepository http = (HttpRepository)repo;
                return http.getServerUrl().toString();
            }
            
            @Override
            public void save(Configuration cfg, RepositoryReader repo) {
                HttpRepository http = (HttpRepository)repo;
                cfg.set(CFG_REPO_REMOTE_URL, http.getServerUrl());
            }
        };
        
        public abstract RepositoryReader create(Configuration cfg);
        public abstract String getAddress(RepositoryReader repo);
        public abstract void save(Configuration cfg, RepositoryReader repo);
        
        /**
         * Builds a configuration that both Type.get and create accept; for HTTP it holds the URL
         * and the type HTTP.
         */
        public Configuration makeConfig(URL url) {
            Configuration cfg = new Configuration();
            cfg.set(CFG_REPO_REMOTE_URL, url);
            cfg.set(CFG_REPO_REMOTE_TYPE, this);
            return cfg;
        }
        
        public static Type get(Configuration cfg) {
            Type type = cfg.get(CFG_REPO_REMOTE_TYPE, Type.class);
            if (type == null) {
                // no type configured: default to HTTP
                type = HTTP;
            }
            return type;
        }
    }
    
    @Override
    public void destroy() {
        // Deletes the whole cache directory, including sencha.cfg, so the remote is not found
        // again when RepositoryRemoteManagerImpl scans the parent directory.
        FileUtil.delete(_cacheDir);
    }
    
    public RemoteRepository(File cacheDir, Type type, Configuration cfg) {
        super(cacheDir.getName());
        
        _cacheDir = cacheDir;
        // Created before save() so that the settings file can be written.
        _cacheDir.mkdirs();
        _repo = type.create(cfg);
        _type = type;
        
        // Priority defaults to 0 when absent; RepositoryRemoteManagerImpl.findRemote prefers
        // higher values when several remotes list a package.
        if (cfg.has(CFG_REPO_REMOTE_PRIORITY)) {
            _priority = cfg.get(CFG_REPO_REMOTE_PRIORITY, Integer.TYPE);
        } else {
            _priority = 0;
        }
        
        // Writes the settings immediately, so a new remote persists even if nothing else is
        // called; _type, _repo and _priority must already be set because save reads them.
        save();
        
        File catFile = getCatalogCacheFile();
        
        // A cached catalog is reused only if it is under one day old, and a certificate only if
        // under 90 days; older files stay on disk and serve only as a fallback when a fetch fails.
        if (catFile.exists() && FileUtil.getAgeDays(catFile) < 1) {
            _catalog = Model.Catalog.load(catFile);
        }
        
        File certFile = getCertificateCacheFile();
        if (certFile.exists() && FileUtil.getAgeDays(certFile) < 90) {
            _cert = Certificate.load(certFile);
        }
    }
    
    public RemoteRepository(File cacheDir, Configuration cfg) {
        this(cacheDir, Type.get(cfg), cfg);
    }
    
    /**
     * Rebuilds a remote from the settings file that save wrote into its cache directory earlier.
     */
    public RemoteRepository(File cacheDir) {
        this(cacheDir, Configuration.read(new File(cacheDir, SENCHA_CFG_FILENAME)));
    }
    
    public String getRemoteAddress() {
        return _type.getAddress(_repo);
    }
    
    public File getCacheDir() {
        return _cacheDir;
    }
    
    public File getCatalogCacheFile() {
        return new File(_cacheDir, CATALOG_FILENAME);
    }
    
    public File getCertificateCacheFile() {
        return new File(_cacheDir, CERT_FILENAME);
    }
    
    public int getPriority() {
        return _priority;
    }
    
    public void setPriority(int pr) {
        _priority = pr;
        // The new priority is persisted at once by rewriting the settings file.
        save();
    }
    
    public Type getType() {
        return _type;
    }
    
    /** The repository that stores packages */
    public RepositoryReader getRepository() {
        return _repo;
    }
    
    /** Sync the repository */
    public void sync() {
        // With the cache files deleted, a failed fetch below has no fallback and raises instead of
        // reusing old data; the certificate is fetched later, on demand.
        getCatalogCacheFile().delete();
        getCertificateCacheFile().delete();
        _catalog = null;
        _cert = null;
        
        getCatalog();
    }
    
    public void save() {
        File configFile = new File(_cacheDir, SENCHA_CFG_FILENAME);
        Configuration cfg = new Configuration();
        // The existing file is loaded first, so entries other than type, priority and address are
        // kept.
        cfg.load(configFile);
        cfg.set(CFG_REPO_REMOTE_TYPE, _type);
        cfg.set(CFG_REPO_REMOTE_PRIORITY, _priority);
        _type.save(cfg, _repo);
        cfg.save(configFile);
    }
    
    @Override
    public void setName(String name) {
        // The name can be set only once; any later attempt raises ExState.
        if (getName() == null) {
            super.setName(name);
        } else {
            new ExState("Names of Remote instances cannot be changed").raise();
        }
    }
    
    @Override
    public void exportPackage(Model.Package pkg, File toDir, String platforms) {
        _repo.exportPackage(pkg, toDir, platforms);
    }
    
    @Override
    public void extractPackage(Model.Package pkg, File to, String platform) {
        _repo.extractPackage(pkg, to, platform);
    }
    
    @Override
    public ActivationKeyStore getActivationKeys(String pkgName, String userId) {
        // the remote does not have an activation key store
        return null;
    }
    
    @Override
    public Certificate getCertificate() {
        // Fetches from the remote first; if that fails, a cached file of any age is loaded and
        // returned without being saved again, and with no cached file the original exception is
        // raised.
        if (_cert == null) {
            File certFile = getCertificateCacheFile();
            
            try {
                _cert = _repo.getCertificate();
            } catch (Exception ex) {
                if (certFile.exists()) {
                    _logger.warn("Could not get a fresh copy of certificate from {}: {}", getName(), ex.getMessage());
                    return _cert = Certificate.load(certFile);
                }
                BasicException.raise(ex);
            }
            // Only a freshly fetched certificate reaches this line, so the cache always holds the
            // newest fetched copy.
            _cert.save(certFile);
        }
        return _cert;
    }
    
    @Override
    public Model.Catalog getCatalog() {
        // Same fetch-then-fallback order as getCertificate, but the save flag makes sure only a
        // freshly fetched catalog is written back to the cache.
        if (_catalog == null) {
            final String name = getName();
            File catFile = getCatalogCacheFile();
            boolean save = false;
            
            try {
                _catalog = _repo.getCatalog();
                save = true;
            } catch (Exception ex) {
                if (catFile.exists()) {
                    _logger.warn("Could not get a fresh copy of catalog from {}: {}", getName(), ex.getMessage());
                    _catalog = Model.Catalog.load(catFile);
                } else {
                    BasicException.raise(ex);
                }
            }
            // Every package, whether fetched or loaded from cache here, is stamped with this
            // remote's name so that RepositoryRemoteManagerImpl.findRemote can route it back to
            // this remote.
            _catalog.each(new Model.Catalog.EachPackage() {
                @Override
                public void onPackage(Model.Package pkg) {
                    pkg.setRemoteName(name);
                }
            });
            if (save) {
                _catalog.save(catFile);
            }
        }
        return _catalog;
    }
    
    @Override
    public Model.Catalog getCatalog(String packageName) {
        // These lookups may trigger a network fetch the first time the catalog is needed.
        Model.Catalog catalog = getCatalog();
        return catalog.getPackageCatalog(packageName);
    }
    
    @Override
    public Model.Package getPackage(String packageName) {
        Model.Catalog catalog = getCatalog();
        return catalog.getPackage(packageName);
    }
    
    @Override
    public Model.Package getPackage(VersionedName packageName) {
        Model.Catalog catalog = getCatalog();
        return catalog.getPackage(packageName);
    }
    
    //------------- Privates --------------
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    
    private final RepositoryReader   _repo;
    private final File      _cacheDir;
    private final Type      _type;
    
    /**
     * Null until loaded; sync resets both to null so the next getter call fetches again.
     */
    private Model.Catalog   _catalog;
    private Certificate     _cert;
    private int             _priority;
}
