/*
 * Renders the five texts of an EvaluationResult as an HTML page, one table cell per character, and
 * colours the characters that lie in a difference. showAsHTML aligns three pairs of texts and
 * turns each alignment into DiffField runs. calcFlags ORs a bit for each run into one flag array
 * per text, and genTable maps each flag value to a CSS class defined in addHeader.
 */
package com.ca.calabs.bilby.eval;

import com.ca.calabs.bilby.Alignment;
import com.ca.calabs.bilby.AlignmentResult;
import com.ca.calabs.bilby.nw.DiffCalculator;
import com.ca.calabs.bilby.nw.DiffField;
import com.ca.calabs.bilby.nw.FixedAlignment;
import com.ca.calabs.bilby.util.StringUtil;

import java.nio.charset.Charset;
import java.util.List;

public class EvaluationPresenter {

    /**
     * Number of character cells per table row; it must be positive whenever a text is non-empty,
     * since genTable takes i % tablew.
     */
    private final int tablew;
    private final Charset charset;
    private static final int IN_RQ = 0;
    private static final int MATCH_RQ = 1;
    private static final int GEN_RSP = 2;
    private static final int EXPECT_RSP = 3;
    private static final int MATCH_RSP = 4;

    /**
     * Distinct bits so both can be ORed into one flag byte; 3 marks a character that differs from
     * both the expected and the matched response.
     */
    private static final byte EDIFF = 1;
    private static final byte MDIFF = 2;

    public EvaluationPresenter(Charset charset, int tablew) {
        this.charset = charset;
        this.tablew = tablew;
    }

    public String showAsHTML(EvaluationResult er) {
        StringBuffer sb = new StringBuffer();
        addHeader(sb);

        // All five strings must be non-null, because each is turned into a char array and its
        // length sizes a flag array.
        final String inrq = er.incomingRequest;
        final String matchrq = er.matchingRequest;
        final String genrsp = er.generatedResponse;
        final String expectrsp = er.expectedResponse;
        final String matchrsp = er.matchingResponse;

        // The generated response is the first sequence in both response alignments, so its diff
        // positions come back as idx1 and land in flags[GEN_RSP].
        Alignment aligner = new FixedAlignment();
        AlignmentResult rqalign = aligner.align(inrq.toCharArray(),
            matchrq.toCharArray());
        AlignmentResult ealignres = aligner.align(genrsp.toCharArray(),
            expectrsp.toCharArray());
        AlignmentResult malignres = aligner.align(genrsp.toCharArray(),
            matchrsp.toCharArray());

        List<DiffField> ediffs = new DiffCalculator().calc(
            genrsp.toCharArray(), expectrsp.toCharArray(), ealignres);
        List<DiffField> mdiffs = new DiffCalculator().calc(
            genrsp.toCharArray(), matchrsp.toCharArray(), malignres);
        final List<DiffField> rqdiffs = new DiffCalculator().calc(
            inrq.toCharArray(), matchrq.toCharArray(), rqalign);

        byte[][] flags = new byte[5][];
        flags[IN_RQ] = new byte[inrq.length()];
        flags[MATCH_RQ] = new byte[matchrq.length()];
        flags[GEN_RSP] = new byte[genrsp.length()];
        flags[EXPECT_RSP] = new byte[expectrsp.length()];
        flags[MATCH_RSP] = new byte[matchrsp.length()];

        // Request differences reuse the MDIFF bit, so they show in the matched colour.
        calcFlags(rqdiffs, flags[IN_RQ], flags[MATCH_RQ], MDIFF);
        calcFlags(ediffs, flags[GEN_RSP], flags[EXPECT_RSP], EDIFF);
        // This pass ORs into the same generated-response array, e.g. a character flagged 1 by the
        // expected pass becomes 3 if this pass also flags it.
        calcFlags(mdiffs, flags[GEN_RSP], flags[MATCH_RSP], MDIFF);

        sb.append("<h3>Incoming Request</h3>\n");
        genTable(sb, inrq.toCharArray(), charset, flags[IN_RQ]);

        sb.append("<h3>Matched Request</h3>\n");
        genTable(sb, matchrq.toCharArray(), charset, flags[MATCH_RQ]);

        sb.append("<h3>Matched Response</h3>\n");
        genTable(sb, matchrsp.toCharArray(), charset, flags[MATCH_RSP]);

        sb.append("<h3>Generated Response</h3>\n");
        genTable(sb, genrsp.toCharArray(), charset, flags[GEN_RSP]);

        sb.append("<h3>Expected Response</h3>\n");
        genTable(sb, expectrsp.toCharArray(), charset, flags[EXPECT_RSP]);

        addFooter(sb);
        return sb.toString();
    }

    /**
     * For every diff run, marks its seq1 characters in flags1 and its seq2 characters in flags2 by
     * ORing in the toggle bit, leaving other bits intact; the loops stop at the array end, and a
     * run of length zero marks nothing.
     */
    void calcFlags(List<DiffField> diffs, byte[] flags1, byte[] flags2,
        byte toggle) {
        for (DiffField d : diffs) {
            int idx1 = d.getIdx1();
            int idx2 = d.getIdx2();
            for (int i = idx1; i < flags1.length
                && i < idx1 + d.getSeq1Field().length; i++) {
                flags1[i] |= toggle;
            }
            for (int i = idx2; i < flags2.length
                && i < idx2 + d.getSeq2Field().length; i++) {
                flags2[i] |= toggle;
            }
        }
    }

    private void genTable(StringBuffer sb, char[] cs, Charset charset,
        byte[] flags) {
        sb.append("<TABLE>");

        sb.append("<TR>\n");
        for (int i = 0; i < cs.length; i++) {
            // Starts a new row every tablew characters, e.g. tablew 16 and 40 characters give rows
            // of 16, 16 and 8; the i != 0 test avoids an empty first row.
            if (i % tablew == 0 && i != 0) {
                sb.append("</TR>\n");
                sb.append("<TR>\n");
            }
            sb.append("<TD");

            // Exact values are compared, so 0 gets no class and 3 gets emdiff.
            if (flags[i] == EDIFF) {
                sb.append(" class=\"ediff\"");
            } else if (flags[i] == MDIFF) {
                sb.append(" class=\"mdiff\"");
            } else if (flags[i] == (EDIFF | MDIFF)) {
                sb.append(" class=\"emdiff\"");
            }
            sb.append(">");

            String sch = StringUtil.toPrintableChar3(cs[i], charset);
            // A lone space becomes a non-breaking space so HTML does not collapse the cell's
            // content.
            if (sch.equals(" ")) {
                sch = "&nbsp;";
            }
            sb.append(sch);
            sb.append("</TD>");
        }
        sb.append("</TR>\n");
        sb.append("</TABLE>\n");
    }

    private void addHeader(StringBuffer sb) {
        sb.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n");
        sb.append("<HTML>\n");
        sb.append("<HEAD>\n");
        sb.append("<STYLE>\n");
        sb.append("table { border-collapse: collapse; }\n");
        sb.append("table, th, td { border: 1px solid black; }\n");
        sb.append("th, td { text-align: center; }\n");
        sb.append(".ediff { background-color: yellow; }\n");
        sb.append(".mdiff { background-color: cyan; }\n");
        sb.append(".emdiff { background-color: green; }\n");
        sb.append("</STYLE>\n");
        sb.append("<TITLE>OPP response generation</TITLE>\n");
        sb.append("</HEAD>\n");
        sb.append("<BODY>\n");
    }

    private void addFooter(StringBuffer sb) {
        sb.append("</BODY>\n");
        sb.append("</HTML>");
    }
}
