/*
 * Groups the package subcommands: the outer class hands out one new command object per subcommand,
 * and the nested base class gives each of them shared lookups. Those lookups reach the repository
 * through the enclosing Sencha parent and turn user-given package names into Model.Package lists.
 * Names that match nothing are logged as warnings and dropped rather than raising an error, so
 * callers may receive fewer packages than they asked for, or none.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.command.BaseSenchaCommands;
import com.sencha.command.Sencha;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.util.Pair;
import com.sencha.util.Version;
import com.sencha.util.VersionedName;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

@Doc("Manages local and remote packages")
public class PackageCommands extends BaseSenchaCommands {

    public static class BaseCommand extends BaseSenchaCommand {

        protected LocalRepository getRepo() {
            return getSencha().getRepo();
        }

        protected PackageCommands getPackageCommands() {
            return getParent(PackageCommands.class);
        }

        protected Sencha getSencha() {
            return getParent(Sencha.class);
        }

        /**
         * Runs the callback once per package matched by getPackages, in the order the names were
         * given; unmatched names are skipped with a warning, so the callback may run zero times.
         */
        protected void each(Model.Catalog catalog, String[] nameVersions, Model.Catalog.EachPackage each) {
            List<Model.Package> pkgs = getPackages(catalog, nameVersions);
            for (Model.Package pkg : pkgs) {
                each.onPackage(pkg);
            }
        }

        protected List<Model.Package> getPackages(Model.Catalog catalog, String... names) {

            List<Model.Package> pkgs = new ArrayList<Model.Package>();

            for (String name : names) {
                VersionedName verName = VersionedName.parse(name);
                Model.Package pkg = catalog.getPackage(verName);
                if (pkg == null) {
                    _logger.warn("No package found matching \"{}\"", name);
                } else {
                    pkgs.add(pkg);
                }
            }
            return pkgs;
        }

        /**
         * Splits at the first slash: "foo/1.2" gives ("foo", version 1.2) and "foo" gives ("foo",
         * null); everything after the first slash, later slashes included, becomes the version
         * text.
         */
        protected Pair<String, Version> splitNameVersion(String nameVer) {

            int slash = nameVer.indexOf('/');
            Version ver = slash < 0 ? null : new Version(nameVer.substring(slash + 1));
            return Pair.create(slash < 0 ? nameVer : nameVer.substring(0, slash), ver);
        }

        /**
         * The local versions of a package given as "name" (every version) or "name/version". When
         * none is found, only a warning is logged.
         */
        protected List<Model.Package> getLocalPackages(LocalRepository repo, String nameVer) {
            Pair<String, Version> split = splitNameVersion(nameVer);
            List<Model.Package> pkgs = new ArrayList<Model.Package>();

            for (Model.Package pkg : repo.getLocalCatalog().getPackageSeries(split.getLeft())) {
                // A null version keeps the whole series; otherwise only entries whose version
                // equals the parsed one are kept.
                if (split.getRight() == null || split.getRight().equals(pkg.getVersion())) {
                    pkgs.add(pkg);
                }
            }
            if (pkgs.isEmpty()) {
                _logger.warn("No local package found matching \"{}\"", nameVer);
            }
            return pkgs;
        }
    }

    public AddCommand createAdd() {
        return new AddCommand();
    }

    public BuildCommand createBuild() {
        return new BuildCommand();
    }

    public ExtractCommand createExtract() {
        return new ExtractCommand();
    }

    public GetCommand createGet() {
        return new GetCommand();
    }

    public InstallCommand createInstall() {
        return new InstallCommand();
    }

    public ListCommand createList() {
        return new ListCommand();
    }

    public RemoveCommand createRemove() {
        return new RemoveCommand();
    }

    public RepositoryCommands createRepository() {
        return new RepositoryCommands();
    }

    public SignCommand createSign() {
        return new SignCommand();
    }

    public UpgradeCommand createUpgrade() {
        return new UpgradeCommand();
    }

    /**
     * One logger is shared by this class and its nested base class, so the lookup warnings from
     * every subcommand go through it.
     */
    private static final Logger _logger = SenchaLogManager.getLogger();
}
