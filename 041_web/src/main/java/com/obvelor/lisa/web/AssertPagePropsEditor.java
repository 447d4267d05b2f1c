/*
 * Swing editor for the page-property assertion, with a base-info panel above a sortable table of
 * AssertPagePropEntry rows. The table is built lazily on the first display call, which also loads
 * the rows through AssertPagePropEntry.buildList. On that first call, if no LISA-props filter
 * exists on the node or its test case, it offers to add one once the event queue is released. Both
 * save and the table's refresh action turn the rows into the controller's custom parameters.
 * Refresh then rebuilds the rows from the current response, so the regexes just typed are merged
 * back in.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.editor.BaseAssertionEditor;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.FilterLisaProps;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.PrefillCombo;
import com.garvarix.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

public class AssertPagePropsEditor extends BaseAssertionEditor
{
    @NonNls
	public static final String CLASS = "com.obvelor.lisa.web.AssertPagePropsEditor";
    private AssertPagePropsController ctr;
    private TestNodeInfo ni;
    /**
     * Rows shown in the table; null until the first display, replaced only by refresh.
     */
    private List pagePropList;
    private BrandedTable table;
    private PrefillCombo expressionCB;
    private PagePropTableModel model;
    private AbstractAction refreshAction;

    public AssertPagePropsEditor()
    {
        super();
    }

    /**
     * Must run before anything touches table, model or expressionCB; display calls it once, while
     * table is still null.
     */
    private void setup()
    {
        ctr = (AssertPagePropsController) getController();
        ni = ctr.getTestNode();
        model = new PagePropTableModel();
        table = new BrandedTable(model, new SortedTableModel(model), false, null);
        table.setBorder(Borders.createGroupBox(ModuleHTTPWeb.resources.get("autogen.web.AssertPagePropsEditor.str.0", new String[0])));
        table.render(true);

        // The third table column (index 2) gets a property combo editor; display reloads its
        // choices from the test case on every call.
        expressionCB = CEProperty.setTableColumnAsPropCombo(table.getTable(), 2, ni.getTestCaseInfo(), true, true);
        table.getTable().setColumnSelectionAllowed(false);

        // pop up menu item...
        refreshAction = new AbstractAction(ModuleHTTPWeb.resources.get("autogen.web.AssertPagePropsEditor.str.1", new String[0]))
        {
            public void actionPerformed(ActionEvent e)
            {
                refresh();
            }
        };
        ActionManager am = table.getActionManager();
        am.addPopupSeparator();
        am.registerAction(true, 0, refreshAction, null);

        // two main blocks...
        setLayout(new BorderLayout());
        add(getBaseInfoEditor(ctr), BorderLayout.NORTH);
        add(table, BorderLayout.CENTER);
        getBaseInfoEditor(ctr).setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
    }

    private void refresh()
    {
        // Pushing the current rows into the controller first matters because buildList merges the
        // controller's parameters; without this step, edits made since the last save would be lost
        // on refresh.
        ParameterList save = getJustDefinedProps();
        ctr.setCustomParameters(save);
        pagePropList = AssertPagePropEntry.buildList(ctr.getTestNode(), ctr);
        display();
    }

    public void display()
    {
        // first is true only on the call that built the UI, so the filter prompt is offered at
        // most once per editor instance.
        boolean first = false;
        if (table == null)
        { // is there a better time to set this up?
            setup();
            first = true;
        }

        getBaseInfoEditor(ctr).display();
        // The list is built once here; later displays reuse it, and only refresh rebuilds it.
        if (pagePropList == null)
        {
            pagePropList = AssertPagePropEntry.buildList(ctr.getTestNode(), ctr);
        }
        CEProperty.refreshList(expressionCB, ctr.getTestNode().getTestCaseInfo(), true);
        model.setRowData(pagePropList);
        
        if (first && !isLisaPropsFilterSet())
        {
            // run later so we can release event queue
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    doLisaPropsFilterSet();
                }
            });
        }
    }

    /**
     * Checks if __LISA_PROPS__ is already a filter on test node or tc
     * 
     * @return boolean
     */
    private boolean isLisaPropsFilterSet()
    {
        boolean nlevel = FilterController.hasFilterOfTypeAlready(ctr.getTestNode(), FilterLisaProps.class.getName());
        boolean tclevel = FilterController.hasFilterOfTypeAlready(ctr.getTestNode().getTestCaseInfo(), FilterLisaProps.class.getName());

        return nlevel || tclevel;
    }

    /**
     * Asks user to add __LISA_PROPS__ filter to test node. If the user agrees,
     * it adds the new filter to the test node and pushes an event about the
     * change.
     */
    private void doLisaPropsFilterSet()
    {
        boolean yes = LisaGuiPanel.askYesNo(this, AssertPagePropsController.NAME, ModuleHTTPWeb.resources.get("autogen.web.AssertPagePropsEditor.str.2", new String[0]));

        if (yes)
        {
            FilterController.addLisaPropFilter(ctr.getTestNode());
            ctr.getTestNode().evMgr.pushEvent(ModuleHTTPWeb.resources.get("autogen.web.AssertPagePropsEditor.str.3", new String[0]));
        }
    }

    public String isEditorValid()
    {
        String msg;
        if ((msg = getBaseInfoEditor(ctr).isEditorValid()) != null)
            return msg;

        return null;
    }

    public void save()
    {
        getBaseInfoEditor(ctr).save();
        // Only the rows are saved; observed values are not kept, since buildList recomputes them
        // from the response.
        ParameterList params = getJustDefinedProps();
        ctr.setCustomParameters(params);
    }

    private ParameterList getJustDefinedProps()
    {
        ParameterList pl = new ParameterList();
        for (Iterator i = pagePropList.iterator(); i.hasNext();)
        {
            AssertPagePropEntry appe = (AssertPagePropEntry) i.next();
            // Rows missing either the name or the regex are dropped; for example, rows (title,
            // 'Home.*') and (lang, '') yield one parameter.
            if (StrUtil.isEmpty(appe.getProp()) == false && StrUtil.isEmpty(appe.getRegex()) == false)
            {
                pl.addParameter(new Parameter(appe.getProp(), appe.getRegex()));
            }
        }
        return pl;
    }

    @Override
	public String toString()
    {
        StringBuffer sb = new StringBuffer(256);
        sb.append("AssertPagePropsEditor");
        // ctr is only set by setup, so before the first display only the class name is printed.
        if (ctr != null)
            sb.append(ctr.getCustomParameters().toString());
        return sb.toString();
    }
}
