package com.obvelor.lisa.jms;

import com.obvelor.lisa.annotations.NonNls;

/**
 * 	Controller for the JMS node
 */
public class JMSNodeController extends AbstractJMSNodeController<JMSNode>
{
	/** Fully-qualified class name (@NonNls) */
    @NonNls
	public static final String CLASS = "com.obvelor.lisa.jms.JMSNodeController";

	
	public JMSNodeController()
	{
		super();
	}

	/**
	 * Supplies the concrete JMSNode that the generic base controller manages.
	 */
	@Override
	protected JMSNode createImpl()
	{
		return new JMSNode();
	}
}
