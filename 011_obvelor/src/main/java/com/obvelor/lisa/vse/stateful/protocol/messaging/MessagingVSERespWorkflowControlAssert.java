/*
 * Checks whether the messaging response workflow is finished by reading the boolean state flag
 * `lisa.vse.messaging.respcount.done`. When the flag is true, it drops the response counter. It
 * then moves a response list saved under a hidden key back to the key recorded as original,
 * finalizes request processing and cleans up respond-step state, and passes. When the flag is
 * false, it leaves state alone and fails. `initialize` and `getCustomParameters` do nothing, so
 * the assertion takes no settings.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.SessionManager;
import com.obvelor.util.ParameterList;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Assertion(
		nameKey = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSERespWorkflowControlAssert.name", 
		descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSERespWorkflowControlAssert.description", 
		moduleKey = "com.obvelor.lisa.esb.ModuleESB", 
		category = "other",
		controller = "com.obvelor.lisa.editor.DefaultAssertController", 
		editor = "com.obvelor.lisa.editor.DefaultAssertEditor"
)
public class MessagingVSERespWorkflowControlAssert extends com.obvelor.lisa.test.Assertion {
	protected static Log log = LogFactory.getLog(MessagingVSERespWorkflowControlAssert.class);
	
	public static final String DEFAULT_ASSERT_NAME = ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingVSERespWorkflowControlAssert.str.0");
	public static final String DEFAULT_ASSERT_LOG = ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingVSERespWorkflowControlAssert.str.1");
	
	public String getTypeName() {
		return ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingVSERespWorkflowControlAssert.str.2");
	}

	public void initialize(Element e) throws TestDefException{}
	public ParameterList getCustomParameters(){ return null; }
	
	protected boolean evaluate(TestExec ts, Object result) {
		// `true` is passed as the fallback value for the flag lookup.
		boolean done = (Boolean)ts.getStateBoolean("lisa.vse.messaging.respcount.done", true);

		// Records the actual flag value, plus a message built from the flag key and the expected
		// value `true`, as the result detail.
		setValueDetail(String.valueOf(done), ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.MessagingVSERespWorkflowControlAssert.str.3", new String[] {"lisa.vse.messaging.respcount.done", String.valueOf(true)}));
		
		if(done){
			ts.removeState("lisa.vse.messaging.respcount");
			
			Object originalResponse = ts.getStateObject("lisa.hidden.vse.response.list");
			if(originalResponse != null){
				// The list is moved only when the original key is also present; without it the
				// hidden list stays where it is.
				String originalKey = (String)ts.getStateObject("lisa.hidden.vse.response.original.key");
	
				if(originalResponse != null && originalKey != null){
					ts.setStateObject(originalKey, originalResponse);
					ts.removeState("lisa.hidden.vse.response.list");
				}
			}
			// Finalizing runs only on the done path, after the counter is removed and the list is
			// restored, and it is given an empty list.
			SessionManager.finalizeRequestProcessing(ts, new ArrayList<>());
			
			BaseRespondStep.cleanup(ts);
			
			return true;
		}

		// Nothing in state is touched when the flag is false.
		return false;
	}
}
