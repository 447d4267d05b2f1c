/*
 * Builds plain-HTTP URLs for the QC REST endpoints. Each public method passes a fixed path, with
 * the domain and project spliced in unescaped, to produceURL, which prefixes the host and port
 * supplied by the subclass hooks.
 */
package com.obvelor.lisa.remote.transactions.extensions.qc;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class is responsible for building the URL's that will be used to issue the REST commands to QC
 * 
 *
 */
public abstract class AbstractQCUrlFactory {
	
	public URL produceAuthenticationURL() {
				return produceURL(getQCHost(), getQCPort(), "/qcbin/authentication-point/authenticate");
	}
	
	public URL produceFieldsURL(String qcDomain, String qcProject) {
		return produceURL(getQCHost(), getQCPort(), "/qcbin/rest/domains/" + qcDomain + "/projects/" + qcProject + "/customization/entities/defect/fields?required=true");
	}

	public URL produceListsURL(String qcDomain, String qcProject) {
		return produceURL(getQCHost(), getQCPort(), "/qcbin/rest/domains/" + qcDomain + "/projects/" + qcProject + "/customization/lists");
	}

	public URL produceUsersURL(String qcDomain, String qcProject) {
		return produceURL(getQCHost(), getQCPort(), "/qcbin/rest/domains/" + qcDomain + "/projects/" + qcProject + "/customization/users");
	}
	
	public URL produceDefectsURL(String qcDomain, String qcProject) {
		return produceURL(getQCHost(), getQCPort(), "/qcbin/rest/domains/" + qcDomain + "/projects/" + qcProject + "/defects");
	}

	
	private URL produceURL(final String qcHost, final int qcPort, final String urlPart) {
		try {
			return new URL("http://" + qcHost + ":" + qcPort + urlPart);
		} catch (MalformedURLException m) {
			// A MalformedURLException gives null instead of an exception, so callers must check
			// for null before opening a connection.
			return null;
		}	
	}

	/**
	 * Called on every produce call, so a changed host or port is used by the next URL built.
	 */
	protected abstract String getQCHost();
	protected abstract int getQCPort();

}
