/*
 * Registers a named remote repository connection, replacing any existing remote with the same
 * name. The address is turned into a URL and a type-specific configuration before the remote
 * manager is touched. Then the old entry is deleted if present and the new one is added.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.RemoteRepository;
import com.sencha.tools.pkg.RepositoryRemoteManager;
import com.sencha.util.Configuration;

import java.net.URL;

import org.slf4j.Logger;

@Doc("Add a remote repository connection")
public class RepositoryAddCommand extends PackageCommands.BaseCommand {

    public String getAddress() {
        return _address;
    }

    @Required
    @Doc("The address (or URL) for the remote repository")
    public void setAddress(String addr) {
        _address = addr;
    }

    public String getName() {
        return _name;
    }

    @Required
    @Doc("The name for the remote connection")
    public void setName(String name) {
        _name = name;
    }

    public RemoteRepository.Type getType() {
        return _type;
    }

    @Private
    @Doc("The type of remote repository connection")
    public void setType(RemoteRepository.Type type) {
        _type = type;
    }

    /**
     * Works from its name and address parameters rather than the fields; a malformed address makes
     * the URL constructor throw before any remote is deleted.
     */
    public void execute(@Configures("name") String name, @Configures("address") String address) throws Exception {
        LocalRepository repo = getRepo();
        Configuration cfg = _type.makeConfig(new URL(address));
        RepositoryRemoteManager remoteMgr = repo.getRemoteManager();

        if (remoteMgr.hasRemote(name)) {
            _logger.info("Replacing remote \"{}\"", name);
            remoteMgr.deleteRemote(name);
        } else {
            _logger.info("Adding remote \"{}\"", name);
        }

        remoteMgr.addRemote(name, _type, cfg);
        _logger.info("Remote \"{}\" added", name);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Defaults to HTTP unless set, and decides both the configuration built from the URL and the
     * type stored with the remote.
     */
    private RemoteRepository.Type _type = RemoteRepository.Type.HTTP;
    private String _address;
    private String _name;
}
