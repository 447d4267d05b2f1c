package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.CronEditor;
import com.obvelor.util.swing.controls.CronInfo;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Provide a panel to view/edit the non-asset portion of a monitor mar
 * 
 */
public final class MonitorMARInfoPanel extends MARInfoPanel {
    // keys for our prefill data
    private final static String SERVICE_NAME_PREFILL_KEY = "lisa.mar.service.name";
    /**
     * Keys under which past entries are saved in the Lisa prefs, so each combo offers earlier
     * values again.
     */
    private final static String NOTIFY_EMAIL_PREFILL_KEY = "lisa.mar.notify.email";

    // the type of mar we are panel for
    private ModelArchiveInfoType type;

    // all the controls on the panel
    private PrefillCombo serviceName;
    private PrefillCombo notifyEMail;
    private JComboBox priority;
    private CronEditor cronEditor;
    private BaseMARInfoPanel nestedPanel;

    /**
     * Create new panel based on the given project and monitor mar type
     */
    public MonitorMARInfoPanel(Project project, ModelArchiveInfoType type,
            File assetFile) {
        // The type must be stored before setup runs, since setup picks the nested panel and its
        // tab key from it.
        super(project);
        this.type = type;
        setup(assetFile);
    }

    /**
     * Create display components and view based on our type
     */
    private void setup(File assetFile) {

        JPanel monitorPanel = new JPanel(new ExpressionLayout());
        JTabbedPane tabs = new JTabbedPane();
        String[] serviceNames = null;
        String key = null;

        // try and get registered service names
        if (TestAdmin.getTestRegistry() != null) {
            // Any failure while asking the registry leaves serviceNames null, so the combo is
            // built with no registered names.
            try {
                serviceNames = TestAdmin.getTestRegistry()
                        .getContinuousValidationService().getAllServiceNames();
            } catch (Throwable ignore) {
            }
        }

        // display components
        serviceName = new PrefillCombo(SERVICE_NAME_PREFILL_KEY, null,
                serviceNames, LisaPrefs.getLisaPrefsObj(), false, this);
        notifyEMail = new PrefillCombo(NOTIFY_EMAIL_PREFILL_KEY, null, null,
                LisaPrefs.getLisaPrefsObj(), false, this);
        // Priority indexes are zero based here but stored as one based text, so index 0 is saved
        // as "1".
        priority = new JComboBox(StrUtil.makeArrayFromCommas(ModuleLegacy.resources.get(
                "mar.monitor.priorities", new String[0])));
        cronEditor = new CronEditor();

        // nested panel based on the type of mar this is
        switch (type) {
        case TEST_MONITOR:
            nestedPanel = new TestCaseMARInfoPanel(project, assetFile);
            key = "mar.monitor.tc.info";
            break;
        case SUITE_MONITOR:
            nestedPanel = new SuiteMARInfoPanel(project, assetFile);
            key = "mar.monitor.suite.info";
            break;
        // Only the test and suite monitor types have a nested panel; any other type fails the
        // build of the panel.
        default:
            throw new InternalError(ModuleCore.resources.get(
                    "autogen.model.mar.ui.MonitorMARInfoPanel.str.2", new String[0]));
        }

        // setup defaults and layout panels and tabs
        priority.setSelectedIndex(2);
        // Labels share the widest label width so the three fields line up on one column.
        monitorPanel.add(new LisaLabel(ModuleLegacy.resources.get("mar.monitor.service.name",
                new String[0])),
                "name = 'snLabel'; w = max(w, neLabel.w, pLabel.w); h = max(h, sn.h)");
        monitorPanel.add(serviceName.getComponent(),
                "name = 'sn'; x = snLabel.rx + 4; h = snLabel.h; place: rx = parent.rx");
        monitorPanel.add(new LisaLabel(ModuleLegacy.resources.get("mar.monitor.notify.email",
                new String[0])),
                "name = 'neLabel'; y = snLabel.by + 4; w = snLabel.w; h = max(h, ne.h)");
        monitorPanel.add(notifyEMail.getComponent(),
                "name = 'ne'; x = neLabel.rx + 4; y = neLabel.y; h = neLabel.h; place: rx = parent.rx");
        monitorPanel.add(new LisaLabel(ModuleLegacy.resources.get("mar.monitor.priority",
                new String[0])),
                "name = 'pLabel'; y = neLabel.by + 4; w = snLabel.w; h = max(h, p.h)");
        monitorPanel
                .add(priority,
                        "name = 'p' x = pLabel.rx + 4; y = pLabel.y; h = pLabel.h");
        tabs.add(ModuleLegacy.resources.get("mar.monitor.info", new String[0]), monitorPanel);
        tabs.add(ModuleLegacy.resources.get("mar.monitor.schedule", new String[0]), cronEditor);
        tabs.add(ModuleLegacy.resources.get(key, new String[0]), nestedPanel);
        add(tabs, "name = 'tabs'; place: rx = parent.rx; by = parent.by");
    }

    /**
     * Setup defaults from mar info
     */
    @Override
    public void display(ModelArchiveInfo marInfo) {

        // Read before any editor changes, so the values shown all come from the same mar info.
        String priorityText = marInfo.getDeploymentParameter("Priority");
        String cronInfo = marInfo.getDeploymentParameter("CRONInfo");

        // set values on editors
        serviceName.setText(marInfo.getDeploymentParameter("ServiceName"));
        notifyEMail.setText(marInfo.getDeploymentParameter("NotifyEMail"));
        if (!StrUtil.isEmpty(priorityText)) {
            // Stored priority is one based, so "3" selects index 2; text that is not a number
            // throws NumberFormatException.
            priority.setSelectedIndex(Integer.parseInt(priorityText) - 1);
        }
        // An empty or missing CRONInfo shows a default schedule rather than failing to parse.
        cronEditor.setCronInfo(StrUtil.isEmpty(cronInfo)
                ? new CronInfo()
                        : new CronInfo(cronInfo));

        // let nested panel further populate editor
        nestedPanel.display(marInfo);
    }

    /**
     * Type of mar info we are
     */
    @Override
    final protected ModelArchiveInfoType getMARInfoType() {
        return type;
    }

    /**
     * Check data is valid
     */
    @Override
    public String isEditorValid() {
        // service name is always required
        if (StrUtil.isEmpty(serviceName.getText())) {
            // Service name is checked first, so its message wins over cron and nested panel
            // messages.
            return ModuleLegacy.resources.get("mar.monitor.missing.service.name", new String[0]);
        }
        // cron info valid?
        String message = cronEditor.isCronInfoValid();
        // The nested panel is only asked once the cron schedule is valid, so only one message is
        // returned.
        if (message == null) {
            // let nested editor decide
            message = nestedPanel.isEditorValid();
        }
        return message;
    }

    /**
     * Prefill name for asset
     */
    @Override
    protected String getPrimaryAssetName() {
        return nestedPanel.getPrimaryAssetName();
    }

    /**
     * Create a mar given our values
     */
    @Override
    final public ModelArchiveInfo createMARInfo() {
        // we use the created info from the nested panel
        ModelArchiveInfo marInfo = nestedPanel.createMARInfo();
        // get values from our editors
        String name = serviceName.getText().trim();
        String email = notifyEMail.getText().trim();
        // With no selection getSelectedIndex is -1, giving 0, and the Priority parameter is then
        // not written.
        int index = priority.getSelectedIndex() + 1;
        String cronInfo = cronEditor.getCronInfo().toRecord();
        // now set them in the mar info object
        marInfo.setType(type);
        marInfo.setDeploymentParameter("ServiceName", name);
        marInfo.setDeploymentParameter("NotifyEMail", email);
        // Guard keeps an earlier Priority value when nothing is selected.
        if (index > 0) {
            marInfo.setDeploymentParameter("Priority", Integer.toString(index));
        }
        marInfo.setDeploymentParameter("CRONInfo", cronInfo);
        return marInfo;
    }

    /**
     * Has anything changed from what was displayed at display time?
     */
    @Override
    final boolean hasChanged(ModelArchiveInfo marInfo) {
        // Priority is always compared even when nothing is selected, giving "0" in that case.
        String cronInfo = cronEditor.getCronInfo().toRecord();
        return hasChanged(marInfo, "ServiceName", serviceName.getText().trim())
                || hasChanged(marInfo, "NotifyEMail", notifyEMail.getText()
                        .trim())
                || hasChanged(marInfo, "Priority", Integer.toString(priority
                        .getSelectedIndex() + 1))
                || hasChanged(marInfo, "CRONInfo", cronInfo)
                || nestedPanel.hasChanged(marInfo);
    }

    /**
     * Update the passed in mar info with values from our editors
     */
    @Override
    public void save(ModelArchiveInfo marInfo) {
        // get values from the editors
        String name = serviceName.getText().trim();
        // Values are read before the nested panel saves, so they reflect only this panel's
        // editors.
        String email = notifyEMail.getText().trim();
        int index = priority.getSelectedIndex() + 1;
        String cronInfo = cronEditor.getCronInfo().toRecord();
        // set values from nested panel
        nestedPanel.save(marInfo);
        // remember prefilled editors
        serviceName.saveThisEntry(name);
        // Entries are recorded in the prefill history before the mar info is updated, even if the
        // values are empty.
        notifyEMail.saveThisEntry(email);
        // now update mar info
        marInfo.setType(getMARInfoType());
        marInfo.setDeploymentParameter("ServiceName", name);
        marInfo.setDeploymentParameter("NotifyEMail", email);
        if (index > 0) {
            marInfo.setDeploymentParameter("Priority", Integer.toString(index));
        }
        marInfo.setDeploymentParameter("CRONInfo", cronInfo);
    }
}
