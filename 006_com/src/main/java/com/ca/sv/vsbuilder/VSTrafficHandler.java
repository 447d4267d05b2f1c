package com.ca.sv.vsbuilder;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.recorder.TrafficMerger;

import java.io.InputStream;
import java.util.List;

/**
 * Contract for a handler that turns recorded traffic into a virtual service model, and frees its
 * resources through cleanupResources.
 */
public interface VSTrafficHandler {

	/**
	 * Implementations get this call to get their traffic ready before it is merged.
	 */
	public void prepareTrafficForMerging();
	
	/**
	 * Called prior to the handler processing any traffic.
	 * @param transactions 
	 */
	public void applyStructure(List<Transaction> transactions);
	
	/**
	 * Returning a non-null ConversationIterator will prompt the traffic
	 * builder to only populate data for session transactions.
	 */
	public TrafficMerger.ConversationIterator getSessionIterator();
	
	/**
	 * Returning a transactionIterator will prompt the traffic builder
	 * to only process stateless data.
	 */
	public TrafficMerger.TransactionIterator getStatelessIterator();
	
	/**
	 * If desired, return the default unknown response for stateless data.
	 * Return null to indicate that this feature is not being used.
	 */
	public Response getUnknownStatelessResponse();

	/**
	 * If desired, return the default unknown response for conversations.
	 * Return null to indicate that this feature is not being used.
	 */
	public Response getUnknownConversationalResponse();

	/**
	 * Will be called before {@link #populateAssociatedResource(AssociatedResourceContainer)}
	 * @param testCase
	 * @param virtualService
	 * @param finalizeTransactions
	 */
	public void populateVsm(TestCase testCase,
			String virtualService, boolean finalizeTransactions);
	
	/**
	 * Builds a TestCase from the stream; the recording and vsMode flags say what mode the caller
	 * is in.
	 */
	public TestCase updateModel(InputStream in, String testName, String tests,
			String suites, boolean recording, boolean vsMode);
	
	/**
	 * For handlers that need to put resource files in there
	 * @param arc
	 */
	public void populateAssociatedResource(AssociatedResourceContainer arc) ;

	/**
	 * Are xml dupes between same-style specific ids allowed?
	 */
	public boolean isAllowingDupeSpecifics();

	/**
	 * Should the traffic builder output be exported as an object into the vsm?
	 * @return true or false
	 */
	public boolean isOutputAsObject();

	/**
	 * Frees any resources held by the handler.
	 */
	public void cleanupResources();

}
