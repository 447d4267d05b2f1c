/*
 * Shows a list of MethodInfo entries in a table, one row per method, where every cell of a row
 * holds the same MethodInfo and the renderer and row sorter work out each column's text from it.
 * With showClasses the table has five columns, including Class; without it, four. Left-clicking a
 * dotted return or parameter type switches the main console to its classes console and selects
 * that package node. Right-clicking offers to intercept the selected methods, and for a single row
 * offers usages or callees, which are fetched on a background thread and shown in a nested
 * MethodsViewer. Callers must call addMethodInfo and then refresh before new rows appear.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.SignatureUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class MethodsViewer extends JComponent {
    /**
     * The first three icons mark access level in column 0; the last three decorate the context
     * menu items.
     */
    private static final Icon PUBLIC_ICON =
            AgentConsole.getIcon("public.png");
    private static final Icon PROTECTED_ICON =
            AgentConsole.getIcon("protected.png");
    private static final Icon PRIVATE_ICON =
            AgentConsole.getIcon("private.png");
    private static final Icon INTERCEPT_ICON =
            AgentConsole.getIcon("RulesAdditional_24.png");
    private static final Icon INSPECT_ICON =
            AgentConsole.getIcon("inspect.png");
    private static final Icon EXPANDED_ICON =
            AgentConsole.getIcon("expanded.png");

    private JTable m_table = new JTable();
    /**
     * When true, a Class column is inserted at index 2, shifting Method to 3 and Signature to 4;
     * the mouse handlers, the renderer and the sorter all branch on this flag to find the right
     * column.
     */
    private boolean m_showClasses;
    /**
     * This list is handed by reference to the table model, so adding to it changes the model
     * directly but fires no event; refresh must follow.
     */
    private List m_methodInfos = new ArrayList();
    /**
     * Collects each MethodInfo whose intercept call returned without throwing; clear does not
     * empty it.
     */
    private Set m_interceptionCache = new HashSet();

    private AgentConsole m_mainConsole;

    public MethodsViewer(AgentConsole mainConsole, boolean showClasses) {
        m_mainConsole = mainConsole;
        m_showClasses = showClasses;

        setLayout(new BorderLayout());

        m_table.setModel(new MethodsTableModel(m_methodInfos));
        // The model never overrides getColumnClass, so every column reports Object and this one
        // renderer draws all cells.
        m_table.setDefaultRenderer(Object.class, new MethodsTableRenderer());
        m_table.getColumnModel().getColumn(0).setPreferredWidth(50);
        m_table.getColumnModel().getColumn(0).setWidth(50);
        m_table.setRowHeight(22);

        // Shows a hand cursor only over cells the click handler below treats as links, using the
        // same column and dot tests.
        m_table.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                final Point loc = new Point(e.getX(), e.getY());
                final int row = m_table.rowAtPoint(loc);
                final int col = m_table.columnAtPoint(loc);
                // When the pointer is below the last row, rowAtPoint returns -1, so no row is
                // looked up and the default cursor is shown.
                final MethodInfo mi = row < 0 ? null : (MethodInfo)m_table.getValueAt(row, col);
                if(mi == null) { m_table.setCursor(Cursor.getDefaultCursor()); return; }
                // Index 1 holds the return type text and index 0 the parameter list, which the
                // click handler splits on ", ".
                final String[] formatted = SignatureUtils.vmToJava(mi.getSignature());

                // A dot marks a qualified class name, so "java.lang.String" becomes a link while
                // "int" or "void" does not; the parameter column is 3 or 4 depending on
                // m_showClasses.
                if((col == 1 && formatted[1].indexOf('.') != -1) ||
                   (!m_showClasses && col == 3 && formatted[0].indexOf('.') != -1) ||
                   (m_showClasses && col == 4 && formatted[0].indexOf('.') != -1)) m_table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                else m_table.setCursor(Cursor.getDefaultCursor());
            }
        });
        m_table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if(e.getButton() == MouseEvent.BUTTON1) {
                    final Point loc = new Point(e.getX(), e.getY());
                    final int row = m_table.rowAtPoint(loc);
                    final int col = m_table.columnAtPoint(loc);
                    final MethodInfo mi = row < 0 ? null : (MethodInfo)m_table.getValueAt(row, col);
                    if(mi == null) return;
                    final String[] formatted = SignatureUtils.vmToJava(mi.getSignature());

                    // One trailing "[]" is stripped before lookup, so "java.lang.String[]" selects
                    // "java.lang.String"; only one pair is removed, so "int[][]"-style
                    // multi-dimensional names keep a "[]".
                    if(col == 1 && formatted[1].indexOf('.') != -1) {
                        String arg = formatted[1];
                        if(arg.endsWith("[]")) arg = arg.substring(0, arg.length() - 2);
                        m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
                        m_mainConsole.getClassesConsole().selectPackageNode(arg);
                    }// end of if ()
                    // Whichever part of the parameter cell is clicked, only the first dotted
                    // parameter is followed: for "int, java.util.List, java.lang.String" the loop
                    // skips "int", opens java.util.List and breaks.
                    if((!m_showClasses && col == 3 && formatted[0].indexOf('.') != -1) ||
                       (m_showClasses && col == 4 && formatted[0].indexOf('.') != -1)) {
                        String[] args = formatted[0].split(", ");
                        for(int i = 0; i < args.length; i++) {
                            if(args[i].indexOf('.') == -1) continue;
                            String arg = args[i];
                            if(arg.endsWith("[]")) arg = arg.substring(0, arg.length() - 2);
                            m_mainConsole.selectConsole(m_mainConsole.getClassesConsole());
                            m_mainConsole.getClassesConsole().selectPackageNode(arg);
                            break;
                        }// end of for ()
                    }// end of if ()
                }// end of if ()

                // Right-click adds the row under the pointer to the current selection instead of
                // replacing it, so the menu acts on every selected row.
                if(e.getButton() == MouseEvent.BUTTON3) {
                    final Point click = new Point(e.getX(), e.getY());
                    final int idx = m_table.rowAtPoint(click);
                    if(idx < 0) return;
                    m_table.getSelectionModel().addSelectionInterval(idx, idx);

                    // The selection is captured once here; the menu actions below use this
                    // snapshot even if the selection changes while the menu is open.
                    final MethodInfo[] mis = getSelectedMethodInfos();
                    final JPopupMenu ctxMenu = new JPopupMenu();

                    JMenuItem intercept = new JMenuItem("Intercept Method" + (mis.length > 1 ? "s" : ""), INTERCEPT_ICON);
                    JMenuItem usages = new JMenuItem("Find Method Usages", INSPECT_ICON);
                    JMenuItem callees = new JMenuItem("Show Method Callees", EXPANDED_ICON);

                    intercept.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // With Ctrl held, the methods are intercepted on every agent returned
                            // by MultiAgentDialog; otherwise only on the console's selected agent.
                            if((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                                // Intercept calls run on the event thread, so the wait cursor
                                // stays until every call has returned.
                                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                try {
                                    Set infos = MultiAgentDialog.display(MethodsViewer.this);
                                    for(Iterator i = infos.iterator(); i.hasNext(); ) {
                                        IAgentInfo info = (IAgentInfo)i.next();
                                        // The try sits inside the agent loop: a failure stops the
                                        // remaining methods for that agent only, and the next
                                        // agent is still tried.
                                        try {
                                            for(int j = 0; j < mis.length; j++) {
                                                AgentClient.getInstance().intercept(info, mis[j].getClassName(), mis[j].getMethod(), mis[j].getSignature(), 1);
                                                m_interceptionCache.add(mis[j]);
                                            }// end of for ()
                                        }// end of try
                                        catch(Exception e1) {
                                            e1.printStackTrace();
                                        }// end of catch
                                    }// end of for ()
                                } finally {
                                    setCursor(Cursor.getDefaultCursor());
                                }// end of finally
                            }// end of if ()
                            else {
                                // Here one try covers the whole loop, so the first failing method
                                // stops the rest, while the ones already done stay in the cache.
                                IAgentInfo info = m_mainConsole.getSelectedAgent();
                                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                try {
                                    for(int i = 0; i < mis.length; i++) {
                                        AgentClient.getInstance().intercept(info, mis[i].getClassName(), mis[i].getMethod(), mis[i].getSignature(), 1);
                                        m_interceptionCache.add(mis[i]);
                                    }// end of for ()
                                }// end of try
                                catch(Exception e1) {
                                    e1.printStackTrace();
                                }// end of catch
                                finally {
                                    setCursor(Cursor.getDefaultCursor());
                                }// end of finally
                            }// end of else
                        }// end of actionPerformed()
                    });
                    usages.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            final IAgentInfo info = m_mainConsole.getSelectedAgent();
                            // Only the first snapshot entry is used; this item is added to the
                            // menu only when exactly one row is selected.
                            final MethodInfo mi = mis[0];

                            (new Thread() {
                                public void run() {
                                    try {
                                        final Set usages = AgentClient.getInstance().getDiscoveryClient().findUsages(info, mi.getClassName(), mi.getMethod(), mi.getSignature());
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                final JInternalFrame usagesFrame = new JInternalFrame("Usages of " + mi.getClassName() + "." + mi.getMethod(),
                                                                                                      true,
                                                                                                      true,
                                                                                                      true,
                                                                                                      false);
                                                usagesFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
                                                usagesFrame.getContentPane().setLayout(new BorderLayout());
                                                JPanel rootPane = new JPanel(new BorderLayout());
                                                // The nested viewer is built with showClasses true
                                                // so its rows show which class each usage belongs
                                                // to.
                                                MethodsViewer usagesViewer = new MethodsViewer(m_mainConsole, true);
                                                for(Iterator i = usages.iterator(); i.hasNext(); ) {
                                                    MethodInfo mi = (MethodInfo)i.next();
                                                    usagesViewer.addMethodInfo(mi);
                                                }// end of for ()
                                                // addMethodInfo fires no model event, so without
                                                // this refresh the nested table would show no rows.
                                                usagesViewer.refresh();
                                                rootPane.add(usagesViewer, BorderLayout.CENTER);

                                                usagesFrame.setContentPane(rootPane);

                                                m_mainConsole.getManagementConsole().add(usagesFrame);
                                                // getSize is taken from this outer viewer, so the
                                                // new frame opens at the size of the table it came
                                                // from.
                                                usagesFrame.setSize(getSize());
                                                usagesFrame.setVisible(true);
                                            }// end of run()
                                        });
                                    }// end of try
                                    catch(JMSInvocationException e1) {
                                        e1.printStackTrace();
                                    }// end of catch
                                }// end of run()
                            }).start();
                        }// end of actionPerformed()
                    });
                    // Works the same way as the usages action, but calls findCallees and titles
                    // the frame "Callees of".
                    callees.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            final IAgentInfo info = m_mainConsole.getSelectedAgent();
                            final MethodInfo mi = mis[0];

                            (new Thread() {
                                public void run() {
                                    try {
                                        final Set callees = AgentClient.getInstance().getDiscoveryClient().findCallees(info, mi.getClassName(), mi.getMethod(), mi.getSignature());
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                final JInternalFrame usagesFrame = new JInternalFrame("Callees of " + mi.getClassName() + "." + mi.getMethod(),
                                                                                                      true,
                                                                                                      true,
                                                                                                      true,
                                                                                                      false);
                                                usagesFrame.setDefaultCloseOperation(JInternalFrame.DISPOSE_ON_CLOSE);
                                                usagesFrame.getContentPane().setLayout(new BorderLayout());
                                                JPanel rootPane = new JPanel(new BorderLayout());
                                                MethodsViewer usagesViewer = new MethodsViewer(m_mainConsole, true);
                                                for(Iterator i = callees.iterator(); i.hasNext(); ) {
                                                    MethodInfo mi = (MethodInfo)i.next();
                                                    usagesViewer.addMethodInfo(mi);
                                                }// end of for ()
                                                usagesViewer.refresh();
                                                rootPane.add(usagesViewer, BorderLayout.CENTER);

                                                usagesFrame.setContentPane(rootPane);

                                                m_mainConsole.getManagementConsole().add(usagesFrame);
                                                usagesFrame.setSize(getSize());
                                                usagesFrame.setVisible(true);
                                            }// end of run()
                                        });
                                    }// end of try
                                    catch(JMSInvocationException e1) {
                                        e1.printStackTrace();
                                    }// end of catch
                                }// end of run()
                            }).start();
                        }// end of actionPerformed()
                    });

                    ctxMenu.add(intercept);
                    // Usages and callees act on a single method, so they are offered only when the
                    // snapshot holds one entry.
                    if(mis.length == 1) {
                        ctxMenu.add(usages);
                        ctxMenu.add(callees);
                    }// end of if ()
                    ctxMenu.show(m_table, e.getX(), e.getY());
                }// end of if ()
            }
        });

        JScrollPane sp = new JScrollPane(m_table);
        sp.getViewport().setBackground(Color.WHITE);
        add(sp, BorderLayout.CENTER);

        // setRowSorter is looked up reflectively; if it is unavailable the table stays unsorted
        try {
            Method setRowSorter = JTable.class.getMethod("setRowSorter", new Class[] { RowSorter.class });
            // The sorter wraps the current model, so its comparators receive the raw MethodInfo
            // objects from the shared list.
            setRowSorter.invoke(m_table, new Object[] { new MethodsRowSorter(m_table.getModel()) });
        }// end of try
        catch(Throwable e) {
        }// end of catch
    }

    /**
     * Empties the displayed list but leaves the interception cache untouched.
     */
    public void clear() {
        m_methodInfos.clear();
        // Tells the table and its row sorter that the shared list was emptied outside the model.
        refresh();
    }

    /**
     * fireTableDataChanged makes the table and its sorter re-read the row count from the shared
     * list; the repaint redraws cells whose values changed in place.
     */
    public void refresh() {
        ((AbstractTableModel)m_table.getModel()).fireTableDataChanged();
        m_table.invalidate();
        m_table.repaint();
    }

    /**
     * No event is fired and duplicates are kept; call refresh after the last add so the rows
     * appear.
     */
    public void addMethodInfo(MethodInfo info) {
        m_methodInfos.add(info);
    }

    /**
     * getSelectedRows gives view indexes, and JTable.getValueAt maps them through the sorter to
     * model rows, so the result follows the displayed order. Column 0 is arbitrary because every
     * cell of a row holds the same MethodInfo. With nothing selected, an empty array is returned.
     */
    public MethodInfo[] getSelectedMethodInfos() {
        int[] idxs = m_table.getSelectedRows();
        MethodInfo[] mis = new MethodInfo[idxs.length];
        for(int i = 0; i < idxs.length; i++) mis[i] = (MethodInfo)m_table.getValueAt(idxs[i], 0);
        return mis;
    }

    /**
     * Scans the rows in view order and selects the first one whose MethodInfo equals mi, replacing
     * any selection and scrolling it into view; nothing changes if none match. mi must not be
     * null, since equals is called on it.
     */
    public void setSelectedMethodInfo(MethodInfo mi) {
        for(int i = 0; i < m_table.getRowCount(); i++) {
            MethodInfo ci = (MethodInfo)m_table.getValueAt(i, 0);
            if(mi.equals(ci)) {
                m_table.getSelectionModel().setSelectionInterval(i, i);
                m_table.scrollRectToVisible(m_table.getCellRect(i, 0, true));
                break;
            }// end of if ()
        }// end of for ()
    }

    /**
     * Returns the live set, so later intercepts show up in it and changes by callers affect this
     * viewer.
     */
    public Set getInterceptionCache() {
        return m_interceptionCache;
    }

    /**
     * Every column of a row returns the same MethodInfo; the renderer and sorter pick the part to
     * show or compare.
     */
    private class MethodsTableModel extends AbstractTableModel {
        /**
         * The column set is fixed when the model is created, from m_showClasses, which the
         * constructor assigns before building the model.
         */
        private String[] m_columnNames = m_showClasses ?
                                         (new String[] { "Modifiers", "Return Type", "Class", "Method", "Signature" }) :
                                         (new String[] { "Modifiers", "Return Type", "Method", "Signature" });

        /**
         * The empty list is replaced in the constructor by the viewer's shared list.
         */
        private List m_methods = new ArrayList();

        public MethodsTableModel(List methods) {
            m_methods = methods;
        }

        public int getColumnCount() {
            return m_columnNames.length;
        }

        public int getRowCount() {
            return m_methods.size();
        }

        public String getColumnName(int col) {
            return m_columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            // Rows outside the list give null, which the mouse handlers treat as "no entry" and
            // ignore.
            if(m_methods.isEmpty() || row < 0 || row >= m_methods.size()) return null;
            return m_methods.get(row);
        }
    }

    private class MethodsTableRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The renderer component is reused for every cell, so the colour is reset on each call
            // before link cells are turned blue.
            setForeground(isSelected ? Color.WHITE : Color.BLACK);

            MethodInfo mi = (MethodInfo)value;

            if(column == 0) {
                setText(Modifier.toString(mi.getModifiers()));
                // Members with none of the three access flags also get PROTECTED_ICON; for
                // example, modifiers 0 renders empty text with that icon.
                if(Modifier.isPublic(mi.getModifiers())) setIcon(PUBLIC_ICON);
                else if(Modifier.isPrivate(mi.getModifiers())) setIcon(PRIVATE_ICON);
                else if(Modifier.isProtected(mi.getModifiers())) setIcon(PROTECTED_ICON);
                else setIcon(PROTECTED_ICON);
            }// end of if ()
            else if(column == 1) {
                String[] formatted = SignatureUtils.vmToJava(mi.getSignature());
                setText(formatted[1]);
                setIcon(null);
                if(formatted[1].indexOf('.') != -1) setForeground(isSelected ? Color.WHITE : Color.BLUE);
            }// end of if ()
            else if(column == 2) {
                // Column 2 is Class with m_showClasses, otherwise Method.
                setText(m_showClasses ? mi.getClassName() : mi.getMethod());
                setIcon(null);
            }// end of if ()
            else if(column == 3) {
                // With m_showClasses, column 3 shows the method name; otherwise it is the
                // parameter column and gets the link colour rule.
                if(m_showClasses) {
                    setText(mi.getMethod());
                }// end of if ()
                else {
                    String[] formatted = SignatureUtils.vmToJava(mi.getSignature());
                    setText("(" + formatted[0] + ")");
                    if(formatted[0].indexOf('.') != -1) setForeground(isSelected ? Color.WHITE : Color.BLUE);
                }// end of else
                setIcon(null);
            }// end of if ()
            else if(column == 4) {
                // Column 4 exists only with m_showClasses, where it is the parameter column.
                String[] formatted = SignatureUtils.vmToJava(mi.getSignature());
                setText("(" + formatted[0] + ")");
                setIcon(null);
                if(formatted[0].indexOf('.') != -1) setForeground(isSelected ? Color.WHITE : Color.BLUE);
            }// end of if ()
            return this;
        }
    }

    /**
     * Sorts rows by the text each column renders, worked out from the MethodInfo rather than from
     * cell strings.
     */
    private class MethodsRowSorter extends TableRowSorter {
        public MethodsRowSorter(TableModel m) {
            super(m);
        }

        /**
         * Returning false makes the sorter pass the raw MethodInfo objects to the comparator
         * instead of their toString text.
         */
        protected boolean useToString(int column) {
            return false;
        }

        /**
         * A new comparator is built for each column, branching on the column index and on
         * m_showClasses the same way the renderer does.
         */
        public Comparator getComparator(final int column) {
            return new Comparator() {
                public int compare(Object o1, Object o2) {
                    final MethodInfo mi1 = (MethodInfo)o1;
                    final MethodInfo mi2 = (MethodInfo)o2;

                    switch(column) {
                        case 0: {
                            final String m1 = Modifier.toString(mi1.getModifiers());
                            final String m2 = Modifier.toString(mi2.getModifiers());
                            // Modifier text sorts as plain strings: "private static" comes before
                            // "public" because 'r' precedes 'u', and "public" comes before "public
                            // static" as a shorter prefix.
                            return m1.compareTo(m2);
                        }
                        case 1: {
                            String[] rf1 = SignatureUtils.vmToJava(mi1.getSignature());
                            String[] rf2 = SignatureUtils.vmToJava(mi2.getSignature());
                            return rf1[1].compareTo(rf2[1]);
                        }
                        case 2: {
                            String me1 = m_showClasses ? mi1.getClassName() : mi1.getMethod();
                            String me2 = m_showClasses ? mi2.getClassName() : mi2.getMethod();
                            return me1.compareTo(me2);
                        }
                        case 3: {
                            // With m_showClasses the method name is put in index 0 so both
                            // branches compare element 0; the empty second element is never read.
                            String[] af1 = m_showClasses ? (new String[] { mi1.getMethod(), "" }) :
                                                           SignatureUtils.vmToJava(mi1.getSignature());
                            String[] af2 = m_showClasses ? (new String[] { mi2.getMethod(), "" }) :
                                                           SignatureUtils.vmToJava(mi2.getSignature());
                            return af1[0].compareTo(af2[0]);
                        }
                        case 4: {
                            String[] af1 = SignatureUtils.vmToJava(mi1.getSignature());
                            String[] af2 = SignatureUtils.vmToJava(mi2.getSignature());
                            return af1[0].compareTo(af2[0]);
                        }
                        // Any other column index makes all rows compare equal, leaving their order
                        // unchanged.
                        default: {
                            return 0;
                        }
                    }// end of switch
                }// end of compare()
            };
        }// end of getComparator()
    }
}// end of MethodsViewer
