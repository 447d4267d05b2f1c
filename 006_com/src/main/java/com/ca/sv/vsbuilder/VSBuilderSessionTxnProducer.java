/*
 * Empty marker type for whatever produces transactions for builder sessions.
 */
package com.ca.sv.vsbuilder;

public interface VSBuilderSessionTxnProducer {
}
