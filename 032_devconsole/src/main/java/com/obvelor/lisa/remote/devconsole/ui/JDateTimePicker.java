package com.obvelor.lisa.remote.devconsole.ui;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A field for a date and time; the arrows step the part under the caret.
 */
@SuppressWarnings("serial")
public class JDateTimePicker extends JSpinner {

    public JDateTimePicker() {
        super(new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE));
        setEditor(new JSpinner.DateEditor(this, "dd-MMM-yyyy HH:mm:ss"));
    }

    public Date getDate() {
        return (Date) getValue();
    }

    public void setDate(Date date) {
        setValue(date);
    }
}
