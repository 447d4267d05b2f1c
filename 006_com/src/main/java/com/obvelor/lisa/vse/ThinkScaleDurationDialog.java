/*
 * Asks for a new timeline duration in a modal dialog and trims points that no longer fit.
 * showDialog builds the dialog, shows it, then returns newDuration, which stays null unless OK was
 * pressed with input that was accepted. On OK, processInput parses the text. If the last point's
 * offset exceeds the new duration, the user must confirm, and on yes the trailing points are
 * deleted from the editor's Model at once.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

final class ThinkScaleDurationDialog extends JDialog implements ActionListener {

  private static String TITLE = ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleDurationDialog.title");

  private ThinkScaleCompanionEditor.Model model;
  private JTextField spec;

  /**
   * Stays null on cancel or when no input was accepted; only processInput sets it.
   */
  private Long newDuration;

  static Long showDialog(long duration, ThinkScaleCompanionEditor.Model model) {
    ThinkScaleDurationDialog dialog = new ThinkScaleDurationDialog(duration, model);
    
    SwingMisc.showDialogBox(dialog);
    return dialog.newDuration;
  }

  private ThinkScaleDurationDialog(long duration, ThinkScaleCompanionEditor.Model model) {
    super(LisaFrame.getInstance(), TITLE, true);
    this.model = model;
    this.newDuration = null;
    this.spec = new JTextField(ThinkScaleCompanion.toTSString(duration), 16);

    JComponent content = (JComponent)getContentPane();
    OkCancelPanel okc = new OkCancelPanel(this);

    content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    content.setLayout(new ExpressionLayout());
    content.add(new JLabel(ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleDurationDialog.instr")), "name = 'inst';");
    content.add(spec,     "name = 'spec'; y = inst.by + 2; place: rx = parent.rx");
    content.add(okc,      "name = 'okc'; size: y = spec.by + 4; place: y = parent.by - h; rx = parent.rx");
    ITKODialog.assignEnterEscButtons(content, okc.getOk(), okc.getCancel());
  }

  // ActionListener
  @Override
  public void actionPerformed(ActionEvent event) {
    String command = event.getActionCommand();

    // The action command is matched against the localized OK and Cancel labels.
    if (command.equals(ModuleLegacy.resources.get("common.ok.b"))) {
      String message = processInput();

      // processInput returns null on success and an error text for bad input. It returns an empty
      // string when the user declined the warning, which keeps the dialog open with no message.
      if (message == null) {
        dispose();
      } else if (!StrUtil.isEmpty(message)) {
        LisaGuiPanel.errorMsg(this, TITLE, message);
      }
    } else if (command.equals(ModuleLegacy.resources.get("common.cancel.b"))) {
      dispose();
    }
  }

  private String processInput() {
    final String text = spec.getText();

    if (StrUtil.isEmpty(text)) {
      return ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleDurationDialog.missing.spec");
    }
    newDuration = ThinkScaleCompanion.fromTSString(text);
    if (newDuration == null) {
      return ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleDurationDialog.bad.spec");
    }

    // The offset of the last point; with no points getTSOffset(-1) gives 0, so nothing is trimmed.
    long max = model.getTSOffset(model.getRowCount() - 1);
    long duration = newDuration;

    if (max > duration) {
      if (!LisaGuiPanel.askYesNo(this, TITLE, ModuleLegacy.resources.get("com.obvelor.lisa.vse.ThinkScaleDurationDialog.warn"))) {
        // Declining clears newDuration, so the caller sees no change even though the text parsed.
        newDuration = null;
        return "";
      }

      // delete points off the end if needed
      for (int last = model.getRowCount() - 1; last >= 0; --last) {
        long offset = model.getTSOffset(last);

        if (offset <= duration) {
          break;
        }
        model.delRow(null, last);
      }
    }
    return null;
  }
}
