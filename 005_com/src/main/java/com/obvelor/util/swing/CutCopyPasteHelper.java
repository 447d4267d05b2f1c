package com.obvelor.util.swing;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 * The Edit menu's cut, copy and paste: they act on the component that has the keyboard focus
 * (through its transfer handler). "Shift paste" pastes the clipboard as plain text into the focused
 * text field.
 */
public final class CutCopyPasteHelper {

	private static final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

	private static Action cutAction;
	private static Action copyAction;
	private static Action pasteAction;
	private static Action shiftPasteAction;

	private CutCopyPasteHelper() {
	}

	private static JComponent focused() {
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		return c instanceof JComponent ? (JComponent) c : null;
	}

	private static Clipboard clipboard() {
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	private static Action make(String key, int keyCode, int modifiers, final int transfer) {
		Action a = new AbstractAction(ModuleLegacy.resources.get(key)) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				JComponent c = focused();
				if (c == null || c.getTransferHandler() == null) {
					return;
				}
				TransferHandler th = c.getTransferHandler();
				if (transfer == TransferHandler.NONE) {
					th.importData(c, clipboard().getContents(null));
				} else {
					th.exportToClipboard(c, clipboard(), transfer);
				}
			}
		};
		a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(keyCode, modifiers));
		return a;
	}

	/** Cut (the focused component's selection to the clipboard). */
	public static synchronized Action getCutAction() {
		if (cutAction == null) {
			cutAction = make("menu.edit.cut", KeyEvent.VK_X, MENU_MASK, TransferHandler.MOVE);
		}
		return cutAction;
	}

	/** Copy (the focused component's selection to the clipboard). */
	public static synchronized Action getCopyAction() {
		if (copyAction == null) {
			copyAction = make("menu.edit.copy", KeyEvent.VK_C, MENU_MASK, TransferHandler.COPY);
		}
		return copyAction;
	}

	/** Paste (the clipboard into the focused component). */
	public static synchronized Action getPasteAction() {
		if (pasteAction == null) {
			pasteAction = make("menu.edit.paste", KeyEvent.VK_V, MENU_MASK, TransferHandler.NONE);
		}
		return pasteAction;
	}

	/** Paste the clipboard's text, as plain text, into the focused text component. */
	public static synchronized Action getShiftPasteAction() {
		if (shiftPasteAction == null) {
			shiftPasteAction = new AbstractAction(ModuleLegacy.resources.get("menu.edit.shiftpaste")) {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					JComponent c = focused();
					if (!(c instanceof JTextComponent) || !((JTextComponent) c).isEditable()) {
						return;
					}
					try {
						Object text = clipboard().getData(DataFlavor.stringFlavor);
						if (text != null) {
							((JTextComponent) c).replaceSelection(text.toString());
						}
					} catch (Exception ex) {
						Toolkit.getDefaultToolkit().beep();
					}
				}
			};
			shiftPasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, MENU_MASK | InputEvent.SHIFT_DOWN_MASK));
		}
		return shiftPasteAction;
	}
}
