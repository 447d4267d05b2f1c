/*
 * Narrows the generic JMS node controller to OracleAqJmsStep types and adds nothing else.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.jms.AbstractJMSNodeController;

public abstract class AbstractOracleAqJmsStepController<G extends OracleAqJmsStep> extends AbstractJMSNodeController<G> {
}
