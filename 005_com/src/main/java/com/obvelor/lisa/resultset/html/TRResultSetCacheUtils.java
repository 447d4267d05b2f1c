package com.obvelor.lisa.resultset.html;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.GenFilterInfoPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.util.xmltree.DOMTree;

import java.awt.Component;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Makes a filter from the table row (TR) selected in the HTML tree of a response: the filter
 * keeps the rows of the table that holds the selection.
 */
public class TRResultSetCacheUtils {

	public static void genFilterFromTreeSelections(Component owner, String title, ViewResultMasterPanel mp, Document doc, DOMTree tree) {
		TestCaseInfo tc = mp.getTc();
		TestNodeInfo node = mp.getNode();
		if (tc == null || node == null)
			return;
		Node table = tree.getCurrentNode();
		while (table != null && !"table".equalsIgnoreCase(table.getNodeName()))
			table = table.getNodeType() == Node.ATTRIBUTE_NODE ? ((org.w3c.dom.Attr) table).getOwnerElement() : table.getParentNode();
		if (table == null) {
			LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources.get("gui.viewhtmlres.selectfirst"));
			return;
		}
		NodeList all = doc.getElementsByTagName(table.getNodeName());
		int pos = 1;
		while (pos <= all.getLength() && all.item(pos - 1) != table)
			pos++;
		GenFilterInfoPanel gen = ModuleUtils.getModuleHelper(HttpWebHelper.class).doGenFilterInfoPanelDialog(owner, tc);
		if (gen == null)
			return;
		FilterController fi = FilterController.generateFilterXMLXPath(gen.getPropKey(), "(//" + table.getNodeName() + ")[" + pos + "]//tr");
		fi.setEditorTarget(tc, node);
		node.filters.add(fi);
		node.evMgr.pushEvent(ModuleCore.resources.get("autogen.editor.URLTransEditor.str.9"));
		if (TestCaseEditor.getShowingInstance() != null)
			TestCaseEditor.getShowingInstance().getModelEditor().refresh();
	}
}
