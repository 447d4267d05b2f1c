package com.obvelor.lisa.internal.api.annotations.processors.persistence;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.Persistable;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.Filer;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

/**
 * Keeps the info beans the annotation processors gather and writes them, in the last round, as one
 * class-path resource per bean class (a serialized list of the beans) under {@link #getResourcePrefix()}.
 * The same class reads them back at run time: {@link #load(ClassLoader, Class)} merges every copy of
 * a bean class's resource found on the class path.
 * <p>
 * All processors of one compilation that ask for the same persister type with the same Filer share
 * one instance, so the resource of each bean class is written once.
 * </p>
 */
public abstract class LisaPersister {

    private static final Map<Class<? extends LisaPersister>, LisaPersister> shared = new HashMap<>();

    private final boolean readOnly;
    private Filer filer;
    /** bean class to (bean to bean), so that a bean seen again is merged into the one held */
    private final Map<Class<?>, Map<Object, Object>> infos = new LinkedHashMap<>();
    private boolean dirty;

    protected LisaPersister() {
        this(false);
    }

    protected LisaPersister(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * The persister of the given type for a compilation writing through the given Filer; shared by
     * all processors of that compilation.
     */
    public static synchronized LisaPersister getPersister(Filer filer, Class<? extends LisaPersister> type)
            throws IOException {
        LisaPersister persister = shared.get(type);
        if (persister == null || persister.filer != filer) {
            persister = create(false, type);
            persister.setFiler(filer);
            persister.initialize();
            shared.put(type, persister);
        }
        return persister;
    }

    /**
     * A new persister of the given type with no Filer yet: a writer gets its Filer later through
     * {@link #setFiler(Filer)}; a read-only one only reads.
     */
    public static LisaPersister getPersister(boolean readOnly, Class<? extends LisaPersister> type) throws IOException {
        return create(readOnly, type);
    }

    private static LisaPersister create(boolean readOnly, Class<? extends LisaPersister> type) throws IOException {
        try {
            LisaPersister persister = type.getDeclaredConstructor(boolean.class).newInstance(readOnly);
            return persister;
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create persister " + type.getName() + ": " + e, e);
        }
    }

    /**
     * Folder (ending in '/') of the resources this persister reads and writes.
     */
    protected abstract String getResourcePrefix();

    /**
     * Name of the class-path resource that holds the beans of the given class.
     */
    public String getResourceName(Class<?> infoType) {
        return getResourcePrefix() + infoType.getName() + ".ser";
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setFiler(Filer filer) {
        this.filer = filer;
    }

    /**
     * Starts a new gathering: forgets the beans held so far.
     */
    public synchronized void initialize() throws IOException {
        infos.clear();
        dirty = false;
    }

    /**
     * Adds a bean; a bean equal to one already held is merged into it.
     */
    public synchronized void addInfo(Serializable info) {
        if (readOnly) {
            throw new IllegalStateException("read-only persister");
        }
        put(info);
        dirty = true;
    }

    private void put(Object info) {
        Map<Object, Object> byInfo = infos.computeIfAbsent(info.getClass(), k -> new LinkedHashMap<>());
        Object held = byInfo.get(info);
        if (held instanceof Persistable && info instanceof Persistable) {
            Object merged = ((Persistable) held).merge((Persistable) info);
            byInfo.remove(held);
            byInfo.put(merged, merged);
        } else if (held == null) {
            byInfo.put(info, info);
        }
    }

    /**
     * The beans of exactly the given class held now.
     */
    public synchronized <T> Set<T> getInfos(Class<T> infoType) {
        Map<Object, Object> byInfo = infos.get(infoType);
        Set<T> result = new LinkedHashSet<>();
        if (byInfo != null) {
            for (Object o : byInfo.values()) {
                result.add(infoType.cast(o));
            }
        }
        return result;
    }

    /**
     * Writes the beans added since the last write, one resource per bean class, through the Filer.
     * Does nothing without a Filer or without new beans.
     */
    public synchronized void writeData() throws IOException {
        if (!dirty || filer == null) {
            return;
        }
        for (Map.Entry<Class<?>, Map<Object, Object>> entry : infos.entrySet()) {
            FileObject fo = filer.createResource(StandardLocation.CLASS_OUTPUT, "", getResourceName(entry.getKey()));
            try (OutputStream os = fo.openOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(os)) {
                oos.writeObject(new ArrayList<>(entry.getValue().values()));
            }
        }
        dirty = false;
    }

    /**
     * Reads every copy of the resource of the given bean class on the class path of the loader and
     * merges them (earlier copies first).
     */
    public synchronized <T> Set<T> load(ClassLoader loader, Class<T> infoType) throws IOException {
        String name = getResourceName(infoType);
        Enumeration<URL> urls = loader == null ? ClassLoader.getSystemResources(name) : loader.getResources(name);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            try (InputStream in = url.openStream(); ObjectInputStream ois = new LoaderObjectInputStream(in, loader)) {
                Object data = ois.readObject();
                for (Object o : (Collection<?>) data) {
                    if (infoType.isInstance(o)) {
                        put(o);
                    }
                }
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new IOException("Cannot read " + url + ": " + e, e);
            }
        }
        return Collections.unmodifiableSet(getInfos(infoType));
    }

    /** Resolves the classes of the beans through the given loader. */
    private static final class LoaderObjectInputStream extends ObjectInputStream {
        private final ClassLoader loader;

        LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
            super(in);
            this.loader = loader;
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            if (loader != null) {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    // fall back to the default resolution below
                }
            }
            return super.resolveClass(desc);
        }
    }
}
