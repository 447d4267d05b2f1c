/*
 * Builds a Swing panel that configures a web service test from a WSDL. It has connection,
 * transport, SSL, UDDI and WS-I editor tabs, and a second tab set holding one check box per
 * binding operation plus header, addressing and WS-Security editors. processNewWSDL caches and
 * parses a WSDL, then stores the results and enables the all/none links; setWSDLParseError
 * disables them and turns the status label into a clickable error link. The connection editor
 * calls back portChanged and serviceChanged, which rebuild the operation check boxes and report
 * the service name. The advanced toggle adds or removes the optional tabs, display fills every
 * editor from a step, and save writes them back to one.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.axis.WSAddressingEditor;
import com.obvelor.lisa.dynexec.axis.WSGlobalInfo;
import com.obvelor.lisa.dynexec.axis.WSS4JInfoEditor;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.editor.HTTPHeadersPanel;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.quickstart.OptionsPanel;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxWSStep;
import com.obvelor.lisa.ws.nx.WSDLCache;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;
import com.obvelor.util.swing.components.AnimatedJTabbedPane;
import com.obvelor.util.swing.controls.Hyperlink;
import com.obvelor.util.swing.controls.LisaProLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves as the connection editor's WSDL processor and its port and service listener, and handles
 * the all and none links as an action listener.
 */
public class WSDLPanel extends JPanel implements WSDLProcessor, ConnectionInfoEditor.ServicePortChangeListener, ActionListener {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

    private static Log log = LogFactory.getLog(WSDLPanel.class.getName());

    private static Icon HEADER_ICON = ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.10");
    /**
     * Zero margin given to each operation check box so the list packs tightly.
     */
    private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

    /**
     * When false, the headers tab is removed and advanced mode is forced off, whatever the toggle
     * or preference says.
     */
    private boolean showHeadersTab;

    private JTabbedPane configTabs;
    private ConnectionInfoEditor connectionEditor;
    private UDDIInfoEditor uddiEditor;
    private SSLInfoEditor sslInfoEditor;
    private WSIInfoEditor wsiInfoEditor;
    private TransportInfoEditor transportInfoEditor;
    private JLabel status;
    private JTabbedPane requestTabs;
    private WSAddressingEditor wsaEditor;
    private WSS4JInfoEditor wss4jEditor;
    private HTTPHeadersPanel transportHeaders;
    private JScrollPane wsaScroll;

    private Hyperlink all;
    private Hyperlink none;

    /**
     * Holds only OperationCheckBox children, in the order of the binding's operations;
     * getOperationsToTest and setTestOperations cast every child on that basis.
     */
    private JPanel operations;
    private JScrollPane operationsScrollPane;

    private AbstractButton pro;

    /**
     * One shared TestCaseInfo handed to several editors and to the WSDL cache, since no real test
     * case exists while this panel is being filled in.
     */
    private TestCaseInfo dummyInfo;

    /**
     * Null until a WSDL parses, and set back to null after a parse error; portChanged and
     * isEditorValid both check it before using the definition.
     */
    private WSUtilities.WSDLResults wsdlResults;
    private ErrorDisplayer errorDisplayer;
    /**
     * Separate monitors, so a port change and a service change each run one at a time but never
     * block each other.
     */
    private Object operationLock, serviceLock;

    /**
     * A name that, when set, overrides the selected service's name once in serviceChanged and is
     * then cleared.
     */
    private transient String savedName;

    /**
     * Null means every rebuilt check box keeps its default checked state; otherwise only
     * operations whose names are listed start checked.
     */
    private List<String> operationsToMockNames;

    /**
     * Every optional tab is added first, and setPro then takes away the ones the toggle leaves
     * hidden. The panel ends by showing a fresh NxWSStep, so each editor starts from default
     * values.
     */
    public WSDLPanel(boolean showHeadersTab) {
        super(new ExpressionLayout("WSDLPanel"));
        this.showHeadersTab = showHeadersTab;
        operationLock = new Object();
        serviceLock = new Object();
        dummyInfo = new TestCaseInfo();
        configTabs = new JTabbedPane(SwingConstants.TOP);

        requestTabs = new AnimatedJTabbedPane(SwingConstants.TOP);
        pro = ButtonManager.makeIconToggleButton(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.16"),
                ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.17"),
                ModuleWS.resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.18"), "toggleadvancedoptions");
        // The toggle starts on only when the stored preference is true and the headers tab is
        // allowed; for example, a true preference with showHeadersTab false still starts it off.
        pro.setSelected(LisaPrefs.getBool("nxws.showadvanced", false) && showHeadersTab);
        pro.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Stores the choice before applying it, so the next panel opens in the same mode.
                LisaPrefs.setPersistentPref("nxws.showadvanced", pro.isSelected());
                setPro(pro.isSelected());
            }
        });
        // Passing this panel as the WSDL processor and registering it as port listener routes WSDL
        // loading and port changes back into processNewWSDL and portChanged.
        connectionEditor = new ConnectionInfoEditor(dummyInfo, this, true);
        connectionEditor.addPortChangeListener(this);
        uddiEditor = new UDDIInfoEditor();
        // The connection and UDDI editors are wired to each other in both directions, so each can
        // reach the other.
        connectionEditor.setUddiInfoEditor(uddiEditor);
        uddiEditor.setConnectionInfoEditor(connectionEditor);
        sslInfoEditor = new SSLInfoEditor(dummyInfo);
        wsiInfoEditor = new WSIInfoEditor(dummyInfo);
        transportInfoEditor = new TransportInfoEditor(dummyInfo, true);
        wss4jEditor = new WSS4JInfoEditor(dummyInfo);
        wsaEditor = new WSAddressingEditor();
        transportHeaders = new HTTPHeadersPanel(ModuleLegacy.resources.get("editor.urltransed.custtranshdr"));
        wsaScroll = new JScrollPane(wsaEditor);
        wsaScroll.setBorder(null);

        connectionEditor.setOpaque(false);
        uddiEditor.setOpaque(false);
        sslInfoEditor.setOpaque(false);
        wsiInfoEditor.setOpaque(false);
        transportInfoEditor.setOpaque(false);
        wss4jEditor.setOpaque(false);
        wsaEditor.setOpaque(false);
        transportHeaders.setOpaque(false);

        configTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.21"), connectionEditor);
        configTabs.addTab(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.EncryptionPanel.str.2"), LisaProLabel.PRO_LABEL_ICON, transportInfoEditor);
        configTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.22"), LisaProLabel.PRO_LABEL_ICON, sslInfoEditor);
        configTabs.addTab(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.19"), LisaProLabel.PRO_LABEL_ICON, uddiEditor);
        configTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.23"), LisaProLabel.PRO_LABEL_ICON, wsiInfoEditor);
        status = new JLabel(" ", SwingConstants.CENTER);

        errorDisplayer = new ErrorDisplayer(status);
        all = new Hyperlink(ModuleLegacy.resources.get("qsp.new.nxws.test.all"));
        none = new Hyperlink(ModuleLegacy.resources.get("qsp.new.nxws.test.none"));
        // The null layout is replaced by a vertical BoxLayout below, which stacks one check box
        // per row.
        operations = new JPanel(null);
        operationsScrollPane = new JScrollPane(operations);

        savedName = null;
        requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.WSDLPanel.str.1"), operationsScrollPane);
        requestTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.26"), HEADER_ICON, transportHeaders);
        requestTabs.addTab(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.18"), LisaProLabel.PRO_LABEL_ICON, wsaScroll);
        requestTabs.addTab(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.17"), LisaProLabel.PRO_LABEL_ICON, wss4jEditor);
        all.setAlwaysUnderlined(true);
        none.setAlwaysUnderlined(true);
        operations.setLayout(new BoxLayout(operations, BoxLayout.Y_AXIS));

        add("tabs", configTabs);
        add("testWhat", new JLabel(ModuleLegacy.resources.get("qsp.new.nxws.test.test.what"), SwingConstants.RIGHT));
        add("all", all);
        add("none", none);
        add("operations", requestTabs);

        // The links stay disabled until a WSDL parses, because before then there are no operations
        // for them to act on.
        all.setEnabled(false);
        none.setEnabled(false);

        all.addActionListener(this);
        none.addActionListener(this);
        // All tabs are already present, so only the off state needs applying here.
        if (!pro.isSelected())
            setPro(pro.isSelected());

        NxWSStep prototype = new NxWSStep();
        display(prototype);
        OptionsPanel.clearOpacity(this);
    }

    /**
     * Fills each editor from the step; the addressing, security and header editors receive the
     * step's own sub-objects rather than the step.
     */
    public void display(NxWSStep prototype) {
        connectionEditor.display(prototype, null);
        uddiEditor.display(prototype, null);
        sslInfoEditor.display(prototype);
        wsiInfoEditor.display(prototype);
        transportInfoEditor.display(prototype);
        wsaEditor.display(prototype.getAddressingInfo());
        wss4jEditor.display(prototype.getSecurityInfo());
        transportHeaders.display(prototype.getHeaderInfo());

    }

    public AbstractButton getOptionsToggleButton() {
        return pro;
    }

    /**
     * JTabbedPane moves a component that is added again instead of duplicating it, so turning the
     * mode on re-appends the four configuration tabs and two request tabs after the fixed ones, in
     * this order.
     */
    private void setPro(boolean selected) {
        if (!showHeadersTab) {
            requestTabs.remove(transportHeaders);
            selected = false;
        }
        if (selected) {
            configTabs.addTab(ModuleWS.resources.get("autogen.dynexec.axis.WSS4JInfoEditor.EncryptionPanel.str.2"), LisaProLabel.PRO_LABEL_ICON, transportInfoEditor);
            configTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.22"), LisaProLabel.PRO_LABEL_ICON, sslInfoEditor);
            configTabs.addTab(ModuleWS.resources.get("autogen.dynexec.axis.WSGlobalInfoEditor.str.19"), LisaProLabel.PRO_LABEL_ICON, uddiEditor);
            configTabs.addTab(ModuleWS.resources.get("autogen.ws.nx.ui.NxWSStepEditor.str.23"), LisaProLabel.PRO_LABEL_ICON, wsiInfoEditor);
            requestTabs.addTab(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.18"), LisaProLabel.PRO_LABEL_ICON, wsaScroll);
            requestTabs.addTab(ModuleWS.resources.get("autogen.dynexec.axis.WebServiceNodeEditor.str.17"), LisaProLabel.PRO_LABEL_ICON, wss4jEditor);
        } else {
            configTabs.remove(transportInfoEditor);
            configTabs.remove(sslInfoEditor);
            configTabs.remove(uddiEditor);
            configTabs.remove(wsiInfoEditor);
            requestTabs.remove(wsaScroll);
            requestTabs.remove(wss4jEditor);
        }
    }

    /**
     * The WSDL is cached first, with resetCache deciding whether a cached copy is discarded, then
     * parsed. If either step throws, the exception propagates and wsdlResults keeps its previous
     * value.
     */
    public void processNewWSDL(String fullWsdlUrl, boolean resetCache) throws IOException, WSDLException {
        WSUtilities.WSDLResults results = WSUtilities.processExternalWSDL(WSDLCache.cacheWSDL(dummyInfo, fullWsdlUrl, resetCache), false);
        setWSDLDefinition(results);
    }

    public WSUtilities.WSDLResults getWsdlResults() {
        return wsdlResults;
    }

    public void buildSampleSoapMessage(boolean request, WSDLSchemaUtils.BuildSampleOptions buildSampleOptions) {

    }

    public void processOperationChange(Port selectedPort, BindingOperation selectedBindingOperation) {

    }

    public String getRequestText() {
        return null;
    }

    public boolean equalsLastSample(String currentXML) {
        return false;
    }

    public void buildSampleSoapMessage(boolean request, WSDLSchemaUtils.BuildSampleOptions buildSampleOptions, Runnable runAfter) {

    }

    public boolean isPro() {
        return pro.isSelected();
    }

    /**
     * Accepts a parse result, clears any shown error and enables the all/none links; the check
     * boxes themselves are rebuilt only by portChanged.
     */
    void setWSDLDefinition(WSUtilities.WSDLResults results) {
        wsdlResults = results;
        errorDisplayer.deactivate();
        all.setEnabled(true);
        none.setEnabled(true);
    }

    /**
     * Disables the links, shows the error link and drops the previous results, so isEditorValid
     * then reports a missing definition.
     */
    void setWSDLParseError(Exception exception) {
        clearMostFields();
        errorDisplayer.activate(exception);
        wsdlResults = null;
    }

    private void clearMostFields() {
        all.setEnabled(false);
        none.setEnabled(false);
    }

    /**
     * Brings the operations tab to the front so the change is visible, then sets every check box
     * to the same state.
     */
    private void setTestOperations(boolean test) {
        requestTabs.setSelectedComponent(operationsScrollPane);
        for (int loop = 0; loop < operations.getComponentCount(); loop++) {
            ((JCheckBox) operations.getComponent(loop)).setSelected(test);
        }

    }

    /**
     * Returns null when the panel can be saved, otherwise the message for the first problem: no
     * parsed definition, then no operation checked.
     */
    public String isEditorValid() {
        if ((wsdlResults == null) || (wsdlResults.getDefinition() == null)) {
            return ModuleLegacy.resources.get("qsp.new.nxws.test.missing.def");
        } else {
            List<BindingOperation> ops = getOperationsToTest();
            if (ops.size() == 0) {
                return ModuleLegacy.resources.get("qsp.new.nxws.test.missing.tests");
            }
        }
        return null;
    }

    /**
     * Counterpart of display: each editor writes into the step or its sub-objects, including
     * editors whose tabs are currently hidden.
     */
    public void save(NxWSStep step) {
        connectionEditor.save(step);
        uddiEditor.save(step);
        transportInfoEditor.save(step);
        wsaEditor.save(step.getAddressingInfo());
        wss4jEditor.save(step.getSecurityInfo());
        transportHeaders.save(step.getHeaderInfo());
        sslInfoEditor.save(step);
        wsiInfoEditor.save(step);
    }

    /**
     * Reset all fields to their "empty" state
     */
    public void reset() {
        // Only the connection editor is redisplayed; the other editors, wsdlResults and the
        // operation check boxes keep their contents.
        NxWSStep prototype = new NxWSStep();
        connectionEditor.display(prototype, null);
        clearMostFields();
    }

    /**
     * Returns a list of the operations that should be
     * tested. This is essentially a list of all the
     * checkboxes in the operations panel that are currently
     * checked.
     */
    public List<BindingOperation> getOperationsToTest() {
        // Result follows the check boxes' display order and is empty when none is checked or no
        // operations were listed.
        List<BindingOperation> toTest = new ArrayList<BindingOperation>();
        for (int loop = 0; loop < operations.getComponentCount(); loop++) {
            OperationCheckBox box = (OperationCheckBox) operations.getComponent(loop);
            if (box.isSelected()) {
                toTest.add(box.getOp());
            }
        }
        return toTest;
    }

    public String getWsdl() {
        // Surrounding whitespace typed into the URL field is dropped.
        return connectionEditor.getWsdl().trim();
    }

    public String getWsdlEndpoint() {
        return connectionEditor.getWsdlEndpoint();
    }

    public Service getSelectedService() {
        return connectionEditor.getSelectedService();
    }

    public Port getSelectedPort() {
        return connectionEditor.getSelectedPort();
    }

    public WSGlobalInfo.WSIAssertionResultType getWsiType() {
        return wsiInfoEditor.getWsiType();
    }

    public boolean isCheckWSDL() {
        return wsiInfoEditor.isCheckWSDL();
    }

    public String getOnWSIFailNode() {
        return wsiInfoEditor.getOnWSIFailNode();
    }

    /**
     * Rebuilds the operation check boxes for the newly selected port.
     */
    public void portChanged(Port selectedPort) {
        synchronized (operationLock) {
            // Old boxes go first, so a port change with no usable definition leaves the list
            // empty.
            operations.removeAll();
            if ((wsdlResults != null) && (wsdlResults.getDefinition() != null)) {
                List<BindingOperation> operationList = null;
                if (selectedPort != null) {
                    // With a port, the operations come from that port's binding.
                    operationList = selectedPort.getBinding().getBindingOperations();
                } else {
                    // Without a port, operations are listed only when no service is selected and
                    // the definition declares zero services; all of its operations are then shown.
                    if (connectionEditor.getSelectedService() == null) {
                        Map<QName, Service> serviceMap = WSDLSchemaUtils.getAllServices(wsdlResults.getDefinition());
                        if ((serviceMap != null) && (serviceMap.values().size() == 0)) {
                            operationList = WSDLSchemaUtils.getAllOperations(wsdlResults.getDefinition());
                        }
                    }
                }
                if (operationList != null) {
                    for (BindingOperation b : operationList) {
                        // Boxes start checked. When mock names are set, a name list of getQuote
                        // against operations getQuote and listItems leaves only getQuote checked.
                        OperationCheckBox check = new OperationCheckBox(b, true);
                        check.setMargin(EMPTY_INSETS);
                        check.setOpaque(false);
                        if (operationsToMockNames != null)
                            check.setSelected(operationsToMockNames.contains(b.getName()));
                        operations.add(check);
                    }
                }
            }
            // Children changed, so layout and painting must be refreshed for the new list to
            // appear.
            operations.revalidate();
            operations.repaint();
        }
    }

    /**
     * The service has been selected
     */
    public void serviceChanged(Service selectedService) {
        // Works out the service name to report: a pending savedName wins once; otherwise it is the
        // selected service's local name, or an empty string when no service is selected.
        synchronized (serviceLock) {
            String value = "";
            if (savedName == null) {
                if (selectedService != null) {
                    value = selectedService.getQName().getLocalPart();
                }
            } else {
                value = savedName;
            }
            // Cleared every time, so a saved name applies to only the next service change.
            savedName = null;
            serviceNameChanged(value);
        }
    }

    /**
     * Hook for subclasses; receives an empty string when no service is selected.
     */
    protected void serviceNameChanged(String serviceName) {
        // NOP here, override if needed
    }

    /**
     * Events from any other source are ignored.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == all) {
            setTestOperations(true);
        } else if (source == none) {
            setTestOperations(false);
        }
    }

    /**
     * Handles displaying an error message when the wsdl is invalid
     */
    private static final class ErrorDisplayer extends MouseAdapter {

        private JLabel status;
        /**
         * The error shown by the next click; null while no error is active.
         */
        private Exception exception;

        ErrorDisplayer(JLabel status) {
            this.status = status;
        }

        /**
         * Turns the status label into a red, clickable link that opens the stored exception. The
         * listener is registered only once, however many errors occur in a row.
         */
        void activate(Exception exception) {
            this.exception = exception;
            status.setText(ModuleLegacy.resources.get("qsp.new.nxws.test.parse.error"));
            status.setForeground(Color.red);
            status.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            status.removeMouseListener(this);
            status.addMouseListener(this);
        }

        /**
         * Restores the plain label look and stops click handling, so a click no longer opens a
         * dialog.
         */
        void deactivate() {
            this.exception = null;
            status.setText(" ");
            status.setForeground(UIManager.getColor("Label.foreground"));
            status.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            status.removeMouseListener(this);
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            // Only a single left click opens the dialog with the stored exception; double and
            // right clicks do nothing.
            if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 1) {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleWS.resources.get("autogen.ws.nx.ui.WSDLPanel.ErrorDisplayer.str.1"), ModuleLegacy.resources.get("qsp.new.nxws.test.parse.error"), exception);
            }
        }
    }

    /**
     * Used to simply store the binding operation associated
     * with a check box.
     */
    static class OperationCheckBox extends JCheckBox {
        /**
         * The operation the box stands for; the box's label is that operation's name.
         */
        private BindingOperation op;

        public OperationCheckBox(BindingOperation op, boolean selected) {
            super(op.getName(), selected);
            this.op = op;
        }

        public BindingOperation getOp() {
            return op;
        }
    }

    /**
     * Keeps only the operation names, and they affect check boxes created on the next portChanged,
     * not boxes already shown.
     */
    public void setOperationsToMock(List<BindingOperation> operationsToMock) {
        operationsToMockNames = new ArrayList<String>();
        for (BindingOperation b : operationsToMock)
            operationsToMockNames.add(b.getName());
    }

    public void setWSDLUrl(String wsdl) {
        // Does nothing when the connection editor has not been created.
        if (connectionEditor != null) {
            connectionEditor.setWSDLUrl(wsdl);
        }
    }
}
