/*
 * Swing editor for a step that runs another test case as a sub process. The UI is built lazily by
 * setup on the first display call, which then copies the step's fields into the widgets. save
 * writes the widgets back to the step. Changing or leaving the test case field calls save and then
 * refreshParams. refreshParams reloads the sub test through the controller, shows its
 * documentation, and rebuilds the parameter table and the checkbox list of properties to keep.
 * isEditorValid checks the file and the on-fail node, then asks the controller whether the sub
 * test workflow is valid.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.ListOfCheckboxes;
import com.obvelor.lisa.editor.NodeDropdownCallback;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.CollapsiblePanel;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.DividerSetter;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Editor for the execute sub process node. */

public class ExecSubProcessEditor extends CustomEditor implements NodeDropdownCallback {
  /**
   * The body is empty, so selections reported through this callback cause no action in this
   * editor.
   */
  @Override
  public void newItemSelected(Object newSel) {
  }
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.utils.ExecSubProcessEditor";

  /**
   * Used only by refreshParams, to log a debug message when it is called before the UI exists.
   */
  protected static Log cat = LogFactory.getLog("com.obvelor.lisa.utils.ExecSubProcessEditor");

  /** The friendly name. */

  public static final String NAME = ExecSubProcessController.NAME;

  /**
   * Stays null until setup runs, because it is taken from getController().getTestNode() there.
   */
  private ExecSubProcessController controller;
  @NonNls
  public static final String SPACE_STRING = "<html>&nbsp;&nbsp;&nbsp;&nbsp;</html>";
  private PrefillCombo fileTF;
  private JButton open;
  private JButton refresh;
  private JScrollPane djsp;
  private JTextArea docTF;
  private JCheckBox fullyParse;
  private JCheckBox sendCommonState;
  private JCheckBox getCommonState;
  private NodeListDropdown onFail;
  private ParametersJTablePanel paramsEditor;
  private ListOfCheckboxes propsToSave;

  /**
   * Set for the duration of display and reset in a finally block, so it is false again even if
   * display throws.
   */
  private boolean inDisplay; // true if we are midway through display()

  /** Inititlise the UI. */

  private void setup() {

    JPanel info = new JPanel(new ExpressionLayout());
    JPanel advanced = new JPanel(new ExpressionLayout());
    Box optionsBox = Box.createVerticalBox();
    Box cookiesBox = Box.createVerticalBox();

    // The cast throws ClassCastException if the editor's test node is not an
    // ExecSubProcessController.
    controller = (ExecSubProcessController) getController().getTestNode();

    fileTF = new PrefillCombo("Test Case", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
    fileTF.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent fe) {
        // Temporary focus loss, such as focus moving to another window, is ignored, so only a real
        // move away from the field refreshes.
        if (fe.isTemporary()) {
          return; // we ignore temporary focus lost events
        }
        onFocusLost();
      }
    });
    fileTF.setPreferredAndMinComboWidth(40);

    // Choosing an entry triggers the same save-and-refresh as leaving the field, queued with
    // invokeLater so it runs after the current item event has been handled.
    fileTF.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Needs both a non-null item and non-blank text, so clearing the field does not reload the
        // parameters.
        if (e.getItem() != null && StringUtils.isNotBlank(fileTF.getText())) {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              onFocusLost();
            }
          });
        }
      }
    });

    LisaBrowseForStreamButton browser = new LisaBrowseForStreamButton(true, TestCaseEditor.fileFilter, fileTF.getComponent());
    browser.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
    browser.setDoClasspath(false);
    browser.setDoURL(false);

    open = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.subp.open.tip"), ModuleLegacy.resources.getIcon("editor.subp.open"), "OPEN");
    open.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Saves first, so the step holds the current widget values before the sub test's editor is
        // opened.
        save();
        openSubProcess();
      }
    });

    refresh = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.subp.refresh.tip"), ModuleLegacy.resources.getIcon("editor.subp.refresh"), "REF");
    refresh.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Saves first, then passes true so the sub test is reloaded even when it is already known.
        save();
        refreshParams(true);
      }
    });

    // docs
    docTF = new JTextArea(5, 20);
    djsp = new JScrollPane(docTF);
    docTF.setEditable(false);
    docTF.setLineWrap(true);
    docTF.setWrapStyleWord(true);

    // checkboxen
    fullyParse = new JCheckBox(ModuleLegacy.resources.get("editor.subp.fullyParseL"));
    fullyParse.setToolTipText(ModuleLegacy.resources.get("editor.subp.fullyParseTT"));
    optionsBox.add(fullyParse);
    optionsBox.setBorder(BorderFactory.createTitledBorder(ModuleCore.resources.get("autogen.util.text.SearchAndReplacePanel.str.7")));

    sendCommonState = new JCheckBox(ModuleLegacy.resources.get("editor.subp.sendcommonL"));
    sendCommonState.setToolTipText(ModuleLegacy.resources.get("editor.subp.sendcommonTT"));
    getCommonState = new JCheckBox(ModuleLegacy.resources.get("editor.subp.getcommonL"));
    getCommonState.setToolTipText(ModuleLegacy.resources.get("editor.subp.getcommonTT"));
    cookiesBox.add(sendCommonState);
    cookiesBox.add(getCommonState);
    cookiesBox.setBorder(BorderFactory.createTitledBorder("HTTP Cookies"));

    // on fail dropdown
    onFail = new NodeListDropdown(false, true);

    // The label's height is the maximum of its own and the three row components' heights, and each
    // of the others takes spL.h, so the whole row shares one height.
    info.add(new JLabel(ModuleLegacy.resources.get("editor.subp.subpLocL"), SwingConstants.RIGHT), "name = 'spL'; h = max(h, sp.h, open.h, refresh.h)");
    info.add(fileTF.getComponent(), "name = 'sp'; x = spL.rx + 4; h = spL.h; place: rx = open.x - 4");
    info.add(browser.getComponent(), "name = 'open'; h = spL.h; size: x = sp.rx + 4; place: x = refresh.x - w - 4");
    info.add(refresh, "name = 'refresh'; h = spL.h; size: x = open.rx + 4; place: x = parent.rx - w");
    info.setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 2));

    advanced.add(optionsBox, "name = 'opts'; h = max(h, cookies.h)");
    advanced.add(cookiesBox, "name = 'cookies'; x = opts.rx + 8; y = opts.y; h = opts.h");
    advanced.add(new JLabel(ModuleLegacy.resources.get("editor.subp.onfailL"), SwingConstants.RIGHT), "name = 'oeL'; y = opts.by + 4; h = max(h, oe.h)");
    advanced.add(onFail, "name = 'oe'; x = oeL.rx + 4; y = oeL.y; h = oeL.h; place: rx = parent.rx");
    advanced.setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 2));

    // parameters
    paramsEditor = new ParametersJTablePanel(false);
    paramsEditor.getTableModel().setDescriptionCol(true);
    paramsEditor.getTableModel().setEditable(false, false, true);
    paramsEditor.setCanAddRemove(false);
    JPanel paramTitle = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.subp.paramsL"));
    JPanel paramHolder = new JPanel(new BorderLayout());
    paramHolder.add(paramTitle, BorderLayout.NORTH);
    paramHolder.add(paramsEditor, BorderLayout.CENTER);

    // properties to save on return
    propsToSave = new ListOfCheckboxes(ModuleLegacy.resources.get("editor.subp.resL"));

    // Parameters go on the left of the split and the return-property checkboxes on the right.
    JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, paramHolder, propsToSave);
    jsp.addComponentListener(new DividerSetter(.7));

    CollapsiblePanel advancedPanel = new CollapsiblePanel(ModuleLegacy.resources.get("editor.subp.advanced"), advanced);
    CollapsiblePanel docPanel = new CollapsiblePanel(ModuleLegacy.resources.get("editor.subp.subpdocL"), djsp);
    // The advanced options start collapsed and the sub test documentation starts expanded.
    advancedPanel.setExpanded(false);
    docPanel.setExpanded(true);

    // super pane
    setLayout(new ExpressionLayout());
    // Each panel is placed at the bottom edge (by) of the one above it, and only the last one is
    // stretched to the parent's bottom, so the parameter split takes the leftover height.
    add(info, "name = 'info'; place: rx = parent.rx");
    add(advancedPanel, "name = 'advanced'; y = info.by; place: rx = parent.rx");
    add(docPanel, "name = 'doc'; y = advanced.by; place: rx = parent.rx");
    add(jsp, "name = 'parmStuff'; y = doc.by; place: rx = parent.rx; by = parent.by");
  }

  /** Lost focus from the sub test name, so refresh the params. */

  private void onFocusLost() {

    // Saving first writes the field text to the step before refreshParams makes the controller
    // reload the sub test.
    save();
    refreshParams(false);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obvelor.lisa.editor.CustomEditor#display()
   */
  @Override
  public void display() {

    // The first call builds the UI; later calls only reload the values from the step.
    if (fileTF == null) {
      setup();
    }

    inDisplay = true;

    try {
      // init fields
      ExecSubProcessNode n = controller.getStep();
      fileTF.setSelectedItem(n.getTcFile());
      fullyParse.setSelected(n.isFullyParseOnSend());
      sendCommonState.setSelected(n.isSendCommonStateVars());
      getCommonState.setSelected(n.isGetCommonStateVars());
      onFail.setList(controller.getTestCaseInfo().getNodes());
      // An empty on-error target is replaced with "fail" in the step itself, not just in the
      // dropdown, so the dropdown always has an element to select.
      if (StrUtil.isEmpty(n.getOnError())) {
        n.setOnError("fail");
      }
      onFail.setCurrElement(n.getOnError());
      // Loading the stored parameters first lets refreshParams find them as the existing values
      // and carry them over into the refreshed list.
      paramsEditor.setParameters(n.getParams());
      refreshParams(false);
    } finally {
      inDisplay = false;
    }
  }

  private void openSubProcess() {

    // The field text goes through parseInState before use. An empty result shows one error; a path
    // that is not a regular file (missing or a directory) shows another.
    String f = controller.getTestCaseInfo().getTestExec().parseInState(fileTF.getText());
    if (StrUtil.isEmpty(f)) {
      LisaGuiPanel.errorMsg(this, controller.getEditorName(), ModuleCore.resources.get("autogen.utils.ExecSubProcessEditor.str.4"));
    } else {
      File file = new File(f);
      if (file.isFile()) {
        TestCaseEditor.showEditor(f);
      } else {
        LisaGuiPanel.errorMsg(this, controller.getEditorName(), ModuleCore.resources.get("autogen.utils.ExecSubProcessEditor.str.5"));
      }
    }
  }

  /**
   * Whokup the subtest and refresh the params.
   * 
   * @param force
   *          whether the sub test is reloaded even if already known
   */

  public void refreshParams(boolean force) {

    // Public and reachable before setup has run, in which case the widgets do not exist yet and
    // the call only logs and returns.
    if (paramsEditor == null) {
      if (cat.isDebugEnabled()) {
        cat.debug("IGNORE: Parameters cannot be refreshed now, since ExecSubProcessEditor is not well formed." + " Will be refreshed in the next invoke event.");
      }
      return;
    }
    ParameterList existing = paramsEditor.getTableModel().getParameters();
    // The merge loop below looks up old values in this copy rather than in the table model, which
    // setParameters replaces afterwards.
    existing = (ParameterList) existing.clone(); // save this incase we don't find it,

    // we don't mangle it
    controller.refreshSubTest(force, fileTF.getText());
    String doco = controller.getSubTestDoco();
    docTF.setText(doco);
    docTF.setCaretPosition(0);
    djsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    djsp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    ParameterList required = controller.getRequiredParams();

    ParameterList akps = controller.getTestCaseInfo().getAllStateVariables();

    // For each required parameter, a non-empty earlier value wins; otherwise a state variable of
    // the same name is referenced. Example: key "user" with an old value "bob" becomes "bob"; with
    // no old value but a state variable "user", it becomes "{{user}}"; with neither, it keeps the
    // value the controller gave it.
    for (int i = 0; i < required.size(); i++) {
      Parameter p = required.get(i);
      Parameter ep = existing.getParameter(p.getKey());
      if (ep != null && !ep.getValue().equals("")) { // was an earlier value for it
        p.setValue(ep.getValue());
      } else if (akps.containsKey(p.getKey())) { // there is state var with this name
        p.setValue("{{" + p.getKey() + "}}");
      }
    }
    paramsEditor.setParameters(required);
    ParameterList allProps = controller.getAllPropertiesSet();
    ParameterList propsset = controller.getPropertiesWanted();
    Vector<String> all = new Vector<String>();
    Vector<String> tips = new Vector<String>();
    Vector<String> checked = new Vector<String>();
    // Builds three vectors for propsToSave: every property key, its name used as the tooltip, and
    // the keys already in getPropertiesWanted, which start checked.
    for (int i = 0; i < allProps.size(); i++) {
      Parameter p = allProps.get(i);
      String entry = p.getKey();
      all.add(entry);
      tips.add(p.getName());
      if (propsset.containsKey(p.getKey())) {
        checked.add(entry);
      }
    }
    propsToSave.setList(all, checked, tips);

    SwingMisc.repaintContainer(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obvelor.lisa.editor.CustomEditor#isEditorValid()
   */
  @Override
  public String isEditorValid() {

    // Returns null when valid, or else the first error message. The checks run in order: the file,
    // then the on-fail node, then the workflow.
    if (StrUtil.isEmpty(fileTF.getText())) {
      return ModuleLegacy.resources.get("editor.subp.needflErr");
    }
    if (StrUtil.isEmpty(onFail.getCurrentNodeName())) {
      return ModuleLegacy.resources.get("editor.subp.needErrNodeErr");
    }

    // Passes false, so the sub test is reloaded only if the controller does not already know it.
    // The error message appends the field text after a space.
    controller.refreshSubTest(false, fileTF.getText());
    if (!controller.validWorkflow()) {
      return ModuleLegacy.resources.get("editor.subp.noOpenErr") + " " + fileTF.getText();
    }
    return null;
  }

  /** Save the data held in the subtest. */

  @Override
  public void save() {

    // Every widget is read directly, so this needs setup to have run. The parameter list stored is
    // the one held by the table model.
    ExecSubProcessNode n = controller.getStep();
    n.setTcFile(fileTF.getText());
    n.setFullyParseOnSend(fullyParse.isSelected());
    n.setSendCommonStateVars(sendCommonState.isSelected());
    n.setGetCommonStateVars(getCommonState.isSelected());
    n.setOnError(onFail.getCurrentNodeName());
    n.setParams(paramsEditor.getTableModel().getParameters());
    n.setSaveProps(propsToSave.getCheckedList());
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {

    // Includes the step's own string form after the fixed prefix.
    return "ExecSubProcessEditor: " + controller.getStep() + "";
  }
  @Override
  public String makeLE(Object o) {

    // Casts the element to TestNode, so any other type throws ClassCastException, and returns the
    // node's name as the text for the entry.
    TestNode n = (TestNode) o;
    return n.getName();
  }
}
