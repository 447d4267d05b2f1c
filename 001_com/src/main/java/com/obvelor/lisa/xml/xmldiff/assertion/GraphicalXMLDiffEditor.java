/*
 * Swing editor for a graphical XML diff assertion. It loads the control XML, test XML, assert type
 * and diff options from the controller's custom parameters into a diff viewer and two radio
 * buttons, and writes them back on save. Components are built lazily on the first display, so
 * display must run before save or isEditorValid. That first build also writes default control and
 * test XML into the parameters when they are absent.
 */
package com.obvelor.lisa.xml.xmldiff.assertion;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.AssertBaseInfoEditor;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.ws.WSDLNode;
import com.obvelor.lisa.ws.WSDLNodeController;
import com.obvelor.lisa.ws.wsi.AssertWSDLWSIEditor;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.ui.DiffViewerPanel;
import com.obvelor.util.StrUtil;
import com.jgoodies.forms.factories.Borders;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

/**
 * Editor for the graphical xml diff assertion
 */
public class GraphicalXMLDiffEditor extends CustomEditor {
    @NonNls
	public static final String CLASS = "com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffEditor";

    /**
     * Keeps initComponents to a single build, because display can be called many times on the same
     * editor.
     */
    private boolean		  initialized;
	/**
	 * Typed view of getController(). The assertion's own sub-editor is given this same controller
	 * rather than a separate one.
	 */
	private GraphicalXMLDiffController	   controller;
	private AssertBaseInfoEditor		   assertBaseInfoEditor;
	private DiffViewerPanel				   diffViewerPanel;


	private JPanel			 assertSetupPanel		   = new JPanel(new BorderLayout());
	private JRadioButton	 assertSameRadioButton	 = new JRadioButton(ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffEditor.str.0"));
	private JRadioButton	 assertDifferentRadioButton  = new JRadioButton(ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffEditor.str.1"));
	private ButtonGroup	   assertTypeButtonGroup	   = new ButtonGroup();

	private void initComponents() {
	    if (initialized) {
		return;
	    }
	    setLayout(new BorderLayout(0, 0));

	    //setup sub controller, keeping simple - don't delegate to sub-editors via controller; rather let
		//our controller be the controller
		this.controller = (GraphicalXMLDiffController) getController();

		// The base info editor shares this editor's controller, so its save writes into the same
		// parameter set.
		this.assertBaseInfoEditor = new AssertBaseInfoEditor(this.controller);
		this.assertBaseInfoEditor.setBorder(new CompoundBorder(new TitledBorder(ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffEditor.str.2")), Borders.DLU2_BORDER));

		this.diffViewerPanel = new DiffViewerPanel();
	    this.diffViewerPanel.setAllowNonXMLTextDiff(false);
	    this.diffViewerPanel.setLeftTitle(ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffEditor.str.3"));
	    this.diffViewerPanel.setRightTitle(ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffEditor.str.4"));

	    //initialize control xml to the text of design time response, if necessary
	    if (null == GraphicalXMLDiffAssertion.getControlXML(this.controller.getCustomParameters())) {
	        TestNodeInfo testNode = this.controller.getTestNode();
		Object designTimeResponse = testNode.getRet();
		// With no design-time response, the control XML stays null, and display then shows an
		// empty left side or WSDL content.
		if (null != designTimeResponse) {
		    GraphicalXMLDiffAssertion.setControlXML(designTimeResponse.toString(), this.controller.getCustomParameters());
		}
	    }

	    //initialize test xml to the conventional {{LASTRESPONSE}}, if necessary
	    if (null == GraphicalXMLDiffAssertion.getTestXML(this.controller.getCustomParameters())) {
	        // The test side defaults to the literal last-response token rather than to concrete
	        // XML.
	        GraphicalXMLDiffAssertion.setTestXML("{{LASTRESPONSE}}", this.controller.getCustomParameters());
	    }



	    // The ButtonGroup lets only one of the two assert-type buttons be selected at a time.
	    this.assertTypeButtonGroup.add(this.assertSameRadioButton);
	    this.assertTypeButtonGroup.add(this.assertDifferentRadioButton);
	    JPanel assertTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	    assertTypePanel.add(new JLabel(ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffEditor.str.5")));
	    assertTypePanel.add(this.assertSameRadioButton);
	    assertTypePanel.add(this.assertDifferentRadioButton);
	    this.assertSetupPanel.setBorder(new CompoundBorder(new TitledBorder(ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffEditor.str.6")), Borders.DLU2_BORDER));
	    assertSetupPanel.add(assertTypePanel, BorderLayout.CENTER);


	    JPanel topPanel = new JPanel(new BorderLayout());
	    topPanel.add(this.assertBaseInfoEditor, BorderLayout.NORTH);
	    topPanel.add(assertSetupPanel, BorderLayout.SOUTH);
	    add(topPanel, BorderLayout.NORTH);
	    add(this.diffViewerPanel, BorderLayout.CENTER);


	    this.initialized = true;
	}

	/**
	 * Displays the editor content
	 */
	@Override
	public void display() {
		// Fetched before initComponents, which casts and uses the controller on its first call.
		this.controller = (GraphicalXMLDiffController) getController();
		initComponents();
		TestNodeInfo testNodeInfo = this.controller.getTestNode();
		// Test execution and configuration are handed to the panel before its display call, so the
		// panel has them when it renders.
		this.diffViewerPanel.setTestExec(testNodeInfo.getTestCaseInfo().getTestExec());
		this.diffViewerPanel.setConfiguration(TestCaseEditor.getCurrentConfiguration());
		this.diffViewerPanel.display();
		XMLDiffOptions xmlDiffOptions = GraphicalXMLDiffAssertion.getXMLDiffOptions(this.controller.getCustomParameters());
		this.diffViewerPanel.setXMLDiffOptions(xmlDiffOptions);
		String propertyName = GraphicalXMLDiffAssertion.getXMLDiffOptionsProperty(this.controller.getCustomParameters());
		// When the property name is empty, the panel's use-property flag is left untouched rather
		// than reset to false.
		if (!StrUtil.isEmpty(propertyName)) {
		    this.diffViewerPanel.setUseXMLDiffOptionsFromProperty(true);
		    this.diffViewerPanel.setXMLDiffOptionsPropertyName(propertyName);
		}

		// If the stored type is neither SAME nor DIFFERENT, neither button is explicitly selected
		// here.
		GraphicalXMLDiffAssertion.AssertType assertType = GraphicalXMLDiffAssertion.getAssertType(this.controller.getCustomParameters());
		this.assertSameRadioButton.setSelected((assertType == GraphicalXMLDiffAssertion.AssertType.SAME));
		this.assertDifferentRadioButton.setSelected((assertType == GraphicalXMLDiffAssertion.AssertType.DIFFERENT));

		String controlXML = GraphicalXMLDiffAssertion.getControlXML(this.controller.getCustomParameters());
		//if we have no saved control XML and the node is a WSDL node,
		//try to setup controlXML to be the WSDL nodes WSDL code.
		if (StrUtil.isEmpty(controlXML)
			&& this.controller.getTestNode() instanceof WSDLNodeController) {
		    WSDLNode.Results wsdlResults = AssertWSDLWSIEditor.getWSDLResultsFromController(this.controller, null);
		    if(null != wsdlResults) {
			controlXML = wsdlResults.getWsdlContent();
		    }
		}
		// Left pane holds the expected (control) XML and the right pane the test XML; save reads
		// them back in the same order.
		this.diffViewerPanel.setLeftText(controlXML);

		String testXML = GraphicalXMLDiffAssertion.getTestXML(this.controller.getCustomParameters());
		this.diffViewerPanel.setRightText(testXML);

		this.assertBaseInfoEditor.display();
	}

	/**
	 * Returns null if the data is valid, else a string containing the message
	 * as to why it isn't
	 */
	@Override
	public String isEditorValid() {
        // Validity comes only from the base info editor; the diff texts and assert type are not
        // checked.
        return this.assertBaseInfoEditor.isEditorValid();
	}

	@Override
		public void save() {

	    // Sub-editors save first, so the diff panel's options and property settings are committed
	    // before they are read below.
	    this.assertBaseInfoEditor.save();
	    this.diffViewerPanel.save();

	    GraphicalXMLDiffAssertion.setControlXML(this.diffViewerPanel.getLeftText(), this.controller.getCustomParameters());
	    GraphicalXMLDiffAssertion.setTestXML(this.diffViewerPanel.getRightText(), this.controller.getCustomParameters());
	    // Any state other than the first button being selected is stored as DIFFERENT.
	    GraphicalXMLDiffAssertion.setAssertType( (this.assertSameRadioButton.isSelected() ? GraphicalXMLDiffAssertion.AssertType.SAME : GraphicalXMLDiffAssertion.AssertType.DIFFERENT), this.controller.getCustomParameters());

	    GraphicalXMLDiffAssertion.setXMLDiffOptions(this.diffViewerPanel.getXMLDiffOptions(), this.controller.getCustomParameters());
	    // Storing null when the property is not in use clears any earlier property name, so it
	    // cannot override the saved options on a later display.
	    if (this.diffViewerPanel.isUseXMLDiffOptionsFromProperty()) {
		GraphicalXMLDiffAssertion.setXMLDiffOptionsProperty(this.diffViewerPanel.getXMLDiffOptionsPropertyName(), this.controller.getCustomParameters());
	    } else {
		GraphicalXMLDiffAssertion.setXMLDiffOptionsProperty(null, this.controller.getCustomParameters());
	    }

	}

}
