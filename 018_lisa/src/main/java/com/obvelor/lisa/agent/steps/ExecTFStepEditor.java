/*
 * Edits a step that replays a recorded transaction frame against an agent. It picks the agent,
 * shows the frame's class, method, state, request and recorded response, and lets the user import,
 * run or clear the frame. display builds the widgets through setup on first use, then loads them
 * from the step held by the controller; save writes the agent, property name, error step and
 * edited payloads back. Importing reads a zip or XML file, picks one frame, and rewrites known
 * tagged values in its state into properties through the static update maps. It can also add a
 * response assertion. Running validates the editor, asks before using an offline agent, executes a
 * cloned copy of the step and shows the new response beside the recorded one.
 */
package com.obvelor.lisa.agent.steps;

import com.obvelor.lisa.agent.pfcorebridge.ModulePFCoreBridge;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.asset.payload.PayloadClassEntryFilter;
import com.obvelor.lisa.asset.payload.editor.PayloadEditor;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.AgentHelper;
import com.obvelor.lisa.remote.client.utils.ServiceBoundaryTransactionFrameFilter;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.ImportExport;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.test.AssertDiffEngine;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.xml.payload.XmlPayload;
import com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffAssertion;
import com.obvelor.lisa.xml.xmldiff.ui.DiffViewerPanel;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The class also serves as the payload class filter that it hands to both payload editors; see
 * accept.
 */
public final class ExecTFStepEditor extends CustomEditor implements PayloadClassEntryFilter {

    @NonNls
    public static final String CLASS = ExecTFStepEditor.class.getName();

    @NonNls
    private static final String IMPORT_DIR_PREF_KEY = "lisa.pf.etf.import.dir";

    /**
     * Used by the import browse dialog. promptForTFImport still handles a chosen .xml file by its
     * ending.
     */
    private static final SimpleFileFilter ZIP_FILES = new SimpleFileFilter(new String[] { ".zip" },
            ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.zip.desc", new String[0]));
    /**
     * Foreground colors the renderer gives unselected agent rows: dark green for live agents, dark
     * red for persisted-only ones.
     */
    private static final Color RUNNING = Color.green.darker().darker();
    private static final Color NOT_RUNNING = Color.red.darker().darker();

    /**
     * Property key from which the generated assertions read their actual value.
     */
    private static final String LAST_RESPONSE = "{{LASTRESPONSE}}";

    /**
     * Each map is keyed by a literal prefix, and applyUpdateMap runs a key's properties only on
     * text that starts with it. Linked maps keep the order of the info arrays.
     */
    private static final Map<String, List<Property>> STATE_UPDATE_MAP = new LinkedHashMap<>();
    private static final Map<String, List<Property>> REQ_UPDATE_MAP = new LinkedHashMap<>();

    /**
     * Builds a pattern for one element. \Q and \E quote the tag so its dots are literal, and the
     * reluctant group stops at the first closing tag. For tag jndi.name, the text
     * <jndi.name>x</jndi.name> gives group 1 = x. Without DOTALL, a value cannot span lines.
     */
    private static Pattern createTagPattern(String tag) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("\\Q<").append(tag).append(">\\E(.*?)"); //NON-NLS
        buffer.append("\\Q</").append(tag).append(">\\E"); //NON-NLS

        return Pattern.compile(buffer.toString());
    }

    /**
     * Flat pairs of pattern and property name. A pair whose second entry is null opens a group
     * keyed by its first entry, here the <EJB> prefix. Each later pair adds a pattern, where a
     * tag: prefix means an element matched through createTagPattern.
     */
    @NonNls
    private static final String[] STATE_INFO = { "<EJB>", null, "tag:java.naming.factory.initial", "JNDIFACTORY",
            "tag:java.naming.factory.url.pkgs", "JNDIPKGPREFIXES", "tag:java.naming.provider.url", "JNDIURL",
            "tag:jndi.name", "JNDINAME" };
    /**
     * Empty, so request text is never rewritten.
     */
    @NonNls
    private static final String[] REQ_INFO = new String[]{};
    static {
        // Static initializers run in textual order, so both arrays and both maps already exist
        // here.
        populateUpdateMap(STATE_INFO, STATE_UPDATE_MAP);
        populateUpdateMap(REQ_INFO, REQ_UPDATE_MAP);
    }

    /**
     * Walks the array two entries at a time, so its length must be even or the last read runs past
     * the end. Pairs before the first group header are skipped because properties is still null.
     * With STATE_INFO this yields one key, <EJB>, holding four properties.
     */
    private static void populateUpdateMap(String[] source, Map<String, List<Property>> map) {
        List<Property> properties = null;

        for (int loop = 0; loop < source.length; loop += 2) {
            String propertyName = source[loop];
            String token = source[loop + 1];

            if (token == null) {
                properties = new ArrayList<>();
                map.put(propertyName, properties);
            } else if (properties != null) {
                Pattern pattern = propertyName.startsWith("tag:")
                        ? createTagPattern(propertyName.substring(4))
                        : Pattern.compile(propertyName);

                properties.add(new Property(pattern, token));
            }
        }
    }

    // widgets

    private JComboBox<Wrapper> agent;

    private JButton refreshAgents;

    private JTextField tfPropertyName;
    private JLabel className;
    private JLabel methodName;

    private JTabbedPane tabs;

    /**
     * state and request edit the frame's texts. response shows the recorded response on the left
     * and, after a run, the new one on the right.
     */
    private PayloadEditor state;
    private PayloadEditor request;
    private DiffViewerPanel response;

    private NodeListDropdown onExceptionStep;

    private JButton execute;

    private JButton importTF;

    private JCheckBox needAssert;

    private JButton clear;

    public ExecTFStepEditor() {
    }

    @Override
    public void display() {
        ExecTFStep step = getStep();
        TransactionFrame frame = step.getTransactionFrame();
        boolean haveFrame = frame != null;

        // Widgets are built only on the first call, when the panel has no children, so import and
        // clear can call display again to reload everything.
        if (getComponentCount() == 0) {
            setup();
        }

        // The agent list is rebuilt on every display, so live status is current before the stored
        // agent is selected.
        populateAgentList();
        agent.setSelectedItem(findAgentToSelect(step.getAgentName()));
        tfPropertyName.setText(step.getTFPropertyName());

        if (haveFrame) {
            className.setText(frame.getClassName());
            methodName.setText(frame.getMethod());

            state.setContent(frame.getState());
            request.setContent(frame.getRequest());

            // XML comparison is chosen from the shape of the recorded response. The right side is
            // emptied until a run fills it.
            response.setCompareAsXML(XmlPayload.looksLikeXML(frame.getResponse()));
            response.setLeftText(frame.getResponse());
            response.setRightText(null);
            response.showDiffView(false);
        }

        onExceptionStep.setList(getStepController().getTestCaseInfo().getNodes());
        onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));

        // With no frame, the payload tabs are hidden and execute and clear are disabled.
        tabs.setVisible(haveFrame);
        execute.setEnabled(haveFrame);
        clear.setEnabled(haveFrame);
    }

    @NonNls
    private void setup() {
        agent = new JComboBox<>();
        refreshAgents = ButtonManager.makeIconButton(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.refresh.tip", new String[0]),
                ModulePFCoreBridge.resources.getIcon("agent.steps.ExecTFStepEditor.refresh.icon", new Object[0]), "refresh");
        tfPropertyName = new JTextField(16);
        className = new JLabel();
        methodName = new JLabel();

        tabs = new JTabbedPane();

        // Both editors get this editor as their payload class filter and are limited to String
        // payloads.
        state = new PayloadEditor(this, new String[] { String.class.getName() });
        request = new PayloadEditor(this, new String[] { String.class.getName() });
        response = new DiffViewerPanel();

        onExceptionStep = new NodeListDropdown(false, true);

        execute = new JButton(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.execute", new String[0]));
        importTF = new JButton(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.import", new String[0]));
        needAssert = new JCheckBox(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.create.assert.short", new String[0]));
        clear = new JButton(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.clear", new String[0]));
        // The combo is editable, so a name or guid that is not in the list can be typed.
        // findAgentToSelect and agentNameOf then deal with a plain String item.
        agent.setEditable(true);
        agent.setRenderer(new Renderer());

        tfPropertyName.setToolTipText(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.property.tip", new String[0]));
        importTF.setToolTipText(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.import.new.tip", new String[0]));
        needAssert.setToolTipText(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.create.assert.full", new String[0]));
        clear.setToolTipText(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.clear.tip", new String[0]));

        setLayout(new ExpressionLayout("ExecTFStepEditor")); //NON-NLS
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        addAndArrangeComponents();

        refreshAgents.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                populateAgentList();
            }
        });

        execute.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                executeStep();
            }
        });

        importTF.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                promptForTFImport();
            }
        });

        clear.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Clearing removes the frame from the step itself and redisplays, which hides the
                // tabs and disables execute and clear.
                getStep().setTransactionFrame(null);
                display();
            }
        });
    }

    @NonNls
    private void addAndArrangeComponents() {
        // Tab order matters: executeStep selects index 2 to show the response tab.
        tabs.add(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.state", new String[0]), state);
        tabs.add(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.request", new String[0]), request);
        tabs.add(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.response", new String[0]), response);

        add("agentL", new LisaLabel(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.agent", new String[0]))); //NON-NLS
        add("agent", agent); //NON-NLS
        add("refresh", refreshAgents); //NON-NLS

        add("propL", new LisaLabel(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.property", new String[0]))); //NON-NLS
        add("prop", tfPropertyName); //NON-NLS

        add("classNameL", new LisaLabel(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.class.name", new String[0]))); //NON-NLS
        add("className", className); //NON-NLS

        add("methodNameL", new LisaLabel(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.method.name", new String[0]))); //NON-NLS
        add("methodName", methodName); //NON-NLS

        add("tabs", tabs); //NON-NLS

        add("ieeL", new LisaLabel(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.if.en.error", new String[0]))); //NON-NLS
        add("iee", onExceptionStep); //NON-NLS

        add("exec", execute); //NON-NLS
        add("import", importTF); //NON-NLS
        add("na", needAssert); //NON-NLS
        add("clear", clear); //NON-NLS
    }

    /**
     * Looks first for an agent whose name equals the stored name, then for one whose guid text
     * equals it. With no stored name, the frame's guid is searched instead. Example: empty name
     * and frame guid 42 give searchFor "42"; an agent with guid 42 is returned, else the string
     * "42" itself, which the editable combo shows as typed text. If neither is available, null
     * clears the selection.
     */
    private Object findAgentToSelect(String agentName) {
        String searchFor = agentName;

        if (StrUtil.isEmpty(searchFor) && (getStep().getTransactionFrame() != null)) {
            searchFor = Long.toString(getStep().getTransactionFrame().getAgentGuid());
        }

        // try agent name
        for (int loop = 0; loop < agent.getItemCount(); loop++) {
            Wrapper wrapper = agent.getItemAt(loop);

            if ((searchFor != null) && searchFor.equals(wrapper.getInfo().getName())) {
                return wrapper;
            }
        }

        // try guid
        for (int loop = 0; loop < agent.getItemCount(); loop++) {
            Wrapper wrapper = agent.getItemAt(loop);

            if (Long.toString(wrapper.getInfo().getGuid()).equals(searchFor)) {
                return wrapper;
            }
        }

        return searchFor;
    }

    @NonNls
    private void promptForTFImport() {
        // Browsing starts in the directory remembered from the last import. The pref is updated
        // only when the chosen path is an existing file.
        final String dir = (String) LisaPrefs.getPersistentPref(IMPORT_DIR_PREF_KEY);
        final String file = BrowseForStreamButton.browseFilesystem(true, ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.import.title", new String[0]), dir, ZIP_FILES,
                LisaFrame.getInstance());

        if (!StrUtil.isEmpty(file)) {
            final File fFile = new File(file);

            if (fFile.isFile()) {
                final String fName = fFile.getName().toLowerCase();
                final List<TransactionFrame> trans = new ArrayList<>();

                LisaPrefs.setPersistentPref(IMPORT_DIR_PREF_KEY, fFile.getParent());

                // A file with any other ending leaves the list empty, so nothing is imported.
                if (fName.endsWith(".zip")) {
                    importFromZip(fFile, trans);
                } else if (fName.endsWith(".xml")) {
                    importFromXML(fFile, trans);
                }

                if (trans.size() > 0) {
                    importOneFrame(trans);
                }
            }
        }
    }

    @NonNls
    private void importFromZip(File fFile, List<TransactionFrame> trans) {
        // The same list is passed as both source and destination of the import call, so the frames
        // read from the stream end up in trans. Any exception shows a single error message.
        final Set<IAgentInfo> volumeAgents = new HashSet<>();

        try (FileInputStream fis = new FileInputStream(fFile)) {
            final List<TransactionFrame> sourceDTO = trans;
            final List<TransactionFrame> destDTO = trans;

            ImportExport.doTransactionsImport(sourceDTO, destDTO, volumeAgents, fis, false);
        } catch (Exception ignore) { //NOSONAR
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.import.title", new String[0]), ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.import.zip.error", new String[0]));
        }
    }

    /**
     * A fresh frame parses the file text through fromXML, and the frame that call returns is
     * added. If reading the file fails, an error is shown and nothing is added.
     */
    private void importFromXML(File fFile, List<TransactionFrame> trans) {
        try {
            String xml = StreamHelp.readFileIntoString(fFile.getAbsolutePath());
            TransactionFrame frame = new TransactionFrame(true);

            trans.add(frame.fromXML(xml));
        } catch (IOException e) { //NOSONAR
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.import.title", new String[0]), ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.import.xml.error", new String[0]));
        }
    }

    private void importOneFrame(List<TransactionFrame> trans) {
        // A single frame without children is used directly. Several frames, or one with children,
        // go to the selection dialog, and a null result there leaves the step unchanged.
        TransactionFrame frame = trans.size() == 1 ? trans.get(0) : null;

        if ((frame == null) || (frame.getChildren().size() > 0)) {
            frame = SelectTFDialog.selectTF(trans);
        }

        if (frame != null) {
            // The agent name is resolved from the frame's guid before the frame is stored on the
            // step.
            getStep().setAgentName(AgentHelper.getAgentName(frame.getAgentGuid()));
            getStep().setTransactionFrame(frame);

            // replace known values in the state and request with properties
            try (ConfigEditSession lisaConfig = new ConfigEditSession(getStepController().getTestCaseInfo())) {
                // The rewrite works on the frame already stored in the step. try-with-resources
                // closes the session once both texts are updated.
                frame.setState(applyUpdateMap(lisaConfig, frame.getState(), STATE_UPDATE_MAP));
                frame.setRequest(applyUpdateMap(lisaConfig, frame.getRequest(), REQ_UPDATE_MAP));
            }

            // Redisplaying first makes the widgets show the new frame before any assertion is
            // added.
            display();

            if (needAssert.isSelected()) {
                // The expected value is the response of a service-boundary-filtered copy of the
                // frame, not the raw recorded response.
                String response = getResponseFor(frame);
                Assertion newAssert = XmlPayload.looksLikeXML(response)
                        ? createXmlDiffAssert(response)
                        : createPlainTextAssert(response);
                ExecTFStepController controller = getStepController();
                Vector<Assertion> vect = new Vector<>();
                vect.add(newAssert);

                try {
                    // migrate turns the assertion into controllers. Only the first one is added to
                    // this step's results, and then the showing test case editor is refreshed.
                    Vector<Controller> redone = AssertControllerBase.migrate(vect, controller);

                    if (redone.size() > 0) {
                        controller.results.add(redone.get(0));
                        TestCaseEditor.getShowingInstance().refresh();
                    }
                } catch (TestDefException tde) {
                    LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.import.title", new String[0]),
                            tde.getMessage(), tde);
                }
            }
        }
    }

    /**
     * Null or empty text is returned unchanged. For each key the text starts with, that key's
     * properties run in order, each on the output of the one before. With STATE_UPDATE_MAP, only
     * text beginning with <EJB> changes.
     */
    private String applyUpdateMap(ConfigEditSession lisaConfig, String text, Map<String, List<Property>> map) {
        if (!StrUtil.isEmpty(text)) {
            for (String key : map.keySet()) {
                if (text.startsWith(key)) {
                    List<Property> properties = map.get(key);

                    for (Property property : properties) {
                        text = property.applyTo(lisaConfig, text);
                    }
                }
            }
        }

        return text;
    }

    /**
     * Builds an XML diff assertion with the filtered response as the expected value and
     * LAST_RESPONSE as the key of the actual one. It uses the SAME type and fail as the next step.
     */
    private Assertion createXmlDiffAssert(String response) {
        GraphicalXMLDiffAssertion.AssertType type = GraphicalXMLDiffAssertion.AssertType.SAME; // "assert same"
        GraphicalXMLDiffAssertion assertion =
                GraphicalXMLDiffAssertion.graphicalXMLDiffAssertFactory(response, LAST_RESPONSE, null, type, "Assert response equals", //NON-NLS
                        "Actual response does not match expected response.", "fail"); //NON-NLS
        assertion.setAssertTrue(false);
        return assertion;
    }

    /**
     * Plain text counterpart of createXmlDiffAssert. The response is the single parameter,
     * compared against the value under LAST_RESPONSE, with fail as the next step.
     */
    private Assertion createPlainTextAssert(String response) {
        AssertDiffEngine assertDiff = new AssertDiffEngine();

        assertDiff.setName("Assert Response Value Equals"); //NON-NLS
        assertDiff.setValueToAssertPropKey(LAST_RESPONSE);
        assertDiff.setParam(new String[] { response });
        assertDiff.setAssertTrue(false);
        assertDiff.setThen("fail"); //NON-NLS

        return assertDiff;
    }

    /**
     * Rebuilds the combo from persisted and live agents, then reselects whatever was selected
     * before, which may be a typed String.
     */
    private void populateAgentList() {
        AgentClient client = AgentClient.getInstance();
        Object item = agent.getSelectedItem();
        List<IAgentInfo> live = new ArrayList<>(client.getRemoteAgentInfos(null));
        List<Wrapper> tmp = new ArrayList<>();
        List<IAgentInfo> persisted;

        agent.removeAllItems();

        // If the persisted agents cannot be read, only live agents are listed.
        try {
            persisted = new ArrayList<>(client.getPersistedAgentInfos(null).values());
        } catch (SQLException ignore) {
            persisted = Collections.emptyList(); //NOSONAR
        }

        filterAgents(persisted);
        filterAgents(live);

        // Persisted agents go in first as not live. A live agent equal to one of them, meaning the
        // same name and guid per compareTo, replaces it so its row shows as live. Example:
        // persisted A/1 with live A/1 and B/2 gives A/1 live, then B/2 live.
        for (Iterator<IAgentInfo> iter = persisted.iterator(); iter.hasNext(); ) {
            IAgentInfo info = iter.next();
            tmp.add(new Wrapper(info, false));
        }

        for (Iterator<IAgentInfo> iter = live.iterator(); iter.hasNext(); ) {
            IAgentInfo info = iter.next();
            Wrapper w = new Wrapper(info, true);
            int idx = tmp.indexOf(w);

            if (idx < 0) {
                tmp.add(w);
            } else {
                tmp.set(idx, w);
            }
        }

        // Sorting is by name, then guid, as compareTo defines.
        Collections.sort(tmp);

        for (Iterator<Wrapper> iter = tmp.iterator(); iter.hasNext(); ) {
            Wrapper wrapper = iter.next();
            agent.addItem(wrapper);
        }

        agent.setSelectedItem(item);
    }

    /**
     * Removal happens in place through the iterator. The lists populateAgentList builds are
     * modifiable copies, and the empty list used after an SQLException has nothing to remove.
     */
    private void filterAgents(List<IAgentInfo> alist) {
        for (Iterator<IAgentInfo> iter = alist.iterator(); iter.hasNext(); ) {
            IAgentInfo info = iter.next();

            // Agent infos with neither a name nor a nonzero guid are dropped, along with infos
            // that are not agents. Wrapper.compareTo treats a null name as empty, so a guid-only
            // info with a null name sorts ahead of named ones below.
            if ((StrUtil.isEmpty(info.getName()) && (info.getGuid() == 0)) || !info.isAgent()) {
                iter.remove();
            }
        }
    }

    /**
     * Filters a copy, so the stored frame stays as it is, and returns the filtered copy's
     * response.
     */
    private String getResponseFor(TransactionFrame frame) {
        ServiceBoundaryTransactionFrameFilter filter = new ServiceBoundaryTransactionFrameFilter();
        frame = filter.filterOnCopy(frame);
        return frame.getResponse();
    }

    private void executeStep() {
        // The step runs only when isEditorValid returns null; otherwise that message is shown as
        // the reason it cannot run.
        String message = isEditorValid();

        if (message == null) {
            if (walkAwayFromSuspectAgent()) {
                return;
            }

            // The run uses a cloned copy filled from the widgets, so unsaved edits are tried
            // without changing the stored step.
            final ExecTFStep step = createExecutableStep();
            final TestExec testExec = getController().getTestNode().getTestCaseInfo().getTestExec();
            // A one-element array lets the callback hand its result back out of the anonymous
            // class.
            final String[] result = new String[1];

            try {
                LisaGuiPanel.doProcessingDialog(ModulePFCoreBridge.resources.get("agent.steps.ExecTFStep.type.name", new String[0]), LisaFrame.getInstance(),
                        ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.executing", new String[0]), new ProcessingCallback() {
                    @Override
                    public void doCallback(Object arg) throws Throwable {
                        result[0] = step.executeOurFrame(testExec);
                    }
                }, true);

                // Index 2 is the response tab. The new result goes on the right, beside the
                // recorded response on the left.
                tabs.setSelectedIndex(2);
                response.setRightText(result[0]);
                response.showDiffView();
            } catch (Throwable th) {
                // A failure in the processing dialog or the run is reported here, and the response
                // view is left unchanged.
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModulePFCoreBridge.resources.get("agent.steps.ExecTFStep.type.name", new String[0]),
                        ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.exec.failed", new String[0]), th);
            }
        } else {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModulePFCoreBridge.resources.get("agent.steps.ExecTFStep.type.name", new String[0]),
                    ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.cannot.run", message));
        }
    }

    /**
     * Returns true, meaning the run is abandoned, only when the selected agent is not known as a
     * remote agent and the user answers no. An online agent is used without asking.
     */
    private boolean walkAwayFromSuspectAgent() {
        Object item = agent.getSelectedItem();
        String name = agentNameOf(item);

        // The selected item is only ever a typed String or a Wrapper, since isEditorValid has
        // already rejected a null selection. A wrapper without a name gives its guid, as save()
        // stores it.
        if (name == null) {
            throw new InternalError("Bad, bad, bad!  name=" + item); //NON-NLS
        }

        return (AgentClient.getInstance().getRemoteAgentInfo(name) == null)
                && !LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ModulePFCoreBridge.resources.get("agent.steps.ExecTFStep.type.name", new String[0]),
                ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.offline.agent", new String[0]));
    }

    /**
     * The agent name stored for a selected item: a typed String as is, a wrapper's agent name or,
     * when it has none, its guid; null for anything else.
     */
    private static String agentNameOf(Object item) {
        if (item instanceof String) {
            return (String) item;
        }
        if (item instanceof Wrapper) {
            IAgentInfo info = ((Wrapper) item).getInfo();
            String name = info.getName();
            return (name != null) ? name : Long.toString(info.getGuid());
        }
        return null;
    }

    /**
     * save(step) copies the typed property name onto the copy, so it is reset to null on the copy
     * afterwards.
     */
    private ExecTFStep createExecutableStep() {
        ExecTFStep step = new ExecTFStep();
        TransactionFrame frame = null;

        try {
            // The stored frame is cloned so that save(step) writes editor content into the copy,
            // not into the step being edited.
            frame = (TransactionFrame) getStep().getTransactionFrame().clone();
        } catch (CloneNotSupportedException ignore) { //NOSONAR
        }

        step.setTransactionFrame(frame);
        save(step);
        step.setTFPropertyName(null);

        return step;
    }

    /**
     * Checks run in order, and the first failure's message is returned; null means valid. The
     * order is: a frame or a non-blank property name, then a selected agent, then valid state and
     * request editors, then a valid on-error step.
     */
    @Override
    public String isEditorValid() {
        String message = null;

        if ((getStep().getTransactionFrame() == null) && StrUtil.isEmpty(tfPropertyName.getText().trim())) {
            message = ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.missing.frame", new String[0]);
        } else if (agent.getSelectedItem() == null) {
            message = ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.missing.agent", new String[0]);
        } else {
            message = state.isEditorValid();

            if (message == null) {
                message = request.isEditorValid();

                if (message == null) {
                    if (!onExceptionStep.isNodeValid()) {
                        message = ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.bad.on.exception", new String[0]);
                    }
                }
            }
        }

        return message;
    }

    @Override
    public void save() {
        save(getStep());
    }

    /**
     * Does nothing when no agent is selected. The payload editors save first, so getContent
     * returns their latest text. Only the given step's own frame is updated.
     */
    private void save(ExecTFStep step) {
        Object item = agent.getSelectedItem();

        if (item != null) {
            String name = agentNameOf(item);

            state.save();
            request.save();

            TransactionFrame frame = step.getTransactionFrame();

            step.setAgentName(name);
            step.setTFPropertyName(tfPropertyName.getText().trim());
            step.setOnError(onExceptionStep.getCurrentNodeName());

            if (frame != null) {
                frame.setState(state.getContent());
                // State content is stored as the editor returns it, while the request is always
                // stored as text through getTextFromEditor.
                frame.setRequest(getTextFromEditor(request));
            }
        }
    }

    /**
     * Null stays null, and non-String content becomes its toString text.
     */
    private String getTextFromEditor(PayloadEditor editor) {
        Object content = editor.getContent();

        if ((content != null) && !(content instanceof String)) {
            content = content.toString();
        }

        return (String) content;
    }

    private ExecTFStepController getStepController() {
        return (ExecTFStepController) getController();
    }

    private ExecTFStep getStep() {
        return getStepController().getStep();
    }

    /**
     * The payload classes offered to the state and request editors are those with a SELECT_TOP or
     * SELECT_PATH usage.
     */
    @Override
    public boolean accept(PayloadClassEntry entry) {
        return entry.getUsages().contains(PayloadClassUsage.SELECT_TOP) || entry.getUsages().contains(PayloadClassUsage.SELECT_PATH);
    }

    /**
     * Pairs one pattern with the property name its matched values are turned into.
     */
    private static final class Property {
        private Pattern pattern;
        private String propertyName;

        Property(Pattern pattern, String propertyName) {
            this.pattern = pattern;
            this.propertyName = propertyName;
        }

        /**
         * Replaces group 1 of every match with the token the config session returns for this
         * property and the matched value. A pattern without a group leaves its matches unchanged.
         * Example: for <jndi.name>a</jndi.name><jndi.name>b</jndi.name>, a and b are each passed
         * to toProperty with JNDINAME and replaced by its result.
         */
        String applyTo(ConfigEditSession config, String text) {
            Matcher matcher = pattern.matcher(text);
            StringBuilder result = new StringBuilder();
            int copied = 0;

            while (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    String value = matcher.group(1);
                    String token = config.toProperty(propertyName, value);
                    // Only the group's own text is replaced, so text inside the opening tag is
                    // never touched. The matcher scans the original text, and the result is built
                    // from it piece by piece, so its offsets always apply.
                    result.append(text, copied, matcher.start(1)).append(token);
                    copied = matcher.end(1);
                }
            }

            return result.append(text, copied, text.length()).toString();
        }
    }

    /**
     * Pairs an agent info with whether it came from the live list; only the renderer reads that
     * flag.
     */
    private final static class Wrapper implements Comparable<Wrapper>  {
        private boolean live;
        private IAgentInfo info;

        Wrapper(IAgentInfo info, boolean live) {
            this.info = info;
            this.live = live;
        }

        IAgentInfo getInfo() {
            return info;
        }

        boolean isLive() {
            return live;
        }

        @Override
        public String toString() {
            // The combo shows this text, built from a resource with the agent's name and guid.
            return ModulePFCoreBridge.resources.get("agent.steps.ExecTFStepEditor.agent.item", info.getName(), info.getGuid());
        }

        @Override
        public boolean equals(Object object) {
            // Equality follows compareTo, so wrappers with the same name and guid are equal
            // whatever their live flag. populateAgentList relies on this when it calls indexOf.
            if (object instanceof Wrapper) {
                Wrapper theOther = (Wrapper) object;
                return compareTo(theOther) == 0;
            }

            return false;
        }

        @Override
        public int hashCode() {
            return getInfo().hashCode();
        }

        // sort wrappers by name (asc), then guid (asc)
        @Override
        public int compareTo(Wrapper o) {
            // Null names compare as empty strings.
            String n1 = StrUtil.safeString(getInfo().getName());
            String n2 = StrUtil.safeString(o.getInfo().getName());
            int result = n1.compareTo(n2);//NOSONAR

            if (result == 0) {
                Long l1 = new Long(getInfo().getGuid());
                Long l2 = new Long(o.getInfo().getGuid());
                result = l1.compareTo(l2);//NOSONAR
            }

            return result;
        }
    }

    private static final class Renderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
            Component result = super.getListCellRendererComponent(list, value, index, selected, focused);

            // Selected rows keep the selection colors. Only unselected wrapper rows are recolored;
            // typed strings never are.
            if (!selected && (value instanceof Wrapper)) {
                boolean running = ((Wrapper) value).isLive();
                result.setForeground(running ? RUNNING : NOT_RUNNING);
            }

            return result;
        }
    }
}
