/*
 * Gathers the EJB call data recorded in a transaction frame (name, method, class, request,
 * response) and the JNDI connection settings held in the frame's XML state into one holder. The
 * frame constructor reads the frame first; the session constructor then lets a build session
 * override the connection settings. toStateXML writes the same nine element names that parseState
 * reads, so the state can be written out and parsed back. getDocumentation turns the name and the
 * request into the text shown for a generated step.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class is responcible for parsing the data maintained
 * in TransactionFrame and storing it in an easier to use object.
 */
public class EjbInfo {


	private String jndiFactory;
	private String jndiUrl;
	private String principal;
	private String credentials;
	private String jndiPkgPrefixes;
	private String jndiName;

	private String methodName;
	private String response;
	private String request;
	private String name;
	private String className;

	/**
	 * parseState passes false as the fallback, so a state without an isEjb3 element is treated as
	 * a bean reached through a home interface.
	 */
	private boolean ejb3;			//EJB 3 uses stateless sessions and create() doesn't exist

	private String remoteHomeIfc;
	private String remoteIfc;

	/**
	 * The JNDI fields, jndiName, ejb3 and the remote interface names are set only by parseState or
	 * by setters; everything else is copied straight from the frame.
	 */
	public EjbInfo(TransactionFrame frame) {
		name = TransactionFrameUtils.makeJavaName(frame);
		methodName = frame.getMethod();
		className = frame.getClassName();
		request = frame.getRequest();
		response = frame.getResponse();

		// just to be safe
		if (request == null) request = "";

		// A null or blank state skips parsing entirely, leaving every connection field and
		// jndiName null and ejb3 false.
		if(frame.getState() != null && frame.getState().trim().length() > 0) {
			parseState(frame.getState());
		}
	}

	/**
	 * Runs the frame constructor first, so recorded state is in place before any session value can
	 * overwrite it.
	 */
	public EjbInfo(EjbBaselineBuildSession session, TransactionFrame frame) {
		this(frame);
		if(session != null){
			String jndiFactory_new = session.getEjbInfo().getJndiFactory();
			String jndiUrl_new = session.getEjbInfo().getJndiUrl();
			String jndiPkgPrefixes_new = session.getEjbInfo().getJndiPkgPrefixes();
			String principal_new = session.getEjbInfo().getPrincipal();
			String credentials_new = session.getEjbInfo().getCredentials();

			// Only non-empty session values replace recorded ones, so a session with a blank URL
			// keeps the URL from the frame state. The JNDI name, ejb3 and the interface names
			// always come from the frame.
			if(!StrUtil.isEmpty(jndiFactory_new))
				this.setJndiFactory(jndiFactory_new);
			if(!StrUtil.isEmpty(jndiUrl_new))
				this.setJndiUrl(jndiUrl_new);
			if(!StrUtil.isEmpty(jndiPkgPrefixes_new))
				this.setJndiPkgPrefixes(jndiPkgPrefixes_new);
			if(!StrUtil.isEmpty(principal_new))
				this.setPrincipal(principal_new);
			if(!StrUtil.isEmpty(credentials_new))
				this.setCredentials(credentials_new);

		}
	}

	// ------------------------------------------------------------------------
	// PRIVATE METHODS
	// ------------------------------------------------------------------------

	private void parseState(String state) {

		// Every text value goes through safeString before it is stored. A parse error is printed
		// and swallowed, so no field is set and the fields keep their earlier values.
		try {
			Document doc = XMLUtils.openXMLDocFromStrBuffer(state, false);
			Element root = doc.getDocumentElement();
			setJndiFactory(StrUtil.safeString(XMLUtils.findChildGetItsText(root, "java.naming.factory.initial")));
			setJndiUrl(StrUtil.safeString(XMLUtils.findChildGetItsText(root, "java.naming.provider.url")));
			setJndiPkgPrefixes(StrUtil.safeString(XMLUtils.findChildGetItsText(root, "java.naming.factory.url.pkgs")));
			setPrincipal(StrUtil.safeString(XMLUtils.findChildGetItsText(root, "java.naming.security.principal")));
			setCredentials(StrUtil.safeString(XMLUtils.findChildGetItsText(root, "java.naming.security.credentials")));
			setJndiName(StrUtil.safeString(XMLUtils.findChildGetItsText(root, "jndi.name")));
			setEjb3(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(root, "isEjb3"), false));
			setRemoteHomeIfc(StrUtil.safeString(XMLUtils.findChildGetItsText(root, "ejb.remote.home.ifc")));
			setRemoteIfc(StrUtil.safeString(XMLUtils.findChildGetItsText(root, "ejb.remote.ifc")));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

	}

	// ------------------------------------------------------------------------
	// PUBLIC METHODS
	// ------------------------------------------------------------------------
	public String toStateXML() {
		// Factory, package prefixes, principal and credentials are left out when null or empty.
		// Provider URL, jndi.name and both interface names are always written. For example, with
		// only a URL and a name set, the output holds the URL, jndi.name, the two interface
		// elements and isEjb3, but no factory element.
		StringBuffer sb = new StringBuffer();
		sb.append("<EJB>");
		if(jndiFactory != null && !jndiFactory.isEmpty())
			sb.append("<java.naming.factory.initial>").append(XMLUtils.encodeString(jndiFactory)).append("</java.naming.factory.initial>");
		sb.append("<java.naming.provider.url>").append(XMLUtils.encodeString(jndiUrl)).append("</java.naming.provider.url>");
		if(jndiPkgPrefixes != null && !jndiPkgPrefixes.isEmpty()){
			sb.append("<java.naming.factory.url.pkgs>").append(XMLUtils.encodeString(jndiPkgPrefixes)).append("</java.naming.factory.url.pkgs>");
		}
		if(principal != null && !principal.isEmpty())
			sb.append("<java.naming.security.principal>").append(XMLUtils.encodeString(principal)).append("</java.naming.security.principal>");
		if(credentials != null && !credentials.isEmpty())
			sb.append("<java.naming.security.credentials>").append(XMLUtils.encodeString(credentials)).append("</java.naming.security.credentials>");
		sb.append("<jndi.name>").append(XMLUtils.encodeString(jndiName)).append("</jndi.name>");
		sb.append("<ejb.remote.ifc>").append(XMLUtils.encodeString(remoteIfc)).append("</ejb.remote.ifc>");
		sb.append("<ejb.remote.home.ifc>").append(XMLUtils.encodeString(remoteHomeIfc)).append("</ejb.remote.home.ifc>");
		// The boolean is appended as the literal true or false, the form parseState reads back
		// through safeBooleanValue.
		sb.append("<isEjb3>").append(ejb3).append("</isEjb3>");
		sb.append("</EJB>");
		return sb.toString();
	}

	public String getJndiFactory() {
		return jndiFactory;
	}
	public void setJndiFactory(String jndiFactory) {
		this.jndiFactory = jndiFactory;
	}

	public String getJndiUrl() {
		return jndiUrl;
	}
	public void setJndiUrl(String jndiUrl) {
		this.jndiUrl = jndiUrl;
	}
	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public String getCredentials() {
		return credentials;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}

	public String getJndiPkgPrefixes() {
		return jndiPkgPrefixes;
	}

	public void setJndiPkgPrefixes(String prefixes) {
		this.jndiPkgPrefixes = prefixes;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getRequest() {
		return request;
	}

	public boolean isEjb3() {
		return ejb3;
	}

	public void setEjb3(boolean ejb3) {
		this.ejb3 = ejb3;
	}

	public String getRemoteHomeIfc() {
		return this.remoteHomeIfc;
	}

	public void setRemoteHomeIfc(String remoteHomeIfc) {
		this.remoteHomeIfc = remoteHomeIfc;
	}

	public String getRemoteIfc() {
		return this.remoteIfc;
	}

	public void setRemoteIfc(String remoteIfc) {
		this.remoteIfc = remoteIfc;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public String getDocumentation() {
		// The result is the first resource text (filled with the step name), a blank line, the
		// second resource text, a blank line, and then the raw request. The constructor turns a
		// null request into an empty string, so a frame without a request leaves the text ending
		// after the second blank line.
		final StringBuilder sb = new StringBuilder(10240);
		sb.append(ModulePathfinder.resources.get("pathfinder.server.console.EjbInfo.doc.1", new String[]{this.getName()}));
		sb.append("\n\n");
		sb.append(ModulePathfinder.resources.get("pathfinder.server.console.EjbInfo.doc.2", new String[]{}));
		sb.append("\n\n");
		sb.append(this.getRequest());
		return sb.toString();
	}

	@Override
	public String toString () {
		// Lists the fields in a fixed order, with a comma after every entry including the last,
		// just before the closing bracket.
		StringBuilder sb = new StringBuilder(1024);
		sb.append("[");
		sb.append("jndiFactory="+jndiFactory).append(",");
		sb.append("jndiUrl="+jndiUrl).append(",");
		sb.append("jndiPkgPrefixes="+jndiPkgPrefixes).append(",");
		sb.append("principal="+principal).append(",");
		sb.append("credentials="+credentials).append(",");
		sb.append("jndiName="+jndiName).append(",");
		sb.append("className="+className).append(",");
		sb.append("methodName="+methodName).append(",");
		sb.append("isEjb3="+ejb3).append(",");
		sb.append("request="+request).append(",");
		sb.append("response="+response).append(",");
		sb.append("]");
		return sb.toString();
	}
}
