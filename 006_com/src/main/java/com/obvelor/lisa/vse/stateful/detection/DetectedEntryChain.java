package com.obvelor.lisa.vse.stateful.detection;

import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to represent a detected chain of Content. It extends detected entry for simplicity (so,
 * for example, it can be applied to the Selection Rules Processor).
 */
public class DetectedEntryChain extends DetectedEntry {

    /**
     * Package-visible and mutable, unlike the pair values it extends.
     */
    List<DetectedEntry> detectedChildren;

    public DetectedEntryChain(DPHInfo dphInfo, DataProtocolConfiguration detectedConfig) {
        super(dphInfo, detectedConfig);
        this.detectedChildren = new ArrayList<>();
    }

    public List<DetectedEntry> getChildren() {
        return detectedChildren;
    }

    public void addChild(DetectedEntry child) {
        detectedChildren.add(child);
    }

    @Override
    public boolean equals(Object obj) {
        // The children are compared only when the inherited pair check already matched.
        boolean areEqual = super.equals(obj);

        // Explicit Children Check:
        if (areEqual) {
            // The cast assumes that matching pair values imply the other object is also a chain.
            if (getChildren() != null && ((DetectedEntryChain) obj).getChildren() == null) return false;
            if (getChildren() == null && ((DetectedEntryChain) obj).getChildren() != null) return false;
            if (getChildren() != null && ((DetectedEntryChain) obj).getChildren() != null) {
                // Child lists must match in order and content for chains to be equal.
                if (!getChildren().equals(((DetectedEntryChain) obj).getChildren())) return false;
            }
        }

        return areEqual;
    }

}
