/*
 * Logs every remote repository connection known to the local repository, one per line as name and
 * address, under a heading with the count; an empty list yields a single message instead.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.pkg.RemoteRepository;
import com.sencha.tools.pkg.RepositoryRemoteManager;

import java.util.List;

import org.slf4j.Logger;

@Doc("List remote repository connections")
public class RepositoryListCommand extends PackageCommands.BaseCommand {

    public void execute() throws Exception {
        LocalRepository repo = getRepo();
        RepositoryRemoteManager remoteMgr = repo.getRemoteManager();
        List<RemoteRepository> remotes = remoteMgr.getRemotes();
        if (remotes.isEmpty()) {
            _logger.info("No remote repository connections");
        } else {
            _logger.info("Remote repository connections ({}):", remotes.size());
            // The blank line separates the heading from the indented entries.
            _logger.info("");
            for (RemoteRepository remote : remotes) {
                _logger.info("    {} - {}", remote.getName(), remote.getRemoteAddress());
            }
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
