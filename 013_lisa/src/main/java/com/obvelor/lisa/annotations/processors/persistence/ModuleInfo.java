package com.obvelor.lisa.annotations.processors.persistence;

import java.io.Serializable;

/**
 * Bean to represent the info from a {@link com.obvelor.lisa.annotations.Module} annotation: the
 * module's key, its resource bundle, the keys of the modules it depends on, and the annotated class.
 */
public class ModuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String bundle;
    private String[] depends;
    private String annotatedClass;
    private String moduleKey;

    public ModuleInfo() {
        this(null, null, new String[0]);
    }

    public ModuleInfo(String key, String bundle, String[] depends) {
        this.key = key;
        this.bundle = bundle;
        this.depends = depends == null ? new String[0] : depends;
    }

    public String getKey() {
        return key;
    }

    public String getBundle() {
        return bundle;
    }

    public String[] getDepends() {
        return depends;
    }

    public String getAnnotatedClass() {
        return annotatedClass;
    }

    public void setAnnotatedClass(String annotatedClass) {
        this.annotatedClass = annotatedClass;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public void setModuleKey(String moduleKey) {
        this.moduleKey = moduleKey;
    }
}
