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
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Command to extract package contents from a local repo.
 */
@Doc("Extracts the contents of a package to an output folder")
public class ExtractCommand extends PackageCommands.BaseCommand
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
     * Returns the directory to which output will be written.
     */
    public File getOutdir ()
    {
        return _outDir;
    }

    /**
     * Sets the directory to which output will be written.
     */
    @Doc("The output folder for the extracted package contents")
    public void setOutdir (File outDir)
    {
        _outDir = outDir;
    }

    /**
     * Returns {@code true} if transitive dependencies should also be
     * extracted.
     */
    public boolean getRecurse()
    {
        return _recurse;
    }

    /**
     * Sets whether transitive dependencies should also be extracted.
     */
    @Doc("Also get all required packages recursively")
    public void setRecurse (boolean recurse)
    {
        _recurse = recurse;
    }

    /**
     * Sets the directory to which output will be written.
     */
    @Doc("The output folder for the extracted package folder")
    public void setTodir (File outDir)
    {
        _toDir = outDir;
    }

    /**
     * Executes the command.
     * @param names the names of the packages or repositories to extract.
     */
    public void execute (@Doc("The names/versions of the packages to extract") @Alias("packages")
                             String...names)
    {
        LocalRepository repo = getRepo();
        Catalog catalog = repo.getCatalog();
        List<Package> pkgs = getPackages(catalog, names);

        // getPackages skips names it cannot match and only warns, so this error fires only when no
        // name matched at all. A partial match goes on with the packages that were found.
        if (pkgs.isEmpty()) {
            new ExArg("No packages found: \"{0}\"",
                StringUtil.join(names, " ")).raise();
        }

        // There are two modes. With outdir, a single package is extracted straight into that
        // folder. With todir, each package goes into its own subfolder named after the package.
        // Exactly one of the two must be set.
        if (_toDir == null) {
            if (_outDir == null) {
                new ExArg("Must specify either outdir or todir property").raise();
            }
            // Recursion can yield several packages, and outdir has no per-package subfolder to
            // keep them apart.
            if (_recurse) {
                new ExArg("Cannot apply recursively using outdir (use todir instead)").raise();
            }
            if (pkgs.size() != 1) {
                new ExArg("Name is not a single package: \"{0}\"",
                    StringUtil.join(names, " ")).raise();
            }

            extract(repo, pkgs.get(0), _outDir.getAbsoluteFile());
        } else {
            if (_outDir != null) {
                new ExArg("Cannot specify both outdir and todir properties").raise();
            }

            // The resolved transitive set replaces the named list, so dependencies are extracted
            // alongside the requested packages.
            if (_recurse) {
                PackageResolver resolver = new PackageResolver(catalog);
                resolver.add(pkgs);
                resolver.applyTransitivity();
                pkgs = resolver.getPackages();
            }

            Set<String> already = new HashSet<String>();
            File todir = _toDir.getAbsoluteFile();

            for (Package pkg : pkgs) {
                String pkgName = pkg.getName();

                // Set.add returns false for a name already seen. Two versions of one package would
                // share the folder todir/name, so a second version raises an error.
                if (!already.add(pkgName)) {
                    new ExArg("Can only extract one version of \"{}\"", pkgName).raise();
                }

                extract(repo, pkg, new File(todir, pkgName));
            }
        }
    }

    private void extract (LocalRepository repo, Package pkg, File todir)
    {
        // The local copy is deleted only when some remote has the package. A package that exists
        // only locally is kept, and extraction goes on with a warning.
        if (_force) {
            RepositoryRemoteManager remoteMgr = repo.getRemoteManager();

            if (remoteMgr.findRemote(pkg) != null) {
                _logger.info("Removing local copy of package");
                repo.deletePackage(pkg);
            } else {
                _logger.warn("Only copy of package is local - cannot force");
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

    private File _outDir;

    private File _toDir;

    private boolean _recurse;
}
