package com.sencha.tools.watchers;

/**
 * Told of each change to a watched file, by kind.
 */
public interface FileEventListener {
    public void onModified(String path);

    public void onCreated(String path);

    public void onDeleted(String path);
}
