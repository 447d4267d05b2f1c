package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;

import java.util.Arrays;

/**
 * The members shared by the "type model" annotations (asset, payload and operation classes): tag,
 * type, sub types and the i18n keys.
 */
public class TypeModelClassInfo extends ExtensionInfo {
    private static final long serialVersionUID = 1L;

    private String tag;
    private String type;
    private String[] subTypes;
    private String classI18N;
    private String descriptionI18N;
    private String typeI18N;
    private String categoryI18N;

    public TypeModelClassInfo() {
    }

    public TypeModelClassInfo(TypeModelClassInfo other) {
        super(other);
        tag = other.tag;
        type = other.type;
        subTypes = other.subTypes == null ? null : Arrays.copyOf(other.subTypes, other.subTypes.length);
        classI18N = other.classI18N;
        descriptionI18N = other.descriptionI18N;
        typeI18N = other.typeI18N;
        categoryI18N = other.categoryI18N;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String[] getSubTypes() {
        return subTypes;
    }

    public void setSubTypes(String[] subTypes) {
        this.subTypes = subTypes;
    }

    public String getClassI18N() {
        return classI18N;
    }

    public void setClassI18N(String classI18N) {
        this.classI18N = classI18N;
    }

    public String getDescriptionI18N() {
        return descriptionI18N;
    }

    public void setDescriptionI18N(String descriptionI18N) {
        this.descriptionI18N = descriptionI18N;
    }

    public String getTypeI18N() {
        return typeI18N;
    }

    public void setTypeI18N(String typeI18N) {
        this.typeI18N = typeI18N;
    }

    public String getCategoryI18N() {
        return categoryI18N;
    }

    public void setCategoryI18N(String categoryI18N) {
        this.categoryI18N = categoryI18N;
    }
}
