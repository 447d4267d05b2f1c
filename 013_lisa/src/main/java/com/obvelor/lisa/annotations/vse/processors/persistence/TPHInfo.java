package com.obvelor.lisa.annotations.vse.processors.persistence;

import com.obvelor.lisa.annotations.vse.DataHandling;
import com.obvelor.lisa.annotations.vse.TPHEditorType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Bean to represent the info from a {@link com.obvelor.lisa.annotations.vse.TPH} annotation.
 */
public class TPHInfo extends VSEObjectInfo {
    private static final long serialVersionUID = 1L;

    private String dataNameKey;
    private DataHandling dataHandling = DataHandling.INCLUSIVE;
    private boolean allowsDuplicateSpecifics = true;
    private boolean supportsPcap;
    private EnumMap<TPHEditorType, List<String>> editors = new EnumMap<>(TPHEditorType.class);

    public TPHInfo() {
    }

    public TPHInfo(TPHInfo other) {
        super(other);
        dataNameKey = other.dataNameKey;
        dataHandling = other.dataHandling;
        allowsDuplicateSpecifics = other.allowsDuplicateSpecifics;
        supportsPcap = other.supportsPcap;
        for (Map.Entry<TPHEditorType, List<String>> e : other.getEditors().entrySet()) {
            editors.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    public String getDataNameKey() {
        return dataNameKey;
    }

    public void setDataNameKey(String dataNameKey) {
        this.dataNameKey = dataNameKey;
    }

    public DataHandling getDataHandling() {
        return dataHandling;
    }

    public void setDataHandling(DataHandling dataHandling) {
        this.dataHandling = dataHandling == null ? DataHandling.INCLUSIVE : dataHandling;
    }

    public boolean getAllowsDuplicateSpecifics() {
        return allowsDuplicateSpecifics;
    }

    public void setAllowsDuplicateSpecifics(boolean allowsDuplicateSpecifics) {
        this.allowsDuplicateSpecifics = allowsDuplicateSpecifics;
    }

    public boolean getSupportsPcap() {
        return supportsPcap;
    }

    public void setSupportsPcap(boolean supportsPcap) {
        this.supportsPcap = supportsPcap;
    }

    /**
     * The editor class names by editor type; never null.
     */
    public Map<TPHEditorType, List<String>> getEditors() {
        if (editors == null) {
            editors = new EnumMap<>(TPHEditorType.class);
        }
        return editors;
    }

    public void addEditor(TPHEditorType type, String fqcn) {
        getEditors().computeIfAbsent(type, k -> new ArrayList<>()).add(fqcn);
    }
}
