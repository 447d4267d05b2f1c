package com.obvelor.util.swing.controls;

import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * This class implements a basic CRON editor for scheduling crons.
 */
public class CronEditor extends JPanel implements ActionListener {

	private static final Insets EMPTY_MARGIN     = new Insets(0, 0, 0, 0);
	/**
	 * Card names for the deck; their order must match the index constants below and the order of
	 * items in the run combo.
	 */
	private static final String[] TYPES          = {
		"One Time", "Every", "Daily", 
		"Weekly", "Monthly", "CRON"
	};

	private static final int ONE_TIME = 0;
	private static final int EVERY    = 1;
	private static final int DAILY    = 2;
	private static final int WEEKLY   = 3;
	private static final int MONTHLY  = 4;
	private static final int CRON     = 5;
	
	private DateTime  start; 
	private DateTime  stop;
	private JComboBox run;

	private CardLayout dealer;
	private JPanel     deck;

	private JTextField minutes;
	private JCheckBox  mon; 
	private JCheckBox  tue; 
	private JCheckBox  wed; 
	private JCheckBox  thu; 
	private JCheckBox  fri;
	private JCheckBox  sat;
	private JCheckBox  sun;
	private JTextField days;
	private JTextField cronStr;
	
	/**
	 * When true, the start and stop fields are disabled while "Every" is selected.
	 */
	private boolean everyXMinutesIsInterval;
	
	/**
	 * Construct a new instance of this class with the default layout.
	 */
	public CronEditor() {
		super(new ExpressionLayout());
		setup();
	}

	/**
	 * Initial configuration of editor
	 */
	private void setup() {
		// dateTime fields
		start = new DateTime();
		stop  = new DateTime();
		
		// run fields
		run         = new JComboBox<>(TYPES);
		minutes     = new JTextField(6);
		days        = new JTextField(10);
		cronStr     = new ITKOTextField(10);

		// run deck
		deck        = new JPanel(dealer = new CardLayout());
		buildTypeDeck();

		// layout all the components
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		// All labels share the widest label's width, so the fields line up in one column.
		add(new JLabel("Start:", SwingConstants.RIGHT), "name = 'startLabel'; w = max(w, stopLabel.w, runLabel.w); h = max(h, start.h)");
		add(start, "name = 'start'; x = startLabel.rx + 4; h = startLabel.h");
		add(new JLabel("Stop:", SwingConstants.RIGHT), "name = 'stopLabel'; y = startLabel.by + 4; w = startLabel.w; h = max(h, stop.h)");
		add(stop, "name = 'stop'; x = stopLabel.rx + 4; y = stopLabel.y; h = stopLabel.h");
		add(new JLabel("Run:", SwingConstants.RIGHT), "name = 'runLabel'; y = stopLabel.by + 4; w = startLabel.w; h = max(h, run.h)");
		add(run, "name = 'run'; x = runLabel.rx + 4; y = runLabel.y; h = runLabel.h");
		// The deck starts under the run combo and stretches to the right edge of the editor.
		add(deck, "name = 'deck'; x = run.x; y = runLabel.by + 4; place: rx = parent.rx");
		
		// bind event listener
		run.addActionListener(this);
	}
	
	/**
	 * Build all the types of cron layout
	 */
	private void buildTypeDeck() {
		deck.add(TYPES[ONE_TIME], new JPanel(null));
		
		JPanel every = new JPanel(new BorderLayout(4, 0));
		every.add(minutes, BorderLayout.CENTER);
		every.add(new JLabel("minutes"), BorderLayout.EAST);
		deck.add(TYPES[EVERY], every);
		
		deck.add(TYPES[DAILY], new JPanel(null));
		
		JPanel weekly = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		mon = createWeeklyCheckBox(weekly, "Mon");
		tue = createWeeklyCheckBox(weekly, "Tue");
		wed = createWeeklyCheckBox(weekly, "Wed");
		thu = createWeeklyCheckBox(weekly, "Thu");
		fri = createWeeklyCheckBox(weekly, "Fri");
		sat = createWeeklyCheckBox(weekly, "Sat");
		sun = createWeeklyCheckBox(weekly, "Sun");
		deck.add(TYPES[WEEKLY], weekly);
		
		JPanel monthly = new JPanel(new BorderLayout(4, 0));
		monthly.add(new JLabel("Days:"), BorderLayout.WEST);
		monthly.add(days, BorderLayout.CENTER);
		deck.add(TYPES[MONTHLY], monthly);
		
		JPanel cronPanel = new JPanel(new BorderLayout(4, 0));
		cronPanel.add(new JLabel("Spec:"), BorderLayout.WEST);
		cronPanel.add(cronStr, BorderLayout.CENTER);
		deck.add(TYPES[CRON], cronPanel);
	}

	/**
	 * Add a check box to the given panel.  A padding strut is added if
	 * this isn't the first check box.
	 * @param panel  The panel to add the check box to.
	 * @param text   The label of this check box.
	 * @return The new check box that was added to the panel.
	 */
	private JCheckBox createWeeklyCheckBox(JPanel panel, String text) {
		JCheckBox check = new JCheckBox(text);
		check.setMargin(EMPTY_MARGIN);
		// A strut goes only between boxes, never before the first one.
		if (panel.getComponentCount() > 0) panel.add(Box.createHorizontalStrut(4));
		panel.add(check);
		return check;
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == run) {	handleRunTypeChange(); }
	}
	
	/**
	 * This handles the event of run controller changing
	 */
	private void handleRunTypeChange() {
		// A selected index of -1 (nothing chosen) is treated as "One Time".
		int index = StrictMath.max(run.getSelectedIndex(), 0);
		boolean enable = !everyXMinutesIsInterval || index != EVERY;
		start.setEnabled(enable);
		stop.setEnabled(enable);
		dealer.show(deck, TYPES[index]);
	}
	
	/**
	 * If 'every x minutes' is an interval (as opposed to an offset), the
	 * start and stop fields are disabled while that run type is selected.
	 * 
	 * @return the everyXMinutesIsInterval
	 */
	public boolean isEveryXMinutesIsInterval() {
		return everyXMinutesIsInterval;
	}
	
	/**
	 * If 'every x minutes' is an interval (as opposed to an offset), the
	 * start and stop fields are disabled while that run type is selected.
	 * 
	 * @param isInterval the everyXMinutesIsInterval to set
	 */
	public void setEveryXMinutesIsInterval(boolean isInterval) {
		everyXMinutesIsInterval = isInterval;
	}
	
	/**
	 * Set the GUI parameter from the given cron info object.
	 * 
	 * @param cronInfo The cron info object to configure the gui with.
	 */
	public void setCronInfo(CronInfo cronInfo) {
		// A frequency not handled below leaves the editor on "One Time".
		int selected = ONE_TIME;
		
		start.setDateTime(cronInfo.getStartTime());
		stop.setDateTime(cronInfo.getStopTime());
		switch (cronInfo.getFrequency()) {
			case CronInfo.FREQUENCY_MINUTES: {
				minutes.setText(String.valueOf(cronInfo.getMinutes()));
				selected = EVERY;
				break;
			}
			case CronInfo.FREQUENCY_DAILY: {
				selected = DAILY;
				break;
			}
			case CronInfo.FREQUENCY_WEEKLY: {
				// Fields of other run types keep their previous values; only the selected type's
				// fields are updated.
				mon.setSelected(cronInfo.isDaySelected(CronInfo.MON));
				tue.setSelected(cronInfo.isDaySelected(CronInfo.TUE));
				wed.setSelected(cronInfo.isDaySelected(CronInfo.WED));
				thu.setSelected(cronInfo.isDaySelected(CronInfo.THU));
				fri.setSelected(cronInfo.isDaySelected(CronInfo.FRI));
				sat.setSelected(cronInfo.isDaySelected(CronInfo.SAT));
				sun.setSelected(cronInfo.isDaySelected(CronInfo.SUN));
				selected = WEEKLY;
				break;
			}
			case CronInfo.FREQUENCY_MONTHLY: {
				days.setText(cronInfo.getMonthdays());
				selected = MONTHLY;
				break;
			}
			case CronInfo.FREQUENCY_CRON: {
				cronStr.setText(cronInfo.getCron());
				selected = CRON;
			}
		}
		// Selecting the index fires the action listener, which flips the card and the start/stop
		// enablement.
		run.setSelectedIndex(selected);
	}
	
	/**
	 * Determine if the cron info in the gui is valid.
	 * @return <code>null</code> if the contents are valid otherwise the error message.
	 */
	public String isCronInfoValid() { return trySaveCronInfo(new CronInfo()); }
	
	/**
	 * Create a set of cron info from the gui.
	 * @return The cron info.
	 */
	public CronInfo getCronInfo() { CronInfo info = new CronInfo(); trySaveCronInfo(info); return info; }
	
	/**
	 * Save the cron info user has made to the given cron info object.
	 * 
	 * @param cronInfo The cron info object to update.
	 */
	public void saveCronInfo(CronInfo cronInfo) { trySaveCronInfo(cronInfo); }
	
	/**
	 * Try to save the cron info to the cron specification and if successful
	 * return null.  If the save fails return an error string.
	 */
	private String trySaveCronInfo(CronInfo cronInfo) {
		// Must match the index constants; selection is -1 only if nothing is chosen, which falls
		// to the default branch.
		int     frequency = run.getSelectedIndex();
		boolean saved     = true;
		String  results   = null;
		String  daysStr;
		
		// validate start and stop times
		if (!start.isDateTimeValid()) {
			return "The start date/time is not valid.";
		} else if (!stop.isDateTimeValid()) {
			return "The stop date/time is not valid.";
		}
		cronInfo.setStartTime(start.getDateTime());
		cronInfo.setStopTime(stop.getDateTime());
		
		// sanity check.
		if (frequency != ONE_TIME) {
			// Every type except one-time needs a stop strictly after the start.
			if (cronInfo.getStopTime().compareTo(cronInfo.getStartTime()) <= 0) {
				return "The stop time is on or before start time.";
			}
		}
		
		// check for correct data
		switch (frequency) {
			// one-time
			case ONE_TIME: {
				cronInfo.setFrequency(CronInfo.FREQUENCY_NONE);
				break;
			}
			// every X minutes
			case EVERY: {
				try {
					cronInfo.setFrequency(CronInfo.FREQUENCY_MINUTES);
					// Any parse failure, including empty text, becomes a user message; zero and
					// negative numbers are rejected the same way.
					int mins = Integer.parseInt(minutes.getText());
					if (mins <= 0) throw new NumberFormatException();
					cronInfo.setMinutes(mins);
				}
				catch (Exception ex) {
					results = "Please specify a valid number of minutes."; 
					saved = false; 
				}
				break;
			}
			// daily
			case DAILY: {
				cronInfo.setFrequency(CronInfo.FREQUENCY_DAILY);
				break;
			}
			// every mon, tues, etc...
			case WEEKLY: {
				if (!mon.isSelected() 
					&& !tue.isSelected() 
					&& !wed.isSelected() 
					&& !thu.isSelected() 
					&& !fri.isSelected() 
					&& !sat.isSelected() 
					&& !sun.isSelected()
				) {
					results = "You must select at least one day of the week.";
					saved = false;
				} else {
					cronInfo.setFrequency(CronInfo.FREQUENCY_WEEKLY);
					cronInfo.setWeekdays(
						mon.isSelected(), tue.isSelected(), wed.isSelected(), thu.isSelected(), 
						fri.isSelected(), sat.isSelected(), sun.isSelected()
					);
				}
				break;
			}
			// certain days of months
			case MONTHLY: {
				daysStr = days.getText().trim();
				if (!validateDaysOfMonth(daysStr)) {
					results = "Days of the month must be a list of valid days (as numbers) of the month " 
							+ "separated by spaces.  For example \"1 10 20\"";
					saved   = false;
				} else {
					cronInfo.setFrequency(CronInfo.FREQUENCY_MONTHLY);
					cronInfo.setMonthdays(daysStr);
				}
				break;
			}
			case CRON: {
				String cron = cronStr.getText().trim();
				if (cron == null || cron.length() == 0) {
					results = "The CRON specification string cannot be empty.";
					saved = false;
				} else {
					cronInfo.setFrequency(CronInfo.FREQUENCY_CRON);
					cronInfo.setCron(cron);
				}
				break;
			}
			default: {
				// Reached only if the combo has no selection.
				throw new InternalError("We shouldn't be here.");
			}
		}
		return saved ? null : results;
	}
	
	/**
	 * This method validates the day of the month.
	 * 
	 * @param daysStr The list of days as a space separated validated.
	 * @return <code>true</code> if the days of months are valid.
	 */
	private boolean validateDaysOfMonth(String daysStr) {
		boolean valid = false;
		if (daysStr == null || daysStr.length() == 0) {
			valid = false;
		} else {
			try {
				StringTokenizer tokens = new StringTokenizer(daysStr, " ");
				if (tokens.countTokens() == 0) {
					valid = false;
				} else {
					while (tokens.hasMoreTokens()) {
						int day = Integer.parseInt(tokens.nextToken());
						// Each day must be 1 to 31; a 31 is accepted for every month. Example: "1
						// 10 20" is valid, "0 5" is not.
						if (day < 1 || day > 31) {
							return false;
						}
					}
					valid = true;
				}
			}
			catch (Exception ex) {
				valid = false;
			}
		}
		return valid;
	}
	
}
