package com.obvelor.util.netbeans;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openide.text.CloneableEditorSupport;

import com.obvelor.lisa.test.api.ModelExecStateParser;

/**
 * A text editor panel for one {@link EditorType}: an editor pane with the NetBeans editor kit of
 * the type's MIME type (a plain text kit when NetBeans has none for it), in a scroll pane, with a
 * right-click menu that subclasses extend through {@link #customizePopupMenu(JPopupMenu)}.
 */
public class NetBeansEditorPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(NetBeansEditorPanel.class);

    private final EditorType editorType;
    private final JEditorPane editorPane;
    private final JScrollPane scrollPane;
    private final Color editableBackground;
    private boolean forceReadOnlyFormat;
    private transient ModelExecStateParser stateParser;

    public NetBeansEditorPanel(EditorType editorType) {
        super(new BorderLayout());
        this.editorType = editorType == null ? EditorType.PLAIN : editorType;
        editorPane = new JEditorPane();
        editorPane.setEditorKit(createEditorKit(this.editorType));
        editableBackground = editorPane.getBackground();
        scrollPane = new JScrollPane(editorPane);
        editorPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }
        });
        addComponents(this);
    }

    private static EditorKit createEditorKit(EditorType type) {
        try {
            EditorKit kit = CloneableEditorSupport.getEditorKit(type.getMimeType());
            // Swing's own HTML kit would render the markup instead of showing it as text.
            if (kit != null && !kit.getClass().getName().startsWith("javax.swing.text.")) {
                return kit;
            }
        } catch (Throwable t) {
            log.debug("No NetBeans editor kit for " + type.getMimeType() + ", using plain text", t);
        }
        return new DefaultEditorKit();
    }

    /**
     * Adds the editor (in its scroll pane) to the container, in the centre of its border layout.
     * A subclass that lays the panel out itself calls this with its own container.
     */
    protected void addComponents(Container container) {
        container.add(scrollPane, BorderLayout.CENTER);
    }

    private void maybeShowPopup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        customizePopupMenu(menu);
        if (menu.getComponentCount() > 0) {
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * Fills the right-click menu. This adds the editor's cut, copy, paste and select all actions;
     * subclasses call it and add their own items.
     */
    protected void customizePopupMenu(JPopupMenu menu) {
        String[] names = { DefaultEditorKit.cutAction, DefaultEditorKit.copyAction, DefaultEditorKit.pasteAction,
                DefaultEditorKit.selectAllAction };
        for (String name : names) {
            Action a = editorPane.getActionMap().get(name);
            if (a != null) {
                menu.add(a);
            }
        }
    }

    public EditorType getEditorType() {
        return editorType;
    }

    public JEditorPane getEditorPane() {
        return editorPane;
    }

    public Document getDocument() {
        return editorPane.getDocument();
    }

    public String getText() {
        return editorPane.getText();
    }

    /**
     * Replaces the text; null gives an empty editor.
     */
    public void setText(String text) {
        editorPane.setText(text == null ? "" : text);
    }

    /**
     * Replaces the text; with keepCaretPosition false the caret goes back to the start of the text.
     */
    public void setText(String text, boolean keepCaretPosition) {
        int caret = editorPane.getCaretPosition();
        setText(text);
        setCaretPosition(keepCaretPosition ? caret : 0);
    }

    public boolean isEditable() {
        return editorPane.isEditable();
    }

    public void setEditable(boolean editable) {
        editorPane.setEditable(editable);
        updateReadOnlyLook();
    }

    /**
     * Moves the caret, keeping it inside the text.
     */
    public void setCaretPosition(int position) {
        int len = editorPane.getDocument().getLength();
        editorPane.setCaretPosition(Math.max(0, Math.min(position, len)));
    }

    public int getCaretPosition() {
        return editorPane.getCaretPosition();
    }

    /**
     * @param force true to give the editor the look of a read-only field whether or not it can be
     *        edited; false to let the look follow {@link #setEditable(boolean)}
     */
    public void setForceReadOnlyFormat(boolean force) {
        this.forceReadOnlyFormat = force;
        updateReadOnlyLook();
    }

    public boolean isForceReadOnlyFormat() {
        return forceReadOnlyFormat;
    }

    private void updateReadOnlyLook() {
        boolean readOnlyLook = forceReadOnlyFormat || !editorPane.isEditable();
        Color ro = UIManager.getColor("TextField.inactiveBackground");
        editorPane.setBackground(readOnlyLook && ro != null ? ro : editableBackground);
    }

    /**
     * Sets the parser of the test run whose properties the edited text refers to.
     */
    public void setStateParser(ModelExecStateParser stateParser) {
        this.stateParser = stateParser;
    }

    public ModelExecStateParser getStateParser() {
        return stateParser;
    }
}
