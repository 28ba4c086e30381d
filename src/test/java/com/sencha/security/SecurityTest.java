package com.sencha.security;

import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExState;
import com.sencha.util.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SecurityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A certificate saved and loaded again (public part, then its private key) signs a package
     * descriptor; the public part alone verifies it through the stored JSON forms, and rejects an
     * altered descriptor or another signer. Private keys are bound to their certificate.
     */
    @Test
    public void certificateSignsAndVerifies() throws Exception {
        Certificate cert = generate("alice", 1);
        File certFile = tmp.newFile("cert.json");
        File keyFile = tmp.newFile("private-key.json");
        cert.save(certFile);
        cert.savePrivateKey(keyFile, null);

        Certificate loaded = Certificate.load(certFile);
        assertNull(loaded.getPrivateKey());
        assertEquals("alice", loaded.getName());
        assertTrue(loaded.isSameIdentity(cert));
        loaded.loadPrivateKey(keyFile, null);

        String descriptor = "{\"name\":\"foo\",\"version\":\"1.0.0\",\"creator\":\"alice\"}";
        Signature sig = loaded.sign().finish(descriptor);

        Signature stored = new Signature(JsonUtil.fromJson(JsonUtil.toJson(sig.getData()), Signature.Data.class));
        Certificate published = new Certificate(JsonUtil.fromJson(cert.stringify(), Certificate.Data.class));
        assertTrue(published.verify(stored).finish(descriptor));
        assertFalse(published.verify(stored).finish(descriptor.replace("1.0.0", "1.0.1")));
        assertFalse(generate("alice", 1).verify(stored).finish(descriptor));

        // a public part whose key was swapped no longer matches its id
        Certificate.Data forged = cert.getData();
        forged.publicKey = generate("mallory", 1).getData().publicKey;
        try {
            new Certificate(forged);
            fail("forged certificate accepted");
        } catch (ExArg expected) {
        }

        // the private key of another certificate is refused
        File otherKey = tmp.newFile("other-key.json");
        generate("alice", 1).savePrivateKey(otherKey, null);
        try {
            Certificate.load(certFile).loadPrivateKey(otherKey, null);
            fail("foreign private key accepted");
        } catch (ExArg expected) {
        }
    }

    /**
     * The signatures over a certificate: its own always checks; one by another certificate only
     * when the trust store knows that signer. An altered certificate fails them all, an unsigned
     * one reports so. Stores find certificates by id and by name (newest first), also when reopened.
     */
    @Test
    public void certificateChecksAndStores() throws Exception {
        Certificate root = generate("root", 1);
        Certificate user = generate("bob", 1);
        user.signWith(root);

        File dir = tmp.newFolder("certs");
        CertificateFileStore files = new CertificateFileStore(dir, CertificateFileStore.Mode.DIR);
        assertEquals("[valid 0 bob, skipped 1]", check(user, files));

        files.put(root);
        CertificateMultiStore trust = new CertificateMultiStore();
        trust.add(new CertificateFileStore(tmp.newFolder("empty"), CertificateFileStore.Mode.DIR));
        trust.add(new CertificateFileStore(dir, CertificateFileStore.Mode.DIR));
        assertEquals("[valid 0 bob, valid 1 root]", check(user, trust));

        Certificate.Data altered = user.getData();
        altered.email = "someone@else";
        assertEquals("[invalid 0 bob, invalid 1 root]", check(new Certificate(altered), trust));

        Certificate.Data unsigned = user.getData();
        unsigned.signatures = null;
        assertEquals("[not signed]", check(new Certificate(unsigned), trust));

        Thread.sleep(5);
        Certificate newer = generate("root", 1);
        trust.put(newer);
        assertEquals(root.getId(), trust.getById(root.getId()).getId());
        // put went to the first store, and is there when it is reopened
        List<Certificate> roots = new ArrayList<Certificate>(new CertificateFileStore(
                new File(tmp.getRoot(), "empty"), CertificateFileStore.Mode.DIR).getByName("root"));
        assertEquals(1, roots.size());
        assertEquals(newer.getId(), roots.get(0).getId());
        roots = new ArrayList<Certificate>(trust.getByName("root"));
        assertEquals(newer.getId(), roots.get(0).getId());
        assertEquals(root.getId(), roots.get(1).getId());
    }

    /**
     * A cipher's key wrapped for a certificate opens only with that certificate's private key;
     * data it encrypted decrypts with the unwrapped key (or the same key text), not with another
     * key, and not once altered.
     */
    @Test
    public void cryptorRoundTripWithWrappedKey() {
        Certificate owner = generate("owner", 1);
        Cryptor cryptor = Cryptor.create("locker key");
        String wrapped = cryptor.wrap(owner);

        String entitlement = "{\"minVersion\":\"1.0\",\"maxVersion\":\"2.0\"}";
        String sealed = cryptor.encrypt(entitlement);
        assertFalse(sealed.contains("minVersion"));
        assertEquals(entitlement, Cryptor.unwrap(owner, wrapped).decrypt(sealed));
        assertEquals(entitlement, Cryptor.create("locker key").decrypt(sealed));

        byte[] data = new byte[300];
        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte) i;
        }
        byte[] encrypted = cryptor.encrypt(data);
        assertArrayEquals(data, Cryptor.unwrap(owner, wrapped).decrypt(encrypted));

        expectState(() -> Cryptor.unwrap(generate("other", 1), wrapped));
        expectState(() -> Cryptor.unwrap(new Certificate(owner.getData()), wrapped));
        expectState(() -> Cryptor.create("other key").decrypt(sealed));
        encrypted[encrypted.length - 1] ^= 1;
        expectState(() -> cryptor.decrypt(encrypted));
    }

    private static void expectState(Runnable action) {
        try {
            action.run();
            fail("no ExState");
        } catch (ExState expected) {
        }
    }

    private static String check(Certificate cert, Certificate.Store trust) {
        final List<String> results = new ArrayList<String>();
        cert.check(trust, new Certificate.Check() {
            public void invalid(int index, Signature sig, Certificate signer) {
                results.add("invalid " + index + " " + signer.getName());
            }

            public void notSigned() {
                results.add("not signed");
            }

            public void skipped(int index, Signature sig) {
                results.add("skipped " + index);
            }

            public void valid(int index, Signature sig, Certificate signer) {
                results.add("valid " + index + " " + signer.getName());
            }
        });
        return results.toString();
    }

    private static Certificate generate(String name, int years) {
        Certificate.GenerateData data = new Certificate.GenerateData();
        data.name = name;
        data.email = name + "@example.com";
        data.setExpiresYears(years);
        return Certificate.generate(data);
    }
}
