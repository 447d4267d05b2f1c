/*
 * Holds the settings for generating a CORBA client: the IDL file paths, a target package and a
 * client jar name. An instance can be read from the idlStubInfo child of an XML element and
 * written back with writeXML. fillAllPropertiesReferenced passes these same values to
 * TestExec.getKeysFromString.
 */
package com.obvelor.lisa.dynexec.corba;

import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;

import org.w3c.dom.Element;

@SuppressWarnings("unchecked")
public class IDLStubInfo implements CloneImplemented, Serializable, PropertyUser {
	private static final long serialVersionUID = -1420637094160262953L;
	
	public static final String TAG_IDL_STUB_INFO = "idlStubInfo";
	public static final String TAG_IDL_FILE = "idlFile";
	public static final String TAG_PREFIX_PKG = "package";
	public static final String TAG_CLIENT_JAR_NAME = "jarName";
	
	private String[] idlfiles;
	private String prefixPkg;
	private String clientJar;

	public IDLStubInfo() {

	}

	/**
	 * With no idlStubInfo child, all three fields stay null.
	 */
	public IDLStubInfo(Element node) {
		Element idlInfoNode = XMLUtils.findChildElement(node, TAG_IDL_STUB_INFO);
		if (idlInfoNode != null) {
			setIdlfiles(XMLUtils.findChildrenGetTheirText(idlInfoNode, TAG_IDL_FILE));
			setPrefixPkg(XMLUtils.findChildGetItsText(idlInfoNode, TAG_PREFIX_PKG));
			setClientJar(XMLUtils.findChildGetItsText(idlInfoNode, TAG_CLIENT_JAR_NAME));
		}
	}

	/**
	 * Writes nothing unless all three values are set, so a partly filled object is left out of the
	 * XML. Tags come in this order: jarName, package, then one idlFile per path.
	 */
	public void writeXML(PrintWriter pw) {
		if (idlfiles == null || prefixPkg == null || clientJar == null)
			return;
		XMLUtils.streamOpenTag(pw, TAG_IDL_STUB_INFO);
		XMLUtils.streamTagAndChild(pw, TAG_CLIENT_JAR_NAME, clientJar);
		XMLUtils.streamTagAndChild(pw, TAG_PREFIX_PKG, prefixPkg);
		XMLUtils.streamTagAndChildren(pw, TAG_IDL_FILE, idlfiles);
		XMLUtils.streamCloseTag(pw, TAG_IDL_STUB_INFO);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares the idlfiles array with the
		// original.
		return (IDLStubInfo) super.clone();
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Example: jar "c.jar", package "p" and files a.idl and b.idl give the class name followed
		// by "[c.jar,  p,  a.idl,  b.idl]"; null jar or package values print as "null".
		sb.append(getClass().getName()).append("[").append(clientJar).append(",  ").append(prefixPkg).append(",  ");
		if (idlfiles != null) {
			for (int i = 0; i < idlfiles.length; i++) {
				String idlfile = idlfiles[i];
				sb.append(idlfile);
				if (i+1 < idlfiles.length)
					sb.append(",  ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Passes each IDL path, then the package and the jar name, to TestExec.getKeysFromString with
	 * c.
	 */
	public void fillAllPropertiesReferenced(Collection c) {
		if (idlfiles != null) {
			for (int i = 0; i < idlfiles.length; i++) {
				String idlfile = idlfiles[i];
				TestExec.getKeysFromString(c, idlfile);
			}
		}
		TestExec.getKeysFromString(c, prefixPkg);
		TestExec.getKeysFromString(c, clientJar);

	}

	/**
	 * Intentionally empty, so l is never changed.
	 */
	public void fillAllPropertiesSet(Collection l) {
	}

	public String[] getIdlfiles() {
		return idlfiles;
	}

	/**
	 * Stores the given array itself, not a copy.
	 */
	public void setIdlfiles(String[] idlfiles) {
		this.idlfiles = idlfiles;
	}

	public String getPrefixPkg() {
		return prefixPkg;
	}

	public void setPrefixPkg(String prefixPkg) {
		this.prefixPkg = prefixPkg;
	}

	public String getClientJar() {
		return clientJar;
	}

	public void setClientJar(String clientJar) {
		this.clientJar = clientJar;
	}

	
	
}
