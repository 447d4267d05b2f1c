/*
 * Converts a character alignment of seq1 against seq2 into runs of differing text, each a
 * DiffField with its start index in both sequences. The mapping gives each seq1 index its seq2
 * position; mismatches and skipped seq2 characters build a run that closes at the next matching
 * pair, and leftover seq2 characters end a final run.
 */
package com.ca.calabs.bilby.nw;

import com.ca.calabs.bilby.AlignmentResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiffCalculator {

    public List<DiffField> calc(char[] seq1, char[] seq2,
        AlignmentResult alignment) {

        boolean indiff = false;
        StringBuffer curdiff1 = new StringBuffer();
        StringBuffer curdiff2 = new StringBuffer();
        List<DiffField> diffs = new ArrayList<DiffField>();

        // The mapping needs an entry for every index from 0 to seq1.length, because both the loop
        // and the tail lookup unbox map.get(i).
        Map<Integer, Integer> map = alignment.getMapping();

        int lastj = -1;
        int i = 0;
        int j = 0;
        for (i = 0; i < seq1.length; i++) {
            j = map.get(i);
            // Clamps j to the last seq2 index; an empty seq2 gives -1, which stops the walk and
            // leaves the final check to report all of seq1.
            int cpj = Math.min(j, seq2.length - 1);
            if (cpj < 0) {
                break;
            }
            if (seq1[i] != seq2[cpj]) {
                if (!indiff) {
                    indiff = true;
                    curdiff1 = new StringBuffer();
                    curdiff2 = new StringBuffer();
                }
                curdiff1.append(seq1[i]);
                for (int k = lastj + 1; k <= cpj; k++) {
                    curdiff2.append(seq2[k]);
                }
            }

            if (seq1[i] == seq2[cpj]) {
                // A match after a jump means seq2 characters were skipped, e.g. seq1 "ac" and seq2
                // "abc" with 1 mapped to 2 yield the run ("", "b") at (1,1).
                if (j != lastj + 1) {
                    if (!indiff) {
                        indiff = true;
                        curdiff1 = new StringBuffer();
                        curdiff2 = new StringBuffer();
                    }
                    for (int k = lastj + 1; k < j; k++) {
                        curdiff2.append(seq2[k]);
                    }
                }

                // check difference
                if (indiff) {
                    // Keeps only the last j characters so the seq2 start index, j minus the run
                    // length, cannot go below zero.
                    if (j - curdiff2.length() < 0) {
                        curdiff2 = new StringBuffer(curdiff2.substring(curdiff2
                            .length() - j));
                    }
                    char[] s1f = curdiff1.toString().toCharArray();
                    char[] s2f = curdiff2.toString().toCharArray();
                    // Start indices count back from the matching pair, e.g. "abXd" against "abYd"
                    // closes ("X", "Y") at (2,2) when i and j reach 3.
                    DiffField df = new DiffField(s1f, s2f, i
                        - curdiff1.length(), j - curdiff2.length());
                    diffs.add(df);
                    indiff = false; // end the diff-sequence
                }
            }
            lastj = j;
        }

        // attach any excess seq2 characters to seq1char
        j = map.get(i);
        if (j != lastj + 1) {
            if (!indiff) {
                indiff = true;
                curdiff1 = new StringBuffer();
                curdiff2 = new StringBuffer();
            }
            for (int k = lastj + 1; k < j; k++) {
                curdiff2.append(seq2[k]);
            }
        }

        // if there is more to seq2, cat this bit to last difference... if it
        // exists
        if (j < seq2.length) {
            if (!indiff) {
                indiff = true;
                curdiff1 = new StringBuffer();
                curdiff2 = new StringBuffer();
            }
            for (; j < seq2.length; j++) {
                curdiff2.append(seq2[j]);
            }
        }
        if (indiff) {
            char[] s1f = curdiff1.toString().toCharArray();
            char[] s2f = curdiff2.toString().toCharArray();
            DiffField df = new DiffField(s1f, s2f, i - curdiff1.length(), j
                - curdiff2.length());
            diffs.add(df);
        }

        // With an empty seq2 and a non-empty seq1, the whole of seq1 becomes one diff at (0,0).
        if (seq2.length == 0 && seq1.length > 0) {
            DiffField df = new DiffField(seq1, seq2, 0, 0);
            diffs.add(df);
        }
        return diffs;
    }

}
