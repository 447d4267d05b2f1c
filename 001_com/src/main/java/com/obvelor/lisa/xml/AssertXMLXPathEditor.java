package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.BaseAssertionEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLObjectSerialization;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.BorderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssertXMLXPathEditor extends BaseAssertionEditor implements XPathBuilderListener {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 CA, Inc. All rights reserved";
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.xml.AssertXMLXPathEditor";
	protected static Log cat = LogFactory.getLog(CLASS);

    private AssertControllerBase controller;
    private XPathBuilderPanel builder;
	
    /* (non-Javadoc)
	 * @see com.obvelor.lisa.editor.ModuleEditor#display()
	 */
	public void display() {
		// The controller is cached here because isEditorValid, save and the listener callbacks all
		// read this field, so display must run before any of them.
		controller = (AssertControllerBase)getController();
		
    	TestNodeInfo ni = controller.getTestNode();
    	
    	/** Most assertion filters assert on the current node response, if a filter has been
    	 *  added to this one then it's likely to be a transform of the original XML, so
    	 *  need the getValueToAssertPropKey (lisa.property containing XML from last filter) */
		String propKey = controller.getValueToAssertPropKey();
     	String text;
     	/** String = property name so get the value from 'the map' else it's the node name
     	 * of the node for which we want to get the result value */
     	if (null != propKey) {
     		// A non-empty key reads the value a previous filter stored in that property; an empty
     		// key falls back to the node response, the same as a null key.
     		if ( !StrUtil.isEmpty(propKey)) {
     			text = StrUtil.safeString(controller.getTestNode().getTestCaseInfo().getTestExec().getStateValue(propKey));
     		} else {
     			text = StrUtil.safeString(controller.getTestNode().getTestCaseInfo().getTestExec().getNodeResponse(ni.getName()));
     		}
     	} else {
     		text = StrUtil.safeString(ni.getTestCaseInfo().getTestExec().getNodeResponse(ni.getName()));
        }
     	
     	/** there is no response (yet) do nothing */
     	if (StrUtil.isEmpty(text)) {
     		// With no response yet the node's return value is cleared and the builder is given an
     		// empty document.
     		ni.setRet("");
     		text = "";
     	} else { // Need to add an xml declaration if the XML doc doesn't have one
             // The builder receives XML with a declaration, which matches what FilterXMLXPath
             // evaluates at run time.
             text = CXMLTools.addXMLDeclarationIfMissing(text);
         }

    	// The panel and layout are built only once; later calls to display just refill the
    	// existing builder.
    	if (builder==null) {
    		builder = new XPathBuilderPanel();
    		builder.addXPathBuilderListener(this);
    		setLayout(new BorderLayout());
    		this.add(getBaseInfoEditor(controller), BorderLayout.NORTH);
    		this.add(builder, BorderLayout.CENTER);
    		this.setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
    	}

    	String xpath = StrUtil.safeString(controller.getCustomParameters().getParameterValue(FilterXMLXPath.XPATH_Q_TAG));
        builder.setXMLTextAndXPath(text,xpath,ni.getTestCaseInfo().getTestExec());
        
		String xml = controller.getCustomParameters().getParameterValue(FilterXMLXPath.NAMESPACE_MAPPING_TAG);
		// The namespace map is stored as serialized XML in a string parameter, so it has to be
		// deserialized before the builder can use it.
		Map<String, String> namespacePrefixToUriMap = (Map<String, String>) XMLObjectSerialization.xmlToObject(xml);
		builder.setNamespaceMappings(namespacePrefixToUriMap);
        
        // The result panel is hidden because this editor only captures the query and mappings and
        // does not show evaluation results.
        builder.hideResultPanel();
        
    	getBaseInfoEditor(controller).display();
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.editor.ModuleEditor#isEditorValid()
	 */
	public String isEditorValid() {
		String msg = getBaseInfoEditor(controller).isEditorValid();
		if (msg!=null) return msg;
		
		String xpath = builder.getCurrentXPath();

		// Only a null query is rejected; an empty string passes this check.
		if (xpath==null) {
			msg=ModuleLegacy.resources.get("test.xmlxpath.musthavequery", new String[0]); //$NON-NLS-1$
		}

		return msg;
	}
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.editor.ModuleEditor#save()
	 */
	public void save() {
		getBaseInfoEditor(controller).save();
		String xpath = builder.getCurrentXPath();
    	// The parameter is created on the first save and updated in place afterwards, so the list
    	// never holds two entries under the same tag.
    	com.obvelor.util.Parameter p = controller.getCustomParameters().getParameter(FilterXMLXPath.XPATH_Q_TAG);
    	if (p==null) {
    		p = new com.obvelor.util.Parameter(AssertXMLXPath.XPATH_QUERY_DESC, FilterXMLXPath.XPATH_Q_TAG, xpath, String.class);
    		controller.getCustomParameters().addParameter(p);
    	} else {
    		p.setValue(xpath);
    	}

        saveNamespaceMappings(builder.getNamespaceMappings());
	}

    @Override
    public void xpathExecuted(XPathBuilderEvent evt) {
    	// we don't need to do anything here.  We'll save if the user saves.
    }

    @Override
    public void namespaceMappingsChanged(Map<String, String> newSelections) {
        // Mapping changes are written straight to the parameters, without waiting for save.
        saveNamespaceMappings(newSelections);
    }

    private void saveNamespaceMappings(Map<String, String> prefixToNamespaceUriMap) {
        com.obvelor.util.Parameter parameter = controller.getCustomParameters().getParameter(FilterXMLXPath.NAMESPACE_MAPPING_TAG);
        
        // The map is stored as XML text so it fits in a String-typed parameter; FilterXMLXPath
        // reads it back with xmlToObject.
        String xml = XMLObjectSerialization.safeObjectToXML(prefixToNamespaceUriMap);
        if (parameter==null) {
    		parameter = new com.obvelor.util.Parameter(
				FilterXMLXPath.NAMESPACE_MAPPING_DESCRIPTION, 
				FilterXMLXPath.NAMESPACE_MAPPING_TAG, 
				xml, 
				String.class);
    		controller.getCustomParameters().addParameter(parameter);
    	} else {
    		parameter.setValue(xml);
    	}
    }
}
