package com.sencha.command;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * As a rule: points user.home (the user's settings, the local package repository and the
 * installed extensions) at a temp folder for each test, so tests never write into the real
 * user's home. SenchaRunner hands it on to the programs it runs.
 */
public class TempHome extends ExternalResource {
    @Override
    protected void before() throws Throwable {
        _dir.create();
        _home = System.getProperty("user.home");
        System.setProperty("user.home", _dir.getRoot().getPath());
    }

    @Override
    protected void after() {
        System.setProperty("user.home", _home);
        _dir.delete();
    }

    private final TemporaryFolder _dir = new TemporaryFolder();
    private String _home;
}
