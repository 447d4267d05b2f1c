package com.obvelor.lisa.vse.stateful.model;

import java.util.ArrayList;
import java.util.List;

/**
 * summary of a service image contents
 * 
 */
public final class ServiceImageSummary {

	/**
	 * a set of metrics
	 */
	public static final class Metric {

		private int min, max, accum, count;

		private Metric()
		{
			// The starting values are placeholders, so before any post the minimum reads
			// Integer.MAX_VALUE and the maximum reads Integer.MIN_VALUE.
			min = Integer.MAX_VALUE;
			max = Integer.MIN_VALUE;
		}

		void post(int v) {
			if (v < min) {
				min = v;
			}
			if (v > max) {
				max = v;
			}
			// The int accumulator can overflow when many large values are posted.
			accum += v;
			count += 1;
		}

		/**
		 * @return the minimum
		 */
		public int getMinimum() {
			return min;
		}

		/**
		 * @return the average
		 */
		public int getAverage() {
			// An empty metric averages to 0, and the result is rounded, so values 1 and 2 give 2
			// (1.5 rounded).
			return count == 0 ? 0 : StrictMath.round((float) accum / (float) count);
		}

		/**
		 * @return the maximum
		 */
		public int getMaximum() {
			return max;
		}

		// min/average/max/count
		public String toString() {
			// Output looks like "1/2/3/3" for posts 1, 2 and 3.
			return "" + min + "/" + getAverage() + "/" + max + "/" + count;
		}
	}

	private Metric specificsPerNode;
	private Metric conversationalDepth;
	private Metric responseBodySize;
	private List<String> errors;

	/**
	 * create a summary
	 */
	ServiceImageSummary() {
		specificsPerNode = new Metric();
		conversationalDepth = new Metric();
		responseBodySize = new Metric();
		errors = new ArrayList<String>();
	}

	/**
	 * for each node, this is the number of specifics it has (0..n)
	 * 
	 * @return the metric
	 */
	public Metric getSpecificsPerNodeMetric() {
		return specificsPerNode;
	}

	/**
	 * for each conversation, this is the depth of it
	 * 
	 * @return the metric
	 */
	public Metric getConversationalDepthMetric() {
		return conversationalDepth;
	}

	/**
	 * return the response body size metric
	 * 
	 * @return the metric
	 */
	public Metric getResponseBodySizeMetric() {
		return responseBodySize;
	}

	/**
	 * get a list of errors from the analysis
	 * 
	 * @return a list of zero or more errors
	 */
	public List<String> getErrors() {
		// This returns the live list.
		return errors;
	}

	/**
	 * add an error
	 * 
	 * @param msg
	 *            the message to add
	 */
	void addError(String msg) {
		errors.add(msg);
	}

}
