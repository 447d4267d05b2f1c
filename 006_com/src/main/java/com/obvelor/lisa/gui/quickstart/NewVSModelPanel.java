/*
 * Builds the quick-start page that creates a virtual service model (.vsm) file in the project's
 * model directory. createContentPanel fills a scrolling list of mutually exclusive protocol check
 * boxes, one per ProtocolInfo of the transport, hybrid or standalone types, and adds a service
 * image picker. isEditorValid requires one box and one image. createProjectFile then builds a
 * RecordingSession from the chosen protocol and image and hands it to a RecordingWizard with the
 * recording and token steps skipped. The infos and protocols arrays share indexes, and
 * createRecordingSession relies on that to map a checked box back to its protocol.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Insets;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides UI elements that allow users to create new Virtual Service Models.
 */
final class NewVSModelPanel extends NewProjectFilePanel {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor Ltd.  All rights reserved";

    private static Log log = LogFactory.getLog(NewVSModelPanel.class.getName());

    /**
     * Protocol types passed to ProtocolInfo.getProtocolInfos; only infos of these types get a
     * check box.
     */
    private static final ProtocolInfo.Type[] TRANSPORTS =
            new ProtocolInfo.Type[]{ProtocolInfo.Type.TRANSPORT, ProtocolInfo.Type.HYBRID,
                    ProtocolInfo.Type.STANDALONE};

    /**
     * Zero margin shared by every protocol check box.
     */
    private static Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

    /**
     * Filled in createContentPanel; infos[i] belongs to protocols[i], so both arrays must keep the
     * same length and order.
     */
    private ProtocolInfo[] infos;
    private JCheckBox[] protocols;
    private ButtonGroup group;
    private ProjectAssetComboBox si;

    NewVSModelPanel() {
        super(ProjectManager.getInstance().getVSModelDir(), ".vsm");
    }

    @Override
    protected final JPanel createContentPanel() {
        JPanel content = createPanel(new ExpressionLayout(), false);
        JPanel holder = createPanel(new ExpressionLayout(), true);
        // All boxes join one ButtonGroup, so checking one unchecks the others and at most one
        // protocol is selected.
        group = new ButtonGroup();

        infos = ProtocolInfo.getProtocolInfos(false, TRANSPORTS);
        protocols = new JCheckBox[infos.length];
        // Components are named cb_N and desc_N with N starting at 1, so the box for infos[0] is
        // cb_1. Each description label takes its box's y and height and starts 4 past the box's
        // rx.
        for (int loop = 0; loop < infos.length; loop++) {
            String name = "cb_" + (loop + 1);
            String name2 = "desc_" + (loop + 1);
            String constraint = "name = '" + name + "'";
            String constraint2 = "name = '" + name2 + "'; x = " + name + ".rx + 4; y = " + name + ".y; h = " + name + ".h";
            JLabel desc = new JLabel(infos[loop].getDescription());
            // For loop = 1 the constraint becomes name = 'cb_2'; y = cb_1.by + 1; w = cb_1.w. Each
            // later box is tied to the one before it and to the first box's width, while the first
            // box takes the largest width among the cb_ boxes.
            if (loop > 0) { // NOT the first one
                constraint += "; y = cb_" + loop + ".by + 1; w = cb_1.w";
            } else { // the first one
                constraint += "; w = max('cb_.*', 'w')";
            }
            protocols[loop] = new JCheckBox(infos[loop].toString());
            protocols[loop].setMargin(EMPTY_INSETS);
            group.add(protocols[loop]);
            holder.add(protocols[loop], constraint);
            holder.add(desc, constraint2);
        }

        si = ProjectAssetComboBox.createVSIsCB();

        content.add(new JLabel(ModuleLegacy.resources.get("qsp.new.vsm.instructions", new String[0])),
                "name = 'inst'; place: rx = parent.rx");
        // The protocol list sits below the instructions and is bounded by the label siL, whose own
        // y refers back to tps, so these constraints refer to each other by name.
        content.add(createScrollPane(holder),
                "name = 'tps'; y = inst.by + 2; place: rx = parent.rx; by = siL.y - 4");

        content.add(new JLabel(ModuleLegacy.resources.get("qsp.new.vsm.si", new String[0])),
                "name = 'siL'; h = max(h, si.h); size: y = tps.by + 4; place: y = parent.by - h");
        content.add(si,
                "name = 'si'; x = siL.rx + 4; y = siL.y; h = siL.h; place: rx = parent.rx");

        return content;
    }

    @Override
    boolean shouldBeIncluded() {
        return FeatureMatrix.hasVseBundle() && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false);
    }

    @Override
    public void activate() {
        // Re-reads the model directory and refreshes the image list each time the page is shown,
        // instead of relying on the values taken when it was built.
        setDirectory(ProjectManager.getInstance().getVSModelDir());
        si.refresh();
    }

    @Override
    protected String isEditorValid() {
        // Returns null when valid, otherwise the message to show; the protocol check comes first,
        // so with neither chosen the no-selection message wins.
        boolean selected = false;

        for (JCheckBox box : protocols) {
            selected |= box.isSelected();
        }

        if (!selected) {
            return ModuleLegacy.resources.get("qsp.new.vsm.no.selection", new String[0]);
        }
        if (si.getSelectedFileName() == null) {
            return ModuleLegacy.resources.get("qsp.new.vsm.missing.si", new String[0]);
        }
        return null;
    }

    @Override
    protected boolean createProjectFile(Project project, String name, File file) {
        try {
            RecordingSession session = createRecordingSession(name);

            // Null when no box is checked; the page then reports failure without opening a wizard.
            if (session == null) {
                return false;
            }

            RecordingWizard wizard = new RecordingWizard(session);

            // The model path is set on the session before the wizard is shown, and the recording
            // and token identification steps are skipped so those steps are not shown.
            session.setModelFileName(file.getAbsolutePath());

            wizard.createFirstPanels();
            wizard.skipStep("RecordingStep");
            wizard.skipStep("IdentifyTokens");
            wizard.showRecordingWizard(ModuleLegacy.resources.get("qsp.new.vsm.text", new String[0]), 1);
            session.setServiceImage(null); // we don't want ref in VSM to vsi!
            return true;
        } catch (Throwable th) {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("qsp.tab.title",
                    new String[0]), ModuleLegacy.resources.get("qsp.new.vsm.create.error", new String[0]), th);
            return false;
        }
    }

    /**
     * Uses the first checked box, and the ButtonGroup allows at most one. The protocol comes from
     * infos at the same index, and the image file name is set only when one is chosen.
     */
    private RecordingSession createRecordingSession(String name) {
        String siFileName = si.getSelectedFileName();

        for (int loop = 0; loop < protocols.length; loop++) {
            if (protocols[loop].isSelected()) {
                RecordingSession session = new RecordingSession();

                session.setTransportProtocol(infos[loop].createTransportProtocol());

                if (siFileName != null) {
                    session.setServiceImageFileName(siFileName);
                }

                return session;
            }
        }

        return null;
    }

    @Override
    protected void reset() {
        // The boxes share one ButtonGroup, which ignores setSelected(false) on a box, so the group
        // clears the selection.
        group.clearSelection();
        // The image picker is cleared as well, before the base class resets its own fields.
        si.setSelectedItem(null);

        super.reset();
    }
}
