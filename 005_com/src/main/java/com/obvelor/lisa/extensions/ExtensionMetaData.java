package com.obvelor.lisa.extensions;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.ExtensionInfoPersister;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.LisaPersister;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;
import com.obvelor.util.Dependencies;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Run-time view of the extension metadata that the annotation processors of the build wrote
 * (see {@link ExtensionInfoPersister}): for each kind of info bean, the beans of every plug-in on
 * the class path of {@link Dependencies#getClassLoader()}. Each kind is read once, on first request.
 */
public final class ExtensionMetaData {

    private static final Log log = LogFactory.getLog(ExtensionMetaData.class);

    private static ExtensionMetaData instance;

    private final LisaPersister persister;
    private final Map<Class<?>, Set<?>> cache = new HashMap<>();

    private ExtensionMetaData() throws IOException {
        persister = LisaPersister.getPersister(true, ExtensionInfoPersister.class);
    }

    /**
     * @return the shared instance
     */
    public static synchronized ExtensionMetaData getExtensionMetaData() {
        if (instance == null) {
            try {
                instance = new ExtensionMetaData();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot set up the extension metadata: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    /**
     * All infos of exactly the given bean class (e.g. {@code ModuleInfo.class}, {@code DPHInfo.class}).
     *
     * @return an unmodifiable set, empty if no plug-in declares one
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> Set<T> getInfosForType(Class<T> infoType) {
        Set<T> infos = (Set<T>) cache.get(infoType);
        if (infos == null) {
            try {
                infos = persister.load(Dependencies.getClassLoader(), infoType);
            } catch (IOException e) {
                log.error("Cannot read the extension metadata for " + infoType.getName() + ": " + e.getMessage(), e);
                infos = Collections.emptySet();
            }
            cache.put(infoType, infos);
        }
        return infos;
    }

    /**
     * The info of the given bean class whose annotated class is the given extension class.
     *
     * @return the info, or null if the class declares none of that kind
     */
    public <T extends ExtensionInfo> T getInfoForExtensionClass(Class<T> infoType, Class<?> extensionClass) {
        if (extensionClass == null) {
            return null;
        }
        String name = extensionClass.getName();
        for (T info : getInfosForType(infoType)) {
            if (name.equals(info.getAnnotatedClass())) {
                return info;
            }
        }
        return null;
    }
}
