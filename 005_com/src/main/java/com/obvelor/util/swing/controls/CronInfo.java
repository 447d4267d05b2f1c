/*
 * Holds a schedule: start and stop dates, a frequency code, and the one parameter that code uses
 * (a minute interval, weekday codes, month days or a raw CRON string). The state converts three
 * ways: to and from a pipe-separated text record (toRecord and the String constructor), to a
 * six-field CRON spec (toCron), and to readable text (toString). Setters store values without
 * checking one against another. CronEditor validates user input before filling an instance.
 */
package com.obvelor.util.swing.controls;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class holds all the state information that needs to get persisted 
 * for scheduling a cron.
 */
public class CronInfo implements Serializable {
	
	/**
	 * A fixed serial version keeps previously serialized instances readable while the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = 7924740777456961549L;

	/**
	 * Frequency codes line up with the editor's run-type indexes, 0 for one time through 5 for a
	 * raw CRON string.
	 */
	public static final int    FREQUENCY_NONE    = 0;
	public static final int    FREQUENCY_MINUTES = 1;
	public static final int    FREQUENCY_DAILY   = 2;
	public static final int    FREQUENCY_WEEKLY  = 3;
	public static final int    FREQUENCY_MONTHLY = 4;
	public static final int    FREQUENCY_CRON    = 5;
	/**
	 * Weekday codes follow Calendar.DAY_OF_WEEK numbering, with Sunday as 1 and Saturday as 7.
	 * Each is one digit, which the substring test in doDayCheck relies on.
	 */
	public static final String MON               = "2";
	public static final String TUE               = "3";
	public static final String WED               = "4";
	public static final String THU               = "5";
	public static final String FRI               = "6";
	public static final String SAT               = "7";
	public static final String SUN               = "1";

	public static final String MON_STR           = "Mon";
	public static final String TUE_STR           = "Tue";
	public static final String WED_STR           = "Wed";
	public static final String THU_STR           = "Thu";
	public static final String FRI_STR           = "Fri";
	public static final String SAT_STR           = "Sat";
	public static final String SUN_STR           = "Sun";

	private Date    startTime       = null;
	private Date    stopTime        = null;
	/**
	 * Defaults to 0, FREQUENCY_NONE, so a new instance is a one-time schedule.
	 */
	private int     frequency       = 0;
	private int     minutes         = 0;
	private String  weekdays        = null;
	private String  monthdays       = null;
	private String  cron            = null;
	
	/**
	 * Default constructor.
	 */
	public CronInfo() {}
	
	/**
	 * Create a new instance of a cron info object based on the persisted
	 * cron info record string.
	 * @param cronInfoRecord The persisted cron info.
	 */
	public CronInfo(String cronInfoRecord) {
		// Expects exactly the seven fields toRecord writes: frequency, start millis, stop millis,
		// minutes, weekdays, monthdays and cron. A shorter record throws
		// ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
		String[] fields = cronInfoRecord.split("\\|");
		long startTimeLong = Long.parseLong(fields[1]);
		long stopTimeLong = Long.parseLong(fields[2]);
		frequency  = Integer.parseInt(fields[0]);
		// A stored time of 0 stands for no date, mirroring toRecord.
		startTime  = startTimeLong  == 0 ? null : new Date(startTimeLong);
		stopTime   = stopTimeLong   == 0 ? null : new Date(stopTimeLong);
		minutes    = Integer.parseInt(fields[3]);
		weekdays   = fields[4].trim().length() == 0 ? null : fields[4];
		monthdays  = fields[5].trim().length() == 0 ? null : fields[5];
		cron       = fields[6].trim().length() == 0 ? null : fields[6];
	}

	/**
	 * Persist this cron to a record.
	 * 
	 * @return The persisted record.
	 */
	public String toRecord() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(frequency);
		// Null dates are written as 0, which the parsing constructor turns back into null.
		buffer.append('|').append((startTime == null ? 0 : startTime.getTime()));
		buffer.append('|').append((stopTime  == null ? 0 : stopTime.getTime()));
		buffer.append('|').append(minutes);
		// Null strings are written as a single space rather than nothing. String.split drops
		// trailing empty fields, and the blank keeps all seven present. Example: a weekly schedule
		// with no dates gives "3|0|0|0|2,4| | ".
		buffer.append('|').append(weekdays  == null ? " " : weekdays); 
		buffer.append('|').append(monthdays == null ? " " : monthdays);
		buffer.append('|').append(cron      == null ? " " : cron);
		return buffer.toString();
	}
	
	public Date getStartTime() {
		return startTime;
	}
	
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	public Date getStopTime() {
		return stopTime;
	}
	
	public void setStopTime(Date stopTime) {
		this.stopTime = stopTime;
	}
	
	public int getMinutes() {
		return minutes;
	}
	
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}
	
	public String getWeekdays() {
		return weekdays;
	}
	
	public void setWeekdays(String weekdays) {
		this.weekdays = weekdays;
	}
	
	public void setWeekdays(boolean mon, boolean tue, boolean wed, boolean thu, 
							boolean fri, boolean sat, boolean sun ) {
		// The codes are appended Sunday first, whatever the parameter order, each followed by a
		// comma. Example: mon and wed give "2,4,", trimmed to "2,4".
		StringBuffer weekdays = new StringBuffer(13);
		if (sun) { weekdays.append(SUN); weekdays.append(","); }
		if (mon) { weekdays.append(MON); weekdays.append(","); }
		if (tue) { weekdays.append(TUE); weekdays.append(","); }
		if (wed) { weekdays.append(WED); weekdays.append(","); }
		if (thu) { weekdays.append(THU); weekdays.append(","); }
		if (fri) { weekdays.append(FRI); weekdays.append(","); }
		if (sat) { weekdays.append(SAT); weekdays.append(","); }
		// Callers must pass at least one true flag. With none the buffer is empty and substring(0,
		// -1) throws StringIndexOutOfBoundsException.
		setWeekdays(weekdays.substring(0, weekdays.length() - 1));
	}

    public boolean isDaySelected(String day) { return doDayCheck(day); }

	private boolean doDayCheck(String day) {
		if (weekdays == null) {
			return false;
		} else {
			// A plain substring search works because each code is a single digit. For example,
			// "2,4" contains "4" but not "3".
			return weekdays.indexOf(day) > -1;
		}
	}
	
	public String getMonthdays() {
		return monthdays;
	}
	
	public void setMonthdays(String monthdays) {
		this.monthdays = monthdays;
	}
	
	public int getFrequency() {
		return frequency;
	}
	
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	
	public String getCron() {
		return cron;
	}
	
	public void setCron(String cron) {
		this.cron = cron;
	}
	
	/**
	 * Returns the cron specification of this object.
	 * @return The CRON specification.
	 */
	public String toCron() {
		StringBuffer spec = new StringBuffer(256);
		// A raw CRON schedule is returned exactly as stored, possibly null.
		if (frequency == FREQUENCY_CRON) {
			return cron;
		}
		try {
			Calendar cal = GregorianCalendar.getInstance();
			if (startTime != null) {
				cal.setTime(startTime);
			} else {
				// Without a start time the current moment supplies the time-of-day fields.
				cal.setTime(new Date());
			}
			switch (frequency) {
				case FREQUENCY_MINUTES: {
					// The fields are seconds, minutes, hours, day of month, month and day of week.
					// Example: minutes 15 gives "0 0/15 * * * ?", which ignores the start time.
					spec.append("0");
					spec.append(" ");
					spec.append("0");
					spec.append("/" + minutes);
					spec.append(" ");
					spec.append("*");
					spec.append(" ");
					spec.append("*");
					spec.append(" ");
					spec.append("*");
					spec.append(" ");
					spec.append("?");
					break;
				}
				case FREQUENCY_DAILY: {
					// Example: a start at 09:30:05 gives "5 30 9 * * ?".
					spec.append(cal.get(Calendar.SECOND));
					spec.append(" ");
					spec.append(cal.get(Calendar.MINUTE));
					spec.append(" ");
					spec.append(cal.get(Calendar.HOUR_OF_DAY));
					spec.append(" ");
					spec.append("*");
					spec.append(" ");
					spec.append("*");
					spec.append(" ");
					spec.append("?");
					break;					
				}
				case FREQUENCY_WEEKLY: {
					spec.append(cal.get(Calendar.SECOND));
					spec.append(" ");
					spec.append(cal.get(Calendar.MINUTE));
					spec.append(" ");
					spec.append(cal.get(Calendar.HOUR_OF_DAY));
					spec.append(" ");
					// The weekday list fills the last field. Example: "0 30 9 ? * 2,4" for Monday
					// and Wednesday.
					spec.append("?");
					spec.append(" ");
					spec.append("*");
					spec.append(" ");
					spec.append(weekdays);
					break;
				}
				case FREQUENCY_MONTHLY: {
					spec.append(cal.get(Calendar.SECOND));
					spec.append(" ");
					spec.append(cal.get(Calendar.MINUTE));
					spec.append(" ");
					spec.append(cal.get(Calendar.HOUR_OF_DAY));
					spec.append(" ");
					// Monthday text is space-separated as typed, so the days are joined with commas
					// here.
					spec.append(monthdays == null ? null : monthdays.trim().replaceAll("[\\s,]+", ","));
					spec.append(" ");
					spec.append("*");
					spec.append(" ");
					spec.append("?");
					break;
				}
				case FREQUENCY_NONE: {
					spec.append(cal.get(Calendar.SECOND));
					spec.append(" ");
					spec.append(cal.get(Calendar.MINUTE));
					spec.append(" ");
					spec.append(cal.get(Calendar.HOUR_OF_DAY));
					spec.append(" ");
					// A one-time run pins day and month from the start date, with no year field.
					// Calendar.MONTH counts from 0, hence the +1.
					spec.append(cal.get(Calendar.DAY_OF_MONTH));
					spec.append(" ");
					spec.append((cal.get(Calendar.MONTH) + 1));
					spec.append(" ");
					spec.append("?");
				}
			}

		}
		catch (Exception ex) {
			// Any failure is only printed, and whatever part of the spec was built so far is
			// returned. An unknown frequency yields an empty string.
			ex.printStackTrace();
		}
		return spec.toString();
	}
	
	/**
	 * Returns a human readable schedule information.
	 * 
	 * @return The human readable schedule information.
	 */
	public String toString() {
		StringBuffer dateString = new StringBuffer(64);
		// An unknown frequency leaves the text empty.
		switch (getFrequency()) {
			case FREQUENCY_NONE: 
				dateString.append("one time only"); 
				break;
			case FREQUENCY_MINUTES: 
				dateString.append("every ")
				          .append(getMinutes())
				          .append(" minutes.");
				break;
			case FREQUENCY_DAILY: 
				dateString.append("every day");
				break;
			case FREQUENCY_WEEKLY: 
				dateString.append("every ");
				if (isDaySelected(CronInfo.MON)) dateString.append("Mon").append(" ");
				if (isDaySelected(CronInfo.TUE)) dateString.append("Tue").append(" ");
				if (isDaySelected(CronInfo.WED)) dateString.append("Wed").append(" ");
				if (isDaySelected(CronInfo.THU)) dateString.append("Thu").append(" ");
				if (isDaySelected(CronInfo.FRI)) dateString.append("Fri").append(" ");
				if (isDaySelected(CronInfo.SAT)) dateString.append("Sat").append(" ");
				// Days are listed Monday first with a trailing space, unlike the Sunday-first
				// record order.
				if (isDaySelected(CronInfo.SUN)) dateString.append("Sun").append(" ");
				break;
			case FREQUENCY_MONTHLY: 
				dateString.append("monthly on these days: ").append(getMonthdays());
				break;
			case FREQUENCY_CRON: 
				dateString.append("with CRON spec of: ").append(getCron());
				break;
		}
		return dateString.toString();
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		if (startTime != null) {
			// Each date is rebuilt from its millisecond value, so the instance holds a Date no
			// other object from the same stream refers to.
			startTime = new Date(startTime.getTime());
		}
		if (stopTime != null) {
			stopTime = new Date(stopTime.getTime());
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Writes the fields by default serialization, matching readObject.
		out.defaultWriteObject();
	}
	
}
