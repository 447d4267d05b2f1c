package com.obvelor.lisa.gui.quickstart;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The activities of the quick start tab: a title, a separator, then one entry per activity the
 * current user may carry out.
 */
public class ActivityList extends JPanel {

    private static final long serialVersionUID = 1L;

    private final EventListenerList changeListeners = new EventListenerList();
    private Activity selected;

    public ActivityList() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setOpaque(false);
        setFocusable(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Component c = getComponentAt(e.getPoint());
                if (c instanceof Activity) {
                    select((Activity) c);
                }
            }
        });
    }

    /** Rebuilds the list, for instance after the user changed. */
    public void buildActivityList() {
        removeAll();
        JLabel title = new JLabel("Activities");
        title.setFont(Activity.TEXT_FONT.deriveFont(Font.BOLD));
        title.setBorder(BorderFactory.createEmptyBorder(8, 12, 4, 12));
        add(title);
        add(new JSeparator());
        String previous = selected == null ? null : selected.getName();
        selected = null;
        for (OptionsPanel p : new OptionsPanel[] { new NewNxWSTestPanel(), new NewSOAPTestPanel(), new NewVSModelPanel(),
            new VSIFromWSDLPanel(), new NewHTTPWSVSModelPanel() }) {
            if (p.shouldBeIncluded()) {
                Activity a = new Activity(titleOf(p), p);
                add(a);
                if (a.getName().equals(previous)) {
                    selected = a;
                }
            }
        }
        if (selected == null && getComponentCount() > 2) {
            selected = (Activity) getComponent(2);
        }
        revalidate();
        repaint();
    }

    private static String titleOf(OptionsPanel p) {
        if (p instanceof NewNxWSTestPanel) {
            return "Create a test from a service definition";
        } else if (p instanceof NewSOAPTestPanel) {
            return "Create a test from a SOAP request";
        } else if (p instanceof NewVSModelPanel) {
            return "Record a virtual service";
        } else if (p instanceof VSIFromWSDLPanel) {
            return "Create a service image from a WSDL";
        }
        return "Capture HTTP traffic into a virtual service";
    }

    private void select(Activity a) {
        if (a != selected) {
            selected = a;
            repaint();
            ChangeEvent e = new ChangeEvent(this);
            for (ChangeListener l : changeListeners.getListeners(ChangeListener.class)) {
                l.stateChanged(e);
            }
        }
    }

    public Activity getSelectedActivity() {
        return selected;
    }

    public void addChangeListener(ChangeListener l) {
        changeListeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeListeners.remove(ChangeListener.class, l);
    }
}
