package com.obvelor.lisa.stats;

import com.obvelor.lisa.resources.Strings;

import java.awt.BorderLayout;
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
 * Displays a slider that sets a statistics sampling interval value.
 */
public class SampleRateSliderPanel extends JPanel {

	private static Log cat = LogFactory
			.getLog("com.obvelor.lisa.stats.SampleRateSliderPanel");
	private JSlider js;
	private MetricsInfoCache mic = null;

	/**
	 * Slider positions index this table, so it must stay sorted and keep one entry per label key 0
	 * to 12; values are seconds, e.g. index 4 is 60 (one minute), index 12 is 86400 (one day).
	 */
	private static int[] sampleRates = { 1, 5, 10, 30, 60, 300, 600, 1200,
			1800, 3600, 7200, 18000, 86400 };

	/**
	 * Labels restart their count at each unit name: positions 5 to 8 read 5, 10, 20, 30 minutes
	 * (300 to 1800 seconds), and positions 10 and 11 read 2 and 5 hours.
	 */
	private static Dictionary sampleLabels = new Hashtable();
	static {
		sampleLabels.put(new Integer(0), new JLabel(Strings
				.get("stats.sampslid.secondL")));
		sampleLabels.put(new Integer(1), new JLabel("5"));
		sampleLabels.put(new Integer(2), new JLabel("10"));
		sampleLabels.put(new Integer(3), new JLabel("30"));
		sampleLabels.put(new Integer(4), new JLabel(Strings
				.get("stats.sampslid.minuteL")));
		sampleLabels.put(new Integer(5), new JLabel("5"));
		sampleLabels.put(new Integer(6), new JLabel("10"));
		sampleLabels.put(new Integer(7), new JLabel("20"));
		sampleLabels.put(new Integer(8), new JLabel("30"));
		sampleLabels.put(new Integer(9), new JLabel(Strings
				.get("stats.sampslid.hourlyL")));
		sampleLabels.put(new Integer(10), new JLabel("2"));
		sampleLabels.put(new Integer(11), new JLabel("5"));
		sampleLabels.put(new Integer(12), new JLabel(Strings
				.get("stats.sampslid.dailyL")));
	}

	private static int DEFAULT_SAMPLE_INDEX = 2;

	/**
	 * Index 2 gives a default of 10 seconds.
	 */
	public static int DEFAULT_SAMPLE_RATE = sampleRates[DEFAULT_SAMPLE_INDEX];

	/**
	 * Renders the slider and sets up listeners without a metric/stat cache.
	 * 
	 * @param horizontal
	 *            boolean true to force horizontal orientation, false to place
	 *            vertically
	 */
	public SampleRateSliderPanel(boolean horizontal) {
		setup(horizontal);
		setMetricInfoCache(null);
	}

	/**
	 * Renders a horizontal slider bound to the given cache.
	 * 
	 * @param mic
	 *            The MetricsInfoCache in effect
	 */
	public SampleRateSliderPanel(MetricsInfoCache mic) {
		this(mic, true);

	}

	/**
	 * Renders the slider and sets up listeners.
	 * 
	 * @param mic
	 *            the MetricsInfoCache in effect
	 * @param horizontal
	 *            boolean true to force horizontal orientation, false to place
	 *            vertically
	 */
	public SampleRateSliderPanel(MetricsInfoCache mic, boolean horizontal) {
		setup(horizontal);
		setMetricInfoCache(mic);
	}

	/**
	 * 
	 * @return the sample rate currently in effect
	 */
	public int getSampleRate() {
		// The slider value is an index, not seconds; this converts it through sampleRates.
		return sampleRates[js.getValue()];
	}

	/**
	 * Stops user use of this slider
	 */
	public void disableUse() {
		js.setEnabled(false);
	}

	/**
	 * Sets a MetricsInfoCache and moves the slider to its controller's
	 * current sample rate.
	 * 
	 * @param mic
	 *            the MetricsInfoCache in effect
	 */
	public void setMetricInfoCache(MetricsInfoCache mic) {
		this.mic = mic;
		// With no cache or no controller the slider stays at the default position.
		if (mic != null && mic.getController() != null) {
			try {
				setSampleSeconds(mic.getController().getSampleRate());
			} catch (Exception ex) {
				cat.error(Strings.get("stats.sampslid.badchange"), ex);
			}
		}
	}

	private void setup(boolean horizontal) {

		try {
			setLayout(new BorderLayout());
			js = new JSlider(horizontal ? JSlider.HORIZONTAL
					: JSlider.VERTICAL, 0, sampleRates.length - 1,
					DEFAULT_SAMPLE_INDEX);
			js.setMajorTickSpacing(1);
			js.setPaintTicks(true);
			js.setPaintLabels(true);
			js.setLabelTable(sampleLabels);
			js.setToolTipText(Strings.get("gui.metrics.sample.slider.tt", ""));
			add(js, BorderLayout.CENTER);

			js.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Waiting for the drag to finish sends one rate change per drag instead of one
					// per intermediate position.
					if (js.getValueIsAdjusting())
						return;
					if (mic == null)
						return;
					try {
						// A cache with a null controller makes this throw; the error is logged and
						// the slider keeps its new position.
						mic.getController().setSampleRate(getSampleRate());
					} catch (Exception ex) {
						cat.error(Strings.get("stats.sampslid.badchange"), ex);
					}

				}
			});
		} catch (Throwable tw) {
			cat.error(Strings.get("stats.sampslid.setupprob"), tw);
		}
	}

	/**
	 * Sets the sampling rate to the index prescribed by the incoming seconds
	 * 
	 * @param secs
	 *            the number of seconds representing the desired sample rate in
	 *            effect.
	 * @return true if the prescribed second value matches a value on the slider
	 *         scale
	 */
	public boolean setSampleSeconds(int secs) {
		// Only exact matches move the slider; 15 seconds, for instance, returns false and leaves
		// it unchanged.
		int i = 0;
		for (i = 0; i < sampleRates.length; i++) {
			int rate = sampleRates[i];
			if (rate == secs) {
				setNewSampleRate(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the slider dragger position to the incoming index integer.
	 * 
	 * @param index
	 *            the position on the slider to set the dragger (see setup)
	 */
	public void setNewSampleRate(int index) {
		js.setValue(index);

	}
}
