/*
 * Provides one shared clipboard flavor that marks transfers of XML-serialized action lists, built
 * from this class with a fixed presentable name.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import java.awt.datatransfer.DataFlavor;

public final class GXPPActionDataFlavor extends DataFlavor {

	/**
	 * Set once in the static block and used by both the transferable and the transfer handler to
	 * recognize action data.
	 */
	public static final GXPPActionDataFlavor DATA_FLAVOR;

	static {
		GXPPActionDataFlavor theInstance = null;

		try {
			theInstance = new GXPPActionDataFlavor();
		} catch (final ClassNotFoundException e) {
			// Can't be thrown
		}

		DATA_FLAVOR = theInstance;
	}

	public GXPPActionDataFlavor() throws ClassNotFoundException {
		super(GXPPActionDataFlavor.class, "GXPPActionTransferData");
	}

}
