/*
 * Keeps a list of activation keys for lockers, loaded from a JSON file or built up in memory, and
 * turns them back into serializable data. Binding the store to a certificate binds every key when
 * the certificate has a private key, and keys added later through addKey are bound to the stored
 * certificate. Lookup is by id and ignores case. merge adds keys from another store whose ids are
 * not present yet.
 */
package com.sencha.tools.pkg.model;

import com.sencha.logging.SenchaLogManager;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.Model;
import com.sencha.util.JsonUtil;
import com.sencha.util.Persist;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ActivationKeyStore extends Persist.BasicElement<ActivationKeyStore> {
    public static class Data extends Persist.DataObject<ActivationKeyStore> {
        public ActivationKey.Data[] activate;
        
        @Override
        public ActivationKeyStore spawn() {
            // Stores are built through the constructor or load, never through spawn.
            throw new UnsupportedOperationException("Not supported");
        }
    }
    
    public ActivationKeyStore(Data data) {
        // Missing data or a missing activate array yields an empty store.
        if (data != null && data.activate != null) {
            for (ActivationKey.Data keyData : data.activate) {
                _keys.add(new ActivationKey(keyData));
            }
        }
    }
    
    public ActivationKeyStore() {
    }
    
    public static ActivationKeyStore load(File file) {
        Data data = JsonUtil.loadJson(file, Data.class);
        return new ActivationKeyStore(data);
    }
    
    /** Used to bind the record to the certificate */
    public ActivationKeyStore bind(Certificate cert) {
        _certificate = cert;
        // Without a private key, only the certificate is remembered; the keys stay encrypted, and
        // getEntitlement raises on any key that holds data.
        if (cert.getPrivateKey() != null) {
            for (ActivationKey key : _keys) {
                key.bind(cert);
            }
        }
        return this;
    }
    
    @Override
    public ActivationKeyStore clone() {
        ActivationKeyStore store = super.clone();
        if (_certificate != null) {
            store.bind(_certificate);
        }
        return store;
    }
    
    /**
     * Checks the keys of the given locker against the package, logging those that
     * do not apply. Always returns null.
     */
    public ActivationKey getActivationKey(Model.Package pkg, String lockerName) {
        String pkgName = pkg.getCanonicalName().toString();
        
        _logger.debug("Get activation key for {}:{}", pkgName, lockerName);
        
        // A package with no seal for the locker ends the check before any key is examined.
        Seal seal = pkg.getSeal(lockerName);
        if (seal == null) {
            _logger.warn("Package {} has no seal for locker \"{}\"", pkgName, lockerName);
            return null;
        }
        
        for (ActivationKey key : _keys) {
            // Keys that belong to other lockers are only logged as skipped.
            if (key.getLockerName().equals(lockerName)) {
                if (!key.activates(pkg)) {
                    _logger.debug("Key {} does not activate package {}", key.getId(), pkgName);
                }
            } else {
                _logger.debug("Skip activation key {} for {}", key.getId(), key.getLockerName());
            }
        }
        return null;
    }
    
    @Override
    public Data getData() {
        Data data = new Data();
        
        // An empty store leaves activate null rather than an empty array.
        if (!_keys.isEmpty()) {
            int index = 0;
            data.activate = new ActivationKey.Data[_keys.size()];
            for (ActivationKey key : _keys) {
                data.activate[index++] = key.getData();
            }
        }
        return data;
    }
    
    public Certificate getCertificate() {
        return _certificate;
    }
    
    public ActivationKey getKeyById(String id) {
        for (ActivationKey key : _keys) {
            // Returns the first key whose id matches ignoring case, or null if none does.
            if (key.getId().equalsIgnoreCase(id)) {
                return key;
            }
        }
        return null;
    }
    
    public void addKey(ActivationKey key) {
        _keys.add(key);
        // Unlike bind, this binds the key even when the certificate has no private key.
        if (_certificate != null) {
            key.bind(_certificate);
        }
    }
    
    public void addKey(ActivationKey.Data data) {
        addKey(data.spawn());
    }
    
    public List<ActivationKey> getKeys() {
        // Returns the live list, so changes made by callers alter the store.
        return _keys;
    }
    
    public ActivationKey newActivationKey() {
        // The new key has a random id and is added unbound, even when the store holds a
        // certificate.
        ActivationKey key = new ActivationKey();
        _keys.add(key);
        return key;
    }

    public void merge(ActivationKeyStore other) {
        for (ActivationKey key : other.getKeys()) {
            // On a duplicate id the existing key is kept; added keys are shared with the other
            // store and are not rebound to this store's certificate.
            ActivationKey existing = getKeyById(key.getId());
            if (existing == null) {
                _keys.add(key);
            }
        }
    }
    
    //------------------------
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    private final List<ActivationKey>   _keys = new ArrayList<ActivationKey>();
    private Certificate                 _certificate;
}
