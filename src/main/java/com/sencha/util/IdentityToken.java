package com.sencha.util;

import com.google.gson.annotations.SerializedName;
import com.sencha.security.Certificate;

/**
 * A user's identity as a client hands it over: the public part of the user's certificate.
 */
public class IdentityToken {

    public Certificate.Data getCert() {
        return _cert;
    }

    @SerializedName("cert")
    private Certificate.Data _cert;
}
