package com.sencha.security;

import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.JsonUtil;
import com.sencha.util.PathUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * A {@link Certificate.Store} kept in one folder. The certificates in the folder's JSON files are
 * read when the store is opened (other JSON files are skipped); {@link #put} writes a certificate
 * as {@code <id>.json}.
 */
public class CertificateFileStore implements Certificate.Store {
    /**
     * How the certificates lie in the folder.
     */
    public enum Mode {
        /**
         * Each certificate is a JSON file directly in the folder.
         */
        DIR
    }

    /**
     * Opens the store; the folder must exist.
     */
    public CertificateFileStore(File dir, Mode mode) {
        _dir = PathUtil.getCanonicalFile(dir);
        _mode = mode;

        if (!_dir.isDirectory()) {
            throw new ExNotFound("Certificate folder does not exist: {0}", _dir).raise();
        }

        File[] files = _dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".json");
            }
        });
        if (files == null) {
            throw new ExNotFound("Cannot read certificate folder: {0}", _dir).raise();
        }

        for (File file : files) {
            Certificate.Data data;
            try {
                data = JsonUtil.loadJson(file, Certificate.Data.class);
            }
            catch (Exception ex) {
                _logger.debug("Skipping {} - not JSON ({})", file, ex.getMessage());
                continue;
            }
            if (data == null || data.id == null || data.publicKey == null) {
                // not a certificate (e.g. a catalog or a private key)
                continue;
            }
            try {
                add(new Certificate(data));
            }
            catch (Exception ex) {
                _logger.warn("Skipping invalid certificate {}: {}", file, ex.getMessage());
            }
        }
        _logger.debug("Loaded {} certificate(s) from {} ({})", _certs.size(), _dir, _mode);
    }

    @Override
    public void put(Certificate cert) {
        add(cert);
        cert.save(new File(_dir, cert.getId() + ".json"));
    }

    @Override
    public Certificate getById(String id) {
        return id == null ? null : _certs.get(id);
    }

    @Override
    public Collection<Certificate> getByName(String name) {
        List<Certificate> found = new ArrayList<Certificate>();
        for (Certificate cert : _certs.values()) {
            if (cert.getName() != null && cert.getName().equals(name)) {
                found.add(cert);
            }
        }
        Collections.sort(found, Certificate.NEWEST_FIRST);
        return found;
    }

    private void add(Certificate cert) {
        _certs.put(cert.getId(), cert);
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private final Map<String, Certificate> _certs = new LinkedHashMap<String, Certificate>();
    private final File _dir;
    private final Mode _mode;
}
