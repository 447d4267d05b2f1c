package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A modal dialog editing a value as a payload.
 */
public final class PayloadEditorDialog {

	private PayloadEditorDialog() {
	}

	/**
	 * Edits the value in a modal dialog.
	 *
	 * @param value the value edited (e.g. a byte array).
	 * @return the edited value, or null when the dialog was cancelled.
	 */
	public static Object showDialog(Object value) {
		AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
		String type = value == null ? Object.class.getName() : value.getClass().getName();
		final PayloadEditor editor = new PayloadEditor(context, null, new String[] { type });
		editor.setContent(value);

		Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		final JDialog dialog = new JDialog(owner);
		dialog.setModal(true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(editor, BorderLayout.CENTER);
		final Object[] result = new Object[1];
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String message = editor.isEditorValid();
				if (message != null) {
					JOptionPane.showMessageDialog(dialog, message, "", JOptionPane.ERROR_MESSAGE);
					return;
				}
				editor.save();
				result[0] = editor.getContent();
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
		dialog.setSize(new Dimension(Math.max(dialog.getWidth(), 500), Math.max(dialog.getHeight(), 350)));
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return result[0];
	}
}
