/*
 * A Swing component for picking a font from three columns (family, style and size), each pairing a
 * text field with a list, plus a preview panel and optional approve and cancel buttons. Editing a
 * field fires a document listener that reselects the matching list entry, stores the field text
 * and repaints the preview. Picking a list entry copies the value into the field, which then runs
 * the same path. The preview's paint turns the stored family, style name and size text into a Font
 * and writes the resolved style and size back, and getSelectedFont reads that Font. showDialog
 * wraps the component in a modal dialog and returns 0, 1 or -1 for approve, cancel or neither.
 */
package com.garvarix.asc.fontchooser;

import com.garvarix.asc.autocomplete.JAutoTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import unnamed.StringLookup;
import javax.swing.ListSelectionModel;

public class JFontChooser extends JComponent {
    /**
     * Draws sample text in the chosen font and keeps the last Font it built in previewFont, which
     * getSelectedFont reads.
     */
    private class JComponentPreview extends JComponent {
        private Font previewFont;
        private final JFontChooser owner;

        public Font getPreviewFont() {
            return previewFont;
        }

        public Dimension getPreferredSize() {
            return new Dimension(10, 70);
        }

        private JComponentPreview() {
            owner = JFontChooser.this;
            previewFont = null;
        }

        /**
         * Has three cases. If family, style name and size text are all set, it builds a new Font.
         * Otherwise it reuses previewFont from an earlier paint. Failing both, it draws with the
         * Graphics' current font.
         */
        public void paint(Graphics g) {
            String familyName = JFontChooser.getFamilyName(owner);
            String styleName = JFontChooser.getStyleName(owner);
            String sizeText = JFontChooser.getSizeText(owner);
            if (familyName != null && styleName != null && sizeText != null) {
                // -1 means "not resolved". A size text that is not a number, or a style name that
                // is none of the four looked-up names, falls back to the chooser's last stored
                // value below. Example: size text "1x" leaves sizeValue at -1, so the last good
                // size, say 12, is used.
                int styleValue = -1;
                int sizeValue = -1;
                try {
                    sizeValue = Integer.parseInt(sizeText);
                } catch (NumberFormatException e) {
                }
                // The four looked-up style names map to Font's style codes 0 to 3 (PLAIN, BOLD,
                // ITALIC, BOLD|ITALIC).
                if (styleName.equals(StringLookup.get("")))
                    styleValue = 0;
                else if (styleName.equals(StringLookup.get("")))
                    styleValue = 1;
                else if (styleName.equals(StringLookup.get("")))
                    styleValue = 2;
                else if (styleName.equals(StringLookup.get("")))
                    styleValue = 3;
                if (styleValue == -1)
                    styleValue = JFontChooser.getStyleValue(owner);
                if (sizeValue == -1)
                    sizeValue = JFontChooser.getSizeValue(owner);
                Font font1 = new Font(familyName, styleValue, sizeValue);
                previewFont = font1;
                // Writes the resolved values back into the chooser, so a later paint with an
                // unparsable size or an unknown style falls back to these.
                JFontChooser.setSelectedFamily(owner, JFontChooser.getFamilyName(owner));
                JFontChooser.setStyleValue(owner, styleValue);
                JFontChooser.setSizeValue(owner, sizeValue);
                g.setFont(font1);
                FontMetrics fontmetrics = getFontMetrics(font1);
                // Centres the text. x is half the spare width, and the baseline centres the
                // ascent-minus-descent band. Example: height 70, ascent 12 and descent 3 give a
                // baseline of (70+12-3)/2 = 39. A null or blank preview string falls back to the
                // family name.
                if (JFontChooser.getPreviewText(owner) != null && JFontChooser.getPreviewText(owner).trim().length() != 0)
                    g.drawString(JFontChooser.getPreviewText(owner), (getWidth() - fontmetrics.stringWidth(
                            JFontChooser.getPreviewText(owner))) / 2, (getHeight() + fontmetrics.getAscent()
                            - fontmetrics.getDescent()) / 2);
                else
                    g.drawString(JFontChooser.getFamilyName(owner), (getWidth() - fontmetrics.stringWidth(
                            JFontChooser.getFamilyName(owner))) / 2, (getHeight() + fontmetrics.getAscent()
                            - fontmetrics.getDescent()) / 2);
            } else if (previewFont != null) {
                // Reached when family, style name or size text is null, as with an empty family
                // list and no initial font. The last built font is reused so the preview keeps its
                // look.
                FontMetrics fontmetrics1 = getFontMetrics(previewFont);
                g.setFont(previewFont);
                if (JFontChooser.getPreviewText(owner) != null && JFontChooser.getPreviewText(owner).trim().length() != 0)
                    g.drawString(JFontChooser.getPreviewText(owner), (getWidth() - fontmetrics1.stringWidth(
                            JFontChooser.getPreviewText(owner))) / 2, (getHeight() + fontmetrics1.getAscent()
                            - fontmetrics1.getDescent()) / 2);
                else
                    g.drawString(StringLookup.get(""), (getWidth() - fontmetrics1
                            .stringWidth(StringLookup.get("")))
                            / 2, (getHeight() + fontmetrics1.getAscent() - fontmetrics1
                            .getDescent()) / 2);
            } else {
                // Neither values nor an earlier font exist, so the text is drawn and measured with
                // whatever font the Graphics carries.
                FontMetrics fontmetrics2 = getFontMetrics(g.getFont());
                if (JFontChooser.getPreviewText(owner) != null && JFontChooser.getPreviewText(owner).trim().length() != 0)
                    g.drawString(JFontChooser.getPreviewText(owner), (getWidth() - fontmetrics2.stringWidth(
                            JFontChooser.getPreviewText(owner))) / 2, (getHeight() + fontmetrics2.getAscent()
                            - fontmetrics2.getDescent()) / 2);
                else
                    g.drawString(StringLookup.get(""), (getWidth() - fontmetrics2
                            .stringWidth(StringLookup.get("")))
                            / 2, (getHeight() + fontmetrics2.getAscent() - fontmetrics2
                            .getDescent()) / 2);
            }
        }
    }

    /**
     * Style 0 and size 12 are the fallbacks paint uses until a style name or size text resolves.
     * result stays -1 until a button or a window close sets it.
     */
    public JFontChooser() {
        styleValue = 0;
        sizeValue = 12;
        dialogTitle = StringLookup.get("");
        dialog = null;
        result = -1;
        okText = null;
        cancelText = null;
        controlButtonsShown = true;
        updating = false;
        previewText = null;
        buildUI();
    }

    /**
     * Same defaults. A non-null font here replaces the default list selections in buildUI.
     */
    public JFontChooser(Font font) {
        styleValue = 0;
        sizeValue = 12;
        dialogTitle = StringLookup.get("");
        dialog = null;
        result = -1;
        okText = null;
        cancelText = null;
        controlButtonsShown = true;
        updating = false;
        previewText = null;
        initialFont = font;
        buildUI();
    }

    /**
     * Builds the widgets, wires the listeners, lays out, then makes the first selection and
     * repaints. The listeners are attached before the initial selection calls, so those calls
     * already flow through the list listeners into the fields and on into the sync methods.
     */
    private void buildUI() {
        preview = new JComponentPreview();
        okText = StringLookup.get("");
        cancelText = StringLookup.get("");
        mainPanel = new JPanel(new GridBagLayout());
        JPanel panel1 = new JPanel(new GridBagLayout());
        // The fields are built from the same arrays as the lists, so accepted text can equal a
        // list entry exactly.
        fontField = new JAutoTextField(Arrays.asList(FontNames.fontFamilies()));
        styleField = new JAutoTextField(Arrays.asList(FontNames.fontStyles()));
        sizeField = new JTextField();
        fontField.setStrict(true);
        styleField.setStrict(true);
        // Every change to the family text, including text written by the list's selection
        // listener, reselects the list and repaints the preview.
        fontField.getDocument().addDocumentListener(new DocumentListener() {
            private final JFontChooser owner;

            public void insertUpdate(DocumentEvent documentevent) {
                JFontChooser.runSyncFamily(owner);
            }

            public void changedUpdate(DocumentEvent documentevent) {
                JFontChooser.runSyncFamily(owner);
            }

            public void removeUpdate(DocumentEvent documentevent) {
                JFontChooser.runSyncFamily(owner);
            }

            {
                owner = JFontChooser.this;
            }
        });
        styleField.getDocument().addDocumentListener(new DocumentListener() {
            private final JFontChooser owner;

            public void insertUpdate(DocumentEvent documentevent) {
                JFontChooser.runSyncStyle(owner);
            }

            public void changedUpdate(DocumentEvent documentevent) {
                JFontChooser.runSyncStyle(owner);
            }

            public void removeUpdate(DocumentEvent documentevent) {
                JFontChooser.runSyncStyle(owner);
            }

            {
                owner = JFontChooser.this;
            }
        });
        sizeField.getDocument().addDocumentListener(new DocumentListener() {
            private final JFontChooser owner;

            public void insertUpdate(DocumentEvent documentevent) {
                JFontChooser.runSyncSize(owner);
            }

            public void removeUpdate(DocumentEvent documentevent) {
                JFontChooser.runSyncSize(owner);
            }

            public void changedUpdate(DocumentEvent documentevent) {
                JFontChooser.runSyncSize(owner);
            }

            {
                owner = JFontChooser.this;
            }
        });
        fontList = new JList(FontNames.fontFamilies()) {
            private final JFontChooser owner;

            // Key listeners of the two looked-up class names are not registered
            public synchronized void addKeyListener(KeyListener keylistener) {
                // A null listener is dropped without error.
                if (keylistener == null)
                    return;
                String s = keylistener.getClass().getName();
                if (StringLookup.get("")
                        .equals(s) ||
                        StringLookup.get("").equals(s))
                    return;
                else {
                    super.addKeyListener(keylistener);
                    return;
                }
            }

            {
                owner = JFontChooser.this;
            }
        };
        styleList = new JList(FontNames.fontStyles()) {
            private final JFontChooser owner;

            // Key listeners of the two looked-up class names are not registered
            public synchronized void addKeyListener(KeyListener keylistener) {
                if (keylistener == null)
                    return;
                String s = keylistener.getClass().getName();
                if (StringLookup.get("")
                        .equals(s) ||
                        StringLookup.get("").equals(s))
                    return;
                else {
                    super.addKeyListener(keylistener);
                    return;
                }
            }

            {
                owner = JFontChooser.this;
            }
        };
        sizeList = new JList(FontNames.fontSizes()) {
            private final JFontChooser owner;

            // Key listeners of the two looked-up class names are not registered
            public synchronized void addKeyListener(KeyListener keylistener) {
                if (keylistener == null)
                    return;
                String s = keylistener.getClass().getName();
                if (StringLookup.get("")
                        .equals(s) ||
                        StringLookup.get("").equals(s))
                    return;
                else {
                    super.addKeyListener(keylistener);
                    return;
                }
            }

            {
                owner = JFontChooser.this;
            }
        };
        // A non-action key pressed while the list has focus moves focus to the field and replaces
        // its text with a looked-up prefix plus the typed character. The field's document listener
        // then reselects the list. Arrow and other action keys stay with the list.
        fontList.addKeyListener(new KeyAdapter() {
            private final JFontChooser owner;

            public void keyPressed(KeyEvent keyevent) {
                if (!keyevent.isActionKey()) {
                    JFontChooser.getFontList(owner).transferFocus();
                    JFontChooser.getFontField(owner).requestFocus();
                    JFontChooser.getFontField(owner).setText(
                            (new StringBuffer())
                                    .append(StringLookup.get("")).append(keyevent.getKeyChar())
                                    .toString());
                }
            }

            {
                owner = JFontChooser.this;
            }
        });
        styleList.addKeyListener(new KeyAdapter() {
            private final JFontChooser owner;

            public void keyPressed(KeyEvent keyevent) {
                if (!keyevent.isActionKey()) {
                    JFontChooser.getStyleList(owner).transferFocus();
                    JFontChooser.getStyleField(owner).requestFocus();
                    JFontChooser.getStyleField(owner).setText(
                            (new StringBuffer())
                                    .append(StringLookup.get("")).append(keyevent.getKeyChar())
                                    .toString());
                }
            }

            {
                owner = JFontChooser.this;
            }
        });
        sizeList.addKeyListener(new KeyAdapter() {
            private final JFontChooser owner;

            public void keyPressed(KeyEvent keyevent) {
                if (!keyevent.isActionKey()) {
                    JFontChooser.getSizeList(owner).transferFocus();
                    JFontChooser.getSizeField(owner).requestFocus();
                    JFontChooser.getSizeField(owner).setText(
                            (new StringBuffer())
                                    .append(StringLookup.get("")).append(keyevent.getKeyChar())
                                    .toString());
                }
            }

            {
                owner = JFontChooser.this;
            }
        });
        // Single selection keeps getSelectedValue unambiguous when copying a pick into the field.
        fontList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        styleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sizeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Copies a list pick into the field unless the change came from syncFamily (updating is
        // true). That stops a field-to-list-to-field loop. ensureIndexIsVisible runs in both
        // cases, so a typed match scrolls into view.
        fontList.addListSelectionListener(new ListSelectionListener() {
            private final JFontChooser owner;

            public void valueChanged(ListSelectionEvent listselectionevent) {
                if (!JFontChooser.isUpdating(owner))
                    JFontChooser.getFontField(owner).setText(
                            (String) JFontChooser.getFontList(owner).getSelectedValue());
                JFontChooser.getFontList(owner).ensureIndexIsVisible(
                        JFontChooser.getFontList(owner).getSelectedIndex());
            }

            {
                owner = JFontChooser.this;
            }
        });
        styleList.addListSelectionListener(new ListSelectionListener() {
            private final JFontChooser owner;

            public void valueChanged(ListSelectionEvent listselectionevent) {
                if (!JFontChooser.isUpdating(owner))
                    JFontChooser.getStyleField(owner).setText(
                            (String) JFontChooser.getStyleList(owner).getSelectedValue());
                JFontChooser.getStyleList(owner).ensureIndexIsVisible(
                        JFontChooser.getStyleList(owner).getSelectedIndex());
            }

            {
                owner = JFontChooser.this;
            }
        });
        sizeList.addListSelectionListener(new ListSelectionListener() {
            private final JFontChooser owner;

            public void valueChanged(ListSelectionEvent listselectionevent) {
                if (!JFontChooser.isUpdating(owner))
                    JFontChooser.getSizeField(owner).setText(
                            (String) JFontChooser.getSizeList(owner).getSelectedValue());
                JFontChooser.getSizeList(owner).ensureIndexIsVisible(
                        JFontChooser.getSizeList(owner).getSelectedIndex());
            }

            {
                owner = JFontChooser.this;
            }
        });
        // Each column stacks a label, a field and a scrolling list in rows 0 to 2. Fill 2 and 1
        // are GridBagConstraints HORIZONTAL and BOTH, and anchor 18 is NORTHWEST. Only the list
        // row has weighty 1, so it takes any extra height.
        addWithConstraints(panel1, new JLabel(StringLookup.get("")), 0, 0, 1, 1, 2,
                18, 1.0D, 0.0D, 0, 0, 0, 0);
        addWithConstraints(panel1, fontField, 0, 1, 1, 1, 2, 18,
                1.0D, 0.0D, 0, 0, 0, 0);
        addWithConstraints(panel1, new JScrollPane(fontList), 0, 2, 1, 1,
                1, 18, 1.0D, 1.0D, 0, 0, 0, 0);
        JPanel panel2 = new JPanel(new GridBagLayout());
        addWithConstraints(panel2, new JLabel(
                StringLookup.get("")), 0, 0, 1,
                1, 2, 18, 1.0D, 0.0D, 0, 0, 0, 0);
        addWithConstraints(panel2, styleField, 0, 1, 1, 1, 2, 18,
                1.0D, 0.0D, 0, 0, 0, 0);
        addWithConstraints(panel2, new JScrollPane(styleList), 0, 2, 1, 1,
                1, 18, 1.0D, 1.0D, 0, 0, 0, 0);
        JPanel panel3 = new JPanel(new GridBagLayout());
        addWithConstraints(panel3, new JLabel(StringLookup.get("")), 0, 0, 1, 1, 2, 18, 1.0D, 0.0D, 0, 0, 0, 0);
        addWithConstraints(panel3, sizeField, 0, 1, 1, 1, 2, 18,
                1.0D, 0.0D, 0, 0, 0, 0);
        addWithConstraints(panel3, new JScrollPane(sizeList), 0, 2, 1, 1,
                1, 18, 1.0D, 1.0D, 0, 0, 0, 0);
        JPanel panel4 = new JPanel(new BorderLayout());
        TitledBorder titledborder;
        (titledborder = BorderFactory.createTitledBorder(StringLookup.get(""))).setTitleColor(Color.black);
        panel4.setBorder(titledborder);
        panel4.add(preview, StringLookup.get(""));
        // The family column has weightx 4 and the other columns 0, so all extra width goes to the
        // family column. The preview spans all three columns in row 1 with weighty 0.
        addWithConstraints(mainPanel, panel1, 0, 0, 1, 1,
                1, 18, 4D, 1.0D, 5, 5, 5, 5);
        addWithConstraints(mainPanel, panel2, 1, 0, 1, 1,
                1, 18, 0.0D, 1.0D, 5, 5, 5, 5);
        addWithConstraints(mainPanel, panel3, 2, 0, 1, 1,
                1, 18, 0.0D, 1.0D, 5, 5, 5, 5);
        addWithConstraints(mainPanel, panel4, 0, 1, 3, 1,
                1, 18, 1.0D, 0.0D, 5, 5, 5, 5);
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        approveButton = new JButton(okText);
        cancelButton = new JButton(cancelText);
        approveButton.addActionListener(new ActionListener() {
            private final JFontChooser owner;

            public void actionPerformed(ActionEvent actionevent) {
                owner.approveFontSelection();
            }

            {
                owner = JFontChooser.this;
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            private final JFontChooser owner;

            public void actionPerformed(ActionEvent actionevent) {
                owner.cancelFontSelection();
            }

            {
                owner = JFontChooser.this;
            }
        });
        buttonPanel.add(approveButton);
        buttonPanel.add(cancelButton);
        setLayout(new BorderLayout());
        add(mainPanel, StringLookup.get(""));
        // Always true at this point, since the constructors set it, so the buttons are shown by
        // default.
        if (controlButtonsShown)
            addButtonPanel();
        // After layout, each field and list takes its preferred size, widened by 40 pixels for the
        // family column and by 10 for the others, and pins it as its minimum. GridBagLayout then
        // will not squeeze a column below that width.
        validate();
        doLayout();
        Dimension dimension;
        (dimension = new Dimension(fontField.getPreferredSize())).width += 40;
        fontField.setPreferredSize(dimension);
        fontField.setMinimumSize(dimension);
        (dimension = new Dimension(fontList.getPreferredSize())).width += 40;
        fontList.setPreferredSize(dimension);
        fontList.setMinimumSize(dimension);
        (dimension = new Dimension(styleField.getPreferredSize())).width += 10;
        styleField.setPreferredSize(dimension);
        styleField.setMinimumSize(dimension);
        (dimension = new Dimension(styleList.getPreferredSize())).width += 10;
        styleList.setPreferredSize(dimension);
        styleList.setMinimumSize(dimension);
        (dimension = new Dimension(sizeField.getPreferredSize())).width += 10;
        sizeField.setPreferredSize(dimension);
        sizeField.setMinimumSize(dimension);
        (dimension = new Dimension(sizeList.getPreferredSize())).width += 10;
        sizeList.setPreferredSize(dimension);
        sizeList.setMinimumSize(dimension);
        // Default selection: the first family if there is one, plus looked-up style and size
        // entries. Each selection passes through the listeners into the fields and the stored
        // values.
        if (fontList.getModel().getSize() > 0)
            fontList.setSelectedIndex(0);
        styleList.setSelectedValue(StringLookup.get(""), true);
        sizeList.setSelectedValue(StringLookup.get(""), true);
        // The initial font's family, size, style code and a style name chosen from its bold and
        // italic flags are stored, then selected in the lists, which pushes them into the fields
        // through the listeners.
        if (initialFont != null) {
            familyName = initialFont.getName();
            selectedFamily = familyName;
            sizeValue = initialFont.getSize();
            sizeText = String.valueOf(sizeValue);
            styleValue = initialFont.getStyle();
            // Bold-and-italic is tested first because isBold and isItalic are each also true for
            // that combined style.
            if (initialFont.isBold() && initialFont.isItalic())
                styleName = StringLookup.get("");
            else if (initialFont.isPlain())
                styleName = StringLookup.get("");
            else if (initialFont.isBold())
                styleName = StringLookup.get("");
            else if (initialFont.isItalic())
                styleName = StringLookup.get("");
            fontList.setSelectedValue(familyName, true);
            styleList.setSelectedValue(styleName, true);
            sizeList.setSelectedValue(sizeText, true);
        } else {
            // With no initial font, values are read back from the default selections. styleValue 0
            // is only a fallback until paint resolves the style name, and a non-numeric size text
            // keeps the earlier sizeValue.
            if (fontList.getModel().getSize() > 0) {
                familyName = (String) fontList.getSelectedValue();
                selectedFamily = familyName;
            }
            styleName = (String) styleList.getSelectedValue();
            styleValue = 0;
            sizeText = (String) sizeList.getSelectedValue();
            try {
                sizeValue = Integer.parseInt(sizeText);
            } catch (NumberFormatException numberformatexception) {
            }
        }
        updatePreview();
    }

    /**
     * Called from the family field's document listener. updating is true only while the list is
     * reselected, so the list's selection listener does not rewrite the field being edited. A
     * Swing Document refuses to be changed while it is notifying its listeners. Text with no exact
     * list entry still becomes familyName.
     */
    private void syncFamily() {
        updating = true;
        selectInList(fontList, fontField);
        updating = false;
        familyName = fontField.getText();
        updatePreview();
    }

    /**
     * Same pattern as syncFamily for the style field. The stored styleName becomes a style code
     * only in the preview's paint.
     */
    private void syncStyle() {
        updating = true;
        selectInList(styleList, styleField);
        updating = false;
        styleName = styleField.getText();
        updatePreview();
    }

    /**
     * Same pattern for the size field. sizeText is parsed only in paint, and unparsable text keeps
     * the previous sizeValue.
     */
    private void syncSize() {
        updating = true;
        selectInList(sizeList, sizeField);
        updating = false;
        sizeText = sizeField.getText();
        updatePreview();
    }

    /**
     * Selects and scrolls to the entry equal to the field text. JList.setSelectedValue clears the
     * selection when no entry matches, and updating keeps that clearing from writing null back
     * into the field.
     */
    private void selectInList(JList jlist, JTextField jtextfield) {
        if (jlist == null || jtextfield == null)
            return;
        else {
            jlist.setSelectedValue(jtextfield.getText(), true);
            return;
        }
    }

    /**
     * repaint only schedules painting, so the preview's stored values change when paint actually
     * runs.
     */
    private void updatePreview() {
        preview.repaint();
    }

    private void addButtonPanel() {
        add(buttonPanel, StringLookup.get(""));
    }

    private void hideControlButtons() {
        remove(buttonPanel);
    }

    public boolean isControlButtonsShown() {
        return controlButtonsShown;
    }

    /**
     * Returns early when nothing changes, so the panel is not added a second time or removed when
     * absent.
     */
    public void setControlButtonsShown(boolean flag) {
        if (controlButtonsShown == flag)
            return;
        controlButtonsShown = flag;
        if (controlButtonsShown)
            addButtonPanel();
        else
            hideControlButtons();
    }

    /**
     * The owner frame is the component itself when it is a Frame. Otherwise it is the nearest
     * ancestor of the class named by a looked-up string, loaded once and cached in frameClass. The
     * modal dialog holds this chooser in its content pane, is packed to its preferred size and
     * placed relative to the component.
     */
    private JDialog createDialog(Component component) throws HeadlessException {
        Frame frame = component instanceof Frame ? (Frame) component : (Frame) SwingUtilities
                .getAncestorOfClass(frameClass == null ? (frameClass = loadClass(StringLookup.get(""))) : frameClass, component);
        JDialog jdialog = new JDialog(frame, dialogTitle, true);
        Container container;
        (container = jdialog.getContentPane()).setLayout(new BorderLayout());
        container.add(this, StringLookup.get(""));
        jdialog.pack();
        jdialog.setLocationRelativeTo(component);
        return jdialog;
    }

    /**
     * Blocks in dialog.show() because the dialog is modal. Approve, cancel or a window close set
     * result and hide the dialog, after which it is disposed and result returned. result is reset
     * to -1 (ERROR_OPTION) before showing, so any other way of ending returns -1. Closing the
     * window counts as CANCEL_OPTION.
     */
    public int showDialog(Component component) throws HeadlessException {
        dialog = createDialog(component);
        dialog.addWindowListener(new WindowAdapter() {
            private final JFontChooser owner;

            public void windowClosing(WindowEvent windowevent) {
                setResult(owner, 1);
            }

            {
                owner = JFontChooser.this;
            }
        });
        result = -1;
        dialog.show();
        dialog.dispose();
        dialog = null;
        return result;
    }

    /**
     * Sets APPROVE_OPTION and hides the dialog, which returns control to showDialog. Without a
     * dialog, as when the chooser is embedded elsewhere, only result changes.
     */
    public void approveFontSelection() {
        result = 0;
        if (dialog != null)
            dialog.setVisible(false);
    }

    /**
     * Sets CANCEL_OPTION, and hides the dialog if there is one.
     */
    public void cancelFontSelection() {
        result = 1;
        if (dialog != null)
            dialog.setVisible(false);
    }

    /**
     * Returns null when the family list is empty or no preview font has been built yet. Otherwise
     * it returns a new Font with the preview font's name, style and size. updatePreview only
     * queues a repaint, so the result reflects the last completed paint.
     */
    public Font getSelectedFont() {
        if (fontList.getModel().getSize() == 0)
            return null;
        updatePreview();
        Font font1 = preview.getPreviewFont();
        if (font1 == null) {
            return null;
        } else {
            Font font = new Font(font1.getName(), font1.getStyle(), font1.getSize());
            return font;
        }
    }

    public void setSelectedFont(Font font) {
    }

    public String getPreviewString() {
        return previewText;
    }

    public void setPreviewString(String s) {
        previewText = s;
    }

    /**
     * Builds GridBagConstraints with the given insets and no internal padding, and registers them
     * before adding. The container must use GridBagLayout, or the cast throws ClassCastException.
     */
    private static void addWithConstraints(Container container, Component component, int gridx, int gridy,
                          int gridwidth, int gridheight, int fill, int anchor, double weightx, double weighty,
                          int top, int left, int bottom, int right) {
        Insets insets = new Insets(top, left, bottom, right);
        GridBagConstraints gridbagconstraints = new GridBagConstraints(gridx, gridy, gridwidth, gridheight,
                weightx, weighty, anchor, fill, insets, 0, 0);
        GridBagLayout gridbaglayout = (GridBagLayout) container.getLayout();
        gridbaglayout.setConstraints(component, gridbagconstraints);
        container.add(component);
    }

    /**
     * Converts a missing class into NoClassDefFoundError, an unchecked Error, so createDialog need
     * not declare ClassNotFoundException.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Cached result of loadClass for createDialog, set on first use.
     */
    static Class frameClass;
    /**
     * Return codes of showDialog.
     */
    public static final int APPROVE_OPTION = 0;
    public static final int CANCEL_OPTION = 1;
    public static final int ERROR_OPTION = -1;
    private Font initialFont;
    private String familyName;
    private String styleName;
    /**
     * styleValue and sizeValue hold the last resolved style code and point size, which paint uses
     * as fallbacks when the text cannot be resolved.
     */
    private int styleValue;
    private int sizeValue;
    private String sizeText;
    private String selectedFamily = StringLookup.get("");
    private String dialogTitle;
    private JDialog dialog;
    private int result;
    private String okText;
    private String cancelText;
    private boolean controlButtonsShown;
    /**
     * True only inside the sync methods while they reselect a list.
     */
    private boolean updating;
    private JPanel mainPanel;
    private JPanel buttonPanel;
    private JButton approveButton;
    private JButton cancelButton;
    private JComponentPreview preview;
    private JAutoTextField fontField;
    private JList fontList;
    private JAutoTextField styleField;
    private JList styleList;
    private JTextField sizeField;
    private JList sizeList;
    /**
     * Text drawn in the preview. When it is null or blank, the family name or a looked-up default
     * is drawn instead.
     */
    private String previewText;

    /**
     * Static accessors through which the inner and anonymous classes read and write the chooser's
     * private state.
     */
    static boolean isUpdating(JFontChooser jfontchooser) {
        return jfontchooser.updating;
    }

    static JAutoTextField getFontField(JFontChooser jfontchooser) {
        return jfontchooser.fontField;
    }

    static JList getFontList(JFontChooser jfontchooser) {
        return jfontchooser.fontList;
    }

    static int setResult(JFontChooser jfontchooser, int i) {
        return jfontchooser.result = i;
    }

    static void runSyncFamily(JFontChooser jfontchooser) {
        jfontchooser.syncFamily();
    }

    static String getFamilyName(JFontChooser jfontchooser) {
        return jfontchooser.familyName;
    }

    static JAutoTextField getStyleField(JFontChooser jfontchooser) {
        return jfontchooser.styleField;
    }

    static JList getStyleList(JFontChooser jfontchooser) {
        return jfontchooser.styleList;
    }

    static int setStyleValue(JFontChooser jfontchooser, int i) {
        return jfontchooser.styleValue = i;
    }

    static String setSelectedFamily(JFontChooser jfontchooser, String s) {
        return jfontchooser.selectedFamily = s;
    }

    static String getStyleName(JFontChooser jfontchooser) {
        return jfontchooser.styleName;
    }

    static void runSyncStyle(JFontChooser jfontchooser) {
        jfontchooser.syncStyle();
    }

    static JTextField getSizeField(JFontChooser jfontchooser) {
        return jfontchooser.sizeField;
    }

    static int setSizeValue(JFontChooser jfontchooser, int i) {
        return jfontchooser.sizeValue = i;
    }

    static void runSyncSize(JFontChooser jfontchooser) {
        jfontchooser.syncSize();
    }

    static JList getSizeList(JFontChooser jfontchooser) {
        return jfontchooser.sizeList;
    }

    static int getStyleValue(JFontChooser jfontchooser) {
        return jfontchooser.styleValue;
    }

    static int getSizeValue(JFontChooser jfontchooser) {
        return jfontchooser.sizeValue;
    }

    static String getSizeText(JFontChooser jfontchooser) {
        return jfontchooser.sizeText;
    }

    static String getPreviewText(JFontChooser jfontchooser) {
        return jfontchooser.previewText;
    }

}
