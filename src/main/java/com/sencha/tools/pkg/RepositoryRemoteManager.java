/*
 * Declares how named remote repositories are added, removed, looked up and iterated, including how
 * a remote is chosen for a given package.
 */
package com.sencha.tools.pkg;

import com.sencha.util.Configuration;

import java.net.URL;
import java.util.List;

public interface RepositoryRemoteManager {
    RemoteRepository addRemote(String remoteName, RemoteRepository.Type type, Configuration cfg);
    
    RemoteRepository addRemote(String remoteName, Configuration cfg);
    
    RemoteRepository addRemote(String remoteName, URL url);
    
    RemoteRepository deleteRemote(String remoteName);
    
    RemoteRepository findRemote(String remoteName);
    
    RemoteRepository getRemote(String remoteName);
    
    RemoteRepository findRemote(Model.Package pkg);
    
    boolean hasRemote(String name);
    
    List<RemoteRepository> getRemotes();
    
    void each(EachRemote each);
    
    /**
     * Callback for each; returning false stops the iteration.
     */
    public interface EachRemote {
        boolean onRemote(RemoteRepository remote);
    }
}
