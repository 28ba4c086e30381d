package com.sencha.tools.pkg;

import com.sencha.security.Certificate;
import com.sencha.tools.pkg.model.ActivationKeyStore;
import com.sencha.util.VersionedName;

import java.io.File;

/**
 * The read-only interface to a Package Repository
 *
 */
public interface RepositoryReader {
    /**
     * Names of the files kept in each remote's cache directory: catalog.json holds the cached
     * catalog and cert.json the cached certificate.
     */
    public static final String CATALOG_FILENAME = "catalog.json";
    public static final String CERT_FILENAME    = "cert.json";
    
    /** Exports package to the given directory */
    void exportPackage(Model.Package pkg, File toDir, String platforms);
    
    /** Extracts package into the given directory */
    void extractPackage(Model.Package pkg, File to, String platform);
    
    /** Gets the activation keys from the repository */
    ActivationKeyStore getActivationKeys(String pkgName, String userId);
    
    /** The lockers certificate */
    Certificate getCertificate();
    
    /** A top-level catalog containing all lockers */
    Model.Catalog getCatalog();
    
    /** A catalog extracted for a single package */
    Model.Catalog getCatalog(String packageName);
    
    /** Finds package for the given name (null if none) */
    Model.Package getPackage(String packageName);
    
    /** Finds package for the given versioned name (null if none) */
    Model.Package getPackage(VersionedName packageName);
}
