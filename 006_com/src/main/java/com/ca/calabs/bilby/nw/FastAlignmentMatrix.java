package com.ca.calabs.bilby.nw;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class FastAlignmentMatrix implements Serializable {
    private static final long serialVersionUID = -4670925936544125721L;
    private static final boolean debug = false;
    protected static final int MAX_SEQ_LEN = 5000;
    protected final char WILDCARD;

    private static final int DEFAULT_WEIGHT = 1;
    static final byte DEFAULT_WALIGN = 1;

    private int[] iMatrix = null;
    private final char[] cseq1;
    private final char[] cseq2;
    private final int gapPenalty;
    private final int identical;
    private final int differing;
    private final int wildcard;
    private final int nseq1;
    private final int nseq2;
    private final int nseq2_plus1;
    private final int[] posweights;
    private final byte walign;
    private final byte[][] cmpmatrix;

    public FastAlignmentMatrix(char[] seq1, char[] seq2, NWParams params) {
        // sequences longer than MAX_SEQ_LEN are truncated
        if (seq1.length < MAX_SEQ_LEN) {
            cseq1 = seq1.clone();
        } else {
            cseq1 = new char[MAX_SEQ_LEN];
            System.arraycopy(seq1, 0, cseq1, 0, MAX_SEQ_LEN);
        }
        if (seq2.length < MAX_SEQ_LEN) {
            cseq2 = seq2.clone();
        } else {
            cseq2 = new char[MAX_SEQ_LEN];
            System.arraycopy(seq2, 0, cseq2, 0, MAX_SEQ_LEN);
        }
        nseq1 = cseq1.length;
        nseq2 = cseq2.length;
        nseq2_plus1 = cseq2.length + 1;
        identical = params.getIdentical();
        gapPenalty = params.getGapPenalty();
        differing = params.getDiffering();
        wildcard = params.getWildcardScore();

        int[] weights = params.getWeights();
        if (weights != null) {
            walign = params.getWAlignMethod();
        } else {
            walign = 0;
        }
        int maxlen = Math.max(cseq1.length, cseq2.length);
        if (weights != null && weights.length < maxlen) {
            posweights = new int[maxlen];
            System.arraycopy(weights, 0, posweights, 0, weights.length);

            for (int i = weights.length; i < maxlen; i++) {
                posweights[i] = 1;
            }
        } else {
            posweights = weights;
        }
        if (params.getSpecials() != null) { // use complex comparison matrix
            char maxchar = calcMaxChar(cseq1, cseq2);
            WILDCARD = (char) (maxchar + 1);
            replaceChars(cseq1, '\ueeef', WILDCARD);
            replaceChars(cseq2, '\ueeef', WILDCARD);

            cmpmatrix = calcCmpMatrix(params.getSpecials(),
                params.getSpecialScore(), maxchar + 1, (byte) identical,
                (byte) differing, (byte) wildcard, WILDCARD);
        } else {
            // use simple match case
            cmpmatrix = null;
            WILDCARD = '\ueeef';
        }

        compileMatrix();
    }

    
    public void compileMatrix() {
        final int size = (nseq1 + 1) * (nseq2 + 1);
        iMatrix = new int[size];

        // top left corner coordinate (0,0)
        iMatrix[0] = 0;
        // fill y axis
        for (int y = 1; y <= nseq1; y++) {
            int w;
            switch (walign) {
            case 0:
                w = 1;
                break;
            case 2:
            case 4:
                w = posweights[0];
                break;
            default:
                w = posweights[y - 1];
            }
            iMatrix[y * nseq2_plus1] = (gapPenalty * w)
                    + iMatrix[(y - 1) * nseq2_plus1];
        }

        // fill x axis
        for (int x = 1; x <= nseq2; x++) {
            int w;
            switch (walign) {
            case 0:
                w = 1;
                break;
            case 2:
            case 3:
                w = posweights[0];
                break;
            default:
                w = posweights[x - 1];
            }
            iMatrix[x] = (gapPenalty * w) + iMatrix[x - 1];
        }

        // fill value table
        for (int y = 1; y <= nseq1; y++) {
            for (int x = 1; x <= nseq2; x++) {
                // [y][x] coordinate
                char temp1 = cseq1[y - 1]; // s1
                char temp2 = cseq2[x - 1]; // s2

                int w;
                switch (walign) {
                case 0:
                    w = 1;
                    break;
                case 2:
                    w = posweights[Math.min(x - 1, y - 1)];
                    break;
                case 3:
                    w = posweights[y - 1];
                    break;
                case 4:
                    w = posweights[x - 1];
                    break;
                default:
                    w = posweights[Math.max(x - 1, y - 1)];
                }

                // pairwise align w/ (y-1) and (x-1) 
                int k;

                if (cmpmatrix != null) {
                    k = iMatrix[(y-1)*nseq2_plus1+(x-1)] + cmpmatrix[temp1][temp2]*w;
                } else if (temp1 == temp2) {
                    k = iMatrix[(y-1)*nseq2_plus1+(x-1)] + identical*w;
                } else if(temp1 == WILDCARD || temp2 == WILDCARD) { 
                    k = iMatrix[(y-1)*nseq2_plus1+(x-1)] + wildcard*w;
                } else { 
                    k = iMatrix[(y-1)*nseq2_plus1+(x-1)] +  differing*w;
                }

                // gap align w/ (y-1)
                int l = iMatrix[(y - 1) * nseq2_plus1 + x] + gapPenalty * w;
                // gap align w/ (x-1)
                int m = iMatrix[y * nseq2_plus1 + (x - 1)] + gapPenalty * w;

                // take MAX of k,l,m
                int max = Math.max(k, l);
                max = Math.max(max, m);

                iMatrix[y * nseq2_plus1 + x] = max;
            }
        }
    }

    /**
     * @return the iMatrix
     */
    public int[] getIMatrix() {
        return iMatrix;
    }
    
    // x<0 || y<0 is invalid!
    public final int getIMatrix(int x, int y) {
        return iMatrix[y * nseq2_plus1 + x];
    }

    public int getMatrixSeq1Len() {
        return cseq1.length;
    }

    public int getMatrixSeq2Len() {
        return cseq2.length;
    }

    public final byte tracePath(int x, int y) {
        int w;
        switch (walign) {
        case 0:
            w = 1;
            break;
        case 2:
            w = posweights[Math.max(0, Math.min(x - 1, y - 1))];
            break;
        case 3:
            w = posweights[Math.max(0, y - 1)];
            break;
        case 4:
            w = posweights[Math.max(0, x - 1)];
            break;
        default:
            w = posweights[Math.max(x - 1, y - 1)];
        }

        if (x >= MAX_SEQ_LEN || y >= MAX_SEQ_LEN) {
            if (x >= MAX_SEQ_LEN && y >= MAX_SEQ_LEN) {
                // continue down the diagonal
                return Pos.DIAGANOL;
            } else if (x >= MAX_SEQ_LEN) {
                // continue to the left
                return Pos.LEFT;
            } else {
                // continue upwards
                return Pos.UP;
            }
        }
        final int curval = getIMatrix(x, y);
        // try diagonal
        if (x >= 1 && y >= 1) {
            final char temp1 = cseq1[y - 1]; // s1
            final char temp2 = cseq2[x - 1]; // s2

            int kdelta = -1;
            if (cmpmatrix == null) {
                if (temp1 == temp2) {
                    kdelta = identical * w;
                } else if (temp1 == WILDCARD || temp2 == WILDCARD) {
                    kdelta = wildcard * w;
                } else {
                    kdelta = differing * w;
                }
            } else {
                kdelta = cmpmatrix[temp1][temp2] * w;
            }

            if (curval == getIMatrix(x - 1, y - 1) + kdelta) {
                return Pos.DIAGANOL;
            }
        }
        // try insertion (left in the matrix)
        if (x >= 1 && curval == getIMatrix(x - 1, y) + gapPenalty * w) {
            return Pos.LEFT;
        }

        // try deletion (up in the matrix)
        if (y >= 1 && curval == getIMatrix(x, y - 1) + gapPenalty * w) {
            return Pos.UP;
        }

        // should have successfully moved!
        System.err.println("Illegal state: (" + x + "," + y + ")");
        return Pos.ERROR;
    }

    public Pos tracePath(Pos curpos) { // get max start neighbor
        int x = curpos.x;
        int y = curpos.y;
        byte move = tracePath(curpos.x, curpos.y);
        if (move == Pos.DIAGANOL) {
            return Pos.create(x - 1, y - 1);
        } else if (move == Pos.LEFT) {
            return Pos.create(x - 1, y);
        } else if (move == Pos.UP) {
            return Pos.create(x, y - 1);
        }
        return null;
    }

    // end x,y
    public Pos getEnd() {
        return new Pos(nseq2, nseq1);
    }

    public int getOptimalCost() {
        return iMatrix[(nseq1 + 1) * (nseq2 + 1) - 1];
    }

    public String printMatrixInfo() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i <= nseq1; i++) {
            for (int j = 0; j <= nseq2; j++) {
                if (j != 0) {
                    sb.append("\t");
                }
                sb.append(getIMatrix(j, i));
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    public int[] getActualWeights() {
        return posweights;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // //utilities
    // ///////////////////////////////////////////////////////////////////////////////
    private static char calcMaxChar(char[] seq1, char[] seq2) {
        char max = '\u0000';
        for (int i = 0; i < seq1.length; i++) {
            if (seq1[i] != '\ueeef') {
                if (seq1[i] > max) {
                    max = seq1[i];
                }
            }
        }
        for (int i = 0; i < seq2.length; i++) {
            if (seq2[i] != '\ueeef') {
                if (seq2[i] > max) {
                    max = seq2[i];
                }
            }
        }
        return max;
    }

    private static final byte[][] calcCmpMatrix(char[] special,
            byte specialweight, int maxchar, byte identical, byte different,
            byte wildcard, char WILDCARD) {
        Set<Character> specialset = createSpecialSet(special);
        byte[][] cmpmatrix = new byte[maxchar + 1][maxchar + 1];
        for (char i = '\u0000'; i <= maxchar; i++) {
            byte w0 = (specialset.contains(i)) ? specialweight : 1;
            for (char j = '\u0000'; j <= maxchar; j++) {
                byte w = (specialset.contains(j)) ? specialweight : w0;
                byte w2 = (i == j) ? (byte) (w * identical)
                        : (byte) (w * different);
                // wildcards!
                cmpmatrix[i][j] = (i == WILDCARD || j == WILDCARD) ? wildcard
                        : w2;
            }
        }
        return cmpmatrix;
    }

    protected static final Set<Character> createSpecialSet(char[] special) {
        HashSet<Character> specialset = new HashSet<Character>();
        for (char i = '\u0000'; special != null && i < special.length; i++) {
            specialset.add(special[i]);
        }
        return specialset;
    }

    private static final void replaceChars(char[] seq, char from, char to) {
        for (int i = 0; i < seq.length; i++) {
            if (seq[i] == from) {
                seq[i] = to;
            }
        }
    }

    public static class Pos {
        public static final byte ERROR = 0;
        public static final byte DIAGANOL = 1;
        public static final byte UP = 2;
        public static final byte LEFT = 3;
        public static final Pos ZERO = new Pos(0, 0);

        public final int x;
        public final int y;

        private Pos(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public static final Pos create(int x, int y) {

            if (x == 0 && y == 0)
                return ZERO;
            else
                return new Pos(x, y);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Pos pos = (Pos) o;

            if (x != pos.x)
                return false;
            if (y != pos.y)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = x;
            result = 31 * result + y;
            return result;
        }
    }
}
