package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model.Package;
import com.sencha.util.annotations.Alias;

import org.slf4j.Logger;

/**
 * Command to remove packages from the local repository.
 */
@Doc("Removes packages from the local repository")
public class RemoveCommand extends PackageCommands.BaseCommand
{
    /**
     * Executes the command.
     * @param names the packages to remove, as "name" (every version) or "name/version".
     */
    public void execute (@Doc("The packages to remove (name for all versions, or name/version)") @Alias("packages")
                             String...names)
    {
        LocalRepository repo = getRepo();

        for (String name : names) {
            // A name with no local package only gets a warning; the other names still go ahead.
            for (Package pkg : getLocalPackages(repo, name)) {
                if (repo.deletePackage(pkg)) {
                    _logger.info("Removed package {}/{}", pkg.getName(), pkg.getVersion());
                }
            }
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
