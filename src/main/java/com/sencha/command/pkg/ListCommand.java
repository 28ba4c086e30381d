/*
 * Lists packages by catalog. With no names it prints the combined catalog. Otherwise it prints
 * each named remote's catalog, and "." adds the local catalog last. For every package series it
 * logs the name, then its versions wrapped onto indented lines, with asterisks around versions
 * absent from the local catalog, then a series count.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model.Catalog;
import com.sencha.tools.pkg.Model.Catalog.EachPackage;
import com.sencha.tools.pkg.Model.Catalog.EachSeries;
import com.sencha.tools.pkg.Model.Package;
import com.sencha.tools.pkg.RemoteRepository;
import com.sencha.util.annotations.Alias;

import org.slf4j.Logger;

/**
 * Command to list packages in the configured repositories.
 */
@Doc("Lists packages in the repository")
public class ListCommand extends PackageCommands.BaseCommand
{
    /**
     * Executes the command.
     * @param names the names of the repositories to list.
     */
    public void execute (@Doc("The repos to list (blank for all, or remote names or \".\" for local)") @Alias("names")
                             String...names)
    {
        LocalRepository repo = getRepo();
        Catalog localCatalog = repo.getLocalCatalog();

        // A null or empty argument list falls back to the combined catalog returned by
        // getCatalog(), compared against the local one.
        if ((names == null) || (names.length == 0)) {
            list("global", repo.getCatalog(), localCatalog);
        } else {
            boolean local = false;

            for (String name : names) {
                if (LOCAL_REPO_NAME.equals(name)) {
                    local = true;
                } else {
                    RemoteRepository remote = repo.getRemoteManager().findRemote(name);

                    // An unknown remote name only logs a warning and is skipped, so the other
                    // names are still listed.
                    if (remote == null) {
                        _logger.warn("No such remote as {}", name);
                    } else {
                        list(name, remote.getCatalog(), localCatalog);
                    }
                }
            }

            // The local listing runs once after all remotes, even if "." was repeated. It passes
            // null so no version is starred.
            if (local) {
                list("local", localCatalog, null);
            }
        }
    }

    private void list (String name, final Catalog catalog, final Catalog localCatalog)
    {
        _logger.info("Listing of {} catalog", name);

        // This is a one-element array because the anonymous callback cannot assign a captured
        // local variable.
        final int[] count = {0};

        catalog.each(new EachSeries() {
            @Override
            public void onSeries (String pkgName)
            {
                String[] versions = listVersions(catalog, pkgName, localCatalog);

                _logger.info("{}Package {}", INDENT, pkgName);

                for (String s : versions) {
                    _logger.info("{}{}", INDENT, s);
                }

                ++count[0];
            }
        });

        _logger.info("{}{} package(s)", INDENT, count[0]);
    }

    private String[] listVersions (Catalog catalog, String packageName, final Catalog localCat)
    {
        final StringBuilder buf = new StringBuilder();

        catalog.each(packageName, new EachPackage() {
            @Override
            public void onPackage (Package pkg)
            {
                String s = pkg.getVersion().toString();

                // A version whose canonical name is missing locally is shown starred, so 1.2.0
                // becomes "*1.2.0*".
                if ((localCat != null) && (localCat.getPackage(pkg.getCanonicalName()) == null)) {
                    s = "*" + s + "*";
                }

                // The length counts only version text, not separators or indent. Once it reaches
                // 75, the next version starts a new line and the count restarts.
                if (length >= 75) {
                    length = 0;
                    buf.append(",\n");
                }

                if (length > 0) {
                    buf.append(", ");
                } else {
                    buf.append(INDENT);
                }

                buf.append(s);
                length += s.length();
            }

            int length = 0;
        });

        // Splitting gives one entry per wrapped line. A series with no versions yields a single
        // empty string.
        return buf.toString().split("\n");
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private static final String LOCAL_REPO_NAME = ".";
    private static final String INDENT = "   ";
}
