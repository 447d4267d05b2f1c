package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.ThinkScaleEditor;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.VSEMariBuilder;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.tagging.TaggingUtils;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel for a virtual service mar that allows editing the group tag,
 * capacity, think scale, auto restart and start on deploy parameters.
 * 
 */
public final class VSModelMARInfoPanel extends BaseMARInfoPanel {
    
    /**
     * LOG for use by this class.
     */
    protected static Log LOG = LogFactory
        .getLog(VSModelMARInfoPanel.class.getName());
    
    /**
     * Only one of the combo and the text field is created, chosen by whether vseName is set.
     */
    private JComboBox grouptagCombo;
    private JTextField grouptagText;
    private JSpinner capacity;
    private ThinkScaleEditor thinkScale;
    private JCheckBox startOnDeploy;
    private JCheckBox autoRestart;
    /**
     * Null means no VSE was chosen, which switches group tag to free text and disables capacity.
     */
    private String vseName;

    /**
     * Create new panel based on given project and the selected test asset
     */
    public VSModelMARInfoPanel(Project project, File vsModelFile) {
        this(project, vsModelFile, null);
    }

    /**
     * Creates a new VSModelMARInfoPanel based on given project and the selected
     * test asset as well as the chosen vse to display a specific performance vs
     * groupTag combobox.
     * 
     * @param vsModelFile The selected test asset
     * @param project The given project
     * @param vseName Chosen Vse name
     */
    public VSModelMARInfoPanel(Project project, File vsModelFile, String vseName) {
        super(project, vsModelFile);
        this.vseName = vseName;
        setup();
    }

    /**
     * Setup the Mari panel by allowing edit of deployment parameters
     * Sets up the editors for GroupTag, AutoRestart, and the StartOnDeploy fields.
     */
    private void setup() {
        JLabel groupTagLable = new LisaLabel(ModuleCore.resources.get(
            "mar.vs.groupTag", new String[0]));
        // With a VSE, existing tags from that environment are offered in an editable combo.
        if (vseName != null) {
            setUpGroupTagCombo();
        } else {
            grouptagText = new JTextField();
        }

        JLabel capLabel = new LisaLabel(ModuleCore.resources.get(
            "mar.vs.capacity", new String[0]));
        setupCapacity();
        thinkScale = new ThinkScaleEditor(100);
        startOnDeploy = new JCheckBox(ModuleCore.resources.get(
            "mar.vs.start.on.deploy", new String[0]), true);
        autoRestart = new JCheckBox(ModuleCore.resources.get(
            "mar.vs.auto.restart", new String[0]), true);

        // add all the labels and fields to the panel
        add(groupTagLable,
            "name = 'gTagLabel'; y = cfgLabel.by + 4; w = paLabel.w; h = max(h, capacity.h)");
        if (vseName != null) {
            add(grouptagCombo,
                "name = 'gTag'; x = gTagLabel.rx + 4; y = gTagLabel.y; h = gTagLabel.h; rx = cfg.rx");
        } else {
            add(grouptagText,
                "name = 'gTag'; x = gTagLabel.rx + 4; y = gTagLabel.y; h = gTagLabel.h; rx = cfg.rx");
        }

        add(capLabel,
            "name = 'capLabel'; y = gTagLabel.by + 4; w = paLabel.w; h = max(h, capacity.h)");
        add(capacity,
            "name = 'capacity'; x = capLabel.rx + 4; y = capLabel.y; h = capLabel.h");
        add(new LisaLabel(ModuleCore.resources.get("mar.vs.think.scale",
            new String[0])),
            "name = 'tsLabel'; y = capLabel.by + 4; w = paLabel.w; h = max(h, ts.h)");
        add(thinkScale,
            "name = 'ts'; x = tsLabel.rx + 4; y = tsLabel.y; h = tsLabel.h");
        add(startOnDeploy, "name = 'sod'; x = ts.x; y = tsLabel.by + 4");
        add(autoRestart, "name = 'ar'; x = sod.x; y = sod.by + 4");
    }

    private void setupCapacity() {
        // disable capacity unless VSE is performance mode
        capacity = new JSpinner(new SpinnerNumberModel(1, 1,
            Integer.MAX_VALUE, 1));
        // Without a VSE capacity stays disabled at 1, since performance mode cannot be checked.
        if (StringUtils.isEmpty(vseName)) {
            capacity.setEnabled(false);
        } else {
            try {
                VirtualServiceEnvironment environment = 
                    Environment.getTestRegistry()
                    .getVirtualServiceEnvironment(vseName);
                // If the lookup fails the spinner keeps its default enabled state.
                capacity.setEnabled(environment.isPerformanceVSE());
            } catch (RemoteException e) {
                LOG.warn("Could not get performance setting information from "
                    + vseName, e);
            }
        }
    }

    /**
     * Get all the current tags for this VSE an populate the combo box.
     */
    private void setUpGroupTagCombo() {
        try {
            VirtualServiceEnvironment environment = 
                Environment.getTestRegistry()
                .getVirtualServiceEnvironment(vseName);

            Set<String> groupTags = environment.getGroupTags();
            String deployedGrpTag = null;
            if (groupTags.isEmpty()) {
                grouptagCombo = new JComboBox<>();
            } else {
                // Slot 0 holds an empty entry so the user can pick no tag; two tags give an array
                // of three.
                String[] tagItems = new String[groupTags.size() + 1];
                tagItems[0] = "";
                int i = 1;

                for (String tag : groupTags) {
                    tagItems[i++] = tag;
                }

                grouptagCombo = new JComboBox<>(tagItems);
            }
            // The model name without ".vsm" is matched against services already deployed to
            // preselect their tag.
            deployedGrpTag = getGroupTagForService(environment, 
                StreamHelp.stripNameAway(getPrimaryAssetName(), ".vsm"));
            if (StrUtil.isNotEmpty(deployedGrpTag)) {
                grouptagCombo.setSelectedItem(deployedGrpTag);
            }
        } catch (RemoteException re) {
            // On a remote failure an empty combo is still created so later layout and reads do not
            // hit null.
            if (grouptagCombo == null) {
                grouptagCombo = new JComboBox<>();
            }
        }
        // Editable so a new tag not yet on the VSE can be typed in.
        grouptagCombo.setEditable(true);
    }

    /**
     * Retrieves the logical groupTag for given service.
     * 
     * @param environment used to integrate with vse
     * @param serviceName to get the GroupTag of
     * @return groupTag
     * @throws RemoteException VSEService is down or remote process prob.
     */
    private String getGroupTagForService(
        final VirtualServiceEnvironment environment, final String serviceName)
        throws RemoteException {
        // Returns null when the name is null, the VSE lists no services, or no matching service
        // yields a tag.
        if (serviceName == null) {
            return null;
        }

        Set<String> serviceNames = environment.getServiceNames();
        if (serviceNames == null) {
            return null;
        }

        for (String serviceNameFromVse : serviceNames) {
            if (serviceName.equals(serviceNameFromVse)) {
                try {
                    // A service that is missing or throws is skipped and the loop keeps checking
                    // the remaining names.
                    VirtualService vs = environment.getService(serviceName);
                    if (vs == null) {
                        continue;
                    }
                    return vs.getGroupTag();
                } catch (Exception e) {
                    // any kind of exception...ignore and keep looking.
                }
            }
        }
        return null;
    }

    /**
     * Displays all deployment parameter values on their respective UI fields
     * for the GroupTag, Capacity, ThinkScale, AutoRestart, and
     * startOnDeploy fields.
     * 
     * @param marInfo the ModelArcheveInfo containing the deployment parameters
     *        to be displayed
     */
    @Override
    public void display(ModelArchiveInfo marInfo) {
        // Missing parameters fall back to capacity 1, think scale 100 and both checkboxes on,
        // matching the bare panel defaults.
        String grpText = marInfo.getDeploymentParameter("GroupTag");
        String capText = marInfo
            .getDeploymentParameter("ConcurrentCapacity");
        String ttpText = marInfo
            .getDeploymentParameter("ThinkTimePercent");
        String arText = marInfo
            .getDeploymentParameter("AutoRestart");
        String sodText = marInfo
            .getDeploymentParameter("StartOnDeploy");

        super.display(marInfo);
        // set values on editors
        capacity.setValue(new Integer(StrUtil.safeIntValue(capText, 1)));
        thinkScale.setThinkScale(StrUtil.safeIntValue(ttpText, 100));
        autoRestart.setSelected(StrUtil.safeBooleanValue(arText, true));
        startOnDeploy.setSelected(StrUtil.safeBooleanValue(sodText, true));
        if (vseName != null) {
            // Sets the editor text directly so a tag not in the combo list is still shown.
            grouptagCombo.getEditor().setItem(grpText);
            grouptagCombo.setSelectedItem(grpText);
        } else {
            grouptagText.setText(grpText);
        }
    }

    /**
     * Our type of mar
     */
    @Override
    final protected ModelArchiveInfoType getMARInfoType() {
        return ModelArchiveInfoType.VIRTUAL_SERVICE;
    }

    /**
     * Return the label for use on UI
     */
    @Override
    protected final String getPrimaryAssetLabelKey() {
        return "mar.vs.model";
    }

    /**
     * Neeeded to create a new mar of this type
     */
    @Override
    final public ModelArchiveInfo createMARInfo() {
        String vsModel = getPrimaryAssetName();
        String configuration = getConfigurationName();
        // get values from our editors
        int capacityNumber = ((Number) capacity.getValue()).intValue();
        VSEMariBuilder builder = VSEMariBuilder.newBuilder()
            .configFile(configuration).capacity(capacityNumber)
            .thinkScale(thinkScale.getThinkScale())
            .groupTag(getGroupTagValue())
            .autoRestart(autoRestart.isSelected())
            .startOnDeploy(startOnDeploy.isSelected());
        return builder.build(vsModel);
    }

    /**
     * Has anything changed from what was displayed at display time?
     * 
     * @param marInfo the ModelArcheveInfo to be checked for change.
     * @return True if a change matched, false otherwise.
     */
    @Override
    final boolean hasChanged(ModelArchiveInfo marInfo) {
        // Parent fields are checked first and the own fields only when the parent reports no
        // change.
        boolean result = super.hasChanged(marInfo);
        if (!result) {
            // get values from our editors
            int capacityNumber = ((Number) capacity.getValue()).intValue();
            int tsNumber = thinkScale.getThinkScale();
            result = hasChanged(marInfo, "GroupTag", 
                getGroupTagValue())
                || hasChanged(marInfo, "ConcurrentCapacity", Integer
                    .toString(capacityNumber))
                || hasChanged(marInfo, "ThinkTimePercent", Integer
                    .toString(tsNumber))
                || hasChanged(marInfo, "AutoRestart", autoRestart
                    .isSelected()
                    ? "true"
                    : "false")
                || hasChanged(marInfo, "StartOnDeploy", startOnDeploy
                    .isSelected()
                    ? "true"
                    : "false");
        }
        return result;
    }

    /**
     * Update the passed in mar info with values from our editors
     */
    @Override
    public void save(ModelArchiveInfo marInfo) {
        // get values from our editors
        int capacityNumber = ((Number) capacity.getValue()).intValue();
        int tsNumber = thinkScale.getThinkScale();
        // Editor values are read before the parent saves so the parent cannot alter what is
        // stored.
        super.save(marInfo);
        // update the mar from editor values
        marInfo.setDeploymentParameter("GroupTag", getGroupTagValue());
        marInfo.setDeploymentParameter("ConcurrentCapacity", Integer
            .toString(capacityNumber));
        marInfo.setDeploymentParameter("ThinkTimePercent", Integer
            .toString(tsNumber));
        marInfo.setDeploymentParameter("AutoRestart", autoRestart
            .isSelected() ? "true" : "false");
        marInfo.setDeploymentParameter("StartOnDeploy", startOnDeploy
            .isSelected() ? "true" : "false");
    }

    /**
     * @return If the current user selection is valid deployment(s).
     */
    @Override
    public String isEditorValid() {
        String msg = super.isEditorValid();
        // get values from our editors
        String grpTagValue = getGroupTagValue();

        // An empty tag is allowed; only a non empty tag must pass TaggingUtils.
        if (StrUtil.isNotEmpty(grpTagValue) && !TaggingUtils.isValid(grpTagValue)) {
                // This message replaces any parent message, so only the group tag error is shown
                // then.
                msg = ModuleCore.resources.get("mar.vs.invalid.groupTag",
                    new String[0]);
        }
        return msg;
    }

    private String getGroupTagValue() {
        String grpTagValue;
        // Reads whichever editor setup created; a combo with no selection gives null.
        if (vseName != null) {
            grpTagValue = (String) grouptagCombo.getSelectedItem();
        } else {
            grpTagValue = grouptagText.getText();
        }
        return grpTagValue;
    }
}
