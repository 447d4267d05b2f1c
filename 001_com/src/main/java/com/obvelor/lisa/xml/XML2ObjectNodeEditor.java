/*
 * Swing editor for an XML2ObjectNode step: it loads the node into its widgets, writes them back,
 * and can run the step on the spot. protectedInitalize builds the widgets once, and display calls
 * it first, so display must run before save or isEditorValid touch any component. After loading,
 * setEnabledUI keeps the radio buttons, the text-only box and the class picker consistent. The
 * test button saves, executes the node against the test case's TestExec and shows the last
 * response in the result panel. The class button lets the user pick a class whose getTypeDesc
 * returns a TypeDesc.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.cpdlg.PackageBrowser;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.apache.axis.description.TypeDesc;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for the step that converts XML to objects
 */

public class XML2ObjectNodeEditor extends CustomEditor {
	
	@NonNls
    public static final String CLASS = "com.obvelor.lisa.xml.XML2ObjectNodeEditor";
    private static final Log log = LogFactory.getLog(CLASS);	
    /**
     * Guards protectedInitalize so widgets, listeners and layout are created only on the first
     * display.
     */
    private boolean initialized = false;
    private TestNodeInfo ni;
	private PrefillCombo loadFromProp; 
	private PrefillCombo className; 

	
	private JRadioButton objTypeDom;
	private JRadioButton objTypeMsg;
	private JRadioButton objTypeMsgArr;
	private JRadioButton objTypeWSObj;

	private JCheckBox justText;

    protected NodeListDropdown onError = new NodeListDropdown(false, true);

    private JButton test;
    
    private ButtonGroup bg = new ButtonGroup();
    private JButton selectClass;

    private ViewResultMasterPanel masterPanel;
    
	/**
	 * Builds every widget, wires the listeners and lays out the panel; later calls do nothing
	 * because of the initialized flag.
	 */
	@SuppressWarnings("unchecked")
    private void protectedInitalize() {
        if (!initialized) {
        	ni = getController().getTestNode();

    		setLayout(new ExpressionLayout());
    		setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));

    		// The property combo is seeded with the current state property names; display
    		// refreshes this list each time it runs.
    		loadFromProp = new PrefillCombo(
    				"xml2obj.loadProp",
    				null,
    				getTestCaseInfo().getTestExec().getStateProps(),
    				LisaPrefs.getLisaPrefsObj(),
    				true,
    				null);
    		loadFromProp.setShowPropertyIndicators(true);
    		loadFromProp.setWidth(30);

    		className = new PrefillCombo(
    				"xml2obj.className",
    				null,
    				LisaPrefs.getLisaPrefsObj(),
    				true,
    				null);
    		
    		objTypeDom = new JRadioButton(ModuleXML.resources.get("autogen.xml.XML2ObjectNodeEditor.str.2"));
    		objTypeMsg = new JRadioButton(ModuleXML.resources.get("autogen.xml.XML2ObjectNodeEditor.str.3"));
    		objTypeMsgArr = new JRadioButton(ModuleXML.resources.get("autogen.xml.XML2ObjectNodeEditor.str.4"));
    		objTypeWSObj = new JRadioButton(ModuleXML.resources.get("autogen.xml.XML2ObjectNodeEditor.str.5"));
    		
    		justText = new JCheckBox(ModuleXML.resources.get("autogen.xml.XML2ObjectNodeEditor.str.6"));
    		
    		// One listener is shared by the text-only box and all four radio buttons, so every
    		// click re-applies the enable rules.
    		ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					setEnabledUI();
				}    			
    		};
    		justText.addActionListener(listener);
            objTypeMsgArr.addActionListener(listener);
            objTypeMsg.addActionListener(listener);
            objTypeDom.addActionListener(listener);
            objTypeWSObj.addActionListener(listener);

            // Grouping makes the four object types mutually exclusive, and save relies on at most
            // one being selected.
            bg.add(objTypeDom);
            bg.add(objTypeMsg);
            bg.add(objTypeMsgArr);
            bg.add(objTypeWSObj);
            
    		test = new JButton(ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffEditor.str.4"));
    		test.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	// Saving first makes the node run with what is currently on screen rather than
                	// its last saved values.
                	save();             	
                	masterPanel.clearOldResult();
                	try {
                    	TestExec testExec = getTestCaseInfo().getTestExec();
                    	getXML2ObjectNode().execute(testExec);
                    	// The step's output is read back from the TestExec's last response and
                    	// stored as this node's return value, so the result panel can show it.
                    	Object o =testExec.getLastResponse();
                    	getTestNodeInfo().setRet(o);
                    	masterPanel.setNodeInfo(ni.getTestCaseInfo(), ni);
                    } catch ( Exception e1) {
                    	// Any failure, including one thrown by the step itself, is caught, shown
                    	// in an error dialog and logged.
                    	LisaGuiPanel.errorMsg(XML2ObjectNodeEditor.this, ModuleXML.resources.get("autogen.xml.XML2ObjectNodeEditor.str.7"), e1.getMessage(), e1);
                    	log.error("Unexpected Error converting XML to Object",e1);
                    }
                }
            });
    		
    		selectClass = new JButton(ModuleXML.resources.get("autogen.xml.XML2ObjectNodeEditor.str.8"));
    		selectClass.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
		            PackageBrowser pb =  PackageBrowser.getDefaultInstance();
		            // The browser is limited to classes under com.obvelor.lisa.wsgen.
		            ClasspathFilter filter =new ClasspathFilter(null,"class","com.obvelor.lisa.wsgen",null,false,pb);		
		            ClasspathDlg cpdlg = ClasspathDlg.makeClasspathDlg(XML2ObjectNodeEditor.this , filter);
		            String classNameStr = cpdlg.getClassFromUser();
		            if ( classNameStr != null ) {
		            	Class axisClass;
						try {
							// State references in the chosen name are expanded before loading, and
							// the class is loaded without initialization through the environment's
							// class loader.
							axisClass = Class.forName(getTestCaseInfo().getTestExec().parseInState(classNameStr), false, Environment.getClassLoader());
							// getTypeDesc is looked up with no parameters and invoked with the
							// class object as target, which works for a static method; a missing
							// class or method ends in the catch below.
							Method getTypeDesc = axisClass.getMethod("getTypeDesc", new Class[] {});
			                Object results = getTypeDesc.invoke(axisClass, new Object[] {});
			                // Only a TypeDesc result copies the unexpanded name into the field;
			                // any other result leaves the field as it was, with no message.
			                if ( results instanceof TypeDesc ) {
			                	className.setText(classNameStr);
			                } 
						} catch (Exception e1) {
	                    	LisaGuiPanel.errorMsg(XML2ObjectNodeEditor.this, ModuleXML.resources.get("autogen.xml.XML2ObjectNodeEditor.str.7"), ModuleXML.resources.get("autogen.xml.XML2ObjectNodeEditor.str.10", e1.getMessage()), e1);
	                    	
						}
		            }					
					
				}    			
    		});
    		
    		
    		masterPanel = new ViewResultMasterPanel(false,true);
    		 
	    	// Each constraint names its component so later ones can refer to it; the two labels
	    	// share one width through max(w, onErrorL.w) and w = propL.w, which keeps both combos
	    	// aligned.
	    	this.add(new JLabel(ModuleXML.resources.get("autogen.xml.XML2ObjectNodeEditor.str.11"), 4),
	    	"name = 'propL'; w = max(w, onErrorL.w); h = max(h, prop.h)");
	    	this.add(loadFromProp.getComponent(),
	    	"name = 'prop'; x = propL.rx + 4; h = propL.h; place: rx = parent.rx");
	    	this.add(justText,
	    	"name = 'justText'; x = propL.w / 2; y = propL.by + 4");
	    	this.add(objTypeMsgArr,
	    	"name = 'msgArray'; x = justText.x; y = justText.by + 4");
	    	this.add(objTypeMsg,
	    	"name = 'msg'; x = msgArray.x; y = msgArray.by + 4");
	    	this.add(objTypeDom,
	    	"name = 'dom'; x = msg.x; y = msg.by + 4");
	    	this.add(objTypeWSObj,
	    	"name = 'ws'; x = dom.x; y = dom.by + 4");
	    	this.add(className.getComponent(),
	    	"name = 'classname'; x = ws.x + 24; y = ws.by + 4; h = max(h, select.h); place: rx = select.x - 4");
	    	this.add(selectClass,
	    	"name = 'select'; y = ws.by + 4; h = classname.h; size: x = classname.rx + 4; place: x = parent.rx - w");
	    	this.add(new JLabel(ModuleXML.resources.get("autogen.xml.XML2ObjectNodeEditor.str.12"), 4),
	    	"name = 'onErrorL'; y = classname.by + 4; w = propL.w; h = max(h, onError.h)");
	    	this.add(onError,
	    	"name = 'onError'; x = onErrorL.rx + 4; y = onErrorL.y; h = onError.h");
	    	this.add(test,
	    	"name = 'test'; y = onErrorL.by + 8; place: x = (parent.w - w) / 2");
	    	this.add(masterPanel,
	    	"name = 'mp'; y = test.by + 8; place: rx = parent.rx; by = parent.by");


	    	masterPanel.setNodeInfo(ni.getTestCaseInfo(),ni);
	    	
	    	initialized = true;
        }    	
    }
    
	/**
	 * Applies the enable rules: text-only mode disables the DOM and web-service options, and the
	 * class field and button are usable only when web-service is selected without text-only.
	 * Example: ticking text-only while web-service is chosen disables the class controls and moves
	 * the selection to message array.
	 */
	private void setEnabledUI() {
		boolean canChangeWS = !justText.isSelected() && objTypeWSObj.isSelected();
		objTypeWSObj.setEnabled(!justText.isSelected()); 
		className.setEnabled(canChangeWS);
		selectClass.setEnabled(canChangeWS);
		objTypeDom.setEnabled(!justText.isSelected());

		if ( justText.isSelected() && (objTypeDom.isSelected() || objTypeWSObj.isSelected())) {
			objTypeMsgArr.setSelected(true);	
		}
	}
	
	/**
	 * Returns null when the settings are usable, otherwise a message; the only check is that the
	 * web-service option has a class name.
	 */
	public String isEditorValid() {
		if ( objTypeWSObj.isSelected() && StrUtil.isEmpty(className.getText()) ) {
			return ModuleXML.resources.get("autogen.xml.XML2ObjectNodeEditor.str.13");
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public void display() {
		protectedInitalize();
		// Refreshed on every display so that properties set since the editor was built appear in
		// the list.
		loadFromProp.setStaticList(getTestCaseInfo().getTestExec().getStateProps());
		XML2ObjectNode node = getXML2ObjectNode();
		loadFromProp.setText(node.getLoadFromProperty());
		className.setText(node.getClassName());

		// Only the button matching the stored type is selected; a type matching none of the four
		// leaves all unselected, which save then stores as message array.
		objTypeDom.setSelected(node.getObjectType() == XML2ObjectNode.ObjectType.DOM_ELEMENT);
		objTypeMsg.setSelected(node.getObjectType() == XML2ObjectNode.ObjectType.MESSAGE_ELEMENT);
		objTypeMsgArr.setSelected(node.getObjectType() == XML2ObjectNode.ObjectType.MESSAGE_ELEMENT_ARRAY);
		objTypeWSObj.setSelected(node.getObjectType() == XML2ObjectNode.ObjectType.WS_AXIS_OBJECT);
		
		justText.setSelected(node.isJustText());
        onError.setList(ni.getTestCaseInfo().getNodes());
		
		XML2ObjectNode n = getXML2ObjectNode();
        if (n.getOnError() != null) {
            onError.setCurrElement(n.getOnError());
        } else {
            // A node without an on-error target shows fail in the dropdown.
            onError.setCurrElement("fail");
        }

        if (isVisible()) {
            SwingMisc.repaintContainer(this);
        }
		
        // Run last so the enable rules apply to the values just loaded.
        setEnabledUI();
	}
	
	/**
	 * Copies every widget back into the node; the object type is checked in the order DOM,
	 * message, web service, and falls back to message array when none of those three is selected.
	 */
	public void save() {
		XML2ObjectNode node = getXML2ObjectNode();
		node.setLoadFromProperty(loadFromProp.getText());
		node.setClassName(className.getText());
		node.setObjectType(objTypeDom.isSelected() ? XML2ObjectNode.ObjectType.DOM_ELEMENT :
			objTypeMsg.isSelected()? XML2ObjectNode.ObjectType.MESSAGE_ELEMENT : 
			objTypeWSObj.isSelected() ? XML2ObjectNode.ObjectType.WS_AXIS_OBJECT :
				XML2ObjectNode.ObjectType.MESSAGE_ELEMENT_ARRAY);
		
		node.setJustText(justText.isSelected());
		loadFromProp.saveCurrentEntry();
        node.setOnError(onError.getCurrentNodeName());
	}	
    
    /**
     * The controller's test node is cast to XML2ObjectNodeController, so this editor works only
     * when its controller holds that node type.
     */
    private TestNodeInfo getTestNodeInfo() {
        return (XML2ObjectNodeController) getController().getTestNode();
    }
    
    private XML2ObjectNode getXML2ObjectNode() {
        return ((XML2ObjectNodeController)getTestNodeInfo()).getStep();
    }

    private TestCaseInfo getTestCaseInfo() {
        return getTestNodeInfo().getTestCaseInfo();
    }
}
