package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.VSNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.SessionManager;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.drda.dataobject.DrdaCommand;
import com.obvelor.lisa.vse.stateful.protocol.drda.dataobject.DrdaTransaction;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This {@link com.obvelor.lisa.test.TestStep} is responsible for accumulating
 * DRDA responses for a given DRDA transaction.
 */
@Step(
	nameKey = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaResponseBuilderStep.name",
	descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaResponseBuilderStep.description",
	moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
	category = "virtServEnvNodes",
	controller = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaResponseBuilderStepController",
	editor = "com.obvelor.lisa.vse.stateful.protocol.drda.DrdaResponseBuilderStepEditor",
	iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
	iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg"
)
public class DrdaResponseBuilderStep extends VSNode implements CloneImplemented {
	private static final Log log = LogFactory.getLog(DrdaResponseBuilderStep.class);

	/** The type name of this {@link com.obvelor.lisa.test.VSNode}. */
	private static final String TYPE_NAME =
			ModuleLegacy.resources.get("vse.drda.response.builder.step.name");

	/**
	 * This is the state key of the map of DRDA request commands, keyed by
	 * correlation id.
	 */
	public static final String LISA_PROP_DRDA_REQUESTS =
		"lisa.vse.drda.reqs";

	/**
	 * This is the number of DRDA requests comprising the current transaction.
	 */
	public static final String LISA_PROP_DRDA_REQS_COUNT =
		"lisa.vse.drda.reqs.count";

	/**
	 * This is the zero-based index of the DRDA request currently being
	 * processed.
	 */
	public static final String LISA_PROP_DRDA_REQS_INDEX =
		"lisa.vse.drda.reqs.index";

	/**
	 * This is the list of DRDA commands that is being aggregated as a result of
	 * processing the transaction described by a list of DRDA command requests.
	 */
	public static final String LISA_PROP_DRDA_RESPONSE_COMMANDS =
		"lisa.vse.drda.response.commands";

	/**
	 * This is the {@link com.obvelor.lisa.vse.stateful.model.Request} built for
	 * the DRDA commands currently being processed.
	 */
	public static final String LISA_PROP_VSE_DRDA_REQUEST =
		"lisa.vse.drda.request";

	@Override
	public String getTypeName() throws Exception {
		return TYPE_NAME;
	}

	/**
	 * Runs once per visit, so a transaction of count requests needs count + 1 visits. Visit i
	 * builds the request for correlation id i (if i < count) and folds in the response left by the
	 * previous visit. The final visit (index == count) only collects and aggregates.
	 */
	@Override
	protected void execute(final TestExec testExec) throws TestRunException {

		StringBuilder statusMessage = new StringBuilder();

		String operation = null;

		@SuppressWarnings("unchecked")
		final Map<Integer, List<DrdaCommand>> reqCommandsByCorrelationId =
			(Map<Integer, List<DrdaCommand>>) testExec.getStateObject(LISA_PROP_DRDA_REQUESTS);

		final String summary = DrdaHelper.commandsByCorrelationIdSummaryToString(reqCommandsByCorrelationId);

		log.info("reqCommandsByCorrelationId: "+summary);

		// Index and count are kept in state as strings, not Integers. A missing or non-numeric
		// value makes parseInt throw here.
		int index = Integer.parseInt((String) testExec.getStateObject(LISA_PROP_DRDA_REQS_INDEX));
		final int count = Integer.parseInt((String) testExec.getStateObject(LISA_PROP_DRDA_REQS_COUNT));

		// Correlation ids are taken by position in the map's key order, so index selects the
		// index-th key, not the id equal to index.
		List<Integer> correlationIds = new ArrayList<Integer>(reqCommandsByCorrelationId.keySet());

		statusMessage.append(ModuleVSE.resources.get("autogen.vse.stateful.protocol.drda.DrdaResponseBuilderStep.str.0", summary));

		// The first visit clears results left by an earlier transaction. Without this, old
		// response commands would be appended to the new ones.
		if (index == 0) {
			testExec.setStateObject("lisa.vse.drda.reqs.complete", new Boolean(false));
			testExec.removeState(LISA_PROP_DRDA_RESPONSE_COMMANDS);
			testExec.removeState(LISA_PROP_VSE_DRDA_REQUEST);
			testExec.removeState("lisa.vse.response");
		}

		// The request built on the previous visit, whose response is collected below.
		final Request previousRequest = (Request) testExec.getStateObject(LISA_PROP_VSE_DRDA_REQUEST);
		final String previousOperation = (previousRequest != null) ? previousRequest.getOperation() : null;

		// There are more DRDA commands to process.
		if (index < count) {
			// This assumes count does not exceed the number of map entries. Otherwise get throws
			// IndexOutOfBoundsException.
			Integer currentCorrelationId = correlationIds.get(index);

			// Retrieve the current list of DRDA commands to process.
			List<DrdaCommand> currentRequestCommands = reqCommandsByCorrelationId.get(currentCorrelationId);

			statusMessage.append(ModuleVSE.resources.get("autogen.vse.stateful.protocol.drda.DrdaResponseBuilderStep.str.1", index, correlationIds,
										  DrdaHelper.object2Xml(currentRequestCommands)));

			// Create a DrdaTransaction object. 
			DrdaTransaction currentDrdaTransaction = new DrdaTransaction(currentRequestCommands);
			// The shared request from state is changed in place (operation, session key). The
			// per-command request then copies its metadata.
			Request request = (Request) testExec.getStateObject("lisa.vse.request");
			Request currentRequest = new Request();
			
			final String currentDrdaTransactionXml = DrdaHelper.object2Xml(currentDrdaTransaction);

			currentRequest.setBody(currentDrdaTransactionXml);

			final String storedProcName = DrdaHelper.getStoredProcedureName(currentRequestCommands);
			// A stored procedure name, when present, takes precedence over the transaction's own
			// operation.
			operation = (storedProcName != null) ? storedProcName : currentDrdaTransaction.getOperation();

			DrdaTransportProtocol transportProtocol = new DrdaTransportProtocol();
			ParameterList args = transportProtocol.getRequestArguments(currentDrdaTransaction, currentRequest);

			// Only stored procedure calls get a session key, taken from the query instance
			// identifier.
			if (StringUtils.isNotBlank(storedProcName)) {
				request.getMetaData().setParameterValue("lisa.vse.session.key",
														transportProtocol.getQueryInstanceIdentifier());
			}

			request.setOperation(operation);
			currentRequest.setOperation(operation);

			currentRequest.getArguments().addAll(args);

			currentRequest.getMetaData().addAll(request.getMetaData());

			// Store the current request before the action is run.
			testExec.setStateObject(LISA_PROP_VSE_DRDA_REQUEST, currentRequest);
		}

		@SuppressWarnings("unchecked")
		List<DrdaCommand> aggregatedResponseCommands = (List<DrdaCommand>) testExec.getStateObject(LISA_PROP_DRDA_RESPONSE_COMMANDS);

		// The response list is missing after the first-visit clear, so it starts empty here.
		if (aggregatedResponseCommands == null) {
			aggregatedResponseCommands = new ArrayList<DrdaCommand>();
		}

		@SuppressWarnings("unchecked")
		List<TransientResponse> currentResponses = (List<TransientResponse>) testExec.getStateObject("lisa.vse.response");

		// A response is present only after the action for the previous request has run. On the
		// first visit nothing is collected.
		if (currentResponses != null) {
			TransientResponse currentResponse = currentResponses.get(0);

			final String responseXml = currentResponse.getBodyAsString();

			// A blank body means no match was found for the operation. The whole step then fails
			// with an unchecked exception.
			if (StringUtils.isBlank(responseXml)) {
				throw new RuntimeException(MessageFormat.format(
					ModuleLegacy.resources.get("vse.drda.response.builder.step.no.match"), previousOperation));
			}

			DrdaTransaction currentResponseTransaction =
				(DrdaTransaction) DrdaHelper.xml2Object(responseXml);

			List<DrdaCommand> currentResponseCommands = currentResponseTransaction.getCommands();

			aggregatedResponseCommands.addAll(currentResponseCommands);

			// Build the "0x"-prefixed, zero-padded hex form of the correlation id.
			String correlationIdHex = Integer.toHexString(index);
			// Ids are padded to at least four hex digits. For example, 10 becomes "0x000a" and
			// 70000 becomes "0x11170".
			correlationIdHex =
				correlationIdHex.length() <= 4 ? StringUtils.leftPad(correlationIdHex, 4, "0") :
								                 correlationIdHex;

			correlationIdHex = "0x" + correlationIdHex + "";

			for (DrdaCommand currentResponseCommand : currentResponseCommands) {
				// Update the correlation id for each response.
				currentResponseCommand.getDdm().setCorrelIdInt(index);
				currentResponseCommand.getDdm().setCorrelIdHex(correlationIdHex);

				// Do processing for chaining bits. Turn on the chaining bit
				// for all responses except the last one.
				String formatHex = DrdaHelper.hexStringChainingBitSet(currentResponseCommand.getDdm().getFormatHex(), true);
				currentResponseCommand.getDdm().setFormatHex(formatHex);
			}

			// Only on the final visit does the last response command of the whole transaction get
			// its chaining bit cleared. It will throw if that response has no commands.
			if (index == count) {
				// Set the chaining bit to 0.
				DrdaCommand currentResponseCommand = currentResponseCommands.get(currentResponseCommands.size() - 1);

				String formatHex = DrdaHelper.hexStringChainingBitSet(currentResponseCommand.getDdm().getFormatHex(), false);
				currentResponseCommand.getDdm().setFormatHex(formatHex);
			}

			statusMessage.append(ModuleVSE.resources.get("autogen.vse.stateful.protocol.drda.DrdaResponseBuilderStep.str.2", index, index,
									      DrdaHelper.object2Xml(currentResponseCommands)));

			// Clean up the last response.
			testExec.removeState("lisa.vse.response");

			List<String> sessionProperties = new ArrayList<String>();

			SessionManager.finalizeRequestProcessing(testExec, sessionProperties);
		}

		++index;

		testExec.setStateObject(LISA_PROP_DRDA_REQS_INDEX, String.valueOf(index));

		// Store the aggregated response commands after every processing step.
		testExec.setStateObject(LISA_PROP_DRDA_RESPONSE_COMMANDS, aggregatedResponseCommands);

		// After the final visit, index is count + 1. Only then is the merged response published
		// and the complete flag set.
		if (index == count + 1) {
			boolean allRequestsProcessed = true;

			testExec.setStateObject("lisa.vse.drda.reqs.complete",
									new Boolean(allRequestsProcessed));

			// Aggregate all the responses.
			Response response = new Response();

			DrdaTransaction responseTransaction = new DrdaTransaction(aggregatedResponseCommands);

			final String responseTransactionXml =  DrdaHelper.object2Xml(responseTransaction);

			response.setBody(responseTransactionXml);

			// Store the aggregated response.
			List<TransientResponse> responses = new LinkedList<TransientResponse>();
			responses.add(response.createTransientCopy());
			testExec.setStateObject("lisa.vse.response", responses);

			statusMessage.append(ModuleVSE.resources.get("autogen.vse.stateful.protocol.drda.DrdaResponseBuilderStep.str.3",
										  DrdaHelper.object2Xml(aggregatedResponseCommands)));
		}

		log.debug("DrdaResponseBuilderStep.statusMessage: " + statusMessage.toString());
	}

	public DrdaResponseBuilderStep(){
		super();
	}
	/**
	 * The step has no configuration, so there is nothing to read or write in XML.
	 */
	public void initialize(TestCase test, Element node) throws TestDefException {
		return ;
	}

	public void writeSubXML(PrintWriter pw) {
		return ;
	}
}
