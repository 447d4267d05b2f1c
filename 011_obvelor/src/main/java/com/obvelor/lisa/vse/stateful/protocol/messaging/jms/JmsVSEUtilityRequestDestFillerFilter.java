/*
 * Post-filter that captures the JMS settings of the step it runs on. It reads them into a
 * JmsDestinationProperties, overlays the filter's own destination settings and marks the result as
 * a request destination. It stores the result in state under a key suffixed with the current step
 * name, which getRequestDestObjectSessKey builds for readers elsewhere. Failures are wrapped in a
 * TestRunException.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging.jms;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSEUtilityRequestDestFillerFilter;

@Filter(nameKey = "autogen.vse.stateful.protocol.messaging.jms.JmsVSEUtilityRequestDestFillerFilter.str.0", descriptionKey = "autogen.vse.stateful.protocol.messaging.jms.JmsVSEUtilityRequestDestFillerFilter.str.desc.0", moduleKey = "com.obvelor.lisa.esb.ModuleESB", category = {
		}, controller = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSEUtilityRequestDestFillerFilterController", editor = "com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSEUtilityRequestDestFillerFilterEditor")
public class JmsVSEUtilityRequestDestFillerFilter extends MessagingVSEUtilityRequestDestFillerFilter {

	public static final String JMS_REQUEST_DEST_OBJECT_SESSKEY = "lisa.vse.messaging.jms.reqdest.object";

	public String getTypeName() {
		return ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEUtilityRequestDestFillerFilter.str.0");
	}

	public boolean subPostFilter(TestExec ts) throws TestRunException {

		try {

			JmsDestinationProperties destProps = getRequestDestinationProps(ts);

			// Set off the requestDestination for later use outside of this filter.
			ts.setStateValue(getRequestDestObjectSessKey(ts.getCurrentNodeName()), destProps);

		} catch (Exception ex) {
			throw new TestRunException(ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsVSEUtilityRequestDestFillerFilter.str.1", ex.getMessage()), ex);		}

		return false;
	}

	// Returns null when the current step is not a JMSNode, which includes the case where there is
	// no current step.
	private JmsDestinationProperties getRequestDestinationProps(TestExec ts) {
		TestNode listenNode = ts.getCurrentNode();
		if (listenNode == null) {
			log.debug("No current node, this should be impossible. Yuck");
		}
		if (!(listenNode instanceof JMSNode)) {
			log.debug("Current Step is not of type JMSNode, so we don't populate the object.");
			return null;
		}

		JMSNode step = (JMSNode) listenNode;
		JmsDestinationProperties dp = new JmsDestinationProperties();
		// Read from current step
		dp.readFromNode(step);

		// Copy properties
		this.writeToDestination(dp);

		dp.setRequestDestination(true);
		return dp;
	}

	/**
	 * Key to get the JMS request destination object from the state.
	 * 
	 * @return the state key, suffixed with the subscriber step name when one is given
	 */
	public static String getRequestDestObjectSessKey(String subscriberStepName) {
		// A null step name gives the bare key with no suffix.
		if (subscriberStepName != null) {
			return JMS_REQUEST_DEST_OBJECT_SESSKEY + "." + subscriberStepName;
		} else {
			return JMS_REQUEST_DEST_OBJECT_SESSKEY;
		}

	}

}
