/*
 * Holds one activation record in two forms. The persisted form has the locker name, a wrapped key
 * and encrypted entitlement data; the decrypted form has a Cryptor and an Entitlement. bind
 * connects them: it unwraps and decrypts when the encrypted fields are present, or wraps and
 * encrypts when only the plain objects are set. getData persists only the encrypted fields, so an
 * entitlement set without a cryptor is not saved.
 */
package com.sencha.tools.pkg.model;

import com.sencha.exceptions.ExState;
import com.sencha.security.Certificate;
import com.sencha.security.Cryptor;
import com.sencha.tools.pkg.Model;
import com.sencha.util.JsonUtil;
import com.sencha.util.Persist;
import com.sencha.util.VersionRange;

import java.util.UUID;

/**
 * An ActivationKey is a record holding the encrypted entitlement of a locker
 * for a package.
 * 
 */
public class ActivationKey extends Persist.BasicElement<ActivationKey> {
    /**
     * Serialized form; spawn builds an unbound key, so key and data stay encrypted until bind is
     * called.
     */
    public static class Data extends Persist.DataObject<ActivationKey> {
        public String   id;
        public String   locker;
        public String   key;
        public String   data;
        
        @Override
        public ActivationKey spawn() {
            return new ActivationKey(this);
        }
    }
    
    public ActivationKey(Data data) {
        _id         = data.id;
        _lockerName = data.locker;
        _key        = data.key;
        _data       = data.data;
    }
    
    /**
     * Creates a new activation key with a random id that is unsigned/unbound
     */
    public ActivationKey() {
        // New ids are lowercase, which suits the case-insensitive id lookup in ActivationKeyStore.
        _id = UUID.randomUUID().toString().toLowerCase();
    }
    
    /** Used to bind the record to the certificate */
    public ActivationKey bind(Certificate cert) {
        // The key is unwrapped before the data is decrypted because decryption uses the cryptor.
        // For example, on a new key, setEntitlement(e) with no cryptor leaves data null; after
        // setCryptor(c), bind(cert) wraps c into the key and then reruns setEntitlement(e) to fill
        // the data.
        _certificate = cert;
        if (_key != null) {
            _cryptor = Cryptor.unwrap(_certificate, _key);
        } else if (_cryptor != null) {
            _key = _cryptor.wrap(cert);
        }
        if (_data != null) {
            String json = _cryptor.decrypt(_data);
            _entitlement = JsonUtil.fromJson(json, Entitlement.Data.class).spawn();
        } else if (_entitlement != null) {
            setEntitlement(_entitlement);
        }
        return this;
    }
    
    @Override
    public ActivationKey clone() {
        ActivationKey cl = super.clone();
        // Rebinding the clone to the same certificate derives its cryptor and entitlement again
        // from its key and data.
        if (_certificate != null) {
            cl.bind(_certificate);
        }
        return cl;
    }
    
    @Override
    public Data getData() {
        Data data = new Data();
        data.id = getId();
        data.locker = getLockerName();
        data.data   = _data;
        data.key    = _key;
        return data;
    }
    
    public boolean activates(Model.Package pkg) {
        // Raises through getEntitlement if the key still holds data that has not been decrypted.
        VersionRange range = getEntitlement().getVersionRange();
        return range.contains(pkg.getVersion());
    }
    
    /** The encryption/signature algorithm w/asociated keys */
    public Cryptor getCryptor() {
        if (_cryptor == null) {
            new ExState("ActivationKey requires a Certificate for decryption").raise();
        }
        return _cryptor;
    }
    
    public void setCryptor(Cryptor cryptor) {
        _cryptor = cryptor;
    }
    
    public Entitlement getEntitlement() {
        // No entitlement and no data means no entitlement was ever set; data without an
        // entitlement means bind was never called with a certificate.
        if (_entitlement == null && _data != null) {
            new ExState("ActivationKey requires a Certificate for decryption").raise();
        }
        return _entitlement;
    }
    
    public void setEntitlement(Entitlement ent) {
        // Without a cryptor, old ciphertext is cleared and only the plain entitlement is kept
        // until bind encrypts it; a null entitlement clears both.
        if (ent != null && _cryptor != null) {
            String json = ent.toJson();
            _data = _cryptor.encrypt(json);
        } else {
            _data = null;
        }
        _entitlement = ent;
    }
    
    public String getId() {
        return _id;
    }
    
    public void setId(String id) {
        _id = id;
    }
    
    public String getLockerName() {
        return _lockerName;
    }
    
    public void setLockerName(String name) {
        _lockerName = name;
    }
    
    //------------- Privates --------------
    
    private Certificate _certificate;
    
    /** Crypto algorithm with encoded keys */
    private Cryptor     _cryptor;
    /** The entitlement */
    private Entitlement _entitlement;
    /** The unique id of the activation key */
    private String      _id;
    /** The symmetric crypto algorithm with public/private key-encoded */
    private String      _key;
    /** The encrypted locker entitlement */
    private String      _data;
    /** The locker name */
    private String      _lockerName;
}
