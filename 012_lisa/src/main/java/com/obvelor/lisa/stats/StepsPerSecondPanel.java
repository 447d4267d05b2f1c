/*
 * Shows a steps-per-second metric from the cache on a dial, with a needle for the latest reading
 * and a pin for the highest reading seen so far. The constructor finds the metric by its localized
 * name and subscribes to list changes, so the lookup is repeated whenever the cache's list
 * changes. refresh reads the metric's last value and passes it to setStepsPerSecond, which moves
 * both pointers and widens the scale if needed. doLayout keeps the chart square and centred.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.resources.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Point;
import java.text.NumberFormat;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;

public class StepsPerSecondPanel extends JPanel implements MICListChangeListener {

	DefaultValueDataset currentStepsPerSecond;
	DefaultValueDataset peakStepsPerSecond;
	MetricsInfoCache mic;
	MetricStatusInfo msi;
	protected StandardDialScale scale;
	private static final String TAG = Strings.get("stats.trimc.stepsPerSecond");
	
	protected ChartPanel chartpanel;

	/**
	 * The metric is looked up before the listener is registered, so if no metric name contains
	 * TAG, the IllegalArgumentException leaves no listener behind.
	 */
	public StepsPerSecondPanel(MetricsInfoCache mic) {
		
		// With no layout manager, doLayout alone places and sizes chartpanel.
		setLayout(null);
				
		this.mic = mic;
		
		findTheRightMetric();
		
		mic.addListChangeListener(this);
		
		currentStepsPerSecond = new DefaultValueDataset(0D);
		peakStepsPerSecond = new DefaultValueDataset(0D);
		DialPlot dialplot = new DialPlot();

		dialplot.setView(0D, 0D, 1D, 1D);
		dialplot.setDataset(0, currentStepsPerSecond);
		dialplot.setDataset(1, peakStepsPerSecond);	
		// Make the panel look not so awful
		StandardDialFrame standarddialframe = new StandardDialFrame();
		standarddialframe.setBackgroundPaint(Color.lightGray);
		standarddialframe.setForegroundPaint(Color.darkGray);
		dialplot.setDialFrame(standarddialframe);
		GradientPaint gradientpaint = new GradientPaint(new Point(), new Color(255, 255, 255), new Point(), new Color(170, 170, 220));
		DialBackground dialbackground = new DialBackground(gradientpaint);
		dialplot.setBackground(dialbackground);
		// The scale runs from 0 to 100 and sweeps 300 degrees clockwise from -120. It has major
		// ticks every 10, with 4 minor ticks between them.
		scale = new StandardDialScale(0, 100, -120, -300, 10.0D, 4);
		scale.setTickRadius(0.88D);
		scale.setTickLabelOffset(0.14999999999999999D);
		scale.setTickLabelFont(new Font("Dialog", Font.PLAIN, 14));
		scale.setTickLabelFormatter(NumberFormat.getIntegerInstance());		
		DialPointer.Pointer currentStepsPerSecondPointer = new DialPointer.Pointer(0);
		dialplot.addScale(0, scale);		
		// The pin's dataset 1 is tied to the same scale as the needle, so both read against one
		// set of bounds.
		dialplot.mapDatasetToScale(1, 0);
		dialplot.addPointer(currentStepsPerSecondPointer);
		DialPointer.Pin peakStepsPin = new DialPointer.Pin(1);
		peakStepsPin.setRadius(0.55);
		dialplot.addPointer(peakStepsPin);
		DialCap dialcap = new DialCap();
		dialcap.setRadius(0.10000000000000001D);
		dialplot.setCap(dialcap);
		JFreeChart jfreechart = new JFreeChart(dialplot);
		jfreechart.setTitle(TAG);		
		chartpanel = new ChartPanel(jfreechart);
		add(chartpanel);
		
	}

	private void findTheRightMetric() {
		this.msi = null;
		
		for (MetricStatusInfo msi : mic.getMSIList()) {
			if (msi.getName().contains(TAG)) {
				this.msi = msi;
				break;
			}
		}
		
		if (this.msi == null) {
			throw new IllegalArgumentException("Can't find steps per second in metrics");
		}
		
		
	}
	
	@Override
	public void doLayout() {
		
		// we want to display the dial as big as we can, given how large 
		// this specific panel is
		int span = Math.min(getWidth(), getHeight());
		// For example, a 400x300 panel gives span 300, x 50 and y 0.
		int x = (getWidth()-span)/2;
		int y = (getHeight()-span)/2;
		
		chartpanel.setBounds(x, y, span, span);
		
	}
	
	public void setStepsPerSecond(double stepsPerSecond) {
		
		// The peak only ever rises and is never reset.
		if (stepsPerSecond > peakStepsPerSecond.getValue().doubleValue()) {
			peakStepsPerSecond.setValue(stepsPerSecond);
		}
		
		currentStepsPerSecond.setValue(stepsPerSecond);
		
		// This rounds up to the next multiple of 100 strictly above the value: 250.4 becomes 300,
		// and exactly 300.0 becomes 400. Major ticks become a tenth of that bound. The scale never
		// shrinks back.
		if (scale.getUpperBound() < stepsPerSecond) {
			int newUpperBound = (int) stepsPerSecond+1;
			while (newUpperBound%100!=0) {
				newUpperBound++;
			}		
			scale.setUpperBound(newUpperBound);
			scale.setMajorTickIncrement(((double) newUpperBound)/10);
		}
		
	}	
	
	public void refresh() {
		try {
			// Any failure, such as a non-numeric value, is swallowed, and the dial is left
			// unchanged.
			Object o = msi.getLastValue();
			if (o != null) {
				setStepsPerSecond(Double.parseDouble(o.toString()));
			}	
		} catch (Exception e) {
		}
	}

	/**
	 * If the new list lacks the metric, this throws to the notifier, and msi is left null.
	 */
	public void listChanged(MetricsInfoCache mic) {
		this.mic = mic;
		findTheRightMetric();
	}
	
}
