/*
 * Base filter that holds three boolean request options: all arguments, properties and correlation
 * id. `initialize` reads them from the XML element and `getParameters` shows them as Boolean
 * editor parameters. The read/write helpers copy them to and from a `JmsRecorderProperties`
 * object. The base adds no node connections and does no pre-filter work.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsRecorderProperties;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class MessagingVSEUtilityRequestDestFillerFilter extends FilterBaseImpl {
	protected static Log log = LogFactory.getLog("com.obvelor.lisa.vse.stateful.protocol.messaging.MessagingVSEUtilityRequestDestFillerFilter");
	
	/**
	 * Like the other two option flags, this is `false` until `initialize` or a setter changes it.
	 */
	protected boolean argumentsAll;
	@NonNls
	public static final String ARGUMENTS_ALL_PARAM = "argumentsAll";
	public static final String ARGUMENTS_ALL_PARAM_DESC = ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsAdvancedPanelProvider.str.0");

	protected boolean argumentsProperties = false;
	@NonNls
	public static final String ARGUMENTS_PROPS_PARAM = "argumentsProps";
	public static final String ARGUMENTS_PROPS_PARAM_DESC = ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsAdvancedPanelProvider.str.1");

	protected boolean argumentsCorrelationId;
	@NonNls
	public static final String ARGUMENTS_CID_PARAM = "argumentsCID";
	public static final String ARGUMENTS_CID_PARAM_DESC = ModuleESB.resources.get("autogen.vse.stateful.protocol.messaging.jms.JmsAdvancedPanelProvider.str.2");
	
	/**
	 * Builds a new list on every call, so each value is a snapshot: the string "true" or "false"
	 * typed as Boolean, under the param key with its localized description.
	 */
	public ParameterList getParameters() {
		ParameterList p = new ParameterList();
		p.addParameter(new Parameter(ARGUMENTS_ALL_PARAM_DESC, ARGUMENTS_ALL_PARAM, String.valueOf(argumentsAll), Boolean.class));
		p.addParameter(new Parameter(ARGUMENTS_PROPS_PARAM_DESC, ARGUMENTS_PROPS_PARAM, String.valueOf(argumentsProperties), Boolean.class));
		p.addParameter(new Parameter(ARGUMENTS_CID_PARAM_DESC, ARGUMENTS_CID_PARAM, String.valueOf(argumentsCorrelationId), Boolean.class));
		return p;
	}
	public Collection getFilterNodeConnections(ParameterList params) {
		return null;
	}
	public void initialize(Element e) throws TestDefException {
		// Each option may appear as an attribute or as child text; `false` is passed as the
		// fallback value.
		argumentsAll = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, ARGUMENTS_ALL_PARAM), false);
		argumentsProperties = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, ARGUMENTS_PROPS_PARAM), false);
		argumentsCorrelationId = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, ARGUMENTS_CID_PARAM), false);
	}
	
	/**
	 * Always returns `false`; the base class does no pre-filter work.
	 */
	public boolean subPreFilter(TestExec ts) throws TestRunException {
		return false;
	}
	public boolean supportsDynamicResponseToFilter() { return true; }
	
	public boolean isArgumentsAll() {
		return argumentsAll;
	}
	public void setArgumentsAll(boolean argumentsAll) {
		this.argumentsAll = argumentsAll;
	}
	public boolean isArgumentsProperties() {
		return argumentsProperties;
	}
	public void setArgumentsProperties(boolean argumentsProperties) {
		this.argumentsProperties = argumentsProperties;
	}
	public boolean isArgumentsCorrelationId() {
		return argumentsCorrelationId;
	}
	public void setArgumentsCorrelationId(boolean argumentsCorrelationId) {
		this.argumentsCorrelationId = argumentsCorrelationId;
	}
	
	/**
	 * Copies the three options from the destination properties into this filter.
	 */
	protected void readFromDestination(JmsRecorderProperties props){
		setArgumentsAll(props.isArgumentsAll());
		setArgumentsProperties(props.isArgumentsProperties());
		setArgumentsCorrelationId(props.isArgumentsCorrelationId());
	}

	/**
	 * Copies this filter's three options into the given destination properties, the reverse of
	 * `readFromDestination`.
	 */
	protected void writeToDestination(JmsRecorderProperties props){
		props.setArgumentsAll(isArgumentsAll());
		props.setArgumentsProperties(isArgumentsProperties());
		props.setArgumentsCorrelationId(isArgumentsCorrelationId());
	}

	/**
	 * Despite its name, this copies the same direction as `readFromDestination`: from `props` into
	 * the given filter `f`.
	 */
	public static void writeToFilterParameters(JmsRecorderProperties props, MessagingVSEUtilityRequestDestFillerFilter f){
		f.setArgumentsAll(props.isArgumentsAll());
		f.setArgumentsProperties(props.isArgumentsProperties());
		f.setArgumentsCorrelationId(props.isArgumentsCorrelationId());
	}
	
	/**
	 * Updates the value of an existing entry with this key in place, or appends a new Boolean
	 * parameter when the key is absent, so the list never gets a second entry for the key.
	 */
	private static void setOrAddParameter(ParameterList pl, String paramDesc, String key, boolean value){
		Parameter param = pl.getParameter(key);
		if(param != null){
			param.setValue(String.valueOf(value));
		} else {
			pl.addParameter(new Parameter(paramDesc, key, String.valueOf(value), Boolean.class));
		}
	}
}
