/*
 * Recording-wizard step for editing the scripts a ScriptableDataProtocolHandler runs. It shows one
 * tab for the request script, or two tabs for the recording-time and playback-time response
 * scripts, depending on which side the wizard reports for the handler. The constructor builds only
 * the panels for that side, so the other side's panels stay null. activate fills the built panels
 * from the handler's getters, and save validates them and writes them back, using null checks to
 * skip the side that was never built.
 */
package com.obvelor.lisa.vse.stateful.protocol.scriptable;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import org.apache.commons.lang.StringUtils;

public class ScriptableDataProtocolEditor extends WizardStep
{
  private ScriptableDataProtocolHandler theHandler;
  private NetBeansEditorPanel updateRequestPanel;
  private NetBeansEditorPanel updateResponseDuringRecordingPanel;
  private NetBeansEditorPanel updateResponseDuringPlaybackPanel;
  private RecordingWizard wizard;
  private TextMessage header;
  private JTabbedPane pane1;
  /**
   * Guards activate so the editors are loaded from the handler only on the first activation; later
   * activations keep whatever the user has typed since.
   */
  private boolean active = false;

  public ScriptableDataProtocolEditor(ScriptableDataProtocolHandler scriptableDataProtocolHandler, RecordingWizard wizard)
  {
    this.theHandler = scriptableDataProtocolHandler;
    this.wizard = wizard;
    
    setLayout(new ExpressionLayout());
    pane1 = new JTabbedPane();
    // Insets the tab pane 5 pixels from the left, top and right edges; with y = 5 and h = parent.h
    // - 5, its bottom edge meets the parent's bottom.
    add(pane1, "name = 'pane1'; x = 5; y = 5; h = parent.h - 5; w = parent.w - 10"); 
    // The side is decided once, here; panels for the other side are never created, which save
    // depends on through its null checks.
    if (wizard.isRequestSide(theHandler)) {
      header = new TextMessage(ModuleLegacy.resources.get("vse.scriptabledph.request.header"), true);
      updateRequestPanel = new NetBeansEditorPanel(EditorType.PLAIN);
      pane1.add(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.8"), updateRequestPanel);
    } else {
      header = new TextMessage(ModuleLegacy.resources.get("vse.scriptabledph.response.header"), true);
      updateResponseDuringRecordingPanel = new NetBeansEditorPanel(EditorType.PLAIN);
      pane1.add(ModuleVSE.resources.get("autogen.vse.stateful.protocol.scriptable.ScriptableDataProtocolEditor.str.1"), updateResponseDuringRecordingPanel);
      updateResponseDuringPlaybackPanel = new NetBeansEditorPanel(EditorType.PLAIN);
      pane1.add(ModuleVSE.resources.get("autogen.vse.stateful.protocol.scriptable.ScriptableDataProtocolEditor.str.2"), updateResponseDuringPlaybackPanel);
    }
  }

  public Component getHeaderComponent()
  {
    return header.getComponent();
  }

  public void activate()
  {
    // Runs on every activation, unlike the loading below, which happens only the first time.
    wizard.unbindEnterKey(this);

    if (!active) {
      active = true;
      if (wizard.isRequestSide(theHandler)) {
        // The handler's getters return a default template when no script is stored, so a new
        // handler opens with text rather than an empty editor.
        updateRequestPanel.setText(theHandler.getUpdateRequestScript());
      } else {
        updateResponseDuringRecordingPanel.setText(theHandler.getUpdateResponseScript());
        updateResponseDuringPlaybackPanel.setText(theHandler.getUpdateTransientResponseScript());
      }
      
      deregisterKeyListener();
    }
  }

  public boolean save()
  {
    // Each built panel is checked and stored in turn. An empty script shows an error and returns
    // false, but any panel checked before it has already been written to the handler; for example,
    // an empty playback script fails only after the recording script was set.
    String scriptText = null;
    if (updateRequestPanel != null) {
      scriptText = updateRequestPanel.getText();
      if (StringUtils.isEmpty(scriptText)) {
        LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, ModuleLegacy.resources.get("vse.scriptabledph.script.empty"));
        return false;
      }
      theHandler.setUpdateRequestScript(scriptText);
    }
    if (updateResponseDuringRecordingPanel != null) {
      scriptText = updateResponseDuringRecordingPanel.getText();
      if (StringUtils.isEmpty(scriptText)) {
        LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, ModuleLegacy.resources.get("vse.scriptabledph.script.empty"));
        return false;
      }
      theHandler.setUpdateResponseScript(scriptText);
    }

    if (updateResponseDuringPlaybackPanel != null) {
      scriptText = updateResponseDuringPlaybackPanel.getText();
      if (StringUtils.isEmpty(scriptText)) {
        LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, ModuleLegacy.resources.get("vse.scriptabledph.script.empty"));
        return false;
      }
      theHandler.setUpdateTransientResponseScript(scriptText);
    }

    return true;
  }

  
//  Remove the Enter key binding from the wizard's Next button so Enter stays in the script editor
private  void deregisterKeyListener() {
  // getNext may return null, in which case there is no Enter binding to remove.
  JButton button = wizard.getNext();
  if (button == null) return;
  button.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
}  
  
}
