/*
 * Holds the WS-I check settings for a step: whether to check the WSDL and the messages, which
 * assertion results to show, and the on-fail node value. The XML constructor reads the same four
 * child tags that writeXML writes, so the two round-trip. The report and HTML results are
 * transient and kept only at runtime.
 */
package com.obvelor.lisa.ws.nx;

import com.obvelor.lisa.dynexec.axis.WSGlobalInfo.WSIAssertionResultType;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.wsi.WSIValidator;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;

import org.w3c.dom.Element;

public class WSIInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = -7339402905335536132L;

	private boolean checkWSDL = false;
	private boolean checkMessage = false;
	private WSIAssertionResultType wsiType = WSIAssertionResultType.ONLY_FAILED;
	private String onWSIFailNode = "continue";

	private static final String TAG_WSI_INFO = "wsiInfo";

	// runtime transient values
	private transient String htmlResults;
	private transient String htmlFile;
	private transient WSIValidator.WSIResults report;

	public WSIInfo() {
	}

	/**
	 * Reads the wsiInfo child of parent, and with no such child all defaults stay. Each missing
	 * tag falls back to the field's current value. An unknown wsi-display-type name makes valueOf
	 * throw IllegalArgumentException.
	 */
	public WSIInfo(Element parent) {
		Element node = XMLUtils.findChildElement(parent, TAG_WSI_INFO);
		if (node != null) {
			setCheckWSDL(StrUtil.safeBooleanValue(
					XMLUtils.findChildGetItsText(node, "wsi-check-wsdl"),
					checkWSDL));
			setCheckMessage(StrUtil
					.safeBooleanValue(XMLUtils.findChildGetItsText(node,
							"wsi-check-msg"), checkMessage));
			setWsiType(WSIAssertionResultType.valueOf(XMLUtils
					.findChildGetItsText(node, "wsi-display-type",
							wsiType.name())));
			setOnWSIFailNode(XMLUtils.findChildGetItsText(node, "wsi-on-fail",
					onWSIFailNode));
		}

	}

	/**
	 * Writes only the four persistent settings; the transient report and HTML fields are not
	 * saved.
	 */
	public void writeXML(PrintWriter pw) {

		XMLUtils.streamOpenTag(pw, TAG_WSI_INFO);
		XMLUtils.streamTagAndChild(pw, "wsi-check-wsdl",
				String.valueOf(checkWSDL));
		XMLUtils.streamTagAndChild(pw, "wsi-check-msg",
				String.valueOf(checkMessage));
		XMLUtils.streamTagAndChild(pw, "wsi-display-type", wsiType.name());
		XMLUtils.streamTagAndChild(pw, "wsi-on-fail", onWSIFailNode);
		XMLUtils.streamCloseTag(pw, TAG_WSI_INFO);
	}

	/**
	 * Object.clone copies fields shallowly, so a clone shares the same report object and strings
	 * with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isCheckWSDL() {
		return checkWSDL;
	}

	public boolean isCheckMessage() {
		return checkMessage;
	}

	public WSIAssertionResultType getWsiType() {
		return wsiType;
	}

	public String getOnWSIFailNode() {
		return onWSIFailNode;
	}

	public void setCheckWSDL(boolean checkWSDL) {
		this.checkWSDL = checkWSDL;
	}

	public void setCheckMessage(boolean checkMessage) {
		this.checkMessage = checkMessage;
	}

	public void setWsiType(WSIAssertionResultType wsiType) {
		this.wsiType = wsiType;
	}

	public void setOnWSIFailNode(String onWSIFailNode) {
		this.onWSIFailNode = onWSIFailNode;
	}

	public String getHtmlResults() {
		return htmlResults;
	}

	public void setHtmlResults(String htmlResults) {
		this.htmlResults = htmlResults;
	}

	public String getHtmlFile() {
		return htmlFile;
	}

	public void setHtmlFile(String htmlFile) {
		this.htmlFile = htmlFile;
	}

	public WSIValidator.WSIResults getReport() {
		return report;
	}

	public void setReport(WSIValidator.WSIResults report) {
		this.report = report;
	}

	/**
	 * Only onWSIFailNode is handed to TestExec.getKeysFromString, which adds to c; the other
	 * settings are not strings.
	 */
	@SuppressWarnings("unchecked")
	public void fillAllPropertiesReferenced(Collection c) {
		TestExec.getKeysFromString(c, onWSIFailNode);
	}

}
