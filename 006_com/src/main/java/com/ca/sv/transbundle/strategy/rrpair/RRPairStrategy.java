/*
 * Turns a set of named content objects into VSE transactions by pairing each request with the
 * responses that share its transaction name. processTransactions saves every object into the
 * store, sorts the request and response bodies, then walks them. A request opens an RRPairContent
 * keyed by its transaction name, and a response joins the one already opened. After the walk,
 * metadata is attached by exact name and each pair is built into a Transaction. Successful
 * transactions reach the listener in one call, and failures are reported as errors.
 */
package com.ca.sv.transbundle.strategy.rrpair;

import com.ca.sv.bundle.BundleTransaction;
import com.ca.sv.transbundle.TransactionListener;
import com.ca.sv.transbundle.VseBundleTransaction;
import com.ca.sv.transbundle.inputcontainer.ContentObject;
import com.ca.sv.transbundle.strategy.Strategy;
import com.ca.sv.transbundle.strategy.TransSource;
import com.ca.sv.transbundle.strategy.TransSourceInfo;
import com.ca.sv.transbundle.strategy.TransSourceInfoProducer;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Strategy for Request Response Pairs
 * <p>
 * File naming structure: All files are named with transaction name Request
 * files have<transaction_name>-req.<file_suffix> Response files have
 * <transaction_name>-rsp<response_num (0 based)>.<file_suffix> e.g. Transaction
 * name is GetZip Request file is GetZip-req.xml Response files is
 * GetZip-rsp0.xml GetZip-rsp1.xml NOTE: There is no code for compensating for
 * poorly constructed naming
 */
public class RRPairStrategy implements TransSource, TransSourceInfoProducer, Strategy {
	
	private RRPairContentObjectStore rrPairContentObjectStore = new RRPairContentObjectStore();
	/**
	 * LinkedHashMap keeps the order in which transaction names were first seen, which is the order
	 * transactions reach the listener.
	 */
	private Map<String, RRPairContent> rrPairContentMap = new LinkedHashMap<>();

	/**
	 * Each RRPair content is processed separately so can have it's own stateful
	 * TransSource
	 * 
	 * @return
	 */
	@Override
	public TransSource getTransSource() {
		// A new instance gives each caller its own store and pairing map, which
		// processTransactions fills.
		return new RRPairStrategy();
	}

	/**
	 * Same justification as getTransSource
	 * 
	 * @return
	 */
	@Override
	public TransSourceInfoProducer getTransSourceInfoProducer() {
		return new RRPairStrategy();
	}

	/**
	 * Need to inspect Name and structure to determine if it matches the
	 * approved format for RRPair
	 * 
	 * @param contentObject
	 * @return
	 */
	@Override
	public boolean doesApply(ContentObject contentObject) {
		return RRPairContentObjectStore.isRRPairContent(contentObject);

	}

	@Override
	public void processTransactions(Set<ContentObject> rrContentObjectList, TransactionListener transactionListener) {
		// save's result is ignored, so objects of no RR pair kind are skipped without an error.
		rrContentObjectList.forEach((contentObject) -> rrPairContentObjectStore.save(contentObject));

		processRRPairContent(transactionListener);

	}

	private void processRRPairContent(TransactionListener listener) {

		// The sort must come first, because a response can only join a request that was already
		// seen in the walk below.
		rrPairContentObjectStore.sortRequestResponseContentObjects();

		Iterator<ContentObject> rrPairContentObjectIterator = rrPairContentObjectStore.getRRPairContentObjectsIterator();

		while (rrPairContentObjectIterator.hasNext()) {
			ContentObject inputContentObject = rrPairContentObjectIterator.next();
			if (RRPairContent.isRequest(inputContentObject.getName())) {
				RequestContent requestContent = RequestContent.createFromRequestContentObject(inputContentObject);
				RRPairContent rrPairContent = new RRPairContent(requestContent);
				// A second request with the same transaction name replaces the earlier pair,
				// dropping any responses already attached to it.
				rrPairContentMap.put(requestContent.getTransactionName(), rrPairContent);
			} else if (RRPairContent.isResponse(inputContentObject.getName())) {
				ResponseContent responseContent = ResponseContent.createFromResponseContentObject(inputContentObject);
				// Returns null if the sort did not place the request first or no request exists.
				// The response is then reported and dropped.
				RRPairContent rrPairContent = rrPairContentMap.get(responseContent.getTransactionName());
				if (rrPairContent != null) {
					rrPairContent.addResponseContent(responseContent);
				} else {
					listener.addError("No matching requestContent for response content : "
							+ responseContent.getResponseName(), null);

				}
			}
		}

		List<BundleTransaction> transactionsToAdd = new LinkedList<>();
		for (RRPairContent rrPairContent : rrPairContentMap.values()) {
			// Metadata is attached only after every pair exists. Metadata objects whose names do
			// not follow the transaction-name convention are never looked up.
			populateMetaData(rrPairContent);
			try {
				Transaction t = rrPairContent.createTransaction();
				transactionsToAdd.add(new VseBundleTransaction(t));
			} catch (RRPairContentException e) {
				// A failing pair is reported and skipped; the remaining pairs still produce
				// transactions.
				listener.addError("Error processing RR Content ", e);
			}
		}

		// Called even when the list is empty.
		listener.addTransactions(transactionsToAdd);
	}

	private void populateMetaData(RRPairContent rrPairContent) {
		RequestContent requestContent = rrPairContent.getRequestContent();
		// The lookup uses the exact name "<transaction>-req-meta.properties", for example
		// GetZip-req-meta.properties for GetZip.
		ContentObject reqMetaContentObj = rrPairContentObjectStore.getMetaContentObject(requestContent.getRequestMetaName());
		if (reqMetaContentObj != null) {
			requestContent.setMetaDataContent(reqMetaContentObj);
		}
		Iterator<ResponseContent> responseContents = rrPairContent.getResponseContents();
		responseContents.forEachRemaining((responseContent) -> {
			ContentObject responseMetaObject = rrPairContentObjectStore
					.getMetaContentObject(responseContent.getResponseMetaName());
			if (responseMetaObject != null) {
				responseContent.setMetaDataContent(responseMetaObject);
			}
		});
	}

	@Override
	public TransSourceInfo getInfo(String name, URL url) {

		RRPairInputType rrPairInputType = RRPairInputType.getTypeForName(name);

		// Names of no known kind give null rather than an info object.
		return rrPairInputType == null ? null : new RRPairTransSourceInfo(rrPairInputType);
	}

}
