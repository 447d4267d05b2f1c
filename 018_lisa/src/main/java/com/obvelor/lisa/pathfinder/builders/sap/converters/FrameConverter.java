/*
 * Converter contract: canConvert tests a recorded frame, and convert turns it into a
 * ConvertedFrame.
 */
package com.obvelor.lisa.pathfinder.builders.sap.converters;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

public interface FrameConverter {

	boolean canConvert(TransactionFrame frame);
	public ConvertedFrame convert(TransactionFrame frame);

}
