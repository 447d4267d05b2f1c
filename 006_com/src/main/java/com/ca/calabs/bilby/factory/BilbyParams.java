package com.ca.calabs.bilby.factory;

import com.ca.calabs.bilby.DistanceF;
import com.ca.calabs.bilby.ResponseGeneratorFactory;
import com.ca.calabs.bilby.StatelessResponseGenerator;
import com.ca.calabs.bilby.Transformation;
import com.ca.calabs.bilby.cluster.ClusterMethod;
import com.ca.calabs.bilby.nw.SimpleDistance;
import com.ca.calabs.bilby.weightings.WeightingsCalc;

import java.util.Properties;

/**
 * Stand-in (CA Labs clustering library not served): the tuning values of the opaque data
 * processing. The distance function and transformation come from the com.ca.sv.opaque properties
 * (see com.ca.calabs.bilby.BilbyParams); fixed width data is compared position by position, and a
 * scaling level above zero weights the characters by their diversity (level 10 gives the default
 * scaling of 2.0).
 */
public class BilbyParams {

	private final StatelessResponseGenerator base;
	private boolean doCluster = true;
	private boolean isFixed;
	private boolean isBinary;
	private int entropyScaling;
	private boolean useMagicStrings;
	private char[] magicStringDelimiters;
	private int magicStringMinLength;
	private char[] magicStringPaddingChars;
	private boolean matchOnSpecificTransactions;
	private String clusterDistanceMethod;
	private int numberOfClusters;

	public BilbyParams() {
		this(new Properties());
	}

	public BilbyParams(Properties props) {
		base = (StatelessResponseGenerator) ResponseGeneratorFactory.create(new com.ca.calabs.bilby.BilbyParams(props));
	}

	public DistanceF getMatchingDistanceF() {
		DistanceF distf = isFixed ? new SimpleDistance() : base.getSelector().getDistanceF().copy();
		if (entropyScaling > 0) {
			distf.setWeightingsCalc(new WeightingsCalc(WeightingsCalc.DIVERSITY_COUNT, entropyScaling / 5.0));
		}
		return distf;
	}

	public Transformation getTransformation() {
		return base.getTransformer();
	}

	public ClusterMethod getClusterMethod() {
		return new ClusterMethod(numberOfClusters, clusterDistanceMethod, getMatchingDistanceF());
	}

	public ClusterMethod getClusterParams() {
		return getClusterMethod();
	}

	public boolean isDoCluster() { return doCluster; }
	public void setDoCluster(boolean doCluster) { this.doCluster = doCluster; }
	public boolean isFixed() { return isFixed; }
	public void setIsFixed(boolean isFixed) { this.isFixed = isFixed; }
	public boolean isBinary() { return isBinary; }
	public void setIsBinary(boolean isBinary) { this.isBinary = isBinary; }
	public void setEntropyScaling(int entropyScaling) { this.entropyScaling = entropyScaling; }
	public boolean isUseMagicStrings() { return useMagicStrings; }
	public void setUseMagicStrings(boolean useMagicStrings) { this.useMagicStrings = useMagicStrings; }
	public char[] getMagicStringDelimiters() { return magicStringDelimiters; }
	public void setMagicStringDelimiters(char[] delimiters) { this.magicStringDelimiters = delimiters; }
	public int getMagicStringMinLength() { return magicStringMinLength; }
	public void setMagicStringMinLength(int minLength) { this.magicStringMinLength = minLength; }
	public char[] getMagicStringPaddingChars() { return magicStringPaddingChars; }
	public void setMagicStringPaddingChars(char[] paddingChars) { this.magicStringPaddingChars = paddingChars; }
	public boolean isMatchOnSpecificTransactions() { return matchOnSpecificTransactions; }
	public void setMatchOnSpecificTransactions(boolean b) { this.matchOnSpecificTransactions = b; }
	public void setClusterDistanceMethod(String method) { this.clusterDistanceMethod = method; }
	public void setNumberOfClusters(int numberOfClusters) { this.numberOfClusters = numberOfClusters; }
}
