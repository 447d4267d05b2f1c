/*
 * Editor panel for the handler's scripts, used outside the recording wizard; its side can switch
 * between request and response while it is open. Unlike the wizard step, it creates and fills all
 * three script editors up front, and showScriptEditorPanels only chooses which of them appear as
 * tabs. Switching sides through processSideChanged therefore keeps the text typed on either side.
 * save writes back only the current side's scripts and does no emptiness check.
 */
package com.obvelor.lisa.vse.stateful.protocol.scriptable;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.common.DataProtocolFilterEditor;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class ScriptableDataProtocolEditorForVSM extends JPanel implements DataProtocolFilterEditor.ProcessChangeListener
{
  private JTabbedPane pane1;
  private NetBeansEditorPanel updateRequestPanel;
  private NetBeansEditorPanel updateResponseDuringRecordingPanel;
  private NetBeansEditorPanel updateResponseDuringPlaybackPanel;
  private boolean isRequestSide;
  private ScriptableDataProtocolHandler protocolHandler;

  public ScriptableDataProtocolEditorForVSM(boolean requestSide, ScriptableDataProtocolHandler dataProtocolHandler)
  {
    this.protocolHandler = dataProtocolHandler;

    setLayout(new ExpressionLayout());
    pane1 = new JTabbedPane();
    add(pane1, "name = 'pane1'; place: rx = parent.rx; by = parent.by");

    this.isRequestSide = requestSide;
    updateRequestPanel = new NetBeansEditorPanel(EditorType.PLAIN);
    updateResponseDuringRecordingPanel = new NetBeansEditorPanel(EditorType.PLAIN);
    updateResponseDuringPlaybackPanel = new NetBeansEditorPanel(EditorType.PLAIN);

    // The getters fall back to default templates when a script is unset, so all three editors
    // start with text, even for the side not shown.
    updateRequestPanel.setText(dataProtocolHandler.getUpdateRequestScript());
    updateResponseDuringRecordingPanel.setText(dataProtocolHandler.getUpdateResponseScript());
    updateResponseDuringPlaybackPanel.setText(dataProtocolHandler.getUpdateTransientResponseScript());

    showScriptEditorPanels();
  }

  /**
   * Only adds tabs, never removes them; any caller other than the constructor must clear pane1
   * first, as processSideChanged does.
   */
  private void showScriptEditorPanels() {
    if (isRequestSide) {
      pane1.add(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.8"), updateRequestPanel);
    } else {
      pane1.add(ModuleVSE.resources.get("autogen.vse.stateful.protocol.scriptable.ScriptableDataProtocolEditor.str.1"), updateResponseDuringRecordingPanel);
      pane1.add(ModuleVSE.resources.get("autogen.vse.stateful.protocol.scriptable.ScriptableDataProtocolEditor.str.2"), updateResponseDuringPlaybackPanel);
    }


  }

  public void save()
  {
    if (isRequestSide) {
      // Scripts of the hidden side are not written, so edits made there before a side switch reach
      // the handler only if the user switches back before saving.
      protocolHandler.setUpdateRequestScript(updateRequestPanel.getText());
    } else {
      protocolHandler.setUpdateResponseScript(updateResponseDuringRecordingPanel.getText());
      protocolHandler.setUpdateTransientResponseScript(updateResponseDuringPlaybackPanel.getText());
    }

  }


  /**
   * Returns null without any checks; empty scripts are not rejected here, whereas the wizard step
   * rejects them.
   */
  public String isEditorValid()
  {
    return null;
  }

  @Override
  public void processSideChanged(boolean processRequests)
  {
      // Rebuilds the tabs only on a real side change, so repeated notifications for the same side
      // do not add duplicate tabs.
      if(processRequests != isRequestSide)
      {
          pane1.removeAll();
          isRequestSide = processRequests;
          showScriptEditorPanels();
      }
  }
}
