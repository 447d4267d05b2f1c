/*
 * Interactive editor panel that runs a test case one node at a time and keeps a history of each
 * node's execution: state before and after, captured events, the response and any parsed URL.
 * setupTest builds a test from the editor's XML, creates a TestExec marked with "lisa.hidden.ITR"
 * and registers the panel as its event listener. It then starts the TestExec, seeds the history
 * with a pending entry for the next node and builds the UI through init. executeNextNode runs that
 * node under a processing dialog, finishNodeExec records its results into the pending entry, and
 * createNodeExec appends the next pending entry; auto-run reschedules executeNextNode until the
 * test ends. The history can be written to an ".itr" XML file and read back into a fresh TestExec,
 * and every method that drives the TestExec pushes it as the current thread context and pops it in
 * a finally block.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.EventColorCellRenderer;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.URLTransBase;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.SoftRefActionListener;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.PrintWriter;
import java.rmi.RMISecurityManager;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Acts as the event listener for its own TestExec, as its own Controller, and as a listener for
 * LisaSecurityManager changes so tab visibility follows the current user's permissions.
 */
public class WalkThruPanel
  extends CustomEditor
  implements TestEventListener, Controller, PropertyChangeListener
{
    @NonNls
  public final static String copyrightNotice = "Copyright 2016 Example Vendor, Inc. All rights reserved";

  @NonNls
  public static final String CLASS = "com.obvelor.lisa.editor.WalkThruPanel";

  public static final String IS_RUNNING_IN_ITR = "lisa.hidden.ITR";

  /**
   * Limits the browse dialog in getITRFileName to files with the "itr" extension, for both opening
   * and saving.
   */
  public static SimpleFileFilter fileFilter = new SimpleFileFilter(new String[] { "itr" }, ModuleCore.resources.get("autogen.editor.WalkThruPanel.str.1", new String[0]));
  protected static Log cat = LogFactory.getLog(CLASS);

  /**
   * A single shared RMISecurityManager that prepAndExecNode installs before each node runs;
   * executeNextNode puts the previous manager back in its finally block.
   */
  private final static SecurityManager rmiSM = new RMISecurityManager();

  /**
   * Picks the "itr.vse.title" resource when the edition equals 6 and "itr.title" otherwise; used
   * as the caption of every dialog this panel opens.
   */
  static final String title = ModuleLegacy.resources
          .get(Environment.getEdition() == 6 ? "itr.vse.title" : "itr.title");

  /**
   * Matches the property name that propertyChange tests for before it rebuilds the
   * permission-dependent tabs.
   */
  public static final String USER = "user";

  /**
   * Holds the built test, its TestExec, the node execution history, the current pending entry, the
   * XML the test was built from and the state file path; migrate replaces it wholesale.
   */
  private WalkThruInfo wi;

  /**
   * False until display has completed a setup once; after that, display only resynchronizes with
   * the editor XML instead of starting a new execution.
   */
  private boolean testSetUp;

  private JTabbedPane holderTabs;
  private JTabbedPane tabbedPane;
  protected NodeListPanel nl;
  private WalkThruPropStateTable stateTable;
  private WalkThruEventTable events;
  private ViewResultMasterPanel results;

  /**
   * Index of the history entry the views are showing, or -1 for none; setSelectedNode skips a
   * redraw when asked for this same index.
   */
  private AtomicInteger lastNodePresented;

  private TestCaseInfo tc;

  private ChangeListener tabListener;

  private ListSelectionListener selListener;

  private WalkThruPanelPrefs prefsPanel;

  /**
   * Static, so it is shared by every panel; reloadFromITRState sets it to true, and other code
   * reads it through isReloadFromITR.
   */
  private static boolean reloadFromITR = false;

  /**
   * Read-only XML view under the events table; WalkThruEventTable receives it so the selected
   * event's detail can be shown there.
   */
  private NetBeansEditorPanel longEvent;

  private ParametersTableModel pModel;

  private WatchWindowDialog wwd;

  /**
   * Kept as a field, like propertiesPanel, so updatePanel can re-add the tab after a permission
   * change without rebuilding it.
   */
  private JSplitPane testEventsSplitPane;

  private JPanel propertiesPanel;

  private JPanel rightPanel;

  /**
   * Listens for security changes from construction on; destroy removes the listener. The history
   * index starts at -1 so the first real selection always redraws.
   */
  public WalkThruPanel()
  {
    this.lastNodePresented = new AtomicInteger(-1);
    LisaSecurityManager.addPropertyChangeListener(this);
    this.wi = new WalkThruInfo();
  }

  /**
   * Teardown order: detach the tab and list listeners and queue the component removals on the
   * event thread, end the TestExec, destroy the result and node-list views, drop the test case and
   * dispose the watch dialog. It then calls the superclass and, last, stops listening to the
   * security manager.
   */
  public void destroy()
  {
    ActionManager.unregisterAll(this.tabbedPane);

    if (this.tabbedPane != null) {
      this.tabbedPane.removeChangeListener(this.tabListener);
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          WalkThruPanel.this.tabbedPane.removeAll();
        }
      });
    }

    if (this.nl != null) {
      ActionManager.unregisterAll(this.nl);
      this.nl.removeListSelectionListener(this.selListener);
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          WalkThruPanel.this.nl.removeAll();
        }
      });
    }

    // Ends the running TestExec and unstages the test before the views that display it are
    // destroyed.
    endTest();

    if (this.results != null) {
      this.results.destroy();
    }

    if (this.nl != null)
      this.nl.destroy();
    this.tc = null;

    if (this.wwd != null) {
      this.wwd.disposeDialog();
      this.wwd = null;
    }

    SwingMisc.forceSwingGC(null);

    super.destroy();

    LisaSecurityManager.removePropertyChangeListener(this);
  }

  /**
   * The panel adds no step connections of its own.
   */
  public void gatherStepConnections(Collection<StepConnection> stepConnections)
  {
  }

  /**
   * Returns null, not an empty collection, so callers must accept null; getPropertiesSet does the
   * same.
   */
  public Collection<?> getPropertiesReferenced()
  {
    return null;
  }

  public Collection<?> getPropertiesSet()
  {
    return null;
  }

  public WalkThruPanelPrefs getPrefsPanel() {
    return this.prefsPanel;
  }

  public ParametersTableModel getPModel() {
    return this.pModel;
  }
  public void setPModel(ParametersTableModel pModel) {
    this.pModel = pModel;
  }

  public WatchWindowDialog getWwd() {
    return this.wwd;
  }
  public void setWwd(WatchWindowDialog wwd) {
    this.wwd = wwd;
  }

  /**
   * Rebuilds the whole UI each time it is called; setupTest and reloadFromITRState both call it
   * after installing a new TestExec. On the left is a bottom-tabbed holder with the node list and
   * the preferences. On the right are the response tab and, if the user is permitted, the
   * initial-state and events tabs. Any previous node list and result view are destroyed before
   * being replaced.
   */
  void init()
  {
    if (cat.isDebugEnabled()) cat.debug("init() entered");
    removeAll();
    setLayout(new BorderLayout(0, 0));

    JSplitPane jsp1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    if (this.nl != null)
      this.nl.destroy();
    this.nl = new NodeListPanel(this);
    JPanel left = this.nl;
    this.rightPanel = new JPanel();

    this.tabbedPane = new JTabbedPane();
    this.tabbedPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

    // Tells the result view which tab title is now selected so it can tidy its display when the
    // user switches tabs.
    this.tabListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        if (WalkThruPanel.this.results != null)
          WalkThruPanel.this.results.cleanUpViewFromITRTabSwitch(WalkThruPanel.this.tabbedPane.getTitleAt(WalkThruPanel.this.tabbedPane.getSelectedIndex()));
      }
    };
    this.tabbedPane.addChangeListener(this.tabListener);

    // Sends the same selected-tab title to the result view whenever the node list selection
    // changes.
    this.selListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        WalkThruPanel.this.results.cleanUpViewFromITRTabSwitch(WalkThruPanel.this.tabbedPane.getTitleAt(WalkThruPanel.this.tabbedPane.getSelectedIndex()));
      }
    };
    this.nl.addListSelectionListener(this.selListener);

    if (this.results != null) {
      this.results.destroy();
    }
    // The result view is recreated on every init and given the current test case before its tab is
    // added.
    this.results = new ViewResultMasterPanel(false, false);
    this.results.setTC(this.tc);

    this.tabbedPane
            .addTab(ModuleLegacy.resources.get("itr.response.tab"), this.results);

    // The state table is created inside the scroll pane's constructor and kept in a field, because
    // setSelectedNode and the export button use it later.
    JScrollPane jc = new JScrollPane(this.stateTable = new WalkThruPropStateTable(this));

    PopoutTextView.addPopoutTextViewerJTable(
            LisaFrame.getMe(), ModuleLegacy.resources
                    .get("itr.initstatepopout.title"), this.stateTable, true, false, LisaPrefs.getLisaPrefsObj(), true, 80);

    JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
    // The export button reads the state table's data when it is clicked, so it always exports the
    // entry being shown.
    JButton btnExport = createPropertiesExportButton();
    buttons.add(btnExport);

    this.propertiesPanel = new JPanel(new BorderLayout());
    this.propertiesPanel.add(jc, "Center");
    this.propertiesPanel.add(buttons, "South");

    // The initial-state tab is added only when the current user holds VIEW_ITR_PROPERTIES;
    // updatePanel repeats this check when the user changes.
    boolean hasViewITRPropertiesPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_ITR_PROPERTIES, false);
    if (hasViewITRPropertiesPermission)
    {
        this.tabbedPane
                .addTab(ModuleLegacy.resources.get("itr.initState.tab"), this.propertiesPanel);
    }

    this.longEvent = new NetBeansEditorPanel(EditorType.XML);
    this.longEvent.setEditable(false);
    JPanel sourceHolder = new JPanel(new BorderLayout());
    sourceHolder.add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.editor.WalkThruPanel.str.4")), "North");
    sourceHolder.add(this.longEvent, "Center");

    // The events table is built around longEvent, which is placed below it in a vertical split.
    jc = new JScrollPane(this.events = new WalkThruEventTable(this.longEvent));
    PopoutTextView.addPopoutTextViewerJTable(
            LisaFrame.getMe(), ModuleLegacy.resources
                    .get("itr.eventspopout.title"), this.events, true, false, LisaPrefs.getLisaPrefsObj(), true, 80);

    EventColorCellRenderer.installInTable(this.events.getModel(), this.events);

    this.testEventsSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jc, sourceHolder);
    // A resize weight of 0.6 gives the events table 60% of any extra height and the detail view
    // 40%.
    this.testEventsSplitPane.setResizeWeight(0.6D);
    boolean hasViewITRTestEventsPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_ITR_TEST_EVENTS, false);
    if (hasViewITRTestEventsPermission)
    {
        this.tabbedPane
                .addTab(ModuleLegacy.resources.get("itr.events.tab"), this.testEventsSplitPane);
    }

    // The preferred width of the right side defaults to 800 and can be overridden by the TestExec
    // state value "devtest.itr.size.pref"; for example, a stored 1000 makes the tab pane prefer
    // 1000 pixels. setupTest stores the TestExec before calling init, so the value is available
    // here.
    int width = 800;
    TestExec ts = this.wi.getTs();
    if (ts != null) {
      width = ts.getStateInt("devtest.itr.size.pref", width);
      if (cat.isDebugEnabled()) cat.debug("(init) devtest.itr.size.pref: " + width);

    }

    GroupLayout layout = new GroupLayout(this.rightPanel);
    this.rightPanel.setLayout(layout);
    // In GroupLayout.addComponent, -1 is DEFAULT_SIZE and -2 is PREFERRED_SIZE: horizontally the
    // minimum is the default, the preferred size is the width above and the maximum is unbounded;
    // vertically the preferred size is used.
    layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addComponent(this.tabbedPane, -1, width, Integer.MAX_VALUE));

    layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
            .addComponent(this.tabbedPane, -1, -2, Integer.MAX_VALUE));

    // 3 is SwingConstants.BOTTOM, which puts the holder's tabs along the bottom edge.
    this.holderTabs = new JTabbedPane(3);
    this.holderTabs.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    this.holderTabs.add(ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.0"), left);
    this.prefsPanel = new WalkThruPanelPrefs();
    this.holderTabs.add(ModuleCore.resources.get("autogen.editor.WalkThruPanel.str.5"), this.prefsPanel);

    jsp1.add(this.holderTabs);
    jsp1.add(this.rightPanel);

    add(jsp1, "Center");

    SwingMisc.repaintContainer(this);

    // Filling and selecting the list is deferred to the event thread until the new layout is in
    // place, which leaves the newest history entry selected and shown.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        WalkThruPanel.this.nl.updateList();
        WalkThruPanel.this.nl.selectLast();
      }
    });
    SwingMisc.repaintContainer(this);

    WatchWindowDialog.reset();
  }

  private JButton createPropertiesExportButton()
  {
    JButton btnExport = ButtonManager.makeIconButton(ModuleLegacy.resources
            .get("itr.prop-export.tt"), ModuleLegacy.resources
            .getIcon("icon.tctree.filters", new Object[0]), new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        ExportPropertiesDlg.showExportPropertyDlg(
                WalkThruPanel.this.stateTable.getOurData(), WalkThruPanel.this.tc, LisaFrame.getMe());
      }
    });
    return btnExport;
  }

  /**
   * Returns an empty string until makeTestCase has built a test.
   */
  public String getTestName()
  {
    if (this.wi.getTest() == null)
      return "";
    return this.wi.getTest().getName();
  }

  /**
   * Each menu action is a static nested listener that receives the panel through setTarget and
   * calls one method on it, as add2CommandsMenu wires them.
   */
  private static class NextNode extends SoftRefActionListener
  {
    public void actionPerformed(Object target, ActionEvent e)
    {
      WalkThruPanel wp = (WalkThruPanel)target;
      wp.executeNextNode();
    }
  }

  /**
   * A failed resynchronization is reported in an error dialog instead of being thrown to the menu.
   */
  private static class Reload extends SoftRefActionListener
  {
    public void actionPerformed(Object target, ActionEvent e)
    {
      WalkThruPanel wp = (WalkThruPanel)target;
      try {
        wp.resynchToFile();
      }
      catch (Exception ex) {
        LisaGuiPanel.errorMsg(wp, WalkThruPanel.title, ModuleLegacy.resources.get("itr.reloadFailed.error"), ex);
      }
    }
  }

  /**
   * An index past the holder's tab count is ignored; otherwise the preference slider is set to 1
   * before switching. For example, with two tabs a focus of 1 selects the preferences and 2 does
   * nothing.
   */
  public void setTabFocus(int focus)
  {
    if (this.holderTabs.getComponentCount() > focus)
    {
      this.prefsPanel.setSliderValue(1);
      this.holderTabs.setSelectedIndex(focus);
    }
  }

  /**
   * Restart performs a full setupTest, which ends the current execution and starts with a new,
   * empty history.
   */
  private static class Restart extends SoftRefActionListener
  {
    public void actionPerformed(Object target, ActionEvent e)
    {
      WalkThruPanel wp = (WalkThruPanel)target;
      try {
        wp.setupTest();
      }
      catch (Exception ex) {
        LisaGuiPanel.errorMsg(wp, WalkThruPanel.title, ModuleLegacy.resources.get("itr.reloadFailed.error"), ex);
      }
    }
  }

  private static class OpenITR extends SoftRefActionListener
  {
    public void actionPerformed(Object target, ActionEvent e)
    {
      WalkThruPanel wp = (WalkThruPanel)target;
      wp.openState();
    }
  }

  /**
   * When the flag is true, the file chooser is always shown, even if a file is already set.
   */
  private static class Save extends SoftRefActionListener
  {
    private boolean as;

    public Save(boolean as)
    {
      this.as = as;
    }

    public void actionPerformed(Object target, ActionEvent e)
    {
      WalkThruPanel wp = (WalkThruPanel)target;
      wp.save(this.as);
    }
  }

  /**
   * Adds next node (Ctrl+Shift+N), reload, restart, a separator, then load and save, to the given
   * menu.
   */
  public void add2CommandsMenu(JMenu commandsMenu)
  {
    JMenuItem nextNodeMenu = new JMenuItem(ModuleLegacy.resources
            .get("itr.comm.nextNode"));
    JMenuItem restartMenu = new JMenuItem(ModuleLegacy.resources
            .get("itr.comm.restart"));
    JMenuItem reloadMenu = new JMenuItem(ModuleLegacy.resources
            .get("itr.comm.reload"));
    JMenuItem save = new JMenuItem(ModuleLegacy.resources
            .get("itr.comm.savestate"));
    JMenuItem load = new JMenuItem(ModuleLegacy.resources
            .get("itr.comm.load"));

    JMenuItem mi = nextNodeMenu;
    mi.setEnabled(true);
    mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
    commandsMenu.add(mi);
    NextNode nn = new NextNode();
    nn.setTarget(this);
    mi.addActionListener(nn);

    commandsMenu.add(reloadMenu);
    Reload re = new Reload();
    re.setTarget(this);
    reloadMenu.addActionListener(re);

    commandsMenu.add(restartMenu);
    Restart res = new Restart();
    res.setTarget(this);
    restartMenu.addActionListener(res);

    commandsMenu.addSeparator();
    commandsMenu.add(load);
    OpenITR op = new OpenITR();
    op.setTarget(this);
    load.addActionListener(op);
    commandsMenu.add(save);
    Save sav = new Save(false);
    sav.setTarget(this);
    save.addActionListener(sav);
    save.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        WalkThruPanel.this.save(false);
      }
    });

    Save sas = new Save(true);
    sas.setTarget(this);
  }

  public String getHelpString() {
    return ModuleLegacy.resources.get("gui.help.itr");
  }

  public Intersections getIntersections() {
    return null;
  }

  /**
   * The panel registers itself as its own controller, so it both edits the test case and drives
   * its execution.
   */
  public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node) {
    this.tc = tc;
    this.wi.setTc(tc);
    setController(this);
  }

  public TestNodeInfo getTestNode()
  {
    return null;
  }

  /**
   * The argument must be a WalkThruInfo; any other type fails the cast with a ClassCastException.
   */
  public void migrate(Object obj) {
    this.wi = ((WalkThruInfo)obj);
  }

  public void setType(String type)
  {
  }

  /**
   * Each call creates a new panel aimed at the given test case and node.
   */
  static class Factory
    implements ControllerFactory
  {
    public Controller makeNewOne(Component owner, TestCaseInfo tc, TestNodeInfo node)
      throws LisaException
    {
      WalkThruPanel c = new WalkThruPanel();
      c.setEditorTarget(tc, node);
      return c;
    }
  }

  private static Factory factory;

  /**
   * Created the first time it is asked for and then shared by every panel through the static
   * field.
   */
  public ControllerFactory getControllerFactory()
  {
    if (factory != null) return factory;
    factory = new Factory();

    return factory;
  }

  public void writeXML(PrintWriter pw)
  {
  }

  public WalkThruInfo getWalkThruInfo() {
    return this.wi;
  }
  public String getEditorName() {
    return title;
  }
  public String getDisplayName() {
    return title;
  }
  public boolean isRenamingAllowed() {
    return false;
  }
  public String getElementName() {
    return "";
  }
  public void renameElement(String newName)
  {
  }
  public CustomEditor makeEditor() {
    return this;
  }
  public CustomEditor showEditor() {
    display();
    return this;
  }
  /**
   * Nothing here marks the editor dirty, since execution state is saved only through the state
   * file.
   */
  public boolean hasChanged() {
    return false;
  }
  /**
   * Clears the last error and returns null, meaning valid; so isInInvalidState returns false in
   * every case.
   */
  public String isEditorValid() {
    this.lastErrorMessage = null;
    return null;
  }
  public boolean isInInvalidState() {
    return isEditorValid() != null;
  }
  public void save() {
  }
  /**
   * Tears the panel down and approves the deletion.
   */
  public boolean confirmDelete() {
    destroy();
    return true;
  }
  public void objectDeleted() {
  }
  /**
   * The first successful call runs setupTest and each later one runs resynchToFile. If setup
   * throws, testSetUp stays false and the next display tries setup again. A TestRunException gets
   * the "bad start" message and any other failure the "bad display" message.
   */
  public void display() {
    if (cat.isDebugEnabled()) cat.debug("(display) entered");
    long t0 = System.currentTimeMillis();
    try {
      if (this.testSetUp)
        resynchToFile();
      else
        setupTest();
      this.testSetUp = true;

      if (cat.isDebugEnabled()) cat.debug(String.format(

      "(display) done: Time: %d ms", new Object[] { Long.valueOf(System.currentTimeMillis() - t0) }));
    } catch (TestRunException tre) {
      LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("editor.walkthru.badstartMsg") + ": " + tre.getMessage(), tre);
    } catch (Exception ex) {
      LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("editor.walkthru.baddisplayMsg") + ": " + ex
              .getMessage(), ex);
    }
  }

  /**
   * A negative index clears the three views. Asking again for the index already shown does
   * nothing. Otherwise the entry is loaded; for example, index 2 shows entry 2's state after and
   * before execution, its events and its result.
   */
  public void setSelectedNode(int index)
  {
    cat.info(String.format("(setSelectedNode) index: %d", new Object[] { Integer.valueOf(index) }));
    if (index < 0) {
      this.stateTable.refresh(null, null, false);
      this.events.refresh(null);
      this.results.refresh(null);
      this.lastNodePresented.set(index);
    }
    else if (index != this.lastNodePresented.get())
    {
      WalkThruNodeExecInfo nei = (WalkThruNodeExecInfo)this.wi.getNodeExecHistory().elementAt(index);
      this.stateTable.refresh(nei.postState, nei.initState, false);
      this.events.refresh(nei.events);
      this.results.refresh(nei);
      this.lastNodePresented.set(index);
    }
  }

  /**
   * Rebuilds the test only when the editor's current XML differs from the XML it was last built
   * from. In every case it then points the TestExec at the current test and refreshes the node
   * choice list, keeping the history.
   */
  public void resynchToFile() throws Exception {
    String xml = this.wi.getTc().getTestCaseXML();
    if (!xml.equals(StrUtil.safeString(this.wi.getTcXML())))
    {
      makeTestCase();
    }
    this.wi.getTs().setTestCase(this.wi.getTest());
    this.nl.refreshChangeNodeCombo();
  }

  /**
   * Ends any previous TestExec unless it is already stopping, then rebuilds the test and starts a
   * new execution. A test case with more than 25 nodes is built behind a processing dialog; for
   * example, 26 nodes shows the dialog and 25 builds directly.
   */
  public void setupTest() throws Exception {
    long t0 = System.currentTimeMillis();
    if (cat.isDebugEnabled())
    {
      cat.debug("(setupTest) entered");
    }
    if (this.wi.getTs() != null)
    {
      TestExec ts = this.wi.getTs();
      try
      {
        TestExecHelper.pushCurrentThreadContextTestExec(ts);
        if (!ts.isStopSoon())
        {
          endTest();
        }
      }
      finally
      {
        TestExecHelper.popCurrentThreadContextTestExec();
      }
    }

    if (this.tc.getNodes().size() > 25)
      makeTestCaseWait();
    else {
      makeTestCase();
    }
    TestExec ts = new TestExec(this.wi.getTest(), this.wi.getRun(), null, 0, 0);
    // Marks this execution as interactive under the key also published as IS_RUNNING_IN_ITR.
    ts.setStateObject("lisa.hidden.ITR", "true");
    try
    {
      TestExecHelper.pushCurrentThreadContextTestExec(ts);
      this.wi.setTs(ts);
      // noFilter lets every event through to testEvent, which appends it to the pending history
      // entry.
      ts.getTestEventMgr().addListener(this, TestEvent.noFilter);

      try
      {
        // A startup failure is shown but not thrown on, so the history and UI are still built
        // afterwards.
        ts.startupTest();
      }
      catch (TestRunException tre) {
        LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("editor.walkthru.badstartMsg") + ": " + tre.getMessage(), tre);
      }

      // The history starts empty; createNodeExec then adds the pending entry for the first node.
      this.wi.setNodeExecHistory(new Vector());
      createNodeExec();
      init();
    }
    finally {
      TestExecHelper.popCurrentThreadContextTestExec();
    }
    if (cat.isDebugEnabled()) cat.debug(String.format("(setupTest) exit. Elapsed time: %d ms", new Object[] { Long.valueOf(System.currentTimeMillis() - t0) }));
  }

  /**
   * Any failure, including cancelling the dialog, only shows an information message; setupTest
   * then carries on with whatever test wi holds.
   */
  private void makeTestCaseWait()
  {
    try {
      LisaGuiPanel.doProcessingDialog(title, this, "", new ProcessingCallback()
      {
        public void doCallback(Object o) throws Throwable {
          WalkThruPanel.this.makeTestCase();
        }
      });
    }
    catch (Throwable e) {
      LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("itr.load.error.msg"));
    }
  }

  /**
   * The XML is stored with the test so resynchToFile can detect later edits. Thinking and the
   * pathfinder version both start at 0; prepAndExecNode sets the version from the preferences
   * before each node.
   */
  private void makeTestCase() throws Exception {
    String xml = this.wi.getTc().getTestCaseXML();
    TestCase test = this.wi.getTc().makeTestCase(xml);
    this.wi.setTcXML(xml);
    test.prepareToStage();
    test.prepare();
    this.wi.setTest(test);
    test.setThinking(0);
    test.setPathfinderVersion(0);
  }

  /**
   * Replays a history read by readITRState into a new TestExec. If the last entry has run, its
   * state after execution is restored, execution restarts at the root node and a new pending entry
   * is added. If it has not run, its state before execution is restored and that same node becomes
   * next. An empty history restores no state.
   */
  public void reloadFromITRState() {
    cat.debug("reloadFromITRState() - enter");
    TestExec ts = new TestExec(this.wi.getTest(), this.wi.getRun(), null, 0, 0);
    try {
      TestExecHelper.pushCurrentThreadContextTestExec(ts);
      this.wi.setTs(ts);
      ts.getTestEventMgr().addListener(this, TestEvent.noFilter);
      cat.debug("reloadFromITRState() - getNodeExecHistory");

      List nodeExecHistory = this.wi.getNodeExecHistory();
      if (nodeExecHistory.size() > 0) {
        WalkThruNodeExecInfo ne = (WalkThruNodeExecInfo)nodeExecHistory.get(nodeExecHistory.size() - 1);

        if (ne.executedYet) {
          ts.setStateValues(ne.postState, false);
          ts.setNextNode(this.wi.getTest().getRootNode());

          createNodeExec();
        } else {
          ts.setStateValues(ne.initState, false);
          ts.setNextNode(ne.node.getName());
        }

      }

      setReloadFromITR(true);
      cat.debug("reloadFromITRState() - init");
      init();
    } finally {
      TestExecHelper.popCurrentThreadContextTestExec();
    }
  }

  /**
   * Adds no entry when there is no next node or the test has no node by that name. Otherwise it
   * snapshots the TestExec's whole state as the entry's state before execution, appends the entry
   * and makes it current.
   */
  void createNodeExec() {
    String node = this.wi.getTs().getNextNode();

    if (node == null) {
      return;
    }
    if (this.wi.getTest().getNode(node) == null)
    {
      return;
    }
    WalkThruNodeExecInfo cNodeExecInfo = new WalkThruNodeExecInfo();
    this.wi.setcNodeExecInfo(cNodeExecInfo);
    cNodeExecInfo.wi = this.wi;
    cNodeExecInfo.node = this.wi.getTest().getNode(node);
    cNodeExecInfo.initState = this.wi.getTs().getAllState();
    cNodeExecInfo.executedYet = false;
    this.wi.getNodeExecHistory().add(cNodeExecInfo);
  }

  /**
   * A current entry that has not run yet is dropped first, so the history never keeps a pending
   * entry for a node that was replaced.
   */
  void changeNextNode(String node) {
    try {
      TestExecHelper.pushCurrentThreadContextTestExec(this.wi.getTs());
      WalkThruNodeExecInfo cNodeExecInfo = this.wi.getcNodeExecInfo();
      if ((cNodeExecInfo != null) && (!cNodeExecInfo.executedYet)) {
        this.wi.getNodeExecHistory().remove(cNodeExecInfo);
      }
      this.wi.getTs().setNextNode(node);
      createNodeExec();
    } finally {
      TestExecHelper.popCurrentThreadContextTestExec();
    }
  }

  /**
   * Copies the outcome of the node that just ran into the current entry and marks it executed. A
   * missing response is stored as empty result and charset strings. A parsed URL is recorded only
   * for URLTransBase nodes or node types containing "RESTNode", and is empty when no CommTrans or
   * URL is available.
   */
  void finishNodeExec() {
    WalkThruNodeExecInfo cNodeExecInfo = this.wi.getcNodeExecInfo();
    TestExec ts = this.wi.getTs();
    try
    {
      TestExecHelper.pushCurrentThreadContextTestExec(ts);

      cNodeExecInfo.pathfinderStamp = PathfinderSupport.getLastPathHolder(ts, cNodeExecInfo.node);

      cNodeExecInfo.executedYet = true;

      if (ts.getLastResponse() == null) {
        cNodeExecInfo.resultCharset = "";
        cNodeExecInfo.result = "";
      }
      else {
        cNodeExecInfo.resultCharset = ts.getLastResponseCharset();
        cNodeExecInfo.result = ts.getLastResponse();
      }
      cNodeExecInfo.postState = ts.getAllState();

      TestNode tn = cNodeExecInfo.node;

      if ((tn != null) && (((tn instanceof URLTransBase)) || (tn.getType().contains("RESTNode")))) {
        CommTrans ct = CommTrans.getCommTrans(ts, false);
        if ((ct == null) || (ct.getThisURL() == null))
          cNodeExecInfo.parsedURL = "";
        else
          cNodeExecInfo.parsedURL = ct.getThisURL().toString();
      }
    }
    finally {
      TestExecHelper.popCurrentThreadContextTestExec();
    }
  }

  /**
   * Replaces the selected entry's state before execution with the TestExec's current state.
   * Resetting the shown index to -1 forces setSelectedNode to redraw that entry even though its
   * index is unchanged.
   */
  void refreshInitStateChange() {
    final int index = this.nl.nodeList.getSelectedIndex();
    if (index < 0) {
      return;
    }
    WalkThruNodeExecInfo nei = (WalkThruNodeExecInfo)this.wi.getNodeExecHistory().get(index);
    nei.initState = this.wi.getTs().getAllState();
    this.lastNodePresented.set(-1);

    // The index is captured as final so the deferred runnable redraws the entry that was selected
    // when the change was made.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        WalkThruPanel.this.setSelectedNode(index);
      }
    });
  }

  /**
   * Events that arrive while there is no current entry are dropped.
   */
  public void testEvent(TestEvent e)
  {
    if (this.wi.getcNodeExecInfo() != null)
      this.wi.getcNodeExecInfo().events.add(e);
  }

  /**
   * Returns null when the TestExec's next node exists in its test case, otherwise a ready-to-show
   * message: one when no next node is set, another naming an unknown node.
   */
  String checkNextNode(TestExec ts)
  {
    String nd = ts.getNextNode();
    if (nd == null) {
      return ModuleLegacy.resources.get("itr.noNextNode");
    }
    TestCase tc = ts.getTestCase();
    TestNode tn = tc.getNode(nd);
    if (tn == null) {
      return ModuleLegacy.resources.get("itr.noNodeNamed.1arg", new String[] { nd });
    }
    return null;
  }

  /**
   * Set by prepAndExecNode from the test's result; executeNextNode reads it after the dialog
   * returns to decide whether to add a new pending entry.
   */
  private boolean moreNodes = false;

  @NonNls
  public static final String ITRRUNTAGNAME = "ITRRun";
  private String lastErrorMessage;

  /**
   * Runs one node and updates the history and views. It checks for a valid next node first, runs
   * the node behind a cancellable processing dialog, and ends the test if no valid next node
   * remains. In auto-run it schedules the next step. The security manager in force on entry is
   * saved so it can be put back after the node installs its own.
   */
  void executeNextNode()
  {
    long t0 = System.currentTimeMillis();
    if (cat.isDebugEnabled()) cat.debug("(executeNextNode) entered");
    final SecurityManager sm = System.getSecurityManager();
    TestCase test = this.wi.getTest();
    boolean stopAuto = false;
    final TestExec ts = this.wi.getTs();
    try
    {
      TestExecHelper.pushCurrentThreadContextTestExec(ts);

      // Suppress these two event types unless the preferences ask to show them
      if (!this.prefsPanel.isShowCallResultOn()) {
        ts.setStateValue(TestEvent.eventNames[28].getLangString(Locale.ROOT), "true");
      } else {
        // Removing the key when the preference is on undoes a suppression left over from an
        // earlier step.
        ts.removeState(TestEvent.eventNames[28].getLangString(Locale.ROOT));
      }
      if (!this.prefsPanel.isShowNodeResponseEventsOn()) {
        ts.setStateValue(TestEvent.eventNames[17].getLangString(Locale.ROOT), "true");
      } else {
        ts.removeState(TestEvent.eventNames[17].getLangString(Locale.ROOT));
      }
      // The watch window is refreshed before the step and again in the outer finally, so it shows
      // the state on both sides of the node.
      WatchWindowDialog.updateState(ts);

      if (cat.isDebugEnabled()) cat.debug(String.format("(executeNextNode) updateState took %d ms", new Object[] { Long.valueOf(System.currentTimeMillis() - t0) }));

      try
      {
        String msg = null;
        if ((msg = checkNextNode(ts)) != null) {
          if (this.nl.isAutoRun()) this.nl.setAutoRunButtonStatus();
          LisaGuiPanel.infoMsg(this, title, msg);
          if (cat.isDebugEnabled()) cat.debug(String.format("(executeNextNode) returning. took %d ms", new Object[] { Long.valueOf(System.currentTimeMillis() - t0) }));
          return;
        }
        try
        {
          LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources
            .get("itr.execNode.prog"), new ProcessingCallback()
          {
            public void doCallback(Object o) throws TestRunException {
              WalkThruPanel.this.prepAndExecNode(test, ts);
            }
          }
          , true);
          // Having no valid next node after the run means the test has finished, so auto-run is
          // stopped and the execution is ended.
          if (checkNextNode(ts) != null) {
            stopAuto = true;
            if (this.nl.isAutoRun()) this.nl.setAutoRunButtonStatus();
            LisaGuiPanel.infoMsg(this, getDisplayName(), ModuleLegacy.resources
              .get("editor.walkthru.testcompleteMsg"));
            endTest();
          }

          if (this.moreNodes) {
            createNodeExec();
          }
        }
        catch (Throwable tw) {
          // The test case's own exception handling runs before the error is rethrown to the outer
          // catch, which shows it to the user.
          TestCase.handleTestException(ts, tw);
          throw tw;
        } finally {
          // The list is refreshed even when the node fails, so the entry finishNodeExec recorded
          // still appears and is selected.
          this.nl.updateList();
          this.nl.selectLast();
        }

        if (this.nl.isAutoRun())
        {
          if (!stopAuto)
          {
            try {
              int think = this.prefsPanel.getAutoDelayPace();
              if (cat.isDebugEnabled()) cat.debug(String.format("executeNextNode) AutoDelay pace = %d", new Object[] { Integer.valueOf(think) }));
              // A pace of 1 or more schedules the next step on a Swing timer with that delay, and
              // the timer checks again that auto-run is still on. A pace below 1 recurses directly
              // on the same call stack.
              if (think >= 1)
                Pulse.addOneTimerSwing(think, new PulseCallback() {
                  public void pulse() {
                    if (WalkThruPanel.this.nl.isAutoRun())
                      WalkThruPanel.this.executeNextNode();
                  }
                });
              else if (this.nl.isAutoRun()) executeNextNode();
            }
            catch (Exception te)
            {
              cat.debug("Failure in sleeping thread for auto ITR run", te);
            }
          }
          else
          {
            this.nl.setAutoRunButtonStatus();
          }

        }

      }
      catch (ProcessingDialogCancelledException pdce)
      {
        // Cancelling the dialog ends the test when the auto-cleanup preference is on; otherwise
        // only a cancellation notice is shown.
        if (this.nl.isAutoRun()) this.nl.setAutoRunButtonStatus();
        if (this.prefsPanel.isAutoCleanupAutoOn()) {
          endTest();
          LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("itr.autoEnd.msg"));
        } else {
          LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("itr.nodeExecCancel.msg"));
        }
      }
      catch (Throwable ex)
      {
        if (this.nl.isAutoRun()) {
          this.nl.setAutoRunButtonStatus();
        }
        String msg = ModuleLegacy.resources.get("itr.execNode.errorex") + " " + ex.getMessage();
        LisaGuiPanel.errorMsg(this, title, msg, ex);
      } finally {
        // Puts back the security manager that prepAndExecNode replaced with the RMI manager.
        System.setSecurityManager(sm);
      }
    }
    finally {
      WatchWindowDialog.updateState(ts);
      TestExecHelper.popCurrentThreadContextTestExec();
      if (cat.isDebugEnabled()) cat.debug(String.format("(executeNextNode) returning, took %d ms", new Object[] { Long.valueOf(System.currentTimeMillis() - t0) }));
    }
  }
  /**
   * Called from the processing-dialog callback, so it pushes the TestExec context on that thread
   * itself. It sets the "ITR" thread property and the context class loader, applies the chosen
   * pathfinder version, installs the RMI manager and runs exactly one node. finishNodeExec runs in
   * the outer finally, so a throwing node is still recorded.
   */
  private void prepAndExecNode(TestCase test, TestExec ts) throws TestRunException {
    long t0 = System.currentTimeMillis();
    if (cat.isDebugEnabled()) cat.debug("(prepAndExecNode) entered");
    try
    {
      try
      {
        TestExecHelper.pushCurrentThreadContextTestExec(ts);
        Environment.setThreadProperty("ITR", true);
        Environment.setCurrentThreadContextClassLoader();
        test.setPathfinderVersion(this.prefsPanel.getPathfinderVersion());
        System.setSecurityManager(rmiSM);
        this.moreNodes = test.executeNextNode(ts);
      } finally {
        TestExecHelper.popCurrentThreadContextTestExec();
      }
    }
    finally
    {
      finishNodeExec();
      Environment.removeThreadProperty("ITR");
      if (cat.isDebugEnabled()) cat.debug(String.format("(prepAndExecNode) returning. took %d ms", new Object[] { Long.valueOf(System.currentTimeMillis() - t0) }));
    }
  }

  /**
   * Either part may be missing: there is nothing to end before a TestExec exists and nothing to
   * unstage before a test is built.
   */
  void endTest()
  {
    TestExec ts = this.wi.getTs();
    try
    {
      if (ts != null) {
        TestExecHelper.pushCurrentThreadContextTestExec(ts);
        ts.endTest();
      }

      if (this.wi.getTest() != null)
        this.wi.getTest().prepareToUnStage();
    }
    finally {
      TestExecHelper.popCurrentThreadContextTestExec();
    }
  }

  /**
   * Asks for a file when none is set or when the flag is true, and returns false if the user
   * cancels. Exceptions from choosing the file are reported with the "bad save" message.
   */
  public boolean save(boolean as)
  {
    try {
      if ((StrUtil.isEmpty(this.wi.getItrDocFile())) || (as))
      {
        String title = null;
        if (as) {
          title = ModuleLegacy.resources.get("itr.comm.savestateAs");
        } else {
          title = ModuleLegacy.resources.get("itr.comm.savestate");
        }

        if (!getITRFileName(
          title, ModuleLegacy.resources.get("editor.walkthru.saveitrmsg"), false)) {
          return false;
        }
      }
      writeITRState(this.wi.getItrDocFile());
      cat.info(ModuleLegacy.resources.get("editor.walkthru.savedto") + " " + this.wi.getItrDocFile());
      return true;
    }
    catch (Exception ex) {
      String msg = ModuleLegacy.resources.get("editor.walkthru.badsave") + " " + ex.toString();
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("editor.walkthru.badsaveMsg"), msg);
    }
    return false;
  }

  /**
   * Returns false when the user cancels the chooser; otherwise it reads the history from the
   * chosen file and replays it into a new TestExec.
   */
  public boolean openState() {
    if (!getITRFileName(
      ModuleLegacy.resources.get("editor.walkthru.openstate"), 
      ModuleCore.resources.get("autogen.editor.WalkThruPanel.str.6"), true)) {
      return false;
    }
    readITRState(this.wi.getItrDocFile());
    cat.info(ModuleLegacy.resources.get("editor.walkthru.readfrom") + " " + this.wi.getItrDocFile());

    reloadFromITRState();
    return true;
  }

  /**
   * An empty result from the dialog, as on cancel, leaves the stored path unchanged and returns
   * false; any other path is stored in wi for later saves and loads.
   */
  public boolean getITRFileName(String title, String help, boolean open) {
    String itrDocFile = BrowseForStreamButton.doBrowserDialog(1, open, title, this.wi
      .getItrDocFile(), fileFilter, this);
    if (StrUtil.isEmpty(itrDocFile)) return false;
    this.wi.setItrDocFile(itrDocFile);
    return true;
  }

  /**
   * The file holds an XML header and an "ITRRun" root element, with every history entry written
   * inside it by WalkThruNodeExecInfo.writeAll. Failures are shown in a dialog rather than thrown.
   */
  private void writeITRState(String itrDocFile) {
    try {
      StreamHelp.FileWriter fw = new StreamHelp.FileWriter(itrDocFile, false, null);
      XMLUtils.streamXMLHeader(fw.getPW());
      XMLUtils.streamOpenTag(fw.getPW(), "ITRRun");
      WalkThruNodeExecInfo.writeAll(fw.getPW(), this.wi.getNodeExecHistory());
      XMLUtils.streamCloseTag(fw.getPW(), "ITRRun");
      fw.close();
    }
    catch (Exception ex) {
      LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("editor.walkthru.badwriteMsg") + " " + ex
        .getMessage(), ex);
    }
  }

  /**
   * The history is replaced by a new empty list before the file is read, so a failed read leaves
   * an empty history. After a successful read, the last entry becomes the current one, or there is
   * no current entry if the file holds none.
   */
  private void readITRState(String itrDocFile)
  {
    Vector nodeExecHistory = new Vector();
    this.wi.setNodeExecHistory(nodeExecHistory);
    try {
      InputStream is = StreamHelp.fileOpener(itrDocFile);
      Throwable primaryError = null;
      try { Document doc = XMLUtils.openXMLDoc(is);
        List add = WalkThruNodeExecInfo.readAll(
          this.wi, doc.getDocumentElement());
        nodeExecHistory.addAll(add);

        this.wi.setcNodeExecInfo(null);
        if (nodeExecHistory.size() > 0)
          this.wi.setcNodeExecInfo((WalkThruNodeExecInfo)nodeExecHistory.elementAt(nodeExecHistory.size() - 1));
      }
      catch (Throwable readError)
      {
        primaryError = readError; throw readError;
      } finally {
        // If the read failed, an error from closing the stream is attached to it as suppressed;
        // after a successful read, the stream is closed normally.
        if (is != null) if (primaryError != null) try { is.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else is.close();  }
    }
    catch (Throwable tw) {
      LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("editor.walkthru.badreadMsg") + " " + tw.getMessage(), tw);
    }
  }

  public String getLastErrorMessage() {
    return this.lastErrorMessage;
  }

  public static boolean isReloadFromITR()
  {
    return reloadFromITR;
  }

  public static void setReloadFromITR(boolean reloadFromITR) {
    WalkThruPanel.reloadFromITR = reloadFromITR;
  }

  private void updatePanel()
  {
    // Remove every tab after the first, from the end so indices stay valid
    for (int i = this.tabbedPane.getTabCount() - 1; i >= 1; i--) {
      this.tabbedPane.removeTabAt(i);
    }
    // The response tab at index 0 is kept, and the other two are re-added only if the user now has
    // the matching permission.
    boolean hasViewITRPropertiesPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_ITR_PROPERTIES, false);
    if (hasViewITRPropertiesPermission)
    {
      this.tabbedPane.addTab(ModuleLegacy.resources.get("itr.initState.tab"), this.propertiesPanel);
    }

    boolean hasViewITRTestEventsPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_ITR_TEST_EVENTS, false);
    if (hasViewITRTestEventsPermission)
    {
      this.tabbedPane.addTab(ModuleLegacy.resources.get("itr.events.tab"), this.testEventsSplitPane);
    }
    this.rightPanel.revalidate();
    this.rightPanel.repaint();
  }

  /**
   * Reacts only when the event's source is the LisaSecurityManager class object and the property
   * is "user". The tabs are rebuilt on the event thread because the notice may come from another
   * thread.
   */
  public void propertyChange(PropertyChangeEvent propertyChangeEvent)
  {
    if ((propertyChangeEvent != null) && (LisaSecurityManager.class == propertyChangeEvent.getSource()) && ("user".equals(propertyChangeEvent.getPropertyName())))
    {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          WalkThruPanel.this.updatePanel();
        }
      });
    }
  }
}
