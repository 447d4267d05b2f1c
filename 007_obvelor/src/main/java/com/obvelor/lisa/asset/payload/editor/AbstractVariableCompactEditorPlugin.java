package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.test.LisaException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Edits the value of a {@link SpecPayload} in one of several ways (e.g. chosen from a list,
 * entered directly, or as a property reference). A combo box chooses the way; each way has its own
 * payload and editor, made by the subclass. Saving puts the payload of the chosen way into the
 * parameter.
 *
 * @param <T> the type of the live value.
 */
public abstract class AbstractVariableCompactEditorPlugin<T> extends AbstractEditorPluginState {

	private final List<Spec> specs;

	private final SpecPayload<T> specPayload;

	private final Spec initialSpec;

	private Payload<? extends T> payload;

	private Spec spec;

	private PayloadEditorPlugin editor;

	private String createError;

	private JPanel panel;

	private JComboBox<Spec> combo;

	private final PayloadEditorPluginState.Listener forward = new PayloadEditorPluginState.Listener() {
		public void valueChanged(Object source, Object value) {
			fireChange();
		}
	};

	/**
	 * @param specs the ways of editing.
	 * @param specPayload the parameter edited.
	 * @param payload the current value, edited in the initial way.
	 * @param initialSpec the way the current value is edited in.
	 */
	protected AbstractVariableCompactEditorPlugin(AssetContext assetContext, List<Spec> specs, SpecPayload<T> specPayload,
			Payload<? extends T> payload, Spec initialSpec) {
		super(assetContext);
		this.specs = specs;
		this.specPayload = specPayload;
		this.payload = payload;
		this.initialSpec = initialSpec;
		this.spec = initialSpec;
	}

	/**
	 * @return a new payload for the way of editing.
	 */
	protected abstract Payload<? extends T> createPayload(AssetContext context, Spec spec) throws LisaException;

	/**
	 * @return the editor of the payload in the way of editing.
	 */
	protected abstract PayloadEditorPlugin createEditorPlugin(AssetContext context, Payload<? extends T> payload, Spec spec);

	/**
	 * Puts the edited value into the payload.
	 *
	 * @return the payload to save (the given one, or one made from it).
	 */
	protected abstract Payload<? extends T> updatePayload(AssetContext context, Payload<? extends T> payload,
			PayloadEditorPlugin editor, Spec spec);

	/**
	 * Saves the payload in the parameter.
	 */
	protected abstract void savePayload(AssetContext context, SpecPayload<T> specPayload, Payload<? extends T> payload);

	private PayloadEditorPlugin getEditor() {
		if (editor == null) {
			if (payload == null) {
				try {
					payload = createPayload(assetContext, spec);
				} catch (LisaException e) {
					payload = null;
					createError = e.getMessage() != null ? e.getMessage() : e.toString();
				}
			}
			editor = payload == null ? null : createEditorPlugin(assetContext, payload, spec);
			if (editor instanceof PayloadEditorPluginState) {
				((PayloadEditorPluginState) editor).addListener(forward);
			}
		}
		return editor;
	}

	protected JComponent getComponent() {
		if (panel == null) {
			panel = new JPanel(new BorderLayout(5, 0));
			panel.setOpaque(false);
			if (specs.size() > 1) {
				combo = new JComboBox<Spec>(specs.toArray(new Spec[specs.size()]));
				combo.setSelectedItem(spec);
				combo.setRenderer(new DefaultListCellRenderer() {
					public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
							boolean cellHasFocus) {
						Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
						if (value instanceof Spec) {
							setText(((Spec) value).getName());
							setToolTipText(((Spec) value).getDescription());
						}
						return c;
					}
				});
				combo.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Spec selected = (Spec) combo.getSelectedItem();
						if (selected != null && selected != spec) {
							switchTo(selected);
						}
					}
				});
				panel.add(combo, BorderLayout.WEST);
			}
			PayloadEditorPlugin current = getEditor();
			if (current != null) {
				panel.add(current.getComponent(false), BorderLayout.CENTER);
			}
		}
		return panel;
	}

	/**
	 * Edits in another way, with a new payload; a payload that cannot be made keeps the old way.
	 */
	private void switchTo(Spec newSpec) {
		Payload<? extends T> newPayload;
		try {
			newPayload = createPayload(assetContext, newSpec);
		} catch (LisaException e) {
			JOptionPane.showMessageDialog(panel, e.getMessage(), newSpec.getName(), JOptionPane.ERROR_MESSAGE);
			combo.setSelectedItem(spec);
			return;
		}
		if (editor != null) {
			panel.remove(editor.getComponent(false));
		}
		spec = newSpec;
		payload = newPayload;
		editor = null;
		PayloadEditorPlugin current = getEditor();
		if (current != null) {
			panel.add(current.getComponent(false), BorderLayout.CENTER);
		}
		panel.revalidate();
		panel.repaint();
		fireChange();
	}

	protected void registerFireChange() {
	}

	public Object getValue() {
		PayloadEditorPlugin current = getEditor();
		return current instanceof PayloadEditorPluginState ? ((PayloadEditorPluginState) current).getValue() : payload;
	}

	public boolean hasChanged() {
		if (isReadOnly()) {
			return false;
		}
		if (spec != initialSpec) {
			return true;
		}
		PayloadEditorPlugin current = getEditor();
		return current != null && current.hasChanged();
	}

	public void updatePayload() {
		PayloadEditorPlugin current = getEditor();
		if (current == null || isReadOnly()) {
			return;
		}
		Payload<? extends T> updated = updatePayload(assetContext, payload, current, spec);
		savePayload(assetContext, specPayload, updated);
	}

	public String isEditorValid() {
		PayloadEditorPlugin current = getEditor();
		return current == null ? createError : current.isEditorValid();
	}

	public void assetContextChanged(AssetContext newContext) {
		super.assetContextChanged(newContext);
		if (editor != null) {
			editor.assetContextChanged(newContext);
		}
	}
}
