/*
 * A Swing panel for choosing one asset of a fixed set of types from a combo box. It also has an
 * edit button that opens the chosen asset in an editor window and an add button that creates a new
 * asset from a class menu. The combo model is rebuilt from the asset database on each context
 * change. Database listener callbacks then keep it current by inserting in sorted order, replacing
 * and removing entries whose type is in the allowed set. Model changes and selection reads lock on
 * the combo. Each combo action event fires PROP_ASSET and refreshes the edit button.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetClassEntry;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetDatabase;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

public class AssetSelector<C> extends BaselinePanel implements AssetContextChangeListener, AssetDatabase.Listener {

	/**
	 * Fired with the combo's selected item as the new value and null as the old value, on every
	 * combo action event once construction ends.
	 */
	public static final String PROP_ASSET = "lisa.asset";

	/**
	 * Used as the combo's prototype display value, so the combo is sized from the "none" label.
	 * getAssetInfo maps it to null and getRefAsset rejects it.
	 */
	private static final AssetInfo NULL_ASSET_INFO = new AssetInfo();
	static {
		NULL_ASSET_INFO.setName(ModuleAsset.resources.get("asset.ui.AssetSelector.none"));
	}

	/**
	 * Marks the automatic placeholder; the renderer tests this URL to show the automatic label.
	 */
	private static final String AUTOMATIC_URL = "AUTOMATIC";
	
	private static final ImageIcon ICON_EDIT = ModuleAsset.resources.getIcon("asset.selector.edit.icon");
	private static final ImageIcon ICON_ADD = ModuleAsset.resources.getIcon("asset.selector.add.icon");

	private final JComboBox<AssetInfo> combo;
	private AssetContext assetContext;
	/**
	 * Stays null unless an automatic source was given; other code compares it by identity.
	 */
	private AssetInfo automaticAssetInfo;
	/**
	 * Callbacks for assets whose type is not in this set return at once.
	 */
	private final Set<String> types;
	/**
	 * When true, each reload puts a null entry at index 0, which the renderer shows as "None".
	 */
	private final boolean nullable;
	
	/**
	 * Not nullable and with no automatic entry.
	 */
	public AssetSelector(AssetContext assetContext, String... types) {
		this(assetContext, false, null, types);
	}

	public AssetSelector(AssetContext assetContext, boolean nullable, String automaticSource, String... types) {

		super(new GridBagLayout());

		this.types = new HashSet<String>(Arrays.asList(types));
		this.nullable = nullable;
		
		combo = new JComboBox<AssetInfo>();

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.BASELINE_LEADING;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(0, 2, 0, 0);

		// Created before assetContextChanged runs, so the first reload includes it.
		if (automaticSource != null) {
			automaticAssetInfo = new AssetInfo();
			automaticAssetInfo.setUrl(AUTOMATIC_URL);
			automaticAssetInfo.setName(ModuleAsset.resources.get("asset.ui.AssetSelector.automatic"));
			automaticAssetInfo.setDescription(ModuleAsset.resources.get("asset.ui.AssetSelector.automatic.desc", automaticSource));
		}

		combo.setRenderer(new MyBasicComboBoxRenderer());
		combo.setPrototypeDisplayValue(NULL_ASSET_INFO);
		ComboUtils.setupCombo(combo);

		combo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				onComboStateChanged(e);
			}
		});
		combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Shows the selected asset's name as a tooltip on the combo's first child, so a
				// name cut off by the combo width can still be read.
				JComponent button = (JComponent)combo.getComponent(0);
				button.setToolTipText(combo.getSelectedItem() != null ? AssetUtils.getAssetName(AssetSelector.this.assetContext, (AssetInfo)combo.getSelectedItem()) : null);
			}
		});

		// The model is still empty here, so this starts as null; the listener above sets it once
		// the reload selects something.
		JComponent button = (JComponent)combo.getComponent(0);
		button.setToolTipText(combo.getSelectedItem() != null ? AssetUtils.getAssetName(assetContext, (AssetInfo)combo.getSelectedItem()): null);

		add(combo, gbc);

		// First fill of the model and first listener registration; assetContext is still null, so
		// no old listener is removed. The PROP_ASSET listener is added later, so this initial
		// selection does not fire it.
		assetContextChanged(assetContext);

		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0, 5, 0, 0);
		final JButton edit = ButtonManager.makeIconButton(ModuleAsset.resources.get("asset.selector.edit"), ICON_EDIT);
		edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Null for the "none" row and the automatic entry, so the button does nothing
				// then.
				RefAsset<? extends C> refAsset = getRefAsset();
				if (refAsset != null) {
					Asset<? extends C> asset;
					try {
						asset = refAsset.getAsset(AssetSelector.this.assetContext);
					} catch (LisaException e1) {
						LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleAsset.resources.get("asset.selector.edit"), e1.getMessage());
						return;
					}
					new AssetEditorWindow().show((Window)SwingUtilities.getAncestorOfClass(Window.class, edit), AssetSelector.this.assetContext, asset, edit.getLocationOnScreen());
				}
			}
		});
		add(edit, gbc);

		gbc.insets = new Insets(0, 5, 0, 5);
		final JButton add = ButtonManager.makeIconButton(ModuleAsset.resources.get("asset.selector.add"), ICON_ADD);
		add(add, gbc);
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Offers only classes of the allowed types. getSavedValue is read right after show
				// returns, and a non-null saved asset has its info selected.
				AssetEditorUtils.showAssetClassMenu(
						AssetSelector.this.assetContext, add,
						new AssetEditorUtils.SpecSelectAction<AssetClassEntry>() {
							public void specSelected(AssetContext context, AssetClassEntry entry) {
								Asset<?> asset;
								try {
									asset = entry.newInstance();
								} catch (LisaException e1) {
									LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleAsset.resources.get("asset.selector.add"), e1.getMessage());
									return;
								}
								AssetEditorWindow assetEditor = new AssetEditorWindow();
								assetEditor.show((Window)SwingUtilities.getAncestorOfClass(Window.class, add), context, asset, add.getLocationOnScreen());
								Asset<?> savedAsset = (Asset<?>)assetEditor.getSavedValue();
								if (savedAsset != null) {
									synchronized (combo) {
										combo.setSelectedItem(savedAsset.getInfo());
									}
								}
							}
						},
						null, null, AssetSelector.this.types);
			}
		});

		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Passes the panel's enabled state to the children; edit is also kept off unless a
				// real asset is selected.
				if ("enabled".equals(evt.getPropertyName())) {
					Boolean enabled = (Boolean)evt.getNewValue();
					combo.setEnabled(enabled);
					edit.setEnabled(enabled && isRealAssetSelected());
					add.setEnabled(enabled);
				}
			}
		});


		synchronized (combo) {
			// Added last, after the initial reload, so building the panel fires no PROP_ASSET
			// event.
			combo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					edit.setEnabled(isRealAssetSelected());
					firePropertyChange(PROP_ASSET, null, combo.getSelectedItem());
				}
			});
		}
	}
	
	/**
	 * Called from the combo's item listener for every item state change; subclasses can override
	 * it.
	 */
	protected void onComboStateChanged(ItemEvent e)
	{
		// Nothing to do in here yet.
	}
	

	/**
	 * True only for a non-null selection that is not the automatic entry.
	 */
	private boolean isRealAssetSelected() {
		boolean real;
		synchronized (combo) {
			real = combo.getSelectedItem() != null && combo.getSelectedItem() != automaticAssetInfo;
		}
		return real;
	}

	/**
	 * Nullable when the spec doesn't require a value; the automatic entry is labelled with the
	 * autopopulate source's name.
	 */
	public AssetSelector(AssetContext assetContext, SpecAsset<C> spec, Asset<? extends C> asset) {
		this(
				assetContext,
				!spec.isRequiresValue(),
				spec.getAutopopulateSource() != null ? spec.getAutopopulateSource().getName() : null,
				spec.getSelectableTypes().toArray(new String[spec.getSelectableTypes().size()]));

		// The reload in this(...) already selected index 0 if it could. So the first branch to
		// match wins: automatic, then the given asset, then index 0 when a value is required, else
		// the selection is cleared.
		if (spec.isAutomatic()) {
			combo.setSelectedItem(automaticAssetInfo);
		}
		else if (asset != null) {
			AssetInfo originalInfo = AssetUtils.getAssetInfo(asset);
			// Looks the asset up again by URL so the entry comes from the database rather than
			// from the asset itself.
			AssetInfo info = assetContext.getAssetDatabase().getAssetInfo(assetContext, originalInfo.getUrl());
			combo.setSelectedItem(info);
			// If the asset's info is not listed (getIndexOf uses equals), it is appended and
			// selected again so the new entry becomes the selection.
			if (((DefaultComboBoxModel)combo.getModel()).getIndexOf(info) < 0) {
				((DefaultComboBoxModel)combo.getModel()).addElement(info);
				combo.setSelectedItem(info);
			}
		}
		else if (spec.isRequiresValue() && combo.getItemCount() > 0) {
			combo.setSelectedIndex(0);
		}
		else {
			combo.setSelectedItem(null);
		}
	}

	public void setSelectedAsset(Asset<? extends C> asset) {
		setSelectedAsset(AssetUtils.getAssetInfo(assetContext, asset));
	}

	public void setSelectedAsset(AssetInfo info) {
		combo.setSelectedItem(info);
	}

	public boolean isAutomaticSelected() {
		// The null test stops this returning true when nothing is selected and no automatic entry
		// exists, where both sides would be null.
		return getAssetInfo() == automaticAssetInfo && automaticAssetInfo != null;
	}

	public RefAsset<? extends C> getRefAsset() {
		AssetInfo selectedItem = getAssetInfo();
		// Builds a new RefAsset on each call; none and automatic give null.
		if (selectedItem != null && selectedItem != NULL_ASSET_INFO&& selectedItem != automaticAssetInfo) {
			return new RefAsset<C>(selectedItem);
		}
		return null;
	}

	public AssetInfo getAssetInfo() {
		synchronized(combo) {
			AssetInfo selectedItem = (AssetInfo)combo.getSelectedItem();
			// Shows the prototype placeholder as no selection.
			return selectedItem == NULL_ASSET_INFO ? null : selectedItem;
		}
	}

	/**
	 * Searches the database rather than the combo, and returns the first exact name match of that
	 * type, or null.
	 */
	public AssetInfo getAssetInfoByNameAndType(String name, String type) {
		AssetInfo assetInfo = null;
		synchronized(combo) {
			Collection<AssetInfo> assetInfos = assetContext.getAssetDatabase().listAssetsByType(assetContext, type);
			for (AssetInfo info: assetInfos) {
				if (info.getName().equals(name)) {
					assetInfo = info;
					break;
				}
			}
		}
		return assetInfo;
	}

	/**
	 * Moves the database listener from the old context to the new one, then rebuilds the model in
	 * order: null row, automatic entry, sorted assets. The automatic entry is restored by identity
	 * and others by URL, since the database returns new info objects. If nothing matched, index 0
	 * is taken, which is the null row when nullable, so a vanished asset leaves "None".
	 */
	public void assetContextChanged(AssetContext newContext) {

		synchronized(combo) {

			if (assetContext != null) {
				assetContext.getAssetDatabase().removeListener(assetContext, this);
			}

			assetContext = newContext;
			assetContext.getAssetDatabase().addListener(assetContext, this);

			/*
			 * Reload combo box fully.
			 */
			AssetInfo selectedItem = (AssetInfo)combo.getSelectedItem();
			DefaultComboBoxModel<AssetInfo> model = (DefaultComboBoxModel<AssetInfo>)combo.getModel();
			// Clearing the model also clears the selection, which is why selectedItem was saved
			// first.
			model.removeAllElements();

			if (nullable) {
				model.addElement(null);
			}

			if (automaticAssetInfo != null) {
				model.addElement(automaticAssetInfo);
			}

			List<AssetInfo> assetInfos = new ArrayList<AssetInfo>(assetContext.getAssetDatabase().listAssetsByType(assetContext, types.toArray(new String[types.size()])));
			// Uses AssetInfo's natural order, the same compareTo order assetAdded keeps.
			Collections.sort(assetInfos);
			for (AssetInfo assetInfo : assetInfos) {
				model.addElement(assetInfo);
			}

			/*
			 * Restore selection.
			 */
			if (selectedItem == automaticAssetInfo) {
				combo.setSelectedItem(automaticAssetInfo);
			}
			else if (selectedItem != null && selectedItem.getUrl() != null) {
				String url = selectedItem.getUrl();
				for (AssetInfo assetInfo : assetInfos) {
					if (url.equals(assetInfo.getUrl())) {
						combo.setSelectedItem(assetInfo);
						break;
					}
				}
			}
			
			// Still no selectedItem - select the first item if possible
			if(combo.getSelectedItem() == null && model.getSize() > 0)
			{
				combo.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Skips the null row and the automatic entry and inserts before the first entry that compares
	 * greater, else appends. For [null, auto, A, C], adding B goes to index 3.
	 */
	public void assetAdded(AssetContext context, AssetInfo assetInfo) {
		if (!types.contains(assetInfo.getType())) {
			return;
		}

		synchronized(combo) {
			DefaultComboBoxModel<AssetInfo> model = (DefaultComboBoxModel<AssetInfo>)combo.getModel();

			// find a proper place for this item

			for (int index = 0; index < model.getSize(); index++) {
				AssetInfo elementAt = model.getElementAt(index);
				if (elementAt == null || elementAt == automaticAssetInfo) {
					continue;
				}

				if (elementAt.compareTo(assetInfo) > 0) {
					model.insertElementAt(assetInfo, index);
					return;
				}
			}

			model.addElement(assetInfo);
		}
	}

	/**
	 * Removes the first entry with the same URL and re-inserts it at its sorted place, since the
	 * name may have changed. The monitor is reentrant, so the nested assetAdded call can lock it
	 * again.
	 */
	public void assetModified(AssetContext context, AssetInfo assetInfo) {
		if (!types.contains(assetInfo.getType())) {
			return;
		}

		synchronized(combo) {
			AssetInfo selectedItem = (AssetInfo)combo.getSelectedItem();
			DefaultComboBoxModel<AssetInfo> model = (DefaultComboBoxModel<AssetInfo>)combo.getModel();
			for (int i = 0; i < model.getSize(); i++) {
				if (model.getElementAt(i) == null) {
					continue;
				}

				// assetInfo must have a URL here; null model entries are skipped above.
				if (assetInfo.getUrl().equals(model.getElementAt(i).getUrl())) {
					model.removeElementAt(i);
					break;
				}
			}

			assetAdded(context, assetInfo);

			// see if we need to reselect it

			if (selectedItem != null && selectedItem.getUrl() != null && selectedItem.getUrl().equals(assetInfo.getUrl())) {
				combo.setSelectedItem(assetInfo);
			}
		}
	}

	/**
	 * A parameter change is handled as a change to the asset that owns it.
	 */
	public void assetParameterModified(AssetContext context, AssetInfo assetInfo, AssetInfo parameterAssetInfo) {
		assetModified(context, assetInfo);
	}

	/**
	 * Removes entries whose URL matches; if the removed entry was selected, index 0 is selected
	 * instead, which is the null row when nullable.
	 */
	public void assetDeleted(AssetContext context, AssetInfo assetInfo) {
		if (!types.contains(assetInfo.getType())) {
			return;
		}

		synchronized(combo) {
			DefaultComboBoxModel<AssetInfo> model = (DefaultComboBoxModel<AssetInfo>)combo.getModel();
			for (int i = 0; i < model.getSize(); i++) {
				if (model.getElementAt(i) == null) {
					continue;
				}

				if (assetInfo.getUrl().equals(model.getElementAt(i).getUrl())) {
					int selectedIndex = combo.getSelectedIndex();
					model.removeElementAt(i);

					if (i == selectedIndex && model.getSize() > 0) {
						combo.setSelectedIndex(0);
					}
				}
			}
		}
	}

	/**
	 * One JLabel is reused for every cell; the name of the last value is cached by identity.
	 */
	private class MyBasicComboBoxRenderer extends JLabel implements ListCellRenderer<AssetInfo> {

		private AssetInfo lastValue;
		private String cachedName;

		public MyBasicComboBoxRenderer() {
			super();
			setOpaque(true);
		}

		/**
		 * An empty label would measure zero height, so it is measured with a space and the text
		 * restored, keeping blank rows at normal height.
		 */
		public Dimension getPreferredSize() {
			if (getText() == null || getText().equals("")) {
				setText(" ");
				Dimension size = super.getPreferredSize();
				setText("");
				return size;
			}
			else {
				return super.getPreferredSize();
			}
		}

		/**
		 * One-entry cache; value must be non-null, which the caller checks. The automatic entry is
		 * told apart by its URL.
		 */
		private String getName(AssetInfo value) {
			if (lastValue != value) {
				cachedName = AUTOMATIC_URL.equals(value.getUrl()) ? 
						ModuleAsset.resources.get("asset.ui.AssetSelector.automatic") : AssetUtils.getAssetName(assetContext, value);
				lastValue = value;
			}
			return cachedName;
		}

		public Component getListCellRendererComponent(JList list, AssetInfo value, int index, boolean isSelected, boolean cellHasFocus) {
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			setFont(list.getFont());
			// The null row shows a literal "None", not the resource text given to the prototype
			// placeholder.
			setText((value != null) ? getName(value) : "None");
			if (value == null || value.getDescription() == null) {
				AssetEditorUtils.setToolTip(this, null);
			}
			else {
				AssetEditorUtils.setToolTip(this, value.getDescription());
			}

			return this;
		}
	}

}
