package com.obvelor.lisa.annotations.processors.persistence;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;

import java.util.Arrays;

/**
 * The members shared by the test object annotations ({@link com.obvelor.lisa.annotations.Step},
 * {@link com.obvelor.lisa.annotations.Assertion}, {@link com.obvelor.lisa.annotations.Filter},
 * {@link com.obvelor.lisa.annotations.Companion}, {@link com.obvelor.lisa.annotations.DataSet}):
 * the i18n keys and their module, the status, the categories and the controller and editor classes.
 */
public class TestObjectInfo extends ExtensionInfo {
    private static final long serialVersionUID = 1L;

    private String nameKey;
    private String descriptionKey;
    private String moduleKey;
    private TestObjectStatus status = TestObjectStatus.ACTIVE;
    private String[] category;
    private String editor;
    private String controller;

    public TestObjectInfo() {
    }

    public TestObjectInfo(TestObjectInfo other) {
        super(other);
        nameKey = other.nameKey;
        descriptionKey = other.descriptionKey;
        moduleKey = other.moduleKey;
        status = other.status;
        category = other.category == null ? null : Arrays.copyOf(other.category, other.category.length);
        editor = other.editor;
        controller = other.controller;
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

    public String getModuleKey() {
        return moduleKey;
    }

    public void setModuleKey(String moduleKey) {
        this.moduleKey = moduleKey;
    }

    public TestObjectStatus getStatus() {
        return status;
    }

    /**
     * A null status reads as {@link TestObjectStatus#ACTIVE}.
     */
    public void setStatus(TestObjectStatus status) {
        this.status = status == null ? TestObjectStatus.ACTIVE : status;
    }

    /**
     * Never null; no category reads as empty.
     */
    public String[] getCategory() {
        return category == null ? new String[0] : category;
    }

    public void setCategory(String[] category) {
        this.category = category;
    }

    public String getEditor() {
        return editor;
    }

    public void setEditor(String editor) {
        this.editor = editor;
    }

    public String getController() {
        return controller;
    }

    public void setController(String controller) {
        this.controller = controller;
    }
}
