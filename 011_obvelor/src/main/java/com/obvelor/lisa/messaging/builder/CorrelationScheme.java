package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

/**
 * Interface that defines things that all correlation schemes must supply when extending
 * 	the proxy framework.
 */
public interface CorrelationScheme {

	/**
	 * Programmatic name of the scheme 
	 */
	public String getName();

	/**
	 * Displayable description for the scheme in the faux spec parameter dropdown list
	 */
	public String getDescription();

	/**
	 * Return the client side helper that can parse a request and then correlate 
	 * 	a response with that request.
	 */
	public ClientSideRuntime getClientSideRuntime();
	
	/**
	 * Return the service side helper that reads correlation data from a request
	 * 	and places it into the response.
	 */
	public ServiceSideRuntime getServiceSideRuntime();
	
	/**
	 * Called by the step builder to insert whatever client-side steps need to be created to
	 * 	implement this correlation scheme
	 */
	public ClientSideBuilder getClientSideBuilder();
	

	/**
	 * Called by the step builder or dispatcher to insert whatever server-side steps need to be created to
	 * 	implement this correlation scheme
	 */
	public ServiceSideBuilder getServiceSideBuilder();
	
	/**
	 * Called by the step builder to inquire whether a specific scheme is ever used by the
	 * 	provided proxy and service combination.
	 */
	public boolean isUsed(Object proxy, Object service);
	

	/**
	 * Client side builder: inserts the client-side steps this scheme needs.
	 */
	public interface ClientSideBuilder {
		/**
		 * Tells the step builder whether this scheme needs the request and the response split into
		 * two steps.
		 */
		public boolean requiresSeparateRequestResponseSteps();
		public boolean supportsNode(TestNode existingNode, TestNode thisNode);
		public TestNode setupRequestStep(final TestNode senderNode, final TestCase testCase) throws LisaException;
		public TestNode setupResponseStep(final TestNode receiverNode, final TestCase testCase) throws LisaException;
	}
	

	/**
	 * Service side builder: inserts the service-side steps this scheme needs.
	 */
	public interface ServiceSideBuilder {
		/**
		 * Adds steps after the subscriber node to expose client-originated correlation
		 * 	data to the service for editing in the service response payload
		 */
		public TestNode setupServiceRequestSubscriberStep(final TestNode subscriberNode, final TestCase testCase) throws LisaException;
		/**
		 * Adds steps after the consumer node to expose client-originated correlation
		 * 	data to the service for editing in the service response payload
		 */
		public TestNode setupServiceRequestConsumerStep(final TestNode consumerNode, final TestCase testCase) throws LisaException;
		/**
		 * Adds steps after the consumer or responder node to place the service-edited
		 * 	correlation data into the reply/response payload.
		 */
		public TestNode setupServiceResponseStep(final TestNode responderNode, final TestCase testCase) throws LisaException;
	}
	
	
	public interface ClientSideRuntime {
		/**
		 * generates a new correlation string for a client request
		 */
		public String generateClientRequestCorrelationString(TestExec testExec) throws LisaException;
		
		/**
		 * sets the correlation string directly in the request, if possible (e.g. by 
		 * 	setting an existing SpecParameter or payload field)
		 */
		public void setClientRequestCorrelationString(Object request, TestExec testExec, String correlationString) throws LisaException;

		/**
		 * retrieves the correlation ID from the request, directly if possible, or 
		 * 	optionally just generating the ID on the fly.
		 * 
		 * @param forceGeneration whether or not to just auto-generate an ID
		 * 	for any request messages that don't have such read-only fields
		 * 	available.
		 */
		public String getClientRequestCorrelationString(Object request, TestExec testExec, boolean forceGeneration) throws LisaException;


		/**
		 * Called with the correlation string of a request so the receiver can be set up to pick
		 * out the matching response.
		 */
		public boolean setupClientResponseReceiver(Asset<?> asset, TestExec testExec, String correlationString) throws LisaException;
		
		/**
		 * retrieves the correlation ID from the response
		 */
		public String getClientResponseCorrelationString(Object response, TestExec testExec) throws LisaException;
	}



	/**
	 * Service side runtime: moves correlation data from a request into the matching response.
	 */
	public interface ServiceSideRuntime {
		/**
		 * retrieves the correlation ID from the request message hidden in some
		 * 	message property, field, header or subscriber response value
		 */
		public String getServiceRequestCorrelationString(Object request, TestExec testExec) throws LisaException;

		/**
		 * returns the correlation string into the service response message, if 
		 * 	possible (e.g. in some message property, field, header, or consumer
		 * 	response value)
		 */
		public void setServiceResponseCorrelationData(Object response, String correlationString, TestExec testExec) throws LisaException;
	}

}
