/*
 * Design-time logic shared by the switch-case step controllers: icons, the no-match alternate
 * connection, and keeping noMatchStep in line when that connection is redirected or its target
 * step is renamed. Subclasses add row connections on top of these.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.StepConnection;

import java.util.Collection;

import javax.swing.Icon;

public abstract class SwitchCaseStepController<K extends SwitchCaseStep> extends StepDelegateController<K> {
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.caseselector"); //$NON-NLS-1$
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.caseselector.lg"); //$NON-NLS-1$
    }

    @Override
    public void gatherOtherConnections(Collection<StepConnection> v) {
        super.gatherOtherConnections(v);

        SwitchCaseStep cs = (SwitchCaseStep) getStep();
        // With no bound step, only the base connections are gathered.
        if (cs == null) {
            return;
        }
        // Unlike the row links in the step selector controller, the no-match link is added without
        // any check for an empty target.
        String sk = cs.getNoMatchStep();
        StepConnection.alternate(getName(),
                                 sk,
                                 ModuleVSE.resources.get("autogen.vse.SwitchCaseStepController.str.0"), //$NON-NLS-1$
                                 this,
                                 v);
    }

    @Override
    public void secondaryStepReferenceChanged(StepConnection source, String newTarget) {
        super.secondaryStepReferenceChanged(source, newTarget);

        SwitchCaseStep cs = (SwitchCaseStep) getStep();
        // Only connections that start at this step are considered, and the no-match link is
        // recognized by an exact match on its label.
        if (cs != null && source.getSourceStep().equals(getName())) {
            switch (source.getType()) {
            case ALTERNATE:
                if (ModuleVSE.resources.get("autogen.vse.SwitchCaseStepController.str.1").equals(source.toString())) { //$NON-NLS-1$
                    cs.setNoMatchStep(newTarget);
                }
                break;
            default:
                // no-op
            }
        }
    }

    @Override
    public void stepNameChanged(String oldName, String newName) {
        super.stepNameChanged(oldName, newName);

        SwitchCaseStep step = (SwitchCaseStep) getStep();
        // Because oldName is the receiver of equals, a null noMatchStep simply fails to match.
        if (step != null && oldName.equals(step.getNoMatchStep())) {
            step.setNoMatchStep(newName);
        }
    }
}
