package com.obvelor.lisa.annotations.vse.processors.persistence;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;

/**
 * The members shared by the VSE object infos (transport and data protocols, TCP delimiters): the
 * id and the i18n keys with their module.
 */
public class VSEObjectInfo extends ExtensionInfo {
    private static final long serialVersionUID = 1L;

    private String moduleKey;
    private String nameKey;
    private String descriptionKey;
    private String id;

    public VSEObjectInfo() {
    }

    public VSEObjectInfo(VSEObjectInfo other) {
        super(other);
        moduleKey = other.moduleKey;
        nameKey = other.nameKey;
        descriptionKey = other.descriptionKey;
        id = other.id;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public void setModuleKey(String moduleKey) {
        this.moduleKey = moduleKey;
    }

    public String getNameKey() {
        return nameKey;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    public void setDescriptionKey(String descriptionKey) {
        this.descriptionKey = descriptionKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
