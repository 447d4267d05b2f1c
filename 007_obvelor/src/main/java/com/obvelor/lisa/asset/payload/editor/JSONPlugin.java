package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.JSONPayload;
import com.obvelor.util.StrUtil;

import java.awt.Dimension;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows the text of a JSON payload as a tree of its objects, arrays and values. The text itself is
 * edited in the text view.
 */
public class JSONPlugin extends AbstractNoncompactEditorPlugin {

	private final JSONPayload payload;

	private JScrollPane scrollPane;

	public JSONPlugin(AssetContext assetContext, JSONPayload payload) {
		super(assetContext);
		this.payload = payload;
	}

	private static DefaultMutableTreeNode toNode(String name, Object value) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(name == null ? "{}" : name + " {}");
			Iterator<?> keys = object.keys();
			while (keys.hasNext()) {
				String key = String.valueOf(keys.next());
				node.add(toNode(key, object.opt(key)));
			}
			return node;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(name == null ? "[]" : name + " []");
			for (int i = 0; i < array.length(); i++) {
				node.add(toNode("[" + i + "]", array.opt(i)));
			}
			return node;
		}
		return new DefaultMutableTreeNode(name == null ? String.valueOf(value) : name + ": " + value);
	}

	public JComponent getComponent() {
		if (scrollPane == null) {
			DefaultMutableTreeNode root;
			String text = payload.getString();
			if (StrUtil.isEmpty(text)) {
				root = new DefaultMutableTreeNode("");
			} else {
				try {
					root = toNode(null, new JSONTokener(text).nextValue());
				} catch (JSONException e) {
					root = new DefaultMutableTreeNode(e.getMessage());
				}
			}
			JTree tree = new JTree(root);
			for (int row = 0; row < tree.getRowCount() && row < 200; row++) {
				tree.expandRow(row);
			}
			scrollPane = new JScrollPane(tree);
			scrollPane.setPreferredSize(new Dimension(400, 200));
		}
		return scrollPane;
	}

	protected void clearComponent() {
		scrollPane = null;
	}

	protected boolean doHasChanged() {
		return false;
	}

	protected void doUpdatePayload() {
	}

	protected String doIsEditorValid() {
		return null;
	}
}
