package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.asset.payload.PayloadClassEntryFilter;
import com.obvelor.lisa.test.LisaException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Edits a payload of one of the payload classes registered for some types: a combo box chooses
 * the class, below it is the payload's own editor. Choosing another class carries the value over
 * where the classes allow it. The payload changes only on {@link #save()}.
 */
public class PayloadEditor extends JPanel {

	private static final Log logger = LogFactory.getLog(PayloadEditor.class);

	private final AssetContext assetContext;

	private final JComboBox<PayloadClassEntry> classCombo;

	private Payload<?> payload;

	private Payload<?> originalPayload;

	private PayloadEditorPlugin plugin;

	private JComponent pluginComponent;

	private boolean switching;

	/**
	 * Edits in the root asset context.
	 */
	public PayloadEditor(PayloadClassEntryFilter filter, String[] types) {
		this(DefaultAssetContextFactory.getInstance().getRootAssetContext(), filter, types);
	}

	/**
	 * @param filter chooses the payload classes offered, or null for all.
	 * @param types the types whose payload classes are offered.
	 */
	public PayloadEditor(AssetContext assetContext, PayloadClassEntryFilter filter, String[] types) {
		super(new BorderLayout(0, 4));
		this.assetContext = assetContext;
		List<PayloadClassEntry> entries = new ArrayList<PayloadClassEntry>();
		for (String type : types) {
			for (PayloadClassEntry entry : assetContext.getPayloadClassRegistry().getRegisteredEntriesForType(type)) {
				if ((filter == null || filter.accept(entry)) && !entries.contains(entry)) {
					entries.add(entry);
				}
			}
		}
		classCombo = new JComboBox<PayloadClassEntry>(entries.toArray(new PayloadClassEntry[entries.size()]));
		classCombo.setSelectedItem(null);
		classCombo.setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof PayloadClassEntry) {
					setText(((PayloadClassEntry) value).getName());
				}
				return c;
			}
		});
		classCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!switching) {
					classChosen((PayloadClassEntry) classCombo.getSelectedItem());
				}
			}
		});
		add(classCombo, BorderLayout.NORTH);
	}

	public AssetContext getAssetContext() {
		return assetContext;
	}

	/**
	 * Makes a payload of the chosen class, holding the current value where possible.
	 */
	private void classChosen(PayloadClassEntry entry) {
		if (entry == null || (payload != null && entry.getClassName().equals(payload.getClass().getName()))) {
			return;
		}
		Payload<?> newPayload;
		try {
			newPayload = entry.newInstance();
		} catch (LisaException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), entry.getName(), JOptionPane.ERROR_MESSAGE);
			selectEntryOf(payload);
			return;
		}
		if (payload != null) {
			if (plugin != null && plugin.hasChanged() && payload != originalPayload) {
				plugin.updatePayload();
			}
			try {
				Object value = payload.createInstance(assetContext, null);
				if (value != null) {
					newPayload.readFromObject(assetContext, value);
				}
			} catch (LisaException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Value not carried over: " + e.getMessage(), e);
				}
			}
		}
		showPayload(newPayload);
	}

	private void selectEntryOf(Payload<?> current) {
		switching = true;
		try {
			classCombo.setSelectedItem(null);
			if (current != null) {
				for (int i = 0; i < classCombo.getItemCount(); i++) {
					if (classCombo.getItemAt(i).getClassName().equals(current.getClass().getName())) {
						classCombo.setSelectedIndex(i);
						break;
					}
				}
			}
		} finally {
			switching = false;
		}
	}

	private void showPayload(Payload<?> newPayload) {
		if (pluginComponent != null) {
			remove(pluginComponent);
			pluginComponent = null;
		}
		payload = newPayload;
		plugin = newPayload == null ? null : newPayload.getEditorPlugin(assetContext);
		if (plugin != null) {
			pluginComponent = plugin.getComponent(false);
			add(pluginComponent, BorderLayout.CENTER);
		}
		selectEntryOf(newPayload);
		revalidate();
		repaint();
	}

	/**
	 * Edits the payload (null for none).
	 */
	public void setPayload(Payload<?> payload) {
		this.originalPayload = payload;
		showPayload(payload);
	}

	/**
	 * @return the payload edited; after {@link #save()} it holds the edits.
	 */
	public Payload<?> getPayload() {
		return payload;
	}

	/**
	 * Edits a payload made from the object (null for none).
	 */
	public void setContent(Object content) {
		setPayload(content == null ? null : assetContext.getPayloadClassRegistry().readPayloadFromObject(assetContext, content));
	}

	/**
	 * @return the live value of the payload, or null.
	 */
	public Object getContent() {
		if (payload == null) {
			return null;
		}
		try {
			return payload.createInstance(assetContext, null);
		} catch (LisaException e) {
			logger.error("Cannot make the value of the payload: " + e.getMessage(), e);
			return null;
		}
	}

	public boolean hasChanged() {
		return payload != originalPayload || (plugin != null && plugin.hasChanged());
	}

	/**
	 * @return null when the edits are valid, else the message.
	 */
	public String isEditorValid() {
		return plugin == null ? null : plugin.isEditorValid();
	}

	/**
	 * Puts the edits into the payload.
	 */
	public void save() {
		if (plugin != null && plugin.hasChanged()) {
			plugin.updatePayload();
		}
		originalPayload = payload;
	}
}
