package com.obvelor.lisa.gui;

import com.obvelor.lisa.gui.quickstart.QuickStartPanel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.event.ChangeListener;

/**
 * The tabbed control panel of the workstation's main window (one tab per open editor or view).
 */
public interface IControlPanel {

	QuickStartPanel getQuickStartPanel();

	void addTab(String title, Icon icon, Component component, String tip);

	void removeAll();

	void remove(Component component);

	void remove(int index);

	void removeTabAt(int index);

	Component getComponentAt(int index);

	int indexOfComponent(Component component);

	String getTitleAt(int index);

	void setTitleAt(int index, String title);

	Icon getIconAt(int index);

	Icon getSelectedIconAt(int index);

	void setSelectedIconAt(int index, Icon selectedIcon);

	String getToolTipTextAt(int index);

	void setToolTipTextAt(int index, String tip);

	int getTabCount();

	int getSelectedIndex();

	void setSelectedIndex(int index);

	Component getSelectedComponent();

	void setSelectedComponent(Component component);

	void repaintTabs();

	Component[] getComponents();

	void addChangeListener(ChangeListener listener);

	void removeChangeListener(ChangeListener listener);

	Icon getIconFor(Component component);

	String getTitleFor(Component component);

	String getToolTipTextFor(Component component);

	void setIconFor(Component component, Icon icon);

	void setTitleFor(Component component, String title);

	void setToolTipTextFor(Component component, String tip);
}
