/*
 * Supplies design-time links for the step selector. Each row with a non-empty target becomes an
 * alternate connection labelled with the row name, added to the no-match link from the base
 * controller. When a connection is redirected or a step is renamed, the new name is written back
 * into the rows so the table and the connection graph agree. Rows are located by name: a redirect
 * updates only the first row with that name, while a rename updates every row that pointed at the
 * old step.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.util.StrUtil;

import java.util.Collection;
import java.util.List;

/**
 * Controller Node Editor for the case selector combination case step.
 */

public class StepSelectorStepController extends
        SwitchCaseStepController<StepSelectorStep> {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.StepSelectorStepController"; //$NON-NLS-1$

    public String getEditorName() {
        return StepSelectorStep.NAME;
    }

    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.sss"); //$NON-NLS-1$
    }

    /**
     * Construct one of the controller.
     */
    @Override
    protected StepSelectorStep createImpl() {
        setQuiet(true);
        return new StepSelectorStep();
    }

    @Override
    public void gatherOtherConnections(Collection<StepConnection> v) {
        super.gatherOtherConnections(v);
        StepSelectorStep sselector = getStep();
        // getStep may return null when no step is bound, and then only the base connections are
        // gathered.
        if (sselector != null) {
            List<? extends CaseStepEntry> onv = sselector.getStepsTable();
            for (CaseStepEntry ce : onv) {
                String target = ce.getNextStep();
                // A row without a target produces no link.
                if (!StrUtil.isEmpty(target)) {
                    StepConnection.alternate(getName(), target, ModuleVSE.resources.get("autogen.vse.StepSelectorStepController.str.0", ce.getName()), this, v); //$NON-NLS-1$
                }
            }
        }
    }

    @Override
    public void secondaryStepReferenceChanged(StepConnection source,
            String newTarget) {
        StepSelectorStep sselector = getStep();
        if (sselector != null) {
            // Only alternate connections whose label begins with the row prefix belong to table
            // rows. Any other connection, such as the no-match link, is handled by the base class.
            if (source.getType() == StepConnectionType.ALTERNATE
                    && source.toString().startsWith(ModuleVSE.resources.get("autogen.vse.StepSelectorStepController.str.1"))) { //$NON-NLS-1$
                List<CaseStepEntry> v = sselector.getStepsTable();
                // skip the connection name prefix to get the entry name
                String sk = source.toString().substring(ModuleVSE.resources.get("autogen.vse.StepSelectorStepController.str.1").length()); //$NON-NLS-1$
                // The loop stops at the first row with that name, so if two rows share a name, the
                // later ones keep their old target.
                for (CaseStepEntry ce : v) {
                    if (sk.equals(ce.getName())) {
                        ce.setNextStep(newTarget);
                        break;
                    }
                }
            } else {
                super.secondaryStepReferenceChanged(source, newTarget);
            }
        }
    }

    @Override
    public void stepNameChanged(String oldName, String newName) {
        // update the entries that refer to the renamed step
        StepSelectorStep step = getStep();
        if (step != null) {
            List<CaseStepEntry> v = step.getStepsTable();
            for (CaseStepEntry ce : v) {
                String target = ce.getNextStep();
                // safeString turns a null target into a string, so equals cannot throw on rows
                // that have no target.
                if (StrUtil.safeString(target).equals(oldName)) {
                    ce.setNextStep(newName);
                }
            }
        }
        // The base class then updates noMatchStep for the same rename.
        super.stepNameChanged(oldName, newName);
    }
}
