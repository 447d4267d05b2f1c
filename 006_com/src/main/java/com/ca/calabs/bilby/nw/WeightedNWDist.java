package com.ca.calabs.bilby.nw;

import com.ca.calabs.bilby.DistanceF;
import com.ca.calabs.bilby.Interaction;
import com.ca.calabs.bilby.Message;
import com.ca.calabs.bilby.util.StringUtil;
import com.ca.calabs.bilby.weightings.WeightingsCalc;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeightedNWDist implements DistanceF {

    private final NWParams nwParams;

	private static final Logger log = LoggerFactory.getLogger(WeightedNWDist.class);

    public static Logger getLogger() {
        return log;  
    }

    public WeightedNWDist(NWParams params, WeightingsCalc wc) {
        // The copy constructor keeps copy() instances from sharing weights or align-method changes
        // with this one through a common NWParams.
        nwParams = new NWParams(params);
        this.wc = wc;
    }    

   /**
     * Constructor
     * @param identical als, indel, dissimilar penalties. Note: there is no substitution penalty.
     * @param walign see NWParams for options. This is just an integer code value.
     * @param wc may be null
     * @param ws may be null
     */
    public WeightedNWDist(int identical, int different, int gap, WeightingsCalc wc, int[] ws, byte walign) {
        // walign is passed on to NWParams as the align method.
        nwParams = new NWParams(identical, different, gap, ws, walign);
        this.wc = wc;
    }    

    public WeightedNWDist(int identical, int different, int gap, WeightingsCalc wc, int[] ws) {
        // These shorter constructors pass align code 1 to the full constructor.
        this(identical, different, gap, wc, ws, (byte)1);
    }

    public WeightedNWDist(int identical, int different, int gap, int[] ws) {
        this(identical, different, gap, null, ws, (byte)1);
    }

    public WeightedNWDist(int identical, int different, int gap) {
        this(identical, different, gap, (int[])null);
    }

    @Override
    public double calculate(Interaction trans, Message request) {
        return calculate(trans, request, nwParams.getWeights());
    }
    
	@Override
	public void setWeightings(int[] weightings, byte method) {
		nwParams.setWeights(weightings);
		// The current align method is replaced by the caller's method.
		nwParams.setWAlignMethod(method);
	}
    
    public double calculate(Interaction trans, Message request, int[] weightings) {
        return calculate(trans.getRequest(), request, weightings);
    }

    /**
     * The request is aligned as the first sequence and the stored message as the second, so
     * aligned and log-weight output follow that order.
     */
    public double calculate(Message transMessage, Message request, int[] weightings) {

        char[] seq1 = request.getData();
        char[] seq2 = transMessage.getData();

        // A fresh NWParams per call lets the caller's weightings apply without changing the stored
        // ones.
        NWParams params = new NWParams(nwParams.getIdentical(), nwParams.getDiffering(), nwParams.getGapPenalty(), weightings, nwParams.getWAlignMethod());        
        FastNeedlemanWunsch nw = new FastNeedlemanWunsch(seq1, seq2, params);

        NWResult result = nw.calc();

        double dist = result.getDissimilarityRatio();

        // String concatenation runs even when debug is off, so every call pays for the escaped
        // copies of both sequences.
        log.debug(
                  "Seq1 = \n"
                  + StringUtil.toEscapedUnicode(String.valueOf(seq1))
                  + "\nSeq2 = \n"
                  + StringUtil.toEscapedUnicode(String.valueOf(seq2))
                  + "\nIdentical = " + nwParams.getIdentical()
                  + "\nDiffering = " + nwParams.getDiffering()
                  + "\nGap = " + nwParams.getGapPenalty()
                  + "\nWeightings = " + Arrays.toString(weightings)
                  );

        log.debug(
                  "\n"
                  + StringUtil.toPrintableString2(String.valueOf(result.getAlignedSequence1()))
                  + " (Aligned Seq1)"
                  + "\n"
                  + StringUtil.toPrintableString2(String.valueOf(result.getAlignedSequence2())) 
                  + " (Aligned Seq2)"
                  + "\n"
                  + printLogWeights(weightings, result.getAlignedSequence2())
                  + " (Log Weights)"
                  + "\nAbsolute Dist = " + result.getAbsDistance()
                  + "\nDistance = " + dist
                  + "\n\n"
                  );

        return dist;
    }

	@Override
	public void setWeightingsCalc(WeightingsCalc wc) {
        this.wc = wc;
	}

	@Override
	public byte getWAlignMethod() {
		return nwParams.getWAlignMethod();
	}

	@Override
	public double calculate(Message aMessage, Message newRq) {
		return calculate(aMessage, newRq, nwParams.getWeights());
	}

	@Override
	public DistanceF copy() {
		// The WeightingsCalc is shared with the copy, while its NWParams is copied by the
		// constructor.
		return new WeightedNWDist(this.nwParams, this.wc);
	}

	private WeightingsCalc wc;

	@Override
	public WeightingsCalc getWeightingsCalc() {
		return wc;
	}

	@Override
	public int[] getWeightings() {
		return nwParams.getWeights();
	}


        /**
         * Calculates the log weight pattern: one digit per position of the aligned sequence.
         * Gap positions ('*') reuse the weight of the previous non-gap position.
         * For a weight > 1 the digit is its natural log multiplied by 1.447 and truncated;
         * weights of 1 or less, and positions past the end of the weightings, give 0.
         * 
         * @param ws weightings; may be null.
         * @param aseq2 aligned sequence from Needleman-Wunsch
         */
     protected static final String printLogWeights(int[] ws, char[] aseq2) {
         // Returning the text "null" keeps the debug log readable when no weightings were set.
         if (ws == null || aseq2 == null) {
             return "null"; 
         }
         final StringBuffer sb = new StringBuffer();
         // Starts at -1 so the first non-gap character moves to weight index 0; a leading gap is
         // clamped to index 0.
         int widx = -1;
         for (int i = 0; i < aseq2.length; i++) {

             if (aseq2[i] != '*') {
                 widx++;
             }

             int d;
             // Example: weight 20 gives ln 20 ≈ 3.0, times 1.447 ≈ 4.33, so digit 4.
             if (widx < ws.length && ws[Math.max(0, widx)] > 1) {
                 d = (int)(Math.log(ws[Math.max(0, widx)]) * 1.447);
             }
             else {
                 d = 0;
             }

             sb.append(String.valueOf(d));
         }
         return sb.toString();
     }
}
