/*
 * Edits a MultiDataSet, which holds result sets, update counts and output parameters, inside two
 * collapsible panels of which only one is open at a time. The data set, parsed from XML or created
 * fresh when the XML is empty, is unpacked into two working lists: results, where each DataSet or
 * update-count CellValue sits at its position, and output-parameter pairs. Each panel shows one
 * entry at a time in its own sub-editor, with navigation and edit buttons whose enabled state
 * crossVerify recomputes after every change of index, size or expansion. commit pushes the
 * sub-editor fields and the working lists back into the data set, and toXML serializes it after a
 * commit.
 */
package com.obvelor.lisa.agent.payload;

import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.model.ButtonBar;
import com.obvelor.lisa.gui.CollapsiblePanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.OneOpenStack;
import com.obvelor.lisa.remote.transactions.trackers.DataSet;
import com.obvelor.lisa.remote.transactions.trackers.MultiDataSet;
import com.obvelor.lisa.vse.stateful.sieditor.GoToPopup;
import com.obvelor.lisa.vse.stateful.sieditor.PlayBar;
import com.obvelor.util.StrUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Listens to its own button bars, play bars and popup menu items for actions, and to both panels
 * for expansion changes.
 */
public class MultiDataSetEditor extends JPanel implements ActionListener, PropertyChangeListener {
  @NonNls
  private static final String ADD_RS_RESULT           = "AddRSResult";
  @NonNls
  private static final String ADD_UC_RESULT           = "AddUCResult";
  @NonNls
  private static final String ADD_RS_OUT_PARAM        = "AddRSOutParam";
  @NonNls
  private static final String ADD_SIMPLE_OUT_PARAM    = "AddSimpleOutParam";
  
  /**
   * The model being edited; edits live in the working lists below until commit writes them back
   * into it.
   */
  private MultiDataSet dataSet;
  /**
   * Each slot holds a DataSet or an update-count CellValue; its position is the result's place in
   * the set and becomes the rsIndex or update-count key on commit.
   */
  private List<Object> results;
  /**
   * Index shown in the results panel; it is 0 for an empty list at start and -1 after the last
   * entry is deleted.
   */
  private int currentResult;
  /**
   * Key and value of each output parameter, in the order the out-param map iterated at load.
   */
  private List<Pair> outputParameters;
  private int currentOutParam;
  private CollapsiblePanel rcPanel;
  private ButtonBar resultsButtons;
  private PlayBar resultsNavBar;
  private CollapsiblePanel opcPanel;
  private ButtonBar outParamsButtons;
  private PlayBar outParamsNavBar;
  /**
   * Created once and reused for every go-to request from either play bar.
   */
  private GoToPopup goToPopup;
  
  /**
   * Holds an output parameter's key and value objects as given, so changes OutputParameterEditor
   * writes into them reach the objects commit puts back into the map.
   */
  private static final class Pair {
    private CellValue key;
    private Object value;
    
    Pair(CellValue k, Object v) {
      key = k;
      value = v;
    }
    
    CellValue getKey() {
      return key;
    }
    
    Object getValue() {
      return value;
    }
  }

  /**
   * Empty XML gives a fresh MultiDataSet; otherwise the XStream result must be a MultiDataSet or
   * the cast throws ClassCastException.
   */
  private static MultiDataSet fromXML(String xml) {
    return StrUtil.isEmpty(xml) ? new MultiDataSet() : (MultiDataSet) XStreamHelper.fromXML(xml);
  }

  public MultiDataSetEditor(String xmlMDS) {
    this(fromXML(xmlMDS));
  }

  private MultiDataSetEditor(MultiDataSet mds) {
    super(new GridLayout(1, 1));
    dataSet = mds;

    // Only one of the two stack items is open at a time.
    OneOpenStack oos = new OneOpenStack();
    rcPanel = oos.addItem(ModulePFCoreBridge.resources.get("agent.editor.MultiDataSetEditor.results", new String[0]), null);
    opcPanel = oos.addItem(ModulePFCoreBridge.resources.get("agent.editor.MultiDataSetEditor.out.params", new String[0]), null);
    goToPopup = new GoToPopup();
    
    // Results start open; the expansion listeners are added only at the end, so this call does not
    // reach crossVerify before the button bars exist.
    rcPanel.setExpanded(true);
    // The bars and working lists must exist before the two setCurrent calls, since those call
    // crossVerify, which reads both.
    addResultsButtons();
    addOutParamsButtons();
    loadWorkingMaps();
    // False because no editor is on screen yet, so there is nothing to commit.
    setCurrentResult(0, false);
    setCurrentOutParam(0, false);

    add(oos);
    rcPanel.addPropertyChangeListener(this);
    opcPanel.addPropertyChangeListener(this);
  }
  
  // Button bar flags: 1 add, 2 move up, 4 move down, 32 delete.
  // Play bar flags: 1 start, 2 previous, 4 go to, 8 next, 16 end.
  private void addResultsButtons() {
    JPanel tools = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    // 39 is 1+2+4+32, so the results bar gets add, move up, move down and delete.
    resultsButtons = new ButtonBar(
        39, 4, ModulePFCoreBridge.resources.get("agent.editor.MultiDataSetEditor.results.button.tips", new String[0]), this);
    // 31 is 1+2+4+8+16, every navigation button.
    resultsNavBar = new PlayBar(
        31, 2, ModulePFCoreBridge.resources.get("agent.editor.MultiDataSetEditor.results.play.tip", new String[0]), this);
    tools.add(resultsNavBar);
    tools.add(new JSeparator(SwingConstants.VERTICAL));
    tools.add(resultsButtons);
    tools.setOpaque(false);
    resultsButtons.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
    resultsNavBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    rcPanel.setTopRightComponent(tools);
  }
  
  private void addOutParamsButtons() {
    JPanel tools = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    // 33 is 1+32: output parameters can only be added or deleted, not reordered.
    outParamsButtons = new ButtonBar(
        33, 4, ModulePFCoreBridge.resources.get("agent.editor.MultiDataSetEditor.out.params.button.tips", new String[0]), this);
    outParamsNavBar = new PlayBar(
        31, 2, ModulePFCoreBridge.resources.get("agent.editor.MultiDataSetEditor.out.params.play.tip", new String[0]), this);
    tools.add(outParamsNavBar);
    tools.add(new JSeparator(SwingConstants.VERTICAL));
    tools.add(outParamsButtons);
    tools.setOpaque(false);
    outParamsButtons.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
    outParamsNavBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    opcPanel.setTopRightComponent(tools);
  }
  
  /**
   * Places each result at its recorded position: DataSets by rsIndex and update counts by their
   * key parsed as an int. Data sets at 0 and 2 plus an update count keyed "1" give [DataSet,
   * CellValue, DataSet]. Positions must cover 0 to n-1 once each: a key out of range throws
   * IndexOutOfBoundsException, a non-numeric key throws NumberFormatException, and a duplicate
   * overwrites one slot and leaves another null.
   */
  private void loadWorkingMaps() {
    List<DataSet> dss = dataSet.getDataSets();
    Map<CellValue, CellValue> ucs = dataSet.getUpdateCounts();
    Map<CellValue, Object> ops = dataSet.getOutParams();
    
    int resultCount = dss.size() + ucs.size();
    results = new ArrayList<Object>(resultCount);
    // Pre-fills nulls so set() can place entries in any order.
    while (results.size() < resultCount) {
      results.add(null);
    }
    
    for (DataSet ds : dss) {
      results.set(ds.getRsIndex(), ds);
    }
    
    for (Map.Entry<CellValue, CellValue> entry : ucs.entrySet()) {
      int index = Integer.parseInt(entry.getKey().getValue());
      results.set(index, entry.getValue());
    }
    
    outputParameters = new ArrayList<Pair>(ops.size());
    for (Map.Entry<CellValue, Object> entry : ops.entrySet()) {
      outputParameters.add(new Pair(entry.getKey(), entry.getValue()));
    }
  }
  
  /**
   * Commits first when asked, so the outgoing editor's fields are saved before it is replaced. A
   * new sub-editor is built for the entry at index; an empty list or a null slot leaves the center
   * empty. index must be in range whenever the list is not empty.
   */
  private void setCurrentResult(int index, boolean doCommit) {
    Component editor = null;

    if (doCommit) {
      commit();
    }
    
    if (results.size() > 0) {
      Object thing = results.get(index);
      
      if (thing instanceof DataSet) {
        editor = new JDBCRSEditor((DataSet) thing);
      } else if (thing instanceof CellValue) {
        editor = new UpdateCountEditor((CellValue) thing);
      }
    }
    
    rcPanel.setCenterComponent(editor);
    currentResult = index;
    // The title and buttons depend on the new index and size, so both panels are refreshed.
    crossVerify();
  }
  
  private void setCurrentOutParam(int index, boolean doCommit) {
    Component editor = null;

    if (doCommit) {
      commit();
    }
    
    if (outputParameters.size() > 0) {
      Pair pair = outputParameters.get(index);
      // The pair's key and value objects go to the editor, which writes back into them on commit.
      editor = new OutputParameterEditor(pair.getKey(), pair.getValue());
    }
    
    opcPanel.setCenterComponent(editor);
    currentOutParam = index;
    crossVerify();
  }
  
  /**
   * Refreshes both panels, because expanding one collapses the other and every change of index or
   * size alters which buttons apply.
   */
  private void crossVerify() {
    updateButtonStates(rcPanel, "agent.editor.MultiDataSetEditor.results", resultsNavBar, resultsButtons, currentResult, results.size());
    updateButtonStates(opcPanel, "agent.editor.MultiDataSetEditor.out.params", outParamsNavBar, outParamsButtons, currentOutParam, outputParameters.size());
  }
  
  /**
   * The title takes the "x of y" form only when the panel is open and not empty. Flags are summed:
   * for current 0 of total 3, expanded, bbFlags = 1+4+32 = 37 (add, down, delete) and pbFlags =
   * 24+4 = 28 (next, end, go to). An empty list gets bbFlags 1, add only, and a collapsed panel
   * hides both bars.
   */
  private void updateButtonStates(CollapsiblePanel panel, String titleKey, PlayBar navButtons, ButtonBar modButtons, int current, int total) {
    final boolean expanded = panel.isExpanded();
    if (expanded && total > 0) {
      titleKey += ".x.of.y";
    }
    
    // Arguments are passed even for the plain title key; they are the 1-based position and the
    // count.
    String title = ModulePFCoreBridge.resources.get(titleKey, new Object[] { current + 1, total });
    int bbFlags = panel.isExpanded() ? 1 : 0;
    int pbFlags = 0;
    
    panel.getTitleBar().setTitle(title);
    panel.getTitleBar().repaint();

    if (expanded) {
      if (current > 0) {
        bbFlags += 2;
        pbFlags += 3;
      }

      if (current < (total - 1)) {
        bbFlags += 4;
        pbFlags += 24;
      }

      if (total > 0) {
        bbFlags += 32;
      }

      if (total > 1) {
        pbFlags += 4;
      }
    }
    
    navButtons.setEnabled(pbFlags);
    navButtons.setVisible(expanded);
    
    modButtons.setEnabled(bbFlags);
    modButtons.setVisible(expanded);
  }
  
  /**
   * True only when there are neither results nor output parameters.
   */
  boolean isEmpty() {
    return results.isEmpty() && outputParameters.isEmpty();
  }
  
  /**
   * Returns null when valid, otherwise a message. Both panels' editors are checked, as commit()
   * writes both.
   */
  String isEditorValid() {
    Component editor = rcPanel.getCenterComponent();
    String message = null;

    if (editor instanceof JDBCRSEditor) {
      message = ((JDBCRSEditor) editor).isEditorValid();
    } else if (editor instanceof UpdateCountEditor) {
      message = ((UpdateCountEditor) editor).isEditorValid();
    }
    editor = opcPanel.getCenterComponent();
    // The output parameter is checked only when the results editor raised nothing, so the first
    // message wins.
    if (message == null && editor instanceof OutputParameterEditor) {
      message = ((OutputParameterEditor) editor).isEditorValid();
    }
    
    return message;
  }
  
  /**
   * Pushes both panels' editor fields into their objects, then rebuilds the data set from the
   * working lists. Data sets get their list position as rsIndex, and update counts are keyed by
   * position as an "int" cell. For the list [DataSet, CellValue], the results are rsIndex 0 and
   * update-count key "1". Both maps are cleared first, so deleted or moved entries leave nothing
   * stale behind. Null slots are dropped.
   */
  private void commit() {
    Component editor = rcPanel.getCenterComponent();
    
    // Editor fields are pushed first so the loops below copy current values.
    if (editor instanceof UpdateCountEditor) {
      ((UpdateCountEditor) editor).commit();
    }
    editor = opcPanel.getCenterComponent();
    if (editor instanceof OutputParameterEditor) {
      ((OutputParameterEditor) editor).commit();
    }
    
    List<DataSet> dss = new ArrayList<DataSet>();
    Map<CellValue, CellValue> ucs = dataSet.getUpdateCounts();
    Map<CellValue, Object> ops = dataSet.getOutParams();
    
    ucs.clear();
    ops.clear();
    
    for (int index = 0; index < results.size(); ++index) {
      Object result = results.get(index);
      
      if (result instanceof DataSet) {
        DataSet ds = (DataSet) result;
        
        ds.setRsIndex(index);
        dss.add(ds);
      } else if (result instanceof CellValue) {
        CellValue key = new CellValue("int", Integer.toString(index));
        CellValue value = (CellValue) result;
        
        ucs.put(key, value);
      }
    }
    
    for (Pair pair : outputParameters) {
      ops.put(pair.getKey(), pair.getValue());
    }
    
    // The data-set list is replaced as a whole, whereas the two maps were refilled in place.
    dataSet.setDataSets(dss);
  }
  
  /**
   * Always commits first, so the XML includes any edits still sitting in either panel's editor.
   */
  String toXML() {
    commit();
    return XStreamHelper.toXML(dataSet);
  }
  
  /**
   * Routes three kinds of event: edit-button bars by sourceType, play bars by playType, and popup
   * menu items by action command after both type checks. forResults depends on which bar owns the
   * button.
   */
  public void actionPerformed(ActionEvent evt) {
    JComponent source = (JComponent) evt.getSource();
    Container parent = source.getParent();
    String cmd = evt.getActionCommand();
    int sourceType = ButtonBar.getSourceType(evt);
    int playType = PlayBar.getSourceType(evt);
    boolean forResults = parent.equals(resultsNavBar) || parent.equals(resultsButtons);

    if (sourceType != 0) {
      switch (sourceType) {
        case 1:
          if (forResults) {
            showNewResultPopup(source);
          } else {
            showNewOutputParameterPopup(source);
          }
          break;
          
        case 2:
          if (forResults) {
            // Swaps with the previous slot and follows the entry to its new index; move down
            // mirrors this.
            swapResults(currentResult - 1, currentResult, currentResult - 1);
          }
          break;
          
        case 4:
          if (forResults) {
            swapResults(currentResult, currentResult + 1, currentResult + 1);
          }
          break;
          
        case 32:
          if (forResults) {
            deleteResult();
          } else {
            deleteOutputParameter();
          }
          break;
          
        default:
          break;
      }
    } else if (playType != 0) {
      int current = forResults ? currentResult : currentOutParam;
      int total = forResults ? results.size() : outputParameters.size();
      int newCurrent = current;
      
      switch (playType) {
        case 1:
          newCurrent = 0;
          break;
          
        case 2:
          --newCurrent;
          break;
          
        case 4:
          // Go to leaves newCurrent unchanged; the jump happens later through the popup's
          // callback.
          showGoToPopup(source, current, total, forResults);
          break;
          
        case 8:
          ++newCurrent;
          break;
          
        case 16:
          newCurrent = total -1;
          break;

        default:
          break;
      }
      
      // True commits the old entry's edits before switching.
      if (newCurrent != current) {
        if (forResults) {
          setCurrentResult(newCurrent, true);
        } else {
          setCurrentOutParam(newCurrent, true);
        }
      }
    } else if (ADD_RS_RESULT.equals(cmd)) {
      // New entries are appended and shown, committing the previous editor first; their rsIndex is
      // assigned from their position on the next commit.
      results.add(new DataSet());
      setCurrentResult(results.size() - 1, true);
    } else if (ADD_UC_RESULT.equals(cmd)) {
      // Starts as an int update count of 0; its key comes from its list position at commit.
      results.add(new CellValue("int", "0"));
      setCurrentResult(results.size() - 1, true);
    } else if (ADD_SIMPLE_OUT_PARAM.equals(cmd)) {
      // A new parameter starts with int key 0 and an empty string value, both editable in the new
      // editor.
      CellValue key = new CellValue("int", "0");
      CellValue value = new CellValue("string", "");
      
      outputParameters.add(new Pair(key, value));
      setCurrentOutParam(outputParameters.size() - 1, true);
    } else if (ADD_RS_OUT_PARAM.equals(cmd)) {
      CellValue key = new CellValue("int", "0");

      outputParameters.add(new Pair(key, new DataSet()));
      setCurrentOutParam(outputParameters.size() - 1, true);
    }
  }
  
  private void showNewResultPopup(JComponent source) {
    JPopupMenu popup = new JPopupMenu();
    
    popup.add(createMenuItem(ADD_RS_RESULT, "agent.editor.MultiDataSetEditor.add.rs.result"));
    popup.add(createMenuItem(ADD_UC_RESULT, "agent.editor.MultiDataSetEditor.add.uc.result"));
    
    showPopup(source, popup);
  }
  
  private void showNewOutputParameterPopup(JComponent source) {
    JPopupMenu popup = new JPopupMenu();
    
    popup.add(createMenuItem(ADD_SIMPLE_OUT_PARAM, "agent.editor.MultiDataSetEditor.add.simple.out.param"));
    popup.add(createMenuItem(ADD_RS_OUT_PARAM, "agent.editor.MultiDataSetEditor.add.rs.out.param"));
    
    showPopup(source, popup);
  }
  
  private JMenuItem createMenuItem(String cmd, String textKey) {
    JMenuItem item = new JMenuItem(ModulePFCoreBridge.resources.get(textKey, new String[0]));
    
    item.setActionCommand(cmd);
    item.addActionListener(this);
    
    return item;
  }
  
  private void showPopup(JComponent source, JPopupMenu popup) {
    popup.pack();
    Dimension pref = popup.getPreferredSize();
    // Puts the popup's right edge at the button's right edge, just below it, in the parent's
    // coordinates: a button at x 100, width 20, with a 150-wide popup gives x = -30.
    int x = (source.getX() + source.getWidth()) - pref.width;
    int y = source.getY() + source.getHeight();
    
    popup.show(source.getParent(), x, y);
  }
  
  /**
   * Commits before swapping so the editor's fields land in the object that moves; the commit
   * inside setCurrentResult then renumbers rsIndex and keys for the new order.
   */
  private void swapResults(int index1, int index2, int current) {
    commit();
    Collections.swap(results, index1, index2);
    setCurrentResult(current, true);
  }
  
  private void deleteResult() {
    if (LisaGuiPanel.askYesNo(LisaFrame.getInstance(),
        ModulePFCoreBridge.resources.get("agent.editor.MultiDataSetEditor.delete.result.title", new String[0]),
        ModulePFCoreBridge.resources.get("agent.editor.MultiDataSetEditor.confirm.delete.result", new String[0]))) {
      // No commit here, since the editor on screen belongs to the removed entry. Deleting index 2
      // of 3 shows index 1; deleting the only entry gives -1, which leaves the center empty.
      results.remove(currentResult);
      int newCurrent = Math.min(currentResult, results.size() - 1);
      setCurrentResult(newCurrent, false);
    }
  }
  
  private void deleteOutputParameter() {
    if (LisaGuiPanel.askYesNo(LisaFrame.getInstance(),
        ModulePFCoreBridge.resources.get("agent.editor.MultiDataSetEditor.delete.out.param.title", new String[0]),
        ModulePFCoreBridge.resources.get("agent.editor.MultiDataSetEditor.confirm.delete.out.param", new String[0]))) {
      outputParameters.remove(currentOutParam);
      int newCurrent = Math.min(currentOutParam, outputParameters.size() - 1);
      setCurrentOutParam(newCurrent, false);
    }
  }
  
  /**
   * current and total are captured when clicked; the jumper switches only when the chosen target
   * differs, committing first.
   */
  private void showGoToPopup(JComponent source, final int current, final int total, final boolean forResults) {
    goToPopup.show(
        source.getParent(),
        current,
        total,
        new GoToPopup.Jumper() {
          public void jumpTo(int target) {
            if (current != target) {
              if (forResults) {
                setCurrentResult(target, true);
              } else {
                setCurrentOutParam(target, true);
              }
            }
          }
        });
  }
  
  /**
   * Expanding or collapsing either panel refreshes both titles and button bars.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if ("ExpandedProperty".equals(evt.getPropertyName())) {
      crossVerify();
    }
  }
}
