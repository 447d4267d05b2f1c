/*
 * Puts the metrics flagged for the summary into one line chart in the panel's center, with a title
 * panel above and an interval slider below that share the same MetricsInfoCache. setRunStatus
 * chooses what fills the center: a DocoPanel with a status message for statuses 0 to 2, or a
 * freshly built chart for status 3. regenCharts filters the cache's list, builds the chart through
 * the two static buildChart methods, and swaps it in through setCenter, which always removes the
 * previous center component first. aboutToZoom and finishedZoom must be called in that order; they
 * record and then restore the enclosing split pane's sides and divider position around a zoom.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.editor.tree.DocoPanel;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

/**
 * Shows the metrics marked for the summary together in one chart,
 * with an interval size slider below it.
 */
public class SummaryGraphsPanel extends JPanel implements Zoomable {

	private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.SummaryGraphsPanel");
	/**
	 * When null, regenCharts returns at once and leaves the center untouched.
	 */
	MetricsInfoCache mic = null;
	private SummaryIntervalSliderPanel slider = null;
	/**
	 * Holds whatever setCenter last placed in BorderLayout.CENTER, so the next call can remove it.
	 */
	private Component center = null;
	
	/**
	 * Any Throwable from setup is logged rather than thrown, so a failed setup can leave the panel
	 * without its title or slider.
	 */
	public SummaryGraphsPanel(MetricsInfoCache mic) {
		try {
			this.mic = mic;
			setup();
		} catch (Throwable tw) {
			cat.error(Strings.get("stats.summgrphp.badsetup"),tw );
		}
	}
	public SummaryIntervalSliderPanel getSummaryIntervalSliderPanel() {
		return slider;
	}
	/**
	 * Starts at Integer.MAX_VALUE so the first call with any real status passes the repeat check.
	 * Calling setRunStatus(3) twice regenerates the chart only once; a later refresh has to call
	 * regenCharts directly.
	 */
	int lastStatus = Integer.MAX_VALUE;
	public void setRunStatus(int status) {
		if ( status == lastStatus ) return;
		lastStatus = status;
		// Any status outside 0 to 3 still updates lastStatus, but the center stays as it was.
		switch ( status ) {
			case 0: // there are no reports yet
			case 1: {
				DocoPanel dp = new DocoPanel(null, Strings.get("stats.stageNoStart") , false );
				setCenter(dp);
				break;		
			}
			case 2 : {
				setCenter( new DocoPanel( null, Strings.get("stats.startedNotYet") , false ) );
				break;
			}
			case 3 : { // there are indeed reports
				regenCharts();
				break;
			}
		}
		
	}
	/**
	 * Only the north and south regions are filled here; the center stays empty until setRunStatus
	 * or regenCharts supplies one.
	 */
	private void setup() {
		setLayout(new BorderLayout(5,5));
		
		add(ClientUtils.getTitlePanel( Strings.get("stats.summgrphp.titleL") ),BorderLayout.NORTH ); 
		// The slider gets the cache and is horizontal, so releasing it changes the controller's
		// interval size.
		slider = new SummaryIntervalSliderPanel(mic,false);
		add( slider, BorderLayout.SOUTH );
		
	}
	/**
	 * Without the remove, the old component would stay among the container's children after a new
	 * one takes the CENTER slot.
	 */
	private void setCenter( Component c ) {
		if ( center != null ) {
			remove(center);
			center = null;
		}
		add(c, BorderLayout.CENTER);
		center = c;
		SwingMisc.repaintContainer(this);
	}
	/**
	 * Synchronized on the panel. Each early return leaves the current center unchanged, and any
	 * Exception is logged, not rethrown.
	 */
	public synchronized void regenCharts() {
		
		try {

			if ( (mic==null) || (mic.getMetricData().getIntervalCount() == 0 ) ) {
				// not ready to draw anything yet => return
				return;  
			}
			List msiList = mic.getMSIList();
			if ( (msiList == null ) || (msiList.size()==0) ) {
				// no charts defined in the list => return
				return;
			}
			// onDisplay keeps the order of msiList, and buildChart uses each entry's position as
			// its series index when assigning colors.
			List onDisplay = new ArrayList();
			
			for ( Iterator i = msiList.iterator(); i.hasNext(); ) {
				MetricStatusInfo msi = (MetricStatusInfo) i.next();
				if ( msi.isInSummary() ) {
					if ( cat.isDebugEnabled() )
						cat.debug("Added "+msi.getName()+" to display list.");
					onDisplay.add( msi );
				}
			}
			if ( onDisplay.size() == 0 ) {
				// there's no charts on the summary array
				cat.debug("No charts to display");
				return;
			}
			JFreeChart chart = buildChart( mic.getMetricData(), onDisplay, false );
			chart.setBackgroundPaint( ClientUtils.getSystemWindowBgColor() );
			// The cast throws ClassCastException if the plot's dataset is not a NoScaleDataSet;
			// the catch below logs it.
			final ChartPanel chartPanel = new XYTTChartPanel( chart, onDisplay, (NoScaleDataSet) chart.getXYPlot().getDataset() );
			// Both a click and a press release the hold on the current zoomable and give the chart
			// keyboard focus.
			chartPanel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					LisaFrame.getLisaMainPanel().holdCurrentZoomable(false);
					chartPanel.requestFocus();
				}

				public void mousePressed(MouseEvent e) {
					LisaFrame.getLisaMainPanel().holdCurrentZoomable(false);
					chartPanel.requestFocus();
				}
			}
			);
			
			setCenter(chartPanel);
		} catch (Exception ex) {
			cat.error(Strings.get("stats.summgrphp.ex"), ex);
		}
		
		
	}
	
	
	/**
	 * Filled by aboutToZoom and cleared by finishedZoom. The components and the divider position
	 * are recorded only when the parent is a JSplitPane.
	 */
	Container homeHold_zz = null;
	Component leftComp_zz = null;
	Component rightComp_zz = null;
	int zoomablePosition_zz = 0;

	
	/**
	 * Always records the parent. The parent's left and right components and its divider location
	 * are saved only when it is a JSplitPane.
	 */
	public void aboutToZoom() {
		Container c = getParent();
		homeHold_zz = c;
		if ( homeHold_zz instanceof JSplitPane ) {
			JSplitPane jsp = (JSplitPane) homeHold_zz;
			leftComp_zz = jsp.getLeftComponent();
			rightComp_zz = jsp.getRightComponent();
			zoomablePosition_zz = jsp.getDividerLocation();
		}
	}
	/**
	 * Removes whichever saved side is not this panel, then re-adds left before right.
	 * JSplitPane.add without a constraint fills the empty left slot first, so this order puts each
	 * side back where it was. The divider is then reset, and all saved state is cleared.
	 */
	public void finishedZoom() {
		if ( (homeHold_zz!=null) && (homeHold_zz instanceof JSplitPane) ) {
			JSplitPane jsp = (JSplitPane) homeHold_zz;
			if ( (leftComp_zz!=null) && (leftComp_zz!=SummaryGraphsPanel.this) ) {
				jsp.remove(leftComp_zz);
			}
			if ( (rightComp_zz!=null) && (rightComp_zz!=SummaryGraphsPanel.this) ) {
				jsp.remove( rightComp_zz );
			}
			if ( leftComp_zz != null ) jsp.add(leftComp_zz);
			if ( rightComp_zz != null ) jsp.add(rightComp_zz);
			jsp.setDividerLocation(zoomablePosition_zz);
		}
		homeHold_zz = null;
		leftComp_zz = null;
		rightComp_zz = null;
		zoomablePosition_zz = 0;
	}
	
	/**
	 * Wraps the metric data and the chosen metrics in an IntervalDataset, then delegates to the
	 * overload below.
	 */
	public static JFreeChart buildChart( MetricData md, List onDisplay, boolean legend ) {
		IntervalDataset ds = new IntervalDataset(md,onDisplay);
		return buildChart(onDisplay, ds, legend);
	}	
	/**
	 * Builds an untitled, unlabeled XY line chart with no tooltips or URLs. The range axis is
	 * fixed and both axes use integer ticks. Each metric whose collector has a preferred color
	 * gets that color for its series.
	 */
	public static JFreeChart buildChart( List onDisplay, XYDataset ds, final boolean legend ) {
		JFreeChart chart = ChartFactory.createXYLineChart( 
				null   // title
					,null   // domain axis label
					,null   // range axis label
					,ds     // dataset
					,PlotOrientation.VERTICAL
					,legend // legend?
					,false  // tooltips?
					,false  // URLs?
		);
		
			
		// turn off the tooltip generator on the renderer
		XYPlot p = (XYPlot) chart.getPlot();
		
		
		// Also clears the renderer's tooltip generator.
		p.getRenderer().setToolTipGenerator(null);
		
		NumberAxis va = (NumberAxis) p.getRangeAxis();
		va.setAutoRange(false);
		// Auto-range is off, so the axis stays at 0 to 100 whatever the data holds; values outside
		// that band fall outside the visible plot.
		va.setRange( 0.0, 100.0 );
		va.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		
		NumberAxis da = (NumberAxis) p.getDomainAxis();
		da.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		
		
		
		final List usedColors = new ArrayList();
		// Position i in onDisplay is used as the series index. A null collector or a null
		// preferred color leaves that series to the drawing supplier.
		for ( int i=0; i<onDisplay.size(); i++ ) {
			MetricCollector mc = ((MetricStatusInfo) onDisplay.get(i)).getMetricCollector();
			if ( mc != null ) {
				Color c = ((MetricStatusInfo) onDisplay.get(i)).getMetricCollector().getPreferredColor(); 
				if ( c != null ) {
					p.getRenderer().setSeriesPaint(i, c);
					usedColors.add( c );
				}
			}
		}
		// skip paints already taken by a collector's preferred color
		DefaultDrawingSupplier dds = new DefaultDrawingSupplier() {
			// Draws from the default paint sequence until it gets a paint that is not in
			// usedColors. List.contains compares with equals, so a Color equal to a preferred one
			// is skipped and the next paint is tried.
			public Paint getNextPaint() {
				Paint p;
				boolean hit = false;
				do {
					p = super.getNextPaint();
					hit = usedColors.contains(p);
				} while ( hit );
				return p;
			}
		};
		p.setDrawingSupplier( dds );
		
		return chart;
	}

}
