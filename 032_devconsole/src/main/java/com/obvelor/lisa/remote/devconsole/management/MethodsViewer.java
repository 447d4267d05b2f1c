package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.MouseUtils;
import com.obvelor.lisa.remote.devconsole.MultiAgentDialog;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.templates.ExtensionTemplates;
import com.obvelor.lisa.remote.utils.ClassInfo;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SignatureUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.WindowConstants;

/**
 * Swing panel listing the methods of one class, or method usages and callees, as a sortable table.
 * Every cell value is the row's whole MethodInfo, and the renderer, sorter and click handlers pick
 * what to show from the column index. So columns 0 to 4 have a fixed meaning, and the Signature
 * column is 6, or 7 when classes are shown.
 */
public class MethodsViewer
  extends JPanel
{
  private static final Icon ABSTRACT_METHOD_ICON = AgentConsole.getIcon("abstractMethod.png");
  private static final Icon METHOD_ICON = AgentConsole.getIcon("method.png");
  private static final Icon STATIC_MARK = AgentConsole.getIcon("staticMark.png");
  private static final Icon PUBLIC_ICON = AgentConsole.getIcon("c_public.png");
  private static final Icon PROTECTED_ICON = AgentConsole.getIcon("c_protected.png");
  private static final Icon PRIVATE_ICON = AgentConsole.getIcon("c_private.png");
  private static final Icon STATIC_ICON = AgentConsole.getIcon(METHOD_ICON, STATIC_MARK);
  private static final Icon INTERCEPT_ICON = AgentConsole.getIcon("RulesAdditional_24.png");
  private static final Icon CALLEES_ICON = AgentConsole.getIcon("callee.png");
  private static final Icon CALLERS_ICON = AgentConsole.getIcon("caller.png");
  private static final Icon EXT_ICON = AgentConsole.getIcon("EditAgent_16.png");
  private static final Icon NOT_INTERCEPTED_ICON = AgentConsole.getIcon("checkbox.png");
  private static final Icon INTERCEPTED_ICON = AgentConsole.getIcon("Transactions_16.png");
  private static final Icon VIRTUALIZED_ICON = AgentConsole.getIcon("VSEpassthru_16.png");
  private AgentClient m_client = AgentClient.getInstance();
  private AgentConsole m_mainConsole;
  private IAgentInfo m_info;
  private ClassInfo m_classInfo;
  private boolean m_showClasses;
  private JTable m_table = new JTable();
  /**
   * This list is shared by reference with the table model, so adding to or clearing it changes the
   * rows directly. The table only picks up the change on the next repaint.
   */
  private List<MethodInfo> m_methodInfos = new ArrayList();
  /**
   * Methods intercepted through this viewer, keyed by agent. It records only changes made here:
   * unintercepting from the VS column does not remove the entry.
   */
  private Map<IAgentInfo, Set<MethodInfo>> m_interceptionCache = new HashMap();
  
  public MethodsViewer(AgentConsole mainConsole, IAgentInfo info, boolean showClasses)
  {
    this.m_mainConsole = mainConsole;
    this.m_info = info;
    this.m_showClasses = showClasses;
    // The model must be set before the column widths below, because getColumn(0..3) needs the
    // model's columns to exist.
    this.m_table.setModel(new MethodsTableModel(this.m_methodInfos));
    this.m_table.setDefaultRenderer(Object.class, new MethodsTableRenderer());
    // Columns 0 to 3 hold only icons, so they are capped narrow. resizeTable respects these caps
    // when it grows columns.
    this.m_table.getColumnModel().getColumn(0).setMaxWidth(30);
    this.m_table.getColumnModel().getColumn(1).setMaxWidth(30);
    this.m_table.getColumnModel().getColumn(2).setMaxWidth(25);
    this.m_table.getColumnModel().getColumn(3).setMaxWidth(25);
    this.m_table.setRowHeight(22);
    this.m_table.setShowGrid(false);
    this.m_table.setFillsViewportHeight(true);
    // The sorter compares MethodInfo objects through MethodsRowSorter's comparators, because every
    // cell value is the MethodInfo itself.
    this.m_table.setRowSorter(new MethodsRowSorter(this.m_table.getModel()));
    this.m_table.getTableHeader().setDefaultRenderer(new MethodsTableHeaderRenderer());
    this.m_table.getTableHeader().setBackground(Color.white);
    // Auto-resize is off (0), so the widths computed in resizeTable are kept and the table can
    // scroll sideways.
    this.m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    this.m_table.addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseMoved(MouseEvent e)
      {
        Point loc = new Point(e.getX(), e.getY());
        int row = MethodsViewer.this.m_table.rowAtPoint(loc);
        int col = MethodsViewer.this.m_table.columnAtPoint(loc);
        // There is no row under the pointer, for example below the last row in the filled
        // viewport, so getValueAt would give null.
        if (row < 0) {
          return;
        }
        MethodInfo mi = (MethodInfo)MethodsViewer.this.m_table.getValueAt(row, col);
        // vmToJava is read as [0] = parameter list and [1] = return type. A dot in the text means
        // a qualified class name that can link to the classes console.
        String[] formatted = SignatureUtils.vmToJava(mi.getSignature());
        // These conditions must match the clickable cells in mouseClicked and the blue cells in
        // the renderer: the PF and VS toggles, a qualified return type, and a qualified parameter
        // in the Signature column (6, or 7 when classes are shown).
        if (((col == 0) || (col == 1) || ((col == 4) && (formatted[1].indexOf('.') != -1)) || (
        
          (!MethodsViewer.this.m_showClasses) && (col == 6) && (formatted[0].indexOf('.') != -1)) || (
          
          (MethodsViewer.this.m_showClasses) && (col == 7) && (formatted[0].indexOf('.') != -1))))
        {
          // Cursor 12 is the hand cursor.
          MethodsViewer.this.m_table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
          MethodsViewer.this.m_table.setCursor(Cursor.getDefaultCursor());
        }
      }
    });
    this.m_table.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        if (MouseUtils.isLeftClick(e))
        {
          Point loc = new Point(e.getX(), e.getY());
          final int row = MethodsViewer.this.m_table.rowAtPoint(loc);
          int col = MethodsViewer.this.m_table.columnAtPoint(loc);
          // A click below the last row gives a row outside the table. Without this check,
          // getValueAt would return null and mi.getSignature would fail.
          if ((row < 0) || (row >= MethodsViewer.this.m_table.getRowCount())) {
            return;
          }
          MethodInfo mi = (MethodInfo)MethodsViewer.this.m_table.getValueAt(row, col);
          String[] formatted = SignatureUtils.vmToJava(mi.getSignature());
          if (col == 0)
          {
            IAgentInfo info = MethodsViewer.this.m_mainConsole.getSelectedAgent();
            // Cursor 3 is the wait cursor. The agent call runs on the event thread and blocks, and
            // the finally block always puts the default cursor back.
            MethodsViewer.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try
            {
              if (mi.isIntercepted())
              {
                // A hot reset removes both interception and virtualization, so both flags are
                // cleared. The VS cell next to this one is repainted too.
                AgentClient.getInstance().hotReset(info, mi.getClassName(), mi.getMethod(), mi.getSignature());
                mi.setIntercepted(false);
                mi.setVirtualized(false);
                // The cache entry is created even when only removing, so every agent touched here
                // has a set.
                Set<MethodInfo> interceptionCache = (Set)MethodsViewer.this.m_interceptionCache.get(info);
                if (interceptionCache == null) {
                  MethodsViewer.this.m_interceptionCache.put(info, interceptionCache = new HashSet());
                }
                interceptionCache.remove(mi);
                MethodsViewer.this.m_table.invalidate();
                MethodsViewer.this.m_table.repaint(MethodsViewer.this.m_table.getCellRect(row, col, true));
                MethodsViewer.this.m_table.repaint(MethodsViewer.this.m_table.getCellRect(row, col + 1, true));
              }
              else
              {
                // The flag and the cache are updated only after intercept returns. If it throws,
                // the row keeps its old state and the error goes to the console.
                AgentClient.getInstance().intercept(info, mi.getClassName(), mi.getMethod(), mi.getSignature(), 1);
                mi.setIntercepted(true);
                Set<MethodInfo> interceptionCache = (Set)MethodsViewer.this.m_interceptionCache.get(info);
                if (interceptionCache == null) {
                  MethodsViewer.this.m_interceptionCache.put(info, interceptionCache = new HashSet());
                }
                interceptionCache.add(mi);
                // Tells the classes console about the new interception so it can show it.
                MethodsViewer.this.m_mainConsole.getClassesConsole().onIntercept(info, mi);
                MethodsViewer.this.m_table.invalidate();
                MethodsViewer.this.m_table.repaint(MethodsViewer.this.m_table.getCellRect(row, col, true));
              }
            }
            catch (Exception e1)
            {
              MethodsViewer.this.m_mainConsole.onConsoleException(e1);
            }
            finally
            {
              MethodsViewer.this.setCursor(Cursor.getDefaultCursor());
            }
          }
          if (col == 1)
          {
            IAgentInfo info = MethodsViewer.this.m_mainConsole.getSelectedAgent();
            MethodsViewer.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try
            {
              if (mi.isVirtualized())
              {
                // Unvirtualizing also does a hot reset, which drops any interception. That is why
                // the PF cell (col - 1) is repainted as well. The interception cache is not
                // touched on this path.
                AgentClient.getInstance().hotReset(info, mi.getClassName(), mi.getMethod(), mi.getSignature());
                mi.setIntercepted(false);
                mi.setVirtualized(false);
                MethodsViewer.this.m_table.invalidate();
                MethodsViewer.this.m_table.repaint(MethodsViewer.this.m_table.getCellRect(row, col, true));
                MethodsViewer.this.m_table.repaint(MethodsViewer.this.m_table.getCellRect(row, col - 1, true));
              }
              else
              {
                // Virtualizing sets only the VS flag. The PF flag stays as it was.
                AgentClient.getInstance().getVSEClient().virtualizeMethod(info, mi.getClassName(), mi.getMethod(), mi.getSignature());
                mi.setVirtualized(true);
                MethodsViewer.this.m_table.invalidate();
                MethodsViewer.this.m_table.repaint(MethodsViewer.this.m_table.getCellRect(row, col, true));
              }
            }
            catch (Exception e1)
            {
              MethodsViewer.this.m_mainConsole.onConsoleException(e1);
            }
            finally
            {
              MethodsViewer.this.setCursor(Cursor.getDefaultCursor());
            }
          }
          if ((col == 4) && (formatted[1].indexOf('.') != -1))
          {
            String arg = formatted[1];
            // For an array return type, "Foo[]" is cut to "Foo" so the class console can find the
            // element class.
            if (arg.endsWith("[]")) {
              arg = arg.substring(0, arg.length() - 2);
            }
            MethodsViewer.this.m_mainConsole.selectConsole(MethodsViewer.this.m_mainConsole.getClassesConsole());
            MethodsViewer.this.m_mainConsole.getClassesConsole().selectPackageNode(arg);
          }
          if (((!MethodsViewer.this.m_showClasses) && (col == 6) && (formatted[0].indexOf('.') != -1)) || (
            (MethodsViewer.this.m_showClasses) && (col == 7) && (formatted[0].indexOf('.') != -1)))
          {
            // The parameter list is split on ", " and the first qualified type jumps to its class.
            // Later parameters are ignored because of the break.
            String[] args = formatted[0].split(", ");
            for (String arg1 : args) {
              if (arg1.indexOf('.') != -1)
              {
                String arg = arg1;
                if (arg.endsWith("[]")) {
                  arg = arg.substring(0, arg.length() - 2);
                }
                MethodsViewer.this.m_mainConsole.selectConsole(MethodsViewer.this.m_mainConsole.getClassesConsole());
                MethodsViewer.this.m_mainConsole.getClassesConsole().selectPackageNode(arg);
                break;
              }
            }
          }
        }
        if (MouseUtils.isRightClick(e))
        {
          Point click = new Point(e.getX(), e.getY());
          int idx = MethodsViewer.this.m_table.rowAtPoint(click);
          if (idx > -1)
          {
            // Adds the clicked row to the existing selection instead of replacing it, so a
            // right-click on a row keeps the multi-selection.
            MethodsViewer.this.m_table.getSelectionModel().addSelectionInterval(idx, idx);
            // The selection is read once when the menu is built, and the listeners below close
            // over this array.
            final MethodInfo[] mis = MethodsViewer.this.getSelectedMethodInfos();
            JPopupMenu ctxMenu = new JPopupMenu();
            // mis always has at least the clicked row, so the label is always plural.
            JMenuItem intercept = new JMenuItem("Intercept Method" + (mis.length > 0 ? "s" : ""), MethodsViewer.INTERCEPT_ICON);
            JMenuItem usages = new JMenuItem("Find Method Usages", MethodsViewer.CALLERS_ICON);
            JMenuItem callees = new JMenuItem("Show Method Callees", MethodsViewer.CALLEES_ICON);
            JMenu extensions = new JMenu("Extensions");
            JMenuItem include = new JMenuItem("Include", MethodsViewer.EXT_ICON);
            intercept.addActionListener(new ActionListener()
            {
              public void actionPerformed(ActionEvent e)
              {
                // Ctrl held: let the user pick several agents to intercept on
                if ((e.getModifiers() & 0x2) == 2)
                {
                  MethodsViewer.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  try
                  {
                    Set<IAgentInfo> infos = MultiAgentDialog.display(MethodsViewer.this);
                    // An empty set from the dialog means nothing was chosen, and the finally block
                    // still resets the cursor.
                    if (infos.isEmpty()) {
                      return;
                    }
                    for (IAgentInfo info : infos) {
                      // This catch is per agent: if one agent fails, the others are still tried.
                      // But a failure stops the rest of the methods for that agent. Here mi flags
                      // are not set, only the cache.
                      try
                      {
                        for (MethodInfo mi : mis)
                        {
                          AgentClient.getInstance().intercept(info, mi.getClassName(), mi.getMethod(), mi.getSignature(), 1);
                          Set<MethodInfo> interceptionCache = (Set)MethodsViewer.this.m_interceptionCache.get(info);
                          if (interceptionCache == null) {
                            MethodsViewer.this.m_interceptionCache.put(info, interceptionCache = new HashSet());
                          }
                          interceptionCache.add(mi);
                          MethodsViewer.this.m_mainConsole.getClassesConsole().onIntercept(info, mi);
                        }
                      }
                      catch (Exception e1)
                      {
                        MethodsViewer.this.m_mainConsole.onConsoleException(e1);
                      }
                    }
                  }
                  finally
                  {
                    MethodsViewer.this.setCursor(Cursor.getDefaultCursor());
                  }
                }
                else
                {
                  IAgentInfo info = MethodsViewer.this.m_mainConsole.getSelectedAgent();
                  MethodsViewer.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  try
                  {
                    // For the selected agent, the first failure stops the remaining methods and
                    // goes to the console.
                    for (MethodInfo mi : mis)
                    {
                      AgentClient.getInstance().intercept(info, mi.getClassName(), mi.getMethod(), mi.getSignature(), 1);
                      Set<MethodInfo> interceptionCache = (Set)MethodsViewer.this.m_interceptionCache.get(info);
                      if (interceptionCache == null) {
                        MethodsViewer.this.m_interceptionCache.put(info, interceptionCache = new HashSet());
                      }
                      interceptionCache.add(mi);
                      MethodsViewer.this.m_mainConsole.getClassesConsole().onIntercept(info, mi);
                    }
                  }
                  catch (Exception e1)
                  {
                    MethodsViewer.this.m_mainConsole.onConsoleException(e1);
                  }
                  finally
                  {
                    MethodsViewer.this.setCursor(Cursor.getDefaultCursor());
                  }
                }
              }
            });
            usages.addActionListener(new ActionListener()
            {
              public void actionPerformed(ActionEvent e)
              {
                final IAgentInfo info = MethodsViewer.this.m_mainConsole.getSelectedAgent();
                // Only the first selected method is used. This item is added to the menu only when
                // exactly one row is selected.
                final MethodInfo mi = mis[0];
                // The discovery call runs on its own thread so the UI does not freeze. The result
                // window is built back on the event thread with invokeLater.
                new Thread()
                {
                  public void run()
                  {
                    try
                    {
                      final Set<MethodInfo> usages = AgentClient.getInstance().getDiscoveryClient().findUsages(info, mi.getClassName(), mi.getMethod(), mi.getSignature());
                      
                      SwingUtilities.invokeLater(new Runnable()
                      {
                        public void run()
                        {
                          JInternalFrame usagesFrame = new JInternalFrame("Usages of " + mi.getClassName() + "." + mi.getMethod(), true, true, true, false);
                          // Close operation 2 is DISPOSE_ON_CLOSE.
                          usagesFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                          usagesFrame.getContentPane().setLayout(new BorderLayout());
                          JPanel rootPane = new JPanel(new BorderLayout());
                          // A nested viewer with showClasses=true, because the usages can come
                          // from many classes and so need the Class column.
                          MethodsViewer usagesViewer = new MethodsViewer(MethodsViewer.this.m_mainConsole, MethodsViewer.this.m_info, true);
                          for (MethodInfo mi1 : usages) {
                            usagesViewer.addMethodInfo(mi1);
                          }
                          // refresh must come after the rows are added, so resizeTable measures
                          // their content.
                          usagesViewer.refresh();
                          rootPane.add(usagesViewer, "Center");
                          usagesFrame.setContentPane(rootPane);
                          MethodsViewer.this.m_mainConsole.getManagementConsole(MethodsViewer.this.m_info).getDesktop().add(usagesFrame);
                          // The new frame copies this viewer's current size.
                          usagesFrame.setSize(MethodsViewer.this.getSize());
                          usagesFrame.setVisible(true);
                        }
                      });
                    }
                    catch (JMSInvocationException e1)
                    {
                      MethodsViewer.this.m_mainConsole.onConsoleException(e1);
                    }
                  }
                }
                .start();
              }
            });
            callees.addActionListener(new ActionListener()
            {
              public void actionPerformed(ActionEvent e)
              {
                final IAgentInfo info = MethodsViewer.this.m_mainConsole.getSelectedAgent();
                final MethodInfo mi = mis[0];
                new Thread()
                {
                  public void run()
                  {
                    try
                    {
                      final Set<MethodInfo> callees = AgentClient.getInstance().getDiscoveryClient().findCallees(info, mi.getClassName(), mi.getMethod(), mi.getSignature());
                      
                      SwingUtilities.invokeLater(new Runnable()
                      {
                        public void run()
                        {
                          // Same flow as Find Method Usages, but it lists the callees.
                          JInternalFrame usagesFrame = new JInternalFrame("Callees of " + mi.getClassName() + "." + mi.getMethod(), true, true, true, false);
                          usagesFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                          usagesFrame.getContentPane().setLayout(new BorderLayout());
                          JPanel rootPane = new JPanel(new BorderLayout());
                          MethodsViewer usagesViewer = new MethodsViewer(MethodsViewer.this.m_mainConsole, MethodsViewer.this.m_info, true);
                          for (MethodInfo mi1 : callees) {
                            usagesViewer.addMethodInfo(mi1);
                          }
                          usagesViewer.refresh();
                          rootPane.add(usagesViewer, "Center");
                          usagesFrame.setContentPane(rootPane);
                          MethodsViewer.this.m_mainConsole.getManagementConsole(MethodsViewer.this.m_info).getDesktop().add(usagesFrame);
                          usagesFrame.setSize(MethodsViewer.this.getSize());
                          usagesFrame.setVisible(true);
                        }
                      });
                    }
                    catch (JMSInvocationException e1)
                    {
                      MethodsViewer.this.m_mainConsole.onConsoleException(e1);
                    }
                  }
                }
                .start();
              }
            });
            include.addActionListener(new ActionListener()
            {
              public void actionPerformed(ActionEvent e)
              {
                MethodInfo mi = mis[0];
                // Builds starter extension code for this one method and opens it in a new code
                // console. The console is placed at the classes console's size and position.
                String code = ExtensionTemplates.getPF_AGENT_INCLUDE(mi.getClassName(), mi.getMethod(), mi.getSignature());
                CodeConsole.createNewExtension(MethodsViewer.this.m_mainConsole, MethodsViewer.this.m_info, MethodsViewer.this.m_mainConsole.getClassesConsole().getSize(), MethodsViewer.this.m_mainConsole.getClassesConsole().getLocation(), code);
              }
            });
            // Callees, usages and Include work on a single method, so they are shown only for one
            // selected row. The intercept item is built but never added to the menu.
            if (mis.length == 1)
            {
              ctxMenu.add(callees);
              ctxMenu.add(usages);
              extensions.add(include);
              ctxMenu.add(extensions);
            }
            ctxMenu.show(MethodsViewer.this.m_table, e.getX(), e.getY());
          }
        }
      }
    });
    addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        MethodsViewer.this.resizeTable();
      }
    });
    setBackground(Color.white);
    setLayout(new BorderLayout());
    JScrollPane jsp = new JScrollPane(this.m_table);
    jsp.getViewport().setBackground(Color.white);
    jsp.setBorder(null);
    add(jsp, "Center");
  }
  
  /**
   * Replaces the rows with the class's members as reported by the agent. On a discovery failure
   * the table is left empty and the error goes to the console. The result mixes one ClassInfo with
   * MethodInfos, and any other element type is skipped.
   */
  public void reload(String className)
  {
    // Cleared before the remote call, so a failed reload shows an empty table instead of stale
    // rows.
    clear();
    Set classAndMethods;
    try
    {
      classAndMethods = this.m_client.getDiscoveryClient().getClassInfo(this.m_info, className);
    }
    catch (JMSInvocationException e1)
    {
      this.m_mainConsole.onConsoleException(e1);
      return;
    }
    for (Object info : classAndMethods) {
      if ((info instanceof ClassInfo)) {
        // If more than one ClassInfo arrives, the last one wins. If the list holds none, the
        // previous m_classInfo is kept.
        this.m_classInfo = ((ClassInfo)info);
      } else if ((info instanceof MethodInfo)) {
        MethodInfo mi = (MethodInfo)info;
        addMethodInfo(mi);
      }
    }
    refresh();
  }
  
  public ClassInfo getClassInfo()
  {
    return this.m_classInfo;
  }
  
  public void clear()
  {
    this.m_methodInfos.clear();
    // Tells the table and its row sorter that the shared list was emptied outside the model.
    ((AbstractTableModel)this.m_table.getModel()).fireTableDataChanged();
    this.m_table.invalidate();
    this.m_table.repaint();
  }
  
  public void refresh()
  {
    ((AbstractTableModel)this.m_table.getModel()).fireTableDataChanged();
    resizeTable();
    this.m_table.invalidate();
    this.m_table.repaint();
  }
  
  /**
   * Only adds to the backing list. Call refresh afterwards so widths and painting catch up.
   */
  public void addMethodInfo(MethodInfo info)
  {
    this.m_methodInfos.add(info);
  }
  
  /**
   * Returns the selected rows in view order, so the indices follow the sort. getValueAt on the
   * JTable maps view rows to model rows. Returns an empty array if nothing is selected.
   */
  public MethodInfo[] getSelectedMethodInfos()
  {
    int[] idxs = this.m_table.getSelectedRows();
    MethodInfo[] mis = new MethodInfo[idxs.length];
    for (int i = 0; i < idxs.length; i++) {
      mis[i] = ((MethodInfo)this.m_table.getValueAt(idxs[i], 0));
    }
    return mis;
  }
  
  /**
   * Selects the row that equals mi. If there is none, it falls back to the last row with the same
   * class and method name, such as another overload. If neither matches, the selection is left
   * unchanged.
   */
  public void setSelectedMethodInfo(MethodInfo mi)
  {
    int bestIdx = -1;
    for (int i = 0; i < this.m_table.getRowCount(); i++)
    {
      MethodInfo ci = (MethodInfo)this.m_table.getValueAt(i, 0);
      if (mi.equals(ci))
      {
        this.m_table.getSelectionModel().setSelectionInterval(i, i);
        this.m_table.scrollRectToVisible(this.m_table.getCellRect(i, 0, true));
        return;
      }
      if ((mi.getClassName().equals(ci.getClassName())) && (mi.getMethod().equals(ci.getMethod())))
      {
        bestIdx = i;
      }
    }
    if (bestIdx != -1)
    {
      this.m_table.getSelectionModel().setSelectionInterval(bestIdx, bestIdx);
      this.m_table.scrollRectToVisible(this.m_table.getCellRect(bestIdx, 0, true));
    }
  }
  
  /**
   * Never returns null. For an unknown agent it returns a new empty set, and changes to that set
   * are not stored.
   */
  public Set<MethodInfo> getInterceptionCache(IAgentInfo info)
  {
    Set<MethodInfo> ic = (Set)this.m_interceptionCache.get(info);
    return ic != null ? ic : new HashSet();
  }
  
  private void resizeTable()
  {
    // Free width is split evenly across the text columns, 3, or 4 with classes, after reserving
    // 110 px for the icon columns. For example, 710 px wide with classes gives (710-110)/4 = 150
    // px minimum per column. A very narrow panel can make this negative, and then content width
    // decides.
    int globalMinWidth = (getWidth() - 110) / (this.m_showClasses ? 4 : 3);
    for (int column = 0; column < this.m_table.getColumnCount(); column++)
    {
      TableColumn tableColumn = this.m_table.getColumnModel().getColumn(column);
      int preferredWidth = globalMinWidth;
      int maxWidth = tableColumn.getMaxWidth();
      // Each column grows to its widest rendered cell plus spacing. The scan stops early once the
      // column's max width is reached.
      for (int row = 0; row < this.m_table.getRowCount(); row++)
      {
        TableCellRenderer cellRenderer = this.m_table.getCellRenderer(row, column);
        Component c = this.m_table.prepareRenderer(cellRenderer, row, column);
        int width = c.getPreferredSize().width + this.m_table.getIntercellSpacing().width;
        preferredWidth = Math.max(preferredWidth, width);
        if (preferredWidth >= maxWidth)
        {
          preferredWidth = maxWidth;
          break;
        }
      }
      tableColumn.setPreferredWidth(preferredWidth);
    }
  }
  
  private class MethodsTableModel
    extends AbstractTableModel
  {
    private String[] m_columnNames = MethodsViewer.this.m_showClasses ? new String[] { "PF", "VS", "Type", "", "Return Type", "Class", "Method", "Signature" } : new String[] { "PF", "VS", "Type", "", "Return Type", "Method", "Signature" };
    /**
     * This empty list is replaced at once by the shared list passed to the constructor.
     */
    private List m_methods = new ArrayList();
    
    public MethodsTableModel(List methods)
    {
      this.m_methods = methods;
    }
    
    public int getColumnCount()
    {
      return this.m_columnNames.length;
    }
    
    public int getRowCount()
    {
      return this.m_methods.size();
    }
    
    public String getColumnName(int col)
    {
      return this.m_columnNames[col];
    }
    
    public Object getValueAt(int row, int col)
    {
      // Returns null for a row out of range, and callers that cast and use the value must check
      // for it.
      if ((this.m_methods.isEmpty()) || (row < 0) || (row >= this.m_methods.size())) {
        return null;
      }
      // The same object is returned for every column of a row.
      return this.m_methods.get(row);
    }
  }
  
  private class MethodsTableHeaderRenderer
    extends DefaultTableCellRenderer
  {
    private Font m_bold = new Font(AgentConsole.getInstance().getFont().getName(), Font.BOLD, 10);
    
    private MethodsTableHeaderRenderer() {}
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The bold, white, borderless header is used only when running as an applet. Otherwise the
      // default header look is kept.
      if (AgentConsole.isApplet())
      {
        setBackground(Color.white);
        setBorder(null);
        setFont(this.m_bold);
      }
      return this;
    }
  }
  
  private class MethodsTableRenderer
    extends DefaultTableCellRenderer
  {
    private MethodsTableRenderer() {}
    
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // Reset on every call because the renderer component is reused. Otherwise blue text from a
      // link cell would carry over.
      setForeground(isSelected ? Color.WHITE : Color.BLACK);
      MethodInfo mi = (MethodInfo)value;
      if (mi != null)
      {
        // Icon, text and tooltip are cleared first for the same reuse reason, so each column sets
        // only what it shows.
        setIcon(null);
        setText(null);
        setToolTipText(null);
        if (column == 0)
        {
          setIcon(mi.isIntercepted() ? MethodsViewer.INTERCEPTED_ICON : MethodsViewer.NOT_INTERCEPTED_ICON);
        }
        else if (column == 1)
        {
          setIcon(mi.isVirtualized() ? MethodsViewer.VIRTUALIZED_ICON : MethodsViewer.NOT_INTERCEPTED_ICON);
        }
        else if (column == 2)
        {
          setToolTipText(Modifier.toString(mi.getModifiers()));
          if (Modifier.isStatic(mi.getModifiers())) {
            setIcon(MethodsViewer.STATIC_ICON);
          } else {
            setIcon(Modifier.isAbstract(mi.getModifiers()) ? MethodsViewer.ABSTRACT_METHOD_ICON : 
              MethodsViewer.METHOD_ICON);
          }
        }
        else if (column == 3)
        {
          setToolTipText(Modifier.toString(mi.getModifiers()));
          if (Modifier.isPublic(mi.getModifiers())) {
            setIcon(MethodsViewer.PUBLIC_ICON);
          } else if (Modifier.isPrivate(mi.getModifiers())) {
            setIcon(MethodsViewer.PRIVATE_ICON);
          } else if (Modifier.isProtected(mi.getModifiers())) {
            setIcon(MethodsViewer.PROTECTED_ICON);
          } else {
            // Package-private methods (no access modifier) also get the protected icon.
            setIcon(MethodsViewer.PROTECTED_ICON);
          }
        }
        else if (column == 4)
        {
          String[] formatted = SignatureUtils.vmToJava(mi.getSignature());
          setText(formatted[1]);
          setIcon(null);
          if (formatted[1].indexOf('.') != -1) {
            // Blue marks a qualified, clickable type. It must agree with the hand-cursor test in
            // mouseMoved.
            setForeground(isSelected ? Color.WHITE : Color.BLUE);
          }
        }
        else if (column == 5)
        {
          setText(MethodsViewer.this.m_showClasses ? mi.getClassName() : mi.getMethod());
          setIcon(null);
        }
        else if (column == 6)
        {
          if (MethodsViewer.this.m_showClasses) {
            setText(mi.getMethod());
          } else {
            String[] formatted2 = SignatureUtils.vmToJava(mi.getSignature());
            setText("(" + formatted2[0] + ")");
            if (formatted2[0].indexOf('.') != -1) {
              setForeground(isSelected ? Color.WHITE : Color.BLUE);
            }
          }
          setIcon(null);
        }
        else if (column == 7)
        {
          String[] formatted2 = SignatureUtils.vmToJava(mi.getSignature());
          setText("(" + formatted2[0] + ")");
          setIcon(null);
          if (formatted2[0].indexOf('.') != -1) {
            setForeground(isSelected ? Color.WHITE : Color.BLUE);
          }
        }
      }
      return this;
    }
  }
  
  private class MethodsRowSorter
    extends TableRowSorter<TableModel>
  {
    public MethodsRowSorter(TableModel m)
    {
      super(m);
    }
    
    /**
     * Returning false keeps the raw MethodInfo for the comparators below instead of comparing
     * toString text.
     */
    protected boolean useToString(int column)
    {
      return false;
    }
    
    public Comparator<MethodInfo> getComparator(final int column)
    {
      return new Comparator<MethodInfo>()
      {
        public int compare(MethodInfo mi1, MethodInfo mi2)
        {
          switch (column)
          {
          case 0: 
            // Maps the flag to +1 or -1, so the result is -2, 0 or 2, and unflagged rows sort
            // first when ascending.
            return (mi1.isIntercepted() ? 1 : -1) - (mi2.isIntercepted() ? 1 : -1);
          case 1: 
            return (mi1.isVirtualized() ? 1 : -1) - (mi2.isVirtualized() ? 1 : -1);
          case 2: 
            String m1 = Modifier.toString(mi1.getModifiers());
            String m2 = Modifier.toString(mi2.getModifiers());
            // Columns 2 and 3 both sort by the full modifier text, such as "public static",
            // alphabetically.
            return m1.compareTo(m2);
          case 3: 
            String m3 = Modifier.toString(mi1.getModifiers());
            String m4 = Modifier.toString(mi2.getModifiers());
            return m3.compareTo(m4);
          case 4: 
            String[] rf1 = SignatureUtils.vmToJava(mi1.getSignature());
            String[] rf2 = SignatureUtils.vmToJava(mi2.getSignature());
            return rf1[1].compareTo(rf2[1]);
          case 5: 
            String me1 = MethodsViewer.this.m_showClasses ? mi1.getClassName() : mi1.getMethod();
            String me2 = MethodsViewer.this.m_showClasses ? mi2.getClassName() : mi2.getMethod();
            return me1.compareTo(me2);
          case 6: 
            // With classes, column 6 is the method name. The pad with "" only gives both branches
            // the same array shape.
            String[] af1 = MethodsViewer.this.m_showClasses ? new String[] { mi1.getMethod(), "" } : SignatureUtils.vmToJava(mi1.getSignature());
            String[] af2 = MethodsViewer.this.m_showClasses ? new String[] { mi2.getMethod(), "" } : SignatureUtils.vmToJava(mi2.getSignature());
            return af1[0].compareTo(af2[0]);
          case 7: 
            String[] af1d = SignatureUtils.vmToJava(mi1.getSignature());
            String[] af2d = SignatureUtils.vmToJava(mi2.getSignature());
            return af1d[0].compareTo(af2d[0]);
          }
          return 0;
        }
      };
    }
  }
}
