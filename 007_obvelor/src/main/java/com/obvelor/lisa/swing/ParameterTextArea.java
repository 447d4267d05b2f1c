/*
 * Edits one Parameter as free multi-line text. setParameter builds a 4-row by 40-column text area
 * inside a scroll pane. The left slot shows the parameter name as a label and the centre slot
 * shows the scroll pane. display copies the value into the area, and save writes the text back.
 * setParameter must run before every other method, because they all read the fields it sets.
 */
package com.obvelor.lisa.swing;

import com.obvelor.util.Parameter;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * TextArea Parameter.
 *
 */
public class ParameterTextArea extends AbstractParameterCustomEditor {

    Parameter parameter = null;

    JTextArea textArea = null;

    JScrollPane scrollPane = null;

    @Override
    public void setParameter(com.obvelor.util.Parameter p) {
        parameter = p;
        textArea = new JTextArea(4, 40);
        scrollPane = new JScrollPane(textArea);
        // The minimum size is taken from the text area's preferred size, so a layout cannot
        // squeeze the scroll pane below the four-row, forty-column area.
        scrollPane.setMinimumSize(textArea.getPreferredSize());
    }

    @Override
    public Component getLeftComponent(Style style) {
        JLabel label = new LisaLabel(parameter.getName());

        return label;
    }

    @Override
    public Component getCenterComponent(Style style) {
        return scrollPane;
    }

    @Override
    public Component getRightComponent(Style style) {
        return null;
    }

    @Override
    public void display() {

        // A null value is shown as an empty area, so a later save stores "" rather than null.
        if (parameter.getValue() == null) {
            textArea.setText("");
        } else {
            textArea.setText(parameter.getValue());
        }
    }

    @Override
    public String validate() {
        // Any text is accepted, so no validation message is ever returned.
        return null;
    }

    @Override
    public void save() {
        parameter.setValue(textArea.getText());
    }

}
