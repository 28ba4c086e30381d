package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.Model;
import com.sencha.util.annotations.Alias;

import java.io.File;

import org.slf4j.Logger;

/**
 * Command to add package files to the local repository.
 */
@Doc("Adds a package file (.pkg) to the local repository")
public class AddCommand extends PackageCommands.BaseCommand
{
    /**
     * Executes the command. Each file is checked (signatures, creator) as the repository adds it;
     * the first one refused stops the command.
     * @param files the package files to add.
     */
    public void execute (@Doc("The package files (.pkg) to add") @Alias("files")
                             String...files)
    {
        LocalRepository repo = getRepo();

        for (String file : files) {
            Model.Package pkg = repo.addPackage(new File(file));
            _logger.info("Added package {}/{}", pkg.getName(), pkg.getVersion());
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
