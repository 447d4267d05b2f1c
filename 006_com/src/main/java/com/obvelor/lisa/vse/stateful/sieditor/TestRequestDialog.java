package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
final class TestRequestDialog extends JFrame implements ActionListener {

  private static final String MEMORY_PREF_KEY = "lisa.vse.test.request.memory";
  private static final String MEMORY_SIZE_PROPERTY = "lisa.vse.test.request.max.mem.entries";
  /**
   * Maximum number of remembered requests, read from a system property. The code passes 20 to
   * convertStateInt, which the name suggests is the fallback when the property is absent.
   */
  private static final int MAX_MEMORY_SIZE = TestExec.convertStateInt(System.getProperty(MEMORY_SIZE_PROPERTY), 20);
  private static Map<String, Entry> MEMORY;

  static {
    // The remembered requests persist across sessions under a preference key and are shared by
    // every dialog instance. When nothing is stored yet, the map starts empty.
    MEMORY = (Map<String, Entry>) LisaPrefs.getPersistentPref(MEMORY_PREF_KEY);
    if (MEMORY == null) {
      // A LinkedHashMap keeps insertion order, and the eviction in doRequestTest relies on that
      // order.
      MEMORY = new LinkedHashMap<String, TestRequestDialog.Entry>();
    }
  }

  private ConversationEditor editor;
  private JComboBox previous;
  private JTextField name;
  private JTextField operation;
  private ParametersJTablePanel arguments;
  private ParametersJTablePanel testExec;

  TestRequestDialog(ConversationEditor editor) {
    super(ModuleLegacy.resources.get("vse.trafficeditor.test.request.title"));

    this.editor = editor;
    previous = new JComboBox();
    name = new JTextField(16);
    operation = new JTextField(16);
    // The argument editor starts with two empty keys, arg1 and arg2. The test-exec editor starts
    // empty.
    arguments = createKeyValueEditor("arg1=&arg2=");
    testExec = createKeyValueEditor(null);

    loadPreviousList();

    JComponent content = (JComponent) getContentPane();
    OkCancelPanel okc = new OkCancelPanel(this);
    okc.getOk().setText(ModuleLegacy.resources.get("vse.trafficeditor.test.request.test"));
    okc.getOk().setActionCommand("test");
    okc.getCancel().setText(ModuleLegacy.resources.get("vse.trafficeditor.test.request.close"));
    okc.getCancel().setActionCommand("close");

    content.setLayout(new ExpressionLayout("TestRequestDialog"));
    content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

    content.add("prevLabel", new JLabel(ModuleLegacy.resources.get("vse.trafficeditor.test.request.previous"), SwingConstants.RIGHT));
    content.add("previous", previous);
    content.add("nameLabel", new JLabel(ModuleLegacy.resources.get("vse.trafficeditor.test.request.name"), SwingConstants.RIGHT));
    content.add("name", name);
    content.add("opLabel", new JLabel(ModuleLegacy.resources.get("vse.trafficeditor.test.request.operation"), SwingConstants.RIGHT));
    content.add("operation", operation);
    content.add("argsTitle", ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("vse.trafficeditor.test.request.args")));
    content.add("arguments", arguments);
    content.add("TETitle", ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("vse.trafficeditor.test.request.te")));
    content.add("testExec", testExec);
    content.add("okc", okc);
    ITKODialog.assignEnterEscButtons(content, okc.getOk(), okc.getCancel());

    previous.addActionListener(this);

    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    pack();
    setLocationRelativeTo(null);
    setVisible(true);
  }

  private ParametersJTablePanel createKeyValueEditor(String defaultArgs) {
    ParameterList pl = (defaultArgs == null) ? new ParameterList() : new ParameterList(defaultArgs);
    ParametersJTablePanel result = new ParametersJTablePanel(pl, false, false, true, false);
    result.getBrandedTable().getAddAction().setEnabled(true);
    result.getBrandedTable().getButtonPanel().removeFind();
    JTable table = result.getTable();
    Dimension pref = table.getPreferredScrollableViewportSize();
    // The table's preferred viewport is sized to show five rows.
    pref.height = table.getRowHeight() * 5;
    table.setPreferredScrollableViewportSize(pref);
    return result;
  }

  private void loadPreviousList() {
    // The map iterates oldest first. After a null is appended and the list is reversed, the combo
    // shows a blank first entry and then the newest names, so the initial selection loads nothing.
    List<String> keys = new ArrayList<String>(MEMORY.keySet());
    keys.add(null);
    Collections.reverse(keys);
    previous.setModel(new DefaultComboBoxModel(keys.toArray(new String[keys.size()])));
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    String command = event.getActionCommand();
    // The combo is checked by source before the command string, so a selection change in it never
    // reaches the button branches.
    if (event.getSource() == previous) {
      loadSelectedRequest();
    } else if (command.equals("test")) {
      String message = doRequestTest();
      if (message != null) {
        LisaGuiPanel.errorMsg(this, ServiceImageEditor.TITLE, message);
      }
    } else if (command.equals("close")) {
      dispose();
    }
  }

  private void loadSelectedRequest() {
    String key = (String) previous.getSelectedItem();
    // The blank entry at the top of the list selects null, and this returns without touching the
    // fields.
    if (StrUtil.isEmpty(key)) {
      return;
    }

    Entry entry = MEMORY.get(key);
    name.setText(key);
    operation.setText(entry.request.getOperation());
    arguments.getTableModel().setParameters(entry.request.getArguments());
    testExec.getTableModel().setParameters(entry.testExec);
  }

  private String doRequestTest() {
    String key = name.getText().trim();
    String op = operation.getText().trim();
    if (StrUtil.isEmpty(op)) {
      return ModuleLegacy.resources.get("vse.trafficeditor.test.request.missing.op");
    }

    Request request = new Request();
    ParameterList args = request.getArguments();
    // The test-exec parameters are stored in the entry and passed to the editor in the form the
    // table model returns them.
    ParameterList te = testExec.getTableModel().getParameters();
    request.setOperation(op);
    // Any arguments on a new Request are cleared first, so only the table's rows are sent.
    args.clear();
    args.addAll(arguments.getTableModel().getParameters());

    // An unnamed request is still sent to the editor but is not remembered.
    if (!StrUtil.isEmpty(key)) {
      MEMORY.remove(key);
      MEMORY.put(key, new Entry(request, te));

      // Removing and re-adding an existing name moves it to the end of the insertion order, so the
      // map runs from oldest to newest and the first iterated entry is the eldest. A plain put of
      // an existing key would keep its old position. With the default cap of 20, saving a 21st
      // distinct name drops exactly the first entry.
      while (MEMORY.size() > MAX_MEMORY_SIZE) {
        Iterator<?> iterator = MEMORY.entrySet().iterator();
        iterator.next(); // this is the eldest
        iterator.remove();
      }

      loadPreviousList();
      // The whole map is stored after each named test, so the pruned list is what persists.
      LisaPrefs.setPersistentPref(MEMORY_PREF_KEY, (Serializable) MEMORY);
    }

    editor.testARequest(request, te);
    return null;
  }

  @Override
  public void dispose() {
    editor.testRequestDialogClosed();
    super.dispose();
  }

  /**
   * One remembered test: the request and its test-exec parameters. It is Serializable because the
   * map is stored as a persistent preference.
   */
  private static final class Entry implements Serializable {
    private static final long serialVersionUID = -3850344644341732971L;
    private Request request;
    private ParameterList testExec;

    Entry(Request request, ParameterList testExec) {
      this.request = request;
      this.testExec = testExec;
    }
  }
}
