package com.obvelor.lisa.net;

import com.obvelor.lisa.xml.dataset.XMLDataSetModel;

import java.rmi.RemoteException;

/**
 * Client-side representation of xml datasets
 */
public class XMLDataSetClient extends DataSetClient {

	/**
	 * Returns whatever the remote "getDirectoryPath" call yields, cast to String; a
	 * RemoteException from the call passes straight to the caller.
	 */
	public String getDirectoryPath() throws RemoteException {

		return (String) invokeMethod("getDirectoryPath");
	}

	/**
	 * Get this object as an XMLDataSetModel
	 */
	public XMLDataSetModel getXMLDataSetModel() throws RemoteException {

		return (XMLDataSetModel) invokeMethod("getXMLDataSetModel");
	}

}
