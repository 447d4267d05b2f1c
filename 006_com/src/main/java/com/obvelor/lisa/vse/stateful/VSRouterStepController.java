/*
 * Links the router step to the designer: it supplies the icons, the editor name and the help text,
 * and creates new step instances. It shows the live-invocation target as an alternate connection
 * in the step flow, and keeps the stored name in step with renamed steps and redirected
 * connections. subFillPropsSet lists the properties the step reads: the execution-mode property,
 * the properties used in its script, and the parameter keys of its sub-process call.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;

import java.util.Collection;

import javax.swing.Icon;

/**
 * Controller for the {@link VSRouterStep} step
 *
 */
public final class VSRouterStepController extends StepDelegateController<VSRouterStep> {
    @SuppressWarnings( { "UnusedDeclaration", "NonConstantFieldWithUpperCaseName" })
    @NonNls
    public static final String CLASS =
            "com.obvelor.lisa.vse.stateful.VSRouterStepController";

    /**
     * The label given to the alternate connection. secondaryStepReferenceChanged also compares a
     * connection's toString against it to recognise that connection.
     */
    private static final String LIVE_INVOCATION_NAME =
            ModuleVSE.resources.get("autogen.vse.stateful.VSRouterStepController.str.0");

    @NonNls
    private static final String EDITOR_NAME = "VSRouterStepEditor";





    /**
     * @see com.obvelor.lisa.TestNodeController#getSmallIcon()
     */
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse");
    }

    /**
     * @see com.obvelor.lisa.StepController#getLargeIcon()
     */
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.vse.lg");
    }

    /**
     * @see com.obvelor.lisa.StepController#getEditorName()
     */
    public String getEditorName() {
        return EDITOR_NAME;
    }

    /**
     * @see com.obvelor.lisa.StepController#getHelpString()
     */
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.vsrouterstep");
    }

    /**
     * @see com.obvelor.lisa.StepDelegateController#createImpl()
     */
    @Override
    protected VSRouterStep createImpl() {
        // Sets a zero think time and makes this controller its own next node; the router decides
        // the flow at run time instead.
        VSRouterStep ret = new VSRouterStep();

        // this step has no think time
        setThinkTime(0, 0);

        // and doesn't really do anything, either ( well, it does, it just
        // doesn't define the execution flow);
        setNextNode(this);

        return ret;
    }
        
    

    /**
     * @see com.obvelor.lisa.StepController#gatherOtherConnections(java.util.Collection)
     */
    @Override
    public void gatherOtherConnections(Collection<StepConnection> additional) {
        super.gatherOtherConnections(additional);

        VSRouterStep myStep = getStep();
        // A missing step gives a null target, which is still passed on to
        // StepConnection.alternate.
        String liveInvoke = (myStep == null ? null : myStep.getLiveInvocationStep());

        StepConnection.alternate(getName(),
                                    liveInvoke, LIVE_INVOCATION_NAME, this,
                                    additional);
    }

    
    
    
    
    /**
     * @see com.obvelor.lisa.StepController#secondaryStepReferenceChanged(com.obvelor.lisa.test.StepConnection,
     * java.lang.String)
     */
    @Override
    public void secondaryStepReferenceChanged(StepConnection conn, String newName) {
        super.secondaryStepReferenceChanged(conn, newName);

        VSRouterStep myStep = getStep();
        // Only alternate connections that start at this step and carry the live-invocation label
        // update the stored name. Other connections are left to the superclass.
        if(myStep != null && conn.getSourceStep().equals(getName())
                && (conn.getType() == StepConnectionType.ALTERNATE)) {
            if(conn.toString().equals(LIVE_INVOCATION_NAME)) {
                myStep.setLiveInvocationStep(newName);
            }
        }
    }

    


    /**
     * @see com.obvelor.lisa.StepController#stepNameChanged(java.lang.String,
     * java.lang.String)
     */
    @Override
    public void stepNameChanged(String oldName, String newName) {
        super.stepNameChanged(oldName, newName);

        VSRouterStep myStep = getStep();
        // safeString makes an unset live step compare as a string instead of failing on null, so a
        // rename cannot match a null value.
        if(myStep != null &&
                StrUtil.safeString(myStep.getLiveInvocationStep()).equals(oldName)) {
            myStep.setLiveInvocationStep(newName);
        }
    }

    
    
    /**
     * @see com.obvelor.lisa.StepDelegateController#subFillPropsSet(java.util.Collection)
     */
    @Override
    public void subFillPropsSet(final Collection<String> c) {
        VSRouterStep step = getStep();
        // The superclass fills its properties even when there is no step; the null check comes
        // after, so only this class's additions are skipped.
        super.subFillPropsSet(c);
        if(step == null) {
            return;
        }
        
        // need special handling for the execution mode
        c.add("lisa.vse.execution.mode");
        
        if(!StrUtil.isEmpty(step.getScript())) {
            // Collects the properties the script reads. The parameter keys of the sub-process call
            // are added below.
            PropertyUserUtils.fillGettersFromString(c, step.getScript());
        }
        if(step.getSubProcessCall() != null) {
            for(Parameter p : step.getSubProcessCall().getParams()) {
                c.add(p.getKey());
            }
        }
    }
}
