package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.ws.RawSOAPNode;
import com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffAssertion;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.DividerSetter;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.text.RegexUtil;

import java.awt.BorderLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel to create a new SOAP test
 */
final class NewSOAPTestPanel extends NewProjectFilePanel {
    protected static Log log = LogFactory.getLog(NewSOAPTestPanel.class.getName());

    /**
     * The pattern is (?s), so text that spans lines matches. It looks for any prefixed element
     * whose name starts with "Envelop", which means a clipboard without a namespace-prefixed
     * envelope is ignored.
     */
    private static final Pattern ENVELOPE_PATTERN = Pattern.compile("(?s).*<.*:Envelop.*>.*");

    private PrefillCombo soapServerURL;
    private PrefillCombo soapAction;
    private JTextArea request;
    private JTextArea match;


    NewSOAPTestPanel() {
        super("Tests",".tst");
    }

    /**
     * Create the content panel
     *
     * @return the nicely built pane
     */
    protected final JPanel createContentPanel() {
        JPanel content = createPanel(new ExpressionLayout("NewSOAPTestPanel"),false);
        JPanel reqPanel = createPanel(new BorderLayout(),false);
        JPanel matchPanel = createPanel(new BorderLayout(),false);

        this.soapServerURL = new PrefillCombo("ws.url.key",null,null,LisaPrefs.getLisaPrefsObj(),false,null);
        this.soapAction = new PrefillCombo("wsa.action",null,null,LisaPrefs.getLisaPrefsObj(),false,null);
        this.request = new JTextArea();
        this.match = new JTextArea();
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,reqPanel,matchPanel);

        this.soapAction.setWidth(10);
                
        // make the combos like the standard controls
        clearOpacity(this.soapServerURL.getComponent());
        clearOpacity(this.soapAction.getComponent());
        
        reqPanel.add(ClientUtils.makeTitleLabel(Strings.get("qsp.raw.soap.envelop")),"North");
        reqPanel.add(this.request,"Center");
        matchPanel.add(ClientUtils.makeTitleLabel(Strings.get("qsp.raw.soap.match")),"North");
        matchPanel.add(this.match,"Center");

        split.setContinuousLayout(true);
        split.setOneTouchExpandable(true);
        
        content.add("urlLabel",new JLabel(Strings.get("qsp.raw.soap.url"),JLabel.RIGHT));
        content.add("url",this.soapServerURL.getComponent());
        content.add("actionLabel",new JLabel(Strings.get("qsp.raw.soap.action"),JLabel.RIGHT));
        content.add("action",this.soapAction.getComponent());
        content.add("split",split);

        split.addComponentListener(new DividerSetter(.6));

        return content;
    }
    

    public void activate() {
        // check the clipboard
        Clipboard clipboard = getToolkit().getSystemClipboard();
        // Stays null unless the clipboard holds a string that matches ENVELOPE_PATTERN. Any
        // clipboard error also leaves it null, so the request area keeps its old text.
        String text = null;
        
        try {
            Object contents = clipboard.getData(DataFlavor.stringFlavor);
            
            if (contents instanceof String) {
                text = (String)contents;
                
                // must at least have the envelop node
                if (!RegexUtil.isMatch(ENVELOPE_PATTERN,text)) text = null;
            }
        } catch (Throwable t) {
            text = null;
        }
        
        // only when we have data
        if (text != null) this.request.setText(text);
        
        // now put focus on the url now
        soapServerURL.requestFocus();
    }

    /**
     * Check to see if the editor is valid
     *
     * @return the error message or null if it is valid
     */
    protected final String isEditorValid() {
        // must have a URL
        if (StrUtil.isEmpty(this.soapServerURL.getText())) return Strings.get("qsp.raw.soap.missing.url");
        
        // must have a SOAP request
        if (StrUtil.isEmpty(this.request.getText())) return Strings.get("qsp.raw.soap.missing.request");
        
        // must have a target file
        if (getSpecifiedFile() == null) return Strings.get("qsp.raw.soap.missing.file");
        
        // have something, valid
        return null;
    }

    /**
     * Create the requested document
     *
     * @param project the current project
     * @param fileName the filename from editor
     *
     * @return the model to write or null
     */
    protected final IWriteXML createProjectDocument(Project project, String fileName) {
        TestCase tc = new TestCase(fileName);
        RawSOAPNode soap = createSOAPCallStep(project);
        String xmlMatch = this.match.getText();
        
        tc.setProjectRoot(project.getProjectDir().getAbsolutePath());
        
        // only create this when we have a match XML
        if (!StrUtil.isEmpty(xmlMatch)) createXmlDiffAssert(soap,xmlMatch,"{{LASTRESPONSE}}");
        
        // add the call
        try {
            // The index -1 is passed through to addNode. A failure here is only printed, so the
            // test case is still returned, possibly without its step.
            tc.addNode(-1,soap);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        return tc;
    }

    /**
     * Create the raw SOAP Call node
     *
     * @param project the current project
     *
     * @return the SOAP node
     */
    private RawSOAPNode createSOAPCallStep(Project project) {
        RawSOAPNode node = new RawSOAPNode();
        Configuration c = project.getDefaultConfig();
        String soapURL = mangleURL(c,this.soapServerURL.getText().trim(),"WSSERVER","WSPORT");
    
        node.setName("Raw SOAP Test");
        node.setBaseURL(soapURL);
        node.setSoapAction(this.soapAction.getText());
        node.setContentType("text/xml; charset=UTF-8");
        node.setSoapRequest(this.request.getText());
        // If the call does not succeed, the step goes to the end node.
        node.setElseNode(TestCase.END_NODE);
    
        return node;
    }

    /**
     * Mangle the URL
     *
     * @param c the current config
     * @param soapServerURL the URL to mangle
     * @param key1 the host property key
     * @param key2 the port property key
     *
     * @return mangled URL
     */
    private String mangleURL(Configuration c,String soapServerURL,String key1,String key2) {
        try {
            int defaultPort = soapServerURL.regionMatches(true,0,"https://",0,8) ? 443 : 80;
            ParameterList defParams = c.getProps(null);
            // When the default config already has the host key, an empty list is passed, so the
            // existing properties are left untouched and nothing is saved.
            boolean done = defParams.containsKey(key1);
            
            if (done) defParams = new ParameterList();
            
            soapServerURL = TestNodeInfo.mangleURL(soapServerURL,defParams,key1,key2,defaultPort);
    
            // The config is saved and the properties editor refreshed only when the host key was
            // missing, which is the case where the mangle call was handed the live config
            // properties.
            if (!done) {
                c.saveExternalConfig();
                LisaFrame.getLisaMainPanel().refreshPropertiesEditor(c.getLocation().toString());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    
        return soapServerURL;
    }

    /**
     * Create the XML diff assert
     *
     * @param parent the parent node to hold the assert
     * @param control the control XML
     * @param test the test XML
     */
    private void createXmlDiffAssert(RawSOAPNode parent,String control,String test) {
        GraphicalXMLDiffAssertion assertion = GraphicalXMLDiffAssertion.graphicalXMLDiffAssertFactory(control,test,null,GraphicalXMLDiffAssertion.AssertType.SAME,"Assert response equals","Actual response does not match expected response.",TestCase.FAIL_NODE);
    
        // The assertion is built with FAIL_NODE as its target, and assert-true is set to false
        // before it is attached.
        assertion.setAssertTrue(false);
        parent.getAssertions().add(assertion);
    }

    /**
     * Clear the pane for next time
     */
    protected void reset() {
        // save the current entry for the next time around
        this.soapServerURL.saveCurrentEntry();
        this.soapAction.saveCurrentEntry();
        
        // clear out fields
        this.soapServerURL.setText(null);
        this.soapAction.setText(null);
        this.request.setText(null);
        this.match.setText(null);
        
        // reset the rest
        super.reset();
    }

    /**
     * The panel is offered only to users allowed to create test cases.
     */
    boolean shouldBeIncluded() {
        return LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_TEST_CASE,false);
    }
}
