package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.test.LisaException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Edits one payload in one of several editors (e.g. a tree or the text), chosen in a combo box.
 * On a switch the edits made so far are saved into the payload, so the next editor starts from
 * them. The last choice is remembered (for the session) under the preference key.
 *
 * @param <P> the payload class.
 */
public abstract class AbstractVariableNoncompactEditorPlugin<P> extends AbstractNoncompactEditorPlugin {

	private static final Map<String, String> CHOSEN = new ConcurrentHashMap<String, String>();

	private final String preferenceKey;

	private final List<Spec> specs;

	private final P instance;

	private Spec spec;

	private PayloadEditorPlugin editor;

	private JPanel panel;

	private JComboBox<Spec> combo;

	private boolean switched;

	/**
	 * @param preferenceKey the key the choice is remembered under.
	 * @param specs the editors offered.
	 * @param defaultSpec the editor used when none was chosen before.
	 * @param instance the payload edited.
	 * @param viewOnly whether the payload is only shown.
	 */
	protected AbstractVariableNoncompactEditorPlugin(AssetContext assetContext, String preferenceKey, List<Spec> specs,
			Spec defaultSpec, P instance, boolean viewOnly) {
		super(assetContext, viewOnly);
		this.preferenceKey = preferenceKey;
		this.specs = specs;
		this.instance = instance;
		this.spec = defaultSpec;
		String chosen = preferenceKey == null ? null : CHOSEN.get(preferenceKey);
		if (chosen != null) {
			for (Spec s : specs) {
				if (chosen.equals(s.getName())) {
					this.spec = s;
				}
			}
		}
	}

	/**
	 * @return the editor of the payload for the choice.
	 * @throws LisaException when the payload cannot be edited so.
	 */
	protected abstract PayloadEditorPlugin createEditorPlugin(AssetContext context, P instance, Spec spec) throws LisaException;

	/**
	 * Makes the editor of the current choice; when it cannot be made, the first other choice that
	 * can.
	 */
	private PayloadEditorPlugin getEditor() {
		if (editor == null) {
			try {
				editor = createEditorPlugin(assetContext, instance, spec);
			} catch (LisaException e) {
				for (Spec s : specs) {
					if (s == spec) {
						continue;
					}
					try {
						editor = createEditorPlugin(assetContext, instance, s);
						spec = s;
						break;
					} catch (LisaException e2) {
						// try the next choice
					}
				}
			}
		}
		return editor;
	}

	public JComponent getComponent() {
		if (panel == null) {
			panel = new JPanel(new BorderLayout(0, 5));
			panel.setOpaque(false);
			PayloadEditorPlugin current = getEditor();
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
				JPanel top = new JPanel(new BorderLayout());
				top.setOpaque(false);
				top.add(combo, BorderLayout.WEST);
				panel.add(top, BorderLayout.NORTH);
			}
			if (current != null) {
				panel.add(current.getComponent(false), BorderLayout.CENTER);
			}
		}
		return panel;
	}

	/**
	 * Saves the edits, then shows the payload in the chosen editor; when it cannot be shown so, the
	 * old editor stays.
	 */
	private void switchTo(Spec newSpec) {
		PayloadEditorPlugin newEditor;
		if (editor != null && !isReadOnly()) {
			String message = editor.isEditorValid();
			if (message != null) {
				JOptionPane.showMessageDialog(panel, message, newSpec.getName(), JOptionPane.ERROR_MESSAGE);
				combo.setSelectedItem(spec);
				return;
			}
			if (editor.hasChanged()) {
				editor.updatePayload();
				switched = true;
			}
		}
		try {
			newEditor = createEditorPlugin(assetContext, instance, newSpec);
		} catch (LisaException e) {
			JOptionPane.showMessageDialog(panel, e.getMessage(), newSpec.getName(), JOptionPane.ERROR_MESSAGE);
			combo.setSelectedItem(spec);
			return;
		}
		if (editor != null) {
			panel.remove(editor.getComponent(false));
		}
		editor = newEditor;
		spec = newSpec;
		if (preferenceKey != null) {
			CHOSEN.put(preferenceKey, newSpec.getName());
		}
		panel.add(editor.getComponent(false), BorderLayout.CENTER);
		panel.revalidate();
		panel.repaint();
	}

	protected void clearComponent() {
		panel = null;
		combo = null;
		editor = null;
	}

	protected boolean doHasChanged() {
		return !isReadOnly() && (switched || (editor != null && editor.hasChanged()));
	}

	protected void doUpdatePayload() {
		if (!isReadOnly() && editor != null) {
			editor.updatePayload();
		}
	}

	protected String doIsEditorValid() {
		return editor == null || isReadOnly() ? null : editor.isEditorValid();
	}
}
