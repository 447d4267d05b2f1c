/*
 * Asks the user for a sysid, a job name and an application id and turns them into a CICSRegion
 * that is not already in a given set. showDialog builds the modal dialog, shows it, and returns
 * whatever region the OK handler stored; the result stays null after Cancel or when no valid entry
 * was made. Validation runs on OK, and any failure keeps the dialog open behind an error box.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

final class NewCICSRegionDialog extends JDialog implements ActionListener {

    /**
     * Read from the localized strings once, when the class loads, and used as the title of both
     * the dialog and its error boxes.
     */
    private static String TITLE = Strings.get("vse.cics.new.region.title");

    static CICSRegion showDialog(Component owner, Set<CICSRegion> used) {
        // If the owner has no JFrame ancestor, frame is null and the dialog gets no owner frame.
        JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, owner);
        NewCICSRegionDialog dialog = new NewCICSRegionDialog(frame, used);
        SwingMisc.showDialogBox(dialog);
        return dialog.region;
    }

    private JTextField sysId;
    private JTextField jobName;
    private JTextField appId;
    private Set<CICSRegion> used;
    private CICSRegion region;

    private NewCICSRegionDialog(JFrame owner, Set<CICSRegion> used) {
        super(owner, TITLE, true);
        this.used = used;
        this.region = null;
        sysId = new JTextField(4);
        jobName = new JTextField(8);
        appId = new JTextField(8);
        JComponent content = (JComponent)getContentPane();
        OkCancelPanel okc = new OkCancelPanel(this);
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.setLayout(new ExpressionLayout());
        // Each label is right-aligned and gets the widest label's width so that the three fields
        // line up; each field sits 4 pixels to the right of its label, and each row sits 4 pixels
        // below the one before it.
        content.add(new JLabel(Strings.get("vse.cics.new.region.sysid"), JLabel.RIGHT),
            "name = 'sl'; w = max(w, jl.w, al.w); h = max(h, sid.h)");
        content.add(sysId, "name = 'sid'; x = sl.rx + 4; h = sl.h");
        content.add(new JLabel(Strings.get("vse.cics.new.region.job.name"), JLabel.RIGHT),
            "name = 'jl'; y = sl.by + 4; w = sl.w; h = max(h, jn.h)");
        content.add(jobName, "name = 'jn'; x = jl.rx + 4; y = jl.y; h = jl.h");
        content.add(new JLabel(Strings.get("vse.cics.new.region.apid"), JLabel.RIGHT),
            "name = 'al'; y = jl.by + 4; w = sl.w; h = max(h, aid.h)");
        content.add(appId, "name = 'aid'; x = al.rx + 4; y = al.y; h = al.h");
        // The OK/Cancel panel is pinned to the bottom-right corner of the content pane.
        content.add(okc, "name = 'okc'; size: y = al.by + 4; place: y = parent.by - h; rx = parent.rx");
        ITKODialog.assignEnterEscButtons(content, okc.getOk(), okc.getCancel());
    }

    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        // The two buttons are told apart by their localized label text, falling back to Ok and
        // Cancel.
        if (command.equals(Strings.get("common.ok.b", "Ok"))) {
            String message = createNewRegion();
            if (message == null) {
                dispose();
            } else {
                LisaGuiPanel.errorMsg(this, TITLE, message);
            }
        } else if (command.equals(Strings.get("common.cancel.b", "Cancel"))) {
            dispose();
        }
    }

    /**
     * Checks the trimmed fields in the order sysid, job name, application id, then rejects any
     * region the used set already contains; the region is stored and null returned only when every
     * check passes.
     */
    private String createNewRegion() {
        String sid = sysId.getText().trim();
        String jn = jobName.getText().trim();
        String aid = appId.getText().trim();
        if (StrUtil.isEmpty(sid)) {
            return Strings.get("vse.cics.new.region.missing.sysid");
        }
        if (StrUtil.isEmpty(jn)) {
            return Strings.get("vse.cics.new.region.missing.job.name");
        }
        if (StrUtil.isEmpty(aid)) {
            return Strings.get("vse.cics.new.region.missing.appid");
        }
        CICSRegion candidate = new CICSRegion(sid, jn, aid);
        if (used.contains(candidate)) {
            return Strings.get("vse.cics.new.region.duplicate", "This region already exists.");
        }
        region = candidate;
        return null;
    }

}
