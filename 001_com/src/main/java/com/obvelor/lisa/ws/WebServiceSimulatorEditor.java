package com.obvelor.lisa.ws;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.TableButtonBar;
import com.obvelor.lisa.dynexec.axis.TwoStepWebService1;
import com.obvelor.lisa.dynexec.axis.WSClientGenUtil;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.DeprecationDialog;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.gui.TestManager;
import com.obvelor.lisa.simulator.webservice.helper.BindingOperationEntry;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.FullyShowTree;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.garvarix.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This is the web service simulator LISA node editor.
 * 
 */
public class WebServiceSimulatorEditor extends CustomEditor {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.ws.WebServiceSimulatorEditor";

    private static final Log log = LogFactory.getLog(CLASS);

    private static final boolean debug = log.isDebugEnabled();

    public static final String NAME = WebServiceSimulatorController.NAME;

    private static final String title = ModuleLegacy.resources.get("ws.simulator.node.title");

    private static final javax.swing.ImageIcon autoIcon = ModuleLegacy.resources.getIcon("icon.fast-plus-light");

    public static final String DEFAULT_PKG_NAME = "com.obvelor.ws.sim.";

    protected WebServiceSimulatorController ni;

    protected PrefillCombo wsdlTF;

    protected JTextField testcaseTF;

    protected JTextField wsNameTF;

    protected ParametersJTablePanel namespaceMappingTable;

    // Top-level panel.
    protected JPanel main;

    protected JPanel basic;

    protected JPanel advanced;

    protected JPanel bottomBasicPanel;

    protected JSplitPane wsdlEditorSplitPane;

    protected JButton simulateBtn;

    protected JButton loadBtn;

    protected JButton advancedBtn;

    protected Component browseBtn;

    protected Component testcaseBtn;

    protected JDialog advncedJD = null;

    private JCheckBox useDefaultPackage;

    private JCheckBox useSinglePackage;

    private JCheckBox forceNoWrapCheckbox;

    // Stores all of the WS Method Tables in the tabbed pane.
    // Defined so that 'save' can iterate through these and
    // interrogate them for data.
    protected Hashtable tableMap = new Hashtable();

    // Map of BindingOperationEntries associated with this node.
    // Edits inside the WSDL viewer (JTable) update this map.
    // If the TC file changes/clears, then the data in this map
    // become stale, cleared, or should be otherwise adjusted.
    //
    // At save()-time, this map is dumped into the node
    protected Hashtable bindingOperationMap;

    // The WSDL definition we're working with.
    // Read from the WSDL location when the editor is displayed.
    protected Definition definition;

    // TestCase nodes for building a JComboBox for
    // user to select when editing WSDL into simulator capabilities
    protected List testStepList;

    // Column names for general WS Method Table.
    private String[] columnNames = {
            ModuleLegacy.resources.get("ws.simulator.editor.column.methodName"),
            ModuleLegacy.resources.get("ws.simulator.editor.column.stepName"),
            ModuleLegacy.resources.get("ws.simulator.editor.column.toEnd"),
            ModuleLegacy.resources.get("ws.simulator.editor.column.propertyName"),
            ModuleLegacy.resources.get("ws.simulator.editor.column.returnType") };

    private WSDLLocator locator;

    // //////////////////////////////////////////////////
    // //////////////////// Editor //////////////////////
    // //////////////////////////////////////////////////

    /**
     * Display the details
     */
    public void display() {
        if (debug) {
            log.debug("enter:display");
        }

        // The components are built only on the first call, or if the combo was never created.
        // Later calls reuse the same panels and only reload values from the step. The deprecation
        // dialog therefore appears once per build of the editor, not on every display.
        if ((this.ni == null) || (wsdlTF == null)) {
            this.ni = (WebServiceSimulatorController) super.getController().getTestNode();

            // create vis components
            basic = setupBasic();

            setLayout(new BorderLayout());
            add(basic, BorderLayout.CENTER);

            DeprecationDialog.displayDialog(TestManager.getLisaFrame(), ModuleLegacy.resources
                    .get("ws.simulator.message.deprecation.title"), getClass().getName(),
                    ModuleLegacy.resources.get("ws.simulator.message.deprecation"),
                    ModuleLegacy.resources.get("ws.simulator.message.deprecation.help.url"));
        }

        // Put values from the Step object into the UI

        WebServiceSimulatorNode node = this.ni.getStep();

        // Fields are filled from the step before the WSDL is read, because readWSDLDefinition
        // takes its location and service name from these fields rather than from the node.
        wsdlTF.setText(node.getWSDLFileName());
        this.testcaseTF.setText(node.getTestCaseFileName());
        this.wsNameTF.setText(node.getWebServiceName());

        // Setting these check boxes fires the useDefaultPackage change listener, so
        // useSinglePackage ends up enabled or disabled to match the stored default-package choice.
        useDefaultPackage.setSelected(node.getUseDefaultPckage());
        useSinglePackage.setSelected(node.isUseSinglePackage());
        forceNoWrapCheckbox.setSelected(node.getForceNoWrap());

        namespaceMappingTable.getTableModel().setParameters(node.getNamespaceMapping());

        // Process the binding-op-map, looking for an item for each
        // step + method and a value (TRUE or FALSE = execute at the end)
        this.bindingOperationMap = node.getBindingOperationMap();

        if (debug) {
            log.debug("The node's bindingOpMap contains " + bindingOperationMap.size() + " entries");
        }

        // Go get the WSDL definition & recreate the ws stuff in the
        // editor window.
        if (!isBlankOrNull(this.wsdlTF)) {
            // A failed read is only logged. definition keeps its earlier value, which may be null
            // on the first display, and the bottom pane is then rebuilt from that earlier value or
            // not built at all.
            try {
                if (debug) {
                    log.debug("Reading WSDL file...");
                }

                setDefinitions();
            } catch (Exception e) {
                log.error(e);
            }
        }

        // Force rebuilding of the bottom pane of the editor
        // when a WSDL definition is available.
        if (this.definition != null) {
            refreshBottomBasicPanel();
        }

        if (debug) {
            log.debug("exit:display");
        }
    }

    /**
     * Both fields are left untouched when processWSDL returns null, so a failed lookup does not
     * clear a previously loaded definition.
     */
    private void setDefinitions() throws Exception {
        WSUtilities.WSDLResults results = readWSDLDefinition();
        if (results != null) {
            this.definition = results.getDefinition();
            this.locator = results.getLocator();
        }
    }

    /**
     * Test whether or not we have all of the needed details and such
     * 
     * @return null pass; otherwise fail message.
     */
    public String isEditorValid() {

        // This check trims the combo text directly, so a location made only of spaces is rejected
        // before any property expansion happens.
        if (this.wsdlTF.getText().trim().length() == 0) {
            return ModuleLegacy.resources.get("ws.simulator.message.wsdl.required");
        }

        if (isBlankOrNull(this.wsNameTF)) {
            return ModuleLegacy.resources.get("ws.simulator.message.jarname.required");
        }

        // The web service name might contain property-variable references,
        // so resolve them before validating it.
        String wsName = this.wsNameTF.getText();
        // The name may hold property references, so it is expanded against the current test state
        // first. Only the expanded form must pass validateName.
        wsName = this.ni.getTestCaseInfo().getTestExec().parseInState(wsName);

        if (!validateName(wsName)) {
            return ModuleLegacy.resources.get("ws.simulator.message.jarname.invalid");
        }

        // All validation passes
        return null;
    }

    /**
     * Save the contents of the visual fields into the target node.
     */
    public void save() {
        // The node response is recorded under the step's name before any field is copied into the
        // step.
        this.ni.getTestCaseInfo().getTestExec()
                .saveNodeResponse(this.ni.getName(), this.ni.getRet());

        WebServiceSimulatorNode node = this.ni.getStep();

        // Save everything but the things done below
        node.setWSDLFileName(wsdlTF.getText());
        // A new test case file makes the step list stale, so the next display reads it again.
        if (!testcaseTF.getText().equals(node.getTestCaseFileName())) {
            clearStaleData();
        }
        node.setTestCaseFileName(testcaseTF.getText());
        node.setWebServiceName(this.wsNameTF.getText());
        node.setForceNoWrap(forceNoWrapCheckbox.isSelected());

        node.setUseDefaultPackage(useDefaultPackage.isSelected());
        node.setUseSinglePackage(useSinglePackage.isSelected());

        node.setNamespaceMapping(namespaceMappingTable.getTableModel().getParameters());

        // set the WS Method Table data
        // into the bindingOpInfo such that
        // the node knows about the users' choices

        // clear out whatever was stored already before adding
        node.getBindingOperationMap().clear();

        // Only tables built for the current definition live in tableMap. Operations without a
        // table get no entry, because the node's map was cleared just above.
        Iterator tableIter = tableMap.values().iterator();

        while (tableIter.hasNext()) {
            MethodTable methodTable = (MethodTable) tableIter.next();

            // Because WS Method Tables are wrapped in a SortedTableModel,
            // we have to unwrap that SortedTableModel to get the desired
            // TableModel.
            TableModel model = ITKOJTable.getUnwrappedModel(methodTable.getModel());

            // Get the unwrapped model & process it
            if (model instanceof MethodTableModel) {
                // Column indices 0 to 4 follow the order of columnNames: method, step, to-end,
                // property, return type. Reordering columnNames needs these reads changed too.
                // Column 2 must never hold null, since booleanValue() is called on it.
                MethodTableModel tableModel = (MethodTableModel) model;

                int rowCount = tableModel.getRowCount();

                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    String methodName = (String) tableModel.getValueAt(rowIndex, 0);
                    String stepName = (String) tableModel.getValueAt(rowIndex, 1);
                    Boolean toEnd = (Boolean) tableModel.getValueAt(rowIndex, 2);
                    String propertyName = (String) tableModel.getValueAt(rowIndex, 3);
                    String returnType = (String) tableModel.getValueAt(rowIndex, 4);

                    // The service QName and port come from the model, not from the rows, so each
                    // table writes entries only for its own service and port.
                    BindingOperationEntry bindingOpInfo = new BindingOperationEntry(
                            tableModel.getServiceQName(), tableModel.getPortName(), methodName,
                            stepName, toEnd.booleanValue(), propertyName, returnType);

                    // save whatever the user did with the node properties
                    if (debug) {
                        log.debug("Saving BindingOperation: "
                                + bindingOpInfo.getBindingOperationName());
                    }

                    node.putBindingOperationEntry(bindingOpInfo);
                }
            }
        }

        // Keep the editor's map in sync with the node's map
        this.bindingOperationMap = node.getBindingOperationMap();
    }

    // //////////////////////////////////////////////////
    // //////////////// Component Setup /////////////////
    // //////////////////////////////////////////////////
    /**
     * Create and initialize the components for this dialog
     */
    private void initComponents() {

        // Initialization of text fields and combo
        wsdlTF = new PrefillCombo("wsdl.url.key", null, TwoStepWebService1.PRE_DEF_WSDLS,
                LisaPrefs.getLisaPrefsObj(), true, null);

        testcaseTF = new ITKOTextField(30);
        wsNameTF = new ITKOTextField(30);

        wsdlTF.getCombo().setToolTipText(
                ModuleLegacy.resources.get("ws.simulator.editor.tooltip.wsdl"));

        testcaseTF.setToolTipText(ModuleLegacy.resources.get("ws.simulator.editor.tooltip.tcfilename"));

        wsNameTF.setToolTipText(ModuleLegacy.resources
                .get("ws.simulator.editor.tooltip.webServiceName"));

        // Create a browse button for WSDL files
        LisaBrowseForStreamButton bsb = new LisaBrowseForStreamButton(true, new SimpleFileFilter(
                new String[] { "xml", "wsdl" }, ModuleLegacy.resources
                        .get("ws.simulator.fileopen.wsdl")), wsdlTF.getComponent());
        bsb.setReturnURL(true);
        bsb.setDoClasspath(false);
        bsb.setDoURL(false);
        bsb.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
        this.browseBtn = bsb.getComponent();

        // Setup a special LisaBrowseButton to look only for TST files
        LisaBrowseForStreamButton ssb = new LisaBrowseForStreamButton(true, new SimpleFileFilter(
                new String[] { "tst" }, ModuleLegacy.resources.get("menu.fileopen.tc")),
                this.testcaseTF);
        ssb.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
        this.testcaseBtn = ssb.getComponent();

        loadBtn = new JButton(ModuleLegacy.resources.get("ws.simulator.editor.button.load"));
        loadBtn.setToolTipText(ModuleLegacy.resources.get("ws.simulator.editor.button.load.tooltip"));
        loadBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    doLoad();
                } catch (Exception err) {
                    log.error(err.toString());

                    LisaGuiPanel.errorMsg(WebServiceSimulatorEditor.this,
                            WebServiceSimulatorEditor.title, err.getMessage(), err);
                }
            }
        });

        simulateBtn = new JButton(ModuleLegacy.resources.get("ws.simulator.editor.button.simulate"));
        simulateBtn.setToolTipText(ModuleLegacy.resources
                .get("ws.simulator.editor.button.simulate.tooltip"));
        simulateBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSimulate();
            }
        });

        advancedBtn = new JButton(ModuleLegacy.resources.get("ws.simulator.editor.button.advanced"));

        advancedBtn.setToolTipText(ModuleLegacy.resources
                .get("ws.simulator.editor.button.advanced.tooltip"));
        advancedBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doAdvancedDialog();
            }
        });

        // Unticking the default package disables the single-package box through the listener
        // below. The single-package choice is kept and saved even while it is disabled.
        useDefaultPackage = new JCheckBox(ModuleWS.resources
                .get("autogen.dynexec.axis.TwoStepWebService1.str.10"));

        forceNoWrapCheckbox = new JCheckBox(ModuleLegacy.resources
                .get("ws.simulator.editor.checkbox.forceNoWrap"));

        useSinglePackage = new JCheckBox(ModuleWS.resources
                .get("autogen.dynexec.axis.TwoStepWebService1.str.11"));
        // use a tool tip to describe this setting
        useSinglePackage.setToolTipText(ModuleWS.resources
                .get("autogen.dynexec.axis.TwoStepWebService1.str.12"));

        useDefaultPackage.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                useSinglePackage.setEnabled(useDefaultPackage.isSelected());
            }
        });

        namespaceMappingTable = new ParametersJTablePanel(false);
        namespaceMappingTable.setPopupCommandsEnabled(true);
        namespaceMappingTable.getTableModel().setColumnNames(
                ModuleLegacy.resources.get("axis.twostep1.namespaceColOneL"),
                ModuleLegacy.resources.get("axis.twostep1.namespaceColTwoL"));

    }

    private JPanel setupBasic() {
        initComponents();

        JPanel top = buildTopBasicPanel();

        JPanel holder = new JPanel();
        holder.setLayout(new BoxLayout(holder, BoxLayout.Y_AXIS));

        holder.add(top);

        return holder;
    }

    private JPanel buildTopBasicPanel() {
        JLabel wsdBaseLabel = new JLabel(ModuleLegacy.resources
                .get("ws.simulator.editor.label.wsdl"));
        JLabel tcFnLabel = new JLabel(ModuleLegacy.resources
                .get("ws.simulator.editor.label.tcfilename"));

        // rows described as top-to-bottom

        FormLayout layout = new FormLayout(
                // cols
                "right:pref, 4dlu, f:75dlu:grow, 4dlu, f:pref:n",
                // rows
                "pref," + "  2dlu," + " pref," + " 8dlu," + " pref," + " 2dlu," + " pref,"
                        + " 2dlu," + " pref," + " 2dlu," + " pref"

        );

        // Rows 3, 7, 9 and 11 hold the field and button rows, and grouping them gives them all the
        // same height. Rows 5 and 1 are the separators and the rest are gaps, so adding a row
        // shifts these numbers.
        layout.setRowGroups(new int[][] { { 3, 7, 9, 11 } });

        PanelBuilder builder = new PanelBuilder(layout);
        builder.setDefaultDialogBorder();
        CellConstraints cc = new CellConstraints();

        String strTestCase = ModuleLegacy.resources.get("ws.simulator.editor.separator.testCase");
        String strWebService = ModuleLegacy.resources.get("ws.simulator.editor.separator.webService");
        String strTestCaseFileName = ModuleLegacy.resources
                .get("ws.simulator.editor.label.tcfilename");
        String strWSDL = ModuleLegacy.resources.get("ws.simulator.editor.label.wsdl");
        String strWsName = ModuleLegacy.resources.get("ws.simulator.editor.label.webServiceName");

        // Every cc.xy row number below must match an odd "pref" row in the layout string above.
        // Even rows are the spacers.
        builder.addSeparator(strTestCase, cc.xyw(1, 1, 5));
        builder.addLabel(strTestCaseFileName, cc.xy(1, 3));
        builder.add(testcaseTF, cc.xy(3, 3));
        builder.add(testcaseBtn, cc.xy(5, 3));

        builder.addSeparator(strWebService, cc.xyw(1, 5, 5));
        builder.addLabel(strWSDL, cc.xy(1, 7));
        builder.add(wsdlTF.getComponent(), cc.xy(3, 7));
        builder.addLabel(strWsName, cc.xy(1, 9));
        builder.add(this.wsNameTF, cc.xy(3, 9));
        builder.add(browseBtn, cc.xy(5, 7));
        builder.add(advancedBtn, cc.xy(5, 9));
        builder.add(loadBtn, cc.xy(5, 11));

        return builder.getPanel();
    }

    // refresh the whole business..
    private void refreshBottomBasicPanel() {
        if (debug) {
            log.debug("enter:refreshBottomBasicPanel");
        }

        // Without a definition there is nothing to show, and the previous bottom pane, if any, is
        // left in place.
        if (this.definition == null) {
            return;
        }

        try {
            // The old pane is removed before a new one is added, otherwise repeated refreshes
            // would stack panes under the top panel.
            if (bottomBasicPanel != null) {
                basic.remove(bottomBasicPanel);
            }

            bottomBasicPanel = buildBottomBasicPanel();

            basic.add(bottomBasicPanel);
            basic.revalidate();
            basic.repaint();
        } catch (Exception e) {
            log.error(e);
        }

        if (debug) {
            log.debug("exit:refreshBottomBasicPanel");
        }
    }

    /**
     * build the TwoPane editor.
     */
    private JPanel buildBottomBasicPanel() throws Exception {
        if (debug) {
            log.debug("enter:buildBottomBasicPanel");
        }

        // The step list is read only while it is null, so a changed test case file shows up only
        // after clearStaleData resets it. The file name may hold properties and is expanded first.
        // A read failure propagates to refreshBottomBasicPanel, which logs it and keeps the old
        // pane.
        if ((this.testStepList == null) && !isBlankOrNull(this.testcaseTF)) {
            String tcfn = testcaseTF.getText();
            tcfn = this.ni.getTestCaseInfo().getTestExec().parseInState(tcfn);

            testStepList = readStepNames(tcfn);
        }

        JScrollPane treeView = buildWSDLTreeView();
        JTabbedPane tableView = buildWSDLTableView();

        this.wsdlEditorSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeView, tableView);

        // Create button bar panel.
        ButtonBarBuilder bbb = new ButtonBarBuilder();
        bbb.addGlue();
        bbb.addGriddedButtons(new JButton[] { simulateBtn });
        bbb.addGlue();
        JPanel btnbar = bbb.getPanel();

        FormLayout layout = new FormLayout("fill:pref:grow", "center:default:grow, 2dlu, pref");
        PanelBuilder builder = new PanelBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.add(wsdlEditorSplitPane, cc.xy(1, 1));
        builder.add(btnbar, cc.xy(1, 3));

        JPanel panel = builder.getPanel();
        panel.setBorder(new TitledBorder(new EtchedBorder(), ModuleLegacy.resources
                .get("ws.simulator.editor.separator.webServiceMethodEditor"),
                TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION));

        if (debug) {
            log.debug("exit:buildBottomBasicPanel");
        }

        return panel;
    }

    /**
     * Builds WSDL Tree Panel
     * 
     * @return a scroll pane holding the WSDL tree
     */
    private JScrollPane buildWSDLTreeView() {

        // Build Real Tree Model for JTree to display
        TreeModel root = buildMyTreeModel();

        // Create a JTree to represent the WSDL's contents
        JTree tree = new FullyShowTree(root);
        tree.putClientProperty("JTree.lineStyle", "Angled");
        // Row 1 is expanded while the root is still visible. With the root as row 0, this is the
        // first service node.
        tree.expandRow(1); // Expands the Services Node
        tree.setShowsRootHandles(true); // Dark trick to hide "empty" root
        DefaultTreeSelectionModel tsm = new DefaultTreeSelectionModel();
        tsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setSelectionModel(tsm);
        // The root node carries no label, so it is hidden and its children, one per service,
        // appear as top-level nodes with handles.
        tree.setRootVisible(false); // Dark trick to hide "empty" root
        // Register a MouseListener that we can choose to use
        tree.addMouseListener(new ModelTreeMouseAdapter());

        // Create a JScrollPane with the Tree inside
        JScrollPane scrollPane = new JScrollPane(tree);

        return scrollPane;
    }

    /**
     * Builds a Tree model from the available bindings acquired by loading the WSDL file.
     * 
     * @return the tree model of services, ports and operations
     */
    private TreeModel buildMyTreeModel() {

        // Every service is represented by a node
        // Every port for every service has a node
        // Every operation/method for every binding/port has a node
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();

        // ............................Service Node..........

        // Service QName - the child node of the "root"(hidden by "trick")
        Iterator serviceIter = this.definition.getServices().values().iterator();

        while (serviceIter.hasNext()) {
            Service service = (Service) serviceIter.next();
            // Creating Service Node with some data
            // At this point it is just a name
            String serviceName = ModuleWS.resources.get("autogen.ws.WebServiceSimulatorEditor.str.0", service.getQName().getLocalPart());
            // Services, ports and operations appear in the iteration order of the definition's
            // maps, the same order buildWSDLTableView uses for its tabs.
            DefaultMutableTreeNode serviceNode = new DefaultMutableTreeNode(serviceName);
            root.add(serviceNode);

            // ............................Port Node..........

            // Port name - the child node of "service"
            Iterator portIter = service.getPorts().values().iterator();

            while (portIter.hasNext()) {
                Port port = (Port) portIter.next();
                // Creating Port Node
                DefaultMutableTreeNode portNode = new DefaultMutableTreeNode(port.getName());
                serviceNode.add(portNode);

                // .............Binding Operations (aka Methods) Node....

                // Binding Operation name - the child node of "port"
                Iterator bindingOpIter = port.getBinding().getBindingOperations().iterator();

                while (bindingOpIter.hasNext()) {
                    BindingOperation op = (BindingOperation) bindingOpIter.next();
                    // Creating a node for the op details
                    DefaultMutableTreeNode bindingOpNode = new DefaultMutableTreeNode(op.getName());
                    portNode.add(bindingOpNode);
                }
            }
        }

        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        return treeModel;
    }

    /**
     * Builds a tabbed pane with one method table per service port.
     * 
     * @return the tabbed pane of method tables
     */
    private JTabbedPane buildWSDLTableView() {
        JTabbedPane tabbedPane = new JTabbedPane();

        // Add a tab for each service/port in the definition
        Iterator serviceIter = this.definition.getServices().values().iterator();

        while (serviceIter.hasNext()) {
            Service service = (Service) serviceIter.next();

            Iterator portIter = service.getPorts().values().iterator();

            while (portIter.hasNext()) {
                Port port = (Port) portIter.next();

                // Each call also registers the table in tableMap under the service QName and port
                // name. A second build for the same pair replaces the earlier table.
                JComponent panel = buildWebServiceMethodsTable(service, port);

                tabbedPane.addTab(port.getName(), panel);
            }
        }
        return tabbedPane;
    }

    /**
     * Create a full table of the method data for a particular port & binding
     * 
     * If no entry for the service, port and binding operation is found in bindingOperationMap then a new (empty) entry is
     * created for the table. If it does exist, then those values get loaded into the table appropriately.
     * 
     * @param service the service the port belongs to
     * @param port the port whose binding operations are listed
     * @return a scroll pane holding the method table
     */

    private JComponent buildWebServiceMethodsTable(Service service, Port port) {
        if (debug) {
            log.debug("enter:buildWebServiceMethodsTable");
        }

        MethodTableKey key = new MethodTableKey(service.getQName(), port.getName());

        int row = 0;

        Iterator bindingOpIter = port.getBinding().getBindingOperations().iterator();

        // Set the decimal precision format for the number of test nodes
        int methodCount = port.getBinding().getBindingOperations().size();
        DecimalFormat format = getStepNameFormat(methodCount);

        // structure for building arrays for the data table
        //
        // Build the data object for prepopulating the table
        Object data[][] = new Object[methodCount][5];

        while (bindingOpIter.hasNext()) {
            BindingOperation bindingOp = (BindingOperation) bindingOpIter.next();

            // Create a "lookup key" used to search for a previously stored
            // binding-operation entry
            BindingOperationEntry bopKey = new BindingOperationEntry(service.getQName(),
                    port.getName(), bindingOp.getName());
            BindingOperationEntry bopValue = (BindingOperationEntry) this.bindingOperationMap
                    .get(bopKey);

            // The default entry is added to the shared map so that later lookups find it. It is
            // added even if the user never saves.
            if (bopValue == null) {
                log.debug("buildWebServiceMethodsTable: no entry for " + bopKey);

                // A match wasn't found; store a 'default' for the future
                bopValue = new BindingOperationEntry(service.getQName(), port.getName(), bindingOp
                        .getName());

                this.bindingOperationMap.put(bopKey, bopValue);

                data[row][0] = bindingOp.getName();
                // Default step names are the resource prefix followed by the 1-based row number.
                // With a prefix P, row 0 gives "P1" and row 11 gives "P12", because the "0"
                // pattern prints the number with no padding.
                data[row][1] = new String(format.format(row + 1));
                data[row][2] = new Boolean(false);
                data[row][3] = new String("");
                data[row][4] = new String("");
            } else {
                if (debug) {
                    log.debug("buildWebServiceMethodsTable: found entry: " + bopValue);
                }

                // A match was found
                data[row][0] = bindingOp.getName();
                data[row][1] = bopValue.getStepName();
                data[row][2] = new Boolean(bopValue.getToEnd());
                data[row][3] = bopValue.getPropertyName();

                // A stored entry with no return type is shown as "void", while new rows show an
                // empty string.
                if (bopValue.getReturnType() != null) {
                    data[row][4] = bopValue.getReturnType();
                } else {
                    data[row][4] = "void";
                }
            }

            row++;
        }

        // Create a new JTable and add it to a JScrollPane
        MethodTable table = new MethodTable();
        MethodTableModel tableModel = new MethodTableModel(data, columnNames);
        tableModel.setServiceQName(service.getQName());
        tableModel.setPortName(port.getName());

        // Without a test case file there are no step names to pick from, so method cells are made
        // read-only through the model.
        if (isBlankOrNull(this.testcaseTF)) {
            tableModel.setIsMethodEditable(false);
        }

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The model is wrapped for sorting. save() has to unwrap it, and row indices there refer
        // to the unwrapped model, not to the sorted view.
        table.setModel(new SortedTableModel(tableModel));

        // If a test case file name was selected & read,
        // use those step names as a pick list in the table
        if ((testStepList != null) && !testStepList.isEmpty()) {
            TableColumn tc = table.getColumnModel().getColumn(1);
            JComboBox comboBox = new JComboBox();
            Iterator iter = testStepList.iterator();

            while (iter.hasNext()) {
                comboBox.addItem(iter.next());
            }

            tc.setCellEditor(new DefaultCellEditor(comboBox));
        }

        this.tableMap.put(key, table);

        JScrollPane scrollPane = new JScrollPane(table);

        if (debug) {
            log.debug("exit:buildWebServiceMethodsTable");
        }

        return scrollPane;
    }

    /**
     * Returns the Decimal format used to build default step names: the step name prefix followed by a number.
     * 
     * @param numSteps the number of steps (not used by the format)
     * @return the step name format
     */
    private static DecimalFormat getStepNameFormat(int numSteps) {
        // numSteps has no effect. The format is always the prefix followed by "0", which prints an
        // integer with at least one digit.
        StringBuffer sb = new StringBuffer(ModuleLegacy.resources
                .get("ws.simulator.editor.stepName.prefix"));
        sb.append("0");

        return new DecimalFormat(sb.toString());
    }

    // //////////////////////////////////////////////////
    // ////////////////// Action Handlers ///////////////
    // //////////////////////////////////////////////////
    /**
     * Validates and saves the editor, then shows the deprecation message.
     */
    private void doSimulate() {
        if (debug) {
            log.debug("enter: doSimulate");
        }

        // Code needed to first determine this node editor's
        // validity. If the editor's state is valid, then
        // call save() on the editor.
        String msg = isEditorValid();

        // Nothing is saved while the editor is invalid. The error message is the first failing
        // check returned by isEditorValid.
        if (msg != null) {
            LisaGuiPanel.errorMsg(this, WebServiceSimulatorEditor.NAME, msg);
            return;
        }

        save();

        LisaGuiPanel.errorMsg(this, ModuleLegacy.resources
                .get("ws.simulator.message.deprecation.title"), ModuleLegacy.resources
                .get("ws.simulator.message.deprecation"));

    }

    /**
     * Shows the deprecation message.
     */
    private void doLoad() {
        LisaGuiPanel.errorMsg(this, ModuleLegacy.resources
                .get("ws.simulator.message.deprecation.title"), ModuleLegacy.resources
                .get("ws.simulator.message.deprecation"));
    }

    /**
     * Read the definition of the WSDL from the wsdl location or document.
     * 
     * @return A WSDLResults object that contains the definition of the WSDL.
     * @throws Exception
     */
    private WSUtilities.WSDLResults readWSDLDefinition() throws Exception {
        try {
            // The test execution is registered only for the duration of processWSDL and is cleared
            // in the finally block, even when processing throws.
            WebServiceNode.setupJustTestExec(ni.getTestCaseInfo().getTestExec());
            String wsdl = this.wsdlTF.getText();
            wsdl = this.ni.getTestCaseInfo().getTestExec().parseInState(wsdl);
            // A path that does not parse as a URL is passed through a resource template, with the
            // path as its argument, before it reaches processWSDL.
            if (!hasProtocol(wsdl)) {
            	wsdl = ModuleWS.resources.get("autogen.ws.WebServiceSimulatorEditor.str.1", wsdl); //$NON-NLS-N$
            }
            String wsName = this.wsNameTF.getText();
            WSUtilities.WSDLResults results = WSUtilities.processWSDL(wsdl, wsName, true);
            // A null result is passed through unchanged. setDefinitions then leaves the current
            // definition in place.
            if (null == results) {
                return null;
            }
            return results;
        } finally {
            WebServiceNode.setupJustTestExec(null);
        }
    }

    /**
     * Checks if the URL String has a protocol. Without this, new URLs cannot be formed and a
     * MalformedURLException is thrown.
     *
     * @param path has the URL
     * @return true if the path is a URL with a protocol
     */
    private boolean hasProtocol(String path) {
        if (path == null) {
        	return false;
        }
        try {
        	// java.net.URL throws for a missing protocol and for one it has no handler for, and
        	// both cases are treated as having no protocol.
        	URL url = new URL(path);
        	String p = url.getProtocol();
            if (p != null && p.length() > 0) {
            	return true;
            }
        } catch (MalformedURLException mue) {
        	return false;
        }
        return false;
    }

    // //////////////////////////////////////////////////
    // ////////////////// Convenience Methods ////////////
    // //////////////////////////////////////////////////
    /**
     * Blank check for a string.
     * 
     * @param s The text to check.
     * @return true if content is null or blank.
     */
    private boolean isBlankOrNull(String s) {
        return ((s == null) || (s.trim().length() == 0));
    }

    /**
     * Null check for a text field.
     * 
     * @param tf A text field to check.
     * @return true if content is null or blank.
     */
    private boolean isBlankOrNull(JTextField tf) {
        // Covers a field that was never created, and text that is null, empty or made only of
        // whitespace.
        return ((tf == null) || (tf.getText() == null) || isBlankOrNull(tf.getText()));
    }

    private boolean isBlankOrNull(PrefillCombo tf) {
        return ((tf == null) || (tf.getText() == null) || isBlankOrNull(tf.getText()));
    }

    /**
     * The advanced dialog for setting important and not so important options.
     * 
     */
    private void doAdvancedDialog() {

        // The same name rules as isEditorValid apply here. The dialog does not open until the
        // expanded name is a valid identifier-like string.
        if (isBlankOrNull(this.wsNameTF)) {
            String msg = ModuleLegacy.resources
                    .get("ws.simulator.message.jarname.required");
            LisaGuiPanel.errorMsg(this,
                    WebServiceSimulatorEditor.NAME, msg);
            return;
        }

        String wsName = this.wsNameTF.getText();
        wsName = this.ni.getTestCaseInfo().getTestExec().parseInState(wsName);

        if (debug) {
            log.debug("webServiceName=" + wsName);
        }

        if (!validateName(wsName)) {
            String msg = ModuleWS.resources.get("autogen.ws.WebServiceSimulatorEditor.str.2", wsName, ModuleLegacy.resources
                    .get("ws.simulator.message.jarname.invalid") ); //$NON-NLS-N$
            LisaGuiPanel.errorMsg(this, WebServiceSimulatorEditor.NAME, msg);
            return;
        }

        // The dialog and its panel are built once and reused. getAdvancedPanel therefore runs
        // once, so the auto-populate button is added to the table's button bar only once.
        if (advncedJD == null) {
            advncedJD = new JDialog(LisaFrame.getMe(), ModuleLegacy.resources
                    .get("common.advancedsettings"));

            OkCancelPanel ok = new OkCancelPanel(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    advncedJD.dispose();
                }
            });

            ok.getOk().setText(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.26")); //$NON-NLS-N$
            // Cancel is hidden but still wired to Escape below, so Escape still triggers the
            // cancel button.
            ok.getCancel().setVisible(false); // Normally the cancel button,
            // but left free to use as a close button

            ITKODialog.addEnterToButton(ok.getOk());
            ITKODialog.addEscToButton(ok.getCancel());

            // contentPane
            advncedJD.getContentPane().add(getAdvancedPanel(), BorderLayout.CENTER);
            advncedJD.getContentPane().add(ok, BorderLayout.SOUTH);
        }

        //
        // update defaults from services name

        String text = wsNameTF.getText();
        
        // This runs on every open, so the default package for new rows follows the current service
        // name. A blank name is not replaced here, since the check above already rejects it.
        if (text == null){
        	text = ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.24");
        } //$NON-NLS-N$
        
        // New namespace rows default to DEFAULT_PKG_NAME plus the raw, unexpanded service name.
        // For a service named Calc this gives "com.obvelor.ws.sim.Calc".
        namespaceMappingTable.getTableModel().setNewKeyValueDefaults(ModuleLegacy.resources.get("axis.twostep1.namespaceColOneDefVal"),
                                                              DEFAULT_PKG_NAME + text);

        //
        // display the dialog
        SwingMisc.showDialogBox(this, this.advncedJD, true);
    }

    private JPanel getAdvancedPanel() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0; // sequence
        gbc.gridy = 0; // sequence
        gbc.insets = new Insets(0, 0, 0, 0); // padding

        JPanel p = new JPanel(new GridBagLayout());

        p.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("axis.twostep1.namespaceL")), gbc);

        // add table
        this.namespaceMappingTable.setPreferredSize(new Dimension(780, 450));

        TableButtonBar buttonPanel = namespaceMappingTable.getBrandedTable().getButtonPanel();

        JButton add = ButtonManager.makeIconButton(ModuleLegacy.resources.get("ws.simulator.editor.tooltip.autopopulate"),
                autoIcon, null, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String wsdl = wsdlTF.getText();
                        String text = wsNameTF.getText();
                        // Unlike the dialog opener, a blank name is replaced with a resource
                        // default before it is expanded.
                        if (isBlankOrNull(text)) {
                            text = ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService1.str.24");
                        } //$NON-NLS-N$
                        try {
                            WebServiceNode.setupJustTestExec(ni.getTestCaseInfo().getTestExec());
                            wsdl = ni.getTestCaseInfo().getTestExec().parseInState(wsdl);
                            text = ni.getTestCaseInfo().getTestExec().parseInState(text);
                            if (!hasProtocol(wsdl)) {
                            	wsdl = ModuleWS.resources.get("autogen.ws.WebServiceSimulatorEditor.str.3", wsdl); //$NON-NLS-N$
                            }
                            // Buffers for this location are cleared first, so auto-populate works
                            // from the current WSDL contents rather than a buffered copy.
                            WSUtilities.clearBuffers(wsdl);
                            String wsName = wsNameTF.getText();
                            // The unexpanded text of the name field is passed here, not the
                            // expanded text used for package names.
                            WSUtilities.WSDLResults results = WSUtilities.processWSDL(wsdl, wsName, true);
                            if (results == null) {
                                return;
                            }

                            Map namespaces = WSClientGenUtil.processWsdlForNamespaces(results.getDefinition());
                            Iterator entryIterator = namespaces.entrySet().iterator();
                            // This list is read once, so rows added in the loop below are not seen
                            // by later iterations. Two prefixes that map to the same URI can
                            // therefore both add a row.
                            ParameterList parameters = namespaceMappingTable.getTableModel().getParameters();
                            while (entryIterator.hasNext()) {
                                Map.Entry entry = (Map.Entry) entryIterator.next();
                                String prefix = (String) entry.getKey();
                                String assocNamespaceURI = (String) entry.getValue();

                                boolean found = false;
                                // Rows are matched by namespace URI in the key column, so existing
                                // rows, including values the user edited, are never overwritten.
                                for (int i = 0; i < parameters.getKeyArray().length; i++) {
                                    String s = parameters.getKeyArray()[i];
                                    if (s.equals(assocNamespaceURI)) {
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    // The package is the default prefix, the expanded service name
                                    // and, when present, the namespace prefix. For example, name
                                    // Calc and prefix ns1 give "com.obvelor.ws.sim.Calc.ns1", and an
                                    // empty prefix gives "com.obvelor.ws.sim.Calc".
                                    String value = DEFAULT_PKG_NAME + text;

                                    if (prefix != null && prefix.length() > 0) {
                                        value = value + "." + prefix;
                                    }

                                    namespaceMappingTable.addRow(new Parameter(assocNamespaceURI, value));
                                }
                            }
                        } catch (Exception e1) {
                            log.error("Unable to load wsdl " + wsdl, e1);
                            LisaGuiPanel.errorMsg(WebServiceSimulatorEditor.this, WebServiceSimulatorEditor.title, 
                                                  ModuleLegacy.resources.get("ws.simulator.message.autoPopulateError"), e1);
                        } 
                        finally {
                            // The registration is cleared even after an early return for null
                            // results, because the return runs inside the try.
                            WebServiceNode.setupJustTestExec(null);
                        }
                    }
                });

        buttonPanel.add(add);

        // The column names and defaults repeat what initComponents and doAdvancedDialog set. Both
        // settings are applied again on each dialog open.
        namespaceMappingTable.setPopupCommandsEnabled(true);
        namespaceMappingTable.getTableModel().setColumnNames(
                ModuleLegacy.resources.get("axis.twostep1.namespaceColOneL"),
                ModuleLegacy.resources.get("axis.twostep1.namespaceColTwoL"));

        String text = wsNameTF.getText();
        if (text == null){
        	text = "";
        }
        
        namespaceMappingTable.getTableModel().setNewKeyValueDefaults(ModuleLegacy.resources.get("axis.twostep1.namespaceColOneDefVal"),
                                                                     DEFAULT_PKG_NAME + text);

        gbc.gridy++;
        // Only the table row takes extra vertical space, so the check boxes stay at their
        // preferred height below it.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        p.add(this.namespaceMappingTable, gbc);

        // add 'use default package'
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 0, 0, 0); // padding
        gbc.gridy++;
        gbc.weighty = 0;
        p.add(useDefaultPackage, gbc);

        // The 20-pixel left inset indents useSinglePackage under useDefaultPackage, which controls
        // whether it is enabled.
        gbc.insets = new Insets(5, 20, 0, 0);

        gbc.gridy++;
        p.add(useSinglePackage, gbc);

        gbc.insets = new Insets(5, 0, 0, 0);

        // add 'force no wrap'
        gbc.gridy++;
        p.add(forceNoWrapCheckbox, gbc);

        return p;
    }

    /**
     * Assemble a completely-loaded map of BindingOperationEntry objects. This method assumes we've got a current LISA node in the
     * editor.
     * 
     */
    private void resetBindingOperationMap() {
        // The new map holds exactly one entry per operation in the current definition. Stored
        // entries for operations that still exist are kept as they are, and all others are
        // dropped.
        Hashtable map = new Hashtable();

        Iterator serviceIter = this.definition.getServices().values().iterator();

        while (serviceIter.hasNext()) {
            Service service = (Service) serviceIter.next();

            Iterator portIter = service.getPorts().values().iterator();

            while (portIter.hasNext()) {
                Port port = (Port) portIter.next();

                Iterator bindingOpIter = port.getBinding().getBindingOperations().iterator();

                while (bindingOpIter.hasNext()) {
                    BindingOperation bindingOp = (BindingOperation) bindingOpIter.next();

                    // Create a "lookup key" used to search for a previously
                    // stored
                    // binding-operation entry
                    BindingOperationEntry key = new BindingOperationEntry(service.getQName(),
                            port.getName(), bindingOp.getName());
                    BindingOperationEntry value = (BindingOperationEntry) this.bindingOperationMap
                            .get(key);

                    // create a default entry
                    if (value == null) {
                        value = new BindingOperationEntry(service.getQName(), port.getName(),
                                bindingOp.getName());
                    }

                    map.put(key, value);
                }
            }
        }

        this.bindingOperationMap = map;
    }

    /**
     * Get the testcase node names from the testcase file name provided.
     * 
     * @param testcaseFN The testcase file name to process.
     * @return A list of test node names.
     */
    protected static List readStepNames(String testcaseFN) throws FileNotFoundException,
            JDOMException, IOException {
        if (debug) {
            log.debug("readStepNames of testcase: " + testcaseFN);
        }

        List stepList = new ArrayList();

        // put a blank first element in the step list,
        // which will be the default if the user doesn't
        // select a step name
        stepList.add("");

        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        Document document;
        // The stream is closed by try-with-resources, even when parsing throws.
        try (FileInputStream in = new FileInputStream(testcaseFN)) {
            document = builder.build(in);
        }

        // getDescendants walks the whole document in order, so nested Node elements are collected
        // as well, in document order.
        for (Iterator objIter = document.getDescendants(); objIter.hasNext();) {
            Object obj = objIter.next();

            if (obj instanceof Element) {
                Element element = (Element) obj;

                if (element.getName().equals("Node")) {
                    String name = element.getAttributeValue("name");

                    // The end, continue and fail nodes are left out of the list. A Node element
                    // without a name attribute adds null, because equals on the string constants
                    // is false for null.
                    if (!"end".equals(name) && !"continue".equals(name) && !"fail".equals(name)) {
                        stepList.add(name);

                        if (debug) {
                            log.debug("readStepNames: added step '" + name + "'");
                        }
                    }
                }
            }
        }

        return stepList;
    }

    /**
     * Called when the testcase+file stays the same or changes (or has been cleared or blanked out) this method clears a few things
     * out that may have become unnecessary..
     * 
     * 
     */
    private void clearStaleData() {
        // Step names are always cleared, because they referred to the old file. The to-end flag
        // and property names are cleared only when no test case file remains.
        boolean blankTestCase = isBlankOrNull(this.testcaseTF);

        this.testStepList = null;

        if (this.bindingOperationMap != null) {
            Iterator bopIter = this.bindingOperationMap.values().iterator();

            while (bopIter.hasNext()) {
                BindingOperationEntry e = (BindingOperationEntry) bopIter.next();

                e.setStepName("");

                if (blankTestCase) {
                    e.setToEnd(false);
                    e.setPropertyName("");
                }
            }
        }
    }

    private static boolean validateName(String name) {
        if ((name == null) || (name.trim().length() == 0)) {
            return false;
        }

        // Every character must be a Java identifier part. "my_ws1" passes, "my-ws" fails at the
        // '-', and "1ws" passes, because a leading digit is not checked separately.
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * This is the tableMap key: one table per service QName and port name pair. Both fields must
     * be non-null, because equals and hashCode dereference them.
     */
    private static class MethodTableKey {
        private QName serviceQName;

        private String portName;

        public MethodTableKey(QName serviceQName, String portName) {
            this.serviceQName = serviceQName;
            this.portName = portName;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (!(obj instanceof MethodTableKey)) {
                return false;
            }

            MethodTableKey that = (MethodTableKey) obj;

            if (this.serviceQName.equals(that.serviceQName) && this.portName.equals(that.portName)) {
                return true;
            }

            return false;
        }

        public int hashCode() {
            int result = 17;

            // The standard 17/37 scheme is used here. It is consistent with equals because it uses
            // the same two fields.
            result = (37 * result) + serviceQName.hashCode();
            result = (37 * result) + portName.hashCode();

            return result;
        }
    }
}
