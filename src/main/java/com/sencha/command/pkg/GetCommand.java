package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model.Catalog;
import com.sencha.tools.pkg.Model.Catalog.EachPackage;
import com.sencha.tools.pkg.Model.Package;
import com.sencha.tools.pkg.PackageResolver;
import com.sencha.tools.pkg.RepositoryRemoteManager;
import com.sencha.util.annotations.Alias;

import org.slf4j.Logger;

/**
 * Command to fetch packages from the remote repositories.
 */
@Doc("Get a package from a remote repository")
public class GetCommand extends PackageCommands.BaseCommand
{
    /**
     * Returns {@code true} if a fetch of a remote package should override
     * the local copy.
     */
    public boolean getForce ()
    {
        return _force;
    }

    /**
     * Set whether a fetch of a remote package should override the local copy.
     */
    @Doc("Ignore local copy and (re)fetch from remote repository")
    public void setForce (boolean force)
    {
        _force = force;
    }

    /**
     * Returns {@code true} if transitive dependencies should also be
     * fetched.
     */
    public boolean getRecurse()
    {
        return _recurse;
    }

    /**
     * Sets whether transitive dependencies should also be fetched.
     */
    @Doc("Also get all required packages recursively")
    public void setRecurse (boolean recurse)
    {
        _recurse = recurse;
    }

    /**
     * Executes the command.
     * @param names the names and optional versions of the packages to fetch.
     */
    public void execute (@Doc("One or more packages/versions to fetch locally") @Alias("packages")
                             final String...names)
    {
        LocalRepository repo = getRepo();
        Catalog catalog = repo.getCatalog();
        final PackageResolver resolver = new PackageResolver(catalog);

        // Names that match nothing are only warned about. If none match, the resolver stays empty
        // and nothing is fetched, without any error.
        each(catalog, names, new EachPackage() {
            @Override
            public void onPackage (Package pkg)
            {
                resolver.add(pkg);
            }
        });

        // Without recurse, only the packages named on the command line are fetched, not their
        // requirements.
        if (_recurse) {
            resolver.applyTransitivity();
        }

        for (Package pkg : resolver.getPackages()) {
            doGet(repo, pkg);
        }
    }

    private void doGet (LocalRepository repo, Package pkg)
    {
        _logger.info("Getting package {}/{}", pkg.getName(), pkg.getVersion());

        // The local copy is removed only when a remote holds the package, so a local-only package
        // is never deleted here.
        if (_force) {
            RepositoryRemoteManager remoteMgr = repo.getRemoteManager();

            if (remoteMgr.findRemote(pkg) != null) {
                _logger.info("Removing local copy of package");
                repo.deletePackage(pkg);
            } else {
                _logger.warn("Only copy of package is local - cannot force");
            }
        }

        // This runs in every case, including after a forced delete and after a refused force.
        repo.syncPackage(pkg);
        _logger.info("Got package {}/{}", pkg.getName(), pkg.getVersion());
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private boolean _force;

    private boolean _recurse;
}
