package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.LocalRepository;

import org.slf4j.Logger;

@Doc("Initializes the local repository with its owner's name and a new certificate")
public class RepositoryInitCommand extends PackageCommands.BaseCommand {

    public String getName() {
        return _genData.name;
    }

    @Doc("The name of the repository owner (the creator of the packages it adds unsigned)")
    public void setName(String name) {
        _genData.name = name;
    }

    public String getEmail() {
        return _genData.email;
    }

    @Doc("The email address of the repository owner")
    public void setEmail(String email) {
        _genData.email = email;
    }

    /**
     * A missing name or email becomes "anonymous". An initialized repository gets a new
     * certificate; a named owner's new one is signed with the old one.
     */
    public void execute() {
        LocalRepository repo = getSencha().getRepo(false);

        repo.init(_genData);
        _logger.info("Initialized local repository {} for \"{}\"", repo.getBaseDir(), _genData.name);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private final Certificate.GenerateData _genData = new Certificate.GenerateData();
}
