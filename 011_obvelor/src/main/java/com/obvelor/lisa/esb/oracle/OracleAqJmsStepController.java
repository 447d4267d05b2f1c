/*
 * Supplies the tree icons for the Oracle AQ JMS step and creates new OracleAqJmsStep instances for
 * the generic Oracle AQ controller base class.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import javax.swing.Icon;

public class OracleAqJmsStepController extends AbstractOracleAqJmsStepController<OracleAqJmsStep> {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.oracle.OracleAqJmsStepController";

    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms");
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
    }

    /**
     * Each call returns a fresh step that holds the class's field defaults.
     */
    @Override
    protected OracleAqJmsStep createImpl() {
        return new OracleAqJmsStep();
    }

}
