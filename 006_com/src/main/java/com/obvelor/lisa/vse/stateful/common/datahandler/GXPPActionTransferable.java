/*
 * Carries a list of actions on the clipboard as one XML string, offered under the single action
 * flavor.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.vse.stateful.model.Streamer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

final class GXPPActionTransferable implements Transferable {

	private static final DataFlavor[] DATA_FLAVORS = new DataFlavor[] { GXPPActionDataFlavor.DATA_FLAVOR };

	private String _xml;

	public GXPPActionTransferable(List<GXPPAction> theActions) {
		// Serializes at construction, so later changes to the actions do not alter what is pasted.
		_xml = Streamer.toXML(theActions);
	}

	public Object getTransferData(DataFlavor theFlavor) throws UnsupportedFlavorException, IOException {
		if (GXPPActionDataFlavor.DATA_FLAVOR.equals(theFlavor)) {
			return _xml;
		} else {
			// Any other flavor is refused, as the Transferable contract requires.
			throw new UnsupportedFlavorException(theFlavor);
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		return DATA_FLAVORS;
	}

	public boolean isDataFlavorSupported(DataFlavor theFlavor) {
		return GXPPActionDataFlavor.DATA_FLAVOR.equals(theFlavor);
	}
}
