/*
 * Builds the Swing editor for a step that calls an interface and service pair on a remote server,
 * and edits the step's connection fields, input pipeline and response view. display() runs setup()
 * on its first call, which lays out the form, the inline pipeline renderer and the result viewer
 * as bottom tabs, then copies the step's stored values into the widgets. save() copies them back,
 * and it is reached directly or through isEditorValid(). lastIfc, lastSvc and
 * currentSelectedServiceFields are shared across callbacks and decide whether switching to the
 * input tab refetches the service's field map. Code that needs the IData classes is gated on
 * verifyClassesAvailable(), because the renderer and fill button are only built when those classes
 * load.
 */
package com.obvelor.lisa.esb.webmethods;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.RuntimeUserCreds;
import com.obvelor.lisa.esb.webmethods.idata.IDataRendererPanel;
import com.obvelor.lisa.esb.webmethods.idata.IDataTreeNode;
import com.obvelor.lisa.esb.webmethods.idata.IDataUtils;
import com.obvelor.lisa.esb.webmethods.iserver.ISCommunicationUtils;
import com.obvelor.lisa.esb.webmethods.iserver.ISServiceListDialog;
import com.obvelor.lisa.esb.webmethods.iserver.ISServiceNode;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.jms.ListViewSelection;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.wm.app.b2b.client.Context;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for one step node; the controller is cast to ISServiceInvokerStepController throughout,
 * so attaching it to any other controller type throws ClassCastException.
 */
public class ISServiceInvokerStepEditor extends CustomEditor
{
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.webmethods.ISServiceInvokerStepEditor";
    /**
     * Shared logger named after the step class rather than this editor; the static class check
     * uses it as well as the instance methods.
     */
    protected static Log cat = LogFactory.getLog(ISServiceInvokerStep.class);
    /**
     * Used as the title of the info and error dialogs.
     */
    public static String NAME = "IntegrationServerInvoker";
    /**
     * Set by setup(); doBrowsePackages reads this field, so it relies on setup() having run, while
     * the other methods fetch the controller afresh.
     */
    protected TestNodeInfo ni;

    /**
     * Form panel for the first tab, built by setupEditor().
     */
    private JPanel editor;

    /**
     * Only built when the IData classes load, so it stays null otherwise.
     */
    private IDataRendererPanel pipelineInputRenderer;
    /**
     * Holds the renderer and its fill button; onInputTypeChange puts it into inputCenter when
     * inline input is chosen.
     */
    private JPanel pipelineInputHolder;
    /**
     * Content of the input tab; its centre is swapped between the inline pipeline panel and a
     * property-key panel.
     */
    private JPanel inputCenter     = new JPanel(new BorderLayout(0, 0));
    private JPanel outputCenter    = new JPanel(new BorderLayout(0, 0));
    /**
     * Created by setupResponseEditor() and refreshed after each run and on each output-type
     * change.
     */
    private ViewResultMasterPanel results;
    private JTabbedPane tabs;

    /**
     * Each prefill combo stores its entries under a preference key built from this class name plus
     * a suffix.
     */
    private PrefillCombo         hostCB;
    private PrefillCombo         userCB;
    private JPasswordField       passwordCB;
    private PrefillCombo         ifcCB;
    private PrefillCombo         svcCB;

    /**
     * Property-key combo used by version 1 steps and by property-type input.
     */
    private PrefillCombo         idataPropertyKeyCB;
    private NodeListDropdown     onError;
    private JRadioButton         xmlRender;
    private JRadioButton         IDataRender;

    private JRadioButton         propertyIN;
    private JRadioButton         IDataIN;

    private JButton              fillButton;
    
    /**
     * When ticked, switching to the input tab refetches and reapplies the service fields even
     * after a service name has already been remembered.
     */
    protected JCheckBox forcePreFill = new JCheckBox(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.0", new String[0]));
    // Version 2 accepts both property and "Inline" inputs.
    // When tab activity is changed (from property to Inline), then we peek
    // at the key field to see if the service has changed
    protected String             lastIfc = "";
    /**
     * Both start empty, and the first visit to the input tab with both empty triggers a prefill;
     * display() fills them from the stored step, so a saved step skips that first prefill.
     */
    protected String             lastSvc = "";

    // this can be set two ways:
    // [selected from dialog]
    // [selected from pref fill]
    private HashMap              currentSelectedServiceFields;

    /**
     * setupResponseEditor() must run before results is added to outputCenter, and setupEditor()
     * must run before editor is added as the first tab.
     */
    private void setup() {
        ni = getController().getTestNode();

        // The step's version decides the layout below: version "1" gets no input tab.
        ISServiceInvokerStep iss = ((ISServiceInvokerStepController) ni).getStep();
        setupEditor(ni, iss);
        setupResponseEditor();

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());

        tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        tabs.add(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.1", new String[0]), editor);

        // Built even for version 1 steps, where the input tab is never shown, so save() always has
        // a renderer tree to read when the classes are present.
        pipelineInputHolder = buildIDataInputRenderer();
        inputCenter.add(pipelineInputHolder, BorderLayout.CENTER);

        // hide the pipeline info for legacy 
        if (!iss.getISStepVersion().equals("1"))
            tabs.add(ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.6", new String[0]) , inputCenter);

        // The response tab is always added last, and execute() relies on that to jump to it by
        // index.
        outputCenter.add(results, BorderLayout.CENTER);
        tabs.add(ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.5", new String[0]), outputCenter);
        add(tabs, BorderLayout.CENTER);

        // The listener is registered only when the IData classes load, since it drives the
        // renderer.
        if (verifyClassesAvailable()) {
            tabs.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // If we switched to the input panel,
                    // and the service name changed, then we have to re-render
                    if (tabs.getSelectedComponent() == inputCenter) {
                        String ifc = ifcCB.getText();
                        String svc = svcCB.getText();

                        // Prefill happens only on a first visit, when both remembered names are
                        // empty, or when forcePreFill is ticked; otherwise the renderer is left
                        // untouched.
                        if ((StrUtil.isEmpty(lastIfc) && StrUtil.isEmpty(lastSvc)) || forcePreFill.isSelected()) {
                            // only if there is a selected service
                            if (!StrUtil.isEmpty(hostCB.getText()) && !StrUtil.isEmpty(ifc) && !StrUtil.isEmpty(svc)) {
                                // Refetch only when no field map is held or the name differs from
                                // the last one seen. For example, with lastIfc "a" and lastSvc
                                // "b", selecting "a" and "c" refetches, while "a" and "b" with a
                                // map already held reuses it.
                                if (currentSelectedServiceFields == null || (!ifc.equals(lastIfc) || !svc.equals(lastSvc))) {
                                    getPipelineOnDemand(ifc, svc);
                                }
                            }
                            // Runs even when the fetch failed or was skipped, in which case the
                            // map passed may be null or belong to an earlier service.
                            ISServiceInvokerStepProcessMethods.processTabChange(pipelineInputRenderer, currentSelectedServiceFields);
                        }
                        // Remembered on every visit to the input tab, whether or not a prefill
                        // happened.
                        lastIfc = ifc;
                        lastSvc = svc;
                    }
                }
            });
        }
    }

    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    private void getPipelineOnDemand(String ifc, String svc) {
        // Fetches the field map of ifc:svc from the host typed in hostCB, and that host text is
        // also the key for looking up and caching credentials. A null login skips the fetch, and
        // any exception is only logged, leaving currentSelectedServiceFields unchanged.
        try {
            String rtLoginKey = hostCB.getText();
            RuntimeUserCreds login = ISServiceInvokerStepProcessMethods.getUserInfo(rtLoginKey, SwingMisc.getOwnerWindow(editor));
            if (login != null) {
                // Sets this thread's context class loader from Environment, the same source
                // verifyClassesAvailable() probes, before the client Context is created.
                Environment.setCurrentThreadContextClassLoader();
                Context context = new Context();
                context.connect(rtLoginKey, login.getUserName(), login.getUserPassword());
                ISServiceNode issn = ISCommunicationUtils.getServicePipeline(ifc, svc, context);
                context.disconnect();
                currentSelectedServiceFields = IDataUtils.getServiceFieldsMap(issn);
                // Credentials are cached only after the fetch succeeds, because an exception above
                // skips this line.
                RuntimeUserCreds.cacheLogin(rtLoginKey, login);
            }
        }
        catch (Exception e) {
            cat.warn("Error pulling Service definition for " + ifc + ":" + svc, e);
        }
    }

    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // BASIC EDITOR :
    //
    private void setupEditor(TestNodeInfo ni, ISServiceInvokerStep iss) {
        // The distinct suffixes keep each combo's saved preference history separate.
        hostCB = new PrefillCombo(this.getClass().getName()+".host",null,null,LisaPrefs.getLisaPrefsObj(),true,this);
        userCB = new PrefillCombo(this.getClass().getName()+".user",null,null,LisaPrefs.getLisaPrefsObj(),true,this);
        passwordCB = new JPasswordField();
        ifcCB = new PrefillCombo(this.getClass().getName()+".ifc",null,null,LisaPrefs.getLisaPrefsObj(),true,this);
        svcCB = new PrefillCombo(this.getClass().getName()+".svc",null,null,LisaPrefs.getLisaPrefsObj(),true,this);

        // Filled from the test case's properties; onInputTypeChange refreshes this list each time
        // property input is chosen.
        idataPropertyKeyCB = CEProperty.makePropertyCombo(ni.getTestCaseInfo());

        xmlRender = new JRadioButton("XML");
        IDataRender = new JRadioButton(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.6", new String[0]));
        // The render radios and the input radios each sit in their own ButtonGroup, so after
        // display() selects one of each pair, exactly one per pair is on.
        ButtonGroup renderBG = new ButtonGroup();
        renderBG.add(xmlRender);
        renderBG.add(IDataRender);
        final JPanel renderholder = new JPanel(new FlowLayout(FlowLayout.LEFT));
        renderholder.add(xmlRender);
        renderholder.add(IDataRender);
        // Both render radios call the same handler, which reads IDataRender to decide the mode.
        xmlRender.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onOutputTypeChange();
            }
        });
        IDataRender.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onOutputTypeChange();
            }
        });
        propertyIN = new JRadioButton(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.7", new String[0]));
        IDataIN = new JRadioButton(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.6", new String[0]));
        ButtonGroup inBG = new ButtonGroup();
        inBG.add(propertyIN);
        inBG.add(IDataIN);
        final JPanel inholder = new JPanel(new FlowLayout(FlowLayout.LEFT));
        inholder.add(propertyIN);
        inholder.add(IDataIN);
        // forcePreFill shares the input-type row, so it only appears for steps whose version is
        // not "1".
        inholder.add(forcePreFill);
        propertyIN.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onInputTypeChange();
            }
        });
        IDataIN.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                onInputTypeChange();
            }
        });

        onError = new NodeListDropdown(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.8", new String[0]));
        // No empty choice is allowed, which lets isEditorValid() require a current node.
        onError.setAllowEmpty(false);
        onError.setAllowProperty(true);

        JButton trymeB = new JButton(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.9", new String[0]));
        trymeB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Runs the service at once from the editor through execute().
                execute();
            }
        });
        final JPanel execholder = new JPanel(new FlowLayout(FlowLayout.LEFT));
        execholder.add(trymeB);

        JButton browsePackagesButton = ButtonManager.makeIconButton(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.10", new String[0]), ModuleLegacy.resources.getIcon("icon.magnifier-repo", new Object[]{
        }), "packageLookup", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Passes the interface and service combos to doBrowsePackages, which fills both
                // from the chosen service.
                doBrowsePackages(ifcCB, svcCB);
            }
        });

        GridPanel gp = new GridPanel();

        gp.add(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.12", new String[0]), hostCB.getComponent());
        gp.add(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.13", new String[0]), userCB.getComponent());
        gp.add(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.14", new String[0]), passwordCB);
        gp.add(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.15", new String[0]), ifcCB.getComponent());
        gp.add(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.16", new String[0]), svcCB.getComponent(), browsePackagesButton);

        // Version 1 steps get only the property-key row; other versions get the input-type and
        // render-type rows instead.
        if (iss.getISStepVersion().equals("1")) {
            gp.add(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.17", new String[0]), idataPropertyKeyCB.getComponent());
        }
        else {
            gp.add(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.18", new String[0]), inholder);
            gp.add(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.19", new String[0]), renderholder);
        }
        gp.add(onError);
        gp.add(execholder);

        // Also used as the owner window when credentials are requested.
        editor = gp.getPanel();
    }

    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // INPUT PIPELINE / RESPONSE
    private JPanel buildIDataInputRenderer() {
        // Returns an empty panel when the IData classes are missing, leaving pipelineInputRenderer
        // and fillButton null.
        JPanel out = new JPanel(new BorderLayout(0, 0));

        if (!verifyClassesAvailable())
            return out;

        pipelineInputRenderer = new IDataRendererPanel(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.20", new String[0]), true);
        out.add(pipelineInputRenderer, BorderLayout.CENTER);

        fillButton = new JButton(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.21", new String[0]));
        fillButton.setToolTipText(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.22", new String[0]));
        // Disabled until inline input is chosen; display() and onInputTypeChange() turn it on or
        // off with the input type.
        fillButton.setEnabled(false);
        fillButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                readPipeLineFromFile();
            }
        });
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        bottom.add(fillButton);

        out.add(bottom, BorderLayout.SOUTH);
        return out;
    }

    private void setupResponseEditor() {
        results = new ViewResultMasterPanel(false, true);
    }

    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // EXECUTION:
    //
    private void execute() {
        // Validation also saves the widgets into the step when it passes. On failure a dialog
        // shows the message and nothing runs.
        String msg = isEditorValid();
        if (msg != null) {
            LisaGuiPanel.infoMsg(this, this.getName(), msg);
            return;
        }
        TestNodeInfo ni = (TestNodeInfo) getController();
        TestCaseInfo tci = ni.getTestCaseInfo();
        TestExec ts = tci.getTestExec();
        // Each field passes through the TestExec's parseInState before use, so the run sees the
        // parsed text rather than the raw widget text.
        String user = ts.parseInState(userCB.getText());
        String pwd = ts.parseInState(new String(passwordCB.getPassword()));
        String host = ts.parseInState(hostCB.getText());
        String ifc = ts.parseInState(ifcCB.getText());
        String svc = ts.parseInState(svcCB.getText());
        String propKey = ts.parseInState(idataPropertyKeyCB.getText());
        
        // propertyIN decides whether the input comes from the property key or from the renderer's
        // tree.
        ISServiceInvokerStepProcessMethods.execute(user, pwd, host, ifc, svc, propKey, this.getName(), propertyIN.isSelected(),
                ni, ts, pipelineInputRenderer, this);

        // Points the viewer at the node, then converts its result into the chosen output form.
        results.setNodeInfo(tci, ni);
        onOutputTypeChange();
        // jump to response editor
        tabs.setSelectedIndex(tabs.getTabCount() - 1);
    }

    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // PUBLIC INTERFACE
    //
    private boolean initialLoad = true;

    /**
     * Called each time the editor is shown; the first call builds the UI, which is detected by
     * userCB still being null.
     */
    public void display() {

        if (userCB == null)
            setup();

        TestNodeInfo ni = (TestNodeInfo) getController();
        ISServiceInvokerStep iss = ((ISServiceInvokerStepController) ni).getStep();
        String ifc = iss.getIfc();
        String svc = iss.getSvc();
        userCB.setText(iss.getUser());
        passwordCB.setText(iss.getPassword());
        hostCB.setText(iss.getHost());
        ifcCB.setText(ifc);
        svcCB.setText(svc);
        idataPropertyKeyCB.setText(iss.getIdataPropertyKey());

        // Only non-empty stored names overwrite the remembered ones, so an empty stored interface
        // keeps the previous lastIfc.
        if (!StrUtil.isEmpty(ifc))
            lastIfc = ifc;

        if (!StrUtil.isEmpty(svc))
            lastSvc = svc;

        // Without the IData classes only the connection fields are loaded and an info message is
        // shown, since the renderer and fill button do not exist.
        if (!verifyClassesAvailable()) {
            LisaGuiPanel.infoMsg(this, NAME, ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.23", new String[0]));
        }
        else {
            // Any input type other than "IDATA" is shown as property input, and any response type
            // other than "IDATA" is shown as XML.
            if (iss.getInputType().equals("IDATA")) {
                IDataIN.setSelected(true);
                fillButton.setEnabled(true);
                pipelineInputRenderer.setIDataObject(iss.getInputPipeline());
            }
            else {
                propertyIN.setSelected(true);
                fillButton.setEnabled(false);
            }
            if (iss.getRepsonseType().equals("IDATA")) {
                IDataRender.setSelected(true);
            }
            else {
                xmlRender.setSelected(true);
            }

            // Called directly because setSelected does not fire the radios' action listeners.
            onInputTypeChange();
            onOutputTypeChange();

            pipelineInputRenderer.expandAll();
        }

        onError.setList(ni.getTestCaseInfo().getNodes());

        String temp = iss.getOnError();
        // A step with no stored error target defaults to "fail".
        if (StrUtil.isEmpty(temp)) {
            temp = "fail";
        }
        onError.setCurrentNodeName(temp);
    }

    /**
     * Checks run in the order host, interface, service, error target, and each failure overwrites
     * msg, so only the last failing check is reported. With both host and service empty, the
     * service message wins. A null result means the editor is valid, and in that case the step is
     * also saved.
     */
    public String isEditorValid() {
        String msg = null;
        if (StrUtil.isEmpty(hostCB.getText()))
            msg = ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.24", new String[0]);
        if (StrUtil.isEmpty(ifcCB.getText()))
            msg = ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.25", new String[0]);
        if (StrUtil.isEmpty(svcCB.getText()))
            msg = ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.26", new String[0]);

        if (onError.getCurrentNode() == null)
            msg = ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.27", new String[0]);

        if (StrUtil.isEmpty(msg)) {
            save();
        }

        return msg;
    }

    /**
     * Without the IData classes nothing is saved and a message is shown.
     */
    public void save() {
        if (!verifyClassesAvailable()) {
            LisaGuiPanel.infoMsg(this, NAME, ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.28", new String[0]));
            return;
        }
        TestNodeInfo ni = (TestNodeInfo) getController();
        // The node's current result is stored in the test exec before the step fields are
        // overwritten.
        ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), ni.getRet());
        ISServiceInvokerStep iss = ((ISServiceInvokerStepController) ni).getStep();
        iss.setUser(userCB.getText());
        iss.setPassword(new String(passwordCB.getPassword()));
        iss.setHost(hostCB.getText());
        iss.setIfc(ifcCB.getText());
        iss.setSvc(svcCB.getText());
        // The property key is written only for version 1 or for property input, so switching a
        // step to inline input keeps its earlier key.
        if (iss.getISStepVersion().equals("1")  || !IDataIN.isSelected()) {
            iss.setIdataPropertyKey(idataPropertyKeyCB.getText());
        }
        // assuming that unchecked meant property input
        if (IDataIN.isSelected())
            iss.setInputType("IDATA");
        else
            iss.setInputType("PROP");

        if (IDataRender.isSelected())
            iss.setRepsonseType("IDATA");
        else
            iss.setRepsonseType("XML");

        // The renderer tree is saved for every input type, including property input.
        IDataTreeNode root = (IDataTreeNode) pipelineInputRenderer.getTree().getModel().getRoot();
        ISServiceInvokerStepProcessMethods.saveTree2StepInstance(iss, root);
        iss.setOnError(onError.getCurrentNodeName());
    }

    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // HELPERS
    //
    private JPanel lastInputCenter;

    /**
     * Swaps the input tab's centre to match the selected radio and writes the input type into the
     * step at once, not only on save().
     */
    protected void onInputTypeChange() {
        TestNodeInfo ni = (TestNodeInfo) getController();
        ISServiceInvokerStep iss = ((ISServiceInvokerStepController) ni).getStep();

        JPanel p = null;
        if (IDataIN.isSelected()) {
            p = pipelineInputHolder;
            iss.setInputType("IDATA");
            fillButton.setEnabled(true);
        }
        else {
            // The property panel is rebuilt on every switch, with a refreshed property list and
            // the key read back from the step.
            p = new JPanel();
            p.setBorder(Borders.createGroupBox(ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.29", new String[0])));
            p.setLayout(new GridBagLayout());

            CEProperty.refreshList(idataPropertyKeyCB, ni.getTestCaseInfo());
            String prop = iss.getIdataPropertyKey();
            idataPropertyKeyCB.setText(prop);

            GridBagHelper.addRow2GB(p, ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.30", new String[0]), idataPropertyKeyCB.getComponent());
            iss.setInputType("PROP");
            fillButton.setEnabled(false);
        }

        // Removing the previous panel keeps a single child in inputCenter; lastInputCenter is null
        // only before the first call.
        if (lastInputCenter != null) {
            inputCenter.remove(lastInputCenter);
        }
        inputCenter.add(p, BorderLayout.CENTER);
        lastInputCenter = p;
    }

    /**
     * Converts the node's stored result in place to the chosen form, so toggling the radios
     * converts the same result back and forth.
     */
    protected void onOutputTypeChange() {
        TestNodeInfo ni = (TestNodeInfo) getController();
        TestCaseInfo tci = ni.getTestCaseInfo();

        Object o = ni.getRet();
        if (IDataRender.isSelected()) {
            // fill it up
            if (o != null) {
                o = ISServiceInvokerStepProcessMethods.getIDataWrapperFromRet(o);
                ni.setRet(o);
            }

            results.setNodeInfo(tci, ni);
        }
        else {
            // fill it up
            String xml = null;
            try {
                // If conversion fails the error is logged, and ret keeps its previous value.
                xml = ISServiceInvokerStepProcessMethods.getXMLFromIDataObject(o);
                ni.setRet(xml);
            }
            catch (Exception e) {
                cat.error("Failed to get XML from a IData object. ", e);
            }
            
            results.setNodeInfo(tci, ni);
        }
    }

    /**
     * A null path from the file browser means the user chose no file, and nothing is loaded.
     */
    protected void readPipeLineFromFile() {
        try {
            String f = LisaBrowseForStreamButton.browseFilesystem(true, ModuleESB.resources.get("autogen.esb.webmethods.iserver.ISServiceListDialog.str.6", new String[0]), null, this);
            if (f == null)
                return;

            ISServiceInvokerStepProcessMethods.readPipeLineFromFile2Renderer(f, pipelineInputRenderer);
        }
        catch (Exception e) {
            // Errors are only logged at debug level, and no dialog is shown.
            cat.debug("Error getting file: " + e.getMessage(), e);
        }
    }

    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // PORTS
    protected void doBrowsePackages(PrefillCombo ifcCB, PrefillCombo svcCB) {
        // The parameters shadow the fields of the same names; a null combo ends the browse with
        // only a debug log.
        if (ifcCB == null || svcCB == null) {
            cat.debug("A view component was null so we won't browse the destinations...");
            return;
        }

        Environment.setCurrentThreadContextClassLoader();

        // Reads the ni field, so setup() must have run; the host text is parsed through the test
        // exec before use.
        TestExec ts = ni.getTestCaseInfo().getTestExec();
        JDialog listDialog;
        try {
            String host = ts.parseInState(hostCB.getText());
            if (StrUtil.isEmpty(host)) {
                LisaGuiPanel.errorMsg(this, NAME, ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepEditor.str.31", new String[0]), null);
                return;
            }

            listDialog = new ISServiceListDialog(host);
            // The dialog is shown only when its admin login was not cancelled; either way the
            // cancel check below decides whether anything is taken from it.
            if (!((ISServiceListDialog)listDialog).isAdminLoginCanceled()) {
                SwingMisc.showDialogBox(this, listDialog, true);
            }
        }
        catch (Throwable tw) {
            // Any Throwable, errors included, is shown in a dialog and ends the browse.
            LisaGuiPanel.errorMsg(this, NAME, tw.getMessage(), tw);
            return;
        }

        // null is OK
        if (!((ListViewSelection) listDialog).isCanceled()) {
            String name = ((ListViewSelection) listDialog).getSelectedName();
            // The field map is taken even when no name is selected, so a later tab switch can
            // reuse it without refetching.
            currentSelectedServiceFields = ((ISServiceListDialog) listDialog).getSelectedServiceFields();

            if (name != null) {
                // The name splits at its last colon, so "a.b:c" gives interface "a.b" and service
                // "c".
                String ifc = name.substring(0, name.lastIndexOf(":"));
                String svc = name.substring(name.lastIndexOf(":") + 1);
                ifcCB.setText(ifc);
                svcCB.setText(svc);
            }
        }
    }

    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // --//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//--//
    // UTILS
    //
    public static boolean verifyClassesAvailable() {
        // Loads and initialises both client classes through the Environment loader, and any
        // Exception yields false with a debug log. It is called from setup, display and save, and
        // the result is never cached, so each call repeats the check.
        try {
            Class.forName("com.wm.data.IData", true, Environment.getClassLoader());
            Class.forName("com.wm.app.b2b.client.Context", true, Environment.getClassLoader());
            return true;
        }
        catch (Exception e) {
            cat.debug("Integration Server classes are needed: ", e);
            return false;
        }
    }

}
