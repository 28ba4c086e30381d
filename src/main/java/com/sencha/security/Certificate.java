package com.sencha.security;

import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Converter;
import com.sencha.util.FileUtil;
import com.sencha.util.JsonUtil;
import com.sencha.util.Persist;
import com.sencha.util.StringUtil;

import java.io.File;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

/**
 * An identity (name and email) bound to an RSA key pair, kept as JSON. The id is the SHA-256
 * fingerprint of the public key, so an id always names one key. A certificate carries signatures
 * over its own {@link #signable} text: the first is its own (made when it is generated), others
 * are by certificates that vouch for it ({@link #signWith}).
 * <p>
 * The public part is what {@link #save} writes and what packages and repositories hand out; the
 * private key is kept apart ({@link #savePrivateKey}, {@link #loadPrivateKey}) and is null when
 * only the public part is known.
 */
public final class Certificate extends Persist.BasicElement<Certificate> {
    /**
     * The JSON form of the public part of a certificate.
     */
    public static class Data extends Persist.DataObject<Certificate> {
        /**
         * The owner's name
         */
        public String name;

        /**
         * The owner's email address
         */
        public String email;

        /**
         * The SHA-256 fingerprint of the public key, in hex
         */
        public String id;

        /**
         * The creation date
         */
        public String created;

        /**
         * The date after which the certificate is expired
         */
        public String expires;

        /**
         * The signature algorithm used with this certificate's key (e.g. SHA256withRSA)
         */
        public String algorithm;

        /**
         * The public key (X.509 encoding), in Base64
         */
        public String publicKey;

        /**
         * Signatures over this certificate; the first is its own.
         */
        public Signature.Data[] signatures;

        /**
         * The signed text leaves out the signatures themselves, so adding one does not change it.
         */
        @Override
        public String signable() {
            Signature.Data[] keep = signatures;
            signatures = null;
            try {
                return super.signable();
            }
            finally {
                signatures = keep;
            }
        }

        @Override
        public Certificate spawn() {
            return new Certificate(this);
        }
    }

    /**
     * What a new certificate is made for.
     */
    public static class GenerateData {
        public String name;

        public String email;

        /**
         * The expiry date; null for none.
         */
        public Date expires;

        /**
         * Sets the expiry date the given number of years from now.
         */
        public void setExpiresYears(int years) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, years);
            expires = cal.getTime();
        }
    }

    /**
     * A set of known certificates.
     */
    public interface Store {
        /**
         * Adds (or replaces) a certificate, by id.
         */
        void put(Certificate cert);

        /**
         * Returns the certificate with this id, or null.
         */
        Certificate getById(String id);

        /**
         * Returns the certificates of this owner name, newest first (empty if none).
         */
        Collection<Certificate> getByName(String name);
    }

    /**
     * Receives the result of {@link #check} for each signature of a certificate.
     */
    public interface Check {
        /**
         * The signature at index does not match the certificate.
         */
        void invalid(int index, Signature sig, Certificate signer);

        /**
         * The certificate has no signature at all.
         */
        void notSigned();

        /**
         * The signer of the signature at index is not known, so it was not checked.
         */
        void skipped(int index, Signature sig);

        /**
         * The signature at index is valid.
         */
        void valid(int index, Signature sig, Certificate signer);
    }

    /**
     * Orders certificates newest first (by creation date).
     */
    static final Comparator<Certificate> NEWEST_FIRST = new Comparator<Certificate>() {
        @Override
        public int compare(Certificate a, Certificate b) {
            long ta = a._created == null ? 0 : a._created.getTime();
            long tb = b._created == null ? 0 : b._created.getTime();
            return Long.compare(tb, ta);
        }
    };

    /**
     * Builds the public part of a certificate from its JSON form. The id must be the fingerprint of
     * the key.
     */
    public Certificate(Data data) {
        _name = data.name;
        _email = data.email;
        _id = data.id;
        _algorithm = data.algorithm;
        _created = Converter.convert(data.created, Date.class);
        _expires = Converter.convert(data.expires, Date.class);

        if (StringUtil.isNullOrEmpty(data.publicKey)) {
            throw new ExArg("Certificate {0} has no public key", _name).raise();
        }
        try {
            _publicKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(
                    new X509EncodedKeySpec(StringUtil.fromBase64(data.publicKey)));
        }
        catch (GeneralSecurityException ex) {
            throw new ExArg(ex, "Invalid public key in certificate {0}", _name).raise();
        }
        if (!fingerprint(_publicKey).equals(_id)) {
            throw new ExArg("Certificate {0} has an id ({1}) that does not match its key", _name, _id).raise();
        }

        if (data.signatures != null) {
            for (Signature.Data sig : data.signatures) {
                _signatures.add(new Signature(sig));
            }
        }
    }

    /**
     * Makes a new key pair and certificate for the given identity, signed by itself.
     */
    public static Certificate generate(GenerateData genData) {
        KeyPair pair;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            gen.initialize(KEY_SIZE);
            pair = gen.generateKeyPair();
        }
        catch (GeneralSecurityException ex) {
            throw new ExState(ex, "Cannot generate a key pair").raise();
        }

        Certificate cert = new Certificate();
        cert._name = genData.name;
        cert._email = genData.email;
        cert._expires = genData.expires;
        cert._created = new Date();
        cert._algorithm = SIGNATURE_ALGORITHM;
        cert._publicKey = pair.getPublic();
        cert._privateKey = pair.getPrivate();
        cert._id = fingerprint(cert._publicKey);

        cert.signWith(cert);

        _logger.debug("Generated certificate {} (id={})", cert._name, cert._id);
        return cert;
    }

    /**
     * Reads the public part of a certificate from a JSON file.
     */
    public static Certificate load(File file) {
        return new Certificate(JsonUtil.loadJson(file, Data.class));
    }

    @Override
    public Data getData() {
        Data data = new Data();
        data.name = _name;
        data.email = _email;
        data.id = _id;
        data.created = Converter.convert(_created, String.class);
        data.expires = Converter.convert(_expires, String.class);
        data.algorithm = _algorithm;
        data.publicKey = StringUtil.toBase64(_publicKey.getEncoded());
        if (!_signatures.isEmpty()) {
            data.signatures = new Signature.Data[_signatures.size()];
            int index = 0;
            for (Signature sig : _signatures) {
                data.signatures[index++] = sig.getData();
            }
        }
        return data;
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    /**
     * The private key, or null when only the public part is known.
     */
    public PrivateKey getPrivateKey() {
        return _privateKey;
    }

    public PublicKey getPublicKey() {
        return _publicKey;
    }

    /**
     * The signatures over this certificate; the first is its own.
     */
    public List<Signature> getSignatures() {
        return _signatures;
    }

    /**
     * True once the expiry date has passed.
     */
    public boolean isExpired() {
        return _expires != null && new Date().after(_expires);
    }

    /**
     * True if both certificates are for the same key (and so the same id).
     */
    public boolean isSameIdentity(Certificate other) {
        return other != null && _id.equals(other._id) && _publicKey.equals(other._publicKey);
    }

    /**
     * Starts a new signature by this certificate (named and identified after it). Needs the
     * private key.
     */
    public Signature.Signer sign() {
        if (_privateKey == null) {
            throw new ExState("Certificate {0} has no private key to sign with", _name).raise();
        }
        Signature sig = new Signature();
        sig.setName(_name);
        sig.setId(_id);
        sig.setAlgorithm(_algorithm);
        return sig.sign(_privateKey);
    }

    /**
     * Starts checking a signature against this certificate's public key. A signature that names
     * another certificate (by id or name) does not verify.
     */
    public Signature.Verifier verify(Signature sig) {
        Signature.Verifier verifier = sig.verify(_publicKey);
        if (!_id.equals(sig.getId())) {
            verifier.invalidId();
        }
        if (_name == null ? sig.getName() != null : !_name.equals(sig.getName())) {
            verifier.invalidName();
        }
        return verifier;
    }

    /**
     * Adds (or replaces) the signature of another certificate (with its private key) over this
     * one.
     */
    public void signWith(Certificate other) {
        Signature sig = other.sign().finish(signable());
        for (int i = 0; i < _signatures.size(); ++i) {
            if (_signatures.get(i).getId().equals(sig.getId())) {
                _signatures.set(i, sig);
                return;
            }
        }
        _signatures.add(sig);
    }

    /**
     * Checks each signature over this certificate: its own against its own key, the others against
     * the certificates of the trust store that made them (skipped when the store does not know
     * them).
     */
    public void check(Store trust, Check check) {
        if (_signatures.isEmpty()) {
            check.notSigned();
            return;
        }

        String signable = signable();
        int index = 0;
        for (Signature sig : _signatures) {
            Certificate signer = _id.equals(sig.getId()) ? this : trust.getById(sig.getId());
            if (signer == null) {
                check.skipped(index, sig);
            }
            else if (signer.verify(sig).finish(signable)) {
                check.valid(index, sig, signer);
            }
            else {
                check.invalid(index, sig, signer);
            }
            ++index;
        }
    }

    /**
     * Writes the private key to a JSON file, encrypted with the password unless it is empty.
     */
    public void savePrivateKey(File file, String password) {
        if (_privateKey == null) {
            throw new ExState("Certificate {0} has no private key to save", _name).raise();
        }
        PrivateKeyData data = new PrivateKeyData();
        data.id = _id;
        data.privateKey = StringUtil.toBase64(_privateKey.getEncoded());
        if (!StringUtil.isNullOrEmpty(password)) {
            data.privateKey = Cryptor.create(password).encrypt(data.privateKey);
        }
        JsonUtil.saveJson(data, file);
    }

    /**
     * Reads the private key of this certificate from a file written by {@link #savePrivateKey} with
     * the same password.
     */
    public void loadPrivateKey(File file, String password) {
        if (!file.exists()) {
            throw new ExNotFound("Private key file not found: {0}", file).raise();
        }
        PrivateKeyData data = JsonUtil.loadJson(file, PrivateKeyData.class);
        if (!_id.equals(data.id)) {
            throw new ExArg("Private key {0} is not for certificate {1} (id={2})", file, _name, _id).raise();
        }

        byte[] encoded = StringUtil.fromBase64(StringUtil.isNullOrEmpty(password)
            ? data.privateKey : Cryptor.create(password).decrypt(data.privateKey));

        PrivateKey key;
        try {
            key = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        }
        catch (GeneralSecurityException ex) {
            throw new ExArg(ex, "Invalid private key in {0}", file).raise();
        }

        // The key must belong to the public key: both share the RSA modulus.
        BigInteger modulus = ((RSAPrivateKey) key).getModulus();
        if (!modulus.equals(((RSAPublicKey) _publicKey).getModulus())) {
            throw new ExArg("Private key {0} does not match certificate {1}", file, _name).raise();
        }
        _privateKey = key;
    }

    /**
     * Returns the id of a public key: its SHA-256 fingerprint in hex.
     */
    static String fingerprint(PublicKey key) {
        return FileUtil.createChecksum(key.getEncoded(), "SHA-256");
    }

    /**
     * The JSON form of a saved private key.
     */
    private static class PrivateKeyData {
        public String id;
        public String privateKey;
    }

    private Certificate() {
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private String _id;
    private String _name;
    private String _email;
    private String _algorithm;
    private Date _created;
    private Date _expires;
    private PublicKey _publicKey;
    private PrivateKey _privateKey;
    private List<Signature> _signatures = new ArrayList<Signature>();
}
