package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.ScriptLanguageDescriptor;
import com.obvelor.lisa.editor.UserScriptNodeEditor;
import com.obvelor.lisa.editor.model.ButtonBar;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.CollapsiblePanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.gui.OneOpenStack;
import com.obvelor.lisa.gui.Zoomable;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.vse.stateful.common.MagicStringGenerator;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParameterListUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Edits a virtual service transaction's basics, request and response data.
 */
@SuppressWarnings("serial")
public final class TransactionEditor extends JPanel implements ActionListener {
    /**
     * The copyright.
     */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    /**
     * Only certain protocol types are acceptable for default responses.
     */
    private static final ProtocolInfo.Type[] TRANSPORTS = { ProtocolInfo.Type.TRANSPORT, ProtocolInfo.Type.HYBRID,
            ProtocolInfo.Type.STANDALONE };
    /**
     * Border for the button bar in a titlebar.
     */
    static final Border BBAR_BORDER = BorderFactory.createEmptyBorder(0, 0, 0, 6);
    /**
     * Client property key under which a menu item stores its protocol info.
     */
    private static final String INFO_KEY = "lisa.vse.info.object";
    /**
     * Command strings.
     */
    @NonNls
    private static final String CREATE_RESPONSE = "CreateResponse";
    /**
     * The transaction wrapper for the current transaction.
     */
    private TransactionProxy proxy;
    /**
     * The current transaction. Can be null.
     */
    private Transaction transaction;
    /**
     * The basics panel.
     */
    private CollapsiblePanel basicsPanel;
    /**
     * The type label.
     */
    private JLabel typeLabel;
    /**
     * The basics for the transaction.
     */
    private TransactionBasicsPanel basics;
    /**
     * The request panel.
     */
    private CollapsiblePanel requestPanel;
    /**
     * Edit request arguments.
     */
    private RequestDataEditor requestData;
    /**
     * The script panel.
     */
    private CollapsiblePanel scriptPanel;
    /**
     * Edit the matching script.
     */
    private NetBeansEditorPanel scriptEditor;
    /**
     * The response panel.
     */
    private CollapsiblePanel responsePanel;
    /**
     * Add and remove responses.
     */
    private ButtonBar responseButtons;
    /**
     * Play through the existing responses.
     */
    private PlayBar playButtons;
    /**
     * Response editors.
     */
    private List<ResponseEditor> responseEditors;
    /**
     * Index of the currently shown response.
     */
    private int currentResponse;
    /**
     * The original match script.
     */
    private String originalScript;
    /**
     * Checkbox for ignoring the match script.
     */
    private JCheckBox ignoreScript;
    /**
     * Selects the language of the match script.
     */
    private JComboBox scriptLanguage;
    /**
     * True if the ignore script box was checked.
     */
    private boolean originalIgnoreScript;
    /**
     * The original matching script language.
     */
    private String originalLanguage;
    /**
     * Contains the request, script, and response sections.
     */
    private OneOpenStack stack;
    /**
     * Remember what state the basics was in.
     */
    private boolean basicsExpandedState;
    /**
     * Remember which panel was expanded last.
     */
    private int expandedPanel;
    /**
     * If true, any new responses will be forced as raw binary.
     */
    private JCheckBox createAsBinary;
    /**
     * Supports zooming the script panel.
     */
    private ZoomHolder zoomHolder;
    /**
     * Shows a popup that can move you around in the responses.
     */
    private GoToPopup goToPopup;
    /**
     * Holds the script editor for easy replacement if the scripting language changes.
     */
    private JPanel scriptHolder;
    /**
     * True if any transaction has changed. Used to reflect change status in the transaction tree.
     */
    private boolean anyTransactionChanged;
    /**
     * Maps response indexes to previously used response types.
     */
    private Map<Integer, String> responseTypeCache;
    /**
     * This editor's owner editor.
     */
    private TransactionsPanel transactionsPanel;

    /**
     * Returns the parent transaction details editor, if any. Otherwise, returns null.
     * @param child A child component of the transaction details editor.
     * @return The tx details editor parent, or null if there isn't one.
     */
    public static TransactionEditor getEditor(Component child) {
        return (TransactionEditor) SwingUtilities.getAncestorOfClass(TransactionEditor.class, child);
    }

    /**
     * Forwards the request data change event on to the actual transaction details editor that needs to process it.
     * @param event The request data change event.
     */
    static void fireRequestDataChangedEvent(RequestDataChangedEvent event) {
        TransactionEditor te = getEditor((Component) event.getSource());
        // This assumes the event source sits inside a TransactionEditor. Otherwise te is null.
        te.processRequestDataChangedEvent(event);
    }

    /**
     * Creates the panel.
     */
    TransactionEditor(TransactionsPanel transactionsPanel, ServiceImageEditor editor, ServiceImage serviceImage) {
        super(new GridLayout(1, 1));
        this.transactionsPanel = transactionsPanel;
        transaction = null;
        originalScript = null;
        originalLanguage = "Beanshell";
        originalIgnoreScript = false;
        anyTransactionChanged = false;
        responseEditors = new ArrayList<ResponseEditor>();
        responseTypeCache = new LinkedHashMap<Integer, String>();
        setup(editor, serviceImage);
        basicsExpandedState = true;
        // 2 is the index of the response panel in the stack: request, then script, then response.
        expandedPanel = 2;
    }

    /**
     * @param editor The service image editor that owns this one.
     * @param serviceImage The service image whose request data is edited.
     */
    private void setup(ServiceImageEditor editor, ServiceImage serviceImage) {
        JPanel content = new ScrollableJPanel(new BorderLayout());
        scriptHolder = new JPanel(new BorderLayout(4, 4));
        String zoomTip = ModuleLegacy.resources.get("vse.sieditor.zoom.tip");
        typeLabel = new JLabel();
        stack = new OneOpenStack();
        basics = new TransactionBasicsPanel(transactionsPanel, editor);
        basicsPanel = new CollapsiblePanel(ModuleLegacy.resources.get("vse.trafficeditor.transaction.basics"), basics);
        requestData = new RequestDataEditor(serviceImage);
        requestPanel = stack.addItem(ModuleLegacy.resources.get("vse.trafficeditor.transaction.request"), requestData);
        scriptEditor = new MatchScriptEditor(EditorType.PLAIN);
        scriptLanguage = new JComboBox(UserScriptNodeEditor.getScriptLanguageDescriptors().toArray());
        scriptLanguage.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateEditorType();
            }
        });
        ignoreScript = new JCheckBox(ModuleLegacy.resources.get("vse.trafficeditor.transaction.ignore.script"));
        createAsBinary = new JCheckBox(ModuleLegacy.resources.get("vse.trafficeditor.transaction.create.as.binary"));
        zoomHolder = new ZoomHolder();
        goToPopup = new GoToPopup();
        scriptHolder.add(scriptEditor, BorderLayout.CENTER);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(ignoreScript, BorderLayout.WEST);
        panel.add(scriptLanguage, BorderLayout.EAST);
        scriptHolder.add(panel, BorderLayout.SOUTH);
        scriptPanel = stack.addItem(ModuleLegacy.resources.get("vse.trafficeditor.transaction.script"), scriptHolder);
        responsePanel = stack.addItem(ModuleLegacy.resources.get("vse.trafficeditor.transaction.response"), null);
        basicsPanel.setTopRightComponent(typeLabel);
        typeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
        addButtonBar(requestPanel, 64, zoomTip, true);
        addButtonBar(scriptPanel, 64, zoomTip, true);
        addButtonBar(zoomHolder, 64, ModuleLegacy.resources.get("vse.sieditor.unzoom.tip"), false);
        addResponseButtons();
        content.setBorder(ClientUtils.createScrollPaneBorder());
        content.add(basicsPanel, BorderLayout.NORTH);
        content.add(stack, BorderLayout.CENTER);
        add(content);
        // This starts with no transaction, so every section is disabled until setTransaction is
        // given a proxy.
        setTransaction(null);
    }

    /**
     * Handles the transition between different language scripts.
     */
    private void updateEditorType() {
        ScriptLanguageDescriptor sld = (ScriptLanguageDescriptor) scriptLanguage.getSelectedItem();
        // The text is carried over because the editor is rebuilt for the new language's syntax
        // mode.
        String script = scriptEditor == null ? "" : scriptEditor.getText();
        if (scriptEditor != null) {
            scriptHolder.remove(scriptEditor);
        }
        // Descriptor names are lowercased so they match the case labels below. Unknown languages
        // and groovy both get the plain editor.
        String language = sld == null ? ScriptExecHandler.getDefaultLanguage() : sld.getLanguage().toLowerCase();

        switch (language) {
        case "java":
        case "beanshell":
            scriptEditor = new MatchScriptEditor(EditorType.BEANSHELL);
            break;
        case "javascript":
        case "ecmascript":
            scriptEditor = new MatchScriptEditor(EditorType.JAVASCRIPT);
            break;
        case "groovy":
        default:
            scriptEditor = new MatchScriptEditor(EditorType.PLAIN);
            break;
        }
        scriptEditor.setText(script);
        scriptHolder.add(scriptEditor, BorderLayout.CENTER);
        scriptHolder.revalidate();
    }

    /**
     * Adds a button bar to the panel.
     * @param panel The panel under which to add the button bar.
     * @param buttons Which buttons to show.
     * @param tips Tool tips for the buttons.
     * @param zoomingOut If true, we are zooming out, or vice versa.
     */
    private void addButtonBar(CollapsiblePanel panel, int buttons, String tips, boolean zoomingOut) {
        ButtonBar buttonBar = new ButtonBar(buttons, 4, tips, this);
        buttonBar.setZoomingOut(zoomingOut);
        buttonBar.setBorder(BBAR_BORDER);
        panel.setTopRightComponent(buttonBar);
    }

    /**
     * Adds the response and play button bars to the response panel's title bar.
     */
    private void addResponseButtons() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        responseButtons = new ButtonBar(103, 4, ModuleLegacy.resources.get("vse.sieditor.response.button.tips"), this);
        playButtons = new PlayBar(31, 2, ModuleLegacy.resources.get("vse.trafficeditor.transaction.response.play.tip"), this);
        panel.add(playButtons);
        panel.add(new JSeparator(JSeparator.VERTICAL));
        panel.add(responseButtons);
        panel.setOpaque(false);
        responseButtons.setBorder(BBAR_BORDER);
        playButtons.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        responsePanel.setTopRightComponent(panel);
    }

    /**
     * Returns the response type cache.
     * @return The response type cache.
     */
    Map<Integer, String> getResponseTypeCache() {
        return responseTypeCache;
    }

    /**
     * Redraws all components for the last transaction proxy we were edting.
     */
    void refresh() {
        setTransaction(proxy);
    }

    /**
     * Sets the current transaction proxy so that it can be edited. If the proxy is null, this will
     * disable all components in the transaction editor panel. If there are unsaved changes prior to switching the
     * proxy out, a silent save will happen before we switch.
     * @param proxy The transaction proxy to edit.
     */
    void setTransaction(TransactionProxy proxy) {
        // Pending edits are saved to the outgoing transaction before the fields are reassigned.
        // Otherwise they would be lost, or written into the new transaction.
        if (hasChanged()) {
            save();
        }
        this.proxy = proxy;
        transaction = proxy == null ? null : proxy.getTransaction();
        refreshUI();
    }

    /**
     * Refreshes all the transaction detail views with the current data from the Transaction instance.
     */
    void refreshUI() {
        ServiceImageEditor owner = ServiceImageEditor.getEditor(this);
        if (owner != null) {
            SwingMisc.setBusy(owner, true);
        }
        try {
            // This must run before clear() disables the panels, because rememberExpandedPanel
            // skips the check while the basics panel is disabled. That keeps the last real choice
            // across null transactions.
            rememberExpandedPanel();
            // Old editors are destroyed before showTransaction builds new ones, so editors from an
            // earlier transaction are never left in the list.
            removeResponseEditors();
            basics.setTransaction(transaction);
            requestData.setRequestFrom(transaction);
            if (transaction == null) {
                clear();
            } else {
                showTransaction();
            }
        } finally {
            // The busy state is cleared in finally, so an exception while loading can't leave the
            // owner stuck busy.
            if (owner != null) {
                SwingMisc.setBusy(owner, false);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Records which panel was expanded.
     */
    private void rememberExpandedPanel() {
        if (basicsPanel.isEnabled()) {
            for (int loop = 0; loop < stack.getItemCount(); loop++) {
                if (stack.getItemAt(loop).isExpanded()) {
                    expandedPanel = loop;
                    return;
                }
            }
        }
    }

    /**
     * Clears out all the editors.
     */
    private void clear() {
        // The guard makes clearing idempotent. basicsExpandedState is only captured once, while
        // the panel was still live, and a second clear doesn't overwrite it with the collapsed
        // state.
        if (basicsPanel.isEnabled()) {
            basicsExpandedState = basicsPanel.isExpanded();
            originalScript = null;
            originalIgnoreScript = false;
            typeLabel.setText(null);
            basicsPanel.setExpanded(false);
            basicsPanel.setEnabled(false);
            requestPanel.setExpanded(false);
            requestPanel.setEnabled(false);
            scriptPanel.setExpanded(false);
            scriptPanel.setEnabled(false);
            responsePanel.setExpanded(false);
            responsePanel.setEnabled(false);
        }
    }

    /**
     * Removes all response editors.
     */
    private void removeResponseEditors() {
        responsePanel.setCenterComponent(null);
        responsePanel.getTitleBar().setTitle(ModuleLegacy.resources.get("vse.trafficeditor.transaction.no.responses"));
        for (ResponseEditor editor : responseEditors) {
            editor.destroy();
        }
        responseEditors.clear();
    }

    /**
     * Shows a transaction instance for review and editing. This will create the individual response editors for all of
     * the responses that belong to the transaction instance. This throws out all the old editor panels.
     */
    private void showTransaction() {
        String typeKey = transaction instanceof TransactionNode ? "vse.trafficeditor.transaction.meta" : "vse.trafficeditor.transaction.specific";
        Request request = transaction.getRequest();
        List<Response> responses = transaction.getResponses();

        typeLabel.setText(ModuleLegacy.resources.get(typeKey));
        basicsPanel.setExpanded(basicsExpandedState);
        basicsPanel.setEnabled(true);
        requestPanel.setEnabled(true);
        scriptPanel.setEnabled(true);
        responsePanel.setEnabled(true);

        scriptEditor.setText(request.getMatchScript());
        ignoreScript.setSelected(request.isDisableMatchScript());
        originalIgnoreScript = ignoreScript.isSelected();

        String l = request.getMatchScriptLanguage();
        ScriptLanguageDescriptor lang = ScriptLanguageDescriptor.forLanguageName(l == null ? ScriptExecHandler.getDefaultLanguage() : l);
        for (int i=0;i<scriptLanguage.getItemCount();i++) {
            ScriptLanguageDescriptor selection = (ScriptLanguageDescriptor) scriptLanguage.getItemAt(i);
            // The stored language is matched against the combo entries by descriptor comparison.
            // If nothing matches, the previous selection stays.
            if (selection.compareTo(lang)==0) {
                scriptLanguage.setSelectedIndex(i);
                break;
            }
        }

        // The baselines are recorded after the combo and the editor are filled in, so change
        // detection starts from what is displayed. The script is trimmed the same way save and
        // currentHasChanged trim it.
        originalLanguage = lang.toString();

        originalScript = scriptEditor.getText().trim();
        for (Response response : responses) {
            createResponseEditor(response, false);
        }
        setCurrentResponse(0);
        // expandedPanel is a stack index. It defaults to 2, the response section, which is the
        // third item added in setup.
        stack.getItemAt(expandedPanel).setExpanded(true);
    }

    /**
     * Returns the current request operation.
     * @return The current request operation. Can be null.
     */
    public String getCurrentOperation() {
        return basics.getOperation();
    }

    /**
     * Handles the creation of new responses and the dropping/moving of all responses.
     * @param event The action event.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        JComponent source = (JComponent) event.getSource();
        CollapsiblePanel panel = (CollapsiblePanel) SwingUtilities.getAncestorOfClass(CollapsiblePanel.class, source);
        // Button events from outside the response panel get Integer.MIN_VALUE as the index, so
        // only the response panel's buttons act on currentResponse. Zoom ignores the index and
        // uses the enclosing panel.
        int index = panel == null || !panel.equals(responsePanel) ? Integer.MIN_VALUE : currentResponse;
        int sourceType = ButtonBar.getSourceType(event);
        int playType = PlayBar.getSourceType(event);

        if (sourceType != 0) {
            switch (sourceType) {
                case 1: // add
                    showProtocolPopup(source);
                    break;
                case 2: // up
                    // Moving up swaps the current response with the one before it, and the moved
                    // response stays current. The up button is only enabled when index > 0, so
                    // index - 1 is never negative.
                    swapResponses(index - 1, index, index - 1);
                    break;
                case 4: // down
                    // Moving down swaps the current response with the one after it, and the moved
                    // response stays current. The down button is only enabled when index < count -
                    // 1.
                    swapResponses(index, index + 1, index + 1);
                    break;
                case 32: // delete
                    deleteResponse(index);
                    break;
                case 64: // zoom
                    zoomHolder.toggleZoom(panel);
                    break;
                default:
                    break;
            }
        } else if (playType != 0) {
            int newCurrent = currentResponse;
            switch (playType) {
                case 1: // rewind
                    newCurrent = 0;
                    break;
                case 2: // previous
                    newCurrent--;
                    break;
                case 4: // go to
                    showGoToPopup(source);
                    break;
                case 8: // next
                    newCurrent++;
                    break;
                case 16: // fast forward
                    newCurrent = responseEditors.size() - 1;
                    break;
                default:
                    break;
            }
            if (newCurrent != currentResponse) {
                setCurrentResponse(newCurrent);
            }
        } else {
            String command = event.getActionCommand();
            if (CREATE_RESPONSE.equals(command)) {
                createNewResponse((ProtocolInfo) source.getClientProperty(INFO_KEY));
            }
        }
    }

    /**
     * Shows a pop-up menu with the transport protocols listed in it.
     * @param source The source component.
     */
    private void showProtocolPopup(JComponent source) {
        ProtocolInfo[] protocolInfos = ProtocolInfo.getProtocolInfos(false, TRANSPORTS);
        JPopupMenu popup = new JPopupMenu();
        // "Create as binary" is reset each time the menu opens, so the choice never carries over
        // to the next new response.
        createAsBinary.setSelected(false);
        // The entry with no protocol carries no INFO_KEY property. createNewResponse then gets
        // null and makes a plain Response.
        popup.add(createItem(ModuleLegacy.resources.get("vse.sieditor.response.no.protocol"), null, null));
        for (ProtocolInfo info : protocolInfos) {
            popup.add(createItem(info.toString(), info.getDescription(), info));
        }
        popup.addSeparator();
        popup.add(createAsBinary);
        popup.pack();
        Dimension pref = popup.getPreferredSize();
        // This right-aligns the popup with the source button, just under it.
        int x = source.getX() + source.getWidth() - pref.width;
        int y = source.getY() + source.getHeight();
        popup.show(source.getParent(), x, y);
    }

    /**
     * Creates a menu item that gets displayed under the protocol popup.
     * @param text The text.
     * @param tip The tooltip.
     * @param info If not null, the protocol to store.
     * @return the created menu item.
     */
    private JMenuItem createItem(String text, String tip, ProtocolInfo info) {
        JMenuItem item = new JMenuItem(text);
        item.setActionCommand(CREATE_RESPONSE);
        item.setToolTipText(tip);
        if (info != null) {
            item.putClientProperty(INFO_KEY, info);
        }
        item.addActionListener(this);
        return item;
    }

    /**
     * Displays the popup that lets you jump to a specific response.
     * @param source The component whose parent shows the popup.
     */
    private void showGoToPopup(JComponent source) {
        goToPopup.show(source.getParent(), currentResponse, responseEditors.size(), new GoToPopup.Jumper() {
            @Override
            public void jumpTo(int target) {
                setCurrentResponse(target);
            }
        });
    }

    /**
     * Creates a new response.
     * @param info The protocol info.
     */
    private void createNewResponse(ProtocolInfo info) {
        TransportProtocol protocol = info == null ? null : info.createTransportProtocol();
        Response response = protocol == null ? new Response() : protocol.createEmptyResponse();
        response.setBinary(createAsBinary.isSelected());
        // The response is added to the transaction before its editor is created, so both lists
        // grow at the same index.
        transaction.addResponse(response);
        createResponseEditor(response, true);
        responsePanel.setExpanded(true);
        // This saves right away so the structural change is marked in anyTransactionChanged.
        save();
    }

    /**
     * Creates a response editor.
     * @param response The response to add.
     * @param setAsCurrent If true, the new editor is set as the current response.
     */
    private void createResponseEditor(Response response, boolean setAsCurrent) {
        ServiceImageEditor siEditor = ServiceImageEditor.getEditor(this);
        ResponseEditor editor = new ResponseEditor(siEditor, this);
        editor.setResponse(response);
        responseEditors.add(editor);
        if (setAsCurrent) {
            setCurrentResponse(responseEditors.size() - 1);
        }
    }

    /**
     * Sets the current response.
     * @param index The new current response index.
     */
    private void setCurrentResponse(int index) {
        Integer number = index + 1;
        int count = responseEditors.size();
        String title = ModuleLegacy.resources.get("vse.trafficeditor.transaction.response", number, count);
        // The button bar flags are bit values. The base of 65 is 1 (add) plus 64 (zoom), which are
        // always enabled. The code below adds 2 (up), 4 (down) and 32 (delete).
        int bbFlags = 65;
        int pbFlags = 0;

        // The index must be in range, or get throws. showTransaction calls this with 0 even when
        // there are no responses, so the editor and title are only set when there is one.
        if (count > 0) {
            responsePanel.setCenterComponent(responseEditors.get(index));
            responsePanel.getTitleBar().setTitle(title);
        }
        responsePanel.getTitleBar().repaint();
        currentResponse = index;

        // At index 0, the up button and the rewind and previous play buttons (1 + 2 = 3) stay
        // disabled.
        if (index > 0) { // Need left-ward things
            bbFlags += 2;
            pbFlags += 3;
        }
        // On the last response, the down button and the next and fast forward play buttons (8 + 16
        // = 24) stay disabled.
        if (index < count - 1) { // Need right-ward things
            bbFlags += 4;
            pbFlags += 24;
        }
        // With one response, delete (32) and go to (4) stay disabled, so the last response can't
        // be deleted from here. For example, 3 responses with index 1 give bbFlags 65+2+4+32 = 103
        // and pbFlags 3+24+4 = 31. These match the full flag sets passed to the bars in
        // addResponseButtons.
        if (count > 1) { // More than 1 response
            bbFlags += 32;
            pbFlags += 4;
        }
        responseButtons.setEnabled(bbFlags);
        playButtons.setEnabled(pbFlags);
    }

    /**
     * Swaps two responses and makes the given one current.
     * @param first First index to swap.
     * @param second Second index to swap.
     * @param current Index to be current after the swap.
     */
    private void swapResponses(int first, int second, int current) {
        // Both the editor list and the transaction must be swapped, so that editor i keeps editing
        // response i. save then commits any pending edits under the new order.
        Collections.swap(responseEditors, first, second);
        transaction.swapResponses(first, second);
        save();
        setCurrentResponse(current);
    }

    /**
     * Deletes a response.
     * @param index The index of the response to purge.
     */
    private void deleteResponse(int index) {
        // The Response must be looked up before it is removed, because removeResponse takes the
        // object, not the index. The editor list and the transaction's response list have to stay
        // in the same order.
        Response response = transaction.getResponses().get(index);
        transaction.removeResponse(response);
        responseEditors.remove(index);
        // This keeps the same position after a delete, or falls back to the new last response when
        // the last one was removed. Delete is only enabled with more than one response, so the
        // result stays at 0 or above.
        setCurrentResponse(StrictMath.min(currentResponse, responseEditors.size() - 1));
        save();
    }

    /**
     * Processes the request data changed event.
     * @param event The change event.
     */
    void processRequestDataChangedEvent(RequestDataChangedEvent event) {
        // This only does work when something is actually dirty. save runs first, so the specifics
        // and magic strings below read the updated request arguments.
        if (currentHasChanged()) {
            save();
            List<Response> responses = transaction.getResponses();

            // Only a meta transaction (TransactionNode) passes its request edits down to its
            // specific transactions.
            if (this.transaction instanceof TransactionNode) {
                updateSpecifics(event);
            }
            if (event.isMagicString()) {
                Parameter argument = transaction.getRequest().getArguments().get(event.getIndex());
                MagicStringGenerator.updateMagicStringsFromRequestArgument(proxy, argument);
                // The editors are reloaded from the responses, because the magic string update can
                // rewrite response bodies. This relies on responseEditors matching the responses
                // one to one.
                for (int loop = 0; loop < responses.size(); loop++) {
                    ResponseEditor editor = responseEditors.get(loop);
                    editor.setResponse(responses.get(loop));
                }
            }
            if (event.getType() == RequestDataChangedEvent.Type.OPERATION_CHANGED) {
                for (int loop = 0; loop < responses.size(); loop++) {
                    ResponseEditor editor = responseEditors.get(loop);
                    editor.relatedOperationChanged();
                }
            }
            transactionsPanel.fireTransactionDisplayDataChanged(proxy);
        }
    }

    /**
     * Applies a change of the meta transaction's request to all of its specific transactions.
     * @param event The change event.
     */
    private void updateSpecifics(RequestDataChangedEvent event) {
        Request request = transaction.getRequest();
        ParameterList metaArguments = request.getArguments();
        List<Transaction> specifics = proxy.getTransactionNode().getSpecifics();
        for (Transaction specific : specifics) {
            ParameterList arguments = specific.getRequest().getArguments();
            switch (event.getType()) {
            case ARGUMENT_ADDED:
                // Each specific gets its own clone, so later edits to one argument don't show up
                // in the meta or in the other specifics.
                arguments.addParameter((Parameter) metaArguments.get(event.getIndex()).clone());
                break;
            case ARGUMENT_MOVED:
                if (event.isMovedUp()) {
                    arguments.moveUp(event.getIndex());
                } else {
                    arguments.moveDown(event.getIndex());
                }
                break;
            case ARGUMENT_CHANGED:
                Parameter metaParameter = metaArguments.get(event.getIndex());
                // This assumes every specific has its arguments in the same order as the meta, at
                // least up to the event index. Only the key is copied, so each specific keeps its
                // own value.
                Parameter parameter = arguments.get(event.getIndex());
                parameter.setKey(metaParameter.getKey());
                break;
            case ARGUMENT_DELETED:
                arguments.remove(event.getIndex());
                break;
            case OPERATION_CHANGED:
                specific.getRequest().setOperation(request.getOperation());
                break;
            default:
                break;
            }
        }
    }

    /**
     * Clears the change state for the parsed in transactions.
     */
    void clearChangedState() {
        anyTransactionChanged = false;
    }

    /**
     * Sets the change state for a transaction.
     * @param changed The new change state.
     */
    public void setChangedState(boolean changed) {
        anyTransactionChanged = changed;
    }

    /**
     * Returns true if the transaction has been changed. If it has, it needs saved out when we switch to a new one.
     * @return true if the transaction has been changed.
     */
    boolean hasChanged() {
        return anyTransactionChanged || currentHasChanged();
    }

    /**
     * Returns true if the current transaction has changed and needs to be saved.
     * @return true if the current transaction has changed.
     */
    private boolean currentHasChanged() {
        if (transaction != null) {
            if (basics.hasChanged() ||
                    requestData.hasChanged() ||
                    ParameterListUtils.areDifferent(scriptEditor.getText().trim(), originalScript) ||
                    !scriptLanguage.getSelectedItem().toString().equals(originalLanguage) ||
                    ignoreScript.isSelected() != originalIgnoreScript) {
                return true;
            }
            for (ResponseEditor responseEditor : responseEditors) {
                if (responseEditor.hasChanged()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cancels any editing operation and stops editors.
     */
    void stopEditing() {
        requestData.stopEditing();
        for (ResponseEditor responseEditor : responseEditors) {
            responseEditor.stopEditing();
        }
    }

    /**
     * Saves out the changed transaction data.
     */
    void save() {
        if (transaction != null) {
            Request request = transaction.getRequest();
            String script = scriptEditor.getText().trim();
            boolean realChanges = false;

            if (basics.hasChanged()) {
                basics.save();
                realChanges = true;
            }
            if (requestData.hasChanged()) {
                requestData.save();
                realChanges = true;
            }
            if (ParameterListUtils.areDifferent(script, originalScript)) {
                originalScript = script;
                request.setMatchScript(script);
                realChanges = true;
            }

            // The language is written whenever it differs from the baseline, and the baseline is
            // updated so later saves see no change.
            String lang = scriptLanguage.getSelectedItem().toString();
            if (!originalLanguage.equals(lang)) {
                originalLanguage = lang;
                request.setMatchScriptLanguage(lang);
                realChanges = true;
            }
            if (originalIgnoreScript != ignoreScript.isSelected()) {
                // The baseline is updated in the same statement, so the next check sees no change.
                request.setDisableMatchScript(originalIgnoreScript = ignoreScript.isSelected());
                realChanges = true;
            }

            for (ResponseEditor responseEditor : responseEditors) {
                if (responseEditor != null && responseEditor.hasChanged()) {
                    responseEditor.save();
                    realChanges = true;
                }
            }

            // Uses OR so an earlier save's change flag isn't cleared. Only clearChangedState or
            // setChangedState resets it.
            anyTransactionChanged |= realChanges;
        }
    }

    /**
     * Destroys all editors.
     */
    void destroy() {
        for (ResponseEditor editor : responseEditors) {
            editor.destroy();
        }
        removeAll();
    }

    /**
     * Used to zoom the script panel.
     */
    private static final class ZoomHolder extends CollapsiblePanel implements Zoomable {
        /**
         * The collapsible panel.
         */
        private CollapsiblePanel realOwner;
        /**
         * True if we're toggling it.
         */
        private boolean toggling = false;

        /**
         * Creates the panel.
         */
        ZoomHolder() {
            super(" ");
        }

        /**
         * Toggles the zooming.
         * @param panel The panel that is zooming.
         */
        void toggleZoom(CollapsiblePanel panel) {
            LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
            // The panel being zoomed is only captured when it isn't already zoomed. Calls from
            // this holder itself, used to unzoom, keep the current realOwner.
            if (!isExpanded() && panel != this) {
                realOwner = panel;
            }
            lmp.setCurrentZoomable(this);
            lmp.zoomPanel();
        }

        /**
         * Steals the pane from the owner and makes it fill the screen.
         */
        @Override
        public void aboutToZoom() {
            Component center = realOwner.getCenterComponent();
            // The toggling flag suppresses the propertyChange handler while the expansion state is
            // changed on purpose.
            toggling = true;
            realOwner.setCenterComponent(null);
            setCenterComponent(center);
            getTitleBar().setTitle(realOwner.getTitleBar().getTitle());
            setExpanded(true);
            toggling = false;
        }

        /**
         * Returns the panel to its original spot.
         */
        @Override
        public void finishedZoom() {
            Component center = getCenterComponent();
            toggling = true;
            realOwner.setCenterComponent(center);
            realOwner = null;
            setCenterComponent(null);
            setExpanded(false);
            toggling = false;
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            super.propertyChange(event);
            // Collapsing the zoomed panel from its own title bar is treated as a request to
            // unzoom.
            if (!isExpanded() && !toggling) {
                toggleZoom(this);
            }
        }
    }
}
