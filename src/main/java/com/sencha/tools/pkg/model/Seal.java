package com.sencha.tools.pkg.model;

import com.sencha.security.Certificate;
import com.sencha.security.Cryptor;
import com.sencha.security.Signature;
import com.sencha.tools.pkg.Model;
import com.sencha.util.Persist;

import java.util.HashMap;
import java.util.Map;

/**
 * The distributable form of a {@link Locker}: instead of the locker's key in the clear, it holds
 * that key wrapped for the package's certificate and for each certificate of the trustees that has
 * signed it, so only their owners can open the locker.
 */
public class Seal extends Persist.BasicElement<Seal> {
    public static class Data extends Persist.DataObject<Seal> {
        /**
         * The locker key, wrapped for each certificate, by certificate id
         */
        public Map<String, String> keys;

        @Override
        public Seal spawn() {
            return new Seal(this);
        }
    }

    public Seal(Data data) {
        if (data.keys != null) {
            _keys.putAll(data.keys);
        }
    }

    /**
     * Seals the locker's key for the certificate and for the trustees that signed it.
     */
    public Seal(String name, Locker locker, Certificate cert, Certificate.Store trustees) {
        _name = name;

        Cryptor cryptor = Cryptor.create(locker.key);
        _keys.put(cert.getId(), cryptor.wrap(cert));

        for (Signature sig : cert.getSignatures()) {
            Certificate trustee = trustees == null ? null : trustees.getById(sig.getId());
            if (trustee != null && !_keys.containsKey(trustee.getId())) {
                _keys.put(trustee.getId(), cryptor.wrap(trustee));
            }
        }
    }

    @Override
    public Data getData() {
        Data data = new Data();
        data.keys = new HashMap<String, String>(_keys);
        return data;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setPackage(Model.Package pkg) {
        _package = pkg;
    }

    private final Map<String, String> _keys = new HashMap<String, String>();
    private String _name;
    private Model.Package _package;
}
