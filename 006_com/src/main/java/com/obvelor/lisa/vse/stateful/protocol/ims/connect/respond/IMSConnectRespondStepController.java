/*
 * Supplies the step framework with the icons, editor name and help text for the IMS Connect
 * respond step, all read from the ModuleVSE resources, and builds new step instances through
 * createImpl.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect.respond;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.tcp.respond.AbstractTCPRespondStepController;

import javax.swing.Icon;

/*****************************************************************************
 * The controller for the Respond step for IMS Connect
 ****************************************************************************/
public class IMSConnectRespondStepController extends AbstractTCPRespondStepController<IMSConnectRespondStep> {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.ims.connect.respond.IMSConnectRespondStepController";

    /**
     * Looked up once when the class loads, so every getEditorName call returns this same string
     * instead of querying the resources again.
     */
    private static final String EDITOR_NAME = ModuleVSE.resources.get("IMSConnectResponseController.editor.name");

    /*************************************************************************
     * {@inheritDoc}
     */
    public Icon getSmallIcon() {
        return ModuleVSE.resources.getIcon("IMSConnectRespondStep.icon.small");
    }

    /*************************************************************************
     * {@inheritDoc}
     */
    public Icon getLargeIcon() {
        return ModuleVSE.resources.getIcon("IMSConnectRespondStep.icon.large");
    }

    /*************************************************************************
     * {@inheritDoc}
     */
    public String getEditorName() {
        return EDITOR_NAME;
    }

    /*************************************************************************
     * {@inheritDoc}
     */
    public String getHelpString() {
        return ModuleVSE.resources.get("IMSConnectRespondController.help");
    }

    /*************************************************************************
     * {@inheritDoc}
     */
    protected IMSConnectRespondStep createImpl() {

        // The new step starts with its own fresh processor and configuration; nothing from this
        // controller is copied into it.
        final IMSConnectRespondStep ri = new IMSConnectRespondStep();

        // Both calls act on this controller rather than on the new step: think time is given two
        // zero values and the controller is set as its own next node.
        setThinkTime(0L, 0L);
        setNextNode(this);

        return ri;
    }
}
