package com.obvelor.lisa.swift.assertion;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.swift.ModuleSwift;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * LISA assertion class to validate SWIFT messages.
 * 
 */
@Assertion(
		nameKey = "swiftAssertion.name", descriptionKey = "swiftAssertion.description", moduleKey = ModuleSwift.KEY, category = "other", controller = "com.obvelor.lisa.editor.DefaultAssertController", editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
@SuppressWarnings("all")
public class SwiftAssert extends CheckResult {
	@NonNls 
	public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";
	
	/* 
	 * logger instance for this module
	 * */
	private static Log log = LogFactory.getLog("com.obvelor.lisa.swift.assertion.SwiftAssert");
	
	/*
	 * supported SWIFT message families, each with its validator
	 */
	public enum SwiftMessageType {
		/**
		 * Each constant names its validator class, instantiated reflectively through a no-argument
		 * constructor on every evaluation.
		 */
		MT(SwiftMTValidator.class),
		SEPA(SwiftSEPAValidator.class),
		MX(SwiftMXValidator.class);
		
		private Class<? extends SwiftValidator> _validator;

		SwiftMessageType(Class<? extends SwiftValidator> validator) {
			_validator = validator;
		}
		
		/**
		 * A fresh validator per call keeps error lists and parsed state from leaking between
		 * evaluations.
		 */
		SwiftValidator getValidator() throws IllegalAccessException, InstantiationException {
			return _validator.newInstance();
		}		
	};
	
	/*
	 * support for validation level 
	 */
	public enum SwiftValidationLevel {
		Full,
		Syntax;
	};
	
	/* 
	 * XML child tags read by initialize
	 * */
	@NonNls
	private final static String SWIFT_MESS_TYPE_TAG = "swiftMessageType"; 
	@NonNls
	private final static String SWIFT_VALIDATION_LEVEL_TAG = "swiftValidationLevel"; 

	/**
	 * MT and Full are the defaults when initialize has not run or the type text is empty.
	 */
	private SwiftMessageType swiftMessType  = SwiftMessageType.MT;
	private SwiftValidationLevel swiftValidationLevel = SwiftValidationLevel.Full;
	/**
	 * Kept alongside swiftValidationLevel because the parameter editor shows it as a Boolean, and
	 * initializeEx keeps the two in step.
	 */
	private Boolean validateSyntaxOnly = false;
	
	public String getTypeName() {
		return ModuleSwift.resources.get("swiftAssertion.USER_MSG_TITLE");
	}
	
	/**
	 * Get a view of the custom parameters, which on it's own is shown as
	 * generic label/entry value pairs
	 * @return the custom params
	 * */
	public ParameterList getCustomParameters() {
		log.debug("SwiftAssert.getCustomParameters enter");
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(ModuleSwift.resources.get("swiftAssertion.USER_MSG_TYPE_DESC"), SWIFT_MESS_TYPE_TAG, getSwiftMessageType(), SwiftAssert.SwiftMessageType.class));
		// The syntax-only flag is stored under the validation level tag, so initialize reads it
		// back as a Boolean from that same tag.
		pl.addParameter(new Parameter(ModuleSwift.resources.get("swiftAssertion.USER_SYNTAX_ONLY"), SWIFT_VALIDATION_LEVEL_TAG, validateSyntaxOnly.toString(), Boolean.class));
		return pl;
	}
	
	/**
	 * Evaluate the result according to the parameters defined for this assertion.
	 * Use this method for assertions that calculate a value of pass/fail without user supplied input.
	 * @param ts Test to issue assertion.
	 * @param oresult Object being checked.
	 * @return boolean True if assertion is "True", false if assertion is "False"
	 */
	public boolean evaluate(TestExec ts, Object oresult) {
		try {
			String swiftMsg = getSwiftMsg(ts, oresult);	// get message to validate
			log.debug("SwiftAssert.evaluate: type=" + getSwiftMessageType() + ", message:");
			log.debug(swiftMsg);
			SwiftValidator swValidator = null;
			boolean evalResult =  false;
			try {
				// Instantiation or validator failures count as run errors (event 20), unlike
				// validation failures, which raise fail events.
				swValidator = swiftMessType.getValidator();
				evalResult = swValidator.validateSwiftMsg(swiftMsg, swiftValidationLevel);
			}
			catch(Exception e) {
				logEvalError(ts, true, e.toString());					
				return false;
			}
			// On success the success text is also stored as fail detail, so the detail always
			// reflects the last outcome.
			if(evalResult) {
				String successMsg = ModuleSwift.resources.get("swiftAssertion.USER_SUCCESS");
				log.debug(successMsg);
				setFailDetail(successMsg);
				// 21: description event
				ts.raiseEvent(TestEvent.EVENT_LOGMSG, getName(), successMsg);				
			}
			else {
				// Handle error report : use error list that would be returned by validator
				ArrayList<String> errList = swValidator.getErrorList();
				// An empty error list after a false result still yields one generic validation
				// error entry.
				if(errList == null || errList.isEmpty()) {
					String errMsg = ModuleSwift.resources.get("swiftAssertion.USER_VALIDATION_ERROR");
					logEvalError(ts, false, errMsg);					
				}
				else {
					// Each collected error raises its own fail event; setFailDetail is overwritten
					// each time, so the last entry remains.
					for(String errStr : errList) {
						logEvalError(ts, false, errStr);					
					}
				}
			}
			return evalResult;
		}
		catch(Throwable tw) {
			// catch any severe exception
			logEvalError(ts, true, tw.getMessage());					
			return false;
		}
	}
	
	/**
	 * Initialize object from an xNode in the lisa file.
	 * Retrieve values from child subnodes based on tags.
	 * @param rNode root XML node for this record
	 * @throws TestDefException
	 */
	public void initialize(Element rNode) throws TestDefException {
		String msgTyStr = XMLUtils.findChildGetItsText(rNode, SWIFT_MESS_TYPE_TAG);
		// A missing or unparsable flag defaults to false, meaning Full validation.
		Boolean syntaxOnly = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(rNode, SWIFT_VALIDATION_LEVEL_TAG), false);
		initializeEx(msgTyStr, syntaxOnly);
	}
	
	public void initializeEx(String msgTyStr, Boolean syntaxOnly) {
		setSwiftMessageType(msgTyStr);
		validateSyntaxOnly = syntaxOnly;
		swiftValidationLevel = (syntaxOnly ? SwiftValidationLevel.Syntax : SwiftValidationLevel.Full);
	}
	
	private String getSwiftMessageType() {
		return swiftMessType.name();
	}

	private void setSwiftMessageType(String messTypeStr) {
		// A non-empty name that matches no constant makes valueOf throw IllegalArgumentException;
		// the name is case-sensitive, for example "MT" not "mt".
		swiftMessType = messTypeStr.isEmpty() ? SwiftMessageType.MT : SwiftMessageType.valueOf(messTypeStr);
	}
	
	private String getValidationLevelStr() {
		return swiftValidationLevel.name();
	}
	
	private String getSwiftMsg(TestExec ts, Object oresult) {
		// Could also assert on a specified element using XPath here 
		return StrUtil.safeString(oresult);
	}
	
	/**
	 * setRunError chooses between the error event (20) and the fail event (22); both log and set
	 * the fail detail.
	 */
	private void logEvalError(TestExec ts, boolean setRunError, String errMsg) {
		// clean method to perform logging and eventual set run error
		log.error(errMsg);
		setFailDetail(errMsg);
		// 20: error event, 22: fail event
		if(setRunError)
			ts.raiseEvent(TestEvent.EVENT_ERROR, getName(), errMsg);
		else
			ts.raiseEvent(TestEvent.EVENT_NODEMSG, getName(), errMsg);		
	}	
}
