/*
 * Builds a per-test editor for three playback timings: the delay before each event, the
 * wait-for-component timeout and the delay after each event. Each timing is shown as a label, a
 * TimePanel and an "Override global setting" check box. The constructor copies the starting values
 * and check box states from an InputSwingTestAction. updateEnabled keeps each label and TimePanel
 * enabled only while its check box is ticked, and every check box reports to this panel's
 * actionPerformed, which reruns it. Callers read the results through the getters; the time getters
 * pass the playback defaults from a new SwingTestSettings to TimePanel.getTime.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.swing.common.settings.SwingTestSettings;
import com.obvelor.lisa.swing.common.testactions.InputSwingTestAction;
import com.obvelor.lisa.swing.server.utils.TimePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 * PlaybackSettingsPanel
 * Description: This panel displays general playback settings
 * which apply to the current test only.
 */

public class PlaybackSettingsPanel extends JPanel implements ActionListener {

	/**
	 * Each setting is a check box, a TimePanel and a label, and the check box decides whether the
	 * other two are enabled.
	 */
	private JCheckBox overrideGlobalWaitForComponentTimeoutCheckBox;
	private TimePanel waitForComponentTimeoutPanel;
	private JLabel waitForComponentTimeoutLabel;
	private JCheckBox overrideGlobalDelayBeforeCheckBox;
	private TimePanel delayBeforeMillisPanel;
	private JLabel delayBeforeLabel;
	private JCheckBox overrideGlobalDelayAfterCheckBox;
	private TimePanel delayAfterMillisPanel;
	private JLabel delayAfterLabel;

    public PlaybackSettingsPanel(InputSwingTestAction swingTestAction) {
		super();
		// The test action is only read during setup and is not kept, so later changes stay in the
		// widgets until a caller asks the getters for them.
		initialize(swingTestAction);
	}

    private void initialize(InputSwingTestAction swingTestAction) {

        this.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        this.setLayout(new GridBagLayout());
		// One constraints object is reused for every add. Each row therefore resets gridwidth,
		// fill and weightx, because a value left over from the previous add carries into the next
		// cell.
		GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;

        // Global delay-before setting...
        overrideGlobalDelayBeforeCheckBox = new JCheckBox("Override global setting");
        overrideGlobalDelayBeforeCheckBox.addActionListener(this);
        // The starting state comes from the test action; updateEnabled at the end of initialize
        // applies it to the label and TimePanel.
        overrideGlobalDelayBeforeCheckBox.setSelected(swingTestAction.isOverrideGlobalDelayBeforeTime());

        delayBeforeLabel = new JLabel("Auto-delay time before event playback (millis):");
        delayBeforeMillisPanel = new TimePanel();
        delayBeforeMillisPanel.setTime(swingTestAction.getDelayBeforeMillis());

        // Each row puts the label, the TimePanel, an 11-pixel gap and the check box in single
        // cells. A zero-width strut with REMAINDER and weightx 1 then closes the row and takes all
        // spare width, so the controls stay packed to the left.
        this.add(delayBeforeLabel ,constraints);
        this.add(delayBeforeMillisPanel, constraints);
        constraints.fill = GridBagConstraints.NONE;
		this.add(Box.createHorizontalStrut(11), constraints);
		this.add(overrideGlobalDelayBeforeCheckBox, constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1;
		this.add(Box.createHorizontalStrut(0), constraints);

		// Vertical strut
		constraints.weightx = 0;
        // gridwidth is still REMAINDER, so this 11-pixel vertical strut sits on a row of its own
        // and spaces the settings apart. weightx was reset first so this row adds no horizontal
        // weight.
        this.add(Box.createVerticalStrut(11), constraints);

        // Global wait-for-component-timeout setting...
        overrideGlobalWaitForComponentTimeoutCheckBox = new JCheckBox("Override global setting");
        overrideGlobalWaitForComponentTimeoutCheckBox.addActionListener(this);
        overrideGlobalWaitForComponentTimeoutCheckBox.setSelected(swingTestAction.isOverrideGlobalWaitForComponentTimeout());

        waitForComponentTimeoutLabel = new JLabel("Wait for component timeout (millis):");
        waitForComponentTimeoutPanel = new TimePanel();
        waitForComponentTimeoutPanel.setTime(swingTestAction.getWaitForComponentTimeoutMillis());

        // gridwidth must go back to 1, because it is still REMAINDER from the strut row and would
        // otherwise put the label on a row alone.
        constraints.gridwidth = 1;
        this.add(waitForComponentTimeoutLabel, constraints);
        this.add(waitForComponentTimeoutPanel, constraints);
        constraints.fill = GridBagConstraints.NONE;
        this.add(Box.createHorizontalStrut(11), constraints);
        this.add(overrideGlobalWaitForComponentTimeoutCheckBox, constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        this.add(Box.createHorizontalStrut(0), constraints);

        // Vertical strut
        constraints.weightx = 0;
        this.add(Box.createVerticalStrut(11), constraints);

		// Global delay-after setting...
        overrideGlobalDelayAfterCheckBox = new JCheckBox("Override global setting");
        overrideGlobalDelayAfterCheckBox.addActionListener(this);
        overrideGlobalDelayAfterCheckBox.setSelected(swingTestAction.isOverrideGlobalDelayAfterTime());

        delayAfterLabel = new JLabel("Auto-delay time after event playback (millis):");
        delayAfterMillisPanel = new TimePanel();
        delayAfterMillisPanel.setTime(swingTestAction.getDelayAfterMillis());

        constraints.gridwidth = 1;
        this.add(delayAfterLabel, constraints);
        this.add(delayAfterMillisPanel, constraints);
        constraints.fill = GridBagConstraints.NONE;
        this.add(Box.createHorizontalStrut(11), constraints);
        this.add(overrideGlobalDelayAfterCheckBox, constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.weightx = 1;
        this.add(Box.createHorizontalStrut(0), constraints);

        // Vertical strut
        constraints.weightx = 0;
        this.add(Box.createVerticalStrut(11), constraints);

        // The last filler gets weighty 1, so any extra height collects below the three rows and
        // they stay at the top of the panel.
        constraints.weightx = 0;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        this.add(Box.createVerticalStrut(0), constraints);

        // This must run after all the widgets exist, since it touches every label, TimePanel and
        // check box.
        updateEnabled();
	}

	/**
	 * A ticked check box makes the per-test value editable, and an unticked one greys it out. For
	 * example, a test action with the delay-after override off opens with that row disabled.
	 */
	private void updateEnabled() {

        delayBeforeLabel.setEnabled(overrideGlobalDelayBeforeCheckBox.isSelected());
		delayBeforeMillisPanel.setEnabled(overrideGlobalDelayBeforeCheckBox.isSelected());

        delayAfterLabel.setEnabled(overrideGlobalDelayAfterCheckBox.isSelected());
        delayAfterMillisPanel.setEnabled(overrideGlobalDelayAfterCheckBox.isSelected());

		waitForComponentTimeoutLabel.setEnabled(overrideGlobalWaitForComponentTimeoutCheckBox.isSelected());
		waitForComponentTimeoutPanel.setEnabled(overrideGlobalWaitForComponentTimeoutCheckBox.isSelected());
	}

	/**
	 * All three check boxes share this listener, so any toggle recomputes every row, and the event
	 * source is never inspected.
	 */
	public void actionPerformed(ActionEvent event) {
		updateEnabled();
	}

	public boolean getOverrideGlobalWaitForComponentTimeout() {
	    return overrideGlobalWaitForComponentTimeoutCheckBox.isSelected();
	}

	/**
	 * A new SwingTestSettings is built on every call, and its playback wait timeout is passed as
	 * the argument to getTime.
	 */
	public long getWaitForComponentTimeoutMillis() {
	    SwingTestSettings settings = new SwingTestSettings();
	    return waitForComponentTimeoutPanel.getTime(settings.getPlaybackSettings().getWaitForComponentTimeoutMillis());
	}

	public boolean getOverrideDelayBefore() {
        return overrideGlobalDelayBeforeCheckBox.isSelected();
    }

    /**
     * This follows the same pattern as the wait timeout getter, passing the global delay-before
     * value to getTime.
     */
    public long getDelayBeforeMillis() {
        SwingTestSettings settings = new SwingTestSettings();
        return delayBeforeMillisPanel.getTime(settings.getPlaybackSettings().getDelayBeforeMillis());
    }

    public boolean getOverrideDelayAfter() {
        return overrideGlobalDelayAfterCheckBox.isSelected();
    }

    /**
     * This follows the same pattern, passing the global delay-after value to getTime.
     */
    public long getDelayAfterMillis() {
        SwingTestSettings settings = new SwingTestSettings();
        return delayAfterMillisPanel.getTime(settings.getPlaybackSettings().getDelayAfterMillis());
    }
}
