/*
 * Lets the action editor copy its selected rules to the clipboard and paste rules back from it.
 * Export serializes the selection through a transferable; import reads the XML string, rebuilds
 * the list with Streamer and hands it to the editor.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.vse.stateful.model.Streamer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

final class GXPPActionTransferHandler extends TransferHandler {

	/**
	 * True when any offered flavor equals the shared action flavor.
	 */
	private static boolean isTasty(DataFlavor[] theFlavors) {
		for (final DataFlavor f : theFlavors) {
			if (f.equals(GXPPActionDataFlavor.DATA_FLAVOR)) {
				return true;
			}
		}

		return false;
	}

	private GXPPDPHEditor _editor;

	GXPPActionTransferHandler(GXPPDPHEditor theEditor) {
		_editor = theEditor;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final boolean importData(JComponent theComponent, Transferable theTransferable) {
		try {
			// A transferable that does not offer this flavor makes the call throw, which the catch
			// below turns into false.
			final String theXML = (String) theTransferable.getTransferData(GXPPActionDataFlavor.DATA_FLAVOR);

			if (theXML == null) {
				return false;
			}

			final List<GXPPAction> theActions = (List<GXPPAction>) Streamer.fromXML(theXML);

			if (theActions == null) {
				return false;
			}

			_editor.pasteActions(theActions);

			return true;
		} catch (final Throwable t) {
			t.printStackTrace();
			return false;
		}
	}

	@Override
	public void exportToClipboard(JComponent theComponent, Clipboard theClipboard, int theAction) {
		// The action argument is not consulted, so nothing is removed from the editor; an empty
		// selection leaves the clipboard as it was.
		final List<GXPPAction> theActions = _editor.getSelectedActions();

		if (theActions.size() > 0) {
			final GXPPActionTransferable theTransferable = new GXPPActionTransferable(theActions);
			theClipboard.setContents(theTransferable, null);
		}
	}

	/**
	 * Asks the system clipboard whether it currently offers action data; an unavailable clipboard
	 * counts as not interesting.
	 */
	boolean clipboardIsInteresting(JComponent theComponent) {
		try {
			return isTasty(theComponent.getToolkit().getSystemClipboard().getAvailableDataFlavors());
		} catch (final IllegalArgumentException | IllegalStateException e) {
			return false;
		}
	}
}
