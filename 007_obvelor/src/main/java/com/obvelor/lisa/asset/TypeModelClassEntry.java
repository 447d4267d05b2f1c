package com.obvelor.lisa.asset;

import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.TypeModelClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A registered class of the type model (asset, payload or operation class), made from the
 * information its annotation left in the extension metadata: the loaded class, its tag and types,
 * and its texts.
 *
 * @param <T> the kind of type model the class makes.
 */
public abstract class TypeModelClassEntry<T extends TypeModel> {

    private final TypeModelClassInfo info;
    private final Class<? extends T> typeModelClass;
    private final Set<String> types;

    /**
     * Loads the annotated class through the plug-in class loader.
     *
     * @throws LisaException if the class cannot be loaded.
     */
    @SuppressWarnings("unchecked")
    protected TypeModelClassEntry(TypeModelClassInfo info) throws LisaException {
        this.info = info;
        try {
            this.typeModelClass = (Class<? extends T>) Class.forName(info.getAnnotatedClass(), true, Dependencies.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new LisaException("Cannot load class " + info.getAnnotatedClass() + ": " + e.getMessage(), e);
        }
        Set<String> set = new LinkedHashSet<String>();
        if (info.getType() != null) {
            set.add(info.getType());
        }
        if (info.getSubTypes() != null) {
            set.addAll(Arrays.asList(info.getSubTypes()));
        }
        this.types = Collections.unmodifiableSet(set);
    }

    /**
     * Copies the given entry.
     */
    protected TypeModelClassEntry(TypeModelClassEntry<T> base) {
        this.info = base.info;
        this.typeModelClass = base.typeModelClass;
        this.types = base.types;
    }

    /**
     * @return true if the class is only used by code and not offered to the user.
     */
    public abstract boolean isInternal();

    public Class<? extends T> getTypeModelClass() {
        return typeModelClass;
    }

    public String getClassName() {
        return typeModelClass.getName();
    }

    /**
     * @return the XML tag of the class.
     */
    public String getTag() {
        return info.getTag();
    }

    /**
     * @return the type the class makes (class name of the live objects).
     */
    public String getType() {
        return info.getType();
    }

    /**
     * @return the type and the sub types the class makes.
     */
    public Set<String> getTypes() {
        return types;
    }

    /**
     * @return the types the class stands for: its type and the sub types it declares.
     */
    public Set<String> getSubTypes() {
        return types;
    }

    /**
     * @return the shown name of the class.
     */
    public String getName() {
        return text(info.getClassI18N(), typeModelClass.getSimpleName());
    }

    public String getDescription() {
        return text(info.getDescriptionI18N(), null);
    }

    /**
     * @return the shown name of the type.
     */
    public String getTypeName() {
        return text(info.getTypeI18N(), info.getType());
    }

    /**
     * @return the shown name of the category.
     */
    public String getCategory() {
        return text(info.getCategoryI18N(), null);
    }

    /**
     * @return the annotation information of the class.
     */
    public TypeModelClassInfo getInfo() {
        return info;
    }

    /**
     * @return a new instance of the class, made with its no-argument constructor.
     */
    public T newInstance() throws LisaException {
        try {
            return typeModelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new LisaException("Cannot create an instance of " + typeModelClass.getName() + ": " + cause.getMessage(), cause);
        }
    }

    /**
     * Adds the usage to the set if the class implements the given interface.
     */
    protected <U> void detectUsage(Set<U> usages, U usage, Class<?> iface) {
        if (iface.isAssignableFrom(typeModelClass)) {
            usages.add(usage);
        }
    }

    private static String text(String moduleAndKey, String fallback) {
        if (StrUtil.isEmpty(moduleAndKey)) {
            return fallback;
        }
        if (moduleAndKey.indexOf(Resources.I18N_SEP) < 0) {
            return moduleAndKey;
        }
        return Resources.get(moduleAndKey);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return typeModelClass.equals(((TypeModelClassEntry<?>) o).typeModelClass);
    }

    @Override
    public int hashCode() {
        return typeModelClass.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
