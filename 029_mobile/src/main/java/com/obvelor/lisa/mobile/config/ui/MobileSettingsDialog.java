/*
 * Shows mobile configuration properties in a two-pane editor: a tree of nested categories on the
 * left and, for the selected category, a grid of labelled text fields and enum combo boxes on the
 * right. initSettings registers each property under a category path. getCategoryNode creates or
 * reuses the tree nodes for that path, and each node's SettingCategory collects its SettingInfo
 * entries. Selecting a node rebuilds the editor from the default and active configurations. Widget
 * listeners buffer edits in newValues, and doOk writes that buffer into the active configuration.
 */
package com.obvelor.lisa.mobile.config.ui;

import com.obvelor.lisa.gui.ProjectTreePanel;
import com.obvelor.lisa.mobile.config.MobileDeviceFamily;
import com.obvelor.lisa.mobile.config.MobileLabType;
import com.obvelor.lisa.mobile.config.MobilePlatform;
import com.obvelor.lisa.mobile.config.MobileTargetType;
import com.obvelor.lisa.mobile.properties.PropertyUtils;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.dialogs.AbstractSelectionDialog;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.util.swing.MutableGridPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class MobileSettingsDialog extends AbstractSelectionDialog<String> {

	private static final long serialVersionUID = 1L;

	private static final Messages I18N = Messages.forClass(MobileSettingsDialog.class);

	/**
	 * These localized group names are both tree labels and the path segments that getCategoryNode
	 * matches by equality, so two settings share a node only when they pass equal strings.
	 */
	private final String MOBILE = I18N.get("mobileGroup");
	private final String SESSION = I18N.get("sessionGroup");
	private final String LAB = I18N.get("labGroup");
	private final String SAUCELABS = I18N.get("sauceLabsGroup");
	private final String TESTDROID = I18N.get("testDroidGroup");
	private final String PERFECTO = I18N.get("perfectoGroup");

	/**
	 * Maps the joined path string from getCategoryKey to the deepest node of that path, so
	 * repeated registrations for one path skip the tree walk.
	 */
	Map<String, DefaultMutableTreeNode> categoryNodeMap = new HashMap<String, DefaultMutableTreeNode>();
	DefaultMutableTreeNode rootNode;
	JSplitPane splitPane;
	JTree categoryTree;
	DefaultTreeModel categoryTreeModel;
	JPanel editorPanel;

	/**
	 * The properties to set when the user hits OK.
	 */
	Properties newValues = new Properties();

	public MobileSettingsDialog(Window owner) {
		super(owner);
		create();
		setMinimumSize(new Dimension(650, 500));
	}

	/**
	 * Registers each property with its label key and category path. Tree nodes appear in the order
	 * paths are first seen, and settings within a category keep call order.
	 */
	private void initSettings() {

		// mobile

		addEnumSetting(
			"lisa.mobile.target.platform",
			"targetPlatform",
			MobilePlatform.values(),
			MOBILE,
			SESSION
		);

		addTextSetting(
			"lisa.mobile.target.os.version",
			"osVersion",
			MOBILE,
			SESSION
		);

		addEnumSetting(
			"lisa.mobile.target.device.family",
			"deviceFamily",
			MobileDeviceFamily.values(),
			MOBILE,
			SESSION
		);

		addTextSetting(
			"lisa.mobile.target.device.name",
			"deviceName",
			MOBILE,
			SESSION
		);

		addEnumSetting(
			"lisa.mobile.target.lab",
			"lab",
			MobileLabType.values(),
			MOBILE,
			SESSION
		);

		addEnumSetting(
			"lisa.mobile.target.type",
			"targetType",
			MobileTargetType.values(),
			MOBILE,
			SESSION
		);

		// lab - saucelabs

		addTextSetting(
			"lisa.mobile.saucelabs.user",
			"user",
			MOBILE,
			LAB,
			SAUCELABS
		);

		addTextSetting(
			"lisa.mobile.saucelabs.access.key",
			"accessKey",
			MOBILE,
			LAB,
			SAUCELABS
		);

		// lab - test droid

		addTextSetting(
			"lisa.mobile.testdroid.host",
			"host",
			MOBILE,
			LAB,
			TESTDROID
		);

		addTextSetting(
			"lisa.mobile.testdroid.user",
			"user",
			MOBILE,
			LAB,
			TESTDROID
		);

		addTextSetting(
			"lisa.mobile.testdroid.access.key",
			"accessKey",
			MOBILE,
			LAB,
			TESTDROID
		);

		// lab - perfecto

		addTextSetting(
			"lisa.mobile.perfecto.host",
			"host",
			MOBILE,
			LAB,
			PERFECTO
		);

		addTextSetting(
			"lisa.mobile.perfecto.user",
			"user",
			MOBILE,
			LAB,
			PERFECTO
		);

		addTextSetting(
			"lisa.mobile.perfecto.password",
			"password",
			MOBILE,
			LAB,
			PERFECTO
		);
	}

	/**
	 * There is no single selection here: getSelection yields null and setSelection accepts
	 * anything.
	 */
	@Override
	public String getSelection() {
		return null;
	}

	@Override
	public boolean setSelection(Object selection) {
		return true;
	}

	/**
	 * Copies each buffered edit into the active configuration, fetched again per entry, then hands
	 * over to the base class. Only properties whose widget fired an action event are in newValues,
	 * so untouched settings are not rewritten.
	 */
	@Override
	public void doOk() {
		for (Map.Entry<Object, Object> entry : newValues.entrySet()) {

			String key = entry.getKey().toString();
			String value = (String) entry.getValue();
			if (value == null)
				value = "";

			Configuration config = PropertyUtils.getActiveConfiguration();
			PropertyUtils.setProperty(config, key, value);
		}

		super.doOk();
	}

	/**
	 * Looks the key up across the default and then the active configuration, with null as the
	 * fallback passed to PropertyUtils, which decides how the two rank.
	 */
	protected String getProperty(String key) {
		List<Configuration> configurations = new ArrayList<Configuration>();
		configurations.add(PropertyUtils.getDefaultConfiguration());
		configurations.add(PropertyUtils.getActiveConfiguration());
		return PropertyUtils.getProperty(configurations, key, null);
	}

	@Override
	protected JPanel createContentPane() {

		// Build the tree model.
		rootNode = new DefaultMutableTreeNode();
		categoryTreeModel = new DefaultTreeModel(rootNode);
		categoryTree = new JTree(categoryTreeModel);
		// Single selection keeps the editor tied to one category at a time.
		categoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		categoryTree.putClientProperty("JTree.lineStyle", "None");
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setLeafIcon(ProjectTreePanel.CONFIG_ICON);
		categoryTree.setCellRenderer(renderer);
		categoryTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				// Nodes built by getCategoryNode carry a SettingCategory; a null selection is
				// ignored.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) categoryTree.getLastSelectedPathComponent();
				if (node != null) {
					SettingCategory settingsCategory = (SettingCategory) node.getUserObject();
					selectedCategory(settingsCategory);
				}
			}
		});

		// Build the editor panel.
		editorPanel = new JPanel(new BorderLayout());

		JScrollPane categoryScrollPane = new JScrollPane(categoryTree);
		JScrollPane editorScrollPane = new JScrollPane(editorPanel);
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, categoryScrollPane, editorScrollPane);

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(splitPane, BorderLayout.CENTER);

		// The tree is populated only here, after rootNode and the model exist, because
		// getCategoryNode starts every walk at rootNode.
		initSettings();

		// Expand all nodes.
		for (int row = 0; row < categoryTree.getRowCount(); row++) {
			// getRowCount is read again on each pass, so rows revealed by expanding a parent are
			// reached later in the same loop and every level ends up open.
			categoryTree.expandRow(row);
		}
		// The root carries no category, so it is hidden after expansion and its children show as
		// top-level rows.
		categoryTree.setRootVisible(false);

		return contentPanel;
	}

	/**
	 * Replaces the editor contents with one labelled row per setting of the chosen category, each
	 * filled from the stored configuration and not from pending entries in newValues.
	 */
	private void selectedCategory(SettingCategory category) {

		// Clear the current settings.
		editorPanel.removeAll();

		// Add the new settings.
		MutableGridPanel gridPanel = new MutableGridPanel();
		for (final SettingInfo settingInfo : category.settings) {

			String defaultValue = getProperty(settingInfo.propertyKey);

			if (settingInfo.values != null) {
				// Enum settings get a combo box with an empty first entry.
				String[] stringValues = new String[settingInfo.values.length + 1];
				// Slot 0 is the blank choice and enum names start at index 1, so an enum with
				// three constants A, B, C yields "", A, B, C.
				stringValues[0] = "";
				for (int i = 0; i < settingInfo.values.length; i++)
					stringValues[i + 1] = settingInfo.values[i].name();

				final JComboBox<String> combo = new JComboBox<String>(stringValues);
				gridPanel.add(I18N.get(settingInfo.i18nKey), new Component[]{combo});
				if (defaultValue != null) {
					// A non-editable combo ignores an item not in its list, so a stored value that
					// matches no enum name leaves the blank entry selected.
					combo.setSelectedItem(defaultValue);
				}

				// The listener is attached after the initial selection, so filling in the stored
				// value does not put it into newValues.
				combo.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						newValues.put(settingInfo.propertyKey, combo.getSelectedItem());
					}
				});

			} else {

				final JTextField textField = new JTextField();
				gridPanel.add(I18N.get(settingInfo.i18nKey), new Component[]{textField});
				if (defaultValue != null) {
					textField.setText(defaultValue);
				}

				// JTextField fires an action event on Enter, so typed text is buffered only once
				// Enter is pressed in the field.
				textField.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						newValues.put(settingInfo.propertyKey, textField.getText());
					}
				});
			}
		}
		editorPanel.add(gridPanel.getPanel(), BorderLayout.CENTER);

		// removeAll and the new child change the layout, so the panel is invalidated and the
		// dialog revalidated for the new rows to show.
		editorPanel.invalidate();
		validate();
	}

	/**
	 * A null values array is what selectedCategory takes as the sign to build a text field.
	 */
	private void addTextSetting(String key, String i18nKey, String... category) {
		addSetting(key, i18nKey, null, category);
	}

	private void addEnumSetting(String key, String i18nKey, Enum<?>[] values, String... category) {
		addSetting(key, i18nKey, values, category);
	}

	private void addSetting(String key, String i18nKey, Enum<?>[] values, String... category) {

		SettingInfo info = new SettingInfo(key, i18nKey, values);

		DefaultMutableTreeNode node = getCategoryNode(category);
		SettingCategory settingsCategory = (SettingCategory) node.getUserObject();
		settingsCategory.settings.add(info);
	}

	/**
	 * Walks down from the root one segment at a time, reusing a child whose category name equals
	 * the segment and otherwise appending a new one, so paths that share a prefix share nodes.
	 * After (MOBILE, LAB, SAUCELABS), a call with (MOBILE, LAB, TESTDROID) reuses two nodes and
	 * adds one leaf.
	 */
	private DefaultMutableTreeNode getCategoryNode(String... category) {

		String key = getCategoryKey(category);

		DefaultMutableTreeNode result = categoryNodeMap.get(key);
		if (result == null) {

			result = rootNode;
			for (String nodeName : category) {

				DefaultMutableTreeNode child = null;

				// Is there already a node with that name?
				Enumeration<DefaultMutableTreeNode> children = (Enumeration) result.children();
				while (children.hasMoreElements()) {
					DefaultMutableTreeNode next = children.nextElement();
					SettingCategory settingsCategory = (SettingCategory) next.getUserObject();
					if (settingsCategory.getName().equals(nodeName)) {
						child = next;
						break;
					}
				}

				if (child == null) {
					// No.
					child = new DefaultMutableTreeNode(new SettingCategory(nodeName));
					result.add(child);
				}

				result = child;
			}

			categoryNodeMap.put(key, result);
		}

		return result;
	}

	/**
	 * Puts " > " before every segment, e.g. ("A", "B") gives " > A > B"; the result serves only as
	 * a map key.
	 */
	private String getCategoryKey(String... category) {

		StringBuffer sb = new StringBuffer();
		for (String nodeName : category) {
			sb.append(" > ");
			sb.append(nodeName);
		}

		return sb.toString();
	}

	/**
	 * User object of each category node: toString gives the label the tree renders, and settings
	 * holds entries in registration order.
	 */
	private class SettingCategory {

		private final List<SettingInfo> settings;
		private final String name;

		SettingCategory(String name) {

			this.settings = new ArrayList<SettingInfo>();
			this.name = name;
		}

		String getName() {
			return name;
		}

		@Override
		public String toString() {

			return name;
		}
	}

	/**
	 * Describes one property; a null values array marks a text setting, otherwise the constants
	 * fill a combo box by name.
	 */
	private class SettingInfo {

		private final String propertyKey;
		private final String i18nKey;
		private final Enum<?>[] values;

		SettingInfo(String propertyKey, String i18nKey, Enum<?>[] values) {

			this.propertyKey = propertyKey;
			this.i18nKey = i18nKey;
			this.values = values;
		}
	}
}
