package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.exceptions.ExArg;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model.Catalog;
import com.sencha.tools.pkg.Model.Package;
import com.sencha.tools.pkg.PackageResolver;
import com.sencha.tools.pkg.RepositoryRemoteManager;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Command to install Sencha Cmd extension packages.
 */
@Doc("Installs a Sencha Cmd extension package")
public class InstallCommand extends PackageCommands.BaseCommand
{
    /**
     * Returns {@code true} if the extraction directory should be cleared
     * before output.
     */
    public boolean getClean ()
    {
        return _clean;
    }

    /**
     * Set whether the extraction folder should be cleared before output.
     */
    @Doc("Delete any files in the output folder before extracting")
    public void setClean (boolean clean)
    {
        _clean = clean;
    }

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
    @Doc("Ignore local copy and fetch from remote repository")
    public void setForce (boolean force)
    {
        _force = force;
    }

    /**
     * Executes the command.
     * @param names the names and optional versions of the packages to install.
     */
    public void execute (@Doc("The names/versions of the packages to install") String...names)
    {
        LocalRepository repo = getRepo();
        Catalog catalog = repo.getCatalog();
        List<Package> pkgs = getPackages(catalog, names);

        // Unlike extract, install requires every name to match. One unmatched name makes the
        // counts differ and aborts before anything is written.
        if (pkgs.size() != names.length) {
            new ExArg("Not all packages found: \"{0}\"",
                StringUtil.join(names, " ")).raise();
        }

        PackageResolver resolver = new PackageResolver(catalog);

        resolver.add(pkgs);
        // Requirements are always resolved, because install has no recurse option.
        resolver.applyTransitivity();

        pkgs = resolver.getPackages();

        Set<String> already = new HashSet<String>();
        // Each package is placed in a subfolder of the user's extensions folder (which lasts
        // between runs) named after the package.
        File todir = Locator.getUserDir("extensions");

        for (Package pkg : pkgs) {
            String pkgName = pkg.getName();

            // Only one version per package name is allowed, because versions would collide in the
            // same extensions subfolder.
            if (!already.add(pkgName)) {
                new ExArg("Can only extract one version of \"{}\"", pkgName).raise();
            }

            extract(repo, pkg, new File(todir, pkgName));
        }
    }

    private void extract (LocalRepository repo, Package pkg, File todir)
    {
        // The local copy is deleted only when a remote has the package. A local-only package is
        // kept and installed from that copy.
        if (_force) {
            RepositoryRemoteManager remoteMgr = repo.getRemoteManager();

            if (remoteMgr.findRemote(pkg) != null) {
                _logger.info("Removing local copy of package");
                repo.deletePackage(pkg);
            } else {
                _logger.warn("Only copy of package is local - cannot force download");
            }
        }

        _logger.info("Extracting package {} to {}", pkg.getCanonicalName(), todir);

        // With clean set, an existing folder is deleted. A missing folder is created whether or
        // not clean is set.
        if (_clean && todir.exists()) {
            _logger.info("Cleaning output folder...");
            FileUtil.delete(todir);
        } else if (!todir.exists()) {
            _logger.info("Creating output folder...");
            todir.mkdirs();
        }

        repo.extractPackage(pkg, todir);
        _logger.info("Extracted package {} to {}", pkg.getCanonicalName(), todir);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private boolean _clean;

    private boolean _force;
}
