/*
 * A panel that edits where a RequestToTestExecDPH copies parts of a request. Each of five check
 * boxes gates its own input fields. Operation and body each take one target name, while arguments,
 * attributes and metadata each take an optional prefix and suffix stored as a ListConverter. The
 * constructor loads the protocol's current values, and crossVerify keeps each row's fields enabled
 * only while its box is ticked. Callers are expected to call isEditorValid and, when it returns
 * null, save, which writes every setting back to the protocol.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class RTTEDPHEditor extends JPanel implements ActionListener {

  /**
   * Zero margins shrink the check boxes so their rows line up with the adjacent text fields.
   */
  private static final Insets EMPTY_MARGINS = new Insets(0, 0, 0, 0);

  private RequestToTestExecDPH protocol;
  private JCheckBox copyOperation;
  private JTextField operationTarget;
  private JCheckBox copyArguments;
  private JTextField argPrefix;
  private JTextField argSuffix;
  private JCheckBox copyAttributes;
  private JTextField attrPrefix;
  private JTextField attrSuffix;
  private JCheckBox copyMetaData;
  private JTextField mdPrefix;
  private JTextField mdSuffix;
  private JCheckBox copyBody;
  private JTextField bodyTarget;

  /**
   * Each box starts ticked exactly when the protocol already has a target or converter for that
   * part.
   */
  @NonNls RTTEDPHEditor(final RequestToTestExecDPH protocol) {
    super(new ExpressionLayout());
    this.protocol = protocol;
    final RequestToTestExecDPH.ListConverter argLC = protocol.getArgumentsTarget();
    final RequestToTestExecDPH.ListConverter attrLC = protocol.getAttributesTarget();
    final RequestToTestExecDPH.ListConverter mdLC = protocol.getMetaDataTarget();
    this.copyOperation = new JCheckBox(ModuleLegacy.resources.get("vse.rtte.editor.copy.op",new String[0]), protocol.getOperationTarget() != null);
    this.operationTarget = new JTextField(protocol.getOperationTarget(), 16);
    this.copyArguments = new JCheckBox(ModuleLegacy.resources.get("vse.rtte.editor.copy.args",new String[0]), argLC != null);
    this.argPrefix = new JTextField(6);
    this.argSuffix = new JTextField(6);
    this.copyAttributes = new JCheckBox(ModuleLegacy.resources.get("vse.rtte.editor.copy.attrs",new String[0]), attrLC != null);
    this.attrPrefix = new JTextField(6);
    this.attrSuffix = new JTextField(6);
    this.copyMetaData = new JCheckBox(ModuleLegacy.resources.get("vse.rtte.editor.copy.md",new String[0]), mdLC != null);
    this.mdPrefix = new JTextField(6);
    this.mdSuffix = new JTextField(6);
    this.copyBody = new JCheckBox(ModuleLegacy.resources.get("vse.rtte.editor.copy.body",new String[0]), protocol.getBodyTarget() != null);
    this.bodyTarget = new JTextField(protocol.getBodyTarget(), 16);

    this.copyOperation.setMargin(EMPTY_MARGINS);
    this.copyArguments.setMargin(EMPTY_MARGINS);
    this.copyAttributes.setMargin(EMPTY_MARGINS);
    this.copyMetaData.setMargin(EMPTY_MARGINS);
    this.copyBody.setMargin(EMPTY_MARGINS);

    // Prefix and suffix fields are filled only when a converter exists; otherwise they stay empty.
    if (argLC != null) {
      this.argPrefix.setText(argLC.getPrefix());
      this.argSuffix.setText(argLC.getSuffix());
    }

    if (attrLC != null) {
      this.attrPrefix.setText(attrLC.getPrefix());
      this.attrSuffix.setText(attrLC.getSuffix());
    }

    if (mdLC != null) {
      this.mdPrefix.setText(mdLC.getPrefix());
      this.mdSuffix.setText(mdLC.getSuffix());
    }

    // Every check box takes the width of the widest one, so the input columns start at the same x.
    // The operation and body fields are as wide as prefix plus label plus suffix, so all rows end
    // together.
    add(new JLabel(ModuleLegacy.resources.get("vse.rtte.editor.copy",new String[0])), "name = 'cl'; x = 4");
    add(new JLabel(ModuleLegacy.resources.get("vse.rtte.editor.to.prop",new String[0])), "name = 'tpl'; x = max(co.w, car.w, cat.w, cmd.w, cb.w) + 4");
    add(this.copyOperation, "name = 'co'; y = cl.by + 2; w = max(w, car.w, cat.w, cmd.w, cb.w); h = max(h, ot.h)");
    add(this.operationTarget, "name = 'ot'; x = co.rx + 4; y = co.y; w = arp.w + arl.w + ars.w; h = co.h");
    add(this.copyArguments, "name = 'car'; y = co.by + 2; w = co.w; h = max(h, arp.h, arl.h, ars.h)");
    add(this.argPrefix, "name = 'arp'; x = car.rx + 4; y = car.y; h = car.h");
    add(new JLabel("<arg-name>"), "name = 'arl'; x = arp.rx + 1; y = car.y; h = car.h");
    add(this.argSuffix, "name = 'ars'; x = arl.rx + 1; y = car.y; h = car.h");
    add(this.copyAttributes, "name = 'cat'; y = car.by + 2; w = co.w; h = max(h, atp.h, atl.h, ats.h)");
    add(this.attrPrefix, "name = 'atp'; x = cat.rx + 4; y = cat.y; h = cat.h");
    add(new JLabel("<attr-name>"), "name = 'atl'; x = atp.rx + 1; y = cat.y; h = cat.h");
    add(this.attrSuffix, "name = 'ats'; x = atl.rx + 1; y = cat.y; h = cat.h");
    add(this.copyMetaData, "name = 'cmd'; y = cat.by + 2; w = co.w; h = max(h, mdp.h, mdl.h, mds.h)");
    add(this.mdPrefix, "name = 'mdp'; x = cmd.rx + 4; y = cmd.y; h = cmd.h");
    add(new JLabel("<md-name>"), "name = 'mdl'; x = mdp.rx + 1; y = cmd.y; h = cmd.h");
    add(this.mdSuffix, "name = 'mds'; x = mdl.rx + 1; y = cmd.y; h = cmd.h");
    add(this.copyBody, "name = 'cb'; y = cmd.by + 2; w = co.w; h = max(h, bt.h)");
    add(this.bodyTarget, "name = 'bt'; x = cb.rx + 4; y = cb.y; w = arp.w + arl.w + ars.w; h = cb.h");

    // Run before listeners are added so unticked rows start disabled and empty.
    crossVerify();
    this.copyOperation.addActionListener(this);
    this.copyArguments.addActionListener(this);
    this.copyAttributes.addActionListener(this);
    this.copyMetaData.addActionListener(this);
    this.copyBody.addActionListener(this);
  }


  private void crossVerify() {
    crossVerify(this.copyOperation, this.operationTarget, null);
    crossVerify(this.copyArguments, this.argPrefix, this.argSuffix);
    crossVerify(this.copyAttributes, this.attrPrefix, this.attrSuffix);
    crossVerify(this.copyMetaData, this.mdPrefix, this.mdSuffix);
    crossVerify(this.copyBody, this.bodyTarget, null);
  }

  /**
   * Disabling a row also clears its text, so unticking discards what was typed and ticking again
   * starts empty.
   */
  private void crossVerify(final JCheckBox checkBox, final JTextField tf1, final JTextField tf2) {
    final boolean enabled = checkBox.isSelected();

    tf1.setEnabled(enabled);
    if (!enabled) tf1.setText(null);
    if (tf2 != null) {
      tf2.setEnabled(enabled);
      if (!enabled) tf2.setText(null);
    }
  }


  /**
   * Any box toggle re-evaluates all five rows, which is cheaper than tracking which box fired.
   */
  public void actionPerformed(final ActionEvent event) {
    crossVerify();
  }

  /**
   * Only the single-target rows need text; the list rows accept an empty prefix and suffix. The
   * operation row is checked first, so its message takes precedence.
   */
  public String isEditorValid() {
    if (this.copyOperation.isSelected() && StrUtil.isEmpty(this.operationTarget.getText())) {
      return ModuleLegacy.resources.get("vse.rtte.editor.missing.op.target",new String[0]);
    }
    else if (this.copyBody.isSelected() && StrUtil.isEmpty(this.bodyTarget.getText())) {
      return ModuleLegacy.resources.get("vse.rtte.editor.missing.body.target",new String[0]);
    }

    return null;
  }

  /**
   * Writes all five settings; an unticked row becomes null on the protocol.
   */
  public void save() {
    this.protocol.setOperationTarget(getValue(this.copyOperation, this.operationTarget));
    this.protocol.setArgumentsTarget(getValue(this.copyArguments, this.argPrefix, this.argSuffix));
    this.protocol.setAttributesTarget(getValue(this.copyAttributes, this.attrPrefix, this.attrSuffix));
    this.protocol.setMetaDataTarget(getValue(this.copyMetaData, this.mdPrefix, this.mdSuffix));
    this.protocol.setBodyTarget(getValue(this.copyBody, this.bodyTarget));
  }

  private String getValue(final JCheckBox checkBox, final JTextField field) {
    return checkBox.isSelected() ? field.getText().trim() : null;
  }

  /**
   * Blank parts become null. For example, a prefix of "arg_" with an empty suffix gives
   * ListConverter("arg_", null).
   */
  private RequestToTestExecDPH.ListConverter getValue(final JCheckBox checkBox, final JTextField prefix, final JTextField suffix) {
    if (checkBox.isSelected()) {
      final String pt = prefix.getText().trim();
      final String st = suffix.getText().trim();
      return new RequestToTestExecDPH.ListConverter(pt.length() == 0 ? null : pt, st.length() == 0 ? null : st);
    }
    else {
      return null;
    }
  }

}
