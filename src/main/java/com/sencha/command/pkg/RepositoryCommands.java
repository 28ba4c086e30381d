/*
 * Groups the repository sub-commands; each create method builds a new command object on every
 * call, so no option values carry over between uses.
 */
package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseSenchaCommands;

@Doc("Manages the local repository and its remote repository connections")
public class RepositoryCommands extends BaseSenchaCommands {

    public RepositoryAddCommand createAdd() {
        return new RepositoryAddCommand();
    }

    /**
     * A fresh instance also means a fresh owner name and email, both unset until their setters
     * run.
     */
    public RepositoryInitCommand createInit() {
        return new RepositoryInitCommand();
    }

    public RepositoryListCommand createList() {
        return new RepositoryListCommand();
    }
}
