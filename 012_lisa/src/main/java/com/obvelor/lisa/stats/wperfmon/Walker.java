/*
 * Presents a dialog for choosing Windows performance counters on one machine. A combo box of
 * categories drives a counter tree loaded through WPerfmon and cached per machine and category.
 * Selecting a tree node shows that counter's description, and a double-click or the add button
 * copies the selected paths into a list shown in a table. doDialog builds the dialog, waits until
 * it closes, and returns that list only when OK was confirmed. The list is shared by reference
 * with the table model, so the model is refreshed after each change.
 */
package com.obvelor.lisa.stats.wperfmon;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTree;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.obvelor.util.win32.wperfmon.CounterInfo;
import com.obvelor.util.win32.wperfmon.CounterTreeModel;
import com.obvelor.util.win32.wperfmon.WPerfmon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * The data structure walker for counters
 */

public class Walker extends JPanel {
    /**
     * Forms the first half of the model cache key, so trees loaded for different machines never
     * mix.
     */
    private String machineName; // the machine to query

    /**
     * Keys of the setup panel's category map, in that map's iteration order; they fill the combo
     * box.
     */
    private String[] categories;

    private JComboBox categoryCB;

    private JTree tree;

    /**
     * Null until a first model loads; addCounter and handleSelect return early while it is null.
     */
    private CounterTreeModel treeModel; // the 'current' tree model

    private JTextPane descPane;

    /**
     * Table model built over the same selected list, so it has to be refreshed after the list
     * changes.
     */
    private CounterInfoTM model;

    private BrandedTable selectTable;

    /**
     * Call up the dialog
     * 
     * @param owner the parent to use
     * @param sp the setup panel
     * @return the list of CounterInfo objects that were chosen, or null if
     *         the dialog was cancelled
     */
    public static List doDialog(Component owner, SetupPanel sp) {
        final JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setTitle("Windows Perfmon Metrics");
        final Walker w = new Walker(sp);
        OkCancelPanel okc = new OkCancelPanel();
        JPanel p = new JPanel(new BorderLayout(0, 0));
        p.add(w, "Center");
        p.add(okc, "South");
        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
        dlg.setContentPane(p);

        // The holder lets the listeners report the outcome, since captured locals must be final.
        // It starts as FALSE, so closing the dialog any other way counts as a cancel.
        final ObjectHolder oh = new ObjectHolder();
        oh.setO(Boolean.FALSE);

        okc.getOk().addActionListener(new ActionListener() { // ok
                public void actionPerformed(ActionEvent event) {
                    List l = w.getSelected();
                    // An empty selection asks for confirmation first; answering no returns without
                    // disposing, so the dialog stays open.
                    if (l.size() == 0) {
                        if (!LisaGuiPanel.askYesNo(dlg, "Windows Perfmon Metrics", "You selected no attributes.  Do you want to continue anyway?")) {
                            return;
                        }
                    }
                    oh.setO(Boolean.TRUE);
                    dlg.dispose();
                }
            });

        okc.getCancel().addActionListener(new ActionListener() { // cancel
                public void actionPerformed(ActionEvent event) {
                    oh.setO(Boolean.FALSE);
                    dlg.dispose();
                }
            });

        dlg.setSize(640, 480);

        // wait for the user to do something
        SwingMisc.showDialogBox(dlg, true);

        // The holder is read right after the show call, so this relies on that call returning only
        // once the dialog has been disposed.
        Boolean ok = (Boolean) oh.getO();
        if (ok.booleanValue()) {
            // Returns the live list the panel edited, not a copy.
            return w.getSelected();
        } else {
            return null; // cancelled
        }
    }

    /**
     * Initialized before the constructor calls setup, which hands it to the table model. It holds
     * CounterInfo entries in the order added, with no duplicates by equals.
     */
    private List selected = new ArrayList(); // of CounterInfo

    // constructor
    public Walker(SetupPanel sp) {
        machineName = sp.getMachineName();
        // With an empty map no category is selected, and the tree keeps whatever model ITKOTree
        // starts with.
        categories = (String[]) sp.getPerformanceCategories().keySet().toArray(new String[0]);
        setup();
        if (categories.length > 0) {
            // A JComboBox built from an array already shows its first item, so reselecting it
            // fires no SELECTED event; the explicit call below is what loads the first tree.
            categoryCB.setSelectedIndex(0);
            updateCounters();
        }
    }

    public List getSelected() {
        return selected;
    }

    private JSplitPane whole, rhs;

    // create the gui
    private void setup() {
        JPanel top = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
        Borders.createOuterBox();
        top.add(new JLabel("Performance Category: "));

        categoryCB = new JComboBox(categories);
        categoryCB.setEditable(false);
        categoryCB.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Each change also fires a DESELECTED event for the old item; skipping it keeps
                // the load to once per change.
                if (e.getStateChange() != ItemEvent.SELECTED) {
                    return;
                }
                updateCounters();
            }
        });
        top.add(categoryCB);

        JPanel lhs = new JPanel(new BorderLayout());
        tree = new ITKOTree();
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                handleSelect(e.getPath());
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click adds the selected counters, just like the add button.
                if ((e.getClickCount() == 2) && !e.isPopupTrigger()) {
                    addCounter();
                }
            }
        });

        JScrollPane treej = new JScrollPane(tree);
        lhs.add(treej, "Center");

        JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
        JButton go = ButtonManager.makeIconButton("Add the selected counter", Strings.get("icon.plus-light", "doc.gif"), "add");
        go.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addCounter();
            }
        });
        buttons.add(go);

        lhs.add(buttons, "South");

        rhs = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

        // description component on upper right
        descPane = new JTextPane();
        JScrollPane jsp2 = new JScrollPane(descPane);
        jsp2.setBorder(Borders.createGroupBox("Counter Description"));
        rhs.add(jsp2);

        // selected counters on lower right
        model = new CounterInfoTM(selected);
        selectTable = new BrandedTable(model, model, true, "Selected Counters to Monitor");
        selectTable.getButtonPanel().setAddTT("Add a metric manually (instead of browsing for it)");
        // Manual entry is disabled, so counters can only come from the tree.
        selectTable.getAddAction().setEnabled(false);
        rhs.add(selectTable);

        rhs.setDividerLocation(100);

        whole = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        whole.setBorder(Borders.createGroupBox(null));
        whole.add(lhs);
        whole.add(rhs);

        setLayout(new BorderLayout());
        add(top, "North");
        add(whole, "Center");
        // set the divider locations once the panel is showing
        OnceShowingCallback.addOnceShowingCallback(this, new GenericEventSink.Listener() {
            // Proportional divider locations need the panes to have a real size, which is why they
            // are set once the panel first shows.
            public void eventReceipt(Object o) {
                whole.setDividerLocation(0.5); // nice and centered (we hope)
                rhs.setDividerLocation(0.5); // nice and centered (we hope)
            }
        });
    }

    /**
     * Static, so loaded trees are shared by every Walker in the JVM. Entries are never removed
     * here.
     */
    private static Map modelCache = new HashMap(); // key is string machine:category

    // called when the category has changed
    private void updateCounters() {
        final String cat = (String) categoryCB.getSelectedItem();

        // For example, machine "host1" and category "Processor" give the key "host1:Processor".
        final String cacheKey = machineName + ":" + cat;
        CounterTreeModel m = (CounterTreeModel) modelCache.get(cacheKey);
        // On a hit the model is reused without reading perfmon again or showing the processing
        // dialog.
        if (m != null) { // cache hit
            treeModel = m;
            tree.setModel(treeModel);
            return;
        }

        try {
            // The registry read runs under a processing dialog. A cancel is swallowed silently,
            // while any other failure is reported to the user with its message.
            LisaGuiPanel.doProcessingDialog("Windows Perfmon Metrics", this, "Reading Perfmon Registry...", new ProcessingCallback() {
                    public void doCallback(Object o) throws Throwable {
                        WPerfmon wp = new WPerfmon();
                        treeModel = wp.getCountersAsModel(machineName, cat);

                        // set my tree model
                        tree.setModel(treeModel);

                        // save in cache
                        modelCache.put(cacheKey, treeModel);
                        // Called after the new model is set, since it walks the rows of the model
                        // the tree is showing.
                        expandAllRows();
                    }
                });
        } catch (ProcessingDialogCancelledException can) { // ignore
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg(this, "Windows Perfmon Metrics", "Error reading Perfmon Info: " + tw.getMessage(), tw);
        }
    }

    private void expandAllRows() {
        // getRowCount grows as rows expand, so the loop also reaches newly visible children and
        // ends with every level open.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    // adds the selected tree entries to our CounterInfo list
    private void addCounter() {
        if (treeModel == null) {
            return;
        }
        // Null when nothing is selected; several paths are possible when the tree allows multiple
        // selection.
        TreePath[] paths = tree.getSelectionPaths();
        if (paths == null) {
            return;
        }
        for (int i = 0; i < paths.length; i++) {
            CounterInfo ci = treeModel.makeCounterInfoFrom(paths[i]);
            if (ci == null) {
                // A path the model cannot turn into a CounterInfo is skipped, so later paths in
                // the same selection are still added and the table is refreshed.
                continue;
            }
            // contains uses CounterInfo equals, so a counter that is already listed is not added
            // twice.
            if (!selected.contains(ci)) {
                selected.add(ci);
            }
        }
        // One refresh after the loop updates the table for all additions at once.
        model.refresh();
    }

    private void handleSelect(TreePath path) {
        if (treeModel == null) {
            return;
        }
        // The pane's text is replaced on every selection change, using the event's path.
        String s = StrUtil.safeString(treeModel.getDescriptionForPath(path));
        descPane.setText(s);
    }
}
