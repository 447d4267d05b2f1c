/*
 * Adds diff-viewer entries to a table's popup menu and exposes a validator class and a fixed
 * test-case version string for the WSXMLHelper interface.
 */
package com.obvelor.lisa.xml.xmldiff.ui.internal.helpers;

import com.obvelor.lisa.app.helpers.WSXMLHelper;
import com.obvelor.lisa.xml.AssertXMLValidator;
import com.obvelor.lisa.xml.xmldiff.ui.DiffViewerPanel;

import java.awt.Point;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * See the API's com.obvelor.lisa.app.helpers WSXMLHelper.java for overall javadoc
 * describing each of these methods.
 */
public class WSXMLHelperImpl implements WSXMLHelper {

	@Override
	public void handlePopupMenu(final JPopupMenu popup, final JTable table, final Point point) {
		// Selected left text is held statically by SelectLeftTextToCompareAction. The right-side
		// item is offered only after a left text has been chosen, and it is added above the
		// left-side item.
		if (DiffViewerPanel.SelectLeftTextToCompareAction.getSelectedLeftText() != null) {
            popup.add(new JMenuItem(new DiffViewerPanel.SelectRightTextToCompareAction(new DiffViewerPanel.JTableTextSource(table, point))));
        }
        // The left-side item is added every time. Both items read the text of the table cell at
        // point.
        popup.add(new JMenuItem(new DiffViewerPanel.SelectLeftTextToCompareAction(new DiffViewerPanel.JTableTextSource(table, point))));
	}

	@Override
	public Class<?> getAssertXMLValidatorClass() {
		return AssertXMLValidator.class;
	}

	@Override
	public String getWebServiceNodeTestCaseVersion() {
	    // Returns a fixed constant; nothing here computes it.
	    return "-tcversion-5";
	}
	
	
}
