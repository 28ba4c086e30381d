/*
 * Loads workspaces from directories and serves their descriptors by id. The load responder reads a
 * workspace descriptor, stores it in a shared map under its id and registers a mount for the
 * descriptor's path; handleGet lists the loaded ids, and getResponder builds a responder that
 * looks one id up.
 */
package com.sencha.tools.server.service.responder;

import com.sencha.command.environment.EnvironmentDescriptor;
import com.sencha.tools.server.service.ServiceContext;
import com.sencha.util.http.Responder;
import com.sencha.util.http.ResponderFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkspaceResponder extends BaseServiceResponder implements ResponderFactory{

    public WorkspaceResponder(ServiceContext ctx) {
        super(ctx);
    }


    /**
     * Shared by every responder this class creates; ConcurrentHashMap rejects null keys, so a null
     * id makes the put in the load responder throw.
     */
    private Map<String,EnvironmentDescriptor> _environmentDescriptorMap = new ConcurrentHashMap<String,EnvironmentDescriptor>();

    public Object handleGet() {
        return _environmentDescriptorMap.keySet();
    }

    public BaseServiceResponder createLoad() {
        return new BaseServiceResponder(this.getContext()){
            private String _id = "workspace";
            private String _directory;


            public String getId() {
                return _id;
            }

            public void setId(String id) {
                _id = id;
            }

            public String getDirectory() {
                return _directory;
            }

            public void setDirectory(String directory) {
                _directory = directory;
            }

            public EnvironmentDescriptor handleGet(){
                // getDirectory must be set first, since new File(null) throws
                // NullPointerException.
                EnvironmentDescriptor desc = EnvironmentDescriptor.loadWorkspace(new File(getDirectory()));


                // Loading a second directory under the same id replaces the stored descriptor and
                // calls addMount again for that id.
                if(desc != null) {
                    String id = getId();
                    _environmentDescriptorMap.put(id, desc);
                    getContext().addMount(id,desc.getPath());
                }

                return desc;
            }

        };
    }

    public Responder getResponder(final String name){

        return new BaseServiceResponder(this.getContext()) {

            // The lookup happens at request time, so it returns null for a name that has not been
            // loaded yet.
            public EnvironmentDescriptor handleGet() {
                return _environmentDescriptorMap.get(name);
            }
        };
    }


}
