/*
 * Shows the XML body of a recorded JDBC response in an editor picked by the current operation of
 * the transaction editor. rebuildUI cleanses and parses the body with the shared XStream instance,
 * then passes the parsed object to one handle method. Each handle method puts a DatumEditor in the
 * scroll pane. hasChanged and save serialize that editor's data object back to XML, so both only
 * do work after a rebuild has set an editor. setResponse and relatedOperationChanged each rebuild
 * the whole view.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.jdbc.driver.ParameterMetaData;
import com.obvelor.lisa.vse.jdbc.driver.RSMetaData;
import com.obvelor.lisa.vse.jdbc.driver.Row;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.sieditor.Editor;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;

import java.awt.GridLayout;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * A response editor splitter. Split the work on all editors here and just do
 * some swapping and help callbacks when needed.
 */
final class ResponseEditor extends Editor {
	private static final String SUGGESTION = ModuleLegacy.resources.get("vse.jdbc.response.editor.need.good.op.item", new String[0]);
	/**
	 * Help text shown when no operation is chosen: a heading, then one formatted suggestion line
	 * for each operation form that rebuildUI checks for, then a closing text.
	 */
	private static final String NEED_GOOD_OP = new StringBuilder(ModuleLegacy.resources.get("vse.jdbc.response.editor.need.good.op", new String[0]))
			.append(MessageFormat.format(SUGGESTION, "CONNECT TO DATABASE"))
			.append(MessageFormat.format(SUGGESTION, "CONVERT TO NATIVE SQL"))
			.append(MessageFormat.format(SUGGESTION, "DESCRIBE DATABASE META-DATA"))
			.append(MessageFormat.format(SUGGESTION, "PREPARE " + XMLUtils.encodeString("<sql-operation>")))
			.append(MessageFormat.format(SUGGESTION, XMLUtils.encodeString("<sql-operation>")))
			.append(MessageFormat.format(SUGGESTION, "ACQUIRE OUTPUT PARAMETERS FOR " + XMLUtils.encodeString("<sql-operation>")))
			.append(ModuleLegacy.resources.get("vse.jdbc.response.editor.need.good.op2", new String[0])).toString();
	
	/**
	 * Opening tags paired by index with PROBLEMATIC_END_TAGS; only elements whose text starts with
	 * "{{" right after the tag are matched.
	 */
	@NonNls private static final String[] PROBLEMATIC_TAGS = {
		"<sql-date>{{",
		"<sql-time>{{",
		"<sql-timestamp>{{"
	};
	@NonNls private static final String[] PROBLEMATIC_END_TAGS = {
		"</sql-date>",
		"</sql-time>",
		"</sql-timestamp>"
	};
	
	/**
	 * One XStream instance is shared by all editors and is used both to read and to write bodies,
	 * so the round trip in hasChanged compares like with like.
	 */
	private static final XStream xstream = JDBCProtocolHandler.createXStream();
	
	private JScrollPane scroller = new JScrollPane();

	/**
	 * Null when the view shows a message label instead of an editor; isEditorValid, hasChanged and
	 * save all check for this.
	 */
	private DatumEditor editor;
	/**
	 * The body text after doTSCleanse, kept as the baseline for hasChanged; null when there is no
	 * body or it failed to parse.
	 */
	private String originalXML;
	private String lastOperation;
	
	ResponseEditor() {
		super(new GridLayout(1, 1));

		add(scroller);
		editor = null;
		originalXML = null;
		lastOperation = null;
		
		rebuildUI();
	}

	public void setResponse(Response resp) {
		super.setResponse(resp);
		rebuildUI();
	}

	public void relatedOperationChanged() {
		rebuildUI();
	}
	
	/**
	 * The view and state are cleared first, so a failed parse or a missing response never leaves
	 * an older editor active.
	 */
	private void rebuildUI() {
		scroller.getViewport().setView(null);
		editor = null;
		originalXML = null;
		
		if (transactionEditor == null || response == null)
			scroller.getViewport().setView(new JLabel(ModuleLegacy.resources.get("vse.jdbc.response.editor.disallowed", new String[0]), JLabel.CENTER));
		else {
			java.lang.String operation = transactionEditor.getCurrentOperation();
			// This local shadows the response field, which is why the body is read through
			// this.response; it stays null when the body is empty.
			Object response = null;
			
			originalXML = this.response.getBodyText();
			if (!StrUtil.isEmpty(originalXML)) {
				doTSCleanse();
				try {
					response = xstream.fromXML(originalXML);
				} catch (Throwable ex) {
					ex.printStackTrace();
					originalXML = null;
					scroller.getViewport().setView(new JLabel(ex.toString(), JLabel.CENTER));
					revalidate();
					repaint();
					return;
				}
			}
			
			// Exact names are checked first, then prefixes; any other non-empty operation is
			// treated as a SQL statement and gets the query results editor.
			if (StrUtil.isEmpty(operation)) {
				scroller.getViewport().setView(new JLabel(NEED_GOOD_OP, JLabel.CENTER));
			} else if ("CONNECT TO DATABASE".equals(operation)) {
				handleConnect(response);
			} else if ("CONVERT TO NATIVE SQL".equals(operation)) {
				handleGetNativeSQL(response);
			} else if ("DESCRIBE DATABASE META-DATA".equals(operation)) {
				handleGetMetaData(response);
			} else if (operation.startsWith("PREPARE ")) {
				handleGetPSMetaData(response);
			} else if (operation.startsWith("ACQUIRE OUTPUT PARAMETERS FOR ")) {
				handleGetSPOP(response);
			} else {
				handleGetQueryResults(response);
			}
		}
		
		revalidate();
		repaint();
	}

	/**
	 * Renames the date, time and timestamp elements (and their end tags) in
	 * the raw XML to plain string elements before it is deserialized.
	 */
	private void doTSCleanse() {
		// Example: "<sql-date>{{x}}</sql-date>" becomes "<string>{{x}}</string>"; the end tag is
		// renamed first, so the opening tag's offsets are still valid when it is renamed.
		StringBuilder buffer = new StringBuilder(originalXML);
		for (int loop=0; loop<PROBLEMATIC_TAGS.length; loop++) {
			int p1 = buffer.indexOf(PROBLEMATIC_TAGS[loop]);
			while (p1 >= 0) {
				int p2 = buffer.indexOf(">", p1);
				
				int q1 = buffer.indexOf(PROBLEMATIC_END_TAGS[loop], p2);
				int q2 = q1 < 0 ? -1 : buffer.indexOf(">", q1); 
				
				if (q1 >= 0) {
					// Skips the "</" so that only the element name, from here up to the '>', is
					// replaced.
					q1 += 2;
					buffer.delete(q1, q2).insert(q1, "string");
					q2 -= q2 - q1 - 5;
				}
				// Skips the '<' so that the opening tag's name is replaced in the same way.
				p1++;
				buffer.delete(p1, p2).insert(p1, "string");
				q2 -= p2 - p1 - 5;
				
				p1 = buffer.indexOf(PROBLEMATIC_TAGS[loop], q2);
			}
		}
		
		originalXML = buffer.toString();
	}

	private void handleConnect(Object response) {
		// A null response (empty body) or a non-Boolean one falls back to TRUE.
		if (!(response instanceof java.lang.Boolean))
			response = java.lang.Boolean.TRUE;
		scroller.getViewport().setView(editor = new ConnectEditor((java.lang.Boolean) response));
	}

	private void handleGetNativeSQL(Object response) {
		java.lang.String nSQL = response instanceof java.lang.String ? response.toString() : null;
		scroller.getViewport().setView(editor = new NativeSQLEditor(nSQL));
	}

	private void handleGetMetaData(Object response) {
		java.util.Map<java.lang.String, java.lang.Object> desc = response instanceof java.util.Map ? (java.util.Map<java.lang.String, java.lang.Object>) response : null;
		scroller.getViewport().setView(editor = new DBMDEditor(desc));
	}

	private void handleGetPSMetaData(Object response) {
		java.lang.Object[] desc = response instanceof java.lang.Object[] ? (java.lang.Object[]) response : null;
		// A prepare response must be a two-element array holding parameter metadata and then
		// result set metadata; any other shape reaches the editor as null.
		if (desc != null && (desc.length != 2 || !(desc[0] instanceof ParameterMetaData) || !(desc[1] instanceof RSMetaData)))
			desc = null;
		scroller.getViewport().setView(editor = new PSMDEditor(desc));
	}
	
	private void handleGetQueryResults(Object response) {
		scroller.getViewport().setView(editor = new QueryEditor(response));
	}

	private void handleGetSPOP(Object response) {
		java.lang.Object[] origs = response instanceof java.lang.Object[] ? (java.lang.Object[]) response : null;
		// The expected shape is a two-element array holding a Row of output values and then their
		// ParameterMetaData; any other shape is passed on as null.
		if (origs != null && (origs.length != 2 || !(origs[0] instanceof Row) || !(origs[1] instanceof ParameterMetaData)))
			origs = null;
		scroller.getViewport().setView(editor = new SPOPEditor(origs));
	}

	public java.lang.String isEditorValid() {
		return editor == null ? null : editor.isEditorValid();
	}

	public boolean hasChanged() {
		if (response == null || editor == null)
			return false;
		Object obj = editor.getDataObject();
		java.lang.String newXML = obj == null ? null : xstream.toXML(obj);
		// A null data object counts as unchanged only when there was no parsed body either.
		return (originalXML == null && newXML != null) || (originalXML != null && !originalXML.equals(newXML));
	}

	public void save() {
		if (editor == null)
			return;
		Object obj = editor.getDataObject();
		java.lang.String newXML = obj == null ? null : xstream.toXML(obj);
		// A null data object writes a null body.
		response.setBodyText(newXML);
	}
	
}
