package com.obvelor.lisa.gui.quickstart;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The options of one activity of the quick start tab; the content is built the first time the
 * panel is shown.
 */
public abstract class OptionsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private boolean built;

    protected OptionsPanel() {
        super(new BorderLayout());
        setOpaque(false);
    }

    /** A panel with the given layout that shows the quick start background unless opaque. */
    public static JPanel createPanel(LayoutManager layout, boolean opaque) {
        JPanel p = new JPanel(layout);
        p.setOpaque(opaque);
        return p;
    }

    /** Makes the component and its children, but text fields, show the background. */
    public static void clearOpacity(Component c) {
        if (c instanceof JComponent && !(c instanceof JTextField)) {
            ((JComponent) c).setOpaque(false);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                clearOpacity(child);
            }
        }
    }

    /** @return the first text field in the component, or null */
    public static JTextField findTextField(Component c) {
        if (c instanceof JTextField) {
            return (JTextField) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JTextField f = findTextField(child);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Builds the content on first use. */
    final Component getDisplayComponent() {
        if (!built) {
            built = true;
            add(createContentPanel(), BorderLayout.CENTER);
            JComponent bottom = createBottomPanel();
            if (bottom != null) {
                add(bottom, BorderLayout.SOUTH);
            }
        }
        return this;
    }

    protected abstract JPanel createContentPanel();

    /** The bar under the content; none by default. */
    JComponent createBottomPanel() {
        return null;
    }

    /** Whether the activity is offered to the current user. */
    abstract boolean shouldBeIncluded();

    /** Called when the activity is selected. */
    void activate() {
    }

    /** @return null when the entries are valid, else what is wrong */
    protected String isEditorValid() {
        return null;
    }

    /** Clears the entries after the activity was carried out. */
    protected void reset() {
    }

    /** A component for the left of the bottom bar; none by default. */
    protected JComponent getBottomLeftComponent() {
        return null;
    }
}
