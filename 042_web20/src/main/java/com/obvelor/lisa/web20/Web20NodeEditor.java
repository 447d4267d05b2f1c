/*
 * Swing editor for a web 2.0 step, built as a tab pane docked at the bottom with the recorded
 * event view at index 0 and a result view at index 1. The constructor calls setup, which adds a
 * change listener so every tab switch calls display. display fills only the selected tab: the
 * event panel gets the step's event bucket, the result panel gets the test case and node info.
 */
package com.obvelor.lisa.web20;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.web20.gui.Web20EventPanel;
import com.obvelor.lisa.web20.types.EventBucket;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Web20NodeEditor extends CustomEditor implements ActionListener {

  @NonNls
public static final String CLASS = "com.obvelor.lisa.web20.Web20NodeEditor";
  private JTabbedPane m_tabs;
  private Web20EventPanel m_evtPanel;
  private ViewResultMasterPanel m_masterPanel;

  private boolean m_reloadHTMLResultsPane = false;

  public Web20NodeEditor() {
    super();
    setup();
  }

  public String isEditorValid() {
    return null;
  }

  public void display() {
    TestNodeInfo ni = getController().getTestNode();
    TestCaseInfo tc = ni.getTestCaseInfo();
    // These indexes follow the insertion order in setup; reordering or adding tabs there means
    // changing them too.
    if (m_tabs.getSelectedIndex() == 0) {
      m_evtPanel.display(getEventBucket());
    } else if (m_tabs.getSelectedIndex() == 1) {
      m_masterPanel.setNodeInfo(tc, ni);
      if (m_reloadHTMLResultsPane) {
        m_tabs.remove(m_masterPanel);
        m_tabs.add(ModuleLegacy.resources.get("editor.urltransed.response"),
            m_masterPanel);
        m_masterPanel.setReloadHTMLResultsPane(m_reloadHTMLResultsPane);
        m_tabs.setSelectedIndex(1);
        m_reloadHTMLResultsPane = false;
      }
    }
  }

  public void save() {
  }

  public void actionPerformed(ActionEvent e) {
  }

  private void setup() {
    m_evtPanel = new Web20EventPanel();
    m_masterPanel = new ViewResultMasterPanel(false, true);
    m_tabs = new JTabbedPane(JTabbedPane.BOTTOM);
    m_tabs.add(ModuleWeb20.resources.get("autogen.web20.Web20NodeEditor.str.0"), m_evtPanel);
    m_tabs.add(ModuleLegacy.resources.get("editor.urltransed.response"), m_masterPanel);
    m_tabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        display();
      }
    });


    // Clears any children first so the tab pane ends up as the only component.
    removeAll();
    setLayout(new BorderLayout());
    add(m_tabs, BorderLayout.CENTER);

  }

  private EventBucket getEventBucket() {
    // Requires the controller to be a Web20NodeController with a step attached; neither is checked
    // here.
    Web20NodeController controller = (Web20NodeController) getController();
    return controller.getStep().getEventBucket();
  }

}
