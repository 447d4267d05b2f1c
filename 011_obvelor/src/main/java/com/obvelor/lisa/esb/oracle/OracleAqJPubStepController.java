/*
 * Editor-side controller for the AQ/JPub step: it supplies the JMS tree icons and creates new
 * OracleAqJPubStep instances for the shared AQ controller base.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.resources.Strings;

public class OracleAqJPubStepController extends AbstractOracleAqJmsStepController<OracleAqJPubStep> {

	public static final String PARAM_KEY = OracleAqJPubStep.class.getName() + ".key";

	public String loadSmallIcon() {
		return Strings.get("icon.tctree.jms", "doc.gif");
	}

	public String loadLargeIcon() {
		return Strings.get("icon.tctree.jms.lg", "doc.gif");
	}

	protected OracleAqJPubStep createImpl() {
		return new OracleAqJPubStep();
	}

}
