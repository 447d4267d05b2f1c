/*
 * Adapts the MetricsInfoCache's list of MetricStatusInfo entries to a four-column Swing table:
 * graph color, name, scale and current value. Rows are not copied; each call reads the cache's
 * list again, so a row index is a list index. Name and scale edits are written into the entry or
 * its MetricCollector and then reported to an optional MSITableModelCallback. The same callback
 * also hears of added rows and of scale changes that refreshValues finds. Read and write failures
 * are logged and become empty cells instead of exceptions.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.resources.Strings;

import java.awt.Color;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetricStatusInfoTableModel extends AbstractTableModel
{
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricStatusInfoTableModel");

    private static final NumberFormat INTEGER_FORMAT = NumberFormat.getNumberInstance();
    static
    {
	INTEGER_FORMAT.setParseIntegerOnly(true);
	INTEGER_FORMAT.setMaximumFractionDigits(0);
    }

    // col names/numbers
    public static final int COLOR_COL = 0;
    public static final int NAME_COL = 1;
    public static final int SCALE_COL = 2;
    public static final int VALUE_COL = 3;
    public static final int COLUMN_COUNT = 4;
    private static final String columns[] = { Strings.get("stats.msitblmodel.graphcolMsg"), Strings.get("stats.msitblmodel.namecolMsg"), Strings.get("stats.msitblmodel.scalecolMsg"), Strings.get("stats.msitblmodel.cvalcolMsg") };

    private MetricsPanel mp;

    MetricsInfoCache mic = null;
    MSITableModelCallback callback = null;

    public MetricStatusInfoTableModel(MetricsPanel mp, MetricsInfoCache mic)
    {
        this.mp = mp;
        this.mic = mic;
    }

    public void setMSITableModelCallback(MSITableModelCallback callback)
    {
	this.callback = callback;
    }

    public List getMetricStatusInfoList()
	throws RemoteException
    {
	return mic.getMSIList();
    }

    public void refresh()
    {
	fireTableDataChanged();
    }

    /**
     * Fires cell updates for the value and scale columns of every row. When an entry's current
     * scale differs from its previous one and a callback is set, graphChanged is called and the
     * previous scale is reset, so each change is reported once. Reading getLastCurrentScale may
     * itself compute a new scale first.
     */
    public void refreshValues()
	throws RemoteException
    {
        List msiList = mic.getMSIList();
	if (msiList != null)
	{
	    int sz = msiList.size();
	    for (int i = 0; i < sz; i++)
	    {
		fireTableCellUpdated(i, VALUE_COL);
		fireTableCellUpdated(i, SCALE_COL);

		MetricStatusInfo msi = (MetricStatusInfo) msiList.get(i);
		if (msi.getLastCurrentScale() != msi.getLastLastCurrentScale()
		    && callback != null)
		{
		    callback.graphChanged(msi);
		    msi.resetLastLastCurrentScale();
		}
	    }
	}
    }

    public MetricStatusInfo getCurrentMSI(JTable curOfThisView)
	throws RemoteException
    {
	int row = curOfThisView.getSelectedRow();
	return getCurrentMSI(row);
    }

    public MetricStatusInfo getCurrentMSI(int atThisRow)
	throws RemoteException
    {
	// A negative row, which getSelectedRow gives when nothing is selected, returns null.
	if (atThisRow < 0)
	{
	    return null;
	}
        return mic.getMSIList().get(atThisRow);
    }

    public int getRowCount()
    {
	try
	{
	    // Any failure, including a remote error or a null list, shows as an empty table.
	    return mic.getMSIList().size();
	}
	catch (Exception ex)
	{
	    return 0;
	}
    }

    public int getColumnCount()
    {
	return COLUMN_COUNT;
    }

    public void addRow(JTable updateThisView, MetricStatusInfo msi)
    {
	addRow(msi);
	updateThisView.setEditingRow(getRowCount());
	// Selects the last row, which is the new entry unless it was already in the list.
	updateThisView.setRowSelectionInterval(getRowCount() - 1, getRowCount() - 1);
    }

    public void addRow()
    {
	addRow(null);
    }

    /**
     * adds a row to the table ...
     */
    public void addRow(MetricStatusInfo msi)
    {
        if (msi == null)
        {
            return;
        }

        try
        {
            // Duplicates are judged by MetricStatusInfo.equals, that is by the collector's help
            // string, and are not added again, but the table refresh and rowAdded still run for
            // them. The cache's own list is changed in place.
            List msiList = mic.getMSIList();

            if (!msiList.contains(msi))
            {
                msiList.add(msi);
            }

            fireTableDataChanged();
            if (callback != null)
            {
                callback.rowAdded(msi);
            }
        }
        catch (Exception ex)
        {
            cat.error(Strings.get("stats.msitblmodel.badadd"), ex);
        }
    }

    public Object getValueAt(int row, int col)
    {
        try
        {
            MetricStatusInfo msi = mic.getMSIList().get(row);
            
	    	Object data = null;

            switch (col)
            {
                case COLOR_COL:
                    // we have to get this from the graphing class ...
                    data = getMetricColor(row);
                    break;

                case NAME_COL:
                    data = msi.getName();
                    break;

                case SCALE_COL:
                    if (msi.getMetricCollector() != null)
                    {
                        String s = msi.getMetricCollector().getTableVisibleScale();
                        if (s.equals("Auto"))
                        {
                            // An auto scale also shows its current value, for example Auto (0.01).
                            s += " (" + msi.getLastCurrentScale() + ")";
                        }
                        data = s;
                    }
                    break;

                case VALUE_COL:
    	        NumberFormat formatter = INTEGER_FORMAT;
                    // A null last value shows as error. A last value that is not a Number makes
                    // NumberFormat.format throw, and the catch below turns that into an empty
                    // cell.
                    if(msi.getMetricCollector() == null){
                    	break;
                    }
                    NumberFormat preferredFormatter = msi.getMetricCollector().getPreferredFormatter();
                    if(preferredFormatter!=null){
                        formatter=preferredFormatter;
                    }
                    if(msi.getLastValue()!=null){
                        // NumberFormat is not thread-safe and the formatter may be shared across
                        // rows, so each format call holds the formatter's lock.
                        synchronized(formatter){
                            data = formatter.format(msi.getLastValue());
                        }
                    }
                    else{
                        data = "error";
                    }
                    break;
                default:
                    break;
            }
            if (data == null)
            {
                data = "";
            }
            return (data);
        }
        catch (Exception ex)
        {
            cat.error(Strings.get("stats.msitblmodel.badread"), ex);
        }
        return "";
    }

    public void setValueAt(Object aValue, int row, int col)
    {
        try
        {
            MetricStatusInfo msi = mic.getMSIList().get(row);
            switch (col)
            {
                case COLOR_COL:
                    // setting this one has no meaning ...
                    // that is done via the graphing panel
                    break;

                case NAME_COL:
                {
	    	    // The old name is read first so the callback receives both the old and the new
	    	    // name.
	    	    String oldName = msi.getName();
            msi.setName(aValue.toString());
	    	    if (callback != null)
	    	    {
	    	        callback.nameChanged(msi, oldName, aValue.toString());
                    }
                    break;
                }

                case SCALE_COL:
                    try
                    {
                        // callback to other tables ...
                        double oldScale = msi.getMetricCollector().getScale();
                        String sv = aValue.toString();
                        // The old scale was read before this call, and the callback receives the
                        // collector's scale as read back after setScale. If setScale throws, the
                        // callback is skipped.
                        msi.getMetricCollector().setScale(sv);
                        if (callback != null)
                        {
                            callback.scaleChanged(msi, oldScale, msi.getMetricCollector().getScale());
                        }
                    }
                    catch (Exception ex)
                    {
                        cat.info("Error setting new scale, old one kept");
                    }
                    break;

                case VALUE_COL:
                	break;
                default:
                    break;
            }
        }
        catch (Throwable tw)
        {
            // Also covers a bad row index and a null value, whose toString would fail.
            cat.error(Strings.get("stats.msitblmodel.badsetval"), tw);
        }
    }

    private Color getMetricColor(int row)
    {
        MetricStatusInfo msi = mic.getMSIList().get(row);
        // Only graphed entries have a color, taken from the GraphsPanel; others get null, which
        // getValueAt shows as an empty string.
        if (msi.isGraphing() && mp != null)
        {
            GraphsPanel gp = mp.getGraphsPanel();
            if (gp != null)
            {
                return gp.getColorOf(msi);
            }
        }
        return null;
    }

    public Class getColumnClass(int col)
    {
        if (col == COLOR_COL)
        {
            return java.awt.Color.class;
        }

	return String.class;
    }

    public boolean isCellEditable(int row, int col)
    {
        // Only the name and scale columns can be edited, matching the two cases that setValueAt
        // acts on.
        switch (col)
        {
            case COLOR_COL:
                return false;

            case NAME_COL:
                return true;

            case SCALE_COL:
                return true;

            case VALUE_COL:
                return false;
        }
        return false;
    }

    public String getColumnName(int col)
    {
	// Throws for an index outside 0..3.
	return columns[col];
    }
}
