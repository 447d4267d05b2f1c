/*
 * A text field with a folder-icon label beside it in a toolbar. Pressing the enabled icon sends a
 * "choose" ActionEvent to each registered listener. The field shows a grey watermark while it is
 * empty and unfocused; because the watermark is real field text, getText filters it out. The field
 * has a context menu whose items are enabled from the current text, selection and clipboard, and
 * it accepts dropped file lists. Child components are built lazily through overridable create
 * methods and their getters. With create false, the constructor skips the layout and leaves
 * children unbuilt.
 */
package com.obvelor.lisa.mobile.ui.fields;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.utils.CompositeTransferHandler;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.DefaultEditorKit;

/**
 * JTextField with icon at right side. Clicking this icon will fire bound actions.
 * 
 */
public class TextFieldWithChooser extends JPanel {

    /**
     * Action command carried by every event that fireActionEvent sends.
     */
    @NonNls
    private static final String CMD_CHOOSE = "choose";
    @NonNls
    private static final String MENU_COPY = Messages.getString("Menu.Copy");
    @NonNls
    private static final String MENU_CUT = Messages.getString("Menu.Cut");
    @NonNls
    private static final String MENU_PASTE = Messages.getString("Menu.Paste");
    private static final String MENU_SELECT_ALL = Messages.getString("Menu.SelectAll");

    /** Generated serial version UID */
    private static final long serialVersionUID = -3027711659347266570L;

    /**
     * Kept in registration order without duplicates; addActionListener checks with equals before
     * adding.
     */
    private List<ActionListener> actionListeners;
    private JComponent button;
    private JPopupMenu popup = null;
    private JTextField textField;
    private JToolBar toolBar;
    private String watermarkText;

    /**
     * Constructor.
     * 
     * @param create Whether to build the layout
     */
    public TextFieldWithChooser(boolean create) {
        // Created before the early return, so adding, removing and firing listeners work even when
        // no layout is built.
        actionListeners = new ArrayList<>();
        if (!create) {
            return;
        }

        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
        gridBagLayout.rowHeights = new int[] { 0, 0 };
        // Column 0 (the text field) takes all extra width; the toolbar column keeps its preferred
        // width.
        gridBagLayout.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
        gridBagLayout.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
        setLayout(gridBagLayout);

        textField = getTextField();
        GridBagConstraints gbc_textField = new GridBagConstraints();
        gbc_textField.fill = GridBagConstraints.HORIZONTAL;
        gbc_textField.gridx = 0;
        gbc_textField.gridy = 0;
        add(textField, gbc_textField);

        // getToolBar builds the button through getButton, so button is set once this returns. The
        // two settings below repeat createToolBar's, so they also hold for an overridden
        // createToolBar.
        toolBar = getToolBar();
        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);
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
        // ArrayList.add always returns true, so true here means the listener was added.
        return actionListeners.add(listener);
    }

    /**
     * Create button.
     * 
     * @return Button
     */
    protected JComponent createButton() {
        final JLabel label = new JLabel();
        label.setIcon(new ImageIcon(TextFieldWithChooser.class
                .getResource("/com/obvelor/lisa/mobile/resources/folder_16x16.gif")));
        // Fires on mouse press, not on a completed click.
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent ev) {
                // Nothing fires while the label is disabled.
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
    protected JTextField createTextField() {
        final JTextField textField = new JTextField();
        textField.setColumns(10);
        // On focus gain, refreshVisuals clears a shown watermark so the user can type; on focus
        // loss, it puts the watermark back if the field is empty.
        textField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                refreshVisuals();
            }

            @Override
            public void focusLost(FocusEvent e) {
                refreshVisuals();
            }
        });

        popup = new JPopupMenu();

        // Platform menu shortcut modifier, such as Ctrl on Windows and Command on macOS; these
        // accelerators are shown in the menu items.
        final int modifier = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        final JMenuItem menuSelectAll = new JMenuItem(new AbstractAction() {
            private static final long serialVersionUID = -2373709050494371792L;

            @Override
            public void actionPerformed(ActionEvent e) {
                textField.selectAll();
            }
        });
        menuSelectAll.setText(MENU_SELECT_ALL);
        menuSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, modifier));
        menuSelectAll.setMnemonic(KeyEvent.VK_A);
        popup.add(menuSelectAll);

        popup.addSeparator();

        // DefaultEditorKit actions work on the focused text component, so cut, copy and paste
        // apply to this field when it has focus.
        final JMenuItem menuItemCut = new JMenuItem(new DefaultEditorKit.CutAction());
        menuItemCut.setText(MENU_CUT);
        menuItemCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, modifier));
        menuItemCut.setMnemonic(KeyEvent.VK_T);
        popup.add(menuItemCut);

        final JMenuItem menuItemCopy = new JMenuItem(new DefaultEditorKit.CopyAction());
        menuItemCopy.setText(MENU_COPY);
        menuItemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, modifier));
        menuItemCopy.setMnemonic(KeyEvent.VK_C);
        popup.add(menuItemCopy);

        final JMenuItem menuItemPaste = new JMenuItem(new DefaultEditorKit.PasteAction());
        menuItemPaste.setText(MENU_PASTE);
        menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifier));
        menuItemPaste.setMnemonic(KeyEvent.VK_P);
        popup.add(menuItemPaste);

        popup.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // Nothing to do
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Nothing to do
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Example: an empty, unfocused field showing the watermark "Choose APK" allows
                // Select All, because that text is non-empty. It disables Cut and Copy: even with
                // a selection, the text equals the watermark. Paste depends only on whether the
                // clipboard holds a string.
                final boolean canSelectAll = !StringUtils.isEmpty(textField.getText());
                final boolean canCopy = !StringUtils.isEmpty(textField.getSelectedText()) && //
                        !StringUtils.equal(textField.getText(), getWatermarkText());

                final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                final Transferable contents = clipboard.getContents(null);
                final boolean canPaste = contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor);

                menuSelectAll.setEnabled(canSelectAll);
                menuItemCut.setEnabled(canCopy);
                menuItemCopy.setEnabled(canCopy);
                menuItemPaste.setEnabled(canPaste);
            }
        });
        textField.setComponentPopupMenu(popup);

        final boolean dragEnabled = true;

        if (dragEnabled) {
            textField.setDragEnabled(true);

            // The field's original handler is captured before it is replaced, so the composite can
            // still handle normal text transfers alongside file drops.
            final TransferHandler defaultHandler = textField.getTransferHandler();
            final TransferHandler fileHandler = new TransferHandler() {
                private static final long serialVersionUID = 6193015865181737963L;

                @Override
                public boolean canImport(TransferSupport info) {
                    // accept file lists, otherwise defer to the default behaviour
                    if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        return true;
                    }

                    // The base TransferHandler rejects other flavours, so this handler accepts
                    // only file lists.
                    return super.canImport(info);
                }

                @SuppressWarnings("unchecked")
                @Override
                public boolean importData(TransferSupport info) {
                    // Only drag-and-drop counts; pasted file lists are refused here.
                    if (!info.isDrop()) {
                        return false;
                    }

                    // get the transferable as a file list
                    if (info.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        final Transferable t = info.getTransferable();

                        List<?> data = null;
                        try {
                            data = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
                        } catch (final Exception e) {
                            // Any failure reading the dropped data rejects the drop and leaves the
                            // text unchanged.
                            return false;
                        }

                        // Absolute paths of the File entries are joined with File.pathSeparator,
                        // and other entries are skipped. For example, dropping /a/x.apk and
                        // /b/y.ipa on Unix gives "/a/x.apk:/b/y.ipa".
                        String text = "";
                        for (final Object obj : data) {
                            if (obj instanceof File) {
                                final File file = (File) obj;
                                if (!StringUtils.isEmpty(text)) {
                                    text += File.pathSeparator;
                                }
                                text += file.getAbsolutePath();
                            }
                        }
                        if (!StringUtils.isEmpty(text)) {
                            // Goes through the panel's setText, so the caret moves to the start
                            // and the colours refresh.
                            TextFieldWithChooser.this.setText(text);
                        }
                        // A list with no File entries reports failure and leaves the field
                        // unchanged.
                        return !StringUtils.isEmpty(text);
                    }
                    return super.importData(info);
                }
            };

            textField.setTransferHandler(new CompositeTransferHandler(new TransferHandler[] { defaultHandler, fileHandler }));
        }

        refreshVisuals();

        return textField;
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
        // Also stores the button in the field, so setEnabled can reach it.
        button = getButton();
        toolBar.add(button);
        return toolBar;
    }

    /**
     * Fire action event to the listeners.
     */
    protected void fireActionEvent() {
        // A new event goes to each listener in registration order. Adding or removing a listener
        // from inside a callback would modify the list while it is being iterated.
        for (final ActionListener listener : actionListeners) {
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CMD_CHOOSE));
        }
    }

    /**
     * Get button.
     * 
     * @return {@link JComponent}
     */
    public JComponent getButton() {
        // Lazily created once; subclasses change the button by overriding createButton.
        if (button == null) {
            button = createButton();
        }
        return button;
    }

    /**
     * Get text value for the text field.
     * 
     * @return String
     */
    public String getText() {
        String text = getTextField().getText();
        // The watermark lives in the field as real text, so it is mapped back to "". Text that
        // happens to equal the watermark is also reported as "".
        if (StringUtils.isEmpty(text) || StringUtils.equal(text, getWatermarkText())) {
            text = "";
        }
        return text;
    }

    /**
     * Get main text field.
     * 
     * @return {@link JTextField}
     */
    public JTextField getTextField() {
        // Lazily created; when the constructor skipped the layout, the first call builds the field
        // without adding it to the panel.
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
     * Get watermark text which is shown (in gray) when text is empty.
     * 
     * @return String
     */
    public String getWatermarkText() {
        return watermarkText;
    }

    /**
     * Refresh visuals.
     */
    protected void refreshVisuals() {
        // avoid null pointer exception
        if (textField == null) {
            // Also returns early while createTextField is still running, because the field is
            // stored only after that method returns.
            return;
        }
        final String text = textField.getText();
        if (text == null) {
            return;
        }

        // Shows the watermark only when the field is empty, unfocused and its popup is closed. The
        // popup check keeps the watermark out while the context menu is open. Example: with
        // watermark "Choose APK", an empty field that loses focus shows "Choose APK" in grey.
        // Focusing it again clears it and restores the normal colour.
        if (StringUtils.isEmpty(text) && !textField.hasFocus() && !popup.isShowing()) {
            textField.setText(getWatermarkText());
            final Color color = UIManager.getColor("TextField.inactiveForeground");
            textField.setForeground(color == null ? Color.GRAY : color);
        } else if (StringUtils.equal(text, getWatermarkText()) && textField.hasFocus()) {
            textField.setText("");
            final Color color = UIManager.getColor("TextField.foreground");
            textField.setForeground(color == null ? Color.BLACK : color);
        } else {
            final Color color = UIManager.getColor("TextField.foreground");
            textField.setForeground(color == null ? Color.BLACK : color);
        }

        // The background is reset from the look and feel on each refresh, but only when the look
        // and feel defines a value.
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
        // Removes the first listener equal to the argument; returns false if none is registered.
        return actionListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Only children that have been created are updated. A disabled button label ignores
        // presses, so no "choose" event fires.
        if (button != null) {
            button.setEnabled(enabled);
        }
        if (textField != null) {
            textField.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /**
     * Set the text value for the text field.
     * 
     * @param text
     */
    public void setText(String text) {
        final JTextField textField = getTextField();
        // Null becomes "". Moving the caret to 0 shows the start of a long path rather than its
        // end.
        textField.setText(text == null ? "" : text);
        textField.setCaretPosition(0);
        refreshVisuals();
    }

    /**
     * Set watermark text. In case when text is empty (and not focused) field will have gray appearance. To clean
     * the watermark pass null.
     * 
     * @param watermarkText Watermark text
     */
    public void setWatermarkText(String watermarkText) {
        // Setting the same watermark again does nothing.
        if (StringUtils.equal(this.watermarkText, watermarkText)) {
            return;
        }
        // If the field is showing the old watermark, it is cleared first so refreshVisuals can put
        // in the new one. Otherwise the old watermark would stay behind as ordinary text.
        if (textField != null && StringUtils.equal(textField.getText(), this.watermarkText)) {
            textField.setText("");
        }
        this.watermarkText = watermarkText;
        refreshVisuals();
    }
}
