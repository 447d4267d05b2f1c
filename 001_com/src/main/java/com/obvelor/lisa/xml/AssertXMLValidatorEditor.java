/*
 * Implements the Swing editor for an XML validation assertion, with the shared `Validator` field
 * as the live model between `display()` and `save()`. `display()` reads the assertion's custom
 * parameters into the widgets: the encoded `Validator`, the ignore list, the property key, and the
 * fragment and mode flags. On its first call it also builds the GUI through `setup()`. The
 * checkbox and combo listeners write each change straight into `validator`, and `save()`
 * serializes it and the ignore list back into the same parameters. The test button runs
 * `execValidator()` inside a processing dialog, which validates XML taken from a state property or
 * the step result; `displayErrorList()` then merges ignored messages and new errors into a list of
 * checkboxes that mouse presses toggle into or out of the ignore list.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.TwoStepWebService1;
import com.obvelor.lisa.dynexec.axis.WebServiceNodeController;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.BaseAssertionEditor;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.gui.XMLResultsCache;
import com.obvelor.lisa.ws.WSDLNodeController;
import com.obvelor.lisa.ws.nx.NxWSStepController;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.WrappedPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class AssertXMLValidatorEditor extends BaseAssertionEditor {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.xml.AssertXMLValidatorEditor";
    
    protected static Log log = LogFactory.getLog(CLASS);
       
    /**
     * Comma-separated list read once, when the class loads, from a system property; the default
     * schema combo offers these entries as prefill choices.
     */
    public static final String[] DEF_SCHEMA_OFFER = StrUtil.makeArrayFromCommas(
            System.getProperty("lisa.xml.validate.defschemas", ""));
    
    /** title for the entire editor */
    public static final String title = ModuleXML.resources.get("autogen.xml.AssertXMLValidator.str.1" );
    
    /**
     * Model edited by every listener and written out by `save()`. It is null while `setup()` runs
     * during the first `display()`, because `display()` assigns it only afterwards, so each
     * listener checks for null before writing.
     */
    private Validator validator;
    /**
     * Raw list of error message strings the user has chosen to ignore. After `display()` it is
     * never null, and `displayErrorList()` relies on that when it calls `contains`.
     */
    private ArrayList ignoreList;
    private JList errorDisplayList = new JList();
    

    /**
     * Both are refreshed from the current controller on every `display()`; `nodeInfo` supplies the
     * test exec and the step result used by a test run.
     */
    private AssertControllerBase controller;
    private TestNodeInfo nodeInfo;


    /**
     * sets up GUI elements to do the Validation
     */
    private void setup() {
        // The list elements are `JCheckBox` objects, so the renderer returns them as they are and
        // the mouse adaptor toggles the selected one.
        errorDisplayList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        errorDisplayList.setCellRenderer(new ErrorListCellRenderer());
        errorDisplayList.addMouseListener(new ErrorListMouseAdaptor());

        testB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The validation runs as a callback of the processing dialog; any throwable
                    // that escapes it is only logged at debug level, so a failed test run shows
                    // nothing further to the user.
                    LisaGuiPanel.doProcessingDialog(
                        ModuleXML.resources.get("autogen.xml.AssertXMLValidator.str.1"), 
                        AssertXMLValidatorEditor.this, 
                        ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.10"),  
                        new ProcessingCallback() {
                            public void doCallback(Object o) throws Throwable {
                                execValidator();
                            }
                        }, false);
                } catch (Throwable t) {
                    log.debug("Unexpected error while exec-ing validator", t);
                }
            }
        });
        // Look-and-feel client property that asks for the small variant of the button;
        // look-and-feels that ignore it render a normal button.
        testB.putClientProperty("JComponent.sizeVariant", "small");
        // Changing the mode rebuilds the list, because whether each checkbox is enabled depends on
        // `exactRB`.
        exactRB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                displayErrorList();
            }
        });
        expressionRB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                displayErrorList();
            }
        });

        JPanel                 main  = new JPanel(new BorderLayout(5,5));

        // Well-formedness cannot be switched off by the user; `display()` sets this box to checked
        // in both of its branches.
        wellFormed.setEnabled(false);
        // This and the next three listeners copy a checkbox state into the validator at once, so
        // `save()` only needs to serialize `validator` and does not reread these boxes.
        warnAsError.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (validator != null) {
                    validator.setWarnAsError(warnAsError.isSelected());
                }
            }
        });
        honourAllSchemaLocations.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (validator != null) {
                    validator.setHonourAllSchemaLocations(honourAllSchemaLocations.isSelected());
                }
            }
        });

        dtd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (validator != null) {
                    validator.setHasDTD(dtd.isSelected());
                }
            }
        });
        schema.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (validator != null) {
                    validator.setHasSchema(schema.isSelected());                    
                }
            }
        });

        GridBagConstraints     gbc   = new GridBagConstraints();
        
        
        // `addRow` places its label in column 0 and its widgets in column 1 but never advances
        // `gridy`, so the caller increments it between rows.
        gbc.gridy = 0;
        // -------- add top stuff
        JPanel hold = new JPanel(new GridBagLayout());
        gbc.insets = new Insets(5, 5, 5, 0);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 0.0;
        gbc.gridx = 0;
        hold.add(new JLabel(
                    ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.13"), JLabel.LEFT), gbc);
        gbc.gridx++;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0,0,0,0);
        hold.add(propKeyHolder, gbc);
        gbc.gridy++;
        
        // The option checkboxes share one wrapping flow panel, so they reflow onto more lines when
        // the editor is narrow.
        addRow(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.14"), new Component[] {wellFormed, dtd, schema, xmlFragment, warnAsError, honourAllSchemaLocations}, gbc, hold);

        // -------- add tabbedpane stuff
        JTabbedPane jtbp = new JTabbedPane();
        
        // The first tab holds the mode buttons, the test button and the error list; the second
        // holds the default schema, the WSDL URL and the schema table.
        jtbp.add(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.15"), buildErrorExpressionPanel());
        jtbp.add(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.16"), buildSchemasPanel());
        
        // -------- final adjust
        
        main.setBorder(BorderFactory.createEmptyBorder(4,4,0,4));
        
        main.add(hold, BorderLayout.NORTH);
        main.add(jtbp, BorderLayout.CENTER);
        
        setLayout(new BorderLayout());
        // Base assertion fields sit above the validator-specific panel; the border is set after
        // the editor is added.
        add(getBaseInfoEditor(controller), BorderLayout.NORTH);
        add(main, BorderLayout.CENTER);
        getBaseInfoEditor(controller).setBorder(BorderFactory.createEmptyBorder(4,6,0,4));
        SwingMisc.repaintContainer(this);

    }

    /**
     * Putting both radio buttons in one `ButtonGroup` makes exact and expression mode mutually
     * exclusive; `display()` then selects one of them from the saved flag.
     */
    private JPanel buildErrorExpressionPanel() {
        ButtonGroup            modeGroup = new ButtonGroup();
        modeGroup.add(exactRB);
        modeGroup.add(expressionRB);
        
        JPanel                 out       = new JPanel(new BorderLayout(0,0));

        GridBagConstraints     gbc       = new GridBagConstraints();
        gbc.gridy = 0;
        
        JPanel hold = new JPanel(new GridBagLayout());
        
        // -------- add mode row
        addRow(
            ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.17"), 
            new Component[] {exactRB, expressionRB, testB}, gbc, hold);
        

        hold.setBorder(BorderFactory.createEtchedBorder());
        out.add(hold, BorderLayout.NORTH);
        out.add(buildErroListView(), BorderLayout.CENTER);
        return out;
    }

    /**
     * Adds one labelled row to a `GridBagLayout` panel. The label takes no extra width (weightx
     * 0), and the panel of components takes all spare width (weightx 1, horizontal fill). The
     * shared `gbc` is left with `gridx` 1 and these settings, so callers reset what they need.
     */
    private void addRow(String text, Component[] cs, GridBagConstraints gbc, JPanel hold) {
        gbc.insets = new Insets(5, 5, 5, 0);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 0.0;
        gbc.gridx = 0;
        hold.add(new JLabel(text), gbc);
        
        // A `WrappedPanel` with left-aligned flow and a 5-pixel horizontal gap lets the components
        // wrap instead of being clipped.
        JPanel panel = new WrappedPanel(FlowLayout.LEFT, 5, 0);
        for (int i = 0; i < cs.length; i++) {
            Component c = cs[i];
            panel.add(c);
        }
        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(1,0,0,0);
        hold.add(panel, gbc);
        
    }

    /**
     * Three two-row grids — labels, combos and blank spacers — keep each label level with its
     * combo, because `GridLayout` gives every row the same height.
     */
    private JPanel buildSchemasPanel() {
        JPanel                 labelPanel   = new JPanel(new GridLayout(2, 1, 0, 0));
        JPanel                 comboPanel   = new JPanel(new GridLayout(2, 1, 0, 0));
        JPanel                 spacerPanel  = new JPanel(new GridLayout(2, 1, 0, 0));
        
        labelPanel.add(new JLabel (ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.18"), JLabel.LEFT));
        comboPanel.add(defaultSchema.getComponent());
        spacerPanel.add(new JLabel("      ", JLabel.LEFT));
        
        labelPanel.add(new JLabel (ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.19"), JLabel.LEFT));
        comboPanel.add(wsdlURL.getComponent());
        spacerPanel.add(new JLabel("      ", JLabel.LEFT));
        
        // Pushing the text on both focus gain and loss means text typed into the combo reaches the
        // validator once focus leaves it, even if no item is ever selected.
        defaultSchema.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                handleDefaultSchemaChange();
            }
            public void focusLost(FocusEvent e) {
                handleDefaultSchemaChange();
            }
        });          
        // Only SELECTED events are handled; a selection change also fires a DESELECTED event for
        // the old item, and handling that would briefly store the previous value.
        defaultSchema.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    handleDefaultSchemaChange();
                }
            }
        });
        wsdlURL.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                handleWSDLChange();
            }
            public void focusLost(FocusEvent e) {
                handleWSDLChange();
            }
        });       
        wsdlURL.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    handleWSDLChange();
                }
            }
        });
        
        JPanel                 hold         = new JPanel(new BorderLayout(0,0));
        
        hold.setBorder(BorderFactory.createEtchedBorder());

        hold.add(labelPanel, BorderLayout.WEST);
        hold.add(comboPanel, BorderLayout.CENTER);
        hold.add(spacerPanel, BorderLayout.EAST);

        // The two columns hold a namespace and its schema location, matching the pairs `display()`
        // fills in by default, such as the XML Schema namespace mapped to its `.xsd` URL.
        schemas.getTableModel()
        .setColumnNames(
            ModuleXML.resources.get("autogen.xml.editor.AddSchemaAttributePanel.SchemaAttributeTableModel.str.2"), 
            ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.20"));
        
        JPanel                 schemasHold  = new JPanel(new BorderLayout(0,0));
        schemasHold.add(ClientUtils.getTitlePanel(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.16")), BorderLayout.NORTH);
        schemasHold.add(schemas, BorderLayout.CENTER);
        // Enables the table's popup commands for editing the schema rows.
        schemas.setPopupCommandsEnabled(true);

        JPanel                 out          = new JPanel(new BorderLayout(0,0));
        out.add(hold, BorderLayout.NORTH);
        out.add(schemasHold, BorderLayout.CENTER);
        return out;
    }

    /**
     * Builds the titled, scrollable error list; the list itself is a field so that
     * `displayErrorList()` can replace its model later.
     */
    private JPanel buildErroListView() {
        JPanel                 out          = new JPanel(new BorderLayout(0,0));
        out.add(ClientUtils.getTitlePanel(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.21")), BorderLayout.NORTH);
        
        JScrollPane            errorScroll  = new JScrollPane(errorDisplayList);
        out.add(errorScroll, BorderLayout.CENTER);
        return out;
    }

    /** reused propKey - null until the first display */
    private PrefillCombo   propKey           = null;
    /**
     * Holds the property combo's component; `display()` removes it and adds it back around each
     * refresh.
     */
    private JPanel         propKeyHolder     = new JPanel(new BorderLayout(0, 0));
    private JCheckBox      xmlFragment       = new JCheckBox(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.0"));
    private JCheckBox      warnAsError       = new JCheckBox(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.1"));
    private JCheckBox      honourAllSchemaLocations = new JCheckBox(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.2"));
    private JCheckBox      wellFormed        = new JCheckBox(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.3"));
    private JCheckBox      dtd               = new JCheckBox(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.4"));
    private JCheckBox      schema            = new JCheckBox(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.5"));
    /**
     * The preference key is the class name plus `ds`, so values entered in this combo are
     * remembered separately from the WSDL combo's history.
     */
    private PrefillCombo   defaultSchema     = new PrefillCombo(AssertXMLValidatorEditor.class.getName() + "ds", null,
                                                                DEF_SCHEMA_OFFER, LisaPrefs.getLisaPrefsObj(), false, this);

    /**
     * Offers the predefined WSDL list from `TwoStepWebService1` and stores history under its own
     * preference key.
     */
    private PrefillCombo   wsdlURL     = new PrefillCombo("wsdl.url.key", null, TwoStepWebService1.PRE_DEF_WSDLS, LisaPrefs.getLisaPrefsObj(), false, this);

    /**
     * Schema definitions as a parameter table; `save()` and `execValidator()` both copy its rows
     * into the validator, storing null when the table is empty.
     */
    private ParametersJTablePanel schemas          = new ParametersJTablePanel(false);
    private JRadioButton   exactRB           = new JRadioButton(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.7"));
    private JRadioButton   expressionRB      = new JRadioButton(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.8"));
    /**
     * Reports a preferred height 5 pixels shorter than normal so the button fits the mode row
     * beside the radio buttons.
     */
    private JButton        testB             = new JButton(ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.9")){
        
        @Override
        public Dimension getPreferredSize() {
            Dimension          ret = super.getPreferredSize();
            ret.height -= 5;
            return ret;
        }
    };

    /**
     * Loads the saved assertion into the editor and may run many times on the same instance; the
     * widgets keep their state between calls except where a value is set here.
     */
    public void display() {
        controller = (AssertControllerBase) getController();
        ParameterList pl = controller.getCustomParameters();
        nodeInfo = controller.getTestNode();
        // `propKey` doubles as the first-display flag: the combo is created from the test case
        // info and `setup()` builds the GUI exactly once.
        if (propKey == null) {
            propKey = CEProperty.makePropertyCombo(controller.getTestNode().getTestCaseInfo());
            setup();
        }
        // -------- prepare
        String tmp = pl.getParameterValue("prop");
        // The combo's component is taken out and added back after the refresh, so the holder never
        // contains it twice.
        propKeyHolder.remove(propKey.getComponent());
        propKey.refresh(true);
        if (!StrUtil.isEmpty(tmp)) {
            propKey.setText(tmp);
        } else {
            propKey.setText("");
        }
        propKeyHolder.add(propKey.getComponent(), BorderLayout.NORTH);

        // A missing or unparsable `fragment` value counts as false.
        boolean flag = StrUtil.safeBooleanValue(pl.getParameterValue("fragment"), false);
        xmlFragment.setSelected(flag);

        // A null result, because nothing was saved or decoding failed, sends control to the
        // defaults branch below.
        validator = getValidatorFromParams(pl);
        if (validator != null) {
            warnAsError.setSelected(validator.isWarnAsError());
            honourAllSchemaLocations.setSelected(validator.isHonourAllSchemaLocations());
            wellFormed.setSelected(true);
            dtd.setSelected(validator.isHasDTD());
            schema.setSelected(validator.isHasSchema());
            String defaultSchemaText = validator.getDefaultSchema();
            // Only non-empty saved values overwrite the combo's current text; the same holds for
            // the WSDL URL below.
            if (!StrUtil.isEmpty(defaultSchemaText)) {
                defaultSchema.setText(defaultSchemaText);
            }
            String wsdlText = validator.getWsdlURL();
            if (!StrUtil.isEmpty(wsdlText)) {
                wsdlURL.setText(wsdlText);
            }
            ParameterList schemaDefs = validator.getSchemaDefs();
            if (schemaDefs != null) {
                schemas.setParameters(schemaDefs);
            }
        } else {
            // new or not set before.
            validator = new Validator();
            warnAsError.setSelected(false);
            honourAllSchemaLocations.setSelected(false);
            wellFormed.setSelected(true);
            dtd.setSelected(false);
            schema.setSelected(false);

            if (controller.getTestNode() instanceof WSDLNodeController) {
                defaultSchema.setText("http://schemas.xmlsoap.org/wsdl/"); //$NON-NLS-1$
                ParameterList params = new ParameterList();
                params.put("http://www.w3.org/2001/XMLSchema", "http://www.w3.org/2001/XMLSchema.xsd"); //$NON-NLS-1$ //$NON-NLS-2$
                params.put("http://schemas.xmlsoap.org/wsdl/", "http://schemas.xmlsoap.org/wsdl/"); //$NON-NLS-1$ //$NON-NLS-2$
                params.put("http://schemas.xmlsoap.org/wsdl/soap/", "http://schemas.xmlsoap.org/wsdl/soap/"); //$NON-NLS-1$ //$NON-NLS-2$
                schemas.setParameters(params);
                schema.setSelected(true);
                validator.setHasSchema(true);
                validator.setDefaultSchema(defaultSchema.getText());
            } else if (controller.getTestNode() instanceof WebServiceNodeController) {
                defaultSchema.setText("http://schemas.xmlsoap.org/soap/envelope/"); //$NON-NLS-1$
                wsdlURL.setText(((WebServiceNodeController) controller.getTestNode()).getStep().getWsdl());
                ParameterList params = new ParameterList();
                params.put("http://www.w3.org/2001/XMLSchema", "http://www.w3.org/2001/XMLSchema.xsd"); //$NON-NLS-1$ //$NON-NLS-2$
                params.put("http://schemas.xmlsoap.org/soap/envelope/", "http://schemas.xmlsoap.org/soap/envelope/"); //$NON-NLS-1$ //$NON-NLS-2$
                schemas.setParameters(params);
                schema.setSelected(true);
                validator.setHasSchema(true);
                validator.setDefaultSchema(defaultSchema.getText());
                validator.setWsdlURL(wsdlURL.getText());
            } else if (controller.getTestNode() instanceof NxWSStepController) {
                wsdlURL.setText(((NxWSStepController) controller.getTestNode()).getStep().getWSDL());
                ParameterList params = new ParameterList();
                params.put("http://www.w3.org/2001/XMLSchema", "http://www.w3.org/2001/XMLSchema.xsd"); //$NON-NLS-1$ //$NON-NLS-2$
                // A SOAP version of exactly `1.1` maps the SOAP 1.1 envelope namespace; any other
                // value, including null, maps the SOAP 1.2 envelope namespace.
                if ("1.1".equals(((NxWSStepController) controller.getTestNode()).getStep().getTransportInfo().getSoapVersion())) { //$NON-NLS-1$
                    params.put("http://schemas.xmlsoap.org/soap/envelope/", "http://schemas.xmlsoap.org/soap/envelope/"); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    params.put("http://www.w3.org/2003/05/soap-envelope", "http://www.w3.org/2003/05/soap-envelope/"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                schemas.setParameters(params);
                schema.setSelected(true);
                validator.setHasSchema(true);
                validator.setDefaultSchema(defaultSchema.getText());
                validator.setWsdlURL(wsdlURL.getText());
            }

        }
        // `noneAllowed` true selects exact mode, in which the error checkboxes are disabled and
        // cannot be toggled; false or missing selects expression mode.
        flag = StrUtil.safeBooleanValue(pl.getParameterValue("noneAllowed"), false);
        if (flag)
            exactRB.setSelected(true);
        else
            expressionRB.setSelected(true);

        // Both branches redisplay, but a null or empty saved list is first replaced with a new
        // empty list, so `ignoreList` is never null afterwards.
        ignoreList = getIgnoreListFromParams(pl);
        if (ignoreList != null && ignoreList.size() > 0) {
            displayErrorList();
        } else {
            ignoreList = new ArrayList();
            displayErrorList();
        }

        getBaseInfoEditor(controller).display();
    }

    /**
     * Any exception while decoding the encoded parameter, including a failed cast, is logged at
     * debug level and yields null.
     */
    private Validator getValidatorFromParams(ParameterList pl) {
        Validator validator = null;
        try {
            String s = pl.getParameterValue("XMLValidation");
            validator = (Validator) StrUtil.decodeStringToObject(s);
        } catch (Exception e) {
            log.debug("Problem Serializing Validator: " + e.getMessage(), e);
        }
        return validator;
    }

    /**
     * Same decoding as for the validator, applied to the `ignore` parameter; failures also give
     * null, which `display()` replaces with an empty list.
     */
    private ArrayList getIgnoreListFromParams(ParameterList pl) {
        ArrayList list = null;
        try {
            String s = pl.getParameterValue("ignore");
            list = (ArrayList) StrUtil.decodeStringToObject(s);
        } catch (Exception e) {
            log.debug("Problem Serializing Ignore List: " + e.getMessage(), e);
        }
        return list;
    }

    /**
     * When closing the editor, check for valid input
     */
    public String isEditorValid() {
        // Validity depends only on the base info editor; the validator settings, schemas and
        // property key are not checked here.
        return getBaseInfoEditor(controller).isEditorValid();    
    }

    /**
     * Relies on `display()` having run first, because `validator`, `ignoreList` and `propKey` are
     * only set there.
     */
    public void save() {
        controller = (AssertControllerBase) getController();
        ParameterList pl = controller.getCustomParameters();
        getBaseInfoEditor(controller).save();

        // Repeats the schema-table copy from `execValidator()`, because table edits are not pushed
        // to the validator by any listener.
        ParameterList schemaParams = schemas.getTableModel().getParameters();
        if (schemaParams != null && schemaParams.size() > 0) {
            validator.setSchemaDefs(schemaParams);
        } else {
            validator.setSchemaDefs(null);
        }
        
        Parameter p = null;
        // Both serializations share one try block, so if encoding the validator throws, the ignore
        // list is not written either.
        try {
            p = pl.getParameter("XMLValidation");

            if (p != null) {
                p.setValue(StrUtil.serializeToEncodedString(validator));
            } else {
                pl.addParameter(new Parameter("XMLValidation", StrUtil.serializeToEncodedString(validator)));
            }
            if (ignoreList != null) {
                p = pl.getParameter("ignore");
                if (p != null) {
                    p.setValue(StrUtil.serializeToEncodedString(ignoreList));
                } else {
                    pl.addParameter(new Parameter("ignore", StrUtil.serializeToEncodedString(ignoreList)));
                }
            } else {
                log.error("IgnoreList is null so it will not save.  Report to Examplecorp support.");
            }

        } catch (Exception e) {
            log.error("Problem Serializing Validator or IgnoreList: " + e.getMessage(), e);
        }
        // Each remaining parameter is updated in place if present, or otherwise added, so saving
        // twice never creates duplicates.
        p = pl.getParameter("prop");
        if (p != null) {
            p.setValue(propKey.getText());
        } else {
            pl.addParameter(new Parameter("prop", propKey.getText()));
        }
        p = pl.getParameter("fragment");
        if (p != null) {
            // Concatenating with an empty string stores `true` or `false`, which
            // `safeBooleanValue` reads back in `display()`.
            p.setValue(xmlFragment.isSelected() + "");
        } else {
            pl.addParameter(new Parameter("fragment", xmlFragment.isSelected() + ""));
        }
        p = pl.getParameter("noneAllowed");
        if (p != null) {
            p.setValue(exactRB.isSelected() + "");
        } else {
            pl.addParameter(new Parameter("noneAllowed", exactRB.isSelected() + ""));
        }

    }

    /**
     * Runs inside the processing dialog callback and validates the current XML with the editor's
     * current settings, without saving them.
     */
    private void execValidator() {

        // If no check is selected, it informs the user and falls back to a well-formedness check.
        if (!wellFormed.isSelected() && !schema.isSelected() && !dtd.isSelected()) {
            LisaGuiPanel.infoMsg(this,
                ModuleXML.resources.get("autogen.xml.AssertXMLValidator.str.1"), 
                ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.26"));
            wellFormed.setSelected(true);
        }

        ParameterList pl = schemas.getTableModel().getParameters();
        if (pl != null && pl.size() > 0) {
            validator.setSchemaDefs(pl);
        } else {
            validator.setSchemaDefs(null);
        }

        // May be null or empty when the chosen property or the step result is absent, which is
        // handled in the else branch.
        String xml = getXML();

        if (xml != null && xml.length() > 0) {
            // The test exec from the node's test case is passed along with the XML; the validator
            // then holds the errors from this run.
            validator.validate(nodeInfo.getTestCaseInfo().getTestExec(), xml);
            lastErrorList = validator.getSAXExceptionList();
            // A success message appears only when no errors were collected; otherwise the errors
            // are shown by `displayErrorList()`.
            if (lastErrorList == null || lastErrorList.size() < 1) {
                LisaGuiPanel.infoMsg(this, 
                    ModuleXML.resources.get("autogen.xml.AssertXMLValidator.str.1"), 
                    ModuleXML.resources.get("autogen.xml.AssertXMLValidatorEditor.str.27"));
            }
        } else {            
            // A missing document is reported as a single synthetic `SAXException` so that it
            // appears in the same error list.
            lastErrorList = new ArrayList();
            lastErrorList.add(new SAXException(ModuleLegacy.resources.get("assert.xmlvalidator.noxmlfound")));            
        }
        displayErrorList();
    }

    /**
     * Rebuilds the list model from scratch. Ignored messages come first and are checked; errors
     * from the last test run follow unchecked, leaving out any already ignored. For example, with
     * ignore list [A] and errors A and B, the list shows A (checked) then B (unchecked). In exact
     * mode every box is disabled.
     */
    private void displayErrorList() {
        DefaultListModel listModel = new DefaultListModel();
        JCheckBox box = null;
        String error = null;
        Iterator i = null;        
        if (ignoreList != null && ignoreList.size() > 0) {
            i = ignoreList.iterator();
            while (i.hasNext()) {
                error =(String) i.next();
                box = new JCheckBox(error);
                box.setToolTipText(error);
                box.setSelected(true);
                box.setBackground(Color.white);
                if (exactRB.isSelected()) {
                    box.setEnabled(false);
                } else {
                    box.setEnabled(true);
                }
                listModel.addElement(box);
            }
        }
        if (lastErrorList != null && lastErrorList.size() > 0) {
            i = lastErrorList.iterator();
            SAXException ex = null;
            while (i.hasNext()) {
                ex = (SAXException) i.next();
                error = ex.getMessage();
                // Messages are compared in enhanced form, because that is the checkbox text the
                // mouse adaptor adds to `ignoreList`.
                error = AssertXMLValidator.enhanceErrorMsg(error,ex);
                box = new JCheckBox(error);
                box.setToolTipText(error);
                box.setBackground(Color.white);
                if (exactRB.isSelected()) {
                    box.setEnabled(false);
                } else {
                    box.setEnabled(true);
                }
                // Uses `ignoreList` without a null check, which holds because `display()` always
                // leaves it non-null.
                if (!ignoreList.contains(error)) {
                    listModel.addElement(box);
                }   
            }
        }
        // Replacing the model discards any previous checkbox objects, so their checked state comes
        // only from `ignoreList`.
        errorDisplayList.setModel(listModel);
    }

    /**
     * An empty combo text is stored as null, so an empty string never reaches the validator;
     * `handleWSDLChange` follows the same rule.
     */
    private void handleDefaultSchemaChange() {
        String val = defaultSchema.getText();
        if (validator != null) {
            if (!StrUtil.isEmpty(val)) {
                validator.setDefaultSchema(val);
            } else {
                validator.setDefaultSchema(null);
            }
        }
    }

    private void handleWSDLChange() {
        String val = wsdlURL.getText();
        if (validator != null) {
            if (!StrUtil.isEmpty(val)) {
                validator.setWsdlURL(val);
            } else {
                validator.setWsdlURL(null);
            }
        }
    }

    /** reads the XML to validate from the chosen property, or from the step result when none is chosen */
    private String getXML() {
        // An empty key means the step's own result; otherwise the key names a state object in the
        // test exec.
        String key = propKey.getText();
        String val = null;
        Object o = null;
        if (StrUtil.isEmpty(key)) {
            o = nodeInfo.getRet();
        } else {
            o = nodeInfo.getTestCaseInfo().getTestExec().getStateObject(key);
        }
        if (o != null) {
            // An `XMLResultsCache` supplies its XML string; any other non-null object is cast to
            // `String`.
            if (o instanceof XMLResultsCache) {
                XMLResultsCache x = (XMLResultsCache) o;
                val = x.getXMLString();
            } else {
                val = (String) o;
            }
        }
        if (xmlFragment.isSelected() && val != null) {
            // In fragment mode an XML declaration is put in front of the text before it is
            // validated.
            val = "<?xml version=\"1.0\" ?>" + val;
        }
        return val;
    }

    
    /**
     * Errors from the most recent test run only; null until the first run, and never persisted by
     * `save()`.
     */
    private List lastErrorList;
    
    
    
    /**
     * The list stores `JCheckBox` objects, so the renderer returns the element itself; the
     * `isSelected` and focus arguments are ignored and each box shows its own checked state.
     */
    class ErrorListCellRenderer implements ListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            JCheckBox box = (JCheckBox) value;
            return box;
        }
    }

    /**
     * In expression mode a press toggles the selected box and keeps `ignoreList` in step: checking
     * adds its text, unchecking removes one matching entry. In exact mode nothing changes.
     */
    class ErrorListMouseAdaptor extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            JCheckBox box = (JCheckBox) errorDisplayList.getSelectedValue();
            if (box != null) {
                if (!exactRB.isSelected()) {
                    if (!box.isSelected()) {
                        box.setSelected(true);
                        ignoreList.add(box.getText());
                    } else {
                        box.setSelected(false);
                        ignoreList.remove(box.getText());
                    }
                }
                // A renderer component is only painted, never live, so the list is repainted
                // afterwards to show the box's new state.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SwingMisc.repaintContainer(errorDisplayList);
                    }
                });
            }
        }
    }
}
