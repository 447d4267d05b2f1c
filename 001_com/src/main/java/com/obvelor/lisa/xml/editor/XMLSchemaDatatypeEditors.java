package com.obvelor.lisa.xml.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.server.utils.AutoSizeJDialog;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.RegexFormatter;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.Base64;
import com.obvelor.util.FileHelper;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.components.CalendarField;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.TableCellBalloonTip;
import net.java.balloontip.positioners.LeftAbovePositioner;
import net.java.balloontip.styles.RoundedBalloonStyle;

import org.apache.log4j.Logger;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * A bunch of editors for XML Schema data types.
 *
 */
public class XMLSchemaDatatypeEditors {
	/** Logger for this class. */
	private static final Logger logger = Logger.getLogger(XMLSchemaDatatypeEditors.class);
	
	/**
	 * Provides an editor specific to validating xsd:boolean fields.
	 */
	public static final class BooleanEditor extends XMLSchemaDatatypeEditor {
		public BooleanEditor(XmlSchemaType xmlSchemaType) {
			super(xmlSchemaType);
		}

		@Override
		protected JComboBox createTextEditorComponent(Object value) {
			// The base class may already return a combo box of enumerated values. Otherwise an
			// editable one is built here.
			JComponent c = super.createTextEditorComponent(value);
			JComboBox comboBox;
			if (c instanceof JComboBox) {
				comboBox = (JComboBox)c;
			} else {
				comboBox = new JComboBox();
				comboBox.setEditable(true);
			}
			DefaultComboBoxModel m = (DefaultComboBoxModel)comboBox.getModel();
			
			// Each missing literal is inserted at index 0, so the final order from the top is
			// "true", "false", "1", "0", ahead of any enumerated values. Values that are already
			// present are not duplicated.
			for (String booleanValue : new String[] { "0", "1", "false", "true" }) {
				if (m.getIndexOf(booleanValue) == -1) {
					comboBox.insertItemAt(booleanValue, 0);
				}
			}
			
			return comboBox;
		}
		
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			super.actionPerformed(actionEvent);
			// Any action on this editor, including a selection in the combo box, ends the edit at
			// once.
			stopCellEditing();
		}
	}

	/**
	 * Provides an editor that is specific to validating xsd:string data types.
	 */
	public static final class StringEditor extends XMLSchemaDatatypeEditor {
		public StringEditor(XmlSchemaType xmlSchemaType) {
			super(xmlSchemaType);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			super.actionPerformed(actionEvent);
			stopCellEditing();
		}
	}

	/**
	 * A regular expression formatter for the
	 * {@link DateTimeTableCellEditor xsd:dateTime} data type.
	 */
	public static class DateTimeRegexFormatter extends RegexFormatter {
		private Integer year;
		private Integer month;
		private Integer dayOfMonth;
		private Integer hourOfDay;
		private Integer minutes;
		private Integer seconds;
		private Integer millis;
		private String timeZoneOffset;

		public DateTimeRegexFormatter() {
			// yyyy-MM-dd'T'HH:mm:ss.SSS(+|-)hh:mm
			super("^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d{3})?(\\+\\d{2}:\\d{2}|\\-\\d{2}:\\d{2})?$");

			// Insert mode is used so that typing does not overwrite fixed-width fields character
			// by character.
			setOverwriteMode(false);
		}

		@Override
		public Object stringToValue(String text) throws ParseException {
			try {
				// The super call throws when the text does not match. Every group read below
				// relies on the matcher that this call just set.
				Object returnValue = super.stringToValue(text);
				Matcher matcher = getMatcher();

				year = Integer.parseInt(matcher.group(1));
				month = Integer.parseInt(matcher.group(2));
				dayOfMonth = Integer.parseInt(matcher.group(3));

				hourOfDay = Integer.parseInt(matcher.group(4));
				minutes = Integer.parseInt(matcher.group(5));
				seconds = Integer.parseInt(matcher.group(6));
				// Group 7 carries its leading dot, which is stripped here, e.g. ".250" becomes
				// 250. When the fraction is absent, millis stays null.
				millis = (matcher.group(7) != null) ? Integer.parseInt(matcher.group(7).substring(1)) : null;

				timeZoneOffset = matcher.group(8);

				return returnValue;
			} catch (ParseException e) {
				year = null;
				month = null;
				dayOfMonth = null;
				hourOfDay = null;
				minutes = null;
				seconds = null;
				millis = null;
				timeZoneOffset = null;
				throw e;
			}
		}

		/**
		 * @return the dayOfMonth
		 */
		public Integer getDayOfMonth() {
			return dayOfMonth;
		}

		/**
		 * @return the hourOfDay
		 */
		public Integer getHourOfDay() {
			return hourOfDay;
		}

		/**
		 * @return the minutes
		 */
		public Integer getMinutes() {
			return minutes;
		}

		/**
		 * @return the month
		 */
		public Integer getMonth() {
			return month;
		}

		/**
		 * @return the seconds
		 */
		public Integer getSeconds() {
			return seconds;
		}

		/**
		 * @return the millis
		 */
		public Integer getMillis() {
			return millis;
		}

		/**
		 * @return the timeZoneOffset
		 */
		public String getTimeZoneOffset() {
			return timeZoneOffset;
		}

		/**
		 * @return the year
		 */
		public Integer getYear() {
			return year;
		}
	}

	/**
	 * A regular expression formatter for the {@link DateTableCellEditor}.
	 */
	private static class DateRegexFormatter extends RegexFormatter {
		private Integer year;
		private Integer month;
		private Integer dayOfMonth;
		private String timeZoneOffset;

		public DateRegexFormatter() {
			// yyyy-MM-dd(+|-)hh:mm
			super("^(\\d{4})-(\\d{2})-(\\d{2})(\\+\\d{2}:\\d{2}|\\-\\d{2}:\\d{2})?$");

			setOverwriteMode(false);
		}

		@Override
		public Object stringToValue(String text) throws ParseException {
			try {
				Object returnValue = super.stringToValue(text);
				Matcher matcher = getMatcher();

				year = Integer.parseInt(matcher.group(1));
				month = Integer.parseInt(matcher.group(2));
				dayOfMonth = Integer.parseInt(matcher.group(3));

				timeZoneOffset = matcher.group(4);

				return returnValue;
			} catch (ParseException e) {
				year = null;
				month = null;
				dayOfMonth = null;
				timeZoneOffset = null;
				throw e;
			}
		}

		/**
		 * @return the dayOfMonth
		 */
		public Integer getDayOfMonth() {
			return dayOfMonth;
		}

		/**
		 * @return the month
		 */
		public Integer getMonth() {
			return month;
		}

		/**
		 * @return the timeZoneOffset
		 */
		public String getTimeZoneOffset() {
			return timeZoneOffset;
		}

		/**
		 * @return the year
		 */
		public Integer getYear() {
			return year;
		}

		/**
		 * This writes only yyyy-MM-dd in the default zone, e.g. 2 March in year 7 becomes
		 * "0007-03-02". The month gets 1 added because Calendar months count from zero.
		 */
		public static String valueToString(Date date) {
			if (date == null) return null;

			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);

			StringBuilder dateString = new StringBuilder();

			dateString.append(pad(String.valueOf(calendar.get(Calendar.YEAR)), '0', 4, true)).append("-");
			dateString.append(pad(String.valueOf(calendar.get(Calendar.MONTH) + 1), '0', 2, true)).append("-");
			dateString.append(pad(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), '0', 2, true));

			return dateString.toString();
		}
	}

	/**
	 * A regular expression formatter for the {@link TimeTableCellEditor}.
	 */
	private static class TimeRegexFormatter extends RegexFormatter {
		private Integer hourOfDay;
		private Integer minutes;
		private Integer seconds;
		private Integer millis;
		private String timeZoneOffset;

		public TimeRegexFormatter() {
			// HH:mm:ss.SSS(+|-)hh:mm
			super("^(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d{3})?(\\+\\d{2}:\\d{2}|\\-\\d{2}:\\d{2})?$");

			setOverwriteMode(false);
		}

		@Override
		public Object stringToValue(String text) throws ParseException {
			try {
				Object returnValue = super.stringToValue(text);
				Matcher matcher = getMatcher();

				hourOfDay = Integer.parseInt(matcher.group(1));
				minutes = Integer.parseInt(matcher.group(2));
				seconds = Integer.parseInt(matcher.group(3));
				millis = (matcher.group(4) != null) ? Integer.parseInt(matcher.group(4).substring(1)) : null;
				timeZoneOffset = matcher.group(5);

				return returnValue;
			} catch (ParseException e) {
				hourOfDay = null;
				minutes = null;
				seconds = null;
				millis = null;
				timeZoneOffset = null;
				throw e;
			}
		}

		/**
		 * Fractional seconds and the zone are dropped, e.g. 9:05:03 becomes "09:05:03".
		 */
		public static String valueToString(Date date) {
			if (date == null) return null;

			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);

			StringBuilder timeString = new StringBuilder();

			timeString.append(pad(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), '0', 2, true)).append(":");
			timeString.append(pad(String.valueOf(calendar.get(Calendar.MINUTE)), '0', 2, true)).append(":");
			timeString.append(pad(String.valueOf(calendar.get(Calendar.SECOND)), '0', 2, true));

			return timeString.toString();
		}

		/**
		 * @return the hourOfDay
		 */
		public Integer getHourOfDay() {
			return hourOfDay;
		}

		/**
		 * @return the millis
		 */
		public Integer getMillis() {
			return millis;
		}

		/**
		 * @return the minutes
		 */
		public Integer getMinutes() {
			return minutes;
		}

		/**
		 * @return the seconds
		 */
		public Integer getSeconds() {
			return seconds;
		}

		/**
		 * @return the timeZoneOffset
		 */
		public String getTimeZoneOffset() {
			return timeZoneOffset;
		}
	}

	private static class BackgroundColorFormattedTextField extends JFormattedTextField implements PropertyChangeListener, DocumentListener {
		private static final Color lightGreen = new ColorUIResource(0xCCFFCC);
		private static final Color lightRed = new ColorUIResource(0xFFCCCC);
		private boolean valueValid;

		public BackgroundColorFormattedTextField(AbstractFormatter format) {
			super(format);

			valueValid = true;

			addPropertyChangeListener(this);
			getDocument().addDocumentListener(this);
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Each change of edit validity commits at once, so the value follows the text while
			// the user types.
			if ("editValid".equals(evt.getPropertyName())) commitEdit();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			updateValueValid();
			updateTextField();
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			updateValueValid();
			updateTextField();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			updateValueValid();
			updateTextField();
		}

		@Override
		public void commitEdit() {
			try {
				super.commitEdit();
			} catch (Exception e) {
				// When the formatter rejects the text, the raw text is stored as the value so the
				// field keeps what was typed.
				setValue(getText());
			}

			updateValueValid();
			updateTextField();
		}

		/**
		 * Exceptions from setting the value are swallowed so that an invalid value never breaks
		 * the editor.
		 */
		@Override
		public void setValue(Object value) {
			try {
				super.setValue(value);
			} catch (Exception e) {
			}
		}

		/** Ignores any exception thrown while processing a focus event. */
		@Override
		protected void processFocusEvent(FocusEvent e) {
		    try {
		    	super.processFocusEvent(e);
		    } catch (Exception ex) {
		    }
		}

		private void updateValueValid() {
			try {
				AbstractFormatter formatter = getFormatter();
				String text = getText();
				formatter.stringToValue(text);
				setValueValid(true);
			} catch(ParseException e) {
				setValueValid(false);
			}
		}
		private void updateTextField() {
			// Disabled fields keep their current background, so validity colouring applies only
			// while the field is editable.
			if (isEnabled()) {
				if (valueValid) {
					setBackground(lightGreen);
				} else {
					setBackground(lightRed);
				}
			}
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			updateTextField();
		}

		/**
		 * @return the valueValid
		 */
		public boolean isValueValid() {
			return valueValid;
		}

		public void setValueValid(boolean valueValid) {
			this.valueValid = valueValid;
		}
	}

	/**
	 * Provides common functionality for table cell editing of
	 * {@link DateTimeTableCellEditor xsd:dateTime},
	 * {@link DateTableCellEditor xsd:date}, and
	 * {@link TimeTableCellEditor xsd:time} data types.
	 */
	abstract static class AbstractTableCellDateTimeEditor extends XMLSchemaDatatypeEditor implements TableCellEditor {
		/** The action command for the edit with calendar button. */
		@NonNls
		protected static final String EDIT_WITH_CALENDAR_ACTION_COMMAND = "editWithCalendar";

		private static final Color lightYellow = new ColorUIResource(0xFFFFCC);
		protected static DateTimePickerDialog dateTimePickerDialog;
		/** An edit with calendar button for launching a dialog for editing the value in a calendar. */
		protected JButton calendarButton;
		/** A table instance where the cell editor is being displayed. */
		private JTable table;
		/** A regular expression formatter for validating the value being edited. */
		protected RegexFormatter regexFormatter;
		/** The text shown in the balloon tip to give the user hints about editing the cell. */
		private String balloonText;
		/** The balloon tip for the editor. */
		private TableCellBalloonTip balloonTip;

		/** Initializes member variables. */
		AbstractTableCellDateTimeEditor(XmlSchemaType xmlSchemaType, RegexFormatter regexFormatter, String balloonText) {
			super(xmlSchemaType);
			this.regexFormatter = regexFormatter;
			this.balloonText = balloonText;
		}

		@Override
		protected void initComponents(boolean enabled) {
			super.initComponents(enabled);

			// The picker dialog is static and shared by all date and time editors, created with
			// the first owner frame that is found.
			if (dateTimePickerDialog == null) {
				dateTimePickerDialog = new DateTimePickerDialog(getOwnerFrame(xmlTreeTable), true);
			}
		}

		@Override
		protected void initButtonPanel(JPanel buttonPanel, boolean enabled) {
			calendarButton = ButtonManager.makeIconButton(null, getButtonIcon(), EDIT_WITH_CALENDAR_ACTION_COMMAND, this);
			calendarButton.setEnabled(enabled);
			buttonPanel.add(calendarButton);
			// The calendar button is added first, so it sits left of the edit-in-dialog and clear
			// buttons.
			super.initButtonPanel(buttonPanel, enabled);
		}

		protected Icon getButtonIcon() {
			return ModuleXML.resources.getIcon("autogen.xml.editor.XMLSchemaDatatypeEditors.AbstractTableCellDateTimeEditor.str.1");
		}

		@Override
		protected JComboBox createTextEditorComponent(Object value) {
			JComboBox comboBox = (JComboBox)super.createTextEditorComponent(value);
			comboBox.setEditor(new RegexFormattedComboBoxEditor(regexFormatter));
			return comboBox;
		}

		@Override
		public Component getTableCellEditorComponent(
			final JTable table,
			Object value,
			boolean isSelected,
			int row,
			int column
		) {
			this.table = table;

			// A new balloon tip is built for every edit, pinned to the edited cell. Clicking it
			// closes it.
			balloonTip = new TableCellBalloonTip(
				table,
				new JLabel(balloonText),
				row,
				column,
				new RoundedBalloonStyle(3, 3, lightYellow, Color.BLACK),
				new LeftAbovePositioner(16, 20),
				BalloonTip.getDefaultCloseButton()
			);
			balloonTip.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					balloonTip.closeBalloon();
				}
			});

			return super.getTableCellEditorComponent(table, value, isSelected, row, column);
		}

		@Override
		public void removeCellEditorListener(CellEditorListener cellEditorListener) {
			// The table removes itself as a listener when editing ends, and that is the moment the
			// balloon is closed.
			if (cellEditorListener == table) {
				balloonTip.closeBalloon();
			}

			super.removeCellEditorListener(cellEditorListener);
		}
	}

	@SuppressWarnings("serial")
	private static class RegexFormattedComboBoxEditor extends BasicComboBoxEditor {
		public RegexFormattedComboBoxEditor(RegexFormatter regexFormatter) {
			// The field is swapped in as the combo box editor, so typed text gets validity
			// colouring from the formatter.
			editor = new BackgroundColorFormattedTextField(regexFormatter);
		}
	}

	/**
	 * Provides a table cell editor for the {@link DateTimeRegexFormatter xsd:dateTime} data type.
	 */
	public static class DateTimeTableCellEditor extends AbstractTableCellDateTimeEditor {
		private static String htmlHelpText = ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTimeTableCellEditor.str.0");

		public DateTimeTableCellEditor(XmlSchemaType xmlSchemaType) {
			super(xmlSchemaType, new DateTimeRegexFormatter(), htmlHelpText);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			super.actionPerformed(actionEvent);

			if (isActionPerformedOnTableCellButton(actionEvent)) {
				String command = actionEvent.getActionCommand();
				if (EDIT_WITH_CALENDAR_ACTION_COMMAND.equals(command)) {
					dateTimePickerDialog.setTitle(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTimeTableCellEditor.str.1", xmlTreeTable.getValueAt(editedRowIndex, 0)));
					dateTimePickerDialog.setEnableDateEditor(true);
					dateTimePickerDialog.setEnableTimeEditor(true);

					// A value that cannot be parsed falls back to the current date and time,
					// because each calendar field is only overwritten when it parsed.
					Date date = parseDateTime();
					dateTimePickerDialog.setDate(date);
					dateTimePickerDialog.setTime(date);

					String timeZoneOffset = parseTimeZoneOffset();
					if (timeZoneOffset != null) {
						dateTimePickerDialog.setUseTimeZoneOffset(true);
						dateTimePickerDialog.setTimeZoneOffset(timeZoneOffset);
					} else {
						dateTimePickerDialog.setUseTimeZoneOffset(false);
						dateTimePickerDialog.setTimeZoneOffset("");
					}

					dateTimePickerDialog.setVisible(true);
					if (!dateTimePickerDialog.isCancelled()) {
						String datePart = DateRegexFormatter.valueToString(dateTimePickerDialog.getDate());
						String timePart = TimeRegexFormatter.valueToString(dateTimePickerDialog.getTime());
						timeZoneOffset = dateTimePickerDialog.getTimeZoneOffset();

						// The offset is an empty string when no zone is used, e.g.
						// "2020-01-02T03:04:05" with "+02:00" or nothing after it. Milliseconds
						// from the picker are not written back.
						setCellEditorValue("" + datePart + "T" + timePart + "" + timeZoneOffset + "");
					}
				}
			}

			// Editing stops after every action, whether or not the dialog was cancelled.
			stopCellEditing();
		}

		/**
		 * Takes the value in the cell editor being edited and parses (ignoring the time zone offset) for editing in a calendar.
		 *
		 * @return the parsed date
		 */
		private Date parseDateTime() {
			DateTimeRegexFormatter formatter = (DateTimeRegexFormatter)regexFormatter;

			try {
				formatter.stringToValue(getCellEditorValue());
			} catch (ParseException e) {
				// If the date was invalid then use today's date.
			}

			GregorianCalendar calendar = new GregorianCalendar();
			if (formatter.getYear() != null) calendar.set(Calendar.YEAR, formatter.getYear());
			// Schema months are 1 to 12 while Calendar months count from zero, hence the minus
			// one.
			if (formatter.getMonth() != null) calendar.set(Calendar.MONTH, formatter.getMonth() - 1);
			if (formatter.getDayOfMonth() != null) calendar.set(Calendar.DAY_OF_MONTH, formatter.getDayOfMonth());
			if (formatter.getHourOfDay() != null) calendar.set(Calendar.HOUR_OF_DAY, formatter.getHourOfDay());
			if (formatter.getMinutes() != null) calendar.set(Calendar.MINUTE, formatter.getMinutes());
			if (formatter.getSeconds() != null) calendar.set(Calendar.SECOND, formatter.getSeconds());
			if (formatter.getMillis() != null) calendar.set(Calendar.MILLISECOND, formatter.getMillis());

			return calendar.getTime();
		}

		/**
		 * Parses the time zone offset value being edited.
		 *
		 * @return the time zone offset value in the format (+|-)hh:mm (null for none)
		 */
		private String parseTimeZoneOffset() {
			DateTimeRegexFormatter formatter = (DateTimeRegexFormatter)regexFormatter;

			try {
				formatter.stringToValue(getCellEditorValue());
			} catch (ParseException e) {
				// If the time zone offset was invalid then leave it as null.
			}

			return formatter.getTimeZoneOffset();
		}
	}

	/**
	 * Provides a table cell editor for the {@link DateRegexFormatter xsd:date} data type.
	 */
	public static class DateTableCellEditor extends AbstractTableCellDateTimeEditor {
		private static String htmlHelpText = ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTableCellEditor.str.0");

		public DateTableCellEditor(XmlSchemaType xmlSchemaType) {
			super(xmlSchemaType, new DateRegexFormatter(), htmlHelpText);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			super.actionPerformed(actionEvent);

			if (isActionPerformedOnTableCellButton(actionEvent)) {
				String command = actionEvent.getActionCommand();
				if (EDIT_WITH_CALENDAR_ACTION_COMMAND.equals(command)) {
					dateTimePickerDialog.setTitle(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTimeTableCellEditor.str.1", xmlTreeTable.getValueAt(editedRowIndex, 0)));
					dateTimePickerDialog.setEnableDateEditor(true);
					dateTimePickerDialog.setEnableTimeEditor(false);

					dateTimePickerDialog.setDate(parseDate());

					String timeZoneOffset = parseTimeZoneOffset();
					if (timeZoneOffset != null) {
						dateTimePickerDialog.setUseTimeZoneOffset(true);
						dateTimePickerDialog.setTimeZoneOffset(timeZoneOffset);
					} else {
						dateTimePickerDialog.setUseTimeZoneOffset(false);
						dateTimePickerDialog.setTimeZoneOffset("");
					}

					dateTimePickerDialog.setVisible(true);
					if (!dateTimePickerDialog.isCancelled()) {
						String datePart = DateRegexFormatter.valueToString(dateTimePickerDialog.getDate());
						timeZoneOffset = dateTimePickerDialog.getTimeZoneOffset();

						setCellEditorValue(datePart + timeZoneOffset);
					}
				}
			}

			stopCellEditing();
		}

		/**
		 * Takes the value in the cell editor being edited and parses (ignoring the time and time zone offset) for editing in a calendar.
		 *
		 * @return the parsed date
		 */
		private Date parseDate() {
			DateRegexFormatter formatter = (DateRegexFormatter)regexFormatter;

			try {
				formatter.stringToValue(getCellEditorValue());
			} catch (ParseException e) {
				// If the date was invalid then use today's date.
			}

			GregorianCalendar calendar = new GregorianCalendar();
			if (formatter.getYear() != null) calendar.set(Calendar.YEAR, formatter.getYear());
			if (formatter.getMonth() != null) calendar.set(Calendar.MONTH, formatter.getMonth() - 1);
			if (formatter.getDayOfMonth() != null) calendar.set(Calendar.DAY_OF_MONTH, formatter.getDayOfMonth());

			// Time fields are cleared, so the picker receives the start of the parsed day.
			calendar.clear(Calendar.HOUR_OF_DAY);
			calendar.clear(Calendar.MINUTE);
			calendar.clear(Calendar.SECOND);
			calendar.clear(Calendar.MILLISECOND);

			return calendar.getTime();
		}

		/**
		 * Parses the time zone offset value being edited.
		 *
		 * @return the time zone offset value in the format (+|-)hh:mm (null for none)
		 */
		private String parseTimeZoneOffset() {
			DateRegexFormatter formatter = (DateRegexFormatter)regexFormatter;

			try {
				formatter.stringToValue(getCellEditorValue());
			} catch (ParseException e) {
				// If the time zone offset was invalid then leave it as null.
			}

			return formatter.getTimeZoneOffset();
		}
	}

	/**
	 * Provides a table cell editor for the {@link TimeRegexFormatter xsd:time} data type.
	 */
	public static class TimeTableCellEditor extends AbstractTableCellDateTimeEditor {
		private static String htmlHelpText = ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.TimeTableCellEditor.str.0");

		public TimeTableCellEditor(XmlSchemaType xmlSchemaType) {
			super(xmlSchemaType, new TimeRegexFormatter(), htmlHelpText);
		}

		@Override
		protected Icon getButtonIcon() {
			return ModuleXML.resources.getIcon("autogen.xml.editor.XMLSchemaDatatypeEditors.TimeTableCellEditor.str.1");
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			super.actionPerformed(actionEvent);

			if (isActionPerformedOnTableCellButton(actionEvent)) {
				String command = actionEvent.getActionCommand();
				if (EDIT_WITH_CALENDAR_ACTION_COMMAND.equals(command)) {
					dateTimePickerDialog.setTitle(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTimeTableCellEditor.str.1", xmlTreeTable.getValueAt(editedRowIndex, 0)));
					dateTimePickerDialog.setEnableDateEditor(false);
					dateTimePickerDialog.setEnableTimeEditor(true);

					dateTimePickerDialog.setTime(parseTime());

					String timeZoneOffset = parseTimeZoneOffset();
					if (timeZoneOffset != null) {
						dateTimePickerDialog.setUseTimeZoneOffset(true);
						dateTimePickerDialog.setTimeZoneOffset(timeZoneOffset);
					} else {
						dateTimePickerDialog.setUseTimeZoneOffset(false);
						dateTimePickerDialog.setTimeZoneOffset("");
					}

					dateTimePickerDialog.setVisible(true);
					if (!dateTimePickerDialog.isCancelled()) {
						String timePart = TimeRegexFormatter.valueToString(dateTimePickerDialog.getTime());
						timeZoneOffset = dateTimePickerDialog.getTimeZoneOffset();

						setCellEditorValue(timePart + timeZoneOffset);
					}
				}
			}

			stopCellEditing();
		}

		/**
		 * Takes the value in the cell editor being edited and parses (ignoring the date and time zone offset) for editing in a calendar.
		 *
		 * @return the parsed date
		 */
		private Date parseTime() {
			TimeRegexFormatter formatter = (TimeRegexFormatter)regexFormatter;

			try {
				formatter.stringToValue(getCellEditorValue());
			} catch (ParseException e) {
				// If the time was invalid then use the current time.
			}

			GregorianCalendar calendar = new GregorianCalendar();
			if (formatter.getHourOfDay() != null) calendar.set(Calendar.HOUR_OF_DAY, formatter.getHourOfDay());
			if (formatter.getMinutes() != null) calendar.set(Calendar.MINUTE, formatter.getMinutes());
			if (formatter.getSeconds() != null) calendar.set(Calendar.SECOND, formatter.getSeconds());
			if (formatter.getMillis() != null) calendar.set(Calendar.MILLISECOND, formatter.getMillis());

			// Date fields are cleared, so only the time of day goes to the spinner.
			calendar.clear(Calendar.YEAR);
			calendar.clear(Calendar.MONTH);
			calendar.clear(Calendar.DAY_OF_MONTH);
			return calendar.getTime();
		}

		/**
		 * Parses the time zone offset value being edited.
		 *
		 * @return the time zone offset value in the format (+|-)hh:mm (null for none)
		 */
		private String parseTimeZoneOffset() {
			TimeRegexFormatter formatter = (TimeRegexFormatter)regexFormatter;

			try {
				formatter.stringToValue(getCellEditorValue());
			} catch (ParseException e) {
				// If the time zone offset was invalid then leave it as null.
			}

			return formatter.getTimeZoneOffset();
		}
	}

	/**
	 * The base class for all cell editors.
	 */
	public static abstract class XMLSchemaDatatypeEditor extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {
		/** The action command for the clear contents button. */
		@NonNls
		public static final String CLEAR_CONTENTS_ACTION_COMMAND = "clearContents";

		/** The panel holding the editing or rendering component and the buttons. */
		private JPanel editorPanel;
		/** A transparent label that will render the contents of the cell using the label's text property. */
		private JLabel contentsLabel;
		/** A component that provides for editing the value as text. */
		protected JComponent textEditorComponent;
		/** Button that clears the contents of the cell. */
		private JButton clearContentsButton;
		/** Button that edits contents of the cell in a dialog. */
		private JButton editInDialogButton;
		/** The button panel used to add both clear contents and edit in dialog actions to the cell editor. */
		private JPanel buttonPanel;
		/** The instance of the editor to use for editing cell content in a dialog. */
		private static TextEditorDialog editorDialog;
		/** An invisible window used to lay out the table cell editor. */
		private JWindow invisibleLayoutWindow;
		/** The XML Schema type being edited. */
		protected XmlSchemaType xmlSchemaType;
		/** Indicates the row that is being edited. */
		protected int editedRowIndex = -1;
		/** Indicates the column that is being edited. */
		protected int editedColumnIndex = -1;
		/** A table instance where the cell editor is being displayed. */
		protected XMLEditor.XMLTreeTable xmlTreeTable;
		/** The test execution context handed to the combo box renderer and initializer. */
		protected TestExec testExec;

		/** Initializes member variables. */
		public XMLSchemaDatatypeEditor(XmlSchemaType xmlSchemaType) {
			this.xmlSchemaType = xmlSchemaType;
		}

		/** Initializes the components that are needed for table cell rendering and editing. */
		protected void initComponents(boolean enabled) {
			editorPanel = new JPanel(new BorderLayout());

			// The dialog is static and shared by every editor. It is created once with the owner
			// frame that is found first.
			if (editorDialog == null) {
				editorDialog = new TextEditorDialog(getOwnerFrame(xmlTreeTable), true);
			}

			invisibleLayoutWindow = new JWindow();

			buttonPanel = new JPanel(new GridLayout(1, 0));
			buttonPanel.setOpaque(false);
			initButtonPanel(buttonPanel, enabled);
			editorPanel.add(buttonPanel, BorderLayout.EAST);
		}

		/** For extended XML value editors, subclasses can override this method to provide additional buttons in the button panel advanced XML value editor. */
		protected void initButtonPanel(JPanel buttonPanel, boolean enabled) {
			editInDialogButton = ButtonManager.makeIconButton(
				null,
				ModuleXML.resources.getIcon("autogen.xml.editor.XMLSchemaDatatypeEditors.XMLSchemaDatatypeEditor.str.1"),
				ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.XMLSchemaDatatypeEditor.str.2"),
				this
			);
			editInDialogButton.setEnabled(enabled);
			buttonPanel.add(editInDialogButton);

			clearContentsButton = ButtonManager.makeIconButton(
				null,
				ModuleXML.resources.getIcon("autogen.xml.editor.XMLSchemaDatatypeEditors.XMLSchemaDatatypeEditor.str.3"),
				CLEAR_CONTENTS_ACTION_COMMAND,
				this
			);
			clearContentsButton.setEnabled(enabled);
			buttonPanel.add(clearContentsButton);
		}

		@Override
		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column
		) {
			if (table instanceof XMLEditor.XMLTreeTable) {
				xmlTreeTable = (XMLEditor.XMLTreeTable)table;
			}

			// This assumes that a XMLTreeTable has already been seen, through this call or an
			// earlier one. A plain JTable on the first call leaves xmlTreeTable null.
			JTree tree = xmlTreeTable.getTree();
			TreePath treePath = tree.getPathForRow(row);
			XMLEditor.XMLTreeTableNode xmlTreeTableNode = (XMLEditor.XMLTreeTableNode)treePath.getLastPathComponent();
			boolean enabled = xmlTreeTableNode.isEnabled(5);
			String text = xmlTreeTableNode.getDisplayValueAt(5);

			initComponents(enabled);

			contentsLabel = new JLabel();
			contentsLabel.setText(text);
			contentsLabel.setEnabled(enabled);
			editorPanel.add(contentsLabel, BorderLayout.CENTER);

			// Column 0's renderer is queried only to borrow its colours and state, so this cell
			// matches the row's selection look.
			TableCellRenderer renderer = table.getCellRenderer(row, 0);
			Component rendererComponent = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, 0);

			if (rendererComponent != null) {
				contentsLabel.setForeground(rendererComponent.getForeground());
				editorPanel.setBackground(rendererComponent.getBackground());

				// When the cell has focus, the selected-cell focus border is tried first, with the
				// plain focus border as the fallback. Without focus, a one-pixel empty border
				// keeps the text from shifting.
				if (hasFocus) {
					Border border = null;
					if (isSelected) {
						border = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
					}
					if (border == null) {
						border = UIManager.getBorder("Table.focusCellHighlightBorder");
					}
					contentsLabel.setBorder(border);
				} else {
					Border border = UIManager.getBorder("Table.cellNoFocusBorder");
					if (border == null) {
						border = new EmptyBorder(1, 1, 1, 1);
					}
					contentsLabel.setBorder(border);
				}
			}

			return(editorPanel);
		}

		@Override
		public Component getTableCellEditorComponent(
			JTable table,
			Object value,
			boolean isSelected,
			int row,
			int column
		) {
			if (table instanceof XMLEditor.XMLTreeTable) {
				xmlTreeTable = (XMLEditor.XMLTreeTable)table;
			}

			// Each edit rebuilds the panel and buttons, so no component is shared between the
			// renderer and the editor.
			initComponents(true);

			editedRowIndex = row;
			// The column is stored in model coordinates, so the check against column 5 still holds
			// after columns are reordered.
			editedColumnIndex = xmlTreeTable.convertColumnIndexToModel(column);

			textEditorComponent = createTextEditorComponent(value);
			editorPanel.add(textEditorComponent, BorderLayout.CENTER);

			TableCellRenderer renderer = table.getCellRenderer(row, 0);

			Component rendererComponent = renderer.getTableCellRendererComponent(table, value, isSelected, true, row, 0);
			if (rendererComponent != null) {
				editorPanel.setBackground(rendererComponent.getBackground());
			}

			return(editorPanel);
		}

		/**
		 * Creates a text editing component for the given <tt>value</tt>
		 * of this cell editor.
		 *
		 * @return the text editing component
		 */
		protected JComponent createTextEditorComponent(Object value) {
			JComboBox textEditorComponent;

			// If there were set of enumerated values then use a combo box component.
			textEditorComponent = null;
			// Only simple types restricted with enumeration facets get prefilled choices. Facets
			// of other kinds are skipped, and if no enumeration is present the combo box stays
			// null.
			if (xmlSchemaType instanceof XmlSchemaSimpleType) {
				XmlSchemaSimpleType xmlSchemaSimpleType = (XmlSchemaSimpleType)xmlSchemaType;
				XmlSchemaSimpleTypeContent xmlSchemaSimpleTypeContent = xmlSchemaSimpleType.getContent();
				if (xmlSchemaSimpleTypeContent instanceof XmlSchemaSimpleTypeRestriction) {
					XmlSchemaSimpleTypeRestriction xmlSchemaSimpleTypeRestriction = (XmlSchemaSimpleTypeRestriction)xmlSchemaSimpleTypeContent;

					XmlSchemaObjectCollection xmlSchemaObjectCollection = xmlSchemaSimpleTypeRestriction.getFacets();
					JComboBox comboBox = null;
					for (int i = 0; i < xmlSchemaObjectCollection.getCount(); i++) {
						XmlSchemaObject xmlSchemaObject = xmlSchemaObjectCollection.getItem(i);

						if (xmlSchemaObject instanceof XmlSchemaEnumerationFacet) {
							XmlSchemaEnumerationFacet xmlSchemaEnumerationFacet = (XmlSchemaEnumerationFacet)xmlSchemaObject;
							if (comboBox == null) comboBox = new JComboBox();
							comboBox.addItem(xmlSchemaEnumerationFacet.getValue().toString());
						}
					}
					textEditorComponent = comboBox;
				}
			}

			// Fall back to an empty combo box.
			if (textEditorComponent == null) {
				textEditorComponent = new JComboBox();
			}

			textEditorComponent.setRenderer(new XMLEditor.TooltipComboBoxRenderer(getTestExec()));
			XMLEditor.initComboBox(textEditorComponent, getTestExec(), value);
			// The combo box is not yet on screen at this point, so this focus request may have no
			// effect until the component is shown.
			textEditorComponent.requestFocusInWindow();

			return textEditorComponent;
		}

		@Override
		public String getCellEditorValue() {
			if (textEditorComponent == null) return null;

			if (textEditorComponent instanceof JTextComponent) {
				JTextComponent textComponent = (JTextComponent)textEditorComponent;
				return textComponent.getText();
			} else if (textEditorComponent instanceof JComboBox) {
				JComboBox comboBox = (JComboBox)textEditorComponent;
				// The editor's item is read rather than the selected item, so text the user typed
				// but has not committed is still returned.
				return comboBox.getEditor().getItem().toString();
			} else {
				// Only text components and combo boxes are supported. Any other component type
				// fails loudly.
				throw new RuntimeException(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.XMLSchemaDatatypeEditor.str.6"));
			}
		}

		protected void setCellEditorValue(String value) {
			if (textEditorComponent instanceof JTextComponent) {
				JTextComponent textComponent = (JTextComponent)textEditorComponent;
				textComponent.setText(value);
			} else if (textEditorComponent instanceof JComboBox) {
				JComboBox comboBox = (JComboBox)textEditorComponent;
				// A null value, as sent by the clear button, selects nothing and so empties the
				// editable field.
				comboBox.setSelectedItem(value);
			} else {
				throw new RuntimeException(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.XMLSchemaDatatypeEditor.str.7"));
			}
		}

		@Override
		public boolean isCellEditable(EventObject eventObject) {
			if (eventObject instanceof MouseEvent) {
				MouseEvent mouseEvent = (MouseEvent)eventObject;

				// Copy the mouse event, since checking it against the buttons translates its point.
				MouseEvent mouseEventCopy = new MouseEvent(
					mouseEvent.getComponent(),
					mouseEvent.getID(),
					mouseEvent.getWhen(),
					mouseEvent.getModifiers(),
					mouseEvent.getX(),
					mouseEvent.getY(),
					mouseEvent.getClickCount(),
					mouseEvent.isPopupTrigger(),
					mouseEvent.getButton()
				);
				// A single click only starts editing when it lands on the button panel. Any double
				// click starts editing, and every non-mouse event is accepted.
				return isMouseEventOverButton(mouseEventCopy) || mouseEvent.getClickCount() >= 2;
			}
			return true;
		}

		/**
		 * Checks whether the mouse event falls on the button panel of this cell editor.
		 *
		 * @return true when the event falls on the button panel, false otherwise
		 */
		private boolean isMouseEventOverButton(MouseEvent mouseEvent) {
			if (mouseEvent.getSource() instanceof XMLEditor.XMLTreeTable) {
				XMLEditor.XMLTreeTable xmlTreeTable = (XMLEditor.XMLTreeTable)mouseEvent.getSource();

				int rowIndex = xmlTreeTable.rowAtPoint(mouseEvent.getPoint());
				int columnIndex = xmlTreeTable.columnAtPoint(mouseEvent.getPoint());
				// Rendering the cell builds a fresh panel so that the button positions can be
				// measured. It also calls initComponents, which replaces buttonPanel, so the
				// comparison below is made against that new panel.
				JPanel editorPanel = (JPanel)getTableCellRendererComponent(xmlTreeTable, xmlTreeTable.getValueAt(rowIndex, columnIndex), true, true, rowIndex, columnIndex);
				Rectangle tableCellBounds = xmlTreeTable.getCellRect(rowIndex, columnIndex, true);
				editorPanel.setPreferredSize(tableCellBounds.getSize());
				// The panel is packed inside an off-screen window so that its children get real
				// bounds, and the window is disposed of straight after layout.
				invisibleLayoutWindow.setContentPane(editorPanel);
				invisibleLayoutWindow.pack();
				invisibleLayoutWindow.dispose();
				// The point is shifted from table coordinates into cell coordinates. This mutates
				// the event, which is why isCellEditable passes a copy.
				mouseEvent.translatePoint(-tableCellBounds.x, -tableCellBounds.y);
				if (buttonPanel == editorPanel.getComponentAt(mouseEvent.getPoint())) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Determines when an action is being performed on the table cell button and this editor was being used.
		 *
		 * @param actionEvent the action event to check for
		 * @return true when an action is being performed on the table cell button and this editor was being used
		 */
		protected boolean isActionPerformedOnTableCellButton(ActionEvent actionEvent) {
			// Column 5 is the only column treated as this editor's value column. Until
			// getTableCellEditorComponent has run, editedRowIndex stays at -1, so button actions
			// are ignored.
			return (
				editedRowIndex > -1 &&
				editedColumnIndex == 5 &&
				xmlTreeTable != null &&
				actionEvent != null
			);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			if (isActionPerformedOnTableCellButton(actionEvent)) {
				String command = actionEvent.getActionCommand();
				if (CLEAR_CONTENTS_ACTION_COMMAND.equals(command)) {
					setCellEditorValue(null);
				} else if (ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.XMLSchemaDatatypeEditor.str.2").equals(command)) {
					editorDialog.setTitle(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTimeTableCellEditor.str.1", xmlTreeTable.getValueAt(editedRowIndex, 0)));
					editorDialog.setText(getCellEditorValue());
					editorDialog.setVisible(true);
					if (!editorDialog.isCancelled()) {
						setCellEditorValue(editorDialog.getText());
					}
				}
			}
		}

		public TestExec getTestExec() {
			return testExec;
		}

		public void setTestExec(TestExec testExec) {
			// The renderer and the combo box initializer receive this context, so null is rejected
			// up front.
			if (testExec == null) throw new NullPointerException("testExec");
			this.testExec = testExec;
		}
	}

	/**
	 * A base class for providing file system access to editors using
	 * {@link Base64TableCellEditor}, {@link HexBinaryTableCellEditor}, etc.
	 */
	abstract static class BinaryEditor extends XMLSchemaDatatypeEditor {
		public static final String LOAD_CONTENTS_FROM_FILE_ACTION_COMMAND = ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.BinaryEditor.str.0");
		/** Allows the user to load content from a file into the editor. */
		private JButton fileChooserButton;

		public BinaryEditor(XmlSchemaType xmlSchemaType) {
			super(xmlSchemaType);
		}

		@Override
		protected void initButtonPanel(JPanel buttonPanel, boolean enabled) {
			fileChooserButton = ButtonManager.makeIconButton(
				null,
				ModuleXML.resources.getIcon("autogen.xml.editor.XMLSchemaDatatypeEditors.BinaryEditor.str.1"),
				LOAD_CONTENTS_FROM_FILE_ACTION_COMMAND,
				this
			);
			fileChooserButton.setEnabled(enabled);
			buttonPanel.add(fileChooserButton);

			super.initButtonPanel(buttonPanel, enabled);
		}
	}

	/**
	 * Provides a table cell editing component for Base64 binary data.
	 */
	public static class Base64TableCellEditor extends BinaryEditor {
		/** The path of the current directory used by all instances of this class when loading files. */
		private static String currentDirectoryPath;

		public Base64TableCellEditor(XmlSchemaType xmlSchemaType) {
			super(xmlSchemaType);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			super.actionPerformed(actionEvent);

			if (isActionPerformedOnTableCellButton(actionEvent)) {
				String command = actionEvent.getActionCommand();
				if (LOAD_CONTENTS_FROM_FILE_ACTION_COMMAND.equals(command)) {
					JFileChooser fileChooser  = new JFileChooser(currentDirectoryPath);
					fileChooser.setDialogTitle(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.Base64TableCellEditor.str.0"));
					int option = fileChooser.showDialog(xmlTreeTable, ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.Base64TableCellEditor.str.1"));

					File file = fileChooser.getSelectedFile();
					if (option == JFileChooser.APPROVE_OPTION && file != null) {
						// The file's full path is kept rather than its parent directory, and the
						// next chooser opens from it.
						currentDirectoryPath = file.getPath();
						try {
							// The number 8 is passed unchanged as an option to
							// Base64.encodeFromFile.
							setCellEditorValue(Base64.encodeFromFile(file.getAbsolutePath(), 8));
						} catch (IOException e) {
							logger.error("Unexpected error loading Base64 data from file.", e);
						}
					}
				}
			}

			stopCellEditing();
		}
	}

	/**
	 * Provides a table cell editing component for hexBinary binary data.
	 */
	public static class HexBinaryTableCellEditor extends BinaryEditor {
		/** The path of the current directory used by all instances of this class when loading files. */
		private static String currentDirectoryPath;

		public HexBinaryTableCellEditor(XmlSchemaType xmlSchemaType) {
			super(xmlSchemaType);
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			super.actionPerformed(actionEvent);

			if (isActionPerformedOnTableCellButton(actionEvent)) {
				String command = actionEvent.getActionCommand();
				if (LOAD_CONTENTS_FROM_FILE_ACTION_COMMAND.equals(command)) {
					JFileChooser fileChooser  = new JFileChooser(currentDirectoryPath);
					fileChooser.setDialogTitle(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.HexBinaryTableCellEditor.str.0"));
					int option = fileChooser.showDialog(xmlTreeTable, ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.Base64TableCellEditor.str.1"));

					File file = fileChooser.getSelectedFile();
					if (option == JFileChooser.APPROVE_OPTION && file != null) {
						currentDirectoryPath = file.getPath();
						try {
							// The whole file is read into memory before it is encoded.
							byte[] bytes = FileHelper.getFileAsBytes(file.getPath());
							StringBuilder hexBinaryString = new StringBuilder();
							for (byte b : bytes) {
								// Masking with 0xFF turns negative bytes into 0 to 255, and
								// padding keeps two digits, e.g. byte -1 becomes "ff" and byte 10
								// becomes "0a".
								hexBinaryString.append(pad(Integer.toHexString(b & 0xFF), '0', 2, true));
							}
							setCellEditorValue(hexBinaryString.toString());
						} catch (IOException e) {
							logger.error("Unexpected error loading hexBinary data from file.", e);
						}
					}
				}
			}

			stopCellEditing();
		}
	}

	/**
	 * A dialog for editing the contents of a cell in a text editor.
	 */
	@SuppressWarnings("serial")
	public static class TextEditorDialog extends AutoSizeJDialog {
		private static final Dimension minimumSize = new Dimension(400, 300);
		private NetBeansEditorPanel textEditorPanel;
		private JPanel buttonPanel;
		private JButton okButton;
		private JButton cancelButton;
		private boolean cancelled;

		public TextEditorDialog(Frame owner, boolean modal) throws HeadlessException {
			super(owner, modal);
			initComponents();
			setMinimumSize(minimumSize);
			setSize(minimumSize);
			setLocationRelativeTo(owner);
		}

		private void initComponents() {
			textEditorPanel = new NetBeansEditorPanel(EditorType.XML);
			add(textEditorPanel, BorderLayout.CENTER);

			buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			okButton = new JButton(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.TextEditorDialog.str.0"));
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					cancelled = false;
					dispose();
				}
			});
			buttonPanel.add(okButton);
			cancelButton = new JButton(ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributeDialog.str.0"));
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					cancelled = true;
					dispose();
				}
			});
			buttonPanel.add(cancelButton);

			add(buttonPanel, BorderLayout.SOUTH);

			Utils.registerEscapeKeyAction(this, "closeTextEditorDialog", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					cancelled = true;
					dispose();
				}
			});
		}

		/**
		 * Gets the current text contents of the text editor.
		 *
		 * @return the text contents of the text editor
		 */
		public String getText() {
			return textEditorPanel.getText();
		}

		/**
		 * Sets the text contents to be displayed by the text editor.
		 *
		 * @param text the contents to be assigned to the text editor
		 */
		public void setText(String text) {
			textEditorPanel.setText(text);
		}

		/**
		 * Determines when the user has cancelled the edit or confirmed an edit.
		 *
		 * @return <code>true</code> when the user cancels the edit, <code>false</code> otherwise
		 */
		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * A dialog with an embedded calendar, time spinner, and time zone offset configurator.
	 */
	@SuppressWarnings("serial")
	private static class DateTimePickerDialog extends AutoSizeJDialog implements ItemListener {
		private JPanel datePanel;
		private CalendarField datePicker;
		private JPanel timePanel;
		private JSpinner timeSpinner;
		private JPanel timeZonePanel;
		private JCheckBox useTimeZoneCheckBox;
		private JComboBox timeZoneComboBox;
		private BackgroundColorFormattedTextField timeZoneFormattedTextField;
		private JButton okButton;
		private JButton cancelButton;
		private JPanel buttonPanel;
		private boolean cancelled;
		private TimeZoneListCellRenderer timeZoneListCellRenderer;

		public DateTimePickerDialog(Frame owner, boolean modal) throws HeadlessException {
			super(owner, modal);
			initComponents();
			// Packing comes first so the preferred size is known before it becomes the minimum
			// size.
			pack();
			setMinimumSize(getPreferredSize());
			setSize(getPreferredSize());
			setLocationRelativeTo(owner);
		}

		private void initComponents() {
			datePanel = new JPanel();
			datePicker = new CalendarField(Calendar.getInstance(), ModuleITKOUtils.resources.get("autogen.util.swing.controls.DateTime.str.0"));
			datePicker.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateComponents();
				}
			});

			timePanel = new JPanel();
			timeSpinner = new JSpinner(new SpinnerDateModel());
			JSpinner.DateEditor timeEditor = new JSpinner.DateEditor(timeSpinner, ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTimePickerDialog.str.1"));
			timeSpinner.setEditor(timeEditor);

			timeZonePanel = new JPanel();
			useTimeZoneCheckBox = new JCheckBox();
			useTimeZoneCheckBox.setText(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTimePickerDialog.str.2"));
			useTimeZoneCheckBox.addItemListener(this);
			timeZoneComboBox = new JComboBox(new TimeZoneComboBoxModel());
			timeZoneListCellRenderer = new TimeZoneListCellRenderer();
			timeZoneComboBox.setRenderer(timeZoneListCellRenderer);
			timeZoneComboBox.setSelectedItem(TimeZone.getDefault());
			timeZoneComboBox.addItemListener(this);

			// (+|-)hh:mm
			RegexFormatter regexFormatter = new RegexFormatter("^(?:\\+|-)\\d{2}:\\d{2}");
			regexFormatter.setOverwriteMode(false);
			timeZoneFormattedTextField = new BackgroundColorFormattedTextField(regexFormatter);
			timeZoneFormattedTextField.setHorizontalAlignment(JFormattedTextField.RIGHT);

			buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			okButton = new JButton(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.TextEditorDialog.str.0"));
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					cancelled = false;
					dispose();
				}
			});
			buttonPanel.add(okButton);
			cancelButton = new JButton(ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributeDialog.str.0"));
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					cancelled = true;
					dispose();
				}
			});
			buttonPanel.add(cancelButton);

			Utils.registerEscapeKeyAction(this, "closeDateTimePickerDialog", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					cancelled = true;
					dispose();
				}
			});

			// Lay out the components.
			CellConstraints cellConstraints = new CellConstraints();
			setLayout(new FormLayout(
				ColumnSpec.decodeSpecs("default:grow"),
				new RowSpec[] {
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					new RowSpec(RowSpec.CENTER, Sizes.DEFAULT, 1d)
				}
			));

			datePanel.setBorder(new CompoundBorder(new TitledBorder(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTimePickerDialog.str.4")), Borders.DLU2_BORDER));
			datePanel.setLayout(new BorderLayout());
			datePanel.add(datePicker, BorderLayout.CENTER);
			add(datePanel, cellConstraints.xy(1, 1));

			timePanel.setBorder(new CompoundBorder(new TitledBorder(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTimePickerDialog.str.5")), Borders.DLU2_BORDER));
			timePanel.setLayout(new BorderLayout());
			timePanel.add(timeSpinner, BorderLayout.CENTER);
			add(timePanel, cellConstraints.xy(1, 3));

			timeZonePanel.setBorder(new CompoundBorder(new TitledBorder(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTimePickerDialog.str.6")), Borders.DLU2_BORDER));
			timeZonePanel.setLayout(new FormLayout(
				ColumnSpec.decodeSpecs("default:grow"),
				new RowSpec[] {
					FormFactory.DEFAULT_ROWSPEC,
					FormFactory.LINE_GAP_ROWSPEC,
					new RowSpec(RowSpec.FILL, Sizes.DEFAULT, 1d),
					FormFactory.LINE_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC
				}
			));
			timeZonePanel.add(useTimeZoneCheckBox, cellConstraints.xy(1, 1));
			timeZonePanel.add(timeZoneComboBox, cellConstraints.xy(1, 3));
			timeZonePanel.add(timeZoneFormattedTextField, cellConstraints.xy(1, 5));
			add(timeZonePanel, cellConstraints.xy(1, 5));

			add(buttonPanel, cellConstraints.xy(1, 7));

			updateComponents();
		}

		@Override
		public void itemStateChanged(ItemEvent itemEvent) {
			updateComponents();
		}

		private void updateComponents() {
			// Zone offsets are worked out for the picked date, so daylight saving is reflected in
			// both the list and the field.
			timeZoneListCellRenderer.setOffsetDate(datePicker.getDate().getTime());

			if (useTimeZoneCheckBox.isSelected()) {
				timeZoneComboBox.setEnabled(true);
				timeZoneFormattedTextField.setEnabled(true);

				TimeZone timeZone = (TimeZone)timeZoneComboBox.getSelectedItem();
				// Turning on the zone overwrites any offset typed earlier with the offset of the
				// selected zone.
				timeZoneFormattedTextField.setText(toGMTOffsetString(timeZone, timeZoneListCellRenderer.getOffsetDate()));
				timeZoneFormattedTextField.commitEdit();
			} else {
				timeZoneComboBox.setEnabled(false);
				timeZoneFormattedTextField.setEnabled(false);

				timeZoneFormattedTextField.setText("");
				timeZoneFormattedTextField.commitEdit();
			}
		}

		/**
		 * Determines when the user has cancelled the edit or confirmed an edit.
		 *
		 * @return <code>true</code> when the user cancels the edit, <code>false</code> otherwise
		 */
		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Assigns a date to be edited in the dialog's date picker component.
		 *
		 * @param date the date to be assigned to the dialog
		 */
		public void setDate(Date date) {
			Calendar work = Calendar.getInstance();
			if (date == null) {
				date = new Date();
			}
			work.setTime(date);
			datePicker.setDate(work);
		}

		/**
		 * Obtains the date edited in the dialog's date picker component.
		 *
		 * @return the date that was assigned to the date picker
		 */
		public Date getDate() {
			return datePicker.getDate().getTime();
		}

		/**
		 * Assigns a time to be edited in the dialog's time picker component.
		 *
		 * @param time the time to be assigned to the dialog
		 */
		public void setTime(Date time) {
			if (time == null) {
				time = new Date();
			}
			timeSpinner.setValue(time);
		}

		/**
		 * Obtains the time edited in the dialog's time picker component.
		 *
		 * @return the time that was assigned to the time picker
		 */
		public Date getTime() {
			return (Date)timeSpinner.getValue();
		}

		/**
		 * Sets the time zone offset in the format (+|-)hh:mm.
		 *
		 * @param timeZoneOffset the time zone offset to set
		 */
		public void setTimeZoneOffset(String timeZoneOffset) {
			timeZoneFormattedTextField.setText(timeZoneOffset);
		}

		/**
		 * Gets the time zone offset in the format (+|-)hh:mm.
		 *
		 * @return the time zone offset specified by the user ('' for none)
		 */
		public String getTimeZoneOffset() {
			// An empty string means no offset, so callers can append the result directly.
			if (useTimeZoneCheckBox.isSelected()) {
				return timeZoneFormattedTextField.getText();
			} else {
				return "";
			}
		}

		public void setEnableDateEditor(boolean enableDateEditor) {
			datePicker.setEnabled(enableDateEditor);
		}

		public void setEnableTimeEditor(boolean enableTimeEditor) {
			timeSpinner.setEnabled(enableTimeEditor);
		}

		public void setUseTimeZoneOffset(boolean useTimeZoneOffset) {
			useTimeZoneCheckBox.setSelected(useTimeZoneOffset);
		}

		/**
		 * A combo box model that lists the available time zones, leaving out those
		 * whose IDs start with a prefix taken from the resources.
		 */
		@SuppressWarnings("serial")
		private static class TimeZoneComboBoxModel extends DefaultComboBoxModel {
			public TimeZoneComboBoxModel() {
				String[] availableIDs = TimeZone.getAvailableIDs();
				for (String availableID : availableIDs) {
					TimeZone timeZone = TimeZone.getTimeZone(availableID);
					// Zones whose IDs start with the resource prefix are left out of the list.
					if (!timeZone.getID().startsWith(ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTimePickerDialog.TimeZoneComboBoxModel.str.0"))) {
						addElement(timeZone);
					}
				}
			}
		}

		/**
		 * A list cell renderer for the time zone combo box.
		 */
		@SuppressWarnings("serial")
		private static class TimeZoneListCellRenderer extends DefaultListCellRenderer {
			private Date offsetDate;

			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				TimeZone timeZone = (TimeZone)value;
				String displayValue;
				if (timeZone != null) {
					displayValue = "" + toGMTOffsetString(timeZone, getOffsetDate()) + " " + timeZone.getDisplayName(timeZone.inDaylightTime(getOffsetDate()), TimeZone.LONG) + " (" + timeZone.getID() + ")";
				} else {
					displayValue = ModuleXML.resources.get("autogen.xml.editor.XMLSchemaDatatypeEditors.DateTimePickerDialog.TimeZoneListCellRenderer.str.2");
				}
				return super.getListCellRendererComponent(list, displayValue, index, isSelected, cellHasFocus);
			}

			public void setOffsetDate(Date offsetDate) {
				this.offsetDate = offsetDate;
			}

			public Date getOffsetDate() {
				// Without a set date, the offset is computed for the present moment.
				return(offsetDate != null ? offsetDate : new Date());
			}
		}
	}

	/**
	 * A utility function for converting a time zone to a GMT offset string.
	 *
	 * @param timeZone the time zone to use
	 * @param offsetDate the date whose time information will be compared to the GMT standard
	 * @return the GMT offset string (or null for invalid arguments)
	 */
	public static String toGMTOffsetString(TimeZone timeZone, Date offsetDate) {
		// Either argument being null yields null rather than an offset string, and callers that
		// append the result would then insert the text "null".
		if (timeZone == null || offsetDate == null) return null;

		StringBuilder timeZoneOffsetString = new StringBuilder();

		// getOffset includes daylight saving at offsetDate, so the same zone can yield different
		// strings across the year. Integer division truncates toward zero, e.g. -12600000 ms gives
		// -210 minutes.
		int timezoneOffsetMinutes = timeZone.getOffset(offsetDate.getTime()) / (60 * 1000);
		if (timezoneOffsetMinutes < 0) {
			timeZoneOffsetString.append("-");
		} else {
			timeZoneOffsetString.append("+");
		}

		// Dividing the signed minutes before taking the absolute value keeps truncation toward
		// zero, e.g. -210 / 60 = -3, giving 3 hours with the sign already written.
		int timezoneOffsetHours = Math.abs(timezoneOffsetMinutes / 60);
		String timezoneOffsetHoursString = String.valueOf(timezoneOffsetHours);
		if (timezoneOffsetHoursString.length() == 1) timezoneOffsetHoursString = "0" + timezoneOffsetHoursString;

		// The remainder is taken from the absolute minutes, e.g. 210 - 3 * 60 = 30, so -210
		// minutes renders as "-03:30".
		int minutesOffsetRemainder = Math.abs(timezoneOffsetMinutes) - timezoneOffsetHours * 60;
		String minutesOffsetRemainderString = String.valueOf(minutesOffsetRemainder);
		if (minutesOffsetRemainderString.length() == 1) minutesOffsetRemainderString = "0" + minutesOffsetRemainderString;

		timeZoneOffsetString.append(timezoneOffsetHoursString).append(":").append(minutesOffsetRemainderString);

		return timeZoneOffsetString.toString();
	}

	/**
	 * Gets the current LISA frame or, if there is no current LISA frame, a frame that owns the specified component.
	 *
	 * @param component the component to search up the stack (if not found in LISA frame) for a frame owner
	 * @return LISA frame, a frame that owns the specified component, or <code>null</code> if no such frame was found
	 */
	public static Frame getOwnerFrame(Component component) {
		Frame ownerFrame = LisaFrame.getMe();
		if (ownerFrame == null) {
			// This runs only when no main frame exists. The result may be null if the component
			// has no frame ancestor.
			ownerFrame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, component);
		}
		return(ownerFrame);
	}

	/**
	 * Pads the specified <tt>string</tt> to the desired length using the supplied
	 * <tt>padChar</tt>.
	 *
	 * @param string the string to pad
	 * @param padChar the character to use as padding
	 * @param padToLength the desired overall length of the string
	 * @param padBefore the character is applied before the other contents when <code>true</code>, after the content otherwise
	 * @return the padded string
	 */
	public static String pad(String string, char padChar, int padToLength, boolean padBefore) {
		StringBuilder builder = new StringBuilder(string);
		// Strings at or beyond the target length are returned unchanged and never cut, e.g.
		// "12345" padded to 4 stays "12345".
		while (builder.length() < padToLength) {
			if (padBefore) {
				builder.insert(0, padChar);
			} else {
				builder.append(padChar);
			}
		}
		return builder.toString();
	}

	/**
	 * Do not allow an instance of this class to be instantiated.
	 */
	private XMLSchemaDatatypeEditors() {
	}
}
