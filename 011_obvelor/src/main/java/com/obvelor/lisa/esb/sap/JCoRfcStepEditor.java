package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.GridPanel;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;

/**
 * An editor panel for a {@link JCoRfcStepController}: the destination, the RFC name and the
 * import and table parameters, kept as RFC_Params_V2 XML.
 */
public class JCoRfcStepEditor extends JCoStepEditorBase {

    @NonNls
    public static final String CLASS = JCoRfcStepEditor.class.getName();

    @NonNls
    private static final String PARAMS_V2 = "RFC_Params_V2";
    @NonNls
    private static final String IMPORT_PARAMS = "RFC_Import_Params";
    @NonNls
    private static final String TABLE_PARAMS = "RFC_Table_Params";

    static {
        cat = LogFactory.getLog(JCoRfcStepEditor.class);
    }

    private JCoRfcStep rfcStep;
    private final JTextField rfcNameTF = new JTextField(30);
    private JCoRfcStepParamPanel importParamsPanel;
    private JCoRfcStepParamPanel tableParamsPanel;
    private JPanel paramsPanel;

    /**
     * Builds the V1 import parameters, one name/value entry each, as children of root.
     */
    public static Element getRfcImportParamsFromParameterListV1(Element root, String rfcName, ParameterList params) {
        if (params != null) {
            for (String key : params.getKeyArray()) {
                if (JCoRfcStep.RFC_NAME.equals(key) || PARAMS_V2.equals(key)) {
                    continue;
                }
                Element field = new Element(key);
                String value = params.get(key);
                field.appendChild(value == null ? "" : value);
                root.appendChild(field);
            }
        }
        return root;
    }

    /**
     * @return the root element of the parameter XML held by the parameter, or null when it is empty
     *         or not XML
     */
    public static Element getParamsElementFromParameter(Parameter param) {
        String xml = param == null ? null : param.getValue();
        if (StringUtils.isBlank(xml)) {
            return null;
        }
        try {
            return new Builder().build(new StringReader(xml)).getRootElement();
        } catch (Exception e) {
            cat.warn("Could not read the RFC parameters " + param.getKey() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Adds one empty element per field of the record: structures get their fields, tables one
     * row of their fields.
     */
    private static Element recordToTemplate(Element parent, JCoRecord record) {
        int fieldIndex = 0;
        for (JCoField field : record) {
            Element e = new Element(field.getName());
            if (field.getType() == 17) {
                recordToTemplate(e, record.getStructure(fieldIndex));
            } else if (field.getType() == 99) {
                recordToTemplate(e, record.getTable(fieldIndex));
            }
            parent.appendChild(e);
            fieldIndex++;
        }
        return parent;
    }

    @Override
    protected void setup() {
        ni = (TestNodeInfo) getController();
        stepBase = rfcStep = ((JCoRfcStepController) ni).getStep();
        NAME = rfcStep.getTypeName();

        setupBasePanel();
        setupParamsPanel();

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());
        tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        tabs.add(ModuleESB.resources.get("sap.jco.base.base"), basePanel);
        tabs.add(ModuleESB.resources.get("sap.jco.rfc.params"), paramsPanel);
        add(tabs, BorderLayout.CENTER);
    }

    @Override
    protected void setupBasePanel() {
        super.setupBasePanel();
        GridPanel serverConn = new GridPanel(2);
        serverConn.add(ModuleESB.resources.get("sap.jco.dest.asset.destination.col"), selector);
        serverConn.add(ModuleESB.resources.get("sap.jco.rfc.name"), rfcNameTF);
        addOtherBaseComps(serverConn);
        basePanel = new JPanel();
        basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.Y_AXIS));
        basePanel.add(serverConn.getPanel());
    }

    private void setupParamsPanel() {
        importParamsPanel = new JCoRfcStepParamPanel(ModuleESB.resources.get("sap.jco.rfc.import.params"), true, new ArrayList<String>(), IMPORT_PARAMS);
        tableParamsPanel = new JCoRfcStepParamPanel(ModuleESB.resources.get("sap.jco.rfc.table.params"), true, new ArrayList<String>(), TABLE_PARAMS);
        JPanel both = new JPanel(new GridLayout(2, 1));
        both.add(importParamsPanel);
        both.add(tableParamsPanel);

        fillButton = new JButton(ModuleESB.resources.get("sap.jco.rfc.fill.params"));
        fillButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fillParams();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(fillButton);

        paramsPanel = new JPanel(new BorderLayout());
        paramsPanel.add(both, BorderLayout.CENTER);
        paramsPanel.add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Reads the parameters of the named RFC from the SAP system and shows them as empty templates.
     */
    private void fillParams() {
        String rfcName = rfcNameTF.getText().trim();
        if (rfcName.length() == 0) {
            LisaGuiPanel.infoMsg(this, NAME, ModuleESB.resources.get("sap.jco.rfc.need.name"));
            return;
        }
        save();
        TestExec ts = ni.getTestCaseInfo().getTestExec();
        try {
            Map<String, JCoParameterList> params = rfcStep.getFuncInputParams(ts, rfcName);
            JCoParameterList importParams = params.get(IMPORT_PARAMS);
            JCoParameterList tableParams = params.get(TABLE_PARAMS);
            importParamsPanel.setXmlDoc(new Document(importParams == null ? new Element(IMPORT_PARAMS) : recordToTemplate(new Element(IMPORT_PARAMS), importParams)));
            tableParamsPanel.setXmlDoc(new Document(tableParams == null ? new Element(TABLE_PARAMS) : recordToTemplate(new Element(TABLE_PARAMS), tableParams)));
        } catch (Throwable t) {
            LisaGuiPanel.errorMsg(this, NAME, ModuleESB.resources.get("sap.jco.base.connect.fail") + t.getMessage(), t);
        }
    }

    @Override
    protected String getTestButtonLabel() {
        return ModuleESB.resources.get("sap.jco.base.test.conn");
    }

    @Override
    protected void addOtherBaseComps(GridPanel serverConn) {
        serverConn.add("", execholderP);
    }

    @Override
    protected void execute() {
        String msg = isEditorValid();
        if (!StringUtils.isEmpty(msg)) {
            LisaGuiPanel.infoMsg(this, NAME, msg);
            return;
        }
        save();
        JCoIDocSenderStepEditor.execTest(rfcStep, this);
    }

    @Override
    public void display() {
        super.display();
        ParameterList params = rfcStep.getRfcNameParams();
        if (params == null) {
            return;
        }
        String rfcName = params.get(JCoRfcStep.RFC_NAME);
        rfcNameTF.setText(rfcName == null ? "" : rfcName);
        Element importRoot;
        if (params.containsKey(PARAMS_V2)) {
            importRoot = getParamsElementFromParameter(params.getParameter(IMPORT_PARAMS));
            Element tableRoot = getParamsElementFromParameter(params.getParameter(TABLE_PARAMS));
            if (tableRoot != null) {
                tableParamsPanel.setXmlDoc(new Document(tableRoot.copy()));
            }
        } else {
            importRoot = getRfcImportParamsFromParameterListV1(new Element(IMPORT_PARAMS), rfcName, params);
        }
        if (importRoot != null) {
            importParamsPanel.setXmlDoc(new Document(importRoot.copy()));
        }
    }

    public String isEditorValid() {
        if (selector.getRefAsset() == null) {
            tabs.setSelectedComponent(basePanel);
            return ModuleESB.resources.get("sap.jco.base.missing.value") + ModuleESB.resources.get("sap.jco.dest.asset.destination.asset.missing") + ".";
        }
        if (onError.getCurrentNode() == null) {
            tabs.setSelectedComponent(basePanel);
            return ModuleESB.resources.get("sap.jco.base.need.on.error.value");
        }
        if (rfcNameTF.getText().trim().length() == 0) {
            tabs.setSelectedComponent(basePanel);
            return ModuleESB.resources.get("sap.jco.rfc.need.name");
        }
        return null;
    }

    @Override
    public void save() {
        super.save();
        ParameterList params = new ParameterList();
        params.addParameter(new Parameter(PARAMS_V2, ""));
        params.addParameter(new Parameter(JCoRfcStep.RFC_NAME, rfcNameTF.getText().trim()));
        Document importDoc = importParamsPanel.getXmlDoc();
        if (importDoc != null) {
            params.addParameter(new Parameter(IMPORT_PARAMS, importDoc.getRootElement().toXML()));
        }
        Document tableDoc = tableParamsPanel.getXmlDoc();
        if (tableDoc != null) {
            params.addParameter(new Parameter(TABLE_PARAMS, tableDoc.getRootElement().toXML()));
        }
        rfcStep.setRfcNameParams(params);
    }
}
