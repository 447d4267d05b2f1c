package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaPrefs;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The options of the interactive run: whether call-result and step-response events are shown,
 * whether an automatic run cleans up at its end, the pause between steps of an automatic run (ms)
 * and the Pathfinder version used. The choices are kept in the persistent preferences.
 */
public class WalkThruPanelPrefs extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final String PREF = "itr.prefs.";
	private static final int MAX_PACE = 10000;

	private final JCheckBox showCallResult = new JCheckBox(ModuleLegacy.resources.get("itr.prefs.showcallresult"));
	private final JCheckBox showNodeResponseEvents = new JCheckBox(ModuleLegacy.resources.get("itr.prefs.shownoderesponse"));
	private final JCheckBox autoCleanup = new JCheckBox(ModuleLegacy.resources.get("itr.prefs.autocleanup"));
	private final JSlider pace = new JSlider(0, MAX_PACE, 0);
	private final JSpinner pathfinderVersion = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));

	public WalkThruPanelPrefs() {
		super(new GridBagLayout());
		showCallResult.setSelected(LisaPrefs.getBool(PREF + "showcallresult", true));
		showNodeResponseEvents.setSelected(LisaPrefs.getBool(PREF + "shownoderesponse", true));
		autoCleanup.setSelected(LisaPrefs.getBool(PREF + "autocleanup", true));
		pace.setValue(Math.max(0, Math.min(MAX_PACE, LisaPrefs.getInt(PREF + "pace", 0))));
		pathfinderVersion.setValue(Integer.valueOf(Math.max(0, LisaPrefs.getInt(PREF + "pathfinderversion", 0))));

		showCallResult.addActionListener(e -> LisaPrefs.setPersistentPref(PREF + "showcallresult", String.valueOf(showCallResult.isSelected())));
		showNodeResponseEvents.addActionListener(e -> LisaPrefs.setPersistentPref(PREF + "shownoderesponse", String.valueOf(showNodeResponseEvents.isSelected())));
		autoCleanup.addActionListener(e -> LisaPrefs.setPersistentPref(PREF + "autocleanup", String.valueOf(autoCleanup.isSelected())));
		pace.addChangeListener(e -> {
			if (!pace.getValueIsAdjusting()) {
				LisaPrefs.setPersistentPref(PREF + "pace", String.valueOf(pace.getValue()));
			}
		});
		pathfinderVersion.addChangeListener(e -> LisaPrefs.setPersistentPref(PREF + "pathfinderversion", String.valueOf(pathfinderVersion.getValue())));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(showCallResult, gbc);
		add(showNodeResponseEvents, gbc);
		add(autoCleanup, gbc);
		gbc.gridwidth = 1;
		add(new JLabel(ModuleLegacy.resources.get("itr.prefs.pace")), gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		add(pace, gbc);
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		add(new JLabel(ModuleLegacy.resources.get("itr.prefs.pathfinderversion")), gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weighty = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		add(pathfinderVersion, gbc);
	}

	public boolean isShowCallResultOn() {
		return showCallResult.isSelected();
	}

	public boolean isShowNodeResponseEventsOn() {
		return showNodeResponseEvents.isSelected();
	}

	public boolean isAutoCleanupAutoOn() {
		return autoCleanup.isSelected();
	}

	/** the pause between the steps of an automatic run, in ms */
	public int getAutoDelayPace() {
		return pace.getValue();
	}

	/** Sets the pause between the steps of an automatic run, in ms. */
	public void setSliderValue(int value) {
		pace.setValue(value);
	}

	public int getPathfinderVersion() {
		return ((Integer) pathfinderVersion.getValue()).intValue();
	}
}
