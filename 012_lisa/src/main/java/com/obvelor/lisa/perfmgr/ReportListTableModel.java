/*
 * Swing table model showing a list of ReportKey rows in seven columns: pass flag, type, run, test
 * case, host, user and start time. buildRepKeysFromReporDir scans the report directory for .xml
 * files, builds a FileReportKey for each, and keeps those matching an optional filter. A caller
 * hands that list to setReportKeys, which fires a full data-change event. moveRowUp and
 * moveRowDown reorder rows in place and move the JTable selection with the row. Per-column ascend
 * flags and a column-order list are held for other code to read or replace.
 */
package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.resources.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A tableModel is a model for a JTable
 *
 */
public class ReportListTableModel extends AbstractTableModel
{
    /**
     * Used only to log report files skipped during a directory scan.
     */
    private static Log cat = LogFactory.getLog(ReportListTableModel.class);

    // column indices
    private final static int COL_FAIL = 0;
    /**
     * These indices must match the order of COL_NAMES and the cases in getValueAt.
     */
    private final static int COL_TYPE = 1;
    private final static int COL_RUN  = 2;
    private final static int COL_TC   = 3;
    private final static int COL_HOST = 4;
    private final static int COL_USER = 5;
    private final static int COL_TIME = 6;

    /**
     * The constructor fills ascendCols with one for each column.
     */
    protected static Integer one = new Integer(1);
    protected static Integer minusOne = new Integer(-1);

    // column names
    private final static String[] COL_NAMES =
    {
        Strings.get("perfmgr.rptlisttblmodel.failcol", " "),
        Strings.get("perfmgr.rptlisttblmodel.typecol"),
        Strings.get("perfmgr.rptlisttblmodel.runcol"),
        Strings.get("perfmgr.rptlisttblmodel.tccol"),
        Strings.get("perfmgr.rptlisttblmodel.hostcol"),
        Strings.get("perfmgr.rptlisttblmodel.usercol"),
        Strings.get("perfmgr.rptlisttblmodel.timecol")
    };
    /**
     * Holds ReportKey objects. setReportKeys stores the caller's list itself, so row moves also
     * reorder that list.
     */
    private List repKeys = new ArrayList();
    /**
     * One entry per column, filled by the constructor.
     */
    private List ascendCols = new ArrayList(); 
    /**
     * Null until setOrderOfCols is called.
     */
    private List orderCols;

    /*
     * static members
     */
    public static List buildRepKeysFromReporDir(ReportKey filter)
    {
        // An empty list is returned rather than null when nothing is found.
        List l = new ArrayList();

        File repDir = new File(ReportKey.getReportDir());
        // Yields bare file names, not paths. The suffix test is case-sensitive, so ".XML" files
        // are left out.
        String[] files = repDir.list(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".xml");
            }
        });

        // File.list returns null when the directory is missing or cannot be read.
        if (files == null)
            return l;

        for (int i = 0; i < files.length; i++)
        {
            String fn = files[i];

            try
            {
                // Any exception from parsing or filtering skips just this file and logs it at
                // info, so one bad file does not stop the scan.
                FileReportKey rk = new FileReportKey(fn);
                if ((filter == null) || rk.matchesFilter(filter))
                    l.add(rk);
            }
            catch (Exception ex)
            {
                // ignore this file
                cat.info(Strings
                        .get("perfmgr.rptlisttblmodel.ignoring")
                        + " " + fn, ex);
            }
        }

        return l;
    }

    /**
     * Constructor
     *
     */
    public ReportListTableModel()
    {
        // Every column starts flagged as ascending.
        for(int i =0; i < COL_NAMES.length; i++)
        {
        	ascendCols.add(one);
        }
    }

    public void setReportKeys(List repKeys)
    {
        // Firing the change event makes any attached JTable redraw all rows.
        this.repKeys = repKeys;
        refresh();
    }
    

    /**
     * Returns the live list, so changes by the caller affect this model.
     */
    public List getAscendCalls()
    {
    	return ascendCols;
    }
    
    /**
     * A typed view over the raw list; elements are cast, not checked.
     */
    public List <ReportKey>getReportKeys()
    {
        return this.repKeys;
    }

    public void refresh()
    {
        this.fireTableDataChanged();
    }

    public int getRowCount()
    {
        return repKeys.size();
    }

    public int getColumnCount()
    {
        return COL_NAMES.length;
    }

    /**
     * Returns the column name
     *
     * @param index
     *            column
     * @return column name
     */
    @Override
	public String getColumnName(int index)
    {
        return COL_NAMES[index];
    }

    @Override
	public Class<?> getColumnClass(int columnIndex)
    {
        // Declaring Boolean lets JTable's default renderer draw the pass column as a checkbox.
        if (columnIndex == COL_FAIL)
            return Boolean.class;
        else
            return super.getColumnClass(columnIndex);
    }

    public ReportKey getCurrentOf(JTable table)
    {
        // -1 means nothing is selected, reported as null.
        int r = table.getSelectedRow();
        if (r < 0)
            return null;

        return (ReportKey)repKeys.get(r);
    }

    public int getIndex(ReportKey rk)
    {
        if (rk == null)
            return -1;

        // indexOf uses ReportKey.equals, so this finds the first key equal in all fields, or -1.
        return repKeys.indexOf(rk);
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        ReportKey rk = (ReportKey)repKeys.get(rowIndex);

        switch (columnIndex)
        {
            case COL_FAIL:
                return rk.allTestsPassed();
            case COL_TYPE:
                return rk.getType();
            case COL_RUN:
                return rk.getRun();
            case COL_TC:
                return rk.getTc();
            case COL_HOST:
                return rk.getHost();
            case COL_USER:
                return rk.getUser();
            case COL_TIME:
                return new FormattedDate(rk.getStartTime().getTime());
            default:
                // An unknown column index yields a localized placeholder instead of failing.
                return Strings.get("perfmgr.rptlisttblmodel.naMsg");
        }
    }

    public void moveRowUp(JTable curOfThisView)
    {
        int row = curOfThisView.getSelectedRow();

        moveRowUp(row);

        // The selection follows the moved row. With no selection, row becomes -2 and
        // setCurRowInView clamps it to 0.
        setCurRowInView(curOfThisView, row - 1);
    }

    public void moveRowUp(int row)
    {
        // -1 means no selection, and row 0 is already at the top.
        if ((row == -1) || (row == 0))
            return;

        // Removing and reinserting one place earlier swaps it with its neighbour: [A,B,C] with row
        // 2 becomes [A,C,B].
        Object o = repKeys.get(row);
        repKeys.remove(row);

        repKeys.add(row - 1, o);

        fireTableDataChanged();
    }

    public void moveRowDown(JTable curOfThisView)
    {
        int row = curOfThisView.getSelectedRow();

        moveRowDown(row);

        // The selection follows the moved row; on the last row nothing moves and the index clamps
        // back to the last row.
        setCurRowInView(curOfThisView, row + 1);
    }

    public void moveRowDown(int row)
    {
        // The last row cannot move further down.
        if ((row == -1) || (row == (repKeys.size() - 1)))
            return;

        Object o = repKeys.get(row);
        repKeys.remove(row);

        repKeys.add(row + 1, o);

        fireTableDataChanged();
    }

    private void setCurRowInView(JTable t, int row)
    {
        // Clamps into [0, rowCount-1]. On an empty table the second clamp gives -1, and the method
        // returns without selecting.
        if (row < 0)
            row = 0;

        if (row > (getRowCount() - 1))
            row = getRowCount() - 1;

        if (row < 0)
            return;

        t.setEditingRow(row);

        t.setRowSelectionInterval(row, row);
    }

	public List getOrderOfCols() 
	{
		return this.orderCols;
	}

	public void setOrderOfCols(List orderOfCols) 
	{
		this.orderCols = orderOfCols;
	}

}
