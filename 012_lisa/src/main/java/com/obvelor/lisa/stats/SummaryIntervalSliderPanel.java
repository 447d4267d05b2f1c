/*
 * A slider over eleven fixed interval sizes; slider positions 0 to 10 map through sampleRates to
 * sizes from 10 to 500. When built with a cache, the constructor first moves the slider to the
 * controller's current size, and each settled slider change sends the chosen size to the
 * controller. Without a cache, the slider only reports its position through
 * getSamplesPerIntervalRate.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.resources.Strings;

import java.awt.BorderLayout;
import java.rmi.RemoteException;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A panel with a slider that sets the interval size on the
 * MetricsInfoCache's controller. Without a cache the slider
 * changes nothing.
 */
public class SummaryIntervalSliderPanel extends JPanel  {

	private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.SummaryIntervalSliderPanel");
	private JSlider js;
	private MetricsInfoCache mic;
	
	// index = slider position
	// value = the printed value, which is passed to the
	// controller's setIntervalSize
	private static int sampleRates[] = new int[]{ 10, 25, 50, 60, 75, 100, 150, 200, 300, 400, 500 };
	/**
	 * Keys are slider positions, and each label's text must match sampleRates at the same index.
	 * These static JLabel instances are shared by every slider.
	 */
	private static Dictionary sampleLabels = new Hashtable();
	static {
		sampleLabels.put(new Integer(0), new JLabel("10"));
		sampleLabels.put(new Integer(1), new JLabel("25"));
		sampleLabels.put(new Integer(2), new JLabel("50"));
		sampleLabels.put(new Integer(3), new JLabel("60"));
		sampleLabels.put(new Integer(4), new JLabel("75"));
		sampleLabels.put(new Integer(5), new JLabel("100"));
		sampleLabels.put(new Integer(6), new JLabel("150"));
		sampleLabels.put(new Integer(7), new JLabel("200"));
		sampleLabels.put(new Integer(8), new JLabel("300"));
		sampleLabels.put(new Integer(9), new JLabel("400"));
		sampleLabels.put(new Integer(10),new JLabel("500"));
	}
	
	/**
	 * Index 0 selects a rate of 10, the starting position for each new slider.
	 */
	private static int DEFAULT_SAMPLE_INDEX = 0;
	public static int DEFAULT_SAMPLE_RATE = sampleRates[DEFAULT_SAMPLE_INDEX];

	/**
	 * Creates the slider without a MetricsInfoCache.
	 */
	public SummaryIntervalSliderPanel(boolean vertical ) {
		this(null,vertical);
	}
	/**
	 * setup runs first because setSamplesPerInterval needs js. If the controller's size is, say,
	 * 60, the slider moves to index 3, and the change listener sends 60 back to the controller. If
	 * the size is 10, the value does not change and no event fires. A size not in the list, such
	 * as 70, leaves the slider at 10.
	 */
	public SummaryIntervalSliderPanel(MetricsInfoCache mic, boolean vertical) {
		this.mic = mic;
		setup(vertical);
		if ( (mic!=null) && (mic.getController()!=null) ) {
			try {
				setSamplesPerInterval(mic.getController().getIntervalSize());
			} catch (RemoteException e) {
				cat.error("Can't get interval size; giving up..",e);
			}
		}
	}
	/**
	 * Reads the current position through sampleRates; position 3 gives 60.
	 */
	public int getSamplesPerIntervalRate() {
		return sampleRates[js.getValue()];
	}
	public void disableUse() {
		js.setEnabled(false);
	}
	/**
	* Moves the slider to the given interval size if it is one of the offered rates.
	*
	* @param samps interval size to select
	* @return true if the size was found
	*/
	public boolean setSamplesPerInterval( int samps ) {
		// Linear search for an exact match. A value not in the list returns false and leaves the
		// slider where it was.
		for ( int i=0; i<sampleRates.length; i++ ) {
			int rate = sampleRates[i];
			if ( rate == samps ) {
				setNewIntervalRate(i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Index values outside 0 to 10 are clamped to the slider's range by the default model.
	 */
	public void setNewIntervalRate(int index) {
		js.setValue( index );
	}

	private void setup(boolean vertical) {
		try {
			setLayout( new BorderLayout() );
			
			// The range is 0 to sampleRates.length-1, which is 10, one position per rate.
			js = new JSlider( vertical?JSlider.VERTICAL:JSlider.HORIZONTAL, 0, 
					sampleRates.length-1, DEFAULT_SAMPLE_INDEX );
			
			js.setMajorTickSpacing(1);
			js.setPaintTicks(true);
			js.setPaintLabels(true);
			
			js.setLabelTable( sampleLabels );
			
			js.setToolTipText( Strings.get("gui.metrics.interval.slider.tt", "") );

			add(js,BorderLayout.CENTER);

			// Only with a cache does moving the slider reach a controller.
			if ( mic != null ) {
				js.addChangeListener( new ChangeListener() {
					public void stateChanged( ChangeEvent e ) {
						// Skips events while the user is still dragging, so only the settled
						// position is sent.
						if ( js.getValueIsAdjusting() ) return;
						// The controller is checked on every event, so a controller that becomes
						// null later is simply skipped.
						if ( mic.getController() == null ) return;
						try {
							mic.getController().setIntervalSize( sampleRates[js.getValue()] );
						} catch ( RemoteException e1 ) {
							cat.error(Strings.get("stats.summintsld.badchange"),e1);
						}
					}
				});
			}
			
		
		} catch (Throwable tw ) {
			cat.error(Strings.get("stats.summintsld.setupprob")  , tw);
		}
	}
}
