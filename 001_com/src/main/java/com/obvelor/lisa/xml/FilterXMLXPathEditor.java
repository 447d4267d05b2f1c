/*
 * Swing editor for an XPath filter that lets the user pick the XML to query, build an XPath
 * against it and name the property that receives the result. On first display it builds its UI and
 * optionally a base filter editor. It then loads XML from either a named state property or the
 * node's own response and restores the saved "xpathq", "prop" and "nsMap" parameters into the
 * builder panel. On save it writes them back into the controller's parameter list. Choosing a new
 * source key in the base editor rebuilds the shown XML. Builder callbacks store evaluation results
 * in the test state and persist namespace changes right away.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.FilterBaseInfoEditor;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the FilterXMLXPathEditor providing the interface for the FilterXMLXPath class.
 *
 */
public class FilterXMLXPathEditor extends CustomEditor implements XPathBuilderListener {

    @NonNls
    public static final String copyrightNotice =
        "Copyright 2013 Example Corp. All rights reserved";

    // The class static final
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.xml.FilterXMLXPathEditor";
    
    /**
     * The logger
     */
    protected static Log log = LogFactory.getLog(CLASS);

    /**
     * True when the controller has no test node; the editor then shows only a message and rejects
     * validation.
     */
    private boolean dontWork;
    private FilterController               controller;
    private TestNodeInfo                   ni;
    private FilterBaseInfoEditor           baseEd;
    private XPathBuilderPanel              builder;

    /**
     * Combo for the target property key; built on first displayCustom, so it is null until then.
     */
    private PrefillCombo propKeyTF         = null;
    /**
     * Holder for the property combo so the combo can be placed at the top of its grid cell.
     */
    private JPanel                         pktfH          = new JPanel(new BorderLayout(0,
                                                                                        0));

    /**
     * Set while display runs, so change events fired as combos load their options do not trigger a
     * rebuild.
     */
    private boolean blockSelectChange;

    /**
     * Constructor
     *
     */
    public FilterXMLXPathEditor() {
    }

    /**
     * Runs once, on the first display, because controller is still null until then.
     */
    private void setup() {
        controller = (FilterController) super.getController();
        ni = controller.getTestNode();
        dontWork = ni == null;

        FilterInterface fi = null;
        try {
            // Builds a throwaway filter of the controller's type only to ask whether it supports a
            // dynamic response; a failure leaves fi null.
            fi = FilterBaseImpl.makeFilter(controller.getType(), null);
        }
        catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to init a filter to setup editor view.");
            }
        }
        // With no filter to ask, the base editor is shown anyway.
        if (fi == null || fi.supportsDynamicResponseToFilter()) {
            this.baseEd = new FilterBaseInfoEditor(this.controller);
            // Both leaving the key field and selecting an entry re-read the source XML, so typed
            // and picked keys are both handled.
            baseEd.getPropKeyTF().addFocusListener(new FocusListener() {

                public void focusGained(FocusEvent e) {
                }

                public void focusLost(FocusEvent e) {
                    handleSelectChangeFromPropKey();
                }
            });
            baseEd.getPropKeyTF().addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        handleSelectChangeFromPropKey();
                    }

                }

            });
        }
        setLayout(new BorderLayout(0, 0));
        setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
    }

    /**
     * Overriding method for editor.
     */
    public void display() {
        //not to process anything caused by jcombo loading options etc
        blockSelectChange = true;

        if (controller == null) {
            setup();
        }
        // Returns before displayCustom, so the builder and property combo are never created in
        // this case.
        if (dontWork) {
            add(new JLabel(ModuleLegacy.resources.get("editor.fpobe.noglobal")),
                BorderLayout.CENTER);
            return;
        }
        if (this.baseEd != null) {
            add(baseEd, BorderLayout.NORTH);
            baseEd.display();
        }
        displayCustom();

        blockSelectChange = false;
    }

    /**
     * Reloads all information in the menus
     *
     */
    public void displayCustom() {
        // The UI is built only once; later calls, such as after the source key changes, just
        // reload the XML and parameters.
        if (builder == null) {
            JPanel p = new JPanel(new BorderLayout(0, 0));
            builder = new XPathBuilderPanel();
            builder.addXPathBuilderListener(this);
            p.add(builder, BorderLayout.CENTER);

            this.propKeyTF = CEProperty.makePropertyCombo(ni.getTestCaseInfo());
            propKeyTF.setText("");
            pktfH.add(propKeyTF.getComponent(), BorderLayout.NORTH);

            JPanel pa = new JPanel(new GridLayout(1, 1, 0, 0));
            JPanel pb = new JPanel(new GridLayout(1, 1, 0, 0));
            JPanel pc = new JPanel(new GridLayout(1, 1, 0, 0));

            pa.add(new JLabel(ModuleLegacy.resources.get("editor.xmlxpath.propkeyL") + " ",
                              SwingUtilities.RIGHT));
            pb.add(pktfH);
            JPanel hold = new JPanel(new BorderLayout(0, 0));
            hold.setBorder(Borders.createGroupBox(null));
            hold.add(pa, BorderLayout.WEST);
            hold.add(pb, BorderLayout.CENTER);
            // The east panel stays empty, balancing the label on the west.
            hold.add(pc, BorderLayout.EAST);

            p.add(hold, BorderLayout.NORTH);

            add(p, BorderLayout.CENTER);

            // Links the builder's results panel into the base editor, which is only present when
            // setup created it.
            if(baseEd!=null){
                baseEd.setResultsEditor(builder.getResultsPanel());
            }
        }
        String text;
        // A non-empty key naming some other property reads that state object; an empty key or the
        // node's own key reads the node response. For a node named Get, the key "lisa.Get.rsp"
        // takes the else branch and reads getNodeResponse("Get").
        if (!StrUtil.isEmpty(controller.getValueToFilterPropKey())
                && !controller.getValueToFilterPropKey().equals("lisa."
                        + controller.getTestNode().getName() + ".rsp")) {
            text = CXMLTools.getXMLFromRspPropObject(ni.getTestCaseInfo()
                    .getTestExec().getStateObject(controller
                            .getValueToFilterPropKey()));
        }
        else {
            text = CXMLTools.getXMLFromRspPropObject(ni.getTestCaseInfo()
                    .getTestExec().getNodeResponse(ni.getName()));
        }

        // Empty XML is passed on as ""; otherwise an XML declaration is added if it is absent
        // before the builder parses it.
        if (StrUtil.isEmpty(text)) {
            text = "";
        }
        else {
            text = CXMLTools.addXMLDeclarationIfMissing(text);
        }

        Parameter p = controller.getParameters().getParameter("prop");
        // With no saved "prop" parameter the combo keeps its current text, which is "" right after
        // it is built.
        if (p != null) {
            propKeyTF.setText(p.getValue());
        }
        String xpath = StrUtil.safeString(controller.getParameters()
                .getParameterValue("xpathq"));
        builder.setXMLTextAndXPath(text, xpath, ni.getTestCaseInfo()
                .getTestExec());

        // Namespace prefixes are stored as an XML-serialized map, the reverse of
        // saveNamespaceMappings.
        String xml = controller.getParameters().getParameterValue("nsMap");
        @SuppressWarnings("unchecked")
        Map<String, String> namespacePrefixToUriMap = (Map<String, String>)
            XMLObjectSerialization.xmlToObject(xml);
        builder.setNamespaceMappings(namespacePrefixToUriMap);
    }

    /**
     * Is valid editor.
     * @return string
     */
    public String isEditorValid() {
        // Checks run in order and the first failure wins: no test node, base editor, empty
        // property key, then empty XPath. A null result means valid.
        if (dontWork) {
            return ModuleLegacy.resources.get("editor.fpobe.noglobal");
        }
        // The base editor is checked only when it exists, as it does when the filter supports a
        // dynamic response or could not be built.
        String msg = baseEd != null ? baseEd.isEditorValid() : null;
        if (msg != null) {
            return msg;
        }

        String propKey = this.propKeyTF.getText();
        // A key of only spaces counts as empty.
        if (propKey == null || propKey.trim().length() == 0) {
            msg = ModuleLegacy.resources.get("test.xmlxpath.musthavepropkey");
        } 
        else { //only check query if property key is valid
            String xpath = this.builder.getCurrentXPath();
            if (xpath == null || xpath.trim().length() == 0) {
            msg = ModuleLegacy.resources.get("test.xmlxpath.musthavequery");
            }
        }
        return msg;
    }

    /**
     * Save changes
     */
    public void save() {
        // The base editor is saved even when the builder was never shown.
        if (baseEd != null) {
            baseEd.save();
        }

        // Without a builder the combo was never built either, so nothing past here could be read.
        if (builder == null) {
            return;
        }
        String xpath = builder.getCurrentXPath();
        // Each parameter is created with its description on the first save and updated in place
        // afterwards.
        Parameter parameter = controller.getParameters().getParameter("xpathq");
        if (parameter == null) {
            parameter = new Parameter(FilterXMLXPath.XPATH_Q_DESC, "xpathq",
                    xpath, String.class);
            controller.getParameters().addParameter(parameter);
        }
        else {
            parameter.setValue(xpath);
        }

        String propKey = this.propKeyTF.getText();
        parameter = controller.getParameters().getParameter("prop");
        if (parameter == null) {
            parameter = new Parameter(FilterXMLXPath.PROPKEY_DESC, "prop",
                    propKey, String.class);
            controller.getParameters().addParameter(parameter);
        }
        else {
            parameter.setValue(propKey);
        }

        // Saves the namespace mappings already held in the builder, the same way a mapping change
        // from the builder is saved.
        saveNamespaceMappings(builder.getNamespaceMappings());
    }

    /**
     * Points the controller's source key at the base editor's current key text, then reloads the
     * XML the builder shows from that property.
     */
    private synchronized void handleSelectChangeFromPropKey() {
            if (this.blockSelectChange) {
                return;
            }
            // is this right? We're unsaved, are we applying this back to the controller?
            controller.setValueToFilterPropKey(baseEd.getPropKeyTF()
                    .getText());
            displayCustom();
    }

    /**
     * Handle xpath evaluation.
     * @param evt XPathBuilderEvent
     */
    public void xpathExecuted(XPathBuilderEvent evt) {
        // Uses the combo's current text, which may not match the saved "prop" parameter yet.
        String rez = evt.getResult();
        //store in testexec key used in fbi
        ni.getTestCaseInfo().getTestExec()
                .setStateValue(this.propKeyTF.getText(), rez);
    }

    /**
     * Writes mapping changes into the parameters at once rather than waiting for save.
     */
    public void namespaceMappingsChanged(Map<String, String> newSelections) {
        saveNamespaceMappings(newSelections);
    }

    /**
     * Serializes the prefix-to-URI map to an XML string and stores it as "nsMap", creating the
     * parameter if it is missing.
     */
    private void saveNamespaceMappings(Map<String, String> prefixToNamespaceUriMap) {
        Parameter parameter = controller.getParameters().getParameter("nsMap");
        String xml = XMLObjectSerialization.safeObjectToXML(prefixToNamespaceUriMap);
        if (parameter == null) {
            parameter = new Parameter(FilterXMLXPath.NAMESPACE_MAPPING_DESCRIPTION, "nsMap",
                    xml, String.class);
            controller.getParameters().addParameter(parameter);
        }
        else {
            parameter.setValue(xml);
        }
    }
}
