/*
 * Validates SEPA XML messages for a fixed set of ISO 20022 schemas. The text is matched to a
 * message class by searching for each schema namespace. An instance of that class then parses and
 * validates the string and is kept in a field, so checkSwiftMsg can run the validate step on it.
 * Each failure, whether an unknown type, a thrown exception or reported errors, ends up as one
 * text entry in the shared error list and a false result.
 */
package com.obvelor.lisa.swift.assertion;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.swift.ModuleSwift;

import gr.datamation.sepa.core.messages.CoreMessage;
import gr.datamation.sepa.core.messages.eba.camt.FIToFIPaymentCancellationRequest;
import gr.datamation.sepa.core.messages.eba.camt.ResolutionOfInvestigation;
import gr.datamation.sepa.core.messages.eba.pacs.FIToFICustomerCreditTransfer;
import gr.datamation.sepa.core.messages.eba.pacs.FIToFIPaymentStatusReport;
import gr.datamation.sepa.core.messages.eba.pacs.PaymentReturn;
import gr.datamation.sepa.core.messages.eba.pain.CustomerCreditTransferInitiation;
import gr.datamation.sepa.core.messages.eba.pain.CustomerPaymentStatusReport;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SwiftSEPAValidator extends SwiftAbsValidator implements SwiftValidator {

	@NonNls 
	public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";

	/* logger instance for this module */
	private static Log log = LogFactory.getLog("com.obvelor.lisa.swift.assertion.SwiftSEPAValidator");

	// helper class to support supported message they are referenced in SWIFT_SUPPORTED_SEPA_TYPE
	@NonNls
	private enum MessageType
	{

		/**
		 * Declaration order decides which type wins when a text contains more than one namespace.
		 */
		ROI(ResolutionOfInvestigation.class, "urn:iso:std:iso:20022:tech:xsd:camt.029.001.03"),
		FI2FIPCR(FIToFIPaymentCancellationRequest.class, "urn:iso:std:iso:20022:tech:xsd:camt.056.001.01"),
		CCTI(CustomerCreditTransferInitiation.class, "urn:iso:std:iso:20022:tech:xsd:pain.001.001.03"),
		CPSR(CustomerPaymentStatusReport.class, "urn:iso:std:iso:20022:tech:xsd:pain.002.001.03"),
		FI2FIPSR(FIToFIPaymentStatusReport.class, "urn:iso:std:iso:20022:tech:xsd:pacs.002.001.03S2"),
		PR(PaymentReturn.class, "urn:iso:std:iso:20022:tech:xsd:pacs.004.001.02"),
		FI2FICCT(FIToFICustomerCreditTransfer.class, "urn:iso:std:iso:20022:tech:xsd:pacs.008.001.02");

		private Class<? extends CoreMessage> messageType;
		private String tag;
		
		/**
		 * Returns a new instance of the first matching type, or null when no namespace is found. A
		 * namespace found only at index 0 does not count, since the test is greater than zero.
		 */
		static CoreMessage getMessageObjectForText(String text) throws InstantiationException, IllegalAccessException {
			for(MessageType messageType: MessageType.values()) {
				if(text.indexOf(messageType.tag) > 0){
					return messageType.getMessageObject();
				}
			}
			return null;
		}
		
	    private MessageType(Class<? extends	CoreMessage> messageType,String	tag)
	    {
	        this.messageType	=	messageType;
	        this.tag	=	tag;
	    }

	    CoreMessage getMessageObject() throws IllegalAccessException, InstantiationException {
	        return messageType.newInstance();
	    }

	}

	/**
	 * A readable list of the types MessageType accepts, substituted into the bad-subtype error
	 * text.
	 */
	@NonNls
	private static final String SWIFT_SUPPORTED_SEPA_TYPE =
			"\tResolution of Investigation (camt.029.001.03)\n" +
					"\tPayment Cancellation Request (camt.056.001.01)\n" +
					"\tCustomer Credit Transfer Initiation(pain.001.001.03)\n" +
					"\tCustomer Payment Status Report (pain.002.001.03)\n" +
					"\tFinancial Institution Payment Status Report (pacs.002.001.03S2)\n" +
					"\tPayment Return (pacs.004.001.02)\n" +
					"\tFinancial Institution Customer Credit Transfer (pacs.008.001.02)\n";
	
	/**
	 * Set by each parseSwiftMsg call, and set to null when no type matches. checkSwiftMsg uses it,
	 * so it needs a successful parse first.
	 */
	private CoreMessage messageObject;

	@Override
	protected boolean parseSwiftMsg(String messageText) throws Exception {
		try	{	// validation is performed in here

			messageObject = createMessageObject(messageText);
			if (messageObject == null) {				
				// No entry is added here, because createMessageObject has already recorded the
				// unsupported-type error.
				return false;
			}

			messageObject.parseAndValidateString(messageText);

		} catch (Exception e) {
			// The exception is caught here rather than in the base class, so the entry gets the
			// localized header and the exception message instead of its class name.
			StringBuilder valErrorStr = new StringBuilder(ModuleSwift.resources.get("swiftAssertion.USER_VALIDATION_ERROR") + "\n\n");
			valErrorStr.append(e.getMessage() + "\n\n" + messageText );
			errorList.add(valErrorStr.toString());
			return false;

		}

		// Parsing can finish without throwing yet still collect errors on the object, so these are
		// checked before success is reported.
		List<String> dm_errorList = messageObject.getErrors();
		if (dm_errorList.isEmpty()) {
			log.debug("SwiftSEPAValidator: message parsed OK");
			return true;
		}
		else {
			StringBuilder valErrorStr = new StringBuilder(ModuleSwift.resources.get("swiftAssertion.USER_VALIDATION_ERROR") + "\n\n");
			for(String dm_error: dm_errorList){
				valErrorStr.append(dm_error + "\n");
			}
			valErrorStr.append("\n" + messageText);
			errorList.add(valErrorStr.toString());
			return false;
		}
	}

	@Override
	protected boolean checkSwiftMsg(String messageText) throws Exception {
		// Swift Message check-out
		messageObject.validate();
		List<String> dm_errorList = messageObject.getErrors();
		if ( dm_errorList.isEmpty() ) {
			log.debug("SwiftSEPAValidator: message validated OK");
			return true;
		}
		else {
			// This uses the same entry layout as parseSwiftMsg: the header, one error per line, a
			// blank line, then the message.
			StringBuilder valErrorStr = new StringBuilder(ModuleSwift.resources.get("swiftAssertion.USER_VALIDATION_ERROR") + "\n\n");
			for(String dm_error: dm_errorList){
				valErrorStr.append(dm_error + "\n");
			}
			valErrorStr.append("\n" + messageText);
			errorList.add(valErrorStr.toString());
			return false;
		}
	}

	/*****************************************************************
	 * private methods to work-out SEPA message parsing
	 *************************************************************** 
	 */

	private CoreMessage createMessageObject(String messageText) {
		CoreMessage msgObj = null;
		
		// A reflection failure while instantiating the matched class is dropped and leaves null,
		// so it is reported as an unsupported type.
		try {
			msgObj = MessageType.getMessageObjectForText(messageText);
		} catch (ReflectiveOperationException ignore) {
			//do	nothing
		}
		
		if ( msgObj == null) {
			handleBadMessage(messageText);
		}

		return msgObj;
	}

	private void handleBadMessage(String messageText) {

		// The supported-type list fills the placeholder in the resource text, and the raw message
		// follows it.
		StringBuilder errMsg = new StringBuilder(ModuleSwift.resources.get("swiftAssertion.USER_BAD_SEPA_SUBTYPE", new String[]{SWIFT_SUPPORTED_SEPA_TYPE}));

		errMsg.append(messageText);
		errorList.add(errMsg.toString());
	}

}
