/*
 * Editor for VSE respond steps that adds an on-live-invoking dropdown ahead of the inherited
 * connection dropdowns. getConnectionDropDowns creates the dropdown and fills it from the test
 * case's nodes. setOnLiveInvoking and save then move the choice between dropdown and step. display
 * installs a shared operation-map key spec on the step's operation before the parent renders. The
 * dropdown stays null until getConnectionDropDowns runs, and every method that touches it checks
 * for that.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.operation.AbstractOperationStep;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendStepEditor;
import com.obvelor.util.KeyValuePair;

import java.util.List;

public class AbstractVseRespondStepEditor<MS extends AbstractMultiSendOperation<?, ?, ?>>
        extends
        AbstractMultiSendStepEditor<MS>
{
    /**
     * Built once from two messaging resource strings in the basic category, and reused by every
     * editor instance in display.
     */
    private static final AbstractSpecImpl OP_MAP_KEY_SPEC;
    static
    {
        OP_MAP_KEY_SPEC = new AbstractSpecImpl(
                ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.15"), ModuleMessaging.resources.get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.17"),
                Spec.CATEGORY_BASIC);
    }

    /**
     * Replaced by a new instance on each getConnectionDropDowns call. Null before the first call.
     */
    private NodeListDropdown onLiveInvokingDropdown;

    public AbstractVseRespondStepEditor()
    {
        super(false, false);
    }

    /**
     * Used by the controller when the target step is renamed. Does nothing if the dropdown has not
     * been built yet.
     */
    public void setOnLiveInvoking(String onlive)
    {
        if (onLiveInvokingDropdown != null)
        {
            onLiveInvokingDropdown.setCurrElement(onlive);
        }
    }

    @Override
    public void save()
    {
        // The dropdown's selection is copied to the step only after the parent has saved its own
        // fields.
        super.save();
        if (onLiveInvokingDropdown != null)
        {
            ((AbstractVseRespondStep<?, ?>) getNode()).setOnLiveInvoking(onLiveInvokingDropdown.getCurrentNodeName());
        }
    }

    @Override
    public void display()
    {
        AbstractVseRespondStep<?, MS> step = (AbstractVseRespondStep<?, MS>) getSpecificController().getStep();
        // Set before super.display so the spec is already on the operation when the parent builds
        // its view.
        step.getOperation().getOperation().setOperationMapKeySpec(OP_MAP_KEY_SPEC);
        super.display();
    }

    @Override
    protected List<KeyValuePair<Spec, NodeListDropdown>> getConnectionDropDowns(AbstractOperationStep<MS> node)
    {
        List<KeyValuePair<Spec, NodeListDropdown>> dropDownList = super.getConnectionDropDowns(node);
        @SuppressWarnings("unchecked")
        AbstractVseRespondStep<?, MS> psNode = (AbstractVseRespondStep<?, MS>) node;
        // A fresh dropdown listing every node of the test case.
        onLiveInvokingDropdown = new NodeListDropdown(false, true);
        onLiveInvokingDropdown.setList(this.getController().getTestNode().getTestCaseInfo().getNodes());
        if (psNode.getOnLiveInvoking() != null)
        {
            onLiveInvokingDropdown.setCurrElement(psNode.getOnLiveInvoking());
        }
        else
        {
            // With no stored target, the dropdown starts on "continue".
            onLiveInvokingDropdown.setCurrElement("continue");
        }

        // Inserted at index 0 so the on-live-invoking choice is listed before the inherited
        // connection dropdowns.
        dropDownList.add(
                0,
                new KeyValuePair(
                        new AbstractSpecImpl(ModuleAsset.resources.get("asset.ui.step.onliveinvoking2.label"), ModuleAsset.resources.get("asset.ui.step.onliveinvoking2.desc"), Spec.CATEGORY_BASIC),
                        onLiveInvokingDropdown));
        return dropDownList;
    }
}
