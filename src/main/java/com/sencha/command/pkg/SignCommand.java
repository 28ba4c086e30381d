package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model.Package;
import com.sencha.util.annotations.Alias;

import org.slf4j.Logger;

/**
 * Command to sign packages of the local repository with its certificate.
 */
@Doc("Signs packages in the local repository with the repository's certificate")
public class SignCommand extends PackageCommands.BaseCommand
{
    /**
     * Executes the command.
     * @param names the packages to sign, as "name" (every version) or "name/version".
     */
    public void execute (@Doc("The packages to sign (name for all versions, or name/version)") @Alias("packages")
                             String...names)
    {
        LocalRepository repo = getRepo();

        for (String name : names) {
            for (Package pkg : getLocalPackages(repo, name)) {
                repo.signPackage(pkg);
                _logger.info("Signed package {}/{}", pkg.getName(), pkg.getVersion());
            }
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
