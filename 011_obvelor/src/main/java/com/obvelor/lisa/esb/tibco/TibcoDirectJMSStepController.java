/*
 * Tree controller for the TIBCO direct JMS step: it supplies the small and large JMS icons from
 * the same resource keys named in the step annotation, and createImpl builds a fresh
 * TibcoDirectJMSStep.
 */
package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.AbstractJMSNodeController;

import javax.swing.Icon;

public class TibcoDirectJMSStepController extends AbstractJMSNodeController<TibcoDirectJMSStep>
{
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.tibco.TibcoDirectJMSStepController"; //NON-NLS

    @Override
    public Icon getSmallIcon() 
	{
        return ModuleLegacy.resources.getIcon("icon.tctree.jms");
    }
    
    @Override
    public Icon getLargeIcon() 
	{
         return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
    }

    
    @Override
    protected TibcoDirectJMSStep createImpl() 
    {
        return new TibcoDirectJMSStep();
    }
}
