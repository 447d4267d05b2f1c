/*
 * Lets the user configure a FilterRandListSelector for a chosen XML tag and attribute of a
 * recorded response: an enclosing tag picked from the path to the tag, an optional filter
 * attribute and value, and the property key to store the result under. makeFilter turns the
 * current field values into an initialized filter, makeFilterInfo wraps that in a FilterController
 * tied to the test node, and the Test button runs the filter against the node's stored response to
 * show what value the key would receive. doDialog wraps the panel in an OK/Cancel dialog and
 * returns null on cancel.
 */
package com.obvelor.lisa.web.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.FilterRandListSelector;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.ViewHTMLResults;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  UI for the Gen Random Info Panel
 */
public class GenRandomInfoPanel extends com.obvelor.lisa.gui.GenRandomInfoPanel {
	@NonNls
	public static final String copyrightNotice =
		"Copyright 2013 Example Corp. All rights reserved";
	private static org.slf4j.Logger log=org.slf4j
    	.LoggerFactory.getLogger(GenRandomInfoPanel.class);
	private static final String title=ModuleHTTPWeb.resources.get("autogen.web.editor.GenRandomInfoPanel.str.0"	);
	
	/**
	 * Do the dialog 
	 * @param owner the owner
	 * @param tag the tag
	 * @param attribute the attribute
	 * @param doc the XML document
	 * @param ni the test
	 * @return the panel, or null if canceled
	 */
	public static GenRandomInfoPanel doDialog(Component owner, Element tag, String attribute, Document doc, TestNodeInfo ni) {
		// Follows the same flow as the filter info dialog: OK closes only when isEditorValid
		// returns null, and a canceled dialog yields null.
		final JDialog dlg = ITKODialog.makeDialog(owner);
		dlg.setTitle(ModuleHTTPWeb.resources.get("autogen.web.editor.GenRandomInfoPanel.str.1"	));
		final GenRandomInfoPanel w = new GenRandomInfoPanel(tag,attribute,doc,ni);
		OkCancelPanel okc = new OkCancelPanel();
		JPanel p = new JPanel(new BorderLayout());
		p.add(w, BorderLayout.CENTER);
		p.add(okc, BorderLayout.SOUTH);
		ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
		dlg.setContentPane(p);
		okc.getOk().addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent event) {
				String msg = w.isEditorValid();
				if (msg != null) {
					LisaGuiPanel.errorMsg(dlg, ViewHTMLResults.title, msg);
					return;
				}
				dlg.dispose();
			}
		});
		okc.getCancel().addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent event) {
					dlg.dispose();
				}
			}
		);
		SwingMisc.showDialogBox(dlg);
		if (okc.isCanceled())
			return null;

		return w;
	}
	private Element tag;
	private String attribute;
	private Document doc;
	private TestNodeInfo ni;
	/**
	 * Elements offered in the outer tag combo, in the same order as its entries, so a combo index
	 * is also an index into this array.
	 */
	private Element[] parentPath;
	private JComboBox outerTag;
	private JTextField filterAttribTF;
	private JTextField filterAssertTF;
	private JTextField propKeyTF;
	
	/**
	 * Make the Gen Random Info Panel
	 * @param tag the tag
	 * @param attribute the attribute
	 * @param doc the XML document
	 * @param ni the test
	 */
	public GenRandomInfoPanel(Element tag, String attribute, Document doc, TestNodeInfo ni){
		this.tag=tag;
		this.attribute=attribute;
		this.doc=doc;
		this.ni=ni;
		setup();
	}
	
	/**
	 * Get the outer tag
	 * @return the tag
	 */
	public Element getOuterTag() {
        int i=outerTag.getSelectedIndex();
        // getSelectedIndex returns -1 when nothing is selected; that case yields null instead of
        // indexing the array.
        if (i<0) {
            return null;
        }
        return parentPath[i];
    }
	
	/**
	 * Get the filter attribute
	 * @return the attribute
	 */
	public String getFilterAttribute(){
		return filterAttribTF.getText();
	}
	
	/**
	 * Get the filter assertion
	 * @return the assertion
	 */
	public String getFilterAssert(){
		return filterAssertTF.getText();
	}
	
	/**
	 * Get the property key
	 * @return the key
	 */
	public String getPropKey(){
		return propKeyTF.getText();
	}
	
	private void setup(){
		// The path is computed once from the document element to tag; the combo shows each
		// element's toString text rather than its tag name.
		parentPath=XMLUtils.getPathToParentOf(doc.getDocumentElement(), tag);
		String[] parentPathStrings=new String[parentPath.length];
		for(int i=0; i<parentPath.length; i++){
			parentPathStrings[i]=parentPath[i].toString();
		}

		GridPanel gp=new GridPanel();
		
		gp.add(
			ModuleHTTPWeb.resources.get("autogen.web.editor.GenRandomInfoPanel.str.2"	),
			new JLabel(tag.getNodeName().toUpperCase() + " / "+attribute.toUpperCase()));
		
		outerTag=new JComboBox(parentPathStrings);
		gp.add(
				ModuleHTTPWeb.resources.get("autogen.web.editor.GenRandomInfoPanel.str.3"	),
				outerTag);
		
		
		filterAttribTF = new JTextField(ClientUtils.FW_SMALL);
		filterAttribTF.setToolTipText(
				ModuleHTTPWeb.resources.get("autogen.web.editor.GenRandomInfoPanel.str.4"	)
		);
		
		filterAssertTF = new JTextField(ClientUtils.FW_SMALL);
		filterAssertTF.setToolTipText(
				ModuleHTTPWeb.resources.get("autogen.web.editor.GenRandomInfoPanel.str.5"	)
		);
		
		gp.add(
				ModuleHTTPWeb.resources.get("autogen.web.editor.GenRandomInfoPanel.str.6"	),
				filterAttribTF,
				filterAssertTF
			);
		
		// The property key field reuses the tooltip and label resource keys of GenFilterInfoPanel.
		propKeyTF = new JTextField(ClientUtils.FW_SMALL);
		propKeyTF.setToolTipText(
			ModuleHTTPWeb.resources.get(
				"autogen.web.editor.GenFilterInfoPanel.str.1"
			)
		);
		gp.add(
			ModuleHTTPWeb.resources.get(
				"autogen.web.editor.GenFilterInfoPanel.str.2"
			),
			propKeyTF
		);
		
		
		JButton test=new JButton(
				ModuleHTTPWeb.resources.get("autogen.web.editor.GenRandomInfoPanel.str.7"	)
		);
		test.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				test();
		    }
		});
		gp.add(test);
		
		setLayout(new BorderLayout(0, 0));
		setBorder(Borders.createGroupBox(null));
		add(gp.getPanel(), BorderLayout.CENTER);
	}
	
	/**
	 * Is the GUI valid?
	 * @return error message, or null if valid
	 */
	public String isEditorValid(){
		// Only the property key is required; the outer tag and filter fields may be left empty.
		if (StrUtil.isEmpty(propKeyTF.getText()))
			return ModuleHTTPWeb.resources.get(
				"autogen.web.editor.GenFilterInfoPanel.str.9"
			);
		return null;
	}
	
	/**
	 * Make the filter info
	 * @return the filter info
	 */
	public FilterController makeFilterInfo(){
		FilterRandListSelector filter=makeFilter();
		FilterController fi=new FilterController();
		// The controller is targeted at this node and its test case before migrate is called with
		// the newly built filter.
		fi.setEditorTarget(ni.getTestCaseInfo(), ni);
		fi.migrate(filter);
		return fi;
	}
	
	/**
	 * Make the filter
	 * @return the filter
	 */
	public FilterRandListSelector makeFilter() {
		FilterRandListSelector rander=new FilterRandListSelector();
		ParameterList pl=rander.getParameters();
		Element parent=getOuterTag();
		// The count is stored one higher than returned, e.g. a count of 2 is written as "3".
		int c = XMLUtils.getOcurranceCountFromParent(doc.getDocumentElement(), parent);
		// Each value is looked up by name in the parameter list the filter itself supplies, so
		// these names must match that list exactly as spelled here.
		pl.getParameter("outertag")
			.setValue(parent.getTagName());
		pl.getParameter("outtertagn")
			.setValue(String.valueOf(c+1));	
		pl.getParameter("innertag").setValue(tag.getTagName());
		
		pl.getParameter("filterattrib").setValue(filterAttribTF.getText());
		pl.getParameter("filtervalue").setValue(filterAssertTF.getText());
		
		pl.getParameter("attrib")
			.setValue(attribute);
		pl.getParameter("prop")
			.setValue(propKeyTF.getText());


		
		// initialize is called only after every parameter is set, so the filter starts from the
		// filled list.
		rander.initialize(pl);
		// The isDebugEnabled guard avoids building the parameter string when debug logging is off.
		if(log.isDebugEnabled())
			log.debug("Param string {}", pl.toString()); //$NON-NLS-1$
		return rander;
	}
	
	private void test(){
		try{
			FilterRandListSelector filter=makeFilter();
			// A separate TestExec is primed with the node's stored response and its charset, so
			// postFilter runs against recorded data instead of a live call.
			TestExec ts=TestExec.makeSimpleTestExec();
			ts.setLastResponseCharset(ni.getResponseCharset());
			ts.setLastResponse(ni.getRet());
			filter.postFilter(ts);
			String key=propKeyTF.getText();
			// Reading with a default of empty string means a key the filter did not set shows as
			// an empty value in the message.
			String val=ts.getStateString(key, "");
			
			String msg=MessageFormat.format(
				ModuleHTTPWeb.resources
					.get("autogen.web.editor.GenRandomInfoPanel.str.8"),
				propKeyTF.getText(),
				val
			);
			LisaGuiPanel.infoMsg(this, title, msg);
		}catch(TestRunException e){
			LisaGuiPanel.errorMsg(
					this,
					title,
					ModuleHTTPWeb.resources
	                	.get(
	                		"autogen.web.editor.GenRandomInfoPanel.str.9", 
	                		new String[] {e.getMessage()}
	                	),
	                e
	        );
		}
	}
	
	
}
