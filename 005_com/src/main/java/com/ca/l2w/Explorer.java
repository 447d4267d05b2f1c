/*
 * Provides a Swing panel for composing an HTTP or SOAP request, sending it, and showing the
 * request and response side by side. A method combo picks which of two editor cards (SOAP or REST,
 * both built by WSXMLHelper2) is active, and the endpoint field feeds that editor. execute() runs
 * the visible editor and turns its test node into a HistoricalTransaction that fills the request
 * and response panels and goes into the main panel's history. In the bundle-editor context the
 * panel instead loads BundleTransactions and adds or updates them through a
 * TransactionBundleUpdater; in the API-explorer context transactions can be shelved. buildEditorUI
 * must run before any method that touches the controls, and the bundle updater must be set before
 * the bundle buttons or execute are used.
 */
package com.ca.l2w;

import com.ca.l2w.HTTPClientUtils.Method;
import com.ca.l2w.gui.TransactionShelf.HistoricalTransaction;
import com.ca.l2w.gui.explorer.TransactionBundleUpdater;
import com.ca.sv.bundle.BundleRequest;
import com.ca.sv.bundle.BundleResponse;
import com.ca.sv.bundle.BundleTransaction;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ProcessingIcon;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SoftRefActionListener;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ButtonManagerBase.ActionToggleButton;
import com.obvelor.util.swing.controls.ButtonManagerL2W;
import com.obvelor.util.swing.controls.Gutter;
import com.obvelor.util.swing.controls.GutterButton;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.SplitTrayPanel;
import com.obvelor.util.swing.controls.TrayOrientation;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.panels.BaselinePanel;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ca.l2w.BundleUtils.buildFullyQualifiedEndpoint;
import static com.ca.l2w.BundleUtils.buildHostHeaderMap;
import static com.ca.l2w.BundleUtils.buildRequestLine;
import static com.ca.l2w.BundleUtils.convertRequestToHttpRequestResponse;
import static com.ca.l2w.BundleUtils.convertResponseToHttpRequestResponse;
import static com.ca.l2w.BundleUtils.getFirstLine;
import static com.ca.l2w.BundleUtils.getHeadersOnly;
import static com.ca.l2w.BundleUtils.getRelativePathFromEndpoint;
import static com.ca.l2w.HTTPClientUtils.getMethodFromOperation;
import static com.ca.l2w.ModuleL2W.resources;

/**
 * Web Service editor
 */
public class Explorer extends L2WProjectAssetPanel {

    /**
     * Client-property key under which each editor card stores its CardLayout name; the method
     * combo listener reads it back to show the matching card.
     */
    private final static String KEY = Explorer.class.getName() + ".ID";
    /**
     * Property-change names fired to listeners of this panel: after a live transaction is added to
     * the bundle, before a bundle-editor send, and after a bundle transaction is updated.
     */
    public final static String ADDED_TRANSACTION_TO_BUNDLE = "ADDED_TRANSACTION_TO_BUNDLE";
    public final static String CREATING_LIVE_TRANSACTION = "CREATING_LIVE_TRANSACTION";
    public final static String BUNDLE_TRANSACTION_UPDATED = "BUNDLE_TRANSACTION_UPDATED";

    /**
     * Shown on both gutter buttons while a request is running; execute's second callback puts
     * sentIcon and receiveIcon back.
     */
    public static Icon progressIcon = new ProcessingIcon(ProcessingIcon.DEFAULT_16_DATA);
    public static ImageIcon sentIcon = null;
    public static ImageIcon receiveIcon = null;
    public static ImageIcon editorIcon = resources.getIcon("autogen.ws.nx.ui.NxWSStepEditor.str.6x");
    static private ImageIcon exploreIconToolBar = resources.getIcon("explore.icon.small");
    static private ImageIcon fakeEditIcon = resources.getIcon("fake.edit.vs.icon");
    static private ImageIcon bundleIconToolBar = resources.getIcon("bundle.icon.small");
    static private ImageIcon goIconSmaller = resources.getIcon("go.icon.smaller");
    static private ImageIcon saveIconSmaller = resources.getIcon("save.icon.smaller");
    static private ImageIcon savedIconSmaller = resources.getIcon("saved.icon.smaller");
    static private ImageIcon saveIconTiny = resources.getIcon("save.icon.tiny");
    static private ImageIcon savedIconTiny = resources.getIcon("saved.icon.tiny");

    /**
     * Module helper that builds both the SOAP and the REST editor in buildEditorUI.
     */
    private static final WSXMLHelper2 WSXML_HELPER_2 =
            ModuleUtils.getModuleHelper(WSXMLHelper2.class);
    private static final Logger log = LoggerFactory.getLogger(Explorer.class);
    private static final Color SELECTION_BACKGROUND = UIManager.getColor("List.selectionBackground");
    private static final Color SELECTION_FOREGROUND = UIManager.getColor("List.selectionForeground");

    /**
     * Frame used as the owner of the processing dialog in the file-path constructor.
     */
    private JFrame lisaFrame = (JFrame) manager;

    /**
     * Default title; the Context constructor swaps in the bundle-editor title before buildEditorUI
     * reads it into the title panel.
     */
    private String title = resources.get("autogen.ca.l2w.Explorer.str.0");
    public static final String PREFILL_KEY = "Explorers";
    private ClientUtils.LisaPlainTitleEditorPanel titlePanel;
    private ViewResultMasterPanel sentRequest;
    private ViewResultMasterPanel receivedResponse;
    private JLabel responseTime = new JLabel();
    private JLabel responseStatus = new JLabel();
    /**
     * Counter used to name editor cards; after one build the SOAP card is "0" and the REST card is
     * "1".
     */
    private int id;
    private CardLayout cardLayout;
    private JPanel editorPanel;
    private PrefillCombo endpoint;
    private GutterButton responseButton;
    private GutterButton requestButton;
    private JComboBox methodCombo;
    private JComboBox<String> contentTypeComboBox;
    /**
     * After buildEditorUI, index 0 is the SOAP editor and index 1 the REST editor; the order
     * decides which editor wins if both list the same method.
     */
    private ExplorerEditor[] explorerEditors;
    /**
     * Most recent live or replayed transaction; drives the shelve toggle and is what "add to
     * bundle" sends.
     */
    private HistoricalTransaction lastTransaction;
    /**
     * Static, so it is shared by all instances: only the first save in the running application
     * opens the shelf view.
     */
    private static boolean firstTimeSaving = true;
    private JButton addToBundleButton;
    private JButton updateBundleButton;
    private ActionToggleButton shelveTxnButton;
    /**
     * Null when built through the String, no-arg or HistoricalTransaction constructors; every
     * check compares against BUNDLE_EDITOR, so null behaves like the API-explorer context.
     */
    private Context context;
    private TransactionBundleUpdater transactionBundleUpdater;
    /**
     * Bundle transaction currently loaded for editing; while non-null, edits in either panel
     * enable the update button. Cleared by execute and clearContents.
     */
    private BundleTransaction selectedBundleTransaction;
    /**
     * REST methods of the REST editor; the first one is the default selection after build and
     * after clearContents.
     */
    private List<? extends String> restEditorMethods;

    {
        explorerEditors = new ExplorerEditor[0];
        restEditorMethods = new ArrayList<>();
    }

    public static void preflight() {}

    public Explorer() throws LisaException {
        this((String) null);
    }

    /**
     * Sets context before buildEditorUI, because the build reads it to decide the layout, the
     * method list and which buttons exist.
     */
    public Explorer(Context context) throws LisaException {
        this.context = context;
        if (context == Context.BUNDLE_EDITOR) {
            title = resources.get("autogen.ca.l2w.Explorer.str.5");
        }
        buildEditorUI();
    }

    public Explorer(HistoricalTransaction transaction) throws LisaException {
        this((String) null);
        setTransaction(transaction);
    }

    /**
     * Loads a stored bundle transaction into the controls: method, endpoint, content type, then
     * the visible editor's request and response panels. Relies on the content-type combo, which is
     * built only in the bundle-editor context.
     */
    public void setTransaction(BundleTransaction bundleTransaction) {
        selectedBundleTransaction = bundleTransaction;
        BundleRequest request = bundleTransaction.getRequest();
        String operation = request.getOperation();
        final String endpointUrl = buildFullyQualifiedEndpoint(request);
        Method method = getMethodFromOperation(operation);
        if (null != method) {
            // A SOAP operation does not name an HTTP verb, so the verb is read from the first line
            // of the converted request; if that line yields no method, POST is used. If conversion
            // throws, the method stays SOAP.
            if (method == Method.SOAP) {
                try {
                    String requestLine = getFirstLine(convertRequestToHttpRequestResponse(request));
                    Method methodFromRequestLine = getMethodFromOperation(requestLine);
                    if (methodFromRequestLine != null) {
                        method = methodFromRequestLine;
                    } else {
                        method = Method.POST;
                    }
                } catch (UnsupportedEncodingException e) {
                    log.error("Unable to encode a string from byte array for the request/response", e);
                }
            }
            // Selecting the item runs the method combo's listener, which switches to the card of
            // the editor that owns this method.
            methodCombo.setSelectedItem(method.toString());
        }
        // Setting the text fires the endpoint document listener, which rebuilds the request line
        // and Host header in the request panel.
        endpoint.setText(endpointUrl);
        try {
            // The body bytes are decoded with the request's own charset and only the Content-Type
            // header is copied into the combo; a missing header leaves the combo unchanged.
            final Map<String, String> headers = getHeadersOnly(new String(request.getBody(), request.getCharset()));
            String foundContentType = headers.get("Content-Type");
            if(foundContentType != null) {
                contentTypeComboBox.setSelectedItem(foundContentType);
            }
        } catch (UnsupportedEncodingException e) {
            log.error("Unable to encode a string from byte array for the request/response", e);
        }
        // CardLayout keeps only the shown card visible, so this loop finds the active editor.
        for (Component comp : editorPanel.getComponents()) {
            if (comp.isVisible()) {
                Component selectedComponent = comp;
                if (selectedComponent instanceof ExplorerEditor) {
                    updateRequestResponsePanels((ExplorerEditor) selectedComponent, bundleTransaction);
                }
            }
        }
    }


    // Content is currently passed through unchanged.
    private String getOnlyBodyContentForSOAP(final String fullContent) throws UnsupportedEncodingException {
        return fullContent;
    }


    /**
     * Replays a recorded transaction: every editor receives its recorded test node controller
     * first, so the visible editor's node read afterwards is the recorded one; then the method
     * (and card), endpoint and panels are restored.
     */
    public void setTransaction(HistoricalTransaction transaction) {
        lastTransaction = transaction;
        updateSaveButtonsStatus();
        Arrays.stream(explorerEditors).forEach(e -> e.accept(transaction.getTestNodeController()));
        methodCombo.setSelectedItem(transaction.getMethod().toString());
        endpoint.setText(transaction.getEndpoint());
        for (Component comp : editorPanel.getComponents()) {
            if (comp.isVisible()) {
                Component selectedComponent = comp;
                if (selectedComponent instanceof ExplorerEditor) {
                    updateRequestResponsePanels((ExplorerEditor) selectedComponent, transaction);
                }
            }
        }
    }

    /**
     * Builds the UI inside a processing dialog; context is left null here. If the dialog callback
     * throws, an error is shown and the panel is closed.
     */
    public Explorer(String filePath) throws LisaException {
        try {
            LisaGuiPanel.doProcessingDialog(title, lisaFrame, resources.get("autogen.ca.l2w.Explorer.str.1"),
                    new ProcessingCallback() {
                        public void doCallback(Object parm) throws Throwable {
                            boolean worked = true;
                            if (filePath == null) {
                            }
                            if (!worked) {
                                closePanel(true);
                            } else {
                                buildEditorUI();
                            }
                        }
                    });
        } catch (Throwable ex) {
            LisaGuiPanel.errorMsg(LisaFrame.getMe(), resources.get("autogen.ca.l2w.Explorer.str.0"),
                    resources.get("autogen.ca.l2w.Explorer.str.2"), ex);
            closePanel(true);
        }
    }

    private void buildEditorUI() {
        setLayout(new BorderLayout());
        // Right-aligned panel in the title bar; the bundle-editor buttons are added to it.
        final JPanel actionButtonPanel = new BaselinePanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        actionButtonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        titlePanel = new ClientUtils.LisaPlainTitleEditorPanel(title, null, null, actionButtonPanel);
        if (context == Context.BUNDLE_EDITOR) {
            titlePanel.setFont(FontUtil.deriveTitleBold(18));
        } else {
            setupFont(titlePanel);
        }
        titlePanel.setTitleColor(LAFUtil.getColor("TITLE_PANEL_TITLE"));
        updateTitle();
        titlePanel.setOpaque(false);
        actionButtonPanel.setOpaque(false);
        titlePanel.setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, LAFUtil.getSeparatorColor()),
                context == Context.BUNDLE_EDITOR ?
                        new EmptyBorder(0, 7, 5, 0) :
                        new EmptyBorder(10, 10, 10, 10))
        );

        add(titlePanel, BorderLayout.NORTH);

        // Both editors get a callback that replaces the endpoint text; the current text is saved
        // first through saveCurrentEntry, then the new value is set, which also refreshes the
        // request line through the document listener.
        final ExplorerEditor soapExplorerEditor = WSXML_HELPER_2.buildNxWSStepEditor(e -> {
            endpoint.saveCurrentEntry();
            endpoint.setText(e);
        });
        final ExplorerEditor restExplorerEditor = WSXML_HELPER_2.buildRestNodeEditor(e -> {
            endpoint.saveCurrentEntry();
            endpoint.setText(e);
        });
        explorerEditors = new ExplorerEditor[]{soapExplorerEditor, restExplorerEditor};

        cardLayout = new CardLayout();
        editorPanel = new JPanel(cardLayout);
        // Each editor is named from the id counter and added under that name, so the card name and
        // the client property always match.
        Arrays.stream(explorerEditors).forEach(e -> {
            e.putClientProperty(KEY, "" + id++);
            editorPanel.add(e, (String) e.getClientProperty(KEY));
        });


        final JPanel smartBar = new JPanel(new GridBagLayout());
        final GridBagConstraints gbc = new GridBagConstraints();

        // The bundle editor lists only REST methods; the explorer lists SOAP methods first, then
        // REST.
        final LinkedList<String> methods = new LinkedList<>();
        if (context != Context.BUNDLE_EDITOR) {
            methods.addAll(soapExplorerEditor.getMethods());
        }
        restEditorMethods = restExplorerEditor.getMethods();
        methods.addAll(restEditorMethods);
        methodCombo = new JComboBox<>(methods.toArray(new String[methods.size()]));
        // Finds the first editor whose method list contains the selection, sets the method, shows
        // that editor's card and rebuilds the request line; the return stops at the first match.
        methodCombo.addActionListener(e -> {
            Object selectedItem = methodCombo.getSelectedItem();
            if (selectedItem instanceof String) {
                for (ExplorerEditor explorerEditor : explorerEditors) {
                    List<? extends String> editorMethods = explorerEditor.getMethods();
                    for (String m : editorMethods) {
                        if (selectedItem.equals(m)) {
                            explorerEditor.setMethod(m);
                            cardLayout.show(editorPanel, explorerEditor.getClientProperty(KEY).toString());
                            // The default selection below fires this listener before endpoint and
                            // sentRequest exist; this guard skips the request-line update in that
                            // case.
                            if (endpoint != null) {
                                sentRequest.updateRequestLine(buildRequestLine(m, endpoint.getText()));
                            }
                            return;
                        }
                    }
                }
            }
        });
        if (restEditorMethods.size() > 0) {
            methodCombo.setSelectedItem(restEditorMethods.get(0));
        }
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        gbc.insets = new Insets(5, 5, 0, 0);
        smartBar.add(methodCombo, gbc);
        gbc.weightx = 1.0;
        gbc.gridx = 1;


        endpoint = new PrefillCombo("Explorer.endpoint", System.getProperties(), null,
                LisaPrefs.getLisaPrefsObj(), false, null,
                resources.get("autogen.ca.l2w.Explorer.str.4"));
        // Pressing Enter in the endpoint field sends the request, the same as the send button.
        endpoint.getCombo().getEditorTextComponent().addActionListener(e -> execute());
        endpoint.getCombo().getEditorTextComponent().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                doUpdate();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                doUpdate();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                doUpdate();
            }

            // Every edit of the endpoint rebuilds the request line from the selected method and
            // the new text and updates the Host header; safeString keeps a null text from reaching
            // the builders.
            private void doUpdate() {
                String endpointText = StrUtil.safeString(endpoint.getText());
                String requestLine = buildRequestLine(methodCombo.getSelectedItem().toString(), endpointText);
                sentRequest.updateRequestLine(requestLine);
                Map<String, String> hostHeaderMap = buildHostHeaderMap(endpointText);
                sentRequest.updateHeaders(hostHeaderMap);
            }
        });
        smartBar.add(endpoint.getComponent(), gbc);
        gbc.gridx = 2;
        gbc.weightx = 0.0;
        final JButton sendButton = ButtonManagerL2W.makePlainTextButton(resources.get("autogen.ca.l2w.Explorer.str.6"));
        sendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                execute();
            }
        });
        smartBar.add(sendButton, gbc);

        // The shelve toggle exists only in the explorer context; its selected state mirrors
        // whether lastTransaction is on the shelf.
        if (context != Context.BUNDLE_EDITOR) {
            shelveTxnButton = ButtonManager.getActionToggleButton(
                    null,
                    resources.get("autogen.ca.l2w.Explorer.str.3"),
                    savedIconSmaller,
                    saveIconSmaller,
                    null,
                    e -> saveTransaction(((JToggleButton) e.getSource()).isSelected()),
                    null,
                    null,
                    new Insets(0, 1, 0, 1),
                    null,
                    null,
                    false);
            smartBar.add(shelveTxnButton);
        }

        if (context == Context.BUNDLE_EDITOR) {
            gbc.gridx = 4;
            gbc.insets = new Insets(0, 5, 0, 5);
            gbc.insets = new Insets(5, 5, 0, 5);

            // Adds lastTransaction to the bundle and notifies listeners; the button is then
            // disabled until updateRequestResponsePanels loads the next live transaction. On
            // failure the error is logged and shown and the button stays enabled.
            addToBundleButton = ButtonManagerL2W.makePlainBlueButton(
                    resources.get("autogen.ca.l2w.Explorer.addToBundle"),
                    resources.get("autogen.ca.l2w.Explorer.addToBundle.tooltip"),
                    e -> {
                        try {
                            transactionBundleUpdater.addTransaction(lastTransaction);
                            firePropertyChange(ADDED_TRANSACTION_TO_BUNDLE, null, null);
                            addToBundleButton.setEnabled(false);
                        } catch (Exception e1) {
                            log.error(e1.getMessage());
                            LisaGuiPanel.errorMsg(this,
                                    resources.get("autogen.ca.l2w.Explorer.addToBundle"),
                                    resources.get("autogen.ca.l2w.Explorer.addToBundle.failed"));
                        }
                    });
            addToBundleButton.setEnabled(false);

            // Sends the edited request and response text to the updater and keeps the returned
            // transaction as the new selection, so later updates apply to it.
            updateBundleButton = ButtonManagerL2W.makePlainBlueButton(
                    resources.get("autogen.ca.l2w.Explorer.updateBundle"),
                    resources.get("autogen.ca.l2w.Explorer.updateBundle.tooltip"),
                    e -> {
                        try {
                            selectedBundleTransaction = transactionBundleUpdater.
                                    updateBundle(selectedBundleTransaction,
                                            getOnlyBodyContentForSOAP(sentRequest.getUpdatedContent()),
                                            getOnlyBodyContentForSOAP(receivedResponse.getUpdatedContent()));
                            updateBundleButton.setEnabled(false);
                            firePropertyChange(BUNDLE_TRANSACTION_UPDATED, null, null);
                            updateBundleButton.setEnabled(false);
                        } catch (Exception e1) {
                            log.error(e1.getMessage());
                            LisaGuiPanel.errorMsg(this,
                                    resources.get("autogen.ca.l2w.Explorer.updateBundle"),
                                    resources.get("autogen.ca.l2w.Explorer.updateBundle.failed"));
                        }
                    });
            updateBundleButton.setEnabled(false);

            actionButtonPanel.add(updateBundleButton, gbc);
            actionButtonPanel.add(addToBundleButton, gbc);
        }

        sentRequest = new ViewResultMasterPanel(false, true, true, true);

        if (context == Context.BUNDLE_EDITOR) {
            // In the bundle editor both panels start with an empty wrapper so they can be edited
            // before any request is sent.
            sentRequest.setTransaction(new HtmlResponseWrapper());
        }
        // Edits only enable the update button when a bundle transaction is loaded; after a live
        // send selectedBundleTransaction is null and edits do nothing here.
        sentRequest.addPropertyChangeListener("CONTENT_CHANGED", evt -> {
            if (selectedBundleTransaction != null) {
                updateBundleButton.setEnabled(true);
            }
        });

        receivedResponse = new ViewResultMasterPanel(false, true, true, false);
        if (context == Context.BUNDLE_EDITOR) {
            receivedResponse.setTransaction(new HtmlResponseWrapper());
        }
        receivedResponse.addPropertyChangeListener("CONTENT_CHANGED", evt -> {
            if (selectedBundleTransaction != null) {
                updateBundleButton.setEnabled(true);
            }
        });

        // Second row of the bundle editor: a content-type label and an editable combo whose
        // changes push a Content-Type header into the request panel.
        if (context == Context.BUNDLE_EDITOR) {
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.weightx = 0.0;
            gbc.insets = new Insets(5, 5, 0, 0);
            smartBar.add(new LisaLabel(resources.get("autogen.ca.l2w.Explorer.contentType.label")),
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL,
                            new Insets(5, 5, 5, 0), 0, 0));

            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.weightx = 1.0;
            gbc.insets = new Insets(5, 5, 0, 0);

            contentTypeComboBox = ComboBoxUtils.loadContentTypeComboBox();

            contentTypeComboBox.setEditable(true);
            contentTypeComboBox.addActionListener(e -> updateRequestContentType());

            smartBar.add(contentTypeComboBox, gbc);
        }


        final ClientUtils.LisaPlainTitlePanel requestTitle =
                new ClientUtils.LisaPlainTitlePanel(
                        context == Context.BUNDLE_EDITOR ?
                                resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.13") :
                                resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.9"));
        final ClientUtils.LisaPlainTitlePanel responseTitle = new ClientUtils.LisaPlainTitlePanel(
                resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.10"));

        // Time and status labels start at 0 and are refreshed by updateResponseTimeAndStatus after
        // each transaction.
        responseTime.setText(resources.get("autogen.ca.l2w.gui.ModelRunPanel.ResponseTime.str", 0));
        responseStatus.setText(resources.get("autogen.ca.l2w.gui.ModelRunPanel.ResponseStatus.str", 0));

        responseTitle.setLayout(new BoxLayout(responseTitle, BoxLayout.X_AXIS));
        responseTitle.add(Box.createGlue());
        if (Environment.isL2w()) {
            responseTitle.add(responseTime);
            responseTitle.add(responseStatus);
        }

        final JPanel explorerPanel = new JPanel(new BorderLayout());
        explorerPanel.setForeground(explorerPanel.getForeground().brighter());

        explorerPanel.add(smartBar, BorderLayout.NORTH);

        // The bundle editor stacks the request and response sections in a split tray; the editor
        // cards are not placed on screen in this branch, but the visible card still runs requests
        // in execute.
        if (context == Context.BUNDLE_EDITOR) {
            final JPanel requestSection = new JPanel(new BorderLayout());
            requestSection.add(requestTitle, BorderLayout.NORTH);
            requestSection.add(sentRequest, BorderLayout.CENTER);

            final JPanel responseSection = new JPanel(new BorderLayout());
            responseSection.add(responseTitle, BorderLayout.NORTH);
            responseSection.add(receivedResponse, BorderLayout.CENTER);


            final SplitTrayPanel trayPanel = new SplitTrayPanel(requestSection, responseSection,
                    TrayOrientation.BOTTOM);

            explorerPanel.add(trayPanel, BorderLayout.CENTER);
        } else {
            // In the explorer the editor cards fill a pinned, docked tray, and the gutter buttons
            // below open the request and response views.
            final TrayPanel trayPanel = new TrayPanel(null, editorPanel, true, false);
            trayPanel.setTrayPinned(true);
            trayPanel.setTrayUserPinable(false);
            trayPanel.setTrayDocked(true);
            if (Environment.isL2w()) {
                trayPanel.setTrayUserDockable(false);
            }

            final Gutter southGutter = new Gutter(trayPanel, TrayOrientation.BOTTOM);
            requestButton = ButtonManager.makeGutterButton(
                    resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.9"), "",
                    sentIcon, sentRequest, requestTitle);
            southGutter.add(requestButton);
            responseButton = ButtonManager.makeGutterButton(
                    resources.get("autogen.ca.l2w.gui.ModelRunPanel.StepRunDisplay.str.10"), "",
                    receiveIcon, receivedResponse, responseTitle);
            southGutter.add(responseButton);

            explorerPanel.add(trayPanel, BorderLayout.CENTER);
            explorerPanel.add(southGutter, BorderLayout.SOUTH);
        }


        add(explorerPanel, BorderLayout.CENTER);
        // Syncs the shelve toggle; with no transaction yet it starts disabled.
        updateSaveButtonsStatus();
        SwingMisc.repaintContainer(this);
    }

    /**
     * Shelves or unshelves lastTransaction to match the toggle, then resyncs the button, which
     * also undoes a toggle click made while there is no transaction.
     */
    private void saveTransaction(boolean toSave) {
        if (lastTransaction != null) {
            if (toSave) {
                if (firstTimeSaving) {
                    firstTimeSaving = false;
                    LisaFrame.getLisaMainPanel().showShelf();
                }
                LisaFrame.getLisaMainPanel().getShelf().shelve(lastTransaction);
            } else {
                LisaFrame.getLisaMainPanel().getShelf().unshelve(lastTransaction);
            }
        }
        updateSaveButtonsStatus();
    }

    private void execute() {
        // Captured before sending so the recorded transaction carries the send time, not the
        // completion time.
        final Instant created = Instant.now();
        if (context == Context.BUNDLE_EDITOR) {
            // A live send detaches the panel from any loaded bundle transaction, so edits no
            // longer enable the update button.
            selectedBundleTransaction = null;
            updateBundleButton.setEnabled(false);
            updateRequestContentType();
            firePropertyChange(CREATING_LIVE_TRANSACTION, null, null);

            try {
                // Builds a bundle transaction from the current method, the endpoint's relative
                // path and the edited panel text and hands it to every editor, so the run uses the
                // edited content. An encoding failure is logged and the send is abandoned.
                final BundleTransaction newTransaction = transactionBundleUpdater.createBundleTransaction(
                        methodCombo.getSelectedItem().toString(),
                        getRelativePathFromEndpoint(endpoint.getText()),
                        sentRequest.getUpdatedContent(),
                        receivedResponse.getUpdatedContent()
                );
                updateExplorerEditors(newTransaction);
            } catch (UnsupportedEncodingException e) {
                log.error("Error while executing while constructing a bundle transaction to execute",
                        e.getMessage());
                e.printStackTrace();
                return;
            }
        }
        if (context != Context.BUNDLE_EDITOR) {
            responseButton.setIcon(progressIcon);
            requestButton.setIcon(progressIcon);
        }
        for (Component comp : editorPanel.getComponents()) {
            if (comp.isVisible()) {
                Component selectedComponent = comp;
                if (selectedComponent instanceof ExplorerEditor) {
                    final ExplorerEditor explorerEditor = (ExplorerEditor) selectedComponent;
                    // The method and endpoint are read once here and captured by the callbacks, so
                    // edits made while the request runs do not change what gets recorded.
                    endpoint.saveCurrentEntry();
                    final Object method = methodCombo.getSelectedItem();
                    final String endpointText = endpoint.getText();
                    // Each of the two callbacks re-posts its work to the Swing event thread. The
                    // first builds the historical transaction, fills the panels, opens the
                    // response view and records it in the main panel history; the second restores
                    // the gutter icons.
                    explorerEditor.execute(endpointText,
                            () -> SwingUtilities.invokeLater(() -> {
                                final TestNodeInfo node = explorerEditor.getController().getTestNode();
                                final HistoricalTransaction historicalTransaction
                                        = buildHistoricalTransaction(created, explorerEditor, method, endpointText, node);
                                updateRequestResponsePanels(explorerEditor, historicalTransaction);
                                if (context != Context.BUNDLE_EDITOR) {
                                    responseButton.open();
                                }
                                LisaFrame.getLisaMainPanel().getHistory().shelve(historicalTransaction);
                            }), () -> SwingUtilities.invokeLater(() -> {
                                if (context != Context.BUNDLE_EDITOR) {
                                    responseButton.setIcon(receiveIcon);
                                    requestButton.setIcon(sentIcon);
                                }
                            }));
                    // Only the first visible editor runs.
                    return;
                }
            }
        }
    }


    /**
     * Gives the bundle transaction to every editor, not just the visible one.
     */
    private void updateExplorerEditors(final BundleTransaction bundleTransaction) {
        Arrays.stream(explorerEditors).forEach(e -> e.accept(bundleTransaction));
    }

    /**
     * Packs one run into a HistoricalTransaction with a cloned node from the editor plus the raw
     * request and response objects; header, body and full text are copied out only when those
     * objects are HttpRequestResponse, otherwise they stay null.
     */
    private HistoricalTransaction buildHistoricalTransaction(Instant created, ExplorerEditor explorerEditor,
                                                             Object method, String endpointText, TestNodeInfo node) {
        TestNodeInfo clone = explorerEditor.cloneTestNodeInfo();
        Object req = node.getReq();
        Object ret = node.getRet();

        String reqWrapperHeaders = null;
        String reqWrapperBody = null;
        String reqWrapperFullResponse = null;
        if (req instanceof HttpRequestResponse) {
            HttpRequestResponse reqWrapper = (HttpRequestResponse) req;
            // The Host header is rewritten to match the endpoint before the headers are read, so
            // the recorded headers agree with the endpoint.
            BundleUtils.updateRequestHostHeader(reqWrapper, endpointText);
            reqWrapperHeaders = reqWrapper.getHeaders();
            reqWrapperBody = reqWrapper.getBody();
            reqWrapperFullResponse = reqWrapper.getFullResponse();
        }

        String retWrapperHeaders = null;
        String retWrapperBody = null;
        String retWrapperFullResponse = null;
        if (ret instanceof HttpRequestResponse) {
            HttpRequestResponse retWrapper = (HttpRequestResponse) ret;
            retWrapperHeaders = retWrapper.getHeaders();
            retWrapperBody = retWrapper.getBody();
            retWrapperFullResponse = retWrapper.getFullResponse();
        }

        return new HistoricalTransaction(
                method.toString(), endpointText, created, clone, req, ret,
                reqWrapperHeaders, reqWrapperBody, reqWrapperFullResponse,
                retWrapperHeaders, retWrapperBody, retWrapperFullResponse);
    }

    /**
     * Fills the editor's test node from a bundle transaction and shows it. Text messages become
     * HttpRequestResponse wrappers and binary ones keep their raw bytes; only the first response
     * is used. With no responses the node's earlier response is left in place, and an encoding
     * failure is logged while the panels still show whatever the node holds.
     */
    private TestNodeInfo updateRequestResponsePanels(ExplorerEditor explorerEditor, BundleTransaction bundleTransaction) {
        final TestNodeInfo node = explorerEditor.getController().getTestNode();
        // Removes the node attributes keyed to the result panels before new values are set on the
        // node.
        node.removeAttribute("ViewResultMasterPanel.req");
        node.removeAttribute("ViewResultMasterPanel.res");
        // A freshly loaded bundle transaction has nothing to add or update yet, so both bundle
        // buttons start disabled.
        if (context == Context.BUNDLE_EDITOR) {
            addToBundleButton.setEnabled(false);
            updateBundleButton.setEnabled(false);
        }
        try {
            BundleRequest bundleRequest = bundleTransaction.getRequest();
            if (!bundleRequest.getBinary()) {
                HttpRequestResponse reqWrapper = convertRequestToHttpRequestResponse(bundleRequest);
                node.setReq(reqWrapper);
            } else {
                node.setReq(bundleRequest.getBody());
            }

            List<BundleResponse> responses = bundleTransaction.getResponses(true);
            if (!responses.isEmpty()) {
                BundleResponse bundleResponse = responses.get(0);
                if (!bundleResponse.getBinary()) {
                    HttpRequestResponse resWrapper = convertResponseToHttpRequestResponse(bundleResponse);
                    node.setRet(resWrapper);
                    node.setResponseCharset(bundleResponse.getCharset());
                } else {
                    node.setRet(bundleResponse.getBody());
                }
            }
        } catch (UnsupportedEncodingException e) {
            log.error("Unable to encode a string from byte array for the request/response", e);
        }
        sentRequest.clearOldResult();
        sentRequest.setTransaction(node.getReq());
        receivedResponse.clearOldResult();
        receivedResponse.setTransaction(node.getRet());
        return node;
    }

    /**
     * Shows a live or replayed transaction and makes it lastTransaction. In the bundle editor the
     * request panel is updated in place with headers and request line, keeping the edited body,
     * while the response panel is rebuilt from the node; in the explorer both panels are rebuilt.
     */
    private TestNodeInfo updateRequestResponsePanels(ExplorerEditor explorerEditor, HistoricalTransaction transaction) {
        final TestNodeInfo node = explorerEditor.getController().getTestNode();
        node.removeAttribute("ViewResultMasterPanel.req");
        node.removeAttribute("ViewResultMasterPanel.res");
        lastTransaction = transaction;
        updateSaveButtonsStatus();
        if (context == Context.BUNDLE_EDITOR && transaction != null) {
            addToBundleButton.setEnabled(true);
        }
        if (context == Context.BUNDLE_EDITOR) {
            sentRequest.updateHeaders(getHeadersOnly(transaction.getRequestHeaders()));
            sentRequest.updateRequestLine(buildRequestLine(transaction.getMethod(), transaction.getEndpoint()));
            receivedResponse.clearOldResult();
            receivedResponse.setNodeInfo(node.getTestCaseInfo(), node, true);
        }
        else {
            sentRequest.clearOldResult();
            sentRequest.setNodeInfo(node.getTestCaseInfo(), node);
            receivedResponse.clearOldResult();
            receivedResponse.setNodeInfo(node.getTestCaseInfo(), node);
        }
        updateResponseTimeAndStatus(node.getTestCaseInfo(), node);
        return node;
    }

    /**
     * Returns the second space-separated token of the first header line, e.g. "HTTP/1.1 200 OK"
     * gives "200". A String response is treated as its headers; any other type, a null response or
     * a first line with fewer than two tokens gives "".
     */
    private String getResponseStatus(TestNodeInfo node) {
        String status = "";
        Object response = node.getRet();
        if (response != null) {
            String headers = null;
            if (response instanceof HttpRequestResponse) {
                headers = ((HttpRequestResponse) response).getHeaders();
            } else if (response instanceof String) {
                headers = (String) response;
            }

            if (headers != null) {
                String[] headersArr = headers.split("\n");
                if (headersArr != null && headersArr[0] != null) {
                    String[] line = headersArr[0].split(" ");

                    if (line != null && line.length >= 2) {
                        status = line[1];
                    }
                }
            }
        }
        return status;
    }

    /**
     * Shows the test execution's last node response time and the status parsed from the node's
     * response.
     */
    public void updateResponseTimeAndStatus(TestCaseInfo testCaseInfo, TestNodeInfo node) {
        responseTime.setText(resources.get("autogen.ca.l2w.gui.ModelRunPanel.ResponseTime.str",
                        testCaseInfo.getTestExec().getLastNodeResponseTime()));
        responseStatus.setText(resources.get("autogen.ca.l2w.gui.ModelRunPanel.ResponseStatus.str",
                        getResponseStatus(node)));
    }

    /**
     * Explorer context only: the toggle is selected when lastTransaction is on the shelf and
     * enabled only when there is a transaction.
     */
    public void updateSaveButtonsStatus() {
        if (context != Context.BUNDLE_EDITOR) {
            shelveTxnButton.setSelected(LisaFrame.getLisaMainPanel().getShelf().isShelved(lastTransaction));
            shelveTxnButton.setEnabled(lastTransaction != null);
        }
    }

    private void updateTitle() {
    }

    public String getAppName() {
        return title;
    }

    public String getContextHelpPage() {
        return ModuleLegacy.resources.get("gui.help.editor.page");
    }

    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.welcome");
    }

    public void refresh() {
        SwingMisc.repaintContainer(this);
    }


    /**
     * Wires the Close menu item through a soft-reference listener targeting this panel; it closes
     * with mustClose set when the panel is not showing.
     */
    public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close,
                              JMenuItem closeAll) {


        String nm = title;
        close.setText(ModuleLegacy.resources.get("editor.tced.clsoe") + " " + nm);
        close.setEnabled(true);
        SoftRefActionListener sref = new SoftRefActionListener() {
            public void actionPerformed(Object target, ActionEvent e) {
                Explorer tce = (Explorer) target;
                tce.closePanel(!(tce.isShowing()));
            }
        };
        sref.setTarget(this);
        close.addActionListener(sref);
        closeAll.setEnabled(true);
    }


    public void noteNameChange() {
    }

    public boolean isEditorChangeAllowed() {
        return true;
    }


    public boolean isAnyEditorInvalid() {
        return false;
    }


    public boolean saveViewChanges() {
        boolean aok = true;
        return aok;
    }

    /**
     * Reports the dirty bit held by the superclass.
     */
    public boolean hasChanged() {
        return getDirtyBit();
    }

    public void setDirtyBit() {

    }

    /**
     * Returns the first Explorer in the control panel other than ignoreEditor, or null when there
     * is no master panel or no such editor.
     */
    public static Explorer findExistingEditor(@Nullable Explorer ignoreEditor, String tcDoc) {
        if (master == null) {
            return (null);
        }
        IControlPanel controlPanel = master.getControlPanel();
        for (Component c : controlPanel.getComponents()) {
            if (c != ignoreEditor) {
                if (c instanceof Explorer) {
                    Explorer editor = (Explorer) c;
                    return (editor);
                }
            }
        }
        return (null);
    }

    /**
     * Destroys the panel and drops its layout; saveViewChanges always succeeds here. An exception
     * shows an error with the close message and returns false.
     */
    public boolean closePanel(boolean mustClose) {
        try {
            if (!saveViewChanges()) {
                return (false);
            }
            destroy();
            setLayout(null);
            return (true);
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("editor.tced.badclose") + " ";
            LisaGuiPanel.errorMsg(this, title, msg + ex.toString(), ex);
            return (false);
        }
    }

    public static void showEditor(String name) {
        if (master == null) {
            return;
        }

        IControlPanel controlPanel = master.getControlPanel();
        for (Component c : controlPanel.getComponents()) {
            if (c instanceof Explorer) {
            }
        }
    }

    public LisaMainPanel getLisaMainPanel() {
        return (master);
    }

    public static String getDefaultTitle() {
        return ModuleLegacy.resources.get("editor.tced.title");
    }

    public String getTitle() {
        return title;
    }

    protected void destroy() {
        super.destroy();
    }



    /**
     * Selects which layout, method list and buttons buildEditorUI creates.
     */
    enum Context {
        BUNDLE_EDITOR,
        API_EXPLORER
    }

    /**
     * Must be set before execute, add-to-bundle or update-bundle run in the bundle-editor context,
     * since all three call the updater.
     */
    public void setTransactionBundleUpdater(TransactionBundleUpdater transactionBundleUpdater) {
        this.transactionBundleUpdater = transactionBundleUpdater;
    }

    /**
     * Pushes the combo's content type as a Content-Type header into the request panel; a null
     * selection does nothing. Uses the combo built only in the bundle-editor context.
     */
    private void updateRequestContentType() {
        final Object selectedItem = contentTypeComboBox.getSelectedItem();
        if (selectedItem != null) {
            final String contentType = selectedItem.toString();
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", contentType);
            log.info("Content type changed to " + contentType);
            sentRequest.updateHeaders(headers);
        }
    }

    /**
     * Resets the panel to a blank state: empty request and response wrappers, no endpoint, the
     * default REST method and no transaction. It also disables the update button, which exists
     * only in the bundle-editor context.
     */
    public void clearContents() {
        if (sentRequest != null) {
            sentRequest.setTransaction(new HtmlResponseWrapper());
            sentRequest.display();
        }

        if (receivedResponse != null) {
            receivedResponse.setTransaction(new HtmlResponseWrapper());
            receivedResponse.display();
        }
        endpoint.getCombo().setSelectedItem(null);
        if (!restEditorMethods.isEmpty()) {
            methodCombo.setSelectedItem(restEditorMethods.get(0));
        }
        updateBundleButton.setEnabled(false);
        lastTransaction = null;
        updateSaveButtonsStatus();
        selectedBundleTransaction = null;
    }

    /**
     * Callback type that receives a new endpoint string.
     */
    public interface EndPointUpdater {
        void update(String endpoint);
    }

}
