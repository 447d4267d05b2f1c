/*
 * Swing editor that binds a CICS listen step's settings to a link panel, an on-exception node
 * dropdown and an output-as-XML checkbox. display builds the widgets on its first call and, on
 * every call, copies the step's current values into them. save copies them back to the step and
 * its protocol handler. Because the widgets only exist after display, isEditorValid and save
 * depend on display having run first.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public final class CICSListenStepEditor
  extends CustomEditor
{

  @NonNls
  public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.cics.CICSListenStepEditor";
  private CICSLinkPanel cicsLinkPanel;
  private NodeListDropdown onExceptionStep;
  private JCheckBox outputAsXML;

  public void display()
  {
    CICSListenStepController controller = (CICSListenStepController)getController();
    CICSListenStep step = controller.getStep();

    // A null link panel marks the first display call, so the layout and widgets are created only
    // once per editor instance.
    if (this.cicsLinkPanel == null) {
      setLayout(new ExpressionLayout());
      setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
      this.cicsLinkPanel = new CICSLinkPanel(step.getProtocolHandler(), ProjectUtils.createTestExec());
      this.outputAsXML = new JCheckBox(ModuleLegacy.resources.get("vse.cics.listen.editor.asXML", new String[0]));
      this.onExceptionStep = new NodeListDropdown(false, true);

      // The link panel fills from the top down to 4 pixels above the on-exception label. The label
      // is pinned near the bottom, above the checkbox, so any resizing goes to the link panel.
      add(this.cicsLinkPanel, "name = 'link'; place: rx = parent.rx; by = oeL.y - 4");
      // Alignment 4 is SwingConstants.RIGHT, which pushes the label text against the dropdown that
      // follows it.
      add(new JLabel(ModuleLegacy.resources.get("vse.cics.listen.editor.onExceptionL", new String[0]), 4), "name = 'oeL'; h = max(h, oe.h); size: y = link.by + 4; place: y = parent.by - asXML.h - h - 8");
      add(this.onExceptionStep, "name = 'oe'; x = oeL.rx + 4; y = oeL.y");
      add(this.outputAsXML, "name = 'asXML'; x = oeL.w + 4; y = oeL.by + 4");
    }

    this.cicsLinkPanel.setResourceName(step.getProtocolHandler().getResourceName());
    this.cicsLinkPanel.setProgramsToVirtualize(step.getProtocolHandler().getProgramsToVirtualize());
    // The checkbox is the inverse of the step flag: a step that outputs an object shows the box
    // unticked. save applies the same negation.
    this.outputAsXML.setSelected(!step.isOutputAsObject());

    // The dropdown list is refreshed on every display so that it reflects the test case's current
    // nodes.
    this.onExceptionStep.setList(controller.getTestCaseInfo().getNodes());
    this.onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));
  }

  public String isEditorValid()
  {
    // Before the widgets exist there is nothing to check, so the editor reports itself valid by
    // returning null.
    if (this.cicsLinkPanel == null)
      return null;
    return this.cicsLinkPanel.isEditorValid();
  }

  public void save()
  {
    CICSListenStepController controller = (CICSListenStepController)getController();
    CICSListenStep step = controller.getStep();

    step.getProtocolHandler().setResourceName(this.cicsLinkPanel.getResourceName());
    step.getProtocolHandler().setProgramsToVirtualize(this.cicsLinkPanel.getProgramsToVirtualize());
    step.setOnError(this.onExceptionStep.getCurrentNodeName());
    step.setOutputAsObject(!this.outputAsXML.isSelected());
  }
}
