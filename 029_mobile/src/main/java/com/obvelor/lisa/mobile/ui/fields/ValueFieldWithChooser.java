package com.obvelor.lisa.mobile.ui.fields;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.ui.labels.DefaultLabelProvider;
import com.obvelor.lisa.mobile.ui.labels.LabelProvider;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * JComponent with button at right side. Clicking the button will fire bound actions. Value is represented in form of
 * text inside of text field for easy access.
 * 
 */
public class ValueFieldWithChooser<T> extends JPanel {

    @NonNls
    private static final String CMD_CHOOSE = "choose";

    /** Generated serial version UID */
    private static final long serialVersionUID = 4850277372170050117L;

    private List<ActionListener> actionListeners;
    private JLabel button;
    private LabelProvider<T> labelProvider;
    private JComponent textField;
    private JToolBar toolBar;
    private T value;
    private String watermarkText;

    /**
     * Constructor.
     * 
     * @param create Whether to build the layout
     */
    public ValueFieldWithChooser(boolean create) {
        actionListeners = new ArrayList<>();
        // A default provider is set before the early return, so refreshVisuals never finds
        // labelProvider null.
        labelProvider = new DefaultLabelProvider<T>();

        if (!create) {
            return;
        }

        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
        gridBagLayout.rowHeights = new int[] { 0, 0 };
        gridBagLayout.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
        gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
        setLayout(gridBagLayout);

        textField = getTextField();
        GridBagConstraints gbc_textField = new GridBagConstraints();
        gbc_textField.fill = GridBagConstraints.HORIZONTAL;
        gbc_textField.gridx = 0;
        gbc_textField.gridy = 0;
        add(textField, gbc_textField);

        toolBar = getToolBar();
        GridBagConstraints gbc_toolBar = new GridBagConstraints();
        gbc_toolBar.gridx = 1;
        gbc_toolBar.gridy = 0;
        add(toolBar, gbc_toolBar);
    }

    /**
     * Add an action listener, unless it is already registered.
     * 
     * @param listener Listener to add
     * @return true if the listener was added
     */
    public boolean addActionListener(ActionListener listener) {
        if (actionListeners.contains(listener)) {
            return false;
        }
        return actionListeners.add(listener);
    }

    /**
     * Create button.
     * 
     * @return Button
     */
    protected JLabel createButton() {
        final JLabel label = new JLabel("");
        label.setIcon(new ImageIcon(TextFieldWithChooser.class
                .getResource("/com/obvelor/lisa/mobile/resources/folder_16x16.gif")));
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent ev) {
                // The mouse listener still fires on a disabled JLabel, so the enabled state is
                // checked here by hand.
                if (label.isEnabled()) {
                    fireActionEvent();
                }
            }
        });
        return label;
    }

    /**
     * Create text field.
     * 
     * @return Text field
     */
    protected JComponent createTextField() {
        final JTextField field = new JTextField();
        field.setColumns(10);
        // The text field is read-only; the value changes only through setValue, and the text is
        // derived from it.
        field.setEditable(false);
        refreshVisualsForTextField(field);
        return field;
    }

    /**
     * Create toolbar.
     * 
     * @return Toolbar
     */
    protected JToolBar createToolBar() {
        final JToolBar toolBar = new JToolBar();
        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);
        toolBar.add(getButton());
        return toolBar;
    }

    /**
     * Fire action event to the listeners.
     */
    protected void fireActionEvent() {
        for (final ActionListener listener : actionListeners) {
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CMD_CHOOSE));
        }
    }

    /**
     * Get button.
     * 
     * @return {@link JLabel}
     */
    public JLabel getButton() {
        if (button == null) {
            button = createButton();
        }
        return button;
    }

    /**
     * Get the label provider to use.
     * 
     * @return {@link LabelProvider}
     */
    public LabelProvider<T> getLabelProvider() {
        return labelProvider;
    }

    /**
     * Get main text field.
     * 
     * @return {@link JTextField}
     */
    public JComponent getTextField() {
        if (textField == null) {
            textField = createTextField();
        }
        return textField;
    }

    /**
     * Get toolbar.
     * 
     * @return {@link JToolBar}
     */
    public JToolBar getToolBar() {
        if (toolBar == null) {
            toolBar = createToolBar();
        }
        return toolBar;
    }

    /**
     * Get the current value, shown as text in the text field.
     * 
     * @return T
     */
    public T getValue() {
        return value;
    }

    /**
     * Get watermark text which is shown (disabled) when text is empty.
     * 
     * @return String
     */
    public String getWatermarkText() {
        return watermarkText;
    }

    /**
     * Refresh visuals using the current value.
     */
    public void refreshVisuals() {
        // This cast only holds while createTextField returns a JTextField; a subclass that returns
        // another component will fail here.
        final JTextField textField = (JTextField) getTextField();
        final String text = labelProvider.getText(value);
        final String watermarkText = getWatermarkText();
        // The watermark is shown only when the provider gives empty text for the value. The field
        // is disabled to grey it out, which also shows the user it is not their input.
        if (!StringUtils.isEmpty(text)) {
            textField.setEnabled(true);
            textField.setText(text);
        } else if (!StringUtils.isEmpty(watermarkText)) {
            textField.setEnabled(false);
            textField.setText(watermarkText);
        } else {
            // With no label text and no watermark, the field is re-enabled so it does not stay
            // disabled from an earlier watermark state.
            textField.setEnabled(true);
            textField.setText("");
        }
        textField.setCaretPosition(0);
        refreshVisualsForTextField(textField);
    }

    /**
     * Refresh visuals for text field.
     * 
     * @param textField Text field to refresh visuals for
     */
    protected void refreshVisualsForTextField(JTextField textField) {
        // avoid null pointer exception
        if (textField == null) {
            return;
        }
        final Color bg = (Color) UIManager.get("TextField.background");
        if (bg != null) {
            textField.setBackground(bg);
        }
    }

    /**
     * Remove an action listener.
     * 
     * @param listener Listener to remove
     * @return true if the listener was registered
     */
    public boolean removeActionListener(ActionListener listener) {
        return actionListeners.remove(listener);
    }

    /**
     * Set label provider to use.
     * 
     * @param labelProvider
     */
    public void setLabelProvider(LabelProvider<T> labelProvider) {
        // Null is rejected because refreshVisuals calls the provider on every update.
        if (labelProvider == null) {
            throw new IllegalArgumentException();
        }
        this.labelProvider = labelProvider;
        refreshVisuals();
    }

    /**
     * Set the value to be converted into text to display in text field.
     * 
     * @param value
     */
    public void setValue(T value) {
        this.value = value;
        refreshVisuals();
    }

    /**
     * Set watermark text. In case when text is empty field will have disabled appearance. To clean the watermark
     * pass null.
     * 
     * @param watermarkText Watermark text
     */
    public void setWatermarkText(String watermarkText) {
        // Unlike TextFieldWithChooser, this always refreshes, even when the watermark is
        // unchanged.
        this.watermarkText = watermarkText;
        refreshVisuals();
    }
}
