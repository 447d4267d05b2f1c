/*
 * Lets a user enter a duration as a number plus a unit chosen from milliseconds, seconds or
 * minutes, and converts it to and from milliseconds. setTime picks the largest unit that divides
 * the value exactly and fills the controls. getTime and isTimeValid parse the field on each call,
 * multiply by the selected unit and cache the result in the time field.
 */
package com.obvelor.lisa.swing.server.utils;

import com.obvelor.lisa.resources.Strings;

import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class TimePanel extends JPanel
{
    private static final int MILLIS = 0;
    private static final int SECONDS = 1;
    private static final int MINUTES = 2;

    private static final int MILLIS_PER_SECOND = 1000;
    private static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;

    /**
     * Indexed by MILLIS, SECONDS and MINUTES, in the same order as radioButtons, so one unit index
     * selects both the button and the multiplier.
     */
    private static final int[] UNITS =
    {
        1, MILLIS_PER_SECOND, MILLIS_PER_MINUTE
    };

    private JTextField timeTextField = new JTextField(5);

    private JRadioButton millisRadioButton = new JRadioButton(Strings.get("editor.basenoded.millisRB"));
    private JRadioButton secondsRadioButton = new JRadioButton(Strings.get("editor.basenoded.secsRB"));
    private JRadioButton minutesRadioButton = new JRadioButton(Strings.get("editor.basenoded.minsRB"));

    private JRadioButton[] radioButtons =
    {
        millisRadioButton, secondsRadioButton, minutesRadioButton
    };

    private long time = 0L;

    public TimePanel()
    {
        super();

        setLayout(new FlowLayout(FlowLayout.LEFT));

        // Add all radio buttons...
        add(millisRadioButton);
        add(secondsRadioButton);
        add(minutesRadioButton);

        // Add text field
        add(timeTextField);

        // Create a ButtonGroup for the radio buttons...
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(millisRadioButton);
        buttonGroup.add(secondsRadioButton);
        buttonGroup.add(minutesRadioButton);

        setTime(0L);
    }

    public void setTime(long time)
    {
        // Example: 120000 selects minutes and shows 2, 1500 selects milliseconds and shows 1500,
        // and 0 shows 0 milliseconds.
        int units = computeUnits(time);
        checkThisOne(radioButtons[units]);
        timeTextField.setText(String.valueOf(time / UNITS[units]));
    }

    private int computeUnits(long value)
    {
        // The >= tests keep zero and negative values in milliseconds, since only a positive
        // multiple can reach a larger unit.
        if (value >= MILLIS_PER_MINUTE && value % MILLIS_PER_MINUTE == 0)
        {
            return MINUTES;
        }
        else if (value >= MILLIS_PER_SECOND && (value % MILLIS_PER_SECOND == 0))
        {
            return SECONDS;
        }

        return MILLIS;
    }

    private void checkThisOne(JRadioButton radioButton)
    {
        millisRadioButton.setSelected(false);
        secondsRadioButton.setSelected(false);
        minutesRadioButton.setSelected(false);
        radioButton.setSelected(true);

    }

    /**
     * Parsing also updates the cached time, so this call has the same side effect as getTime.
     */
    public boolean isTimeValid()
    {
        return parseTime();
    }

    public long getTime()
    {
        return getTime(0);
    }

    public long getTime(long defaultTimeMillis)
    {
        if (!parseTime())
        {
            return defaultTimeMillis;
        }

        return time;
    }

    private boolean parseTime()
    {
        try
        {
            String waitTimeAsString = timeTextField.getText();

            // Reset first so that a failed parse leaves 0 rather than a stale value. Empty or
            // non-numeric text throws from parseLong and is reported as false.
            time = 0L;

            if (waitTimeAsString != null)
            {
                time = Long.parseLong(waitTimeAsString);
            }
            if (minutesRadioButton.isSelected())
            {
                time *= MILLIS_PER_MINUTE;
            }
            else if (secondsRadioButton.isSelected())
            {
                time *= MILLIS_PER_SECOND;
            }

            return true;
        }
        catch (Exception e)
        {
            // Not a valid number
        }

        return false;
    }

    /**
     * Each child control is switched separately, since disabling the panel alone does not disable
     * its components.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        
        timeTextField.setEnabled(enabled);
        millisRadioButton.setEnabled(enabled);
        secondsRadioButton.setEnabled(enabled);
        minutesRadioButton.setEnabled(enabled);
    }
}
