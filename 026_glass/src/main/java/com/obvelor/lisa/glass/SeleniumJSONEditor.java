/*
 * Edits a JSON browser-automation script as a tree table with an extra encrypt-flag column, and
 * links {{name}} tokens in values to properties of the current project's default configuration.
 * setText first restores tokens in reimported steps, lets the base editor build the SeleniumNode
 * rows, then loads the project properties into a fresh SeleniumProjectProperties map and ticks the
 * flag on rows whose whole value names an encrypted property. Value edits pass through the model's
 * setValueAt, which registers typed tokens with the text they replace, and flag edits change that
 * map's entry. The map stays in memory until saveSeleniumProperties writes it out, so setText must
 * run before any edit or save, since seProjProps is only created there.
 */
package com.obvelor.lisa.glass;

import com.ca.lisa.core.config.util.ConfigUtils;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.JSONEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.CheckBoxRenderer;
import com.obvelor.lisa.gui.ITKOSortedTableHeaderRenderer;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.sebuilder.interpreter.Locator;
import com.sebuilder.interpreter.Script;
import com.sebuilder.interpreter.Step;
import com.garvarix.asc.treetable.DefaultTreeTableModel;
import com.garvarix.asc.treetable.TreeTableModel;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableColumn;

import org.apache.commons.codec.DecoderException;
import org.json.JSONException;
import org.json.JSONObject;

public final class SeleniumJSONEditor extends JSONEditor {

	@NonNls
	public static final String copyrightNotice = "Copyright 2014 Example Software Co. All rights reserved";

	/**
	 * Title used for the error dialogs raised by reimport, decryption and saving; read from the
	 * module resources in the constructor.
	 */
	private String dlgTitle;

	private JScrollPane tableScrollPane;
	/**
	 * May be null; every resize step checks for it and then leaves the dialog size alone.
	 */
	private final SeleniumDlg parentDlg;
	private TestCaseInfo testCaseInfo;
	/**
	 * Rebuilt on each setText call and shared by the table model, the value combo listener and
	 * saveSeleniumProperties.
	 */
	private SeleniumProjectProperties seProjProps;

	private static final String SELENIUM_SCRIPT_ROOT_NAME = "Selenium Script";
	private static final String SELENIUM_SCRIPT_URL_NAME = "url";
	public static final String SELENIUM_SCRIPT_TYPE_NAME = "type";
	public static final String SELENIUM_VALUE_TAG = "value";

	/**
	 * Rows with any of these names keep their value cell read-only, whatever their type (see
	 * isCellEditable).
	 */
	private static final String[] nonEditNames = { SELENIUM_SCRIPT_TYPE_NAME, "lisa", "seleniumVersion", "negated", "formatVersion", "where" };

	@NonNls
	public SeleniumJSONEditor(SeleniumDlg parentDlg, TestCaseInfo testCaseInfo) {
		super();
		this.parentDlg = parentDlg;
		this.testCaseInfo = testCaseInfo;
		dlgTitle = GlassModule.resources.get("com.obvelor.lisa.glass.selenium.title", new String[0]);
	}

	/**
	 * Builds two cards, "Content" with the tree table and "Error" with a message and a button. The
	 * root row starts as an object node with the encrypt flag off.
	 */
	protected void init() {
		showingError = false;
		setLayout(dealer = new CardLayout());
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		JPanel error = new JPanel(new ExpressionLayout());

		prefix = new JTextField(8);
		suffix = new JTextField(2);

		model = new SeleniumJSONTreeTableModel(new SeleniumNode(SELENIUM_SCRIPT_ROOT_NAME, ValueType.OBJECT, null, Boolean.FALSE));
		table = new SeleniumJSONTreeTable(model);
		create = new JButton(ModuleCore.resources.get("editor.JSONEditor.new", new String[0]));

		table.setWideSelectionBackground(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setSurrendersFocusOnKeystroke(true);
		table.setDefaultEditor(ValueType.class, new DefaultCellEditor(new JComboBox(ValueType.values())));
		// Column auto-resize is off so columns keep their preferred widths; autoResize then sizes
		// the dialog to the table instead.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		JTree tree = table.getTree();
		tree.setRootVisible(true);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new NodeCellRenderer());

		tableScrollPane = new JScrollPane(table);
		content.add(tableScrollPane);

		error.add(new JLabel(ModuleCore.resources.get("editor.JSONEditor.not.json", new String[0]), SwingConstants.CENTER),
				"name = 'l'; place: y = (parent.h / 2) - h - 2; rx = parent.rx");
		error.add(create, "name = 'b'; y = l.by + 4; place: x = (parent.w - w) / 2");

		add("Content", content);
		add("Error", error);

		table.getSelectionModel().addListSelectionListener(this);
		// Replaces the tree with an empty root, switches to the table card and restores the
		// dialog's initial size.
		create.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setRoot(null);
				setVisible("Content");
				if (parentDlg != null)
					parentDlg.setSize(parentDlg.getInitDlgSize());
			}
		});
		autoResize();
	}

	/**
	 *  Auto resize the table to fit the width
	 */
	private void autoResize() {
		// Dialog width is the table's preferred width plus the vertical scrollbar width plus a 10
		// pixel margin, e.g. 600 + 15 + 10 = 625; the height stays at the dialog's preferred
		// height.
		SwingMisc.autoResize(table, true);
		if (parentDlg != null) {
			int w = table.getPreferredSize().width + ((tableScrollPane.getVerticalScrollBar() != null) ? tableScrollPane.getVerticalScrollBar().getPreferredSize().width : 0);
			parentDlg.setSize(w + 10, parentDlg.getPreferredSize().height);
		}
	}

	protected void crossVerify() {
		// nothing
	}

	/**
	 * Order matters: procReimport must rewrite the text before the base class parses it, and
	 * seProjProps is created only after the tree exists. The loop walks table rows, which setRoot
	 * expands in full.
	 */
	public void setText(String text) {
		text = procReimport(text);
		super.setText(text);
		seProjProps = new SeleniumProjectProperties(this);
		int rowCount = table.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			Node node = table.getNodeForRow(i);
			String name = (String) node.getValueAt(0);
			String value = (String) node.getValueAt(2);
			if (name != null && name.equals(SELENIUM_SCRIPT_URL_NAME)) {
				String url = value;
				if (url != null) {
					url = ConfigUtils.makeAutoPropsEndpoint(url, false, testCaseInfo);
					model.setValueAt(url, node, 2);
				}
			}

			// A value that is exactly one token, e.g. "{{pwd}}", yields the name "pwd"; if the
			// project marks it encrypted, the row's flag is ticked. The flag is only ever set
			// here, never cleared, and since the map already holds true, setPropertyEncrypt
			// records no change.
			if (value != null && value.startsWith("{{") && value.endsWith("}}")) {
				String propName = value.substring(2, value.length() - 2);
				AbstractMap.SimpleEntry<String, Boolean> valAndEnc = seProjProps.getPropertyValueAndEncrypt(propName);
				if (valAndEnc != null) {
					if (valAndEnc.getValue()) {
						model.setValueAt(true, node, 3);
					}
				}
			}
		}

	}

	/**
	 * A null root becomes an empty object root, so the table always has a root row.
	 */
	protected void setRoot(Node root) {
		if (root == null) {
			root = new SeleniumNode(SELENIUM_SCRIPT_ROOT_NAME, ValueType.OBJECT, null, Boolean.FALSE);
		}

		model.setRoot(root);
		expandAllRows();
		autoResize();
	}

	/**
	 * Empty text yields a null root; otherwise parsing starts at offset 0 and names the top node
	 * with the script root name.
	 */
	protected Node parse(String text) throws ParseException {
		Node root = null;
		if (!StrUtil.isEmpty(text)) {
			ParsePosition pos = new ParsePosition(0);
			root = parseValue(text, pos, SELENIUM_SCRIPT_ROOT_NAME);
		}
		return root;
	}

	/**
	 * Names ending in "_enc", such as "password_enc", start with the encrypt flag on; every other
	 * name starts with it off.
	 */
	protected Node createNode(String name, ValueType type, String value) {
		return new SeleniumNode(name, type, value, (name != null && name.endsWith("_enc")) ? true : false);
	}

	/**
	 * Node with a fourth column holding the encrypt flag. At node level that column is always
	 * editable; the model narrows this further.
	 */
	private static final class SeleniumNode extends Node {

		private Boolean encrypted;

		SeleniumNode(String name, ValueType type, String value, Boolean encrypted) {
			super(name, type, value);
			this.encrypted = encrypted;
		}

		public Object getValueAt(int column) {
			if (column == 3)
				return encrypted;
			return super.getValueAt(column);
		}

		public boolean isEditable(int column) {
			if (column == 3) {
				return true;
			}
			return super.isEditable(column);
		}

		public void setValueAt(DefaultTreeTableModel model, Object value, int column) {
			// Any value whose text is "true" sets the flag; null, and any other text, clears it.
			String text = (value == null) ? "" : value.toString();
			if (column == 3) {
				encrypted = Boolean.valueOf(text.equals("true"));
			} else {
				super.setValueAt(model, value, column);
			}
		}
	}

	/**
	 * Four-column model: name (the tree column), type, value and the encrypt flag, whose header
	 * text is blank.
	 */
	private final class SeleniumJSONTreeTableModel extends DefaultTreeTableModel {

		public static final int NAME_COL = 0;
		public static final int TYPE_COL = 1;
		public static final int VALUE_COL = 2;
		public static final int ENCRYPT_COL = 3;

		private final String[] SE_COLUMN_NAMES = new String[] { ModuleCore.resources.get("editor.JSONEditor.table.name", new String[0]), ModuleCore.resources.get("editor.JSONEditor.table.type", new String[0]),
				ModuleCore.resources.get("editor.JSONEditor.table.value", new String[0]), "" };

		SeleniumJSONTreeTableModel(Node root) {
			super(root);
		}

		public int getColumnCount() {
			return SE_COLUMN_NAMES.length;
		}

		public String getColumnName(int column) {
			return SE_COLUMN_NAMES[column];
		}

		public Class<?> getColumnClass(int column) {
			switch (column) {
			case NAME_COL:
				return TreeTableModel.class;
			case TYPE_COL:
				return ValueType.class;
			case ENCRYPT_COL:
				return Boolean.class;
			default:
				return String.class;
			}
		}

		public Object getValueAt(Object node, int column) {
			return ((Node) node).getValueAt(column);
		}

		/**
		 * Nothing is editable while the editor is disabled, and the name and type columns never
		 * are. The value column opens only for leaf types whose name is not in nonEditNames.
		 */
		public boolean isCellEditable(Object node, int column) {
			boolean retVal = false;

			if (SeleniumJSONEditor.this.isEnabled()) {
				if (node == null)
					return false;
				if (column > TYPE_COL) {
					if (column != ENCRYPT_COL) {
						Object nameObj = getValueAt(node, 0);
						if (nameObj != null) {
							String name = nameObj.toString();
							ValueType type = (ValueType) this.getValueAt(node, TYPE_COL);
							if (type != null) {
								retVal = (type != ValueType.OBJECT && type != ValueType.ARRAY) && !Arrays.asList(nonEditNames).contains(name);
							}
						}
					} else {
						// the encrypt flag is editable only when the value holds exactly one {{property}}
						int idx = -1;
						String value = (String) this.getValueAt(node, VALUE_COL);
						if (value != null) {
							// Examples: "{{a}}" and "x{{a}}y" give true; "{{a}}{{b}}" gives false;
							// "{{a" gives false; "{{a}}{{b" gives true because the second token
							// never closes.
							retVal = (idx = value.indexOf("{{")) != -1 && (idx = value.indexOf("}}", idx + 2)) != -1 && ((idx = value.indexOf("{{", idx + 2)) == -1 || value.indexOf("}}", idx + 2) == -1);
						}
					}
				}
			}
			return retVal;
		}

		@Override
		public void setValueAt(Object value, Object node, int column) {

			// Value column: if the new text holds a complete {{...}} token, the literal text each
			// token replaced is registered as a project property, and a token may be renamed to
			// avoid a clash. The new value must be a String.
			if (column == 2) {
				String origVal = (String) ((Node) node).getValueAt(2);
				origVal = (origVal == null) ? "" : origVal;
				if ((!((String) value).isEmpty()) && (getNextLisaPropToken((String) value, 0) != null)) {
					value = parseForLisaProperty(origVal, (String) value, (Node) node);
				} else {
					value = resolveAllLisaPropTokens(origVal);
				}
			} else if (column == 3) {
				// Flag column: only the first token in the row's value has its property flag
				// changed in the shared map.
				String val = (String) ((Node) node).getValueAt(2);
				if (val != null) {
					String prop = null;
					if ((prop = getNextLisaPropToken(val, 0)) != null) {
						seProjProps.setPropertyEncrypt(prop, (Boolean) value);
					}
				}
			}

			((SeleniumNode) node).setValueAt(this, value, column);
			nodeChanged((Node) node);
			autoResize();
		}

		private String parseForLisaProperty(String origVal, String newVal, Node node) {

			if (origVal.equals(newVal)) {
				return newVal;
			}

			int idx1 = 0;
			int idx2 = 0;
			int idx3 = 0;
			int idx4 = 0;
			int idx5 = 0;
			int idx6 = 0;

			HashMap<String, String> mapPropSub = new HashMap<String, String>();
			// Scans complete tokens left to right; idx1 moves past each closing brace pair so the
			// next literal segment starts after it.
			while ((idx2 = newVal.indexOf("{{", idx1)) != -1 && (idx3 = newVal.indexOf("}}", idx2 + 2)) != -1) {

				String prop = newVal.substring(idx2 + 2, idx3);
				String propBefore = newVal.substring(idx1, idx2);
				String propAfter;
				// The text after a token runs up to the next "{{" or to the end of newVal.
				if ((idx4 = newVal.indexOf("{{", idx3 + 2)) != -1) {
					propAfter = newVal.substring(idx3 + 2, idx4);
				} else {
					propAfter = newVal.substring(idx3 + 2);
				}

				// idx6 carries over between tokens, so each search in origVal starts where the
				// previous replaced text ended.
				if ((idx5 = origVal.indexOf(propBefore, idx6)) != -1) {
					if (propAfter.isEmpty()) {
						idx6 = origVal.length();
					} else {
						idx6 = origVal.indexOf(propAfter, idx5 + propBefore.length());
					}

					// If the trailing text is not found, scanning stops, but tokens already
					// registered are still renamed below.
					if (idx6 == -1) {
						break;
					}

					String val = origVal.substring(idx5 + propBefore.length(), idx6);
					// Empty names or empty replaced text are skipped; text that is itself a whole
					// token is swapped for that property's value first.
					if ((!prop.isEmpty()) && (!val.isEmpty())) {
						val = resolveInternalLisaProp(val);
						String newProp = seProjProps.addProperty(prop, val, node);
						if (newProp != null) {
							mapPropSub.put(prop, newProp);
						}
					}
				}
				idx1 = idx3 + 2;
			}

			// Each renamed token changes only at its first occurrence; quoting keeps regex
			// characters in names and replacements literal.
			if (!mapPropSub.isEmpty()) {
				Set<Map.Entry<String, String>> entries = mapPropSub.entrySet();
				Iterator<Map.Entry<String, String>> iter = entries.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					newVal = newVal.replaceFirst(Pattern.quote("{{" + entry.getKey() + "}}"), Matcher.quoteReplacement("{{" + entry.getValue() + "}}"));
				}
			}
			return newVal;
		}
	}

	/**
	 * Value cells edit through an editable combo that the popup listener refills with tokens
	 * matching the cell's value; the flag column uses a check box with a minimum width of 20.
	 */
	private final class SeleniumJSONTreeTable extends JSONTreeTable {

		@NonNls
		SeleniumJSONTreeTable(DefaultTreeTableModel model) {
			super(model);

			JComboBox<String> cellCombo = new JComboBox<String>();
			cellCombo.setEditable(true);
			cellCombo.addItem("");
			cellCombo.addPopupMenuListener(new ValuePopupMenuListener(this, cellCombo));
			this.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(cellCombo));

			TableColumn tableCol = this.getColumnModel().getColumn(SeleniumJSONTreeTableModel.ENCRYPT_COL);
			tableCol.setCellEditor(new DefaultCellEditor(new JCheckBox()));
			tableCol.setCellRenderer(new CheckBoxRenderer());
			ITKOSortedTableHeaderRenderer headerRenderer = new ITKOSortedTableHeaderRenderer(this);
			headerRenderer.setDelegateRenderer(new ParametersJTablePanel.EncryptedHeaderRenderer());
			tableCol.setHeaderRenderer(headerRenderer);
			tableCol.setMinWidth(20);
		}
	}

	/**
	 * Returns the script text with earlier tokens put back. For a reimported, non-suite script,
	 * each step whose "lisa" parameter names an existing step node is compared with that node's
	 * stored JSON. Where an old value held "{{" and evaluates in the test state to the new value,
	 * the old value is restored, e.g. "bob" back to "{{user}}". The text is reserialized only if
	 * something changed. On a read or JSON error, a message is shown and the input comes back
	 * unchanged.
	 */
	private String procReimport(String text) {

		String val = text;

		try {
			Script script = SeleniumScriptToLisaBuilder.getScript(text);
			if (script.type.equals("suite")) {
				return text;
			}
			boolean reimport = SeleniumScriptToLisaBuilder.isReimport(script);
			if (!reimport) {
				return text;
			}
			boolean hasModified = false;
			TestExec ts = testCaseInfo.getTestExec();
			for (Step step : script.steps) {
				String oldStepUid = step.stringParams.get("lisa");
				if (oldStepUid == null) {
					continue;
				}

				TestNodeInfo tni = testCaseInfo.findNodeByUid(oldStepUid);
				if ((tni == null) || (!(tni.getEditor() instanceof SeleniumStepEditor))) {
					continue;
				}

				String json = ((SeleniumStepController) ((SeleniumStepEditor) tni.getEditor()).getController()).getStep().json;
				JSONObject jobj = new JSONObject(json);
				for (Map.Entry<String, String> e : step.stringParams.entrySet()) {
					// The step type key and empty new values are never rewritten.
					if ((e.getKey().equals(SELENIUM_SCRIPT_TYPE_NAME)) || (StrUtil.isEmpty(e.getValue()))) {
						continue;
					}

					String old_val = jobj.optString(e.getKey());
					if ((StrUtil.isEmpty(old_val)) || (old_val.indexOf("{{") < 0)) {
						continue;
					}

					String v = ts.parseInState(old_val);
					if (v.equals(e.getValue())) {
						e.setValue(old_val);
						hasModified = true;
					}
				}
				for (Map.Entry<String, Locator> e : step.locatorParams.entrySet()) {
					if (StrUtil.isEmpty(e.getValue().value)) {
						continue;
					}

					JSONObject old_jsonObj = jobj.optJSONObject(e.getKey());
					if (old_jsonObj == null) {
						continue;
					}
					// org.json's getString throws if the locator object has no "value" key; the
					// catch below then leaves the whole text as it came in.
					String old_val = old_jsonObj.getString(SELENIUM_VALUE_TAG);

					if ((StrUtil.isEmpty(old_val)) || (old_val.indexOf("{{") < 0)) {
						continue;
					}

					String v = ts.parseInState(old_val);
					if (v.equals(e.getValue().value)) {
						e.getValue().value = old_val;
						hasModified = true;
					}
				}
			}

			if (hasModified) {
				val = script.toString();
			}
		} catch (IOException | JSONException e) {
			LisaGuiPanel.errorMsg(SeleniumJSONEditor.this, dlgTitle, GlassModule.resources.get("com.obvelor.lisa.glass.selenium.exception.action.msg", new String[0]) + e.getMessage(), e);
		}
		return val;
	}

	/**
	 * In-memory map from property name to its plain value and encrypt flag, loaded from the
	 * project configuration. The updated field marks unsaved changes for
	 * writePropertiesToDefaultProject.
	 */
	class SeleniumProjectProperties {
		private JPanel editor;
		private Project proj;
		private Configuration defConfig;
		private ParameterList initProps;
		private HashMap<String, AbstractMap.SimpleEntry<String, Boolean>> mapPropVal;
		boolean updated = false;

		public SeleniumProjectProperties(JPanel panel) {

			editor = panel;
			initProps = new ParameterList();
			mapPropVal = new HashMap<String, AbstractMap.SimpleEntry<String, Boolean>>();
			proj = LisaFrame.getLisaMainPanel().getCurrentProject();
			defConfig = proj.getDefaultConfig();
			// Declared outside the try so the decryption error can name the entry being read; an
			// exception stops loading of the entries after it.
			String value = "";
			try {
				getProjectConfigProperties();
				Parameter prop;
				Iterator<Parameter> iterParams = initProps.iterator();
				while (iterParams.hasNext()) {
					prop = iterParams.next();
					String key = prop.getKey();
					value = prop.getValue();
					// Names ending in "_enc" are stored without the suffix and with their
					// decrypted value, e.g. "dbPass_enc" becomes "dbPass" flagged true.
					boolean encrypted = key.endsWith("_enc");
					if (encrypted) {
						key = key.substring(0, key.length() - "_enc".length());
						value = AESCrypto.decrypt(value);
					}
					mapPropVal.put(key, new AbstractMap.SimpleEntry<String, Boolean>(value, encrypted));
				}
			} catch (TestDefException e) {

				LisaGuiPanel.errorMsg(panel, GlassModule.resources.get("com.obvelor.lisa.glass.selenium.title", new String[0]), e.getMessage(), e);
			} catch (DecoderException | InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException e) {
				LisaGuiPanel.errorMsg(panel, dlgTitle, GlassModule.resources.get("com.obvelor.lisa.glass.selenium.decrypt.error", new String[] { value }), e);
			}

		}

		/**
		 * Reloads the default configuration's external properties before copying the project's
		 * properties into initProps.
		 */
		private synchronized void getProjectConfigProperties() throws TestDefException {
			defConfig.reloadExternalProps(null);
			proj.getProjectConfigProps(initProps);
		}

		/**
		 * Returns null when the property name can be kept, or the suffixed name to use instead.
		 * Example with host=a and host1=b: adding host=b returns "host1" and copies host1's flag
		 * onto the node; adding host=c stops the loop at idx 2 and stores "host2". A new entry
		 * takes its flag from the node's column 3.
		 */
		public String addProperty(String prop, String value, Node node) {
			String nextProp = null;
			if (mapPropVal.containsKey(prop)) {
				if (mapPropVal.get(prop).getKey().equals(value)) {
					node.setValueAt(mapPropVal.get(prop).getValue(), 3);
					return null;
				} else {
					int idx = 0;
					while (mapPropVal.containsKey(prop + (++idx))) {
						if (mapPropVal.get(prop + idx).getKey().equals(value)) {
							node.setValueAt(mapPropVal.get(prop + idx).getValue(), 3);
							return prop + idx;
						}
					}
					prop += idx;
					nextProp = prop;

				}
			}
			mapPropVal.put(prop, new AbstractMap.SimpleEntry<String, Boolean>(value, (Boolean) node.getValueAt(3)));
			updated = true;
			return nextProp;
		}

		/**
		 * Finds all names whose value equals val, sorts them and wraps each as a token; empty
		 * input gives an empty list.
		 */
		public ArrayList<String> getPropertiesByValue(String val) {

			ArrayList<String> props = new ArrayList<String>();
			if (StrUtil.isNotEmpty(val)) {
				Set<Map.Entry<String, AbstractMap.SimpleEntry<String, Boolean>>> propSet = mapPropVal.entrySet();
				for (Map.Entry<String, AbstractMap.SimpleEntry<String, Boolean>> prop : propSet) {
					if (val.equals(prop.getValue().getKey())) {
						props.add(prop.getKey());
					}
				}
				if (!props.isEmpty()) {
					Object[] sorted = props.toArray();
					Arrays.sort(sorted);
					props.clear();
					for (Object prop : sorted) {
						props.add("{{" + ((String) prop) + "}}");
					}
				}
			}
			return props;
		}

		public String getPropertyValue(String prop) {
			String val = null;
			if (mapPropVal.containsKey(prop)) {
				val = mapPropVal.get(prop).getKey();
			}
			return val;
		}

		/**
		 * Returns the entry stored in the map itself, so changing it changes the map.
		 */
		public AbstractMap.SimpleEntry<String, Boolean> getPropertyValueAndEncrypt(String prop) {
			AbstractMap.SimpleEntry<String, Boolean> valAndEnc = null;
			if (mapPropVal.containsKey(prop)) {
				valAndEnc = mapPropVal.get(prop);
			}
			return valAndEnc;
		}

		/**
		 * Unknown names are ignored, and updated is set only when the flag really changes; value
		 * must not be null.
		 */
		public void setPropertyEncrypt(String prop, Boolean value) {
			AbstractMap.SimpleEntry<String, Boolean> entry = mapPropVal.get(prop);
			if ((entry != null) && (entry.getValue().booleanValue() != value.booleanValue())) {
				entry.setValue(value);
				updated = true;
			}
		}

		/**
		 * Does nothing unless an edit changed the map. New names are added with value and flag;
		 * for names already in the configuration only the flag is set, not the value. Each value
		 * is also put into the test state when there is one, then the configuration is saved and
		 * its editor refreshed.
		 */
		public synchronized void writePropertiesToDefaultProject() throws FileNotFoundException {
			String key;
			Parameter newProp, existingProp;
			if (!updated) {
				return;
			}
			try {
				TestExec ts = testCaseInfo.getTestExec();
				ParameterList defProps = defConfig.getProps(null);
				Set<Map.Entry<String, AbstractMap.SimpleEntry<String, Boolean>>> propSet = mapPropVal.entrySet();
				for (Map.Entry<String, AbstractMap.SimpleEntry<String, Boolean>> prop : propSet) {
					key = prop.getKey();
					Boolean encrypted = prop.getValue().getValue();
					if (!defProps.containsKey(key)) {
						newProp = new Parameter(prop.getKey(), prop.getValue().getKey());
						newProp.setEncrypted(encrypted);
						defProps.addParameter(newProp);
					} else {
						existingProp = defProps.getParameter(key);
						existingProp.setEncrypted(encrypted);
					}
					if (ts != null) {
						ts.setStateValue(prop.getKey(), prop.getValue().getKey());
					}
				}
				defConfig.setProps(defProps);
				defConfig.saveExternalConfig();
				LisaFrame.getLisaMainPanel().refreshPropertiesEditor(defConfig.getLocation());
			} catch (TestDefException e) {
				LisaGuiPanel.errorMsg(editor, dlgTitle, GlassModule.resources.get("com.obvelor.lisa.glass.selenium.build.defconfig.error", new String[0]) + e.getMessage(), e);
			}
		}
	}

	/**
	 * Before the value combo opens, replaces its items with the property tokens whose value equals
	 * the selected row's value.
	 */
	class ValuePopupMenuListener implements PopupMenuListener {

		private JSONEditor.JSONTreeTable treeTable;
		private JComboBox<String> cellCombo;

		public ValuePopupMenuListener(JSONEditor.JSONTreeTable treeTable, JComboBox<String> cellCombo) {
			this.treeTable = treeTable;
			this.cellCombo = cellCombo;
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			int row = treeTable.getSelectedRow();
			String value = (String) treeTable.getModel().getValueAt(row, 2);
			value = (value == null) ? "" : value;
			boolean check = false;
			int numItems = cellCombo.getItemCount();
			for (int i = 0; i < numItems; i++) {
				if (value.equals(cellCombo.getItemAt(i))) {
					check = true;
					break;
				}
			}
			// If the current value is already an item, the list is left as it is.
			if (check) {
				return;
			}
			value = resolveInternalLisaProp(value);
			ArrayList<String> list = seProjProps.getPropertiesByValue(value);
			// No match leaves one blank item: ["", "{{a}}"] gains "" and loses its first two
			// items.
			if (list.isEmpty()) {
				cellCombo.addItem("");
				numItems = cellCombo.getItemCount();
				for (int i = 0; i < numItems - 1; i++) {
					cellCombo.removeItemAt(0);
				}
			} else {
				// New tokens are appended and the older items removed from the front, e.g. ["x"]
				// plus ["{{a}}","{{b}}"] becomes ["{{a}}","{{b}}"].
				for (String val : list) {
					cellCombo.addItem(val);
				}
				numItems = cellCombo.getItemCount();
				for (int i = 0; i < numItems - list.size(); i++) {
					cellCombo.removeItemAt(0);
				}
			}
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		}

		public void popupMenuCanceled(PopupMenuEvent e) {
		}
	}

	public void saveSeleniumProperties() throws FileNotFoundException {
		seProjProps.writePropertiesToDefaultProject();
	}

	/**
	 * Only a value that is one whole token is resolved: with host=h1, "{{host}}" gives "h1", while
	 * "a{{host}}" and unknown names come back unchanged.
	 */
	public String resolveInternalLisaProp(String val) {

		if (val.startsWith("{{") && val.endsWith("}}")) {
			String dupVal = val;
			dupVal = dupVal.substring(2, dupVal.length() - 2);
			dupVal = seProjProps.getPropertyValue(dupVal);
			if (dupVal != null) {
				val = dupVal;
			}
		}
		return val;
	}

	/**
	 * Returns the name inside the first complete token at or after fromIndex, e.g. "x" for
	 * "a{{x}}b", or null if none closes.
	 */
	private String getNextLisaPropToken(String value, int fromIndex) {
		String prop = null;
		int idx1 = 0;
		int idx2 = 0;
		if (((idx1 = value.indexOf("{{", fromIndex)) != -1) && ((idx2 = value.indexOf("}}", idx1 + 2)) != -1)) {
			prop = value.substring(idx1 + 2, idx2);
		}
		return prop;
	}

	/**
	 * Replaces every occurrence of the token when its property has a non-empty value; otherwise
	 * the input is returned.
	 */
	private String resolveLisaPropToken(String value, String token) {
		String retVal = value;
		String propVal;
		String lisaToken = "{{" + token + "}}";
		String lisaTokenRegExp = "\\{\\{" + Pattern.quote(token) + "\\}\\}";
		if (value.indexOf(lisaToken) != -1) {
			propVal = seProjProps.getPropertyValue(token);
			if (StrUtil.isNotEmpty(propVal)) {
				retVal = value.replaceAll(lisaTokenRegExp, Matcher.quoteReplacement(propVal));
			}
		}

		return retVal;
	}

	/**
	 * A resolved token disappears, so the next search finds the following one; an unresolved one
	 * moves the start past its "{{". Example with a=x: "{{a}}/{{zz}}" becomes "x/{{zz}}", then
	 * from becomes 4 and the loop ends.
	 */
	private String resolveAllLisaPropTokens(String value) {
		String retVal = value;
		String token = null;
		int from = 0;
		while ((token = getNextLisaPropToken(retVal, from)) != null) {
			String resolved = resolveLisaPropToken(retVal, token);
			if (resolved.equals(retVal)) {
				from = retVal.indexOf("{{", from) + 2;
			}
			retVal = resolved;
		}
		return retVal;
	}

}
