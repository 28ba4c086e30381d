/*
 * Keeps a name-to-directory table of mounts and serves each mounted directory through a
 * FileResponder chosen by the first path segment. GET lists the mount names, and the add
 * sub-responder registers a mount from its id and directory properties before listing.
 * ServiceResponder shares a single instance across requests, and the table is a ConcurrentHashMap.
 */
package com.sencha.tools.server.service.responder;

import com.sencha.tools.server.service.ServiceContext;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.http.Responder;
import com.sencha.util.http.ResponderFactory;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MountResponder extends BaseServiceResponder implements ResponderFactory {

    private Map<String, String> _mounts = new ConcurrentHashMap<String, String>();

    public MountResponder(ServiceContext ctx) {
        super(ctx);
    }

    public void addMount(String name, String path) {
        // A repeated name replaces the earlier path.
        _mounts.put(name, path);
    }

    public BaseServiceResponder createAdd() {
        return new BaseServiceResponder(getContext()) {
            private String _id;
            private String _directory;

            public Set<String> handleGet() {
                // A mount is added only when both properties are set; if either is missing, the
                // call just lists the current names.
                if (getId() != null && getDirectory() != null) {
                    addMount(getId(), getDirectory());
                }
                return _mounts.keySet();
            }

            public String getId() {
                return _id;
            }

            public void setId(String name) {
                _id = name;
            }

            public String getDirectory() {
                return _directory;
            }

            public void setDirectory(String path) {
                _directory = path;
            }
        };
    }

    public Set<String> handleGet() {
        return _mounts.keySet();
    }

    public Responder getResponder(String name) {
        String path = _mounts.get(name);
        // The stored path is canonicalized on each lookup. An unknown name, or an empty stored
        // path, returns null.
        if (!StringUtil.isNullOrEmpty(path)) {
            return new FileResponder(PathUtil.getCanonicalFile(path), getContext());
        }
        return null;
    }
}
