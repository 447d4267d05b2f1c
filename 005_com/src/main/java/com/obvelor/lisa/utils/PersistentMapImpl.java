package com.obvelor.lisa.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

/**
 * The registry side of the persistent map: string values under a namespace and a key, kept as rows
 * of LISA_PERSISTENT_MAP (see {@link PersistentMapEntry}) in the registry's reporting database, so
 * they survive restarts. Each call uses its own entity manager and closes it again.
 */
public class PersistentMapImpl {

    private PersistentMapImpl() {
    }

    private static EntityManager newEm() {
        return JpaUtil.getReportUtil().getIsolatedEm();
    }

    /**
     * @return the value stored under namespace and key, or null when there is none
     */
    public static String get(String namespace, String key) {
        EntityManager em = newEm();
        try {
            PersistentMapEntry entry = em.find(PersistentMapEntry.class, new PersistentMapPK(namespace, key));
            return entry == null ? null : entry.getValue();
        } finally {
            em.close();
        }
    }

    /**
     * Stores the value under namespace and key, replacing what was there.
     *
     * @return the value the key had before, or null
     */
    public static String put(String namespace, String key, String value) {
        EntityManager em = newEm();
        try {
            EntityTransaction tx = em.getTransaction();
            try {
                tx.begin();
                PersistentMapEntry entry = em.find(PersistentMapEntry.class, new PersistentMapPK(namespace, key));
                String old = null;
                if (entry == null) {
                    em.persist(new PersistentMapEntry(namespace, key, value));
                } else {
                    old = entry.getValue();
                    entry.setValue(value);
                }
                tx.commit();
                return old;
            } finally {
                if (tx.isActive()) {
                    tx.rollback();
                }
            }
        } finally {
            em.close();
        }
    }

    /**
     * Removes the value stored under namespace and key.
     *
     * @return the value the key had, or null
     */
    public static String remove(String namespace, String key) {
        EntityManager em = newEm();
        try {
            EntityTransaction tx = em.getTransaction();
            try {
                tx.begin();
                PersistentMapEntry entry = em.find(PersistentMapEntry.class, new PersistentMapPK(namespace, key));
                String old = null;
                if (entry != null) {
                    old = entry.getValue();
                    em.remove(entry);
                }
                tx.commit();
                return old;
            } finally {
                if (tx.isActive()) {
                    tx.rollback();
                }
            }
        } finally {
            em.close();
        }
    }

    /**
     * @return all keys and values of the namespace (empty when there are none)
     */
    public static Map<String, String> getAll(String namespace) {
        EntityManager em = newEm();
        try {
            TypedQuery<PersistentMapEntry> query = em.createNamedQuery("getAllPersistentMapEntriesByNamespace", PersistentMapEntry.class);
            query.setParameter("namespace", namespace);
            List<PersistentMapEntry> entries = query.getResultList();
            Map<String, String> result = new HashMap<String, String>();
            for (PersistentMapEntry entry : entries) {
                result.put(entry.getPk().getKey(), entry.getValue());
            }
            return result;
        } finally {
            em.close();
        }
    }
}
