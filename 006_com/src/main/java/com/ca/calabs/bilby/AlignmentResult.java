/*
 * Wraps a map from each first-sequence position to a second-sequence position and answers gap and
 * overlap queries from neighbouring entries. It holds one entry more than the first sequence's
 * length. A jump of more than one between neighbours marks second-sequence characters with no
 * partner, while equal neighbours mark a first-sequence character with none.
 */
package com.ca.calabs.bilby;

import java.util.Map;

public class AlignmentResult {

    final Map<Integer, Integer> seqmap;

    public AlignmentResult(Map<Integer, Integer> sm) {
        seqmap = sm;
    }

    public final Map<Integer, Integer> getMapping() {
        return seqmap;
    }

    /**
     * True when second-sequence characters were skipped just before index, or at index 0 when the
     * entry is above zero; for example, entries 0 then 3 give true at index 1.
     */
    public boolean isSeq1PrevGap(int index) {
        int value = seqmap.get(index);
        if (index > 0) {
            int prevValue = seqmap.get(index - 1);
            return (value - prevValue > 1);
        } else {
            return (value > 0);
        }
    }

    public int getNextSeq2NonGap(int index) {
        int value = seqmap.get(index);
        if (index > 0) {
            int prevValue = seqmap.get(index - 1);
            while (index < seqmap.size() - 1 && value == prevValue) {
                index++;
                value = seqmap.get(index);
            }
        } else {
            int prevValue = seqmap.get(index);
            while (index < seqmap.size() - 1 && value == prevValue) {
                index++;
                value = seqmap.get(index);
            }
            // At index 0 the loop compares against the same entry, so it always advances at least
            // once if possible; stepping back undoes that. A single entry gives no step to undo.
            if (index > 0) {
                index--;
            }
        }
        return index;
    }

    /**
     * Compares the entry just before the span with the entry at its end, both clamped to the map;
     * for example, entries [0,1,1,2,3] with index 2 and len 1 compare 1 with 2, so the result is
     * true.
     */
    public boolean hasOverlap(int index, int len) {
        if (index == 0 && index + len >= seqmap.size() - 2)  { // End of message.
            return true;
        } else {
            int i = Math.max(0, index - 1);
            int c = Math.min(index + len, seqmap.size() - 2);
            int vi = seqmap.get(i); // Initial value.
            int vc = seqmap.get(c); // Current value.
            return (vc > vi);
        }
    }

    public int getPrevSeq2NonGap(int index) {
        int value = seqmap.get(index);

        if (index < seqmap.size() - 1) {
            int nextValue = seqmap.get(index + 1);
            while (index > 0 && value == nextValue) {
                index--;
                value = seqmap.get(index);
            }
        }

        return index;
    }

    public boolean isSeq1NextGap(int index) {
        int value = seqmap.get(index);
        int i = Math.min(index + 1, seqmap.size() - 1);
        int nextValue = seqmap.get(i);
        return (nextValue - value > 1);
    }
}
