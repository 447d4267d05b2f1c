/*
 * Stand-in for org.sexydock.tabs.jhrome.JhromeTabbedPaneUI (Jhrome Chrome-style tabs, not served by any
 * registry). A tabbed-pane look built on Swing's basic one: every tab is drawn by its Tab renderer, with a
 * close button when the pane's client property "sexydock.tabbedPane.tabCloseButtonsVisible" is true; when
 * "sexydock.tabbedPane.newTabButtonVisible" is true, a double click on the empty part of the tab strip adds
 * a tab made by the pane's "sexydock.tabbedPane.tabFactory". Tabs are placed at once (no animation) and
 * cannot be dragged out of the pane, so the drag-and-drop policy and drop-failure handler are never asked.
 */
package org.sexydock.tabs.jhrome;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import org.sexydock.tabs.ITabFactory;
import org.sexydock.tabs.Tab;

public class JhromeTabbedPaneUI extends BasicTabbedPaneUI {
    public static final String TAB_CLOSE_BUTTONS_VISIBLE = "sexydock.tabbedPane.tabCloseButtonsVisible";
    public static final String NEW_TAB_BUTTON_VISIBLE = "sexydock.tabbedPane.newTabButtonVisible";
    public static final String TAB_FACTORY = "sexydock.tabbedPane.tabFactory";

    private final Map<Component, Tab> tabs = new IdentityHashMap<Component, Tab>();
    private ContainerListener containerListener;
    private PropertyChangeListener propertyListener;
    private MouseAdapter newTabListener;

    public static ComponentUI createUI(JComponent c) {
        return new JhromeTabbedPaneUI();
    }

    protected void installListeners() {
        super.installListeners();
        containerListener = new ContainerListener() {
            public void componentAdded(ContainerEvent e) {
                int index = tabPane.indexOfComponent(e.getChild());
                if (index >= 0) {
                    SwingUtilities.invokeLater(() -> {
                        int i = tabPane.indexOfComponent(e.getChild());
                        if (i >= 0) {
                            getTabAt(i);
                        }
                    });
                }
            }

            public void componentRemoved(ContainerEvent e) {
                if (tabPane.indexOfComponent(e.getChild()) < 0) {
                    tabs.remove(e.getChild());
                }
            }
        };
        tabPane.addContainerListener(containerListener);
        propertyListener = e -> {
            String name = e.getPropertyName();
            if (TAB_CLOSE_BUTTONS_VISIBLE.equals(name)) {
                for (Tab t : tabs.values()) {
                    Tab.allowClose(t, closeButtonsVisible());
                }
            } else if ("indexForTitle".equals(name) && e.getNewValue() instanceof Integer) {
                int i = ((Integer) e.getNewValue()).intValue();
                if (i >= 0 && i < tabPane.getTabCount()) {
                    Tab t = tabs.get(tabPane.getComponentAt(i));
                    if (t != null) {
                        t.setTitle(tabPane.getTitleAt(i));
                    }
                }
            }
        };
        tabPane.addPropertyChangeListener(propertyListener);
        newTabListener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                if (tabForCoordinate(tabPane, e.getX(), e.getY()) >= 0) {
                    return;
                }
                Component selected = tabPane.getSelectedComponent();
                if (selected != null && selected.getBounds().contains(e.getPoint())) {
                    return;
                }
                Object factory = tabPane.getClientProperty(TAB_FACTORY);
                if (Boolean.TRUE.equals(tabPane.getClientProperty(NEW_TAB_BUTTON_VISIBLE)) && factory instanceof ITabFactory) {
                    Tab tab = ((ITabFactory) factory).createTabWithContent();
                    if (tab != null) {
                        addTab(tab);
                        if (tab.getContent() != null) {
                            tabPane.setSelectedComponent(tab.getContent());
                        }
                    }
                }
            }
        };
        tabPane.addMouseListener(newTabListener);
    }

    protected void uninstallListeners() {
        tabPane.removeContainerListener(containerListener);
        tabPane.removePropertyChangeListener(propertyListener);
        tabPane.removeMouseListener(newTabListener);
        super.uninstallListeners();
    }

    private boolean closeButtonsVisible() {
        return Boolean.TRUE.equals(tabPane.getClientProperty(TAB_CLOSE_BUTTONS_VISIBLE));
    }

    private void attach(final Tab tab, int index) {
        final JTabbedPane pane = tabPane;
        Tab.attachTo(tab, closeButtonsVisible(), e -> {
            int i = pane.indexOfComponent(tab.getContent());
            if (i >= 0) {
                pane.removeTabAt(i);
            }
        });
        if (pane.getTabComponentAt(index) != tab.getRenderer()) {
            pane.setTabComponentAt(index, tab.getRenderer());
        }
    }

    /** The tab at the index; a page added to the pane directly gets a Tab on first use. */
    public Tab getTabAt(int index) {
        Component content = tabPane.getComponentAt(index);
        Tab tab = tabs.get(content);
        if (tab == null) {
            tab = new Tab(tabPane.getTitleAt(index), content);
            tabs.put(content, tab);
        }
        attach(tab, index);
        return tab;
    }

    public Tab getSelectedTab() {
        int index = tabPane.getSelectedIndex();
        return index < 0 ? null : getTabAt(index);
    }

    public void addTab(Tab tab) {
        addTab(tabPane.getTabCount(), tab, true);
    }

    /** Inserts the tab at the index; expand (animate its opening) has no effect here, tabs appear at once. */
    public void addTab(int index, Tab tab, boolean expand) {
        tabs.put(tab.getContent(), tab);
        tabPane.insertTab(tab.getTitle(), null, tab.getContent(), null, index);
        attach(tab, tabPane.indexOfComponent(tab.getContent()));
    }

    /** Tabs are placed without animation, so there is never an animation left to finish. */
    public void finishAnimation() {
        tabPane.revalidate();
        tabPane.repaint();
    }
}
