/*
 * Swing editor for an XML diff assertion that keeps the form and the controller's custom
 * parameters in sync. display() takes the controller and its test node, builds the widgets once
 * through setup(), then loads each saved parameter into a widget, using a default when the
 * parameter is missing. save() writes the widget state back, updating each parameter in place or
 * adding it when absent. The test XML comes from the state property named in the key combo, or
 * from the node's return value when no key is given. The control XML comes from a saved parameter
 * or from WSDL results. The ignore list is edited in a lazily built modal dialog and stored as an
 * encoded string, and the getters at the end let the viewer panel read the live, unsaved settings.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.OneColTableModel;
import com.obvelor.lisa.editor.BaseAssertionEditor;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.WSDLNode;
import com.obvelor.lisa.ws.WSDLNodeController;
import com.obvelor.lisa.ws.wsi.AssertWSDLWSIEditor;
import com.obvelor.lisa.xml.AssertXMLDiff.AssertType;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.custommonkey.xmlunit.XMLUnit;

public class AssertXMLDiffEditor extends BaseAssertionEditor implements IXMLDiffAdvancedEditorFeatures {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.xml.AssertXMLDiffEditor";

    /**
     * Logger named by the fully qualified class-name constant.
     */
    protected static Log cat = LogFactory.getLog(CLASS);

    /**
     * Set in display() from the controller; setup(), handleSelectChangeFromPropKey() and
     * getTestExec() dereference it, so display() must run before any of them.
     */
    private TestNodeInfo ni;

    private AssertXMLDiffController controller;

    /**
     * Stays null until setup() runs; display() uses that null check to build the widgets only
     * once.
     */
    private XMLDiffViewerPanel xmlDiffViewPanel = null;

    /**
     * Editable combo whose text names the state property that holds the test XML; an empty text
     * means the node's own return value is used.
     */
    private PrefillCombo propKeyTF = null;

    private JRadioButton identical = new JRadioButton(AssertXMLDiff.IDENTICAL_TYPE_LABEL);
    private JRadioButton similar = new JRadioButton(AssertXMLDiff.SIMILAR_TYPE_LABEL);
    private JRadioButton different = new JRadioButton(AssertXMLDiff.DIFFERENT_TYPE_LABEL);
    /**
     * Groups the three mode buttons so that only one can be selected; getDiffMode() and save()
     * fall back to Different when neither of the other two is selected.
     */
    private ButtonGroup assertType = new ButtonGroup();

    private JButton advancedButton = new JButton(ModuleLegacy.resources.get("editor.xmldiff.advanced.jbL"));
    private JButton testToControl = new JButton(ModuleLegacy.resources.get("editor.xmldiff.test.to.control"));

    private BrandedTable valueTable;
    private OneColTableModel model;
    private JDialog ignoreListJD;
    /**
     * Element ignore list decoded from the "ignoreList" parameter; it is null when nothing was
     * saved or decoding failed, and the dialog's table edits it.
     */
    private java.util.ArrayList ignoreList;

    private JCheckBox hideIgnoredDiffs = new JCheckBox(ModuleLegacy.resources.get("editor.xmldiff.hideignorelist.jrbL"));
    private JCheckBox ignoreElementAttrOrder = new JCheckBox(ModuleLegacy.resources.get("test.xmldiff.ignoreelemattrorder.jrbL"));
    private JCheckBox useXPath = new JCheckBox(ModuleLegacy.resources.get("test.xmldiff.ignoreelembyxpath.jrbL"));
    private JCheckBox useRegEx = new JCheckBox(ModuleXML.resources.get("autogen.xml.AssertXMLDiffEditor.str.0"));

    /**
     * Builds and lays out every widget and wires its listeners; it reads ni and controller, so
     * display() must have set them first.
     */
    private void setup() {
        setLayout(new BorderLayout(0, 0));

        JPanel info = new JPanel(new ExpressionLayout());

        xmlDiffViewPanel = new XMLDiffViewerPanel();
        // Gives the viewer panel this editor so it can query the diff mode and ignore settings
        // through the interface methods below.
        xmlDiffViewPanel.setAdvancedEditorControl(this);

        assertType.add(identical);
        assertType.add(similar);
        assertType.add(different);

        // XMLUnit.setIgnoreWhitespace is a static setting, so each mode button changes whitespace
        // handling for every XMLUnit comparison in the JVM, not just this editor's; Identical
        // compares whitespace.
        identical.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                if (cat.isDebugEnabled()) {
                    cat.debug("XMLDiff :: setIgnoreWhitespace(false)");
                }

                XMLUnit.setIgnoreWhitespace(false);
            }
        });

        // Similar mode ignores whitespace.
        similar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                if (cat.isDebugEnabled()) {
                    cat.debug("XMLDiff :: setIgnoreWhitespace(true)");
                }

                XMLUnit.setIgnoreWhitespace(true);
            }
        });

        // Different mode compares whitespace, the same as Identical.
        different.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                if (cat.isDebugEnabled()) {
                    cat.debug("XMLDiff :: setIgnoreWhitespace(false)");
                }

                XMLUnit.setIgnoreWhitespace(false);
            }
        });


        advancedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                doIgnoreListDialog();
            }
        });

        // Copies the current test text into the control pane, so the actual result becomes the
        // expected baseline.
        testToControl.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                if (xmlDiffViewPanel != null) {
                    xmlDiffViewPanel.setControlText(xmlDiffViewPanel.getTestText());
                }
            }
        });

        // The combo is filled from the test case's properties and cleared; display() then restores
        // the saved key.
        propKeyTF = CEProperty.makePropertyCombo(ni.getTestCaseInfo());
        propKeyTF.setText("");
        // Reloading on both focus gain and focus loss makes a key typed by hand take effect even
        // when no item selection event fires.
        propKeyTF.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                handleSelectChangeFromPropKey();
            }

            public void focusLost(FocusEvent e) {
                handleSelectChangeFromPropKey();
            }
        });

        // Item events also fire for the item being deselected; acting only on SELECTED avoids a
        // second reload for a single change.
        propKeyTF.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    handleSelectChangeFromPropKey();
                }
            }
        });

        // Each constraint names its component so that later ones can refer to its edges; for
        // example, the row of mode buttons starts 4 pixels below the bottom of propLabel, and the
        // row height is the tallest of its six members.
        info.add(new JLabel(ModuleLegacy.resources.get("editor.xmldiff.test.sourceL") + " ", SwingConstants.RIGHT),
                "name = 'propLabel'; h = max(h, prop.h, propLabel2.h)");
        info.add(propKeyTF.getComponent(),
                "name = 'prop'; x = propLabel.rx + 4; h = propLabel.h; place: rx = propLabel2.x - 4");
        info.add(new JLabel(ModuleLegacy.resources.get("editor.xmldiff.test.sourceL2") + " ", SwingConstants.RIGHT),
                "name = 'propLabel2'; h = propLabel.h; " +
                       "size: x = (prop.rx | propLabel.rx) + 4; place: x = parent.rx - w");

        info.add(identical, "name = 'ident'; x = propLabel.rx + 4; y = propLabel.by + 4; " +
                "h = max(h, sim.h, diff.h, adv.h, ieao.h, t2c.h)");
        info.add(similar, "name = 'sim'; x = ident.rx + 4; y = ident.y; h = ident.h");
        info.add(different, "name = 'diff'; x = sim.rx + 4; y = sim.y; h = sim.h");

        info.add(advancedButton, "name = 'adv'; x = diff.rx + 4; y = diff.y; h = diff.h");
        info.add(ignoreElementAttrOrder, "name = 'ieao'; x = adv.rx + 4; y = adv.y; h = adv.h");
        // The size is measured from ieao's right edge, but the button is placed flush against the
        // panel's right edge.
        info.add(testToControl, "name = 't2c'; y = ieao.y; size: x = ieao.rx + 4; place: x = parent.rx - w");

        info.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.xmldiff.base.attribsT")));

        // base info editor above the assertion attributes
        JPanel holdBase = new JPanel(new BorderLayout(0, 0));
        holdBase.add(getBaseInfoEditor(controller), BorderLayout.NORTH);
        holdBase.add(info, BorderLayout.SOUTH);

        add(holdBase, BorderLayout.NORTH);
        add(xmlDiffViewPanel, BorderLayout.CENTER);

        getBaseInfoEditor(controller).setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 0));
    }


    /**
     * Resolves the test XML: an empty key reads ni.getRet(), any other key reads that state object
     * from the test exec, and CXMLTools turns either one into XML text; a null result becomes ""
     * so the panel always gets a string.
     */
    private void handleSelectChangeFromPropKey() {
        String key = propKeyTF.getText();
        String val;
        if (StrUtil.isEmpty(key)) {
            val = CXMLTools.getXMLFromRspPropObject(ni.getRet());
        } else {
            val = CXMLTools.getXMLFromRspPropObject(ni.getTestCaseInfo().getTestExec().getStateObject(key));
        }

        if (val == null) {
            val = "";
        }
        xmlDiffViewPanel.setTestText(val);
    }

    public PrefillCombo getPropKeyTF() {
        return propKeyTF;
    }

    /**
     * The order matters: controller and ni must be set before setup(), the key must be restored
     * before handleSelectChangeFromPropKey() runs, and the panel is displayed before its texts are
     * set.
     */
    public void display() {
        // set controller/node
        controller = (AssertXMLDiffController) getController();
        ni = controller.getTestNode();

        // init UI components
        if (xmlDiffViewPanel == null) {
            setup();
        }

        // prop key
        xmlDiffViewPanel.display();
        if (propKeyTF != null) {
            // The combo stays hidden from the refresh until its text is restored from the
            // "testContent" parameter.
            propKeyTF.getComponent().setVisible(false);
            propKeyTF.refresh(true);
        }


        Parameter parameter = controller.getCustomParameters().getParameter("testContent");
        if (propKeyTF != null) {
            if (parameter != null && !StrUtil.isEmpty(parameter.getValue())) {
                propKeyTF.setText(parameter.getValue());
            } else {
                propKeyTF.setText("");
            }

            propKeyTF.getComponent().setVisible(true);
        }

        // Assert type
        AssertType type;
        parameter = controller.getCustomParameters().getParameter("assertType");
        if (parameter != null && !StrUtil.isEmpty(parameter.getValue())) {
            // Enum.valueOf is case-sensitive and throws IllegalArgumentException when the stored
            // name matches no constant.
            type = AssertType.valueOf(parameter.getValue());
        } else {
            // A missing or empty assertType defaults to Different.
            type = AssertType.Different;
        }

        // A programmatic setSelected fires no ActionEvent, so the button listeners do not run here
        // and the whitespace flag must be set by hand to match.
        if (type == AssertType.Identical) {
            identical.setSelected(true);
            XMLUnit.setIgnoreWhitespace(false);
        } else if (type == AssertType.Similar) {
            similar.setSelected(true);
            XMLUnit.setIgnoreWhitespace(true);
        } else {
            different.setSelected(true);
            XMLUnit.setIgnoreWhitespace(false);
        }

        // Runs after the key is restored, so the test pane shows the data that the saved key
        // names.
        handleSelectChangeFromPropKey();

        // view panel
        String ctrl;
        parameter = controller.getCustomParameters().getParameter("control");
        if (parameter != null && !StrUtil.isEmpty(parameter.getValue())) {
            ctrl = parameter.getValue();
        } else {
            // With no saved control, a WSDL node uses its WSDL content as the control, and Similar
            // is forced on over any saved assertType.
            ctrl = "";
            if (controller.getTestNode() instanceof WSDLNodeController) {
                WSDLNode.Results results = AssertWSDLWSIEditor.getWSDLResultsFromController(controller, null);
                if (results != null) {
                    ctrl = results.getWsdlContent();
                }

                // if we have a wsdl as a control, we should default to 'similar'
                similar.setSelected(true);
                XMLUnit.setIgnoreWhitespace(true);
            }
        }

        xmlDiffViewPanel.setControlText(ctrl);


        // retrieve our element ignore list
        ignoreList = getIgnoreListFromParams(controller.getCustomParameters());

        // hideIgnoredDiffs defaults to true when its parameter is absent; the other three flags
        // below default to false.
        parameter = controller.getCustomParameters().getParameter("hideIgnoredDiffs");
        if (parameter != null) {
            hideIgnoredDiffs.setSelected(StrUtil.safeBooleanValue(parameter.getValue(), true));
        } else {
            hideIgnoredDiffs.setSelected(true);
        }

        parameter = controller.getCustomParameters().getParameter("ignoreElmAttrOrder");
        if (parameter != null) {
            ignoreElementAttrOrder.setSelected(StrUtil.safeBooleanValue(parameter.getValue(), false));
        } else {
            ignoreElementAttrOrder.setSelected(false);
        }

        parameter = controller.getCustomParameters().getParameter("ignoreElementsByXPath");
        if (parameter != null) {
            useXPath.setSelected(StrUtil.safeBooleanValue(parameter.getValue(), false));
        } else {
            useXPath.setSelected(false);
        }

        parameter = controller.getCustomParameters().getParameter("useRegEx");
        if (parameter != null) {
            useRegEx.setSelected(StrUtil.safeBooleanValue(parameter.getValue(), false));
        } else {
            useRegEx.setSelected(false);
        }


        // base
        getBaseInfoEditor(controller).display();
    }

    /**
     * Returns the first problem found, starting with the base editor's own check, or null when the
     * form is valid; an empty control text gives the need-control message.
     */
    public String isEditorValid() {
        String msg = getBaseInfoEditor(controller).isEditorValid();

        if (msg == null && StrUtil.isEmpty(xmlDiffViewPanel.getControlText())) {
            msg = ModuleLegacy.resources.get("editor.xmldiff.need.control");
        }

        if (msg == null && StrUtil.isEmpty(xmlDiffViewPanel.getControlText())) {
            msg = ModuleLegacy.resources.get("editor.xmldiff.need.test");
        }

        if (msg != null) {
            return msg;
        }

        return null;
    }

    /**
     * Each parameter is looked up first and updated in place, or created with its description and
     * String type when absent, so repeated saves never add duplicates.
     */
    public void save() {
        getBaseInfoEditor(controller).save();

        // our control
        Parameter p = controller.getCustomParameters().getParameter("control");
        if (p == null) {
            p = new Parameter(AssertXMLDiff.CONTROL_XML_DESC, "control", xmlDiffViewPanel.getControlText(), String.class);
            controller.getCustomParameters().addParameter(p);
        } else {
            p.setValue(xmlDiffViewPanel.getControlText());
        }

        // our test
        p = controller.getCustomParameters().getParameter("testContent");
        if (p == null) {
            p = new Parameter(AssertXMLDiff.TEST_CONTENT_DESC, "testContent", propKeyTF.getText(), String.class);
            controller.getCustomParameters().addParameter(p);
        } else {
            p.setValue(propKeyTF.getText());
        }

        // our assert type
        String selected;
        if (identical.isSelected()) {
            selected = AssertType.Identical.toString();
        } else if (similar.isSelected()) {
            selected = AssertType.Similar.toString();
        } else {
            selected = AssertType.Different.toString();
        }

        p = controller.getCustomParameters().getParameter("assertType");
        if (p == null) {
            p = new Parameter(AssertXMLDiff.ASSERT_TYPE_DESC, "assertType", selected, String.class);
            controller.getCustomParameters().addParameter(p);
        } else {
            p.setValue(selected);
        }


        try {
            // The list is saved only when it is non-null; StrUtil encodes it into the string that
            // getIgnoreListFromParams decodes. A failure here is logged and the remaining
            // parameters are still saved.
            if (ignoreList != null) {
                p = controller.getCustomParameters().getParameter("ignoreList");
                if (p != null) {
                    p.setValue(StrUtil.serializeToEncodedString(ignoreList));
                } else {
                    // Unlike the other parameters, this one is created with the two-argument
                    // constructor, which takes no description.
                    controller.getCustomParameters().addParameter(
                            new Parameter("ignoreList", StrUtil.serializeToEncodedString(ignoreList)));
                }
            }
        } catch (Exception e) {
            cat.error("IgnoreList failed to save. ", e);
        }

        // hide ignored diffs
        p = controller.getCustomParameters().getParameter("hideIgnoredDiffs");
        if (p == null) {
            // Booleans are stored as the strings "true" or "false" and read back through
            // StrUtil.safeBooleanValue in display().
            p = new Parameter(AssertXMLDiff.HIDE_IGNORE_LIST_DESC, "hideIgnoredDiffs", hideIgnoredDiffs.isSelected() + "",
                    String.class);
            controller.getCustomParameters().addParameter(p);
        } else {
            p.setValue(hideIgnoredDiffs.isSelected() + "");
        }

        // ignore attribute order
        p = controller.getCustomParameters().getParameter("ignoreElmAttrOrder");
        if (p == null) {
            p = new Parameter(AssertXMLDiff.IGNORE_ELEMENTATTR_ORDER_DESC, "ignoreElmAttrOrder",
                    ignoreElementAttrOrder.isSelected() + "", String.class);
            controller.getCustomParameters().addParameter(p);
        } else {
            p.setValue(ignoreElementAttrOrder.isSelected() + "");
        }

        // xpath
        p = controller.getCustomParameters().getParameter("ignoreElementsByXPath");
        if (p == null) {
            p = new Parameter(AssertXMLDiff.USE_XPATH_DESC, "ignoreElementsByXPath", useXPath.isSelected() + "", String.class);
            controller.getCustomParameters().addParameter(p);
        } else {
            p.setValue(useXPath.isSelected() + "");
        }

        // regex
        p = controller.getCustomParameters().getParameter("useRegEx");
        if (p == null) {
            p = new Parameter(AssertXMLDiff.USE_REGEX_DESC, "useRegEx", Boolean.toString(useRegEx.isSelected()), String.class);
            controller.getCustomParameters().addParameter(p);
        } else {
            p.setValue(Boolean.toString(useRegEx.isSelected()));
        }


    }

    /**
     * The dialog and its table are built on the first call and reused after that. Each call loads
     * the current ignore list into the model, shows the dialog, and then takes the model's rows
     * back as the new ignore list.
     */
    private void doIgnoreListDialog() {
        if (ignoreListJD == null) {

            model = new OneColTableModel(ModuleXML.resources.get("autogen.xml.editor.AddSchemaElementPanel.SchemaElementTableModel.str.0"),
                    new ArrayList());
            valueTable = new BrandedTable(
                    model,
                    model,
                    true,
                    ModuleXML.resources.get("autogen.xml.AssertXMLDiffEditor.str.1"));
            valueTable.setPreferredSize(new Dimension(300, 600));

            ignoreListJD = new JDialog(LisaFrame.getMe(),
                    ModuleXML.resources.get("autogen.xml.AssertXMLDiffEditor.str.2"));

            OkCancelPanel ok = new OkCancelPanel(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ignoreListJD.dispose();
                }
            });
            // With Cancel removed, OK is the only button, and it just disposes the dialog.
            ok.remove(ok.getCancel());

            ITKODialog.addEnterToButton(ok.getOk());

            JPanel cb = new JPanel(new FlowLayout(FlowLayout.LEFT));

            cb.setBorder(BorderFactory.createEtchedBorder());
            // These checkboxes are the editor's own fields, so a toggle made in the dialog is what
            // save() and the getters read.
            cb.add(hideIgnoredDiffs);
            cb.add(useXPath);
            cb.add(useRegEx);

            ignoreListJD.getContentPane().add(cb, BorderLayout.NORTH);
            ignoreListJD.getContentPane().add(valueTable, BorderLayout.CENTER);
            ignoreListJD.getContentPane().add(ok, BorderLayout.SOUTH);
        }

        if (ignoreList == null) {
            // When no list exists, a fresh empty list is given to the model, so rows added in the
            // dialog become the new ignore list.
            model.setRowData(new java.util.ArrayList());
        } else {
            model.setRowData(ignoreList);
        }

        SwingMisc.showDialogBox(this, ignoreListJD, true);

        ignoreList = (ArrayList) model.getRowData();
    }

    /**
     * Decodes the encoded "ignoreList" parameter; any exception during the lookup, decoding or
     * cast is logged at debug level and yields null.
     */
    private java.util.ArrayList getIgnoreListFromParams(ParameterList pl) {
        java.util.ArrayList list = null;

        try {
            String s = pl.getParameterValue("ignoreList");
            list = (ArrayList) StrUtil.decodeStringToObject(s);
        } catch (Exception e) {
            cat.debug("Problem Serializing Ignore List: " + e.getMessage(), e);
        }
        return list;
    }

    // IXMLDiffAdvancedEditorFeatures
    public java.util.ArrayList getElementsToIgnoreList() {
        return ignoreList;
    }

    /**
     * Uses the same mapping as save(), with Different as the fallback.
     */
    public AssertType getDiffMode() {
        AssertType selected;
        if (identical.isSelected()) {
            selected = AssertType.Identical;
        } else if (similar.isSelected()) {
            selected = AssertType.Similar;
        } else {
            selected = AssertType.Different;
        }

        return selected;
    }

    public boolean hideIgnoredDiffs() {
        return hideIgnoredDiffs.isSelected();
    }

    public boolean ignoreElementAttributeOrder() {
        return ignoreElementAttrOrder.isSelected();
    }

    public boolean ignoreElementByXPath() {
        return useXPath.isSelected();
    }

    public boolean useRegEx() {
        return useRegEx.isSelected();
    }

    /**
     * Depends on ni, which display() sets.
     */
    public TestExec getTestExec() {
        return ni.getTestCaseInfo().getTestExec();
    }

}
