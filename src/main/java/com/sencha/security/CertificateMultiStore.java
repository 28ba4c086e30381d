package com.sencha.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A {@link Certificate.Store} made of several stores: lookups see them all, in the order they were
 * added; {@link #put} goes to the first one.
 */
public class CertificateMultiStore implements Certificate.Store {

    public void add(Certificate.Store store) {
        _stores.add(store);
    }

    @Override
    public void put(Certificate cert) {
        _stores.get(0).put(cert);
    }

    @Override
    public Certificate getById(String id) {
        for (Certificate.Store store : _stores) {
            Certificate cert = store.getById(id);
            if (cert != null) {
                return cert;
            }
        }
        return null;
    }

    @Override
    public Collection<Certificate> getByName(String name) {
        List<Certificate> found = new ArrayList<Certificate>();
        List<String> ids = new ArrayList<String>();
        for (Certificate.Store store : _stores) {
            for (Certificate cert : store.getByName(name)) {
                // the same certificate may be in more than one store
                if (!ids.contains(cert.getId())) {
                    ids.add(cert.getId());
                    found.add(cert);
                }
            }
        }
        Collections.sort(found, Certificate.NEWEST_FIRST);
        return found;
    }

    private final List<Certificate.Store> _stores = new ArrayList<Certificate.Store>();
}
