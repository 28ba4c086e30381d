package com.sencha.security;

import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExState;
import com.sencha.util.Converter;
import com.sencha.util.FileUtil;
import com.sencha.util.Persist;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Date;

/**
 * A digital signature over a random 8-byte nonce, the creation date and a message.
 *
 * <p>
 * There are two classes that perform the actual sign and verify operations: {@link Signer} and {@link Verifier}.
 *     To produce a {@code Signer} or a {@code Verifier}, use the {@link #sign} and
 *     {@link #verify} methods as appropriate.
 */
public final class Signature extends Persist.BasicElement<Signature> {
    /**
     * A data object that represents this {@code Signature} object for serialization.
     */
    public static class Data extends Persist.DataObject<Signature> {
        /**
         * The signature name
         */
        public String name;

        /**
         * The unique id of this signature
         */
        public String uuid;

        /**
         * The creation date of the signature
         */
        public String created;

        /**
         * The signature algorithm
         */
        public String algorithm;

        /**
         * An 8-byte nonce
         */
        public String nonce;

        /**
         * The signature value, encoded in Base64
         */
        public String signature;

        /**
         * Spawns a new {@code Signature} based on this {@code Data}.
         *
         * @return a new {@code Signature} object.
         */
        @Override public Signature spawn() {
            return new Signature(this);
        }
    }

    /**
     * Used to specify the signing cipher.
     */
    public enum Cipher {
        RSA
    }

    /**
     * Constructor. Initializes this  {@code Signature} object with the contents of {@code data}.
     *
     * @param data the {@code Data} object with the signature fields
     */
    public Signature(Data data) {
        _name = data.name;
        _id = data.uuid;
        _algorithm = data.algorithm;
        _nonce = data.nonce;
        _signature = data.signature;
        // The creation date arrives as text and is parsed through Converter; the other fields are
        // copied unchanged.
        setCreatedText(data.created);
    }

    /**
     * Constructor. Creates an empty signature.
     */
    public Signature() {
    }

    /**
     * Returns a {@code Data} object with this signature's properties.
     *
     * @return a {@code Data} object with the contents of this {@code Signature}.
     */
    @Override
    public Data getData() {
        // Produces the same fields Signature(Data) reads, with the date held as text.
        Data data = new Data();
        data.name = getName();
        data.created = getCreatedText();
        data.algorithm = getAlgorithm();
        data.nonce = getNonce();
        data.signature = getSignature();
        data.uuid = getId();

        return data;
    }

    /**
     * The signature's algorithm name.
     *
     * @return the algorithm; e.g., {@code SHA1withRSA}
     */
    public String getAlgorithm() {
        return _algorithm;
    }

    /**
     * Set the algorithm name
     *
     * @param alg the algorithm name; this must be a valid signature algorithm for this JDK installation
     */
    public void setAlgorithm(String alg) {
        _algorithm = alg;
    }

    /**
     * Return the {@code Date} on which the signature was created.
     *
     * @return the date object.
     */
    public Date getCreated() {
        return _created;
    }

    /**
     * Returns the created date as a String
     *
     * @return the creation date as text
     */
    public String getCreatedText() {
        // This text, not the Date, is what gets signed and verified, so text to Date to text
        // through Converter must reproduce the exact string or a stored signature will no longer
        // verify.
        return Converter.convert(_created, String.class);
    }

    /**
     * Initializes the creation date from a string
     *
     * @param text the creation date as text
     */
    public void setCreatedText(String text) {
        _created = Converter.convert(text, Date.class);
    }

    /**
     * Sets the creation date to a {@code Date} object value.
     *
     * @param d the new creation date.
     */
    public void setCreated(Date d) {
        _created = d;
    }

    /**
     * Returns the unique ID associated with this {@code Signature}.
     *
     * @return the unique id
     */
    public String getId() {
        return _id;
    }

    /**
     * Sets the id of this signature.
     *
     * @param id a unique id
     */
    public void setId(String id) {
        _id = id;
    }


    /**
     * Returns the name of the signature.
     *
     * @return the signature name
     */
    public String getName() {
        return _name;
    }

    /**
     * Sets the name of the signature.
     *
     * @param name the signature name
     */
    public void setName(String name) {
        _name = name;
    }

    /**
     * Returns the signature's nonce, a Base64-encoded 8-byte nonce.
     *
     * @return the Base64-encoded nonce
     */
    public String getNonce() {
        return _nonce;
    }

    /**
     * Sets the 8-byte nonce of this signature with a Base64-encoded string.
     *
     * @param nonce a Base64-encoded 8-byte nonce
     */
    public void setNonce(String nonce) {
        _nonce = nonce;
    }

    /**
     * Returns the currently set nonce as a byte array.
     *
     * @return the nonce
     */
    public byte[] getNonceBytes() {
        return StringUtil.fromBase64(getNonce());
    }

    /**
     * Sets the nonce using a byte array.
     *
     * @param nonce an 8-byte nonce array
     */
    public void setNonceBytes(byte[] nonce) {
        setNonce(StringUtil.toBase64(nonce));
    }

    /**
     * Returns the signature value, Base64-encoded.
     *
     * @return the Base64-encoded signature
     */
    public String getSignature() {
        return _signature;
    }

    /**
     * Sets the signature value.
     *
     * @param sig a Base64-encoded signature value
     */
    public void setSignature(String sig) {
        _signature = sig;
    }


    /**
     * The API-internal abstract class for signature computation.
     */
    public abstract class SignerVerifier {
        /**
         * Adds message bytes to the signed data.
         *
         * @param message source message bytes
         * @param start    the message's start offset
         * @param length   the number of bytes in the message.
         */
        protected void updateBytes(byte[] message, int start, int length) {
            try {
                // Any SignatureException from the underlying object, during signing or verifying,
                // is rethrown as ExState.
                _sig.update(message, start, length);
            }
            catch (SignatureException ex) {
                throw new ExState(ex, "Failed to sign data").raise();
            }
        }

        /**
         * Adds message bytes to the signed data.
         *
         * @param message source message bytes
         * @param length   the number of bytes in the message.
         */
        protected void updateBytes(byte[] message, int length) {
           updateBytes(message, 0, length);
        }

        /**
         * Adds message bytes to the signed data.
         *
         * @param message source message bytes
         */
        protected void updateBytes(byte[] message) {
           updateBytes(message, message.length);
        }

        /**
         * Adds a string, encoded as UTF-8, to the signed data.
         *
         * @param text the data to sign
         */
        protected void updateString(String text) {
            try {
                // Encoded explicitly as UTF-8 so signer and verifier hash the same bytes whatever
                // the platform's default charset is.
                updateBytes(text.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException ex) {
                // Every Java platform is required to support UTF-8, so this is not expected to
                // occur.
                throw new ExState(ex, "UTF8 is unsupported").raise();
            }
        }


        /**
         * The {@link java.security.Signature} object used to perform the actual signature/verification.
         */
        protected final java.security.Signature _sig;

        /**
         * Protected constructor to initialize the signature.
         */
        protected SignerVerifier() {
            try {
                // The algorithm is read once, here, when sign() or verify() builds the helper;
                // changing it afterwards does not affect an existing Signer or Verifier.
                _sig = java.security.Signature.getInstance(getAlgorithm());
            }
            catch (NoSuchAlgorithmException ex) {
                throw new ExNotFound(ex, "Algorithm {0} not found", _algorithm).raise();
            }
        }
    }


    /**
     * The {@code Signer} performs a signature operation using {@link #update} methods and finished by a call to
     * {@link #finish}.
     */
    public final class Signer extends SignerVerifier {

        /**
         * Finalizes the signature.
         *
         * @return the {@code Signature} object that created this signer
         */
        public Signature finish() {
            try {
                // sign() resets the underlying object, so a second finish() would sign only data
                // added after this call, without the nonce and date; treat a Signer as single use.
                byte[] signature = _sig.sign();
                setSignature(StringUtil.toBase64(signature));
            }
            catch (SignatureException ex) {
                throw new ExState(ex, "Failed to finish signature").raise();
            }

            return Signature.this;
        }

        /**
         * Finalizes the signature after updating it with a message body.
         *
         * @param message Bytes to sign.
         */
        public Signature finish(byte[] message) {
            update(message);

            return finish();
        }

        /**
         * Finalizes the signer after updating it with a message string.
         *
         * @param message UTF-8 string to sign.
         */
        public Signature finish(String message) {
            update(message);
            return finish();
        }

        /**
         * Updates the signature using part of a byte array.
         *
         * @param message a message buffer.
         * @param start    the message body's start offset
         * @param length   the number of bytes in the message.
         * @return this {@code Signer} object
         */
        public Signer update(byte[] message, int start, int length) {
            updateBytes(message, start, length);
            return this;
        }

        /**
         * Updates the signature using the start of a byte array.
         *
         * @param message a message buffer.
         * @param length   the number of bytes in the message.
         * @return this {@code Signer} object
         */
        public Signer update(byte[] message, int length) {
            updateBytes(message, length);
            return this;
        }

        /**
         * Updates the signature using a byte array.
         *
         * @param message a message buffer.
         * @return this {@code Signer} object
         */
        public Signer update(byte[] message) {
            updateBytes(message);
            return this;
        }

        /**
         * Updates the signature using a Java string.
         *
         * @param message Java string source
         * @return this {@code Signer} object
         */
        public Signer update(String message) {
            updateString(message);
            return this;
        }

        /**
         * Updates the signature with the whole content of a file.
         *
         * @param file the file whose bytes are signed
         * @return this {@code Signer} object
         */
        public Signer update(File file) {
            return update(FileUtil.readFileData(file));
        }

        /**
         * Gets the signature that created this {@code Signer} object. This signature is not finished until the {@link
         * #finish()} method is called and is not usable prior to that.
         *
         * @return the signature being wrapped
         */
        public Signature getSignature() {
            return Signature.this;
        }


        /**
         * Private constructor to initialize the signer with a private key.
         *
         * @param privateKey the {@code java.security.PrivateKey} to use for the signature.
         */
        private Signer(PrivateKey privateKey) {
            super();

            // Each Signer draws a fresh 8-byte nonce, stored as 12 Base64 characters.
            byte[] nonce = new byte[8];
            try {
                new SecureRandom().nextBytes(nonce);
                setNonceBytes(nonce);

                // Building a Signer overwrites this Signature's nonce and creation date even if
                // finish() is never called.
                setCreated(new Date());
                _sig.initSign(privateKey);
            }
            catch (InvalidKeyException ex) {
                // A key rejected by initSign is reported as an argument error.
                throw new ExArg(ex, "Invalid key").raise();
            }

            // The nonce and the creation date are signed ahead of the message

            update(nonce);
            // The order, nonce bytes then date text, must match the Verifier constructor exactly
            // or every verification fails.
            update(getCreatedText());

        }
    }

    /**
     * Creates a {@code Signer} and initializes it with the given private key.
     *
     * @param privateKey The signing key
     * @return A {@code Signer} initialized and ready to compute a signature
     */
    public Signer sign(PrivateKey privateKey) {
        // Each call starts a new signature with a new nonce and date.
        return new Signer(privateKey);
    }

    /**
     * A callback interface used by the {@link Verifier#finish(byte[], Validation)} method to provided fine-grained
     * information about the result of validating a signature.
     */
    public interface Validation {
        /**
         * Called to indicate that a signature is not valid.
         */
        void invalid();

        /**
         * Called to indicate that a signature's name is not valid.
         */
        void invalidName();

        /**
         * Called to indicate that a signature's id is not valid.
         */
        void invalidId();

        /**
         * Called to indicate that a signature's message is invalid.
         */
        void invalidMessage();

        /**
         * Called to indicate that a signature is valid.
         */
        void valid();
    }

    /**
     * Provides default methods for signature validation notification. Use this class by default and override the
     * methods of interest.
     */
    public static class DefaultValidation implements Validation {
        public void invalid() {
        }

        public void invalidName() {
        }

        public void invalidId() {
        }

        public void invalidMessage() {
        }

        public void valid() {
        }
    }

    /**
     * The {@code Verifier} supports the same methods as the {@code Signer}, but is used to validate a signature
     * associated with a {@code Signature}.
     */
    public final class Verifier extends SignerVerifier {

        /**
         * Finalizes the signature and notifies an object about fine-grained results.
         *
         * @param val An interface to notify about signature validation results; may be {@code null}
         * @return {@code true} if the signature is valid; {@code false} if the signature is not valid
         */
        public boolean finish(Validation val) {
            boolean valid = true;

            byte[] signature = StringUtil.fromBase64(getSignature());
            boolean validMessage = true;
            try {
                // verify() returns false on a mismatch but throws for a malformed or wrongly typed
                // signature value, which surfaces here as ExState rather than false; it also
                // resets the object, so a Verifier is single use.
                validMessage = _sig.verify(signature);
            }
            catch (SignatureException ex) {
                throw new ExState(ex, "Failed to finish signature").raise();
            }

            // The id and name flags are never checked here; they are set only by callers through
            // invalidId() and invalidName() before finish().
            if (_invalidId) {
                if (val != null) {
                    val.invalidId();
                }
                valid = false;
            }

            if (_invalidName) {
                if (val != null) {
                    val.invalidName();
                }
                valid = false;
            }

            if (!validMessage) {
                if (val != null) {
                    val.invalidMessage();
                }
                valid = false;
            }

            // After the specific callbacks, exactly one of valid() or invalid() is called.
            if (val != null) {
                if (valid) {
                    val.valid();
                }
                else {
                    val.invalid();
                }
            }

            return valid;
        }

        /**
         * Finalizes the signature and returns
         *
         * @return {@code true} if the signature is valid; {@code false} if the signature is not valid
         */
        public boolean finish() {
            // The cast picks this overload; a bare null would be ambiguous with finish(byte[]) and
            // finish(String).
            return finish((Signature.Validation)null);
        }

        /**
         * Finalizes the signature after updating it with a message body.
         *
         * @param message Bytes to verify.
         * @return {@code true} if signature is valid; otherwise, {@code false}
         */
        public boolean finish(byte[] message) {
            return finish(message, null);
        }

        /**
         * Finalizes the signature after updating it with a message body and notifies an object about fine-grained
         * results. A {@link DefaultValidation} class is provided for convenience.
         *
         * @param message Bytes to verify.
         * @param val  An interface to notify about signature validation results
         * @return {@code true} if signature is valid; otherwise, {@code false}
         */
        public boolean finish(byte[] message, Validation val) {
            // Message bytes are added after the nonce and date already fed in by the constructor.
            updateBytes(message);
            return finish(val);
        }

        /**
         * Finalizes the signature after updating it with a message string.
         *
         * @param message UTF-8 string to verify.
         * @return {@code true} if signature is valid; otherwise, {@code false}
         */
        public boolean finish(String message) {
            return finish(message, null);
        }

        /**
         * Finalizes the signature and notifies an object about fine-grained results. A {@link DefaultValidation} class is
         * provided for convenience.
         *
         * @param message UTF-8 string to verify.
         * @param val  An interface to notify about signature validation results
         * @return {@code true} if signature is valid; otherwise, {@code false}
         */
        public boolean finish(String message, Validation val) {
            updateString(message);
            return finish(val);
        }

        /**
         * Updates the signature using part of a byte array.
         *
         * @param message a message buffer.
         * @param start    the message body's start offset
         * @param length   the number of bytes in the message.
         * @return this {@code Verifier} object
         */
        public Verifier update(byte[] message, int start, int length) {
            updateBytes(message, start, length);
            return this;
        }

        /**
         * Updates the signature using the start of a byte array.
         *
         * @param message a message buffer.
         * @param length   the number of bytes in the message.
         * @return this {@code Verifier} object
         */
        public Verifier update(byte[] message, int length) {
            updateBytes(message, length);
            return this;
        }

        /**
         * Updates the signature using a byte array.
         *
         * @param message a message buffer.
         * @return this {@code Verifier} object
         */
        public Verifier update(byte[] message) {
            updateBytes(message);
            return this;
        }

        /**
         * Updates the signature using a Java string.
         *
         * @param message Java string source
         * @return this {@code Verifier} object
         */
        public Verifier update(String message) {
            updateString(message);
            return this;
        }

        /**
         * Marks the signature's id as invalid
         */
        public void invalidId() {
            // Takes effect only if called before finish().
            _invalidId = true;
        }

        /**
         * Marks the signature's name as invalid
         */
        public void invalidName() {
            _invalidName = true;
        }

        /**
         * Private constructor that creates a verifier for a signature.
         *
         * @param publicKey The key used to verify the signature.
         */
        private Verifier(PublicKey publicKey) {
            super();

            try {
                _sig.initVerify(publicKey);
            }
            catch (InvalidKeyException ex) {
                throw new ExArg(ex, "Invalid key").raise();
            }

            // The nonce and the creation date are verified ahead of the message

            byte[] nonce = getNonceBytes();
            // Replays the stored nonce and date in the same order the Signer used, so the nonce
            // and created fields must be loaded before verify() is called.
            update(nonce);
            update(getCreatedText());

        }

        // Whether the id was marked invalid
        private boolean _invalidId;

        // Whether the name was marked invalid
        private boolean _invalidName;
    }

    /**
     * Uses this object's algorithm, nonce, creation date and signature as they are now, e.g. as
     * loaded through Signature(Data).
     */
    public Verifier verify(PublicKey publicKey) {
        return new Verifier(publicKey);
    }

    // The unique identity for this signature.
    private String _id;

    // The signature name
    private String _name;

    // The signature algorithm name.
    private String _algorithm;

    // The signature's Base64-encoded nonce
    private String _nonce;

    // The date on which this signature was created.
    private Date _created;

    // The signature derived from the nonce, creation date and the message
    private String _signature;
}
