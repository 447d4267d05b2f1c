/*
 * When performed, rebuilds and shows a popup listing the test's state property names plus
 * LASTRESPONSE, sorted, below the invoker component and aligned to its right edge. Choosing an
 * item fires a PROPERTY_SELECTED_PROPERTY_NAME change on this action with the item's text, which
 * is how callers learn the choice.
 */
package com.obvelor.lisa.xml.xmldiff.ui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Shows a popup menu of the test state property names below the invoker and fires a
 * {@link #PROPERTY_SELECTED_PROPERTY_NAME} property change with the selected name.
 */

public class SelectPropertyAction extends AbstractAction 
{
	@NonNls
    public static final String PROPERTY_SELECTED_PROPERTY_NAME = "propertySelected";
	
	private JPopupMenu popupMenu = new JPopupMenu();

	private ActionListener menuItemActionListener = new ActionListener() {
		@Override
        public void actionPerformed(ActionEvent actionEvent) {
			JMenuItem menuItem = (JMenuItem)actionEvent.getSource();
			// The old value is null, so the event fires even when the same name is picked twice in
			// a row.
			firePropertyChange(PROPERTY_SELECTED_PROPERTY_NAME, 
							   null, 
							   menuItem.getText());
		}
	};
	
	
	private TestExec testExec;
	private Component invoker;
	
	
	public SelectPropertyAction(String name, 
								TestExec testExec,
								Component invoker) {
		super(name);
		setTestExec(testExec);
		this.invoker = invoker;
	}
	
	
	@Override
    public void actionPerformed(ActionEvent actionEvent) {
		// Without a test or an invoker there is nothing to list or anchor to, so the action does
		// nothing.
		if (testExec != null && invoker != null) {
			popupMenu.removeAll();
			
			// LASTRESPONSE is added to the menu explicitly
			Map<String, Object> allState = testExec.getAllState();
			List<String> propertyNames = new ArrayList<String>(allState.keySet());
			propertyNames.add("LASTRESPONSE");
			Collections.sort(propertyNames);
			
			for (String propertyName : propertyNames) {
				JMenuItem menuItem = new JMenuItem(propertyName);
				Object testStateValue = testExec.getStateValue(propertyName);
				// The tooltip shows the property's current value as text, or no tooltip when the
				// value is null.
				menuItem.setToolTipText(testStateValue != null ? testStateValue.toString() : null);
				menuItem.addActionListener(menuItemActionListener);
				popupMenu.add(menuItem);
			}
			
			
			// Right-aligns the popup with the invoker: an invoker 100 wide and a popup 160 wide
			// give x = -60, one pixel below the invoker.
			int x = invoker.getWidth() - popupMenu.getPreferredSize().width;
			int y = invoker.getHeight() + 1;
			popupMenu.show(invoker, x, y);
		}
	}


	public TestExec getTestExec() {
		return testExec;
	}


	public void setTestExec(TestExec testExec) {
		this.testExec = testExec;
	}
	
}
