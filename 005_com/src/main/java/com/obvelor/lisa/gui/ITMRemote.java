package com.obvelor.lisa.gui;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The workstation ({@link TestManager}) as seen from another process: it can be asked to open
 * documents in its editors.
 */
public interface ITMRemote extends Remote {

	/**
	 * Brings the workstation window to the front and opens the files, each in the editor of its type.
	 */
	void openSomething(String[] files) throws RemoteException;
}
