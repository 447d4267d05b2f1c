/*
 * Shows one time chart for the metrics in a MetricsInfoCache that are marked for charting, and
 * lets the main frame zoom the panel. regenCharts rebuilds from scratch: it drops the old chart
 * panel, gathers the charting metrics into onDisplay in cache order, builds a data source and a
 * chart through SummaryGraphsPanel, and adds a click listener that registers this panel as the
 * current zoomable. refreshCharts only repaints the existing chart. getColorOf maps a metric to a
 * series color by using the metric's position in onDisplay as the series index. aboutToZoom and
 * finishedZoom work as a pair: the first records the split-pane parent, its two components and the
 * divider position, and the second puts them back and clears that state.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.Zoomable;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Paint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

public class GraphsPanel extends JPanel implements Zoomable {
    
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.GraphsPanel");
    /**
     * Source of the metric list; when it is null, regenCharts leaves the panel without a chart.
     */
    MetricsInfoCache mic = null;
    private ChartPanel chartPanel = null;
    
    /**
     * Holds this panel so the anonymous mouse listener can hand the panel itself to the main
     * panel, because inside the listener `this` is the listener.
     */
    private Zoomable gPanel;

    /**
     * List of metrics that are currently onDisplay. 
     * This will be set when the current charts are drawn.
     */
    private List onDisplay = new ArrayList();


    /**
     * @param mic
     */
    public GraphsPanel(MetricsInfoCache mic) {
        gPanel = this;
        this.mic = mic;
        setup();
        // Charts are built right away, so a panel over a populated cache shows its chart as soon
        // as it is created.
        regenCharts();
    }
    

    public void setup() {
        setLayout(new BorderLayout(5, 5));
        add(ClientUtils.getTitlePanel(Strings.get("stats.graphpnl.currintvlmetsL")), BorderLayout.NORTH);
    }    

   
    /**
     * Forces a refresh of the xy time/date charts.
     * @throws RemoteException
     */
    public synchronized void refreshCharts() throws RemoteException {
        // Skips repaint work while the panel is not on screen.
        if (!isShowing())
            return;
        
        if (chartPanel != null){
            SwingMisc.repaintContainer(chartPanel);            
        }
    }


    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="IS", justification="chartPanel sync is OK")
    public synchronized void regenCharts() {
        try {
            // The old chart is removed before the early returns, so a missing or empty cache
            // leaves no chart rather than a stale one.
            if (chartPanel != null) {
                remove(chartPanel);
                chartPanel = null;
            }
            
            if (mic == null)
                return;
            List msiList = mic.getMSIList();
            if (msiList == null || msiList.size() == 0)
                return;
            
            // Rebuilt on each regeneration, so the list keeps the cache's order of chartable
            // metrics and that order decides the series order.
            onDisplay.clear();
            

            //Get a list of metrics in the right order that we'll show in
            //the chart.
            Iterator i = msiList.iterator();
            while (i.hasNext()){
                MetricStatusInfo msi = (MetricStatusInfo)i.next();
                if (msi.shouldChart()){
                    if (cat.isDebugEnabled()){
                        cat.debug("Added " + msi.getName() + " to display list.");
                    }
                    onDisplay.add(msi);
                }
            }

            // With nothing to chart, no chart panel is added and chartPanel stays null.
            if (onDisplay.size() == 0){
                cat.debug("No charts to display");
                return;
            }
            
            // The same onDisplay list is given to the data source, the chart builder and the chart
            // panel, so they all index series the same way.
            ChartDataSource cds = new ChartDataSource(mic, onDisplay);
            JFreeChart chart = SummaryGraphsPanel.buildChart(onDisplay, cds, false);
            chart.setBackgroundPaint(ClientUtils.getSystemWindowBgColor());
            
            chartPanel = new XYTTChartPanel(chart, onDisplay, cds);

            add(chartPanel, BorderLayout.CENTER);

            // A click focuses the chart and tells the main panel to hold this panel as the zoom
            // target.
            chartPanel.addMouseListener(new MouseAdapter(){
                @Override
                @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="IS", justification="chartPanel sync is OK")
                public void mouseClicked(MouseEvent e){
                    synchronized(this){
                        chartPanel.requestFocus();
                    }
                    LisaFrame.getLisaMainPanel().setCurrentZoomable(gPanel);
                    LisaFrame.getLisaMainPanel().holdCurrentZoomable(true);
                }
            });
            // Repaints so the removal and addition of the chart panel become visible.
            SwingMisc.repaintContainer(this);
        }
        catch (Exception ex){
            // Any failure during the rebuild is only logged, so the panel can be left without a
            // chart.
            cat.error(Strings.get("stats.graphpnl.ex"), ex);
        }
    }
    
    /**
     * Given a metrics, find which color it is in the visible chart.
     * @param msi
     * @return the series color, or null if the metric is not charted
     */
    public synchronized Color getColorOf(MetricStatusInfo msi){
        // The matching entry in onDisplay gives the series index. The result is null when the
        // metric is not charted or when the renderer's paint for that series is not a plain Color.
        MetricStatusInfo n = MetricsInfoCache.findMatchingMSI(onDisplay, msi);
        int index = onDisplay.indexOf(n);
        if (index == -1){
            cat.debug("Didn't find metric in chart: " + msi);
            return null;
        }
        XYPlot plot = (XYPlot)chartPanel.getChart().getPlot();
        Paint paint = plot.getRenderer().getSeriesPaint(index);
        if (paint instanceof Color){
            return ((Color)paint);
        }
        return null;
    }


    /* zoomer related stuff */
    Container homeHold_zz = null;
    Component leftComp_zz = null;
    Component rightComp_zz = null; 
    int zoomablePosition_zz = 0;
    
    /**
     * State is recorded only when the parent is a JSplitPane; for any other parent, finishedZoom
     * just clears the fields.
     */
    public void aboutToZoom(){
        homeHold_zz = getParent();
        if (homeHold_zz instanceof JSplitPane){
            JSplitPane jsp = (JSplitPane)homeHold_zz;
            leftComp_zz = jsp.getLeftComponent();
            rightComp_zz = jsp.getRightComponent();
            zoomablePosition_zz = jsp.getDividerLocation();
        }
    }
    
    /**
     * Removes the split pane's components other than this panel, so both slots are free. The two
     * add calls then fill left first and right second, since JSplitPane puts a child added without
     * constraints into the first empty slot.
     */
    public void finishedZoom(){
        if (homeHold_zz != null && homeHold_zz instanceof JSplitPane){
            JSplitPane jsp = (JSplitPane)homeHold_zz;
            if (leftComp_zz != null && leftComp_zz != this){
               jsp.remove(leftComp_zz); 
            }
            if (rightComp_zz != null && rightComp_zz != this){
                jsp.remove(rightComp_zz); 
            }
            if (leftComp_zz != null){
                jsp.add(leftComp_zz);
            }
            if (rightComp_zz != null){
                jsp.add(rightComp_zz);
            }
            // The divider is set last, after both components are back in place.
            jsp.setDividerLocation(zoomablePosition_zz);
        }
        // The fields are cleared whether or not a split pane was restored, so the next aboutToZoom
        // starts fresh.
        homeHold_zz = null;
        leftComp_zz = null;
        rightComp_zz = null;
        zoomablePosition_zz = 0;
     }


	/**
	 * The slider goes in the south region; a null slider is ignored.
	 */
	public void addSlider(SampleRateSliderPanel srslider) {
		if (srslider != null)
			add(srslider, BorderLayout.SOUTH);
	}
    
    


}
