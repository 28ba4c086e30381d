package com.sencha.security;

import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExState;
import com.sencha.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A symmetric (AES) cipher. Its key can be handed to the owner of a {@link Certificate}: {@link
 * #wrap} encrypts the key with the certificate's public key, and {@link #unwrap} restores the
 * cipher with the certificate's private key.
 * <p>
 * Each encryption draws a new random nonce, stored ahead of the encrypted bytes; the cipher mode
 * (GCM) also authenticates the data, so altered data fails to decrypt.
 */
public final class Cryptor {

    /**
     * Creates a cipher whose key is derived from the given key text (its SHA-256 digest).
     */
    public static Cryptor create(String key) {
        if (StringUtil.isNullOrEmpty(key)) {
            throw new ExArg("A key is required").raise();
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return new Cryptor(new SecretKeySpec(digest, KEY_ALGORITHM));
        }
        catch (GeneralSecurityException ex) {
            throw new ExState(ex, "SHA-256 is unavailable").raise();
        }
    }

    /**
     * Restores a cipher from a key wrapped (by {@link #wrap}) for the certificate, using its
     * private key.
     */
    public static Cryptor unwrap(Certificate cert, String wrappedKey) {
        PrivateKey privateKey = cert.getPrivateKey();
        if (privateKey == null) {
            throw new ExState("Certificate {0} has no private key to unwrap a key", cert.getName()).raise();
        }
        try {
            Cipher cipher = Cipher.getInstance(WRAP_TRANSFORM);
            cipher.init(Cipher.UNWRAP_MODE, privateKey);
            Key key = cipher.unwrap(StringUtil.fromBase64(wrappedKey), KEY_ALGORITHM, Cipher.SECRET_KEY);
            return new Cryptor((SecretKey) key);
        }
        catch (GeneralSecurityException ex) {
            throw new ExState(ex, "Cannot unwrap key with certificate {0}", cert.getName()).raise();
        }
    }

    /**
     * Returns this cipher's key encrypted with the certificate's public key, in Base64.
     */
    public String wrap(Certificate cert) {
        try {
            Cipher cipher = Cipher.getInstance(WRAP_TRANSFORM);
            cipher.init(Cipher.WRAP_MODE, cert.getPublicKey());
            return StringUtil.toBase64(cipher.wrap(_key));
        }
        catch (GeneralSecurityException ex) {
            throw new ExState(ex, "Cannot wrap key for certificate {0}", cert.getName()).raise();
        }
    }

    public byte[] encrypt(byte[] data) {
        byte[] nonce = new byte[NONCE_SIZE];
        _random.nextBytes(nonce);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            cipher.init(Cipher.ENCRYPT_MODE, _key, new GCMParameterSpec(TAG_BITS, nonce));
            byte[] sealed = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(nonce, NONCE_SIZE + sealed.length);
            System.arraycopy(sealed, 0, result, NONCE_SIZE, sealed.length);
            return result;
        }
        catch (GeneralSecurityException ex) {
            throw new ExState(ex, "Failed to encrypt").raise();
        }
    }

    /**
     * Encrypts UTF-8 text; the result is Base64.
     */
    public String encrypt(String text) {
        return StringUtil.toBase64(encrypt(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypts Base64 text made by {@link #encrypt(String)}.
     */
    public String decrypt(String text) {
        return new String(decrypt(StringUtil.fromBase64(text)), StandardCharsets.UTF_8);
    }

    /**
     * Decrypts bytes made by {@link #encrypt(byte[])}; fails on other keys and altered data.
     */
    byte[] decrypt(byte[] data) {
        if (data.length < NONCE_SIZE) {
            throw new ExArg("Encrypted data is too short").raise();
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            cipher.init(Cipher.DECRYPT_MODE, _key, new GCMParameterSpec(TAG_BITS, data, 0, NONCE_SIZE));
            return cipher.doFinal(data, NONCE_SIZE, data.length - NONCE_SIZE);
        }
        catch (GeneralSecurityException ex) {
            throw new ExState(ex, "Failed to decrypt (wrong key or altered data)").raise();
        }
    }

    private Cryptor(SecretKey key) {
        _key = key;
    }

    private static final String KEY_ALGORITHM = "AES";
    private static final String TRANSFORM = "AES/GCM/NoPadding";
    private static final String WRAP_TRANSFORM = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final int NONCE_SIZE = 12;
    private static final int TAG_BITS = 128;

    private static final SecureRandom _random = new SecureRandom();

    private final SecretKey _key;
}
