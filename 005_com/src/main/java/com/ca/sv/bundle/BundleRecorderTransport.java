package com.ca.sv.bundle;

import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.json.JSONIdentifiableResource;
import com.ca.sv.json.JSONIdentifiableResourceBuilder;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

import java.io.IOException;

/**
 * A transport protocol that can record straight into a bundle: recorded transactions are handed
 * to a {@link TransactionSink} instead of being turned into a service image.
 */
public interface BundleRecorderTransport extends JSONIdentifiableResource {

	/**
	 * Builds the transport described by its identifiable JSON. The exec is pushed onto the thread's
	 * context only while the transport is built, and popped even if building fails.
	 */
	static BundleRecorderTransport getFor(LisaJSON json, TestExec exec) throws IOException {
		if (exec != null) {
			TestExecHelper.pushCurrentThreadContextTestExec(exec);
		}
		try {
			return (BundleRecorderTransport) JSONIdentifiableResourceBuilder.get(json)
					.defaultSubtypeConfigurer(BundleRecorderTransport.class).build();
		} finally {
			if (exec != null) {
				TestExecHelper.popCurrentThreadContextTestExec();
			}
		}
	}

	/**
	 * Sets (or, with null, clears) the handler told about errors while recording.
	 */
	void setErrorHandler(TransportProtocol.ErrorHandler errorHandler);

	/**
	 * Starts recording; every recorded transaction goes to the sink until stopRecording.
	 */
	void startRecording(TestExec testExec, TransactionSink txnSink) throws Exception;

	void stopRecording();
}
