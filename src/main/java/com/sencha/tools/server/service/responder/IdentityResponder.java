/*
 * Groups identity endpoints around the local package repository loaded at construction. The sync
 * sub-responder accepts an IdentityToken by POST and stores its certificate in the repository's
 * certificate store. The restore sub-responder holds a userId property.
 */
package com.sencha.tools.server.service.responder;

import com.sencha.security.Certificate;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.tools.server.service.ServiceContext;
import com.sencha.util.IdentityToken;
import com.sencha.util.http.annotations.Body;

public class IdentityResponder extends BaseServiceResponder {

    private LocalRepository _repo;

    public IdentityResponder(ServiceContext ctx) {
        super(ctx);
        // The repository is loaded once per IdentityResponder, and ServiceResponder creates a new
        // IdentityResponder on each createId call.
        _repo = LocalRepository.load();
    }

    public BaseServiceResponder createSync() {
        return new BaseServiceResponder(getContext()) {
            public void handlePost(@Body IdentityToken token) {
                _repo.getCertificateStore().put(new Certificate(token.getCert()));
            }
        };
    }

    public BaseServiceResponder createRestore() {
        return new BaseServiceResponder(getContext()) {

            private String _userId;

            public void setUserId(String userId) {
                _userId = userId;
            }

            public String getUserId() {
                return _userId;
            }

            public IdentityToken handleGet() {
                return null;
            }
        };
    }
}
