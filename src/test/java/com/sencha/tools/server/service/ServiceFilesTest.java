/*
 * Drives the service host's file, workspace and identity routes over HTTP and checks status codes,
 * content types and JSON bodies. Each test gets its own temporary folders, a TempHome and a
 * running host. A mount or workspace is registered by one request and then addressed by its id in
 * later paths, so within a test the add or load call has to come first. The identity tests check
 * what a sync did by loading LocalRepository afresh after it.
 */
package com.sencha.tools.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.sencha.command.TempHome;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.util.JsonUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service host's file routes over HTTP on a free loopback port: mounted folders (read, write,
 * append, list, download, delete), loaded workspaces, and the identity sync.
 */
public class ServiceFilesTest {
    /**
     * Gives each test its own folders to mount or load as workspaces; they are removed after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public TempHome home = new TempHome();

    /**
     * Serves a host with instance id "files-test" on a free loopback port for each test; every
     * request below goes through it.
     */
    @Rule
    public ServiceClient.Local _client = new ServiceClient.Local("files-test");

    @Test
    public void mountedFilesAreReadWrittenListedAndDeleted() throws Exception {
        File dir = tmp.newFolder("proj");
        // Adding a mount answers with the ids of all mounts, so with one mount it is exactly
        // ["proj"]. The folder path is URL-encoded because it holds slashes and may hold spaces.
        assertEquals("[\"proj\"]", _client.get("/mount/add?id=proj&directory=" + enc(dir)).text());
        assertEquals("[\"proj\"]", _client.get("/mount").text());

        // PUT writes (making the folders), POST appends, GET reads it back with the file's type.
        assertEquals(200, _client.send("PUT", "/mount/proj/docs/note.txt", "hello",
            "application/octet-stream").code);
        // POST appends " world" to the 5 bytes already written, giving the 11-byte "hello world"
        // that the size check below expects.
        assertEquals(200, _client.send("POST", "/mount/proj/docs/note.txt", " world",
            "application/octet-stream").code);
        ServiceClient.Answer answer = _client.get("/mount/proj/docs/note.txt");
        assertEquals("hello world", answer.text());
        // The type follows the .txt name rather than the octet-stream type the body was sent with.
        assertTrue(answer.contentType, answer.contentType.startsWith("text/plain"));

        // A folder lists its children; recursive lists theirs too.
        JsonObject listing = _client.get("/mount/proj").json().getAsJsonObject();
        assertTrue(listing.get("directory").getAsBoolean());
        // "docs" is the only child of proj, so index 0 is that folder.
        JsonObject docs = listing.getAsJsonArray("children").get(0).getAsJsonObject();
        assertEquals("docs", docs.get("name").getAsString());
        // Without recursive the listing stops one level down, so the child folder has no children
        // member at all rather than an empty array.
        assertNull(docs.get("children"));
        docs = _client.get("/mount/proj?recursive=true").json().getAsJsonObject()
            .getAsJsonArray("children").get(0).getAsJsonObject();
        JsonObject note = docs.getAsJsonArray("children").get(0).getAsJsonObject();
        assertEquals("note.txt", note.get("name").getAsString());
        // 5 bytes of "hello" plus 6 of " world" gives 11.
        assertEquals(11, note.get("size").getAsLong());

        // Downloaded, a folder comes as a zip of what it holds.
        answer = _client.get("/mount/proj/docs?download=true");
        assertEquals("application/zip", answer.contentType);
        // Entry names are relative to the downloaded folder, so the file comes as note.txt, not
        // docs/note.txt.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(answer.bytes))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("note.txt", entry.getName());
            assertEquals("hello world", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }

        // DELETE removes it; then it is not found, nor is an unknown mount.
        assertEquals(200, _client.send("DELETE", "/mount/proj/docs/note.txt", null, null).code);
        assertFalse(new File(dir, "docs/note.txt").exists());
        answer = _client.get("/mount/proj/docs/note.txt");
        // A missing file in a known mount is a 404, while an unknown mount id, checked below, is a
        // 500.
        assertEquals(404, answer.code);
        assertTrue(answer.text(), answer.text().contains("not found"));
        assertEquals(500, _client.get("/mount/nothing/note.txt").code);
    }

    @Test
    public void workspaceIsLoadedDescribedAndMounted() throws Exception {
        // Canonical, so that it compares equal to the path the service reports for the workspace.
        File ws = tmp.newFolder("ws").getCanonicalFile();
        // The workspace's sencha.cfg under .sencha/workspace is what the load finds by walking up
        // from the folder inside.
        write(new File(ws, ".sencha/workspace/sencha.cfg"), "workspace.note=service\n");
        write(new File(ws, "workspace.json"), "{\"title\": \"Demo\"}");
        File inside = new File(ws, "apps/one");
        inside.mkdirs();

        // Loading from a folder inside finds the workspace above it.
        JsonObject desc = _client.get("/workspace/load?id=demo&directory=" + enc(inside))
            .json().getAsJsonObject();
        assertEquals("workspace", desc.get("type").getAsString());
        assertEquals(ws.getPath(), desc.get("path").getAsString());
        assertEquals("[\"demo\"]", _client.get("/workspace").text());
        // Describing a loaded workspace by its id gives the same JSON that the load returned.
        assertEquals(desc, _client.get("/workspace/demo").json());
        // Loading also mounts the workspace under its id, so its files can be read through
        // /mount/demo.
        assertEquals("{\"title\": \"Demo\"}", _client.get("/mount/demo/workspace.json").text());

        // A folder in no workspace gives null.
        assertEquals("null", _client.get("/workspace/load?directory="
            + enc(tmp.newFolder("plain"))).text());
    }

    @Test
    public void identitySyncTrustsTheUsersCertificate() throws Exception {
        // A fresh certificate, one year valid, named as the user whose identity is synced.
        Certificate.GenerateData gen = new Certificate.GenerateData();
        gen.name = "service-user";
        gen.setExpiresYears(1);
        Certificate cert = Certificate.generate(gen);

        // The sync body carries the certificate's data as JSON under "cert".
        String body = "{\"cert\": " + JsonUtil.toJson(cert.getData()) + "}";
        ServiceClient.Answer answer = _client.post("/id/sync", body);
        assertEquals(answer.text(), 200, answer.code);
        // The certificate store now holds the synced certificate under its id.
        assertNotNull(LocalRepository.load().getCertificateStore().getById(cert.getId()));
        assertEquals("null", _client.get("/id/restore?userId=service-user").text());

        // A certificate without its public key is refused.
        answer = _client.post("/id/sync", "{\"cert\": {\"name\": \"x\"}}");
        // A refused certificate answers 500, and the error text names the missing public key.
        assertEquals(500, answer.code);
        assertTrue(answer.text(), answer.text().contains("no public key"));
    }

    /**
     * After a sync of another anonymous repository's (newer) certificate, the repository keeps
     * signing with its own certificate and key, and trusts the synced one.
     */
    @Test
    public void identitySyncKeepsTheRepositorysOwnCertificate() throws Exception {
        // The signing certificate's id before the sync, to compare with the one after it.
        String own = LocalRepository.load().getSigningCertificate().getId();
        // A second repository in a folder of its own; init gives it a certificate to sync into the
        // first.
        LocalRepository other = new LocalRepository(tmp.newFolder("other"), null);
        other.init();

        String body = "{\"cert\": " + JsonUtil.toJson(other.getCertificate().getData()) + "}";
        assertEquals(200, _client.post("/id/sync", body).code);
        assertEquals(200, _client.get("/id/restore?userId=anonymous").code);
        LocalRepository repo = LocalRepository.load();
        // The synced certificate did not replace the repository's own signing certificate.
        assertEquals(own, repo.getSigningCertificate().getId());
        assertNotNull(repo.getCertificateStore().getById(other.getCertificate().getId()));
    }

    /**
     * Paths go into query strings, so they are form-encoded as UTF-8: "/" becomes %2F and a space
     * becomes "+".
     */
    private static String enc(File file) throws Exception {
        return URLEncoder.encode(file.getPath(), "UTF-8");
    }

    private static void write(File file, String text) throws Exception {
        // Makes the parent folders first, so nested paths such as .sencha/workspace/sencha.cfg can
        // be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
