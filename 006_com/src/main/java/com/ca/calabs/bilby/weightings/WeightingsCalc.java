package com.ca.calabs.bilby.weightings;

import com.ca.calabs.bilby.Interaction;
import com.ca.calabs.bilby.InteractionLibrary;
import com.ca.calabs.bilby.Message;
import com.ca.calabs.bilby.util.Statistics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns per-position character frequencies across a set of messages into integer weights. Each
 * position gets an entropy value from the EntropyMeasure, optionally normalised, then scaled and
 * discretised into minweight..maxweight.
 */
public class WeightingsCalc 
{
	// default values
	public static final int NONE = 0;
	
	// entropy functions	
	public static final int SHANNON_INDEX = 1;
	public static final int DIVERSITY_COUNT = 2;
	public static final int GINI_INDEX = 3;

	// scaling functions
	public static final int HYPER_SCALER = 1;
	public static final int EXP_SCALER = 2;
	public static final int THRESHOLD_SCALER = 3;
	public static final int SIGMOID_SCALER = 4;
	
	public static final int DEFAULT_MINWEIGHT = 1;
	public static final double DEFAULT_SCALING = 2.0;
	
	/**
	 * Always true, so positions past the end of a shorter message count as a distinct MISSING
	 * symbol in that position's distribution.
	 */
	protected final boolean countmissing = true;
	
	protected final boolean donormalise;
	protected final int minweight;
	/**
	 * Fixed upper bound of the discretised weight range; with the default minweight of 1 the
	 * weights fall in 1..1000.
	 */
	protected final int maxweight = 1000;
	protected final EntropyMeasure emethod;
	
	/** the maximum character value + 1 */
	private final static int MAX_CHAR = 256;
	
	/** the marker used to denote a missing character - character which isn't there
	 * because the position is beyond the length of the request
     */
	private final static int MISSING = MAX_CHAR+1;
	
	//--------------------------------------------------
	public WeightingsCalc (EntropyMeasure em, boolean normalise, int minw)
	{
		emethod = em;
		donormalise = normalise;
		minweight = minw;
	}
	public WeightingsCalc(EntropyMeasure em)
	{
		this(em, false, DEFAULT_MINWEIGHT);
	}
	
	public WeightingsCalc(int entropy_method, double scaleFactor)
	{
		this(entropy_method, false, scaleFactor, DEFAULT_MINWEIGHT);
	}
	public WeightingsCalc(int entropy_method)
	{
		this(entropy_method, false, DEFAULT_SCALING, DEFAULT_MINWEIGHT);
	}
	public WeightingsCalc(int entropy_method, boolean normalise, double scaling, int minweight)
	{
		switch (entropy_method)
		{
			case SHANNON_INDEX:
				emethod = new EntropyMeasure.ShannonIndex(scaling);
				break;
			case DIVERSITY_COUNT:
				emethod = new EntropyMeasure.DiversityCount(scaling);
				break;
			case GINI_INDEX:
				emethod = new EntropyMeasure.GiniIndex(scaling);
				break;
			default:
				throw new IllegalArgumentException("Invalid entropy method:"+entropy_method);
		}
		donormalise = normalise;
		this.minweight = minweight;
	}

	/**
	 * An unknown scale_method falls through to HyperScaler, while an unknown entropy_method
	 * throws. The scaler is built first because each EntropyMeasure takes it in its constructor.
	 */
	public WeightingsCalc(int entropy_method, int scale_method, double scale_factor, int scale_exp,
			boolean normalise, int minweight)
	{
		Scaler scaler;
		switch (scale_method)
		{
			case EXP_SCALER:
				scaler = new Scaler.ExpScaler(scale_exp);
				break;
			case THRESHOLD_SCALER:
				scaler = new Scaler.Thresholder(scale_factor);
				break;
			case SIGMOID_SCALER:
				scaler = new Scaler.Sigmoid(scale_factor, scale_exp);
				break;
			case HYPER_SCALER:
			default:
				scaler = new Scaler.HyperScaler(1, scale_factor, scale_exp);
				break;
				
		}
		switch (entropy_method)
		{
			case SHANNON_INDEX:
				emethod = new EntropyMeasure.ShannonIndex(scaler);
				break;
			case DIVERSITY_COUNT:
				emethod = new EntropyMeasure.DiversityCount(scaler);
				break;
			case GINI_INDEX:
				emethod = new EntropyMeasure.GiniIndex(scaler);
				break;
			default:
				throw new IllegalArgumentException("Invalid entropy method:"+entropy_method);
		}
		donormalise = normalise;
		this.minweight = minweight;
	}
	
	public EntropyMeasure getEntropyMeasure() {
		return emethod;
	}
	
	/** calculate character-by-character weightings of the requests and return as an array
	 * @param translist the set of transactions, request first in each entry
	 * @return an array of the weights
	 */
	public int[] calcWeightingsStrings (List<String[]> translist)
	{
		List<char[]> msgset = stringsToRqChars(translist);
		return calcWeightings(msgset);
	}
	
	/** calculate character-by-character weightings and return as an array
	 * @param msgset the set of messages 
	 * @return an array of the weights
	 */
	public int[] calcWeightings (List<char[]> msgset)
	{
		// Assumes the scaler leaves values in 0..1, which discretise expects; values outside are
		// clamped to minweight or maxweight.
		double[] entropy = calcScaledEntropy(msgset);
		
		int[] weightings = new int[entropy.length];
		// discretize the value and place into the array
		for (int pos = 0; pos < entropy.length; pos++)
		{
			int w = discretise(entropy[pos], minweight, maxweight); 
			weightings[pos] = w;
		}
		
		return weightings;
	}
	
	/** calculate character-by-character weightings of the requests and return as an array
	 * @param translib the transaction library we are analysing
	 * @return an array of the weights
	 */
	public int[] calcWeightings (InteractionLibrary translib)
	{
		List<char[]> msgset = new ArrayList<char[]>(translib.size());
		for (Interaction trans : translib.getInteractions())
		{
			Message rq = trans.getRequest();
			if (rq != null)
				msgset.add(rq.getData()); 
		}
		return calcWeightings(msgset);
	}

	/**
	 * calculate character-by-character weightings and return as an array
	 * @param translib the transaction library we are analysing
	 * @param resFlag should we analyse the response data, or the request data.
	 * @return an array of the weights
	 */
	public int[] calcWeightings (InteractionLibrary translib, boolean resFlag)
	{
		List<char[]> msgset = new ArrayList<char[]>(translib.size());
		for (Interaction trans : translib.getInteractions())
		{
			char[] r;
			if (resFlag) {
				r = Interaction.concatRsps(trans.getResponses());
			} else {
				// A null request is skipped here, as in the overload above.
				Message rq = trans.getRequest();
				r = (rq != null) ? rq.getData() : null;
			}
				
			// Only null arrays are skipped; an empty array still counts as a message and adds to
			// MISSING at every position.
			if (r != null)
				msgset.add(r);
		}
		return calcWeightings(msgset);
	}

	
	
	/** calculate the entropy per position, optionally normalised, then scaled
	 * @param msgset the set of messages
	 * @return the scaled entropy at each position
	 */
	public double[] calcScaledEntropy(List<char[]> msgset) {
		// get the character entropy at each position
		List<long[]> freqbypos = countFrequencies(msgset, countmissing);
		// get the raw entropy
		double[] entropy = new double[freqbypos.size()];
		int pos=0;
		for (long[] freqs : freqbypos)
		{
			entropy[pos++] = emethod.standardCalc(freqs);
		}
		// Normalisation runs before scaling, so the scaler sees normalised values.
		if (donormalise)
			entropy = Statistics.normalise(entropy);

		Scaler s = emethod.getScaler();
		// now apply the scaling factors
		for (int i=0;i<entropy.length;i++) {
			entropy[i] = s.scale(entropy[i]);
		}
		return entropy;
	}

	/** calculate raw entropy (but doesn't do the scaling)
	 * @return the raw entropy */
	public double[] calcRawEntropy(List<char[]> msgset) {
		List<long[]> freqbypos = countFrequencies(msgset, countmissing);
		// get the raw entropy
		double[] entropy = new double[freqbypos.size()];
		int pos=0;
		for (long[] freqs : freqbypos)
		{
			// Uses calc rather than standardCalc and applies no normalisation or scaling, so the
			// result is not limited to 0..1.
			entropy[pos++] = emethod.calc(freqs);
		}
		return entropy;
	}
	
	
	
	/** discretise a value scaled 0..1 to the range outmin..outmax */
	protected final static int discretise(double scaledentropy, int outmin, int outmax)
	{
		int outrange = outmax-outmin;
		double w = scaledentropy;
		// With outmin 1 and outmax 1000, outrange is 999. A scaled value of 0.5 gives
		// floor(499.5)+1 = 500, and 1.0 gives 1000.
		int iw = (int) Math.floor(w*outrange) + outmin; 
		// just in case rounding fell slightly over range due to imprecision
		iw = Math.min(iw, outmax);
		iw = Math.max(iw, outmin);
		return iw;
	}
	
	
	//-------------------------------------------------------------------------
	/** perform a frequency analysis for each character position 
	 * @param msgset the array of messages
	 * @param countmissing do we count the "missing" character at the end
	 * @return a list of character frequency arrays
	 */
	private final static List<long[]> countFrequencies(List<char[]> msgset, boolean countmissing)
	{
		// find the length of the longest message
		int longest = 0;
		// An empty msgset gives longest 0, so the method returns an empty list and every result
		// array is empty.
		for (char[] msg : msgset)
			longest = Math.max(longest, msg.length);
		
		// create the list of position counts
		List<long[]> freqbypos = new ArrayList<long[]>(longest);
		
		// we count an extra "missing char" value at the end if requested
		int countlen = countmissing ? MISSING+1 : MISSING;
		
		for (int i=0;i<longest;i++)
			freqbypos.add(new long[countlen]);
		
		// for each message
		for (char[] msg : msgset)
		{
			// for each character position
			for (int pos = 0; pos < longest; pos++)
			{
				// get the frequency array for this position
				long[] freq = freqbypos.get(pos);
				if (pos < msg.length) {
					// Chars above 255 fold modulo 256, so 'A' (65) and 321 share a bucket. The
					// negative check can never fire for char, but it keeps the index valid if the
					// type changes.
					int c = msg[pos] % MAX_CHAR;
					if (c < 0) c += MAX_CHAR;
					freq[c]++;
				} else if (countmissing) {
					freq[MISSING]++;
				}
			}
		}
		return freqbypos;
	}

	
	protected static List<char[]> stringsToRqChars(List<String[]> translist) {
		List<char[]> msgset = new ArrayList<char[]>(translist.size());
		for (String[] t : translist)
		{
			// Takes element 0 (the request) of each entry; a null element or an empty array
			// throws.
			msgset.add(t[0].toCharArray());
		}
		return msgset;
	}

	protected static List<char[]> stringsToRspChars(List<String[]> translist) {
		List<char[]> msgset = new ArrayList<char[]>(translist.size());
		for (String[] t : translist)
		{
			// Takes element 1 (the response); each entry needs at least two elements.
			msgset.add(t[1].toCharArray());
		}
		return msgset;
	}

	
	
	//---------------------------------------
	public static void main(String[] args) throws IOException {
		String msgfile = "data/traces/ims/ims_100.json";
		int nargs = 1;
		
		int argidx = 0;
		boolean showweightings = false;
		boolean normalise = false;
		boolean response = false;
		// The last argument is kept for the file name, so flags are only read from the earlier
		// positions.
		for (;argidx < args.length-nargs; argidx++)
		{
			if (args[argidx].equals("-w"))
				showweightings = true;
			if (args[argidx].equals("-n"))
				normalise = true;
			if (args[argidx].equals("-rsp"))
				response = true;
		}
		if (args.length - argidx == 1)
			msgfile = args[argidx];
		
		WeightingsCalc wc = new WeightingsCalc(new EntropyMeasure.DiversityCount(new Scaler.LinearScaler(1)),
				normalise, 0);
		
		// translist is null here, so stringsToRqChars and stringsToRspChars throw a
		// NullPointerException before any output.
		List<String[]> translist = null;
		List<char[]> msgset;
		if (!response) {
			msgset = stringsToRqChars(translist);
		} else {
			msgset = stringsToRspChars(translist);
		}	
		double[] entropy;
		if (normalise) {
			entropy = wc.calcScaledEntropy(msgset);
		} else {
			entropy = wc.calcRawEntropy(msgset);
		}
		if (showweightings) {
			int[] ws = wc.calcWeightingsStrings(translist);
			for (int i=0;i<ws.length;i++) {
				System.out.println(ws[i]);
			}
			
		} else {
			for (int i=0; i<entropy.length; i++) {
				System.out.println(entropy[i]);
			}
		}
	}
}
