/*
 * Keeps an in-memory map from name to RemoteRepository, and each remote's cache directory is a
 * child of one root directory. The constructor rebuilds the map by loading every entry found under
 * the root. addRemote creates a new child directory whose settings are written at once, so remotes
 * survive restarts. Deleting a remote removes it from the map and deletes its directory. Package
 * lookups prefer the remote that a package names, and otherwise fall back to the highest-priority
 * remote that lists it.
 */
package com.sencha.tools.pkg;

import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.util.Configuration;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages a pool of remote repositories
 *
 */
public class RepositoryRemoteManagerImpl implements RepositoryRemoteManager {
    public RepositoryRemoteManagerImpl(File dir) {
        _dir = dir;
        _dir.mkdirs();
        
        // read in remote locker cache dirs
        _dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File dir) {
                RemoteRepository remote = new RemoteRepository(dir);
                _remotes.put(remote.getName(), remote);
                return false;
            }
        });
    }
    
    public File getDir() {
        return _dir;
    }
    
    @Override
    public RemoteRepository addRemote(String name, RemoteRepository.Type type, Configuration cfg) {
        // A duplicate name raises ExArg before any directory is created.
        if (_remotes.containsKey(name)) {
            new ExArg("Remote name already defined: {0}", name).raise();
        }
        // The cache directory is named after the remote, under the root that the constructor
        // scans.
        File dir = new File(getDir(), name);
        RemoteRepository remote = new RemoteRepository(dir, type, cfg);
        _remotes.put(name, remote);
        return remote;
    }
    
    @Override
    public RemoteRepository addRemote(String name, Configuration cfg) {
        RemoteRepository.Type type = RemoteRepository.Type.get(cfg);
        return addRemote(name, type, cfg);
    }
    
    @Override
    public RemoteRepository addRemote(String name, URL url) {
        Configuration cfg = new Configuration();
        cfg.set(RemoteRepository.CFG_REPO_REMOTE_URL, url);
        // The type is fixed to HTTP here, and RemoteRepository.save still writes it into the
        // settings file.
        return addRemote(name, RemoteRepository.Type.HTTP, cfg);
    }
    
    @Override
    public RemoteRepository deleteRemote(String name) {
        // An unknown name returns null and leaves the disk untouched.
        RemoteRepository remote = _remotes.remove(name);
        if (remote != null) {
            remote.destroy();
        }
        return remote;
    }
    
    @Override
    public RemoteRepository findRemote(String name) {
        return _remotes.get(name);
    }
    
    @Override
    public RemoteRepository findRemote(Model.Package pkg) {
        // look for exact remote
        RemoteRepository remote = _remotes.get(pkg.getRemoteName());
        // Falls back to a full scan when the named remote is missing or no longer lists the
        // package, and each getPackage call may load that remote's catalog. If A (priority 0) and
        // B (priority 5) both list the package, B is chosen; with equal priorities the first in
        // map order wins, because the comparison is strict.
        if (remote == null || remote.getPackage(pkg.getCanonicalName()) == null) {
            // try a pick by priority
            remote = null;
            for (RemoteRepository rem : _remotes.values()) {
                if (rem.getPackage(pkg.getCanonicalName()) != null) {
                    if (remote == null || remote.getPriority() < rem.getPriority()) {
                        remote = rem;
                    }
                }
            }
        }
        return remote;
    }
    
    @Override
    public RemoteRepository getRemote(String name) {
        RemoteRepository remote = _remotes.get(name);
        if (remote == null) {
            // Unlike findRemote, a missing name raises ExNotFound here.
            new ExNotFound("No such remote: {0}", name).raise();
        }
        return remote;
    }
    
    @Override
    public boolean hasRemote(String name) {
        return _remotes.containsKey(name);
    }
    
    @Override
    public List<RemoteRepository> getRemotes() {
        // Returns a copy, so callers can change the list without changing the registry.
        List<RemoteRepository> remotes = new ArrayList<RemoteRepository>();
        remotes.addAll(_remotes.values());
        return remotes;
    }
    
    @Override
    public void each(EachRemote each) {
        for (RemoteRepository remote : _remotes.values()) {
            if (!each.onRemote(remote)) {
                break;
            }
        }
    }
    
    //------------------------
    
    private final Map<String, RemoteRepository>  _remotes = new HashMap<String, RemoteRepository>();
    private final File                          _dir;
    
}
