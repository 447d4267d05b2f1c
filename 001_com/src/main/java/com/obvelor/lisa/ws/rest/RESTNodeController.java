/*
 * Keeps a REST step's settings as keyed attributes on this node-info object and serves them to the
 * editor, property scanning, XML writing and step-connection wiring. A new step gets defaults from
 * initNewOne, while migrate copies values from an existing RESTNode. Either way the attributes end
 * up holding the URL, HTTP method, on-error target, request content, parsed URL parts, header
 * fields and the URL-encoding flag. The later methods read those same keys: writeSubXML hands them
 * to RESTNodeBase, subFillPropsReferenced scans them for property references, and the on-error
 * attribute is kept in step when steps are renamed or connections are retargeted.
 */
package com.obvelor.lisa.ws.rest;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxContent;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RESTNodeController extends TestNodeInfo implements StepNameChangeListener {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.ws.rest.RESTNodeController";

	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.URLTransController");
	/**
	 * Display name looked up from the module resources and returned by getEditorName.
	 */
	public static final String NAME = ModuleWS.resources.get("autogen.ws.rest.RESTNodeController.str.0");

	@NonNls
	public static final String URLKEY = "REST_NODE.URL";
	@NonNls
	public static final String HTTPMETHODKEY = "REST_NODE.HTTPMETHOD";
	public static final String ONERRORKEY = "REST_NODE.ONERROR";
	public static final String REQUEST_CONTENT_KEY = "REST_NODE.REQUEST_CONTENT";
	@NonNls
	public static final String PARTSKEY = "REST_NODE._PARTS";
	@NonNls
	public static final String HEADERFIELDSKEY = "REST_NODE.HEADERFIELDS";
	@NonNls
	public static final String ENCODE_TEST_PROPERTIES_IN_URL = "REST_NODE"+"."+
			"ENCODE_TEST_PROPERTIES_IN_URL";
	@NonNls
	public static final String EVENT_DYNAMIC_PARAM = "newdynamicparamparsed";
	/**
	 * Return value given to the step only when it has none yet, in both migrate and initNewOne.
	 */
	private static final String DEFAULT_RESULTS = "";

	/**
	 * Refers to this same instance, so reads through this field and through the inherited
	 * getAttribute and putAttribute reach the same attributes.
	 */
	private TestNodeInfo testNodeInfo = this;

	public RESTNodeController() {
		version = 3;
	}
	
	/**
	 * Matches only when the node's type string equals RESTNode's class name exactly; the type is
	 * run through StrUtil.safeString first so a null type does not throw.
	 */
	static public boolean isWebNode(TestNodeInfo n) {
		String typ = StrUtil.safeString(n.getType());
		return (typ.equals(RESTNode.class.getName()));
	}
	
	public Icon getSmallIcon() {
		return ModuleWS.resources.getIcon("autogen.ws.rest.RESTNodeController.str.6");
	}

	public Icon getLargeIcon() {
		return ModuleWS.resources.getIcon("autogen.ws.rest.RESTNodeController.str.7");
	}

	@Override
	public void migrate(Object object) {
		// Throws ClassCastException if the object is not a RESTNode.
		RESTNode RESTNode = (com.obvelor.lisa.ws.rest.RESTNode) object;

		// A null URL or on-error value is stored as an empty string, so the String casts in later
		// methods find a value.
		testNodeInfo.putAttribute(URLKEY, RESTNode.getURL() == null ? "" : RESTNode.getURL());
		testNodeInfo.putAttribute(ONERRORKEY, RESTNode.getOnError() == null ? "" : RESTNode.getOnError());
		testNodeInfo.putAttribute(REQUEST_CONTENT_KEY, RESTNode.getRequestContent());
		// The URL must be stored above before this call, so the parsed parts are built from the
		// migrated URL; they are then refreshed and stored under PARTSKEY.
		RESTURLParams p = RESTURLParams.getURLTransParams(testNodeInfo);
		p.refresh(testNodeInfo);
		testNodeInfo.putAttribute(PARTSKEY, p);
		testNodeInfo.putAttribute(HEADERFIELDSKEY, RESTNode.getHeaderFields());
		String ret = testNodeInfo.getRet();
		if (ret == null) {
			testNodeInfo.setRet(DEFAULT_RESULTS);
		}
		// The method enum is stored by its string form, which matches the String casts in
		// writeSubXML and generateName.
		testNodeInfo.putAttribute(HTTPMETHODKEY, RESTNode.getHttpMethod().toString());
		// Boxed as a Boolean because writeSubXML casts this attribute to Boolean.
		testNodeInfo.putAttribute(ENCODE_TEST_PROPERTIES_IN_URL, 
				Boolean.valueOf(RESTNode.isEncodeTestPropertiesInURL()));
	}

	@Override
	public void initNewOne() {
		// this is called when new nodes are added rather than read
		if (null == testNodeInfo.getAttribute(URLKEY)) {
			if (cat.isDebugEnabled()) {
				cat.debug("This RESTNode step didn't have a URL key....");
			}
			testNodeInfo.putAttribute(URLKEY, "http://localhost");
		}

		if (null == testNodeInfo.getAttribute(PARTSKEY)) {
			// Placed after the URL default so the parts are derived from a URL that is present.
			testNodeInfo.putAttribute(PARTSKEY, RESTURLParams.getURLTransParams(testNodeInfo));
		}
		if (null == testNodeInfo.getAttribute(HEADERFIELDSKEY)) {
			testNodeInfo.putAttribute(HEADERFIELDSKEY, new ParameterList());
		}

		if (null == testNodeInfo.getAttribute(ONERRORKEY)) {
			// New steps abort on error unless another target step is chosen.
			testNodeInfo.putAttribute(ONERRORKEY, "abort");
		}
		String ret = testNodeInfo.getRet();
		if (null == ret) {
			testNodeInfo.setRet(DEFAULT_RESULTS);
		}
		if (null == testNodeInfo.getAttribute(HTTPMETHODKEY)) {
			testNodeInfo.putAttribute(HTTPMETHODKEY, RESTNodeBase.HttpMethod.GET.toString());
		}
		if (null == testNodeInfo.getAttribute(REQUEST_CONTENT_KEY)) {
			testNodeInfo.putAttribute(REQUEST_CONTENT_KEY, new NxContent());
		}
		if (null == testNodeInfo.getAttribute(ENCODE_TEST_PROPERTIES_IN_URL)) {
			// Test properties in the URL are encoded by default.
			testNodeInfo.putAttribute(ENCODE_TEST_PROPERTIES_IN_URL, Boolean.valueOf(true));
		}
	}

	public void subFillPropsReferenced(Collection propsC) {
		String url = (String) testNodeInfo.getAttribute(URLKEY);
		PropertyUserUtils.fillGettersFromString(propsC, url);

		NxContent requestContent = (NxContent) testNodeInfo.getAttribute(REQUEST_CONTENT_KEY);
		if (requestContent != null) {
			PropertyUserUtils.fillGettersFromString(propsC, requestContent.getData());
			PropertyUserUtils.fillGettersFromString(propsC, requestContent.getContentType());
		}

		// Header fields are scanned with the brace-brace property form rather than the string
		// getter scan used for the URL and content.
		PropertyUserUtils.addAllPropsWithBraceBrace(propsC, (ParameterList) testNodeInfo
				.getAttribute(HEADERFIELDSKEY));
	}

	/**
	 * Nothing is recorded, so this step reports no properties it sets.
	 */
	public void subFillPropsSet(Collection c) {
	}

	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.editor.nodes.urltrans");
	}

	public String getEditorName() {
		return RESTNodeController.NAME;
	}

	@Override
	public CustomEditor makeEditor() {
		return new RESTNodeEditor();
	}

	public Collection getFavoriteFilters() {
		return FilterController.htmlFavorites;
	}

	public Collection<FullTypeExplain> getFavoriteCheckResults() {
		// A fresh list is built on each call, so callers can change it without touching the shared
		// favorite collections.
		List<FullTypeExplain> list = new ArrayList<>();
		list.addAll(AssertControllerBase.htmlFavorites);
		list.addAll(AssertControllerBase.otherFavorites);
		return list;
	}

	public void writeSubXML(PrintWriter ps) {
		String url = (String) testNodeInfo.getAttribute(URLKEY);
		NxContent requestContent = (NxContent) testNodeInfo.getAttribute(REQUEST_CONTENT_KEY);
		ParameterList headerFields = (ParameterList) testNodeInfo.getAttribute(HEADERFIELDSKEY);
		String ourHTTPMethod = (String) testNodeInfo.getAttribute(HTTPMETHODKEY);
		String onerror = (String) testNodeInfo.getAttribute(ONERRORKEY);
		// Unboxed to a primitive before the values are passed to RESTNodeBase.
		boolean encodeTestPropertiesInURL = 
			(Boolean) testNodeInfo.getAttribute(ENCODE_TEST_PROPERTIES_IN_URL);
		
		RESTNodeBase.writeSubXML(ps, url, requestContent, headerFields, ourHTTPMethod, onerror, 
				encodeTestPropertiesInURL);
	}

	public void stepNameChanged(String oldName, String newName) {
		// If the on-error target names the renamed step, it follows the new name; for example,
		// renaming "Step1" to "Step2" changes an on-error value of "Step1" to "Step2".
		String n = StrUtil.safeString(getAttribute(ONERRORKEY));
		if (n.equals(oldName)) {
			putAttribute(ONERRORKEY, newName);
		}
	}

	public void gatherOtherConnections(Collection<StepConnection> v) {
		if (this.testNodeInfo == null) {
			return;
		}
		String onException = (String) this.testNodeInfo.getAttribute(ONERRORKEY);
		// The on-error target and this step's name are handed to StepConnection.onError along with
		// the collection being gathered.
		StepConnection.onError(getName(), onException, this, v);
	}

	public void secondaryStepReferenceChanged(StepConnection sc, String newTargetStep) {
		// Connections that start from other steps are ignored.
		if (!sc.getSourceStep().equals(getName())) {
			return;
		}

		// Only the default on-error connection rewrites the attribute, which keeps it the single
		// source for the error target.
		if ((sc.getType() == StepConnectionType.ON_ERROR)
				&& StepConnection.DEFAULT_ON_ERROR_NAME.equals(sc.toString())) {
			putAttribute(ONERRORKEY, newTargetStep);
		}
	}

	//	 generate name based on protocol + http method
	@Override
	public String generateName() {
		// With protocol "http" and method "GET" the text "http GET" is passed to the test exec's
		// parseInState; if the parts are missing or either value is empty, the inherited name is
		// used.
		RESTURLParams params = (RESTURLParams)testNodeInfo.getAttribute(PARTSKEY);
		if (params != null) {
			String proto = params.getProto();
			String method = (String)testNodeInfo.getAttribute(HTTPMETHODKEY);
			if (StrUtil.isNotEmpty(proto) && StrUtil.isNotEmpty(method)) {
				String pre = proto + " " + method;
				return testNodeInfo.getTestCaseInfo().getTestExec().parseInState(pre);
			}
		}
		return super.generateName();
	}
}
