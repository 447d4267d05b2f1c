/*
 * Defines the TIBCO direct JMS step as a JMSNode whose connection type is fixed to "TIBEMSDIRECT".
 * The Step annotation links it to its controller and editor classes, name and description keys,
 * category and icons.
 */
package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSNode;

/**
 * ESBMessage sender/receiver
 */
@Step(
    nameKey="com.obvelor.lisa.esb.tibco.TibcoDirectJMSStep.name",
    descriptionKey="com.obvelor.lisa.esb.tibco.TibcoDirectJMSStep.description",
    moduleKey="com.obvelor.lisa.esb.ModuleESB",
    category="TIBCO",
    controller="com.obvelor.lisa.esb.tibco.TibcoDirectJMSStepController",
    editor="com.obvelor.lisa.esb.tibco.TibcoDirectJMSStepEditor",
    iconSmall="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
    iconLarge="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg"
    )
public class TibcoDirectJMSStep extends JMSNode
{
    /**
     * Returned by getDefaultStepName as the name given to a new step.
     */
    @NonNls
    public static final String DEFAULT_STEP_NAME = "EMS";
    @Override
    protected void preInitSetup() 
    {
        // Sets the inherited default to the same value getConnectionType returns, so the two
        // agree.
        defConnectionType="TIBEMSDIRECT"; //NON-NLS
    }
    
    public String getTypeName()
    {
        return ModuleLegacy.resources.get("esb.tibco.dir.jms.step.name");
    }
    
    @Override
    public String getConnectionType()
    {
        // The override returns this constant regardless of any stored connection type.
        return "TIBEMSDIRECT"; //NON-NLS
    }
    
    @Override
    protected String getDefaultStepName()
    {
    	return DEFAULT_STEP_NAME;
    }
}
