/*
 * Turns one recorded CICS frame into a virtual-service transaction. The hex frame state is parsed
 * into bytes and handed to FactoryCICSImageCommand. The resulting command supplies the request
 * operation, arguments, binary body, metadata and any number of binary responses. Frames whose
 * state yields no bytes, or whose command cannot be virtualized, produce null instead of a
 * transaction.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.AbstractCICSImageCommand;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.FactoryCICSImageCommand;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implementation of an asset builder that creates VS assets
 * from CICS recordings.
 */
public final class CICSVSAssetBuilder extends AbstractVSAssetBuilder<VSAssetBuildSession> {

    public CICSVSAssetBuilder() {
        super(false, false, true);
    }

	@Override
    protected Transaction toTransaction(TransactionFrame frame) {

		Transaction transaction = new Transaction();

		// If the hex state yields no bytes there is nothing to parse, so no transaction is
		// returned.
		byte[] pduData = AbstractMainframePDU.hexStringToByteArray(frame.getState());
		if (pduData == null)
			return null;
		AbstractCICSImageCommand pdu = FactoryCICSImageCommand.getCICSImage(pduData, pduData.length);
		// Commands that report they cannot be virtualized are dropped the same way.
		if (!pdu.canBeVirtualized()){
			return null;
		}

		// set the Request
		Request request = transaction.getRequest();
		request.setOperation(pdu.getRequestOperation());

		TreeMap<String, String> tmpMap = pdu.getRequestArguments();
		// The command's sorted argument map replaces the existing arguments rather than being
		// merged into them.
		request.getArguments().clear();
		for (Map.Entry<String, String> reqArg : tmpMap.entrySet())
			request.getArguments().put(reqArg.getKey(), reqArg.getValue());

		// The same map is emptied and reused as an out-parameter, which getRequestBodyAndMetaData
		// fills with the request metadata.
		tmpMap.clear();
		byte[] body = pdu.getRequestBodyAndMetaData(tmpMap);
		request.setBody(body);
		request.setBinary(true);

		request.getMetaData().clear();
		for (Map.Entry<String, String> reqArg : tmpMap.entrySet())
			request.getMetaData().put(reqArg.getKey(), reqArg.getValue());

		// non-LINK commands are tied to a session by their correlation id
		String correlationID = request.getMetaData().get("Command_correlation_id");

		// LINK commands get no session key. All other commands are keyed by the correlation id,
		// which is null if the metadata lacks that entry.
		if (!pdu.getCICSCommandType().equals(AbstractCICSImageCommand.CICSCommandType.LINK)) {
			request.getMetaData().put("lisa.vse.session.key", correlationID);
		}

		// set the Responses
		ArrayList<byte[]> respList = new ArrayList<byte[]>();
		ArrayList<TreeMap<String, String>> metaList = new ArrayList<TreeMap<String, String>>();
		// The two lists are filled in parallel, and entry i of metaList holds the metadata for
		// response body i.
		pdu.getResponses(respList, metaList);
		for (int i=0; i<respList.size();i++) {
			Response response = new Response();
			response.setBody(respList.get(i));
			response.setBinary(true);
			// Think time is the command's clock difference, so before 1000 and after 1250 gives
			// "250". Every response of this command gets the same value.
			response.setThinkTimeSpec(String.valueOf(pdu.getAfterClock() - pdu.getBeforeClock()));
			for (Map.Entry<String, String> metaData : metaList.get(i).entrySet())
				response.getMetaData().put(metaData.getKey(), metaData.getValue());
			transaction.addResponse(response);
		}

		return transaction;
	}

}
