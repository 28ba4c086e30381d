package com.sencha.command.pkg;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.BaseSenchaCommands;

@Doc("Manages remote repository connections")
public class RepositoryCommands extends BaseSenchaCommands {

    public RepositoryAddCommand createAdd() {
        return new RepositoryAddCommand();
    }

    public RepositoryListCommand createList() {
        return new RepositoryListCommand();
    }
}
