package com.obvelor.lisa.swing;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

/** The Swing program the Swing-application test drives: OK turns the field's text to upper case. */
public class UpperCaseForm {

    public static void main(String[] args) {
        JFrame frame = new JFrame("Upper case");
        JTextField field = new JTextField(10);
        field.setName("field");
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> field.setText(field.getText().toUpperCase()));
        frame.getContentPane().setLayout(new FlowLayout());
        frame.getContentPane().add(field);
        frame.getContentPane().add(ok);
        frame.pack();
        frame.setVisible(true);
    }
}
