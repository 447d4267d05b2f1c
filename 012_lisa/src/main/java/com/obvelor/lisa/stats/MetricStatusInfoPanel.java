/*
 * Builds the metric status panel: a title bar, a table of MetricStatusInfo rows backed by a
 * MetricStatusInfoTableModel over the shared MetricsInfoCache, and a bar holding one add button.
 * The add button is only created and styled here; callers get it through getAddButton to attach
 * behaviour. refresh passes straight to the model, and updateElapsedTime rewrites the title with
 * the run state and timing.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.DateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ButtonMFListener;
import com.obvelor.util.swing.NonHTMLTableCellRenderer;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MetricStatusInfoPanel extends JPanel
{
	
	private static final String ELAPSED = Strings.get("stats.msip.elapsed");
	private static final String START = Strings.get("stats.msip.started");
	private String BASE_TITLE = Strings.get("stats.msip.statusL");
	
	private MetricsPanel mp;
    MetricsInfoCache mic;
    JScrollPane jsp;
    MetricStatusInfoTableModel model;
    ITKOJTable jt;
    JPanel buttons;
    JButton add = new JButton();
    private ClientUtils.LisaTitlePanel title;
    

    public MetricStatusInfoPanel(MetricsPanel mp, MetricsInfoCache mic)
        throws RemoteException
    {
	this.mic = mic;
	this.mp = mp;
	setup();
    }

   
    public void refresh()
    {
	model.refresh();
    }

    private void setup()
    {
        model = new MetricStatusInfoTableModel(mp, mic);
        jt = new ITKOJTable(model);
        // always set this
        jt.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        NonHTMLTableCellRenderer.installInTable(jt);
        StripedTableCellRenderer.installInTable(jt);
        jt.addMouseMotionListener(new MouseMotionListener()
            {
                public void mouseDragged(MouseEvent e)
                {
                }

                public void mouseMoved(MouseEvent e)
                {
                    // Uses the hovered cell's text as the tooltip and clears the tooltip for an
                    // empty string; a null value leaves the previous tooltip in place.
                    Point p = e.getPoint();
                    int c = jt.columnAtPoint(p);
                    int r = jt.rowAtPoint(p);
                    Object o = jt.getValueAt(r, c);
                    if (o != null)
                    {
                        String s = o.toString();
                        if (!StrUtil.isEmpty(s))
                        {
                            jt.setToolTipText(s);
                        }
                        else
                        {
                            jt.setToolTipText(null);
                        }
                    }
                }
            });

        // Sizes the first column, which is the model's color column, to fit a three-character
        // sample string.
        SwingMisc.resizeTableColumnToFit(jt, 0, "XXX");

        // Column 2 is the model's scale column; the chosen string reaches setValueAt, which passes
        // its text to the collector's setScale.
        JComboBox cb = new JComboBox(MetricCollector.SCALES_STRINGS);
        SwingMisc.insertComboAsColumn(jt, 2, cb);

        jsp = new JScrollPane(jt);

        buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));

        ButtonMFListener bf = new ButtonMFListener();

	    add.setIcon(ResourceLoader.loadIcon(Strings.get("icon.plus-light","doc.gif")));
        add.setOpaque(false);
	    add.setContentAreaFilled(false);
	    add.setBorder(BorderFactory.createEtchedBorder());
	    add.setBorderPainted(false);
	    add.addMouseListener(bf);
	    add.addFocusListener(bf);
	    add.setToolTipText(Strings.get("stats.msip.add"));
	    buttons.add(add);

        setLayout(new BorderLayout());
        title = ClientUtils.getTitlePanel(BASE_TITLE);
        add(title, BorderLayout.NORTH);
        add(jsp, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    public MetricStatusInfoTableModel getTableModel()
    {
	return model;
    }

    public JButton getAddButton()
    {
	return add;
    }


	/**
	 * @param status run status; 2 is running, 3 is ended
	 * @param startTime start of the run
	 */
	public void updateElapsedTime(int status, Date startTime) {
		
		// startTime must be non-null. Elapsed time is measured against the current clock, so
		// repeated calls during a run advance the shown duration.
		String elapsed = DateUtils.upTimeString(System.currentTimeMillis()-startTime.getTime());
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		
		// Any status other than 2 or 3 leaves the state word empty.
		String statusString = "";
		if(status == 2){
			statusString="Running";
		} else if(status == 3){
			statusString="Ended";
		}
		
		// Example: the base title, then " : Running  (", the start label, the start time in
		// 24-hour form such as 14:05:09, the elapsed label and the uptime text, then ")".
		title.setTitle(BASE_TITLE + " : "+statusString+"  ("+START+" "+sdf.format(startTime)+" "+ELAPSED+" "+elapsed+")");
	}
}
