package com.obvelor.lisa.annotations.vse.processors.persistence;

import com.obvelor.lisa.annotations.vse.DPHEditorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Bean to represent the info from a {@link com.obvelor.lisa.annotations.vse.DPH} annotation: the
 * sides the data protocol serves, its content detectors (class names) with its detected weight, and
 * its editors (class names by editor type).
 */
public class DPHInfo extends VSEObjectInfo {
    private static final long serialVersionUID = 1L;

    private boolean forRequests;
    private boolean forResponses;
    private boolean forTransientResponses;
    private String[] detectors = new String[0];
    private int detectedWeight;
    private EnumMap<DPHEditorType, List<String>> editors = new EnumMap<>(DPHEditorType.class);

    public DPHInfo() {
    }

    /**
     * Copy constructor; a null source gives an empty info.
     */
    public DPHInfo(DPHInfo other) {
        super(other == null ? new DPHInfo() : other);
        if (other != null) {
            forRequests = other.forRequests;
            forResponses = other.forResponses;
            forTransientResponses = other.forTransientResponses;
            detectors = Arrays.copyOf(other.getDetectors(), other.getDetectors().length);
            detectedWeight = other.detectedWeight;
            for (Map.Entry<DPHEditorType, List<String>> e : other.getEditors().entrySet()) {
                editors.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
    }

    public boolean getForRequests() {
        return forRequests;
    }

    public void setForRequests(boolean forRequests) {
        this.forRequests = forRequests;
    }

    public boolean getForResponses() {
        return forResponses;
    }

    public void setForResponses(boolean forResponses) {
        this.forResponses = forResponses;
    }

    public boolean getForTransientResponses() {
        return forTransientResponses;
    }

    public void setForTransientResponses(boolean forTransientResponses) {
        this.forTransientResponses = forTransientResponses;
    }

    /**
     * Never null.
     */
    public String[] getDetectors() {
        return detectors == null ? new String[0] : detectors;
    }

    public void setDetectors(String[] detectors) {
        this.detectors = detectors;
    }

    /**
     * Adds a content detector class name (a repeat is added again).
     */
    public void addDetector(String detector) {
        String[] d = Arrays.copyOf(getDetectors(), getDetectors().length + 1);
        d[d.length - 1] = detector;
        detectors = d;
    }

    public int getDetectedWeight() {
        return detectedWeight;
    }

    public void setDetectedWeight(int detectedWeight) {
        this.detectedWeight = detectedWeight;
    }

    /**
     * The editor class names by editor type; never null.
     */
    public Map<DPHEditorType, List<String>> getEditors() {
        if (editors == null) {
            editors = new EnumMap<>(DPHEditorType.class);
        }
        return editors;
    }

    public void addEditor(DPHEditorType type, String fqcn) {
        getEditors().computeIfAbsent(type, k -> new ArrayList<>()).add(fqcn);
    }
}
