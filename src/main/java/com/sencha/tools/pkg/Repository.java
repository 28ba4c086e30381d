package com.sencha.tools.pkg;

import java.io.File;

public interface Repository extends RepositoryReader {

    /**
     * Adds the package in the given file and returns its model.
     */
    Model.Package addPackage(File pkgFile);

    boolean deletePackage(Model.Package pkg);

    /**
     * Get the catalog object that represents the packages that have been synced locally to this
     * repository.
     */
    Model.Catalog getLocalCatalog();

    /**
     * Get the catalog object that represents the package revisions that have been synced locally to
     * this repository for the given package. These packages do NOT include any packages pending
     * an upgrade.
     */
    Model.Catalog getLocalCatalog(String packageName);

    /**
     * Manager for the remote repositories attached to this repository.
     */
    RepositoryRemoteManager getRemoteManager();


    /**
     * Get the object that will manage security activation for this instance of a repository. Only
     * supported "offline" environments (see {@link #isAnonymous()}.
     * @return A security manager if supported or null.
     */
    RepositorySecurityManager getSecurityManager();


    /**
     * Determines if this instance of the repository is anonymous. Anonymous repositories do not
     * have any authentication or activation. They may be used to manage packages within an
     * air-gaped or otherwise "offline" environment.
     */
    boolean isAnonymous();

    /**
     * Sign the given package.
     */
    void signPackage(Model.Package pkg);

    /**
     * Sync the package to upgrade from the remote repository.
     */
    boolean syncPackage(Model.Package pkg);

    /**
     * Sync the package to upgrade from the remote repository even if the local copy of the package is
     * still valid.
     */
    boolean syncPackageForced(Model.Package pkg);

    /**
     * The sync forms above, for the given platforms only ("*" for all, else a comma list).
     */
    boolean syncPackage(Model.Package pkg, String platforms);

    boolean syncPackageForced(Model.Package pkg, String platforms);


    /**
     * The File overloads return the package model read from the file; the Model.Package overloads
     * check an existing model and return nothing.
     */
    Model.Package verifyPackage(File pkgFile);

    void verifyPackage(Model.Package pkg);

    /**
     * Signed variants of the checks above, in the same two forms.
     */
    Model.Package verifySignedPackage(File pkgFile);

    void verifySignedPackage(Model.Package pkg);
}
