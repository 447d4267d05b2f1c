package com.obvelor.lisa.esb.jndi;

import com.obvelor.lisa.jms.AbstractJMSNodeController;

/**
 * The GUI controller.
 * 
 */
public abstract class AbstractGeneralJndiJmsStepController<G extends GeneralJndiJmsStep> extends AbstractJMSNodeController<G> {

}
