/*
 * Stand-in for org.sexydock.tabs.Tab (Jhrome Chrome-style tabs, not served by any registry).
 * A tab: its title, its content and the component that draws it in the tab strip (a label with a close
 * button). Client property "sexydock.closeButtonVisible" = false hides this tab's close button.
 */
package org.sexydock.tabs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Tab extends JComponent {
    private static final long serialVersionUID = 1L;
    public static final String CLOSE_BUTTON_VISIBLE = "sexydock.closeButtonVisible";

    private String title;
    private final Component content;
    private final JPanel renderer = new JPanel(new BorderLayout(4, 0));
    private final JLabel label = new JLabel();
    private final JButton close = new JButton("\u00d7");
    private boolean paneAllowsClose;

    public Tab() {
        this(null, null);
    }

    public Tab(String title, Component content) {
        this.title = title;
        this.content = content;
        label.setText(title);
        renderer.setOpaque(false);
        close.setMargin(new Insets(0, 2, 0, 2));
        close.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.setVisible(false);
        renderer.add(label, BorderLayout.CENTER);
        renderer.add(close, BorderLayout.EAST);
        addPropertyChangeListener(CLOSE_BUTTON_VISIBLE, e -> updateClose());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        label.setText(title);
    }

    public Component getContent() {
        return content;
    }

    public Component getRenderer() {
        return renderer;
    }

    /** Called by the tabbed pane UI: whether the pane shows close buttons, and what a click on one does. */
    void attach(boolean paneAllowsClose, ActionListener onClose) {
        this.paneAllowsClose = paneAllowsClose;
        for (ActionListener l : close.getActionListeners()) {
            close.removeActionListener(l);
        }
        if (onClose != null) {
            close.addActionListener(onClose);
        }
        updateClose();
    }

    void setPaneAllowsClose(boolean allows) {
        this.paneAllowsClose = allows;
        updateClose();
    }

    private void updateClose() {
        close.setVisible(paneAllowsClose && !Boolean.FALSE.equals(getClientProperty(CLOSE_BUTTON_VISIBLE)));
        renderer.revalidate();
        renderer.repaint();
    }

    /** Package access for the UI in the sub-package. */
    public static void attachTo(Tab tab, boolean paneAllowsClose, ActionListener onClose) {
        tab.attach(paneAllowsClose, onClose);
    }

    public static void allowClose(Tab tab, boolean allows) {
        tab.setPaneAllowsClose(allows);
    }
}
