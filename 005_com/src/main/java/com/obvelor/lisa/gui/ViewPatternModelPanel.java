package com.obvelor.lisa.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A gutter panel to try a regular expression pattern on a text and see what it matches.
 */
public class ViewPatternModelPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JTextField pattern = new JTextField(30);
    private final JTextArea text = new JTextArea(8, 30);
    private final JTextArea result = new JTextArea(6, 30);
    private final JPanel titlePanel = new JPanel(new BorderLayout());

    public ViewPatternModelPanel() {
        super(new BorderLayout());
        titlePanel.add(new JLabel("Patterns"), BorderLayout.WEST);
        JButton test = new JButton("Match");
        titlePanel.add(test, BorderLayout.EAST);
        test.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                match();
            }
        });
        result.setEditable(false);
        add(pattern, BorderLayout.NORTH);
        add(new JScrollPane(text), BorderLayout.CENTER);
        add(new JScrollPane(result), BorderLayout.SOUTH);
    }

    public JComponent getPatternTitlePanel() {
        return titlePanel;
    }

    private void match() {
        StringBuilder sb = new StringBuilder();
        try {
            Matcher m = Pattern.compile(pattern.getText()).matcher(text.getText());
            while (m.find()) {
                sb.append(m.group()).append('\n');
            }
        } catch (PatternSyntaxException e) {
            sb.append(e.getMessage());
        }
        result.setText(sb.toString());
    }
}
