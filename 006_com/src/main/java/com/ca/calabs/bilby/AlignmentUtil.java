/*
 * Turns an AlignmentResult mapping into a column-by-column alignment of two sequences, either as
 * parallel lists of gap flags or as two printable rows with '*' for gaps. calcGaps and
 * printAlignment walk the mapping the same way, so a change to one needs the same change in the
 * other. Gap lists are built lazily on first request under the object's lock and then kept.
 */
package com.ca.calabs.bilby;

import java.util.ArrayList;
import java.util.List;

public class AlignmentUtil {

    private static final char GAP = '*';

    final char[] seq1, seq2;
    final AlignmentResult res;

    /**
     * Parallel per-column flags, true where that sequence has a gap; null until calcGaps runs.
     */
    List<Boolean> gaps1 = null, gaps2 = null;

    public AlignmentUtil(AlignmentResult res, char[] seq1, char[] seq2) {
        this.seq1 = seq1;
        this.seq2 = seq2;
        this.res = res;
    }

    public final synchronized boolean isSeq1Gap(int index) {
        if (gaps1 == null) {
            calcGaps();
        }
        return gaps1.get(index);
    }

    public final synchronized boolean isSeq2Gap(int index) {
        if (gaps2 == null) {
            calcGaps();
        }
        return gaps2.get(index);
    }

    /**
     * Returns the cached list itself, so callers see the stored flags and can change them.
     */
    public final synchronized List<Boolean> getSeq1Gaps() {
        if (gaps1 == null) {
            calcGaps();
        }
        return gaps1;
    }

    public final synchronized List<Boolean> getSeq2Gaps() {
        if (gaps2 == null) {
            calcGaps();
        }
        return gaps2;
    }

    public final int getSeq1Len() {
        return res.getMapping().size() - 1;
    }

    /**
     * The final mapping entry is taken as the second sequence's length.
     */
    public final int getSeq2Len() {
        return res.getMapping().get(res.getMapping().size() - 1);
    }

    public final synchronized int getAlignedLen() {
        if (gaps1 == null) {
            calcGaps();
        }
        return gaps1.size();
    }

    private final void calcGaps() {
        gaps1 = new ArrayList<Boolean>();
        gaps2 = new ArrayList<Boolean>();

        int seq1len = getSeq1Len();
        int seq2len = getSeq2Len();

        int j = 0;
        int lastj = -1;
        int nextj = 0;

        // Example: seq1 AB, seq2 AXB, mapping [0,2,3]: A pairs with A, the jump from 0 to 2
        // inserts a column with X against a seq1 gap, then B pairs with B, giving gaps1 [F,T,F]
        // and gaps2 [F,F,F].
        for (int i = 0; i < res.getMapping().size(); i++) {
            j = res.getMapping().get(i);

            // Seq2 gaps.
            for (int k = lastj; k < j - 1; k++) {
                gaps1.add(true);
                gaps2.add(false);
            }

            if (i < seq1len) {
                // Seq1 non-gap.
                gaps1.add(false);
                // nextj is where the next first-sequence character maps; if it equals j, this
                // character consumes no second-sequence character and the second row gets a gap.
                nextj = res.getMapping().get(i + 1);
            }

            if (j < seq2len) {
                // Seq2 non-gap.
                if (j < nextj) {
                    gaps2.add(false);
                } else {
                    gaps2.add(true);
                }
            } else if (i < seq1len) {
                // Seq1 non-gap, seq2 end reached.
                gaps2.add(true);
            }


            // Remembering j lets the next pass count the second-sequence positions skipped between
            // entries.
            lastj = j;
        }

        j++;
        for (; j < seq2len; j++) {
            // Seq2 gaps.
            gaps1.add(true);
            gaps2.add(false);
        }
    }

    public String printAlignment() {
        StringBuffer sb1 = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();

        int j = 0;
        int lastj = -1;
        int nextj = 0;

        for (int i = 0; i < res.getMapping().size(); i++) {
            j = res.getMapping().get(i);

            // Seq2 gaps.
            for (int k = lastj; k < j - 1; k++) {
                sb1.append(GAP);
                // k+1 runs over the skipped positions lastj+1 through j-1.
                sb2.append(seq2[k + 1]);
            }

            if (i < seq1.length) {
                // Seq1 non-gap.
                sb1.append(seq1[i]);
                nextj = res.getMapping().get(i + 1);
            }

            if (j < seq2.length) {
                // Seq2 non-gap.
                if (j < nextj) {
                    sb2.append(seq2[j]);
                } else {
                    sb2.append(GAP);
                }
            } else if (i < seq1.length) {
                // Seq1 non-gap, seq2 end reached.
                sb2.append(GAP);
            }


            lastj = j;
        }

        j++;
        for (; j < seq2.length; j++) {
            // Seq2 gaps.
            sb1.append(GAP);
            sb2.append(seq2[j]);
        }

        return sb1.append("\n").append(sb2).append("\n").toString();
    }

    public String printGaps() {
        StringBuffer sb = new StringBuffer();
        List<Boolean> g1 = getSeq1Gaps();
        List<Boolean> g2 = getSeq2Gaps();

        for (int i = 0; i < g1.size(); i++) {
            // '-' marks a gap and 'X' an aligned character.
            sb.append(g1.get(i) ? '-' : 'X');
        }
        sb.append("\n");
        for (int i = 0; i < g2.size(); i++) {
            sb.append(g2.get(i) ? '-' : 'X');
        }
        sb.append("\n");

        return sb.toString();
    }
}
