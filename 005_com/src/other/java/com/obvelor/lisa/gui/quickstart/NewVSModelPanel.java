/*
 * Builds a quick-start panel that offers transport, hybrid and standalone protocols as mutually
 * exclusive check boxes beside their descriptions, plus a service image picker, and turns the
 * choice into a virtual service model file. createContentPanel must run before the other methods,
 * since it fills infos, protocols, bg and si, which they all read. isEditorValid demands one
 * checked protocol and a chosen image. createProjectFile then builds a RecordingSession for the
 * checked protocol, points it at the target file and opens the recording wizard with the recording
 * and token steps skipped. reset clears the choices before the base class reset.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.recorder.InitializePanel;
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
 * Panel to create a new virtual service model
 */
final class NewVSModelPanel extends NewProjectFilePanel {
    private static Log log = LogFactory.getLog(NewVSModelPanel.class.getName());
    /**
     * Passed as the filter to getProtocolInfos, so only protocols of these three types are listed.
     */
    private static final ProtocolInfo.Type[] TRANSPORTS = {
        ProtocolInfo.Type.TRANSPORT,
        ProtocolInfo.Type.HYBRID,
        ProtocolInfo.Type.STANDALONE
    };
    private static Insets EMPTY_INSETS = new Insets(0,0,0,0);

    /**
     * infos and protocols are parallel arrays: the check box at index i stands for infos[i], and
     * createRecordingSession depends on that pairing.
     */
    private ProtocolInfo[] infos;
    private JCheckBox[] protocols;
    /**
     * Groups every check box so that checking one unchecks the others, leaving at most one
     * protocol checked; kept as a field so reset can clear it.
     */
    private ButtonGroup bg;

    private ProjectAssetComboBox si;

    NewVSModelPanel() {
        super("VServices",".vsm");
    }

    /**
     * Create the content panel
     *
     * @return the nicely built pane
     */
    protected final JPanel createContentPanel() {
        JPanel content = createPanel(new ExpressionLayout(),false);
        JPanel svc = createPanel(new ExpressionLayout(),true);
        bg = new ButtonGroup();
        
        this.infos = ProtocolInfo.getProtocolInfos(false,TRANSPORTS);
        protocols = new JCheckBox[this.infos.length];
        
        for (int lcv=0;lcv < this.infos.length;lcv++) {
            // Layout names are 1-based, so for lcv 2 the box is cb_3 and its label desc_3; cb_3 is
            // placed one pixel below cb_2's bottom edge and takes cb_1's width, while cb_1 takes
            // the widest cb_ width.
            String cb = "cb_" + (lcv+1);
            String descName = "desc_" + (lcv+1);
            String cbLoc = "name = '" + cb + "'";
            // The description label sits 4 pixels right of its box, at the box's y and height.
            String descLoc = "name = '" + descName + "'; x = " + cb + ".rx + 4; y = " + cb + ".y; h = " + cb + ".h";
            JLabel desc = new JLabel(this.infos[lcv].getDescription());
            
            if (lcv > 0) cbLoc += "; y = cb_" + lcv + ".by + 1; w = cb_1.w";
            else cbLoc += "; w = max('cb_.*', 'w')";
    
            this.protocols[lcv] = new JCheckBox(this.infos[lcv].toString());
            this.protocols[lcv].setMargin(EMPTY_INSETS);
            bg.add(this.protocols[lcv]);
            
            svc.add(this.protocols[lcv],cbLoc);
            svc.add(desc,descLoc);
        }
        
        this.si = ProjectAssetComboBox.createVSIsCB();
        content.add(new JLabel(Strings.get("qsp.new.vsm.instructions")),"name = 'inst'; place: rx = parent.rx");
        // The scroll pane runs from 2 pixels below the instructions to 4 pixels above the image
        // label, which is pinned to the parent's bottom edge.
        content.add(createScrollPane(svc),"name = 'tps'; y = inst.by + 2; place: rx = parent.rx; by = siL.y - 4");
        content.add(new JLabel(Strings.get("qsp.new.vsm.si")),"name = 'siL'; h = max(h, si.h); size: y = tps.by + 4; place: y = parent.by - h");
        content.add(this.si,"name = 'si'; x = siL.rx + 4; y = siL.y; h = siL.h; place: rx = parent.rx");

        return content;
    }

    boolean shouldBeIncluded() {
        return FeatureMatrix.hasVseBundle() &&
               LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM,false);
    }
    
    public void activate() {
        // Reloads the image list each time the panel is shown, so images added since the last
        // visit are offered.
        this.si.refresh();
    }
    
    /**
     * Check to see if the project editor is valid
     *
     * @return error message or null if valid
     */
    protected String isEditorValid() {
        boolean selected = false;
        
        // ORs the state of every box; an empty array leaves selected false and fails validation.
        for (JCheckBox tp : this.protocols) selected |= tp.isSelected();
        
        if (!selected) return Strings.get("qsp.new.vsm.no.selection");

        // must have some si selected
        if (this.si.getSelectedFileName() == null) return Strings.get("qsp.new.vsm.missing.si");
        
        return null;
    }
    
    /**
     * Create the project file
     *
     * @param project the current project
     * @param fileName the filename from editor
     * @param projectFile the actual file to store the thing in
     *
     * @return true if created, false otherwise
     */
    protected boolean createProjectFile(Project project,String fileName,File projectFile) {
        try {
            RecordingSession sess = createRecordingSession(fileName);
            
            // A null session means no box is checked.
            if (sess == null) return false;
            
            RecordingWizard rw = new RecordingWizard(sess);
            
            // The model path goes to the session after the wizard is built and before it is shown.
            sess.setModelFileName(projectFile.getAbsolutePath());
            
            // show the recording wizard, skipping the recording and token steps
            rw.createFirstPanels(new InitializePanel.Fields[0]);
            rw.skipStep("RecordingStep");
            rw.skipStep("IdentifyTokens");
            rw.showRecordingWizard(Strings.get("qsp.new.vsm.text"),1);

            // clear the service image from the session
            sess.setServiceImage(null);

            return true;
        } catch (Throwable t) {
            // Any failure while building the session or running the wizard is shown in an error
            // dialog, and the file counts as not created.
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(),Strings.get("qsp.tab.title"),Strings.get("qsp.new.vsm.create.error"),t);
            
            return false;
        }
    }

    /**
     * Create the recording session to be used
     */
    private RecordingSession createRecordingSession(String name) {
        String si = this.si.getSelectedFileName();
        
        // Returns a session for the first checked box only; the image file name is set only when
        // one was chosen.
        for (int lcv=0;lcv < this.protocols.length;lcv++) {
            if (!this.protocols[lcv].isSelected()) continue;
            
            RecordingSession sess = new RecordingSession();
            
            // create a protocol handler
            sess.setTransportProtocol(this.infos[lcv].createTransportProtocol());

            // apply the si
            if (si != null) sess.setServiceImageFileName(si);
            
            return sess;
        }
        
        return null;
    }

    /**
     * Reset the panel
     */
    protected void reset() {
        for (JCheckBox tp : this.protocols) tp.setSelected(false);
        // Inside a ButtonGroup, setSelected(false) on the checked box leaves it checked, so
        // clearing the group is what actually unchecks it.
        this.bg.clearSelection();
        this.si.setSelectedItem(null);
        
        super.reset();
    }
}
