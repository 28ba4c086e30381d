/*
 * Tests LocalRepository with package files that PkgFixture.makePkg builds, unsigned, with
 * MakePkgTask. init with an owner name gives a repository a signing certificate with a private
 * key. The tests add package files and check signatures, the locker seal, stored zip entries, the
 * catalog and extraction, and they reopen the folder to check that certificate and catalog are
 * read back. Refusals go through expectRefused, which requires an ExFile and an empty catalog. The
 * auto-sign test appends settings to the repository's sencha.cfg and then constructs the
 * repository anew.
 */
package com.sencha.tools.pkg;

import com.sencha.exceptions.ExFile;
import com.sencha.security.Certificate;
import com.sencha.security.Signature;
import com.sencha.util.FileUtil;
import com.sencha.util.StreamUtil;
import com.sencha.util.ZipUtil;

import java.io.File;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LocalRepositoryTest {

    /**
     * A new folder is made for each test, so every repository starts empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An initialized repository owns a certificate; its owner's unsigned package (made by
     * MakePkgTask) is signed as it is added, its locker sealed, and it is listed in the catalog and
     * extracted without the locker. Reopened, the repository has its certificate and the package.
     */
    @Test
    public void ownerPackageAddedListedExtracted() throws Exception {
        File dir = tmp.newFolder("repo");
        LocalRepository repo = new LocalRepository(dir, null);
        assertFalse(repo.isInitialized());
        repo.init("alice");
        assertTrue(repo.isInitialized());
        assertFalse(repo.isAnonymous());
        Certificate cert = repo.getSigningCertificate();
        assertEquals("alice", cert.getName());
        assertNotNull(cert.getPrivateKey());

        // The package has a locker named "secret" whose key is "top-secret" and which holds the
        // resources folder.
        Model.Package pkg = repo.addPackage(makePkg("foo", "alice", true));
        assertEquals(1, pkg.getSignatures().size());
        assertEquals(cert.getId(), pkg.getSignatures().get(0).getId());
        assertNotNull(pkg.getSeal("secret"));

        // Stored packages go under pkgs/NAME/VERSION/NAME.pkg.
        File stored = new File(dir, "pkgs/foo/1.0.0/foo.pkg");
        String json = ZipUtil.readEntry(stored, "package.json");
        assertFalse("locker key left in the clear", json.contains("top-secret"));
        assertNotNull(ZipUtil.readEntry(stored, ".locker/secret"));
        assertTrue(FileUtil.readFile(new File(dir, "pkgs/catalog.json")).contains("\"foo\""));

        LocalRepository reopened = new LocalRepository(dir, null);
        assertEquals(cert.getId(), reopened.getSigningCertificate().getId());
        assertNotNull(reopened.getSigningCertificate().getPrivateKey());
        Model.Package listed = reopened.getLocalCatalog().getPackage("foo");
        assertNotNull(listed);
        // The test fails if this check throws.
        reopened.verifySignedPackage(listed);

        File out = tmp.newFolder("out");
        reopened.extractPackage(listed, out);
        assertEquals("Ext.define('Foo', {});", FileUtil.readFile(new File(out, "src/Foo.js")));
        assertTrue(new File(out, "package.json").exists());
        // The locker and its content, resources/secret.txt, are both left out of the extracted
        // folder.
        assertFalse(new File(out, ".locker/secret").exists());
        assertFalse(new File(out, "resources/secret.txt").exists());
    }

    /**
     * Unsigned packages are refused from another creator (an anonymous repository refuses them
     * from anyone: PackageJobsTest); a signed package whose descriptor was altered afterwards is
     * refused.
     */
    @Test
    public void unsignedOrTamperedPackagesRefused() throws Exception {
        LocalRepository repo = new LocalRepository(tmp.newFolder("repo"), null);
        repo.init("alice");
        // The creator differs from the owner named in init, so the unsigned package is refused.
        expectRefused(repo, makePkg("bar", "mallory", false));

        // An unsigned package from the owner is accepted and signed on add, which gives the signed
        // file copied below.
        repo.addPackage(makePkg("foo", "alice", false));
        File signed = new File(repo.getPackagesDir(), "foo/1.0.0/foo.pkg");
        File tampered = new File(tmp.getRoot(), "foo-tampered.pkg");
        FileUtil.copy(signed, tampered);
        final String json = ZipUtil.readEntry(tampered, "package.json").replace("Foo package", "Evil package");
        // Every entry except package.json is written back with the data read from it, and finish
        // appends package.json with the changed summary, so only the descriptor differs from the
        // signed file.
        ZipUtil.update(tampered, new ZipUtil.Updater() {
            public void onEntry(ZipUtil.EntryWriter writer) {
                if (!writer.getName().equals("package.json")) {
                    writer.replace(StreamUtil.readAllData(writer.getEntityStream()));
                }
            }

            public void finish(ZipUtil.EntryWriter writer) {
                writer.append("package.json", json);
            }
        });
        // A third owner, so neither package comes from this repository's owner and only its
        // signature decides.
        LocalRepository other = new LocalRepository(tmp.newFolder("other"), null);
        other.init("carol");
        expectRefused(other, tampered);
        // The untouched signed copy is accepted, summary intact, which shows the refusal above
        // came from the altered descriptor.
        assertEquals("Foo package", other.addPackage(signed).getSummary());
    }

    /**
     * A package whose certificate is vouched for by a trusted signer is signed by the repository
     * too when added (auto-sign); one signed by an expired certificate, vouched for the same way,
     * is never trusted, so it is added as it is.
     */
    @Test
    public void expiredCertificateNotTrusted() throws Exception {
        // The root certificate expires one day (86400000 ms) from now.
        Certificate root = generate("root", new Date(System.currentTimeMillis() + 86400000L));

        LocalRepository bob = new LocalRepository(tmp.newFolder("bob"), null);
        bob.init("bob");
        bob.getCertificateStore().put(root);
        // autosign.match names the creator to sign for, and autosign.trust names the certificate
        // that must vouch for that creator's certificate.
        FileUtil.writeFile(new File(bob.getBaseDir(), ".sencha/repo/sencha.cfg"),
                FileUtil.readFile(new File(bob.getBaseDir(), ".sencha/repo/sencha.cfg"))
                        + "\nrepo.local.autosign.match=alice\nrepo.local.autosign.trust=root\n");
        bob = new LocalRepository(bob.getBaseDir(), null);

        Model.Package fresh = bob.addPackage(publish("fresh", "foo", null, root));
        // The creator's own signature comes first and the repository's is second.
        assertEquals(2, fresh.getSignatures().size());
        assertEquals(bob.getSigningCertificate().getId(), fresh.getSignatures().get(1).getId());

        // The creator's certificate expired one second ago, although root still vouches for it.
        Model.Package old = bob.addPackage(publish("old", "bar", new Date(System.currentTimeMillis() - 1000), root));
        assertEquals(1, old.getSignatures().size());
        for (Signature sig : old.getSignatures()) {
            assertFalse(sig.getId().equals(bob.getSigningCertificate().getId()));
        }
    }

    /**
     * Makes alice's repository (her certificate signed by root), adds her package there and
     * returns the signed package file.
     */
    private File publish(String folder, String name, Date expires, Certificate root) throws Exception {
        Certificate.GenerateData gen = new Certificate.GenerateData();
        gen.name = "alice";
        gen.expires = expires;
        LocalRepository alice = new LocalRepository(tmp.newFolder(folder), null);
        alice.init(gen);
        // Root vouches for the creator's certificate before the package is signed with it.
        alice.getSigningCertificate().signWith(root);
        alice.addPackage(makePkg(name, "alice", false));
        return new File(alice.getPackagesDir(), name + "/1.0.0/" + name + ".pkg");
    }

    private static void expectRefused(LocalRepository repo, File pkgFile) {
        try {
            repo.addPackage(pkgFile);
            fail("package accepted: " + pkgFile);
        } catch (ExFile expected) {
        }
        // The refused add left nothing behind; this holds only because every repository passed
        // here starts with an empty catalog.
        assertEquals(0, repo.getLocalCatalog().getSize());
    }

    private File makePkg(String name, String creator, boolean locker) throws Exception {
        return PkgFixture.makePkg(tmp, name, creator, locker);
    }

    private static Certificate generate(String name, Date expires) {
        Certificate.GenerateData data = new Certificate.GenerateData();
        data.name = name;
        data.expires = expires;
        return Certificate.generate(data);
    }
}
