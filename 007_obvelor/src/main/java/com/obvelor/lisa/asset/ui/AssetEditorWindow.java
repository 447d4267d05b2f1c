package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.test.LisaException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * Edits a copy of an asset in a modal window; on OK the copy is saved in the context's asset
 * database and becomes the saved value.
 */
public class AssetEditorWindow {

	private Object savedValue;

	/**
	 * Shows the editor and returns when it is closed.
	 *
	 * @param owner the window the editor belongs to.
	 * @param location where the editor is placed, or null.
	 */
	public void show(Window owner, final AssetContext context, Asset<?> asset, Point location) {
		savedValue = null;
		final Asset<?> copy = asset.deepClone();
		final PayloadEditorPlugin plugin = copy instanceof SpecParameterContainer
				? new SpecPayloadEditorPluginImpl(context, (SpecParameterContainer) copy, false) : null;
		final JDialog dialog = new JDialog(owner, AssetUtils.getAssetName(context, asset));
		dialog.setModal(true);
		dialog.getContentPane().setLayout(new BorderLayout());
		if (plugin != null) {
			dialog.getContentPane().add(new JScrollPane(plugin.getComponent(false)), BorderLayout.CENTER);
		} else {
			dialog.getContentPane().add(new AssetDisplay<Object>(context, asset), BorderLayout.CENTER);
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		ok.setEnabled(plugin != null);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String message = plugin.isEditorValid();
				if (message != null) {
					JOptionPane.showMessageDialog(dialog, message, dialog.getTitle(), JOptionPane.ERROR_MESSAGE);
					return;
				}
				plugin.updatePayload();
				try {
					savedValue = context.getAssetDatabase().saveAsset(context, copy);
				} catch (LisaException ex) {
					JOptionPane.showMessageDialog(dialog, ex.getMessage(), dialog.getTitle(), JOptionPane.ERROR_MESSAGE);
					return;
				}
				dialog.dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		buttons.add(ok);
		buttons.add(cancel);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		if (location != null) {
			dialog.setLocation(location);
		} else {
			dialog.setLocationRelativeTo(owner);
		}
		dialog.setVisible(true);
	}

	/**
	 * @return the asset saved by the last {@link #show}, or null when nothing was saved.
	 */
	public Object getSavedValue() {
		return savedValue;
	}
}
