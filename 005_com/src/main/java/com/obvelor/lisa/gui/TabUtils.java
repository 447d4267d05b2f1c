/*
 * Sets JTabbedPane tab titles from resource strings that carry a count: the header tab shows how
 * many lines the header text has, and the content tab shows the content size in bytes or
 * kilobytes. The panel-based setter finds each panel's tab index and passes it on, and a tab whose
 * index is -1 is left untouched. The add methods create tabs titled with a zero count.
 */
package com.obvelor.lisa.gui;

import com.ca.l2w.ModuleL2W;
import com.obvelor.util.StrUtil;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Util for Tabs - gets updated with the content-size, etc
 *
*/
public class TabUtils {

	public static void setHeaderAndContentTitleWithLength(JTabbedPane theTabPane, 
			String headerStr, JPanel headerPanel, 
			String contentStr, JPanel contentPanel, String contentTitlePropKey) {
		
		int headerTabIndex = theTabPane.indexOfComponent(headerPanel);
		int contentIndex = theTabPane.indexOfComponent(contentPanel);	

		setHeaderAndContentTitleWithLength(theTabPane, 
				headerStr, headerTabIndex, 
				contentStr, contentIndex, contentTitlePropKey);	
	}//setHeaderAndContentTitleWithLength

	private static void setHeaderAndContentTitleWithLength(JTabbedPane theTabPane, 
			String headerStr, int headerTabIndex, 
			String contentStr, int contentIndex, String contentTitlePropKey) {

		setTitleForHeaderTab(theTabPane, headerStr, headerTabIndex);
		setTitleForContentTab(theTabPane, contentStr, contentIndex, contentTitlePropKey);
	}//setHeaderAndContentTitleWithLength

	private static void setTitleForHeaderTab(JTabbedPane theTabPane, String headerStr, int headerTabIndex) {
		if (headerTabIndex > -1) {
			int headerCount = 0;

			//total header
			if (StrUtil.isNotEmpty(headerStr)) {
				// Counts lines by splitting on newline; split drops trailing empty strings, so
				// "a\nb\n" counts 2.
				headerCount = headerStr.split("\n").length;
			}
			theTabPane.setTitleAt(headerTabIndex, 
					ModuleL2W.resources.get("gui.view.headers", new Object[]{Integer.valueOf(headerCount)}));
		}
	}//setTitleForHeaderTab

	public static void setTitleForContentTab(JTabbedPane theTabPane, String contentStr, int contentIndex, String contentTitlePropKey) {

		int jsonContentLength = 0;
		String jsonContentLengthUnit = "";
		if (contentStr != null) {
			// Size is measured in bytes of the platform default charset, not in characters, so
			// multi-byte text shows a larger size than its length.
			byte[] contentBytes = contentStr.getBytes();

			if (contentBytes.length == 0) {
				jsonContentLengthUnit = "";
				jsonContentLength = 0;
			} else if (contentBytes.length < ClientUtils.KILO_BYTE_CONST) {
				jsonContentLength = contentBytes.length;
				jsonContentLengthUnit = ModuleL2W.resources.get("gui.view.unit.bytes.length");
			} else {
				jsonContentLength = ClientUtils.getContentLengthInKiloBytes(contentBytes.length);
				jsonContentLengthUnit = ModuleL2W.resources.get("gui.view.unit.kb.length");
			}
			
			// A null contentStr or a panel not in the pane leaves the title as it is.
			if (contentIndex > -1) {
				theTabPane.setTitleAt(contentIndex, 
						ModuleL2W.resources.get(contentTitlePropKey, 
								new Object[]{Integer.valueOf(jsonContentLength), jsonContentLengthUnit}));
			}
		}
	}//setTitleForContentTab

	public static int addHeaderPane (JTabbedPane theTabPane, JPanel headersPane) {
		String headerPaneTitle = ModuleL2W.resources.get("gui.view.headers", new Object[]{Integer.valueOf(0)});
		theTabPane.add(headerPaneTitle,headersPane);

		// The index is found by title, so if an earlier tab already has the same title, that tab's
		// index is returned.
		int headerTabIndex = theTabPane.indexOfTab(headerPaneTitle);
		return headerTabIndex;
	}//addHeaderPane

	public static int addContentPane (JTabbedPane theTabPane, JPanel contentPane, String contentTitlePropKey) {
		String sourcePaneTitle = ModuleL2W.resources.get(contentTitlePropKey, new Object[]{Integer.valueOf(0), ""});
		theTabPane.add(sourcePaneTitle, contentPane);

		int contentPaneIndex = theTabPane.indexOfTab(sourcePaneTitle);
		return contentPaneIndex;
	}//addContentPane
}//TabUtils
