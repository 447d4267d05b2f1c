/*
 * Swing editor for a REST test step that lets the user build a request, run it and view the
 * response. The UI is built lazily on the first display(), because makePartsPanel reads the test
 * case's state variables. After that, display() copies node attributes into the widgets and save()
 * writes them back; in explorer mode save() stores only the request content. The full-URL combo
 * and the part fields (protocol, user, password, host, port, path, query table) stay in step
 * through two listener families. toggleDocumentListeners detaches those listeners while either
 * side rewrites the other. executeRequest saves, redisplays, round-trips the node through XML into
 * a fresh RESTNode and runs it against the test exec.
 */
package com.obvelor.lisa.ws.rest;

import com.ca.l2w.BundleUtils;
import com.ca.l2w.ExplorerEditor;
import com.ca.l2w.HttpRequestResponse;
import com.ca.l2w.ModuleL2W;
import com.ca.sv.bundle.BundleRequest;
import com.ca.sv.bundle.BundleTransaction;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.editor.ApplyStatePanel;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.HTTPHeadersPanel;
import com.obvelor.lisa.editor.NodeDropdownCallback;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.gui.TabUtils;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxContent;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.nx.ui.NxRestPostContentEditor;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.YouRL;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.garvarix.asc.rotate.JVerticalButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * The editor panel for the REST Node.
 * <P>
 */
public class RESTNodeEditor extends ExplorerEditor implements NodeDropdownCallback{

    @NonNls
    public static final String copyrightNotice =
        "Copyright 2013 Examplesoft Ltd.  All rights reserved";

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.ws.rest.RESTNodeEditor";

    /**
     * Node being edited, reassigned from the controller on every display() and cleared by
     * destroy(). Most methods dereference it, so they assume display() has run first.
     */
    private TestNodeInfo testNodeInfo;
    private TestCaseInfo testCaseInfo;

    private static final long serialVersionUID = 1L;

    /**
     * Class-wide logger; used for errors from the explorer execution thread, bundle conversion and
     * node cloning, and for cancelled runs.
     */
    protected static Log cat =
        LogFactory.getLog("com.obvelor.lisa.ws.rest.RESTNodeEditor");

    /**
     * Each PrefillCombo gets its own preference key, so the remembered entries for protocol, user,
     * host, port, path and full URL are kept apart.
     */
    private static final String PREFILL_PROTO_KEY =
        "com.obvelor.lisa.ws.rest.RESTNodeEditor.protos";
    private static final String PREFILL_USER_KEY =
        "com.obvelor.lisa.ws.rest.RESTNodeEditor.users";
    private static final String PREFILL_HOST_KEY =
        "com.obvelor.lisa.ws.rest.RESTNodeEditor.hosts";
    private static final String PREFILL_PORT_KEY =
        "com.obvelor.lisa.ws.rest.RESTNodeEditor.ports";
    private static final String PREFILL_FILE_KEY =
        "com.obvelor.lisa.ws.rest.RESTNodeEditor.files";
    private static final String PREFILL_URL_KEY = 
        "com.obvelor.lisa.ws.rest.RESTNodeEditor.url";

    /**
     * Static lists shared by every editor instance. save() appends each distinct host, port and
     * protocol through addToRememberList; nothing in this class reads them back.
     */
    private static List<String> allHosts = new ArrayList<String>();
    private static List<String> allPorts = new ArrayList<String>();
    private static List<String> allProtos = new ArrayList<String>();

    /**
     * Charset the URL parameter table uses when URL-encoding and decoding parameter values.
     */
    @NonNls
    private static final String charset = "UTF-8";
    /**
     * newKey and newValue are the key and value given to a row newly added to the URL parameter
     * table.
     */
    @NonNls
    private static final String newKey = "key";
    @NonNls
    private static final String newValue = "value";

    private JLabel onErrorLabel = new LisaLabel();
    /**
     * This instance gets this editor as its dropdown callback, but setup() replaces the field with
     * a new NodeListDropdown before layout. The one shown on screen is that second instance.
     */
    private NodeListDropdown onError =
        new NodeListDropdown(false, false, true, this);

    JPanel pageOne;
    JPanel partsPanel;

    /**
     * Response viewer, created only in setup(). destroy() treats a null value as "UI never built
     * or already destroyed".
     */
    ViewResultMasterPanel rv;

    /**
     * One-shot flag consumed by display(), which hands it to the response viewer and then resets
     * it to false.
     */
    boolean reloadHTMLResultsPane = false; 

    /**
     * Editable combos for the URL parts. Document listeners on them rebuild the full URL through
     * updateURL().
     */
    PrefillCombo protocolCB, userCB, hostCB, portCB, fileCB;

    JPasswordField passTF;

    ParametersJTablePanel urlParametersTablePanel;
    ApplyStatePanel testStatePanel;

    private NxRestPostContentEditor requestContentEditorPane;

    /**
     * Kept in a field only so destroy() can remove it from the content editor; it is assigned only
     * in L2W mode.
     */
    private ChangeListener requestContentEditorChangeListener;

    // initialized in setup()
    PrefillCombo urlValueCombo;
    /**
     * Request headers editor, created in setup(). Its title panel is stripped so it fits inside
     * the headers tab.
     */
    HTTPHeadersPanel headersPanel;
    private JPanel requestPanel;
    private PrefillCombo urlPrefillCombo;
    private JButton executeButton;
    private JTabbedPane requestTabbedPaneUpper;
    private JPanel requestURLPanel;
    private JLabel protocolLabel;
    private JLabel hostnameLabel;
    private JLabel portLabel;
    private JLabel encodeTestPropertiesInUrlLabel;
    private JLabel pathLabel;
    private JPanel postParametersPanel;
    private JPanel requestHeadersPanel;
    private JPanel advancedPanel;
    
    private JPanel responsePanel;
    
    private JLabel userLabel;
    private JLabel passwordLabel;
    /**
     * The parts listener watches the full-URL combo, the URL listener and the table listener watch
     * the part fields. All three are attached and detached together by toggleDocumentListeners.
     */
    private DocumentListener updateURLPartsDocumentListener;
    private DocumentListener updateURLDocumentListener;
    private TableModelListener updateURLTableModelListener;
    private TrayPanel trayPanel;
    private ClientUtils.LisaTitlePanel titlePanel;
    private JPanel topPanel;
    private JComboBox httpMethodComboBox;
    private JVerticalButton testStateButton;
    private JVerticalButton responseButton;
    private JPanel verticalButtonPanel;
    /**
     * One listener shared by both vertical flyout buttons; it tells them apart by event source.
     */
    private OpenFlyoutPanelActionListener openFlyoutPanelActionListener;
    /**
     * At most one of showingTestState and showingResponse is true; both are false while the tray
     * is closed.
     */
    private boolean showingTestState;
    private boolean showingResponse;
    private JCheckBox encodeTestPropertiesInURLCheckBox;

    /**
     * No UI is built here. setup() is deferred to the first display(), because the panels need the
     * test case from the controller.
     */
    public RESTNodeEditor() {
        super();
    }

    /**
     * Tears down the UI built by setup(). If rv is null, setup never ran or destroy already ran,
     * so the rest is skipped; a second call is therefore harmless.
     */
    @Override
    public void destroy(){
        super.destroy();
        if (rv == null) {
            return;
        }
        rv.destroy();
        rv = null;
        testNodeInfo = null;
        if(testStateButton!=null){
            // The flyout buttons are unhooked and removed from their panel so the shared listener
            // no longer references them.
            testStateButton.removeActionListener(openFlyoutPanelActionListener);
        }
        if(responseButton!=null){
            responseButton.removeActionListener(openFlyoutPanelActionListener);
        }
        if(verticalButtonPanel!=null){
            verticalButtonPanel.remove(testStateButton);
            verticalButtonPanel.remove(responseButton);
        }
        if(trayPanel!=null){
            trayPanel.removeAll();
            // The tray is emptied and detached from whatever container holds it before the
            // reference is dropped.
            if (trayPanel.getParent() != null) {
                trayPanel.getParent().remove(trayPanel);
            }
            trayPanel  = null;
        }
        // The content listener exists only in L2W mode, hence the null check on both references.
        if (requestContentEditorPane != null && requestContentEditorChangeListener != null) {
            requestContentEditorPane.removeChangeListener(requestContentEditorChangeListener);
        }
    }

    /**
     * Pushes the current test case and node into the response viewer so it shows this node's last
     * response; it does nothing before setup() has created the viewer.
     */
    private void checkForMissingResponse() {
        if(rv!=null){
            rv.setNodeInfo(testCaseInfo, testNodeInfo);
        }
    }
    
    /**
     * Builds the whole UI once. initComponents must run first, because makePartsPanel lays out the
     * widgets it creates. Listeners are attached last, after every field they watch exists. The
     * order of the remaining steps builds page one, the response panel, the tray and the side
     * buttons.
     */
    private void setup() {
        initComponents();
        onError = new NodeListDropdown(false, true);

        pageOne = new JPanel(new BorderLayout());
        headersPanel =
            new HTTPHeadersPanel(ModuleLegacy.resources.get("editor.urltransed.custhttphdr"));
        // The headers panel's own title bar is removed so it does not duplicate the tab title.
        removeTitlePanel(headersPanel);
        partsPanel = makePartsPanel();
        pageOne.add(partsPanel, BorderLayout.CENTER);

        rv = new ViewResultMasterPanel(false, true);
        responsePanel = new JPanel(new BorderLayout());
        JTabbedPane responseTabbedPane = new JTabbedPane();
        responseTabbedPane.add(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.4"),rv);
        responsePanel.add(responseTabbedPane,BorderLayout.CENTER);
        // Outside explorer mode the tray wraps page one and can slide out the test-state or
        // response panel. In explorer mode page one is added directly and there are no side
        // buttons.
        trayPanel = new TrayPanel(pageOne);
        trayPanel.setTitleComponent(titlePanel = ClientUtils.getTitlePanel(ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.str.0")));
        this.removeAll();
        setLayout(new BorderLayout());
        if(!isExplorer()){
            this.add(trayPanel,BorderLayout.CENTER);
        }else{
            this.add(pageOne,BorderLayout.CENTER);
        }
        // Single-column grid: the test-state button sits in row 1 and the response button in row
        // 3, with a 3dlu gap row between them.
        verticalButtonPanel = new JPanel(new FormLayout("left:default","default, top:3dlu, default, top:3dlu, default"));
        CellConstraints cellConstraints=new CellConstraints();
        openFlyoutPanelActionListener=new OpenFlyoutPanelActionListener();
        testStateButton =
            new JVerticalButton(ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.str.0"), ModuleWS.resources.getIcon("autogen.ws.rest.RESTNodeEditor.str.1"), 4);
        testStateButton.setMargin(new Insets(1, 5, 1, 5));
        testStateButton.addActionListener(openFlyoutPanelActionListener);
        verticalButtonPanel.add(testStateButton,cellConstraints.xy(1,1));
        responseButton =
            new JVerticalButton(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.30"), null, 4);
        responseButton.setMargin(new Insets(1, 5, 1, 5));
        responseButton.addActionListener(openFlyoutPanelActionListener);
        verticalButtonPanel.add(responseButton,cellConstraints.xy(1,3));
        if(!isExplorer()){
            this.add(verticalButtonPanel,BorderLayout.EAST);
        }
        // Starts URL and part synchronisation; in explorer mode this call returns without
        // attaching anything.
        toggleDocumentListeners(true);
    }

    /**
     * Scans direct children from last to first and removes only the first LisaTitlePanel found.
     * Nested containers are not searched, and a parent without one is left unchanged.
     */
    private static void removeTitlePanel(Container parent) {
        for(int i=parent.getComponentCount()-1; i >=0; i--) {
            Component c = parent.getComponent(i);
            if(c instanceof ClientUtils.LisaTitlePanel) {
                parent.remove(c);
                break;
            }            
        }
    }

    /**
     * Set up the method, URL and various components for the generic REST tests
     * 
     * @return The JPanel containing the method, URL and various
     *         components for the generic REST tests
     */
    private JPanel makePartsPanel() {
        // Creates the listener that rebuilds the full URL from the parts. It is attached later by
        // toggleDocumentListeners, not here.
        updateURLDocumentListener=new UpdateURLDocumentListener();
        // The state variable names are sorted so every combo offers them in alphabetical order as
        // prefill choices.
        ParameterList pl = testCaseInfo.getAllStateVariables();
        String[] keyArray = pl.getKeyArray();
        Arrays.sort(keyArray);

        protocolCB =
            new PrefillCombo(PREFILL_PROTO_KEY, System.getProperties(),
                keyArray, LisaPrefs.getLisaPrefsObj(), false, null);
        hostCB =
            new PrefillCombo(PREFILL_HOST_KEY, System.getProperties(),
                keyArray, LisaPrefs.getLisaPrefsObj(), false, null);
        portCB =
            new PrefillCombo(PREFILL_PORT_KEY, System.getProperties(),
                keyArray, LisaPrefs.getLisaPrefsObj(), false, null);
        userCB =
            new PrefillCombo(PREFILL_USER_KEY, System.getProperties(),
                keyArray, LisaPrefs.getLisaPrefsObj(), false, null);
        passTF = new JPasswordField(8);
        fileCB =
            new PrefillCombo(PREFILL_FILE_KEY, System.getProperties(), keyArray,
                LisaPrefs.getLisaPrefsObj(), false, null);

        // make common widths
        ComboUtils.setupPrefillCombo(protocolCB, 135);
        ComboUtils.setupPrefillCombo(hostCB, 135);
        ComboUtils.setupPrefillCombo(portCB, 135);
        ComboUtils.setupPrefillCombo(userCB, 135);
        ComboUtils.setupPrefillCombo(fileCB, 275);

        testStatePanel = new ApplyStatePanel();
        removeTitlePanel(testStatePanel);
        // Inside the test-state panel, each scroll pane's table loses the first of its hierarchy
        // bounds listeners. The cast and index 0 require that the view is an ITKOJTable with at
        // least one such listener.
        for(int i= testStatePanel.getComponentCount()-1; i >=0; i--) {
            Component c= testStatePanel.getComponent(i);
            if(c instanceof javax.swing.JScrollPane) {
                javax.swing.JScrollPane scString= (javax.swing.JScrollPane) c;
                ITKOJTable table= (ITKOJTable) scString.getViewport().getView();
                table.removeHierarchyBoundsListener(table.getHierarchyBoundsListeners()[0]);
                //reference to listener should now be zeroed
            }
        }

        // Query-string table. It is editable, URL-encodes and decodes values with the charset
        // above, and offers popup commands.
        urlParametersTablePanel =
            new ParametersJTablePanel(new ParameterList(), true, false, true,
                false);
        urlParametersTablePanel.getTableModel().setEditable(true);
        urlParametersTablePanel.getTableModel().setUrlEncodeDecode(true);
        urlParametersTablePanel.getTableModel().setCharset(charset);
        urlParametersTablePanel.getTableModel().setNewKeyValueDefaults(newKey,
            newValue);
        urlParametersTablePanel.setPopupCommandsEnabled(true);
        // Any edit of the parameter rows rebuilds the full URL, so the query string in the URL
        // combo follows the table.
        updateURLTableModelListener=new TableModelListener(){

            public void tableChanged(TableModelEvent e) {
                updateURL();
            }};

        // Auto-parse is added to the table's button panel before the apply and auto-apply buttons,
        // which fixes their order on screen.
        setupAutoParseButton(urlParametersTablePanel);
        setupApplyButtons(urlParametersTablePanel);

        // Turns the value column into a combo of test properties. display() refreshes its list
        // each time, because properties can change between displays.
        urlValueCombo =
            CEProperty.setTableColumnAsPropCombo(urlParametersTablePanel
                .getTable(), urlParametersTablePanel.getTableModel()
                .getValueColId(), testCaseInfo, true, true);

        requestContentEditorPane = new NxRestPostContentEditor(testCaseInfo);
        // In L2W mode the content panel is added as a tab here and its title follows the content.
        // JTabbedPane removes a component that is added again, so the later addTab for the same
        // panel sets its final position and title.
        if (Environment.isL2w()) 
        {
            // Ensure that the New 'Source' title is populated correctly
            requestTabbedPaneUpper.addTab(ModuleL2W.resources.get("gui.viewhtmlres.source", 0, ""),  postParametersPanel);
    
            requestContentEditorChangeListener = 
                e -> {requestTabbedPaneUpperChangeTitle();
            }; 
            requestContentEditorPane.addChangeListener(requestContentEditorChangeListener);
        }

        // JGoodies FormLayout is used for GUI layout. Conventions:
        // - Most components should be right (FormSpecs.RIGHT_ALIGN) or left
        // aligned (FormSpecs.LEFT_ALIGN)
        // - Use default column and row gaps
        CellConstraints cellConstraints = new CellConstraints();
        
        // Five columns, with the middle one growing. Row 1 holds the top bar and row 3, which
        // grows, holds the request tabs.
        requestPanel.setBorder(BorderFactory.createEmptyBorder());
        requestPanel.setLayout(new FormLayout(
                "right:default, left:3dlu, fill:default:grow, left:3dlu, center:default", // columns
                "default, top:3dlu, fill:default:grow")); // rows

        topPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // The method combo is at column 1 and the URL combo spans columns 3 to 7. The execute
        // button is at column 9, and row 3 holds the on-error label and dropdown in columns 5 and
        // 7.
        topPanel.setLayout(new FormLayout(
                "right:default, left:5dlu, right:default, left:5dlu, right:default:grow, left:5dlu, right:default, left:5dlu, right:default", // cols
                "default, top:5dlu, default")); // rows
        topPanel.add(httpMethodComboBox, cellConstraints.xy(1, 1));
        topPanel.add(urlPrefillCombo.getComponent(), cellConstraints.xywh(3, 1, 5, 1));
        // The execute button is shown only outside explorer mode; there, execute() and setMethod()
        // let the caller drive the request instead.
        if(!isExplorer()){
            topPanel.add(executeButton, cellConstraints.xy(9, 1));
        }
        onErrorLabel.setText(ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.str.16"));
        topPanel.add(onErrorLabel, cellConstraints.xy(5, 3));
        topPanel.add(onError, cellConstraints.xy(7, 3));
        
        // The top bar, with method, URL, execute and on-error, is placed only outside explorer
        // mode.
        if(!isExplorer()){
            requestPanel.add(topPanel, cellConstraints.xywh(1, 1, 5, 1));
        }

        requestTabbedPaneUpper.setBorder(null);

        requestURLPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // Ten columns, so each part field can span several of them; for example, the path combo
        // spans columns 3 to 9. The last row grows to hold the parameter table.
        requestURLPanel.setLayout(new FormLayout("right:default, left:3dlu, max(default;50dlu), left:3dlu, fill:5dlu:grow, left:3dlu, right:default, left:3dlu, max(default;100dlu), left:3dlu", // columns 
                "default, top:3dlu, default, top:3dlu, default, top:3dlu, default, top:3dlu, default, top:3dlu, default, top:3dlu, fill:default:grow")); // rows

        requestURLPanel.add(DefaultComponentFactory.getInstance().createSeparator(ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.str.8")), cellConstraints.xywh(1, 1, 10, 1));

        protocolLabel.setText(ModuleLegacy.resources.get("editor.urltransed.proto"));
        requestURLPanel.add(protocolLabel, cellConstraints.xy(1, 3));
        requestURLPanel.add(protocolCB.getComponent(), cellConstraints.xy(3, 3));
        hostnameLabel.setText(ModuleLegacy.resources.get("editor.urltransed.host"));
        requestURLPanel.add(hostnameLabel, cellConstraints.xy(1, 5));
        requestURLPanel.add(hostCB.getComponent(), cellConstraints.xywh(3, 5, 3, 1));
        portLabel.setText(ModuleLegacy.resources.get("editor.urltransed.port"));
        requestURLPanel.add(portLabel, cellConstraints.xy(1, 7));
        requestURLPanel.add(portCB.getComponent(), cellConstraints.xy(3, 7));
        encodeTestPropertiesInUrlLabel.setText(ModuleLegacy.resources.get("editor.urltransed.encodeTestPropsInUrl"));
        requestURLPanel.add(encodeTestPropertiesInUrlLabel, cellConstraints.xy(7, 7));
        requestURLPanel.add(encodeTestPropertiesInURLCheckBox, cellConstraints.xy(9, 7));
        pathLabel.setText(ModuleLegacy.resources.get("editor.urltransed.path"));
        requestURLPanel.add(pathLabel, cellConstraints.xy(1, 9));
        requestURLPanel.add(fileCB.getComponent(), cellConstraints.xywh(3, 9, 7, 1));
        userLabel.setText(ModuleLegacy.resources.get("editor.urltransed.user"));
        requestURLPanel.add(userLabel, cellConstraints.xy(7, 3));
        requestURLPanel.add(userCB.getComponent(), cellConstraints.xy(9, 3));
        passwordLabel.setText(ModuleLegacy.resources.get("editor.urltransed.password"));
        requestURLPanel.add(passwordLabel, cellConstraints.xy(7, 5));
        requestURLPanel.add(passTF, cellConstraints.xy(9, 5));

        requestURLPanel.add(DefaultComponentFactory.getInstance().createSeparator(ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.str.9")), cellConstraints.xywh(1, 11, 10, 1));

        requestURLPanel.add(urlParametersTablePanel, cellConstraints.xyw(1, 13, 10));
        // The URL-parts tab exists only outside explorer mode, where the URL combo is also
        // visible.
        if(!isExplorer()){
            requestTabbedPaneUpper.addTab(
                    ModuleWS.resources.get("autogen.ws.nx.ui.NxAttachmentsEditor.URLBinaryAttachmentEditor.str.3"), requestURLPanel);
        }
        //END First Tab
        

        postParametersPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        postParametersPanel.setLayout(new FormLayout("fill:default:grow", "fill:default:grow")); // rows
        // The content editor fills the whole tab through a single growing cell.
        postParametersPanel.add(requestContentEditorPane, cellConstraints.xyw(1, 1,1));
        
        requestTabbedPaneUpper.addTab(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.PartsDialog.str.4"),
                postParametersPanel);
        
        requestHeadersPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        requestHeadersPanel.setLayout(new FormLayout("default:grow", "fill:default:grow"));
        requestHeadersPanel.add(headersPanel, cellConstraints.xy(1, 1));
        // In L2W mode the title of the headers tab is updated each time the headers change.
        if (Environment.isL2w()) {
            requestTabbedPaneUpper.addTab(ModuleL2W.resources.get("gui.view.headers", 0),requestHeadersPanel);
            headersPanel.addChangeListener(new ChangeListener(){
                public void stateChanged(ChangeEvent e) {
                    if (requestTabbedPaneUpper != null) {
                        requestTabbedPaneUpper.setTitleAt(requestTabbedPaneUpper.indexOfComponent(requestHeadersPanel), ModuleL2W.resources.get("gui.view.headers", e.getSource()));
                    }
                }
            });
        } 
        else{
            // Outside L2W mode the headers tab keeps a fixed title.
            requestTabbedPaneUpper.addTab(
                    ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.26"), requestHeadersPanel);
        }
        advancedPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        advancedPanel.setLayout(new FormLayout("fill:default:grow", "default, top:3dlu, fill:default:grow")); // rows
        
        // The request tabs fill the growing row 3 across all five columns.
        requestPanel.add(requestTabbedPaneUpper, cellConstraints.xywh(1, 3, 5, 1));

        return requestPanel;
    }
    
    /**
     * Retitles tab index 0 from the current request content. It does nothing if the tab pane or
     * editor is missing or the content has no data.
     */
    public void requestTabbedPaneUpperChangeTitle(){
        if (requestTabbedPaneUpper != null && requestContentEditorPane != null && requestContentEditorPane.getNxContent().getData() != null) 
        {
            TabUtils.setTitleForContentTab(requestTabbedPaneUpper, requestContentEditorPane.getNxContent().getData(), 0, "gui.viewhtmlres.source");
        }
    }

    /**
     * Adds the apply and auto-apply buttons of the test state panel to the
     * given parameters table.
     * 
     * @param params
     */
    private void setupApplyButtons(ParametersJTablePanel params) {
        // dude, apply the template!
        JButton apply = testStatePanel.makeApplyButton(params);
        JButton auto = testStatePanel.makeAutoApplyButton(params);

        params.getBrandedTable().getButtonPanel().addButton(apply);
        params.getBrandedTable().getButtonPanel().addButton(auto);
    }

    /**
     * Adds an icon button that runs doAutoParse on the same table it was added to.
     */
    private void setupAutoParseButton(final ParametersJTablePanel ptable) {
        ptable.getBrandedTable().getButtonPanel().addButton(
            ButtonManager.makeIconButton(ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.str.15"), ModuleLegacy.resources.getIcon("icon.direction-arrows"),
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        doAutoParse(ptable);
                    }
                }));
    }

    /**
     * Looks for the selected parameter's value in the response of a node the user picks, to learn
     * a key. It then replaces that literal value with the key in this node and optionally in later
     * web nodes. Each step ends quietly if a prerequisite is missing: no row selected, dialog
     * cancelled, an empty response or no match.
     */
    private void doAutoParse(ParametersJTablePanel ptable) {
        // Commits any cell being typed so the current row holds the entered value.
        SwingMisc.endTableCellEditing(ptable.getTable());

        Parameter cp = ptable.getTableModel().getCurrentTerm(ptable.getTable());
        if (cp == null) {
            LisaGuiPanel.infoMsg(this, RESTNodeController.NAME, ModuleLegacy.resources.get("editor.urltransed.needparamMsg"));
            return;
        }

        // A copy holds the encoded value used for searching, while cp keeps the raw value needed
        // later when swapping values.
        Parameter encodedP = (Parameter) cp.clone();
        encodedP.setValue(HtmlUtils.encodeDecodeString(cp.getValue(), 1));

        TestNodeInfo rn =
            TestCaseEditor.askUserForTestNode(this, RESTNodeController.NAME,
                ModuleLegacy.resources.get("editor.urltransed.neednode"), testCaseInfo, testNodeInfo.getReferrerNode());
        if (rn == null) {
            return;
        }

        // The chosen node must have a non-empty stored response to search in.
        if (rn.getRet() == null || rn.getRet().toString().length() == 0) {
            LisaGuiPanel.errorMsg(this, RESTNodeController.NAME,
                ModuleLegacy.resources.get("editor.urltransed.needresponseMsg"));
            return;
        }

        // A null result means the value was not found in that response.
        String nk = RESTURLParams.parseForParameter(rn, encodedP);

        if (nk == null) {
            LisaGuiPanel.errorMsg(this, RESTNodeController.NAME,
                ModuleLegacy.resources.get("editor.urltransed.autodiscovernotfoundMsg"));
            return;
        }
        // An event is pushed on the node whose response supplied the key.
        rn.evMgr.pushEvent(ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.str.10"));

        boolean all = false;
        // When the user agrees, every following web node is rewritten as well.
        if (testCaseInfo.getNodes().indexOf(testNodeInfo) < testCaseInfo
            .getNodes().size()) {
            all =
                LisaGuiPanel.askYesNo(this, RESTNodeController.NAME,
                    ModuleLegacy.resources.get("editor.urltransed.doapply"));
        }

        if (all) {
            int index = testCaseInfo.getNodes().indexOf(testNodeInfo);
            // Only nodes after this one are visited, non-web nodes are skipped, and an event is
            // pushed only for nodes whose values were actually swapped.
            for (int i = index + 1; i < testCaseInfo.getNodes().size(); i++) {
                TestNodeInfo also = testCaseInfo.getNodes().get(i);
                if (!RESTNodeController.isWebNode(also)) {
                    continue;
                }
                boolean yep = RESTURLParams.swapAllParamValuesForThisKey(also, cp, nk);
                if (yep) {
                    also.evMgr.pushEvent("newdynamicparamparsed");
                }
            }
        }

        // This node is updated and notified in every case after a successful match, whether or not
        // later nodes were.
        RESTURLParams.swapAllParamValuesForThisKey(testNodeInfo, cp, nk);
        testNodeInfo.evMgr.pushEvent("newdynamicparamparsed");
    }

    /**
     * Reloads node and test case from the controller, builds the UI on first use, then copies
     * every stored attribute into the widgets. Any exception, for example a missing attribute cast
     * to a type, is reported in an error dialog instead of propagating.
     */
    @Override
    public void display() {
        testNodeInfo = getController().getTestNode();
        testCaseInfo = testNodeInfo.getTestCaseInfo();

        try {
            if (reloadHTMLResultsPane) {
                rv.setReloadHTMLResultsPane(reloadHTMLResultsPane);
                reloadHTMLResultsPane = false;
            }

            // pageOne is null only before setup(), so the UI is built exactly once per editor.
            if (pageOne == null) {
                setup();
            }
            CEProperty.refreshList(urlValueCombo, testCaseInfo, true);
            // The stored parts are dereferenced without a null check, so the node must carry this
            // attribute; a failure falls to the catch below.
            RESTURLParams parts =
                (RESTURLParams) testNodeInfo
                    .getAttribute("REST_NODE._PARTS");
            String enteredURL = (String) testNodeInfo.getAttribute("REST_NODE.URL");
            urlPrefillCombo.setText(enteredURL);
            protocolCB.setText(parts.getProto());
            // User, host and password are stored URL-encoded, so they are decoded for display. For
            // example, a stored "a%40b" shows as "a@b".
            userCB.setText(HtmlUtils.decodeURLPart(parts.getUser()));
            hostCB.setText(HtmlUtils.decodeURLPart(parts.getHost()));
            portCB.setText(parts.getPort());
            fileCB.setText(parts.getPath());
            // Unboxing requires the attribute to be present; a null value throws and is reported
            // by the catch.
            boolean encodeTestPropertiesInUrl =
                (Boolean) testNodeInfo.getAttribute("REST_NODE.ENCODE_TEST_PROPERTIES_IN_URL");
            encodeTestPropertiesInURLCheckBox.setSelected(encodeTestPropertiesInUrl);
            passTF.setText(HtmlUtils.decodeURLPart(parts.getPassword()));
            urlParametersTablePanel.setParameters(parts.getURLParams());
            testStatePanel.setNodeInfo(testCaseInfo, testNodeInfo);

            onError.setList(testCaseInfo.getNodes());
            onError.setCurrentNodeName((String) testNodeInfo.getAttribute("REST_NODE.ONERROR"));

            Object o = testNodeInfo.getAttribute("REST_NODE.REQUEST_CONTENT");
            // The content is cloned so edits in the editor do not change the node's stored content
            // until save() runs.
            o = ((NxContent) o).clone();

            requestContentEditorPane.display((NxContent) o);

            headersPanel.setHeaders((ParameterList) testNodeInfo
                .getAttribute("REST_NODE.HEADERFIELDS"));
            // The response viewer is refreshed only while its tray is open; otherwise its web view
            // is removed.
            if (rv != null) {
                if (showingResponse) {
                    rv.setNodeInfo(testCaseInfo, testNodeInfo); // make sure
                                                                // we're
                                                                // current to
                                                                // what's up
                } else {
                    rv.removeExistingWebView();
                }
            }
            checkForMissingResponse();
            // valueOf throws for a stored name that is not a HttpMethod constant; the catch below
            // reports it.
            httpMethodComboBox.setSelectedItem(RESTNodeBase.HttpMethod
                .valueOf((String) testNodeInfo.getAttribute("REST_NODE.HTTPMETHOD")));
            SwingMisc.repaintContainer(this);
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("editor.urltransed.baddisplay") + " ";
            LisaGuiPanel.errorMsg(this, RESTNodeController.NAME,  msg + ex.toString(), ex);
        }
    }

    /**
     * Cancels in-progress edits in the parameter and header tables, then checks the on-error
     * target. It returns null when valid or an error message otherwise, and executeRequest runs
     * only on null.
     */
    public String isEditorValid() {
        BrandedTable.cancelEditMode(urlParametersTablePanel.getTable());
        BrandedTable.cancelEditMode(headersPanel.getTable());
        if (!onError.isNodeValid()) {
            return getName() + ModuleLegacy.resources.get("ws.node.needOnError");
        }
        return null;
    }

    /**
     * Store the values that have been set in the ui
     */
    public void save() {
        if (testNodeInfo != null) {
            NxContent nxContent = requestContentEditorPane.getNxContent();
            String enteredURL = urlPrefillCombo.getText();
            testNodeInfo.putAttribute("REST_NODE.URL", enteredURL);
            testNodeInfo.putAttribute("REST_NODE.ONERROR", onError.getCurrentNodeName());
            testNodeInfo.getTestCaseInfo().getTestExec().saveNodeResponse(
                testNodeInfo.getName(), testNodeInfo.getRet());
            
            if (!isExplorer()) {
                // The parts are rebuilt from the node rather than edited in place, then put back
                // before their fields are set and saved.
                testNodeInfo.removeAttribute("REST_NODE._PARTS");
                // always store in new parts
                RESTURLParams parts = RESTURLParams.getURLTransParams(testNodeInfo);

                testNodeInfo.putAttribute("REST_NODE._PARTS", parts);

                parts.setProto(protocolCB.getText());
                // The user and host are stored URL-encoded. display() decodes both again
                // before showing them, so a save followed by a display gives the typed text back.
                parts.setUser(HtmlUtils.encodeURLPart(userCB.getText()));
                parts.setHost(HtmlUtils.encodeURLPart(hostCB.getText()));
                parts.setPort(portCB.getText());
                parts.setPath(fileCB.getText());
                parts.setRequestContent(nxContent);
                
                // Writes the filled-in parts back into the node's attributes.
                parts.save(testNodeInfo);
                
                addToRememberList(allHosts, parts.getHost());
                addToRememberList(allPorts, parts.getPort());
                addToRememberList(allProtos, parts.getProto());

                // Each entry is added to the combo's remembered history; user and host are
                // remembered in their encoded form.
                protocolCB.saveThisEntry(parts.getProto());
                userCB.saveThisEntry(parts.getUser());
                hostCB.saveThisEntry(parts.getHost());
                portCB.saveThisEntry(parts.getPort());
                fileCB.saveThisEntry(parts.getPath());
            } else {
                // In explorer mode the part fields are not laid out, so only the request content
                // is stored.
                testNodeInfo.putAttribute("REST_NODE.REQUEST_CONTENT", nxContent);
            }

            urlPrefillCombo.saveCurrentEntry();
            // Method and encode flag are stored in both modes; a selected method is assumed, since
            // toString is called on it directly.
            testNodeInfo.putAttribute("REST_NODE.HTTPMETHOD", httpMethodComboBox.getSelectedItem().toString());
            testNodeInfo.putAttribute("REST_NODE.ENCODE_TEST_PROPERTIES_IN_URL", encodeTestPropertiesInURLCheckBox.isSelected());
           
        }
    }

    /**
     * Appends only values not already present, using a linear contains check; a null value is
     * added once like any other.
     */
    private static void addToRememberList(List<String> list, String s) {
        if (!list.contains(s)) {
            list.add(s);
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        RESTNodeBase.HttpMethod httpMethod =
            RESTNodeBase.HttpMethod.valueOf((String)testNodeInfo.getAttribute("REST_NODE.HTTPMETHOD"));
        sb.append(httpMethod).append(",");
        sb.append(testNodeInfo.getAttribute("REST_NODE.URL")).append(",");
        NxContent content = (NxContent) testNodeInfo.getAttribute("REST_NODE.REQUEST_CONTENT");
        sb.append((content == null) || (httpMethod == RESTNodeBase.HttpMethod.GET)  ? ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.str.11") : "[" + content.getContentType() + "," + content.getData() + "]");
        return sb.toString();
    }


    /**
     * Creates the components of the request panel; called from setup().
     */
    private void initComponents() {
        requestPanel = new JPanel();
        urlPrefillCombo = new PrefillCombo(PREFILL_URL_KEY,System.getProperties(),null,LisaPrefs.getLisaPrefsObj(),false,null);
        ComboUtils.setupPrefillCombo(urlPrefillCombo, 275);
        executeButton = ButtonManager.makeIconButton(
            ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.str.6"),
            ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.13"),
            "execute");
        requestTabbedPaneUpper = new JTabbedPane();
        requestURLPanel = new JPanel();
        protocolLabel = new LisaLabel();
        hostnameLabel = new LisaLabel();
        portLabel = new LisaLabel();
        encodeTestPropertiesInUrlLabel = new LisaLabel();
        encodeTestPropertiesInURLCheckBox = new JCheckBox();
        pathLabel = new LisaLabel();
        postParametersPanel = new JPanel();
        requestHeadersPanel = new JPanel();
        advancedPanel = new JPanel();
        userLabel = new LisaLabel();
        passwordLabel = new LisaLabel();
        topPanel = new JPanel();
        
        // The method combo lists the HttpMethod constants in declared order.
        httpMethodComboBox = new JComboBox(new HttpMethodComboBoxModel());
        updateURLPartsDocumentListener = new UpdateURLPartsDocumentListener();
        executeButton.addActionListener(new ExecuteRequestActionListener());
    }

    
    /**
     * Dropdown callback; selecting an on-error node needs no immediate action here.
     */
    public void newItemSelected(Object o) {
    }


    /**
     * Label for dropdown entries; each entry must be a TestNodeInfo or the cast fails.
     */
    public String makeLE(Object o) {
        TestNodeInfo tn = (TestNodeInfo) o;
        return tn.toString();
    }


    /**
     * Any edit of the full-URL text reparses it into the part fields.
     */
    private class UpdateURLPartsDocumentListener implements DocumentListener {
        public void changedUpdate(DocumentEvent e) {
            updateURLParts();
        }

        public void insertUpdate(DocumentEvent e) {
            updateURLParts();
        }

        public void removeUpdate(DocumentEvent e) {
            updateURLParts();
        }

    }
    
    /**
     * Splits the full URL into parts. Listeners are switched off first: otherwise each part update
     * would fire updateURL, rewriting the URL document while it is still notifying its listeners.
     * The finally block re-attaches them even if parsing throws.
     */
    private void updateURLParts(){
        try{
            toggleDocumentListeners(false);
            String url = urlPrefillCombo.getText();
            YouRL parsedUrl = new YouRL(url,false);
            // safeString keeps fields from receiving null when the URL lacks that part, such as no
            // user or no port.
            protocolCB.setText(StrUtil.safeString(parsedUrl.getProtocol()));
            userCB.setText(StrUtil.safeString(parsedUrl.getUser()));
            passTF.setText(StrUtil.safeString(parsedUrl.getPassword()));
            hostCB.setText(StrUtil.safeString(parsedUrl.getHost()));
            portCB.setText(StrUtil.safeString(parsedUrl.getPort()));
            fileCB.setText(StrUtil.safeString(parsedUrl.getPath()));
            // The query becomes the parameter table. The same list is also written directly into
            // the node's stored parts, ahead of any save().
            ParameterList parameterList = new ParameterList(StrUtil.safeString(parsedUrl.getQuery()));
            ParametersTableModel parametersTableModel = urlParametersTablePanel.getTableModel();
            parametersTableModel.setParameters(parameterList);
            RESTURLParams restURLParams = 
                (RESTURLParams)testNodeInfo.getAttribute("REST_NODE._PARTS");
            restURLParams.setURLParams(parameterList);
        }finally{
            toggleDocumentListeners(true);
        }
    }
    
    private void updateURL(){
        try{
            toggleDocumentListeners(false);
            String protocol = protocolCB.getText();
            String username = userCB.getText();
            String password = new String(passTF.getPassword());
            String hostname = hostCB.getText();
            String port = portCB.getText();
            String path = fileCB.getText();
            String queryString = urlParametersTablePanel.getTableModel().getParameters().toEncodedArgumentString();
            StringBuilder stringBuilder = new StringBuilder();
            if(!StrUtil.isEmpty(protocol)){
                stringBuilder.append(protocol).append("://");
            }
            if(!StrUtil.isEmpty(username)){
                // The user and password segment appears only when a user is entered. An empty
                // password still yields "u:@".
                stringBuilder.append(HtmlUtils.encodeURLPart(username)).append(":")
                             .append(HtmlUtils.encodeURLPart(password))
                             .append("@");
            }
            stringBuilder.append(HtmlUtils.encodeURLPart(hostname));
            if(!StrUtil.isEmpty(port)){
                stringBuilder.append(":").append(port);
            }
            if(!StrUtil.isEmpty(path)){
                TestExec testExec = testNodeInfo.getTestCaseInfo().getTestExec();
                // A slash is inserted only when the path lacks one and the URL so far does not end
                // with one, either literally or after resolving test state. So a host property
                // whose value ends in "/" does not produce a double slash.
                if (!path.startsWith("/") && !stringBuilder.toString().endsWith("/") && !testExec.parseInState(stringBuilder.toString()).endsWith("/")) {
                    stringBuilder.append("/");
                }
                stringBuilder.append(path);                
            }
            if(!StrUtil.isEmpty(queryString)){
                stringBuilder.append("?").append(queryString);
            }
            urlPrefillCombo.setText(stringBuilder.toString());
        }finally{
            toggleDocumentListeners(true);
        }
    }
    

    /**
     * Attaches or detaches all URL synchronisation listeners as one set; explorer mode never
     * attaches them. Callers pair detach with re-attach in a finally block, since attaching twice
     * would register duplicates.
     */
    private void toggleDocumentListeners(boolean addListeners){
        if(isExplorer()){
            return;
        }
        if(!addListeners){
            urlPrefillCombo.getCombo().getEditorTextComponent().getDocument().removeDocumentListener(updateURLPartsDocumentListener);
            protocolCB.removeDocumentListener(updateURLDocumentListener);
            hostCB.removeDocumentListener(updateURLDocumentListener);
            portCB.removeDocumentListener(updateURLDocumentListener);
            userCB.removeDocumentListener(updateURLDocumentListener);
            passTF.getDocument().removeDocumentListener(updateURLDocumentListener);
            fileCB.removeDocumentListener(updateURLDocumentListener);
            urlParametersTablePanel.getTableModel().removeTableModelListener(updateURLTableModelListener);
        }else{
            urlPrefillCombo.getCombo().getEditorTextComponent().getDocument().addDocumentListener(updateURLPartsDocumentListener);
            protocolCB.addDocumentListener(updateURLDocumentListener);
            hostCB.addDocumentListener(updateURLDocumentListener);
            portCB.addDocumentListener(updateURLDocumentListener);
            userCB.addDocumentListener(updateURLDocumentListener);
            passTF.getDocument().addDocumentListener(updateURLDocumentListener);
            fileCB.addDocumentListener(updateURLDocumentListener);
            urlParametersTablePanel.getTableModel().addTableModelListener(updateURLTableModelListener);
        }
    }
    
    /**
     * Any edit of a part field, including the password, rebuilds the full URL.
     */
    private class UpdateURLDocumentListener implements DocumentListener {
        public void changedUpdate(DocumentEvent e) {
            updateURL();
        }

        public void insertUpdate(DocumentEvent e) {
            updateURL();
        }

        public void removeUpdate(DocumentEvent e) {
            updateURL();
        }

    }

    /**
     * Serialises the node to XML text, which parseTestNodeXML turns into an independent RESTNode.
     */
    private String getTestNodeXMLFromTestNodeInfo() {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        testNodeInfo.writeXML(printWriter);
        printWriter.close();
        return stringWriter.toString();
    }

    /**
     * The XML root element initialises a new RESTNode, which is passed null as its first argument,
     * so later execution does not touch the edited node's objects.
     */
    private RESTNode parseTestNodeXML(String testNodeXML) throws IOException, SAXException, TestDefException {
        Document document = XMLUtils.newXMLDocument(new InputSource(new StringReader(testNodeXML)));
        RESTNode restNode = new RESTNode();
        restNode.initialize(null, document.getDocumentElement());
        return restNode;
    }
    

    /**
     * Puts the endpoint in the URL combo, clears the last stored HTML request and response so
     * stale ones are not read back, then runs the request. onFinally runs even on exception. In
     * explorer mode the request runs on a new thread, so onFinally may run before it finishes. The
     * result is always null.
     */
    public TestNodeInfo execute(String endpoint, Runnable onCompletedExecution, Runnable onFinally) {
        try {
            urlPrefillCombo.setText(endpoint);
            getController().getTestNode().getTestCaseInfo().getTestExec().removeState("lisa.hidden.last.html.response");
            getController().getTestNode().getTestCaseInfo().getTestExec().removeState("lisa.hidden.last.html.request");
            executeRequest(onCompletedExecution);
        } finally {
            onFinally.run();
        }
        
        return null;
    }

    /**
     * Only REST node controllers are taken; any other node is ignored without redisplay.
     */
    public void update(TestNodeInfo nodeController) {
        if (nodeController instanceof RESTNodeController) {
            RESTNodeController restNodeController = (RESTNodeController) nodeController;
            setController(restNodeController);
            display();
        }
    }

    /**
     * Names of all HttpMethod constants in declared order.
     */
    public List<? extends String> getMethods() {
        LinkedList<String> methods = new LinkedList<String>();
        Arrays.stream(RESTNodeBase.HttpMethod.values()).forEach(v -> methods.add(v.name()));
        return methods;
    }

    /**
     * The name must match a HttpMethod constant exactly, or valueOf throws
     * IllegalArgumentException.
     */
    public void setMethod(String method) {
        httpMethodComboBox.setSelectedItem(RESTNodeBase.HttpMethod.valueOf(method));
    }

    /**
     * Same as update, but returns whether the controller was a REST one and was loaded.
     */
    public boolean accept(Controller nodeController) {
        if (nodeController instanceof RESTNodeController) {
            RESTNodeController restNodeController = (RESTNodeController) nodeController;
            setController(restNodeController);
            display();

            return true;
        }
        
        return false;
    }
    
    /**
     * Builds a REST step from a recorded bundle request, using its headers, content type, body and
     * method, and loads it into this editor through a new controller. It returns false only when
     * the body cannot be converted to text.
     */
    public boolean accept(BundleTransaction bundleTransaction) {
        try {
            BundleRequest bundleRequest = bundleTransaction.getRequest();
            HttpRequestResponse reqWrapper = BundleUtils.convertRequestToHttpRequestResponse(bundleRequest);
            
            ParameterList reqHeaders = new ParameterList();
            reqHeaders.addAll(BundleUtils.getHeadersOnly(reqWrapper.getHeaders()));
            
            // A missing content type becomes an empty string, so the content is always built with
            // a non-null type.
            String contentType = reqHeaders.get("content-type");
            if (contentType == null) {
                contentType = "";
            }
            RESTNode step = new RESTNode();
            step.setName("Explorer from BundleTransaction");
            BundleRequest request = bundleTransaction.getRequest();
            String operation = request.getOperation();
            if (operation != null) {
                // Each method name is tested with a trailing space. "POST /orders" selects POST,
                // while "POSTX /a" matches nothing and leaves the step's default method.
                for (RESTNodeBase.HttpMethod method : RESTNodeBase.HttpMethod.values()) {
                    if (operation.toUpperCase().startsWith(method.name() + " ")) {
                        step.setHttpMethod(method);
                    }
                }
               
            }           

            step.setHeaderFields(reqHeaders);
            // The body is always stored as text content.
            step.setRequestContent(new NxContent(NxWSStep.AttachmentType.TEXT, reqWrapper.getBody(), contentType));
            RESTNodeController controller = new RESTNodeController();
            controller.setName("Explorer from BundleTransaction");
            // The controller gets a fresh TestCaseInfo; migrate copies the step into it before
            // initNewOne runs and the editor displays it.
            controller.setTestCaseInfo(new TestCaseInfo());
            controller.migrate(step);
            controller.initNewOne();
            this.setController(controller);
            this.display();
            return true;
        } catch (UnsupportedEncodingException e) {
            cat.error("Problem converting bundle transaction request content to a string.", e);
            return false;
        }
    }

    

    /**
     * Copies the node through an XML round trip into a new controller with its own TestCaseInfo.
     * The name and the stored request and response are then carried over from the original. On
     * failure it logs and returns null.
     */
    public TestNodeInfo cloneTestNodeInfo() {
        try {
            RESTNode clone = parseTestNodeXML(getTestNodeXMLFromTestNodeInfo());
            RESTNodeController nodeInfo = new RESTNodeController();
            nodeInfo.setTestCaseInfo(new TestCaseInfo());
            nodeInfo.migrate(clone);
            nodeInfo.setName(testNodeInfo.getName());
            nodeInfo.setReq(testNodeInfo.getReq());
            nodeInfo.setRet(testNodeInfo.getRet());
            return nodeInfo;
        } catch (IOException | SAXException | TestDefException e) {
            cat.error("", e);
        }
        
        return null;
    }

    /**
     * Runs the current request. Validation comes first. Then save() and display() make the stored
     * node match the widgets before the node is serialised and executed as a separate RESTNode.
     */
    private void executeRequest(Runnable onCompletedExecution) {
        String errorMessage = isEditorValid();
        if (errorMessage != null) {
            LisaGuiPanel.errorMsg(this, testNodeInfo.getName(),errorMessage);
            return;
        }

        if(isExplorer()){
            save();
            display();
            // In explorer mode the request runs on a background thread; errors are only logged and
            // the completion callback is then skipped.
            new Thread(
                () -> {
                    try {
                        RESTNode restNode = 
                            parseTestNodeXML(getTestNodeXMLFromTestNodeInfo());

                        TestExec testExec =
                            testNodeInfo.getTestCaseInfo().getTestExec();
                          // These headers are removed from the executed copy only; the stored node
                          // keeps them.
                          restNode.getHeaderFields().removeParameter("Content-Length");
                          restNode.getHeaderFields().removeParameter("Transfer-Encoding");
                          restNode.execute(testExec);
                          if (Environment.isL2w()) {
                              testNodeInfo.setReq(testExec.getStateValue("lisa.hidden.last.html.request"));
                          }
                          HtmlResponseWrapper lastResponse = (HtmlResponseWrapper) testExec.getStateValue("lisa.hidden.last.html.response");
                          // clean up the headers
                          if (lastResponse != null) {
                              String headers = lastResponse.getHeaders();
                              // A "Transfer-Encoding: chunked" header line is cut from the stored
                              // response headers; the pattern allows spaces around the colon and
                              // swallows trailing whitespace, including the line break.
                              if (headers.contains("Transfer-Encoding")) {
                                  lastResponse.setHeaders(headers.replaceAll("Transfer-Encoding\\s*:\\s*chunked\\s*", ""));
                              }
                          }
                          // The HTML response left in test state is preferred; otherwise the
                          // exec's last response is stored on the node.
                          testNodeInfo.setRet(lastResponse != null ? lastResponse : testExec.getLastResponse());
                        if (onCompletedExecution != null) {
                            onCompletedExecution.run();
                        }
                    } catch (IOException | SAXException | TestRunException | TestDefException e1) {
                        cat.error("", e1);
                    }
                }, "Execute REST Node").start();
            return;
         }

        try {
            save();
            display();
            // Outside explorer mode the same execution runs inside a processing dialog. The code
            // after this call runs once the dialog finishes, and cancelling throws
            // ProcessingDialogCancelledException.
            LisaGuiPanel.doProcessingDialog(
                RESTNodeController.NAME, 
                this, 
                ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.str.13"), 
                new ProcessingCallback() {
                    public void doCallback(Object pobj) throws Throwable {
                        RESTNode restNode = parseTestNodeXML(getTestNodeXMLFromTestNodeInfo());

                        TestExec testExec = testNodeInfo.getTestCaseInfo().getTestExec();

                        restNode.execute(testExec);
                            
                        if (Environment.isL2w()) {
                            testNodeInfo.setReq(testExec.getStateValue("lisa.hidden.last.html.request"));
                        }
                        HtmlResponseWrapper lastResponse = (HtmlResponseWrapper) testExec.getStateValue("lisa.hidden.last.html.response");
                        testNodeInfo.setRet(lastResponse != null ? lastResponse : testExec.getLastResponse());
                        if (onCompletedExecution != null) {
                            onCompletedExecution.run();
                        }
                    }
                }, 
                true);
            // After a run the response viewer is refreshed, and the response tray is opened if it
            // is not already showing.
            checkForMissingResponse();
            if (!showingResponse && !isExplorer()) {
                openFlyoutPanelActionListener.actionPerformed(
                        new ActionEvent(responseButton, ActionEvent.ACTION_PERFORMED, null));
            }
        } catch (ProcessingDialogCancelledException pce) {
            // A cancelled run is only logged; any other failure is shown to the user.
            cat.info(ModuleLegacy.resources.get("editor.http.cancelled"));
        } catch (Throwable e) {
            LisaGuiPanel.errorMsg(this, testNodeInfo.getName(),
                ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.str.14"), e);
        }
    }

    private class ExecuteRequestActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e){
            // A toolbar execute needs no completion callback.
            executeRequest(null);
        }
    }
    
    private static class HttpMethodComboBoxModel extends DefaultComboBoxModel {
            public HttpMethodComboBoxModel() {
        	super(RESTNodeBase.HttpMethod.values());
            }
        }

    /**
     * Opens, switches or closes the tray. With the tray closed, clicking Response opens it on the
     * response. Clicking Test State then switches and flips both flags. Clicking Test State again
     * closes the tray and clears both flags. The title is set on every click, including the click
     * that closes.
     */
    private class OpenFlyoutPanelActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            boolean doingTestState = e.getSource() == testStateButton;
            titlePanel.setTitle(doingTestState? ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.str.0"):ModuleWS.resources.get("autogen.ws.rest.RESTNodeEditor.OpenFlyoutPanelActionListener.str.0"));
            if (trayPanel.isTrayOpen()) { // Tray already open, either
                // close it or switch view
                if (showingTestState == doingTestState) {
                    trayPanel.closeTray();
                    showingTestState=false;
                    showingResponse=false;
                } else {
                    trayPanel.openTray(doingTestState ? testStatePanel : responsePanel);
                    showingTestState = !showingTestState;
                    showingResponse = !showingResponse;
                }
            } else {
                trayPanel.openTray(doingTestState ? testStatePanel : responsePanel);
                showingTestState = doingTestState;
                showingResponse = !doingTestState;
            }
        }
    }
    
}
