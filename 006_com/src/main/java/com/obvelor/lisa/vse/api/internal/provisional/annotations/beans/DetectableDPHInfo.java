/*
 * Pairs a protocol descriptor with the content detectors registered for it and with the
 * request/response side the protocol covers. The side is computed once, at construction, from
 * whether the protocol has its "REQ" and "RESP" settings set. Equality and hashing use only the
 * protocol and the side, never the detectors. The reported weight comes from the first detector
 * alone.
 */
package com.obvelor.lisa.vse.api.internal.provisional.annotations.beans;

import com.google.common.base.Objects;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.vse.ContentDetectorInfo;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;

import java.util.Arrays;

@Deprecated
public final class DetectableDPHInfo {
    private final ProtocolInfo dph;
    private ContentDetectorInfo[] detectors;
    private Side side;

    public DetectableDPHInfo(ProtocolInfo dph) {
        this.dph = dph;
        if (dph != null) {
            // The side stays null when no protocol is given
            this.side = Side.determineSide(dph);
        }
        // Starting with an empty array lets addDetector, getWeight and toString run without null
        // checks.
        this.detectors = new ContentDetectorInfo[0];
    }

    public DetectableDPHInfo(ProtocolInfo dph, ContentDetectorInfo[] detectors) {
        this.dph = dph;
        this.detectors = detectors;
        // Unlike the one-argument constructor, this one requires a non-null dph, because
        // determineSide reads it directly.
        this.side = Side.determineSide(dph);
    }

    public ProtocolInfo getDph() {
        return dph;
    }

    public void addDetector(ContentDetectorInfo detector) {
        // Each add copies into an array one slot longer. For example, with 2 detectors the copy
        // has length 3 and the new one lands at index 2. An array returned earlier by getDetectors
        // does not see the addition.
        ContentDetectorInfo[] cdiList = Arrays.copyOf(detectors, detectors.length + 1);
        cdiList[cdiList.length - 1] = detector;
        this.detectors = cdiList;
    }

    public ContentDetectorInfo[] getDetectors() {
        return detectors;
    }

    public int getWeight() {
        // The first detector is asked for its weight, keyed by the protocol's class name; with no
        // detectors the weight is 0. When detectors exist, dph must be non-null.
        return detectors.length > 0 ? detectors[0].getWeightForDPH(dph.getClassName()) : 0;
    }

    public Side getSide() {
        return side;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }

        DetectableDPHInfo dphInfo = (DetectableDPHInfo) o;

        // Detectors are left out, so two infos with the same protocol and side are equal even when
        // their detector lists differ; hashCode mirrors this.
        return (this.dph == null ? dphInfo.dph == null : this.dph.equals(dphInfo.dph))
                && this.side == dphInfo.side;
    }

    @Override
    public int hashCode() {
        int result = dph != null ? dph.hashCode() : 0;
        result = 31 * result + (side != null ? side.hashCode() : 0);
        return result;
    }

    public static enum Side {
        REQ,
        RSP,
        BOTH;

        public static Side determineSide(ProtocolInfo dphInfo) {
            // The both-set case must be tested first, or the single "REQ" branch would return REQ.
            // For example, only "RESP" set gives RSP.
            if (dphInfo.isSet("REQ")
                    && dphInfo.isSet("RESP")) {
                return BOTH;
            } else if (dphInfo.isSet("REQ")) {
                return REQ;
            } else if (dphInfo.isSet("RESP")) {
                return RSP;
            }

            // Neither side is set
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (ContentDetectorInfo detector : detectors) {
            sb.append(detector.getAnnotatedClass());
            sb.append(",");
        }
        // Overwrites the trailing comma with ']'; with no detectors it appends ']' after the
        // opening '[' instead, giving "[]".
        if (detectors.length > 0) {
            sb.setCharAt(sb.length() - 1, ']');
        } else {
            sb.append(']');
        }

        return Objects.toStringHelper(this)
                .add("DPH", dph)
                .add("Side", side)
                .add("Content Detectors", sb)
                .toString();
    }
}
