/*
 * Builds the post-recording review screen: a list of recorded transactions beside an editor made
 * of a read-only name panel over a dynamic web test maker. The constructor runs the build inside a
 * processing dialog and reports any failure as an error message. Selecting a list entry displays
 * it in both editors, saving writes both back, and saveFinalChanges applies the collected dynamic
 * parameters.
 */
package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.ListEditor;
import com.obvelor.lisa.editor.ListEditorHandler;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.WebProxyCompEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.editor.DynamicWebParser;
import com.obvelor.lisa.web.editor.DynamicWebTestMaker;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

class PostRecordingPanel extends JPanel implements ListEditorHandler {
	private WebRecorder wr;
	private ListEditor le;
	private JPanel editor;
	private BaseEditor base;
	private DynamicWebTestMaker dynraw;

	public PostRecordingPanel(WebRecorder wr) {
		this.wr = wr;
		try {
			// setup runs as the processing callback, and any Throwable it throws is caught below
			// and shown to the user rather than propagated.
			LisaGuiPanel.doProcessingDialog(WebRecorder.title, wr, com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.tced.recordercreating", new String[0]), new ProcessingCallback() {
				public void doCallback(Object pbc) throws Throwable {
					setup();
				}
			});
		} catch (Throwable tw) {
			LisaGuiPanel.errorMsg(this, WebRecorder.title, com.obvelor.lisa.core.ModuleLegacy.resources.get("editor.tced.recorderbadbuildMsg", new String[0]) + " " + tw.getMessage(), tw);
		}
	}

	public void go() {
	}

	private void setup() {
		Vector nodes = wr.getNodes();
		TestCaseInfo tc = wr.getTestCase();
		// Nodes are migrated into the test case before the test maker is built from that same test
		// case and node list.
		TestNodeInfo.migrate(nodes, tc, wr.getAppendToNode());
		base = new BaseEditor();
		base.setNameEditable(false);
		dynraw = new DynamicWebTestMaker(tc, nodes);
		editor = new JPanel(new BorderLayout());
		editor.add(base, BorderLayout.NORTH);
		editor.add(dynraw, BorderLayout.CENTER);
		le = new ListEditor(this, ModuleHTTPWeb.resources.get("autogen.web.recorder.PostRecordingPanel.str.0", new String[0]), editor);
		// Add, delete and reorder buttons are hidden, matching newOne returning null: the list
		// only presents recorded nodes.
		le.setAddVisible(false);
		le.setDelVisible(false);
		le.setUpVisible(false);
		le.setDownVisible(false);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, le, editor);
		split.setDividerLocation(130);
		setLayout(new BorderLayout());
		add(split, BorderLayout.CENTER);
		if (wr.getProxyPanel().isProxyOn()) {
			WebRecorder.log.debug("Writing/changing web proxy companion");
			WebProxyCompEditor.generateWebProxyCompanion(tc, wr.getProxyPanel());
		}
		// Filling the list and refreshing the test case editor are deferred to the event thread,
		// after the layout above is built.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				le.setList(wr.getNodes());
				if (TestCaseEditor.getShowingInstance() != null)
					TestCaseEditor.getShowingInstance().getModelEditor().refresh();
				TestCaseEditor.getCurrentRecorderFrame().revalidate();
			}
		});
	}

	public String isEditorValid() {
		// The name check runs first; the test maker is asked only when the name is valid.
		String msg = base.isEditorValid();
		if (msg == null)
			msg = dynraw.isEditorValid();
		return msg;
	}

	public void displayInEditor(Object obj) {
		ProxyTrans pt = (ProxyTrans) obj;
		base.display(pt);
		dynraw.display(pt);
	}

	public String makeLE(Object obj) {
		return ((ProxyTrans) obj).getName();
	}

	public Object newOne() {
		return null;
	}

	public void saveFromEditor(Object obj) {
		ProxyTrans pt = (ProxyTrans) obj;
		base.save(pt);
		dynraw.save(pt);
	}

	public boolean saveFinalChanges() {
		try {
			// A LisaException is shown to the user and reported as false; success returns true.
			DynamicWebParser.applyDynamicParameters(dynraw.getAllDynParserInfos());
		} catch (LisaException e) {
			LisaGuiPanel.errorMsg(this, WebRecorder.title, e.getMessage(), e);
			return false;
		}
		return true;
	}
}
