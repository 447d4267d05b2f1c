/*
 * Represents an ordered group of detection candidates as a single DPHInfo: a head copied from one
 * candidate, followed by child candidates. Its detected weight is the head's weight plus the sum
 * of the children's weights. generateDefaultDPHInfoChains builds the REST-then-JSON and
 * REST-then-XML chains only while the shared static list is empty, then returns that same list on
 * every later call.
 */
package com.obvelor.lisa.vse.stateful.detection;

import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DPHInfoChain extends DPHInfo {

    private transient List<DPHInfo> childrenDphInfos;

    /**
     * This list is shared by all callers and filled only once, whatever candidates are passed to
     * later calls.
     */
    private static final List<DPHInfo> defaultDPHInfoChains = new ArrayList<>();

    {
        // This initializer runs only after super(other) returns, so the field is still null during
        // DPHInfo's own constructor.
        childrenDphInfos = new ArrayList<>();
    }

    public DPHInfoChain(DPHInfo other) {
        super(other);
    }

    // The weight of a chain is its own weight plus the weights of all its children, computed on the fly.
    @Override
    public int getDetectedWeight() {
        int totalDetectedWeight = super.getDetectedWeight();
        // The null check covers the window before the initializer runs, for example when the
        // superclass constructor calls this method.
        if (childrenDphInfos != null) {
            for (DPHInfo dphInfo : childrenDphInfos) { totalDetectedWeight += dphInfo.getDetectedWeight(); }
        }
        return totalDetectedWeight;
    }

    public List<DPHInfo> getChildren() {
        return childrenDphInfos;
    }

    public synchronized void addChild(DPHInfo child) {
        childrenDphInfos.add(child);
    }

    public static synchronized List<DPHInfo> generateDefaultDPHInfoChains(List<DPHInfo> candidates) {
        if (defaultDPHInfoChains.isEmpty()) {
            Map<String, DPHInfo> dphInfoMap = new HashMap<>();

            addDPHInfoToMap("RestDataProtocol.name", dphInfoMap, candidates);
            addDPHInfoToMap("JSONDataProtocol2.name", dphInfoMap, candidates);
            addDPHInfoToMap("XMLDataProtocol.name", dphInfoMap, candidates);

            defaultDPHInfoChains.add(generateDPHInfoChain(dphInfoMap, "RestDataProtocol.name", "JSONDataProtocol2.name"));
            defaultDPHInfoChains.add(generateDPHInfoChain(dphInfoMap, "RestDataProtocol.name", "XMLDataProtocol.name"));
            // A chain is null when any of its name keys had no matching candidate, and such chains
            // are dropped here; for example, if there is no XML candidate, only the REST-JSON
            // chain remains.
            defaultDPHInfoChains.removeIf(chain -> chain == null);
        }
        return defaultDPHInfoChains;
    }

    private static DPHInfo findDPHInfoByNameKey(String nameKey, List<DPHInfo> candidates) {
        for (DPHInfo dphInfo : candidates) {
            // Existing chains are skipped, so a chain is never built from another chain, even when
            // the candidate list already holds chains.
            if (dphInfo instanceof DPHInfoChain) {
                continue;
            }
            if (dphInfo.getNameKey().equals(nameKey)) {
                return dphInfo;
            }
        }
        return null;
    }

    private static DPHInfoChain generateDPHInfoChain(Map<String, DPHInfo> dphInfoMap, String... nameKeys) {
        DPHInfoChain dphInfoChain = null;
        for (String nameKey : nameKeys) {
            DPHInfo dphInfo = dphInfoMap.get(nameKey);
            // A single missing part cancels the whole chain rather than producing a shorter one.
            if (dphInfo == null) return null;
            if (dphInfoChain == null) dphInfoChain = new DPHInfoChain(dphInfo);
            else dphInfoChain.addChild(dphInfo);
        }
        return dphInfoChain;
    }

    private static void addDPHInfoToMap(String nameKey, Map<String, DPHInfo> dphInfoMap, List<DPHInfo> candidates) {
        dphInfoMap.put(nameKey, findDPHInfoByNameKey(nameKey, candidates));
    }

}
