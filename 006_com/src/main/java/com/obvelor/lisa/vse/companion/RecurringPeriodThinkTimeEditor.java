/*
 * Swing panel that edits the recurring-period companion held by the controller. display builds the
 * widgets once, then loads the companion's values into them. save checks the fields through
 * isEditorValid and, if they pass, pushes them into the companion with configure; if not, it shows
 * an error dialog and leaves the companion unchanged. Both paths fetch the companion through
 * getOrCreateCompanion, which creates a new one and hands it to controller.migrate when the
 * controller has none.
 */
package com.obvelor.lisa.vse.companion;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.CustomCompanionEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.companion.BaseRecurringSchedule.StartTimeBoundary;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.PeriodType;
import org.joda.time.ReadablePeriod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NonNls
public class RecurringPeriodThinkTimeEditor extends CustomCompanionEditor {

	private static final Logger log = LoggerFactory.getLogger(RecurringPeriodThinkTimeEditor.class);
	private static final long serialVersionUID = 1840237007926553837L;
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.vse.companion.RecurringPeriodThinkTimeEditor";
	private CompanionController controller;

	@NonNls
	public static final String START_LABEL = "StartLabel";
	@NonNls
	public static final String ENABLED_LABEL = "EnabledLabel";
	@NonNls
	public static final String LOOPED_LABEL = "LoopedLabel";
	@NonNls
	public static final String SEND_ALL_AT_ONCE_LABEL = "SendAllAtOnceLabel";
	@NonNls
	public static final String DURATION_LABEL = "DurationLabel";
	@NonNls
	public static final String QUANTITY_LABEL = "QuantityLabel";
	@NonNls
	public static final String HELP_STRING_KEY = "HelpString";

	/**
	 * Looked up once at class load. MINUTES and HOURS also serve as the unit combo items, and save
	 * tells the units apart by comparing the selected item with HOURS.
	 */
	private static final String HELP_STRING = ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.HelpString", new String[0]);
	private static final String HOURS = ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.hours", new String[0]);
	private static final String MINUTES = ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.minutes", new String[0]);

	private static final String[] PERIOD_UNITS_OPTIONS = {MINUTES, HOURS};
	
	/**
	 * Insertion order fixes the combo order: immediate, quarter hour, half hour, hour. display
	 * uses the map to turn the companion's enum back into the matching combo item.
	 */
	private Map<StartTimeBoundary, StartTimeBoundaryItem> startTimeBoundaryOptionsMap = new LinkedHashMap<StartTimeBoundary, StartTimeBoundaryItem>();
	/**
	 * Pairs the enum with its localized label; toString supplies the text the combo shows.
	 */
	private class StartTimeBoundaryItem {
		final String description;
		final StartTimeBoundary startTimeBoundary;
		
		StartTimeBoundaryItem(StartTimeBoundary startTimeBoundary, String description) {
			this.startTimeBoundary = startTimeBoundary;
			this.description = description;
		}
		@Override
		public String toString() {
			return description;
		}
		
	}
	private JLabel startLabel = new JLabel(ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.StartLabel", new String[0]));
	private JCheckBox enabled = new JCheckBox(ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.EnabledLabel", new String[0]), true);
	/**
	 * Built in setupStartBoundaryOptions, so it stays null until display has run setup once.
	 */
	private JComboBox<StartTimeBoundaryItem> startTimeBoundary;
	private JLabel periodDurationLabel = new JLabel(ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.DurationLabel", new String[0]));
	private JTextField periodDuration = new JTextField(3);
	private JComboBox<String> periodUnits = new JComboBox<String>(PERIOD_UNITS_OPTIONS);
	private JLabel quantityLabel = new JLabel(ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.QuantityLabel", new String[0]));

	private JTextField quantity = new JTextField(3);

	private JCheckBox looped = new JCheckBox(ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.LoopedLabel", new String[0]), true);
	private JCheckBox sendAllAtOnce = new JCheckBox(
			ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.SendAllAtOnceLabel", new String[0]), false);
	/**
	 * Makes sure setup adds the widgets only once, however many times display runs.
	 */
	private AtomicBoolean isSetup = new AtomicBoolean(false);

	@Override
	protected void setCompanionInfo(TestCaseInfo tc, CompanionController comp) {
		this.controller = comp;
		this.getOrCreateCompanion();
	}

	/**
	 * Gets the companion from the controller's custom parameters. If there is none, it creates a
	 * default companion and passes it to controller.migrate with the current test case.
	 */
	private RecurringPeriodThinkTimeCompanion getOrCreateCompanion() {
		RecurringPeriodThinkTimeCompanion result = (RecurringPeriodThinkTimeCompanion) controller
				.getCustomParameters();
		if (result == null) {
			result = new RecurringPeriodThinkTimeCompanion();
			controller.migrate(controller.getTestCase(), result);
		}
		return result;
	}

	@Override
	public String getHelpString() {
		return HELP_STRING;
	}

	/**
	 * Returns null when the fields are acceptable, otherwise a message. Duration and quantity are
	 * checked even when the companion is disabled; the boundary is checked only when it is
	 * enabled.
	 */
	@Override
	public String isEditorValid() {

		// Whitespace-only input counts as empty, because the text is trimmed first.
		if (periodDuration.getText().trim().length() < 1) {
			return "Duration cannot be empty";
		}
		try {
			// Parsed as an int, the same way save parses it.
			Integer.valueOf(periodDuration.getText().trim());
		} catch (NumberFormatException e) {
			return "Duration is not a valid number " + periodDuration.getText().trim();
		}
		if (quantity.getText().trim().length() < 1) {
			return "Quantity cannot be empty";
		}
		try {
			// Parsed as a long, the same way save passes it to configure; for example "6" passes
			// and "6x" fails.
			Long.valueOf(quantity.getText().trim());
		} catch (NumberFormatException e) {
			return "Quantity should be a valid number " + quantity.getText();
		}
		if (!enabled.isSelected()) {
			return null;
		}
		if (startTimeBoundary.getSelectedItem() == null) {
			return "Start time boundary not selected";
		}
		return null;
	}

	@Override
	public void display() {

		RecurringPeriodThinkTimeCompanion companion = getOrCreateCompanion();
		// getAndSet returns false only on the first call, so only that call builds the widgets.
		if (!isSetup.getAndSet(true)) {
			setup();
		}
		enabled.setSelected(companion.isEnabled());
		// A boundary that is not in the map gives null here.
		startTimeBoundary.setSelectedItem(startTimeBoundaryOptionsMap.get(companion.getStartTimeBoundary()));
		// The minutes branch runs when the stored type is PeriodType.minutes(); any other type is
		// shown as hours. For example, Minutes 60 displays "60" with the minutes unit, and Hours 2
		// displays "2" with the hours unit.
		if (companion.getPeriodType() == PeriodType.minutes()) {
			periodUnits .setSelectedItem(MINUTES);
			periodDuration.setText(String.valueOf(companion.getPeriod().toPeriod().getMinutes()));
			log.debug("minutes : " + String.valueOf(companion.getPeriod().toPeriod().getMinutes()));
		} else {
			periodUnits .setSelectedItem(HOURS);
			periodDuration.setText(String.valueOf(companion.getPeriod().toPeriod().getHours()));
			log.debug("hours : " + String.valueOf(companion.getPeriod().toPeriod().getHours()));
		}
		
		
		quantity.setText(String.valueOf(companion.getQuantity()));
		looped.setSelected(companion.isRepeatDaily());
		sendAllAtOnce.setSelected(companion.isSendAllAtOnce());

	}

	private void setup() {
		setupStartBoundaryOptions();
		// The layout places each widget by the name passed to add below.
		setLayout(new ExpressionLayout("RecurringPeriodThinkTimeEditor.layout"));
		add("enabled", enabled);
		add("startLabel", startLabel);
		add("startTimeBoundary", startTimeBoundary);
		add("periodDurationLabel", periodDurationLabel);
		add("periodDuration", periodDuration);
		add("periodUnits", periodUnits);
		add("quantityLabel", quantityLabel);
		add("quantity", quantity);
		add("looped", looped);
		// The send-all-at-once box is registered under the layout name "batched".
		add("batched", sendAllAtOnce);
	}

	private void setupStartBoundaryOptions() {
		startTimeBoundaryOptionsMap.put(StartTimeBoundary.IMMEDIATE, new StartTimeBoundaryItem(StartTimeBoundary.IMMEDIATE, ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.StartImmediately", new String[0])));
		startTimeBoundaryOptionsMap.put(StartTimeBoundary.QUARTER_HOUR, new StartTimeBoundaryItem(StartTimeBoundary.QUARTER_HOUR, ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.StartOnQuarterHour", new String[0])));
		startTimeBoundaryOptionsMap.put(StartTimeBoundary.HALF_HOUR, new StartTimeBoundaryItem(StartTimeBoundary.HALF_HOUR, ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.StartOnHalfHour", new String[0])));
		startTimeBoundaryOptionsMap.put(StartTimeBoundary.HOUR, new StartTimeBoundaryItem(StartTimeBoundary.HOUR, ModuleVSE.resources.get("RecurringPeriodThinkTimeEditor.StartOnHour", new String[0])));
		// The combo items come from the map values in insertion order, with immediate selected by
		// default.
		startTimeBoundary = new JComboBox<StartTimeBoundaryItem>(startTimeBoundaryOptionsMap.values().toArray(new StartTimeBoundaryItem[startTimeBoundaryOptionsMap.size()]));
		startTimeBoundary.setSelectedItem(startTimeBoundaryOptionsMap.get(StartTimeBoundary.IMMEDIATE));
	}
	
	@Override
	public void save() {
		// Invalid input leaves the companion untouched and only shows a dialog.
		RecurringPeriodThinkTimeCompanion companion = getOrCreateCompanion();
		final String errorMessage = isEditorValid();
		if (errorMessage == null) {
			int periodDuration = Integer.valueOf(this.periodDuration.getText().trim());
			log.debug("saving durationInput " + periodDuration );
			// "90" with the minutes unit becomes Minutes 90, and "2" with the hours unit becomes
			// Hours 2. configure then records the matching period type.
			final ReadablePeriod period = (periodUnits.getSelectedItem().equals(HOURS) ? Hours.hours(periodDuration) : Minutes.minutes(periodDuration));
			log.debug("duration converted to Period " + period );
			// configure derives the schedule type from the send-all-at-once box and rebuilds the
			// companion's schedule factory.
			companion.configure(enabled.isSelected(), looped.isSelected(), sendAllAtOnce.isSelected(),
					((StartTimeBoundaryItem) startTimeBoundary.getSelectedItem()).startTimeBoundary,
					period, Long.valueOf(quantity.getText().trim()));
		} else {
			LisaGuiPanel.errorMsg(this, "Error in configuration", errorMessage);
		}
	}


}
