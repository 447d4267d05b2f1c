package com.obvelor.lisa.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A hint shown inside an empty text component (e.g. "search"), hidden as soon as the component
 * holds text.
 */
public class TextPrompt extends JLabel implements FocusListener, DocumentListener {

    private static final long serialVersionUID = 1L;

    private final JTextComponent component;

    public TextPrompt(String text, JTextComponent component) {
        super(text);
        this.component = component;
        setFont(component.getFont());
        setForeground(component.getForeground());
        setBorder(javax.swing.BorderFactory.createEmptyBorder(component.getInsets().top, component.getInsets().left,
                component.getInsets().bottom, component.getInsets().right));
        setHorizontalAlignment(JLabel.LEADING);
        component.addFocusListener(this);
        component.getDocument().addDocumentListener(this);
        component.setLayout(new BorderLayout());
        component.add(this);
        checkForPrompt();
    }

    /**
     * Sets the transparency of the prompt text (0 invisible, 1 opaque).
     */
    public void changeAlpha(float alpha) {
        changeAlpha((int) (alpha * 255));
    }

    public void changeAlpha(int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        Color c = getForeground();
        setForeground(new Color(c.getRed(), c.getGreen(), c.getBlue(), a));
    }

    /**
     * Sets the font style of the prompt (e.g. Font.ITALIC).
     */
    public void changeStyle(int style) {
        setFont(getFont().deriveFont(style));
    }

    private void checkForPrompt() {
        setVisible(component.getDocument().getLength() == 0);
    }

    public void focusGained(FocusEvent e) {
        checkForPrompt();
    }

    public void focusLost(FocusEvent e) {
        checkForPrompt();
    }

    public void insertUpdate(DocumentEvent e) {
        checkForPrompt();
    }

    public void removeUpdate(DocumentEvent e) {
        checkForPrompt();
    }

    public void changedUpdate(DocumentEvent e) {
    }
}
