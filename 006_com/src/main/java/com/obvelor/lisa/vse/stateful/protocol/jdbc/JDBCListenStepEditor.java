package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.Endpoint;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for the JDBCListenStep.  Presents a view that lets you specify the resource 
 * to listen on.  It will also show the list of concurrent connected players and 
 * the stats of each of those players.
 */
public final class JDBCListenStepEditor extends CustomEditor implements ActionListener {

    /** The fully qualified class name */

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCListenStepEditor";

    // The log
    private static final Log log = LogFactory.getLog(JDBCListenStepEditor.class.getName());

    private EndpointPanel endpoints;
    private JCheckBox outputAsXML;
    private NodeListDropdown onExceptionStep;
    private JButton connect;
    private JButton disconnect;
    private JList drivers;
    private StatisticsTree statistics;
    private PulseHandler pulseHandler;
    private EndpointManager manager;
    private JDBCProtocolHandler protocolHandler;

    /**
     * Display the editor according to the controller
     */
    public void display() {
        // Widgets are built once; later calls only refresh their values.
        if (endpoints == null) { //first time just set up
            setup();
        }

        // Make sure we disconnect
        handleDisconnect();

        // The cast through Object is needed to get from the generic controller type to the
        // concrete controller class.
        JDBCListenStepController ctrl = (JDBCListenStepController) (Object) getController();
        JDBCListenStep step = ctrl.getStep();
        //update widgets
        endpoints.setInfo(step.getEndpointSpecs());
        // The checkbox shows the opposite of the step's output-as-object flag; save() inverts it
        // back.
        outputAsXML.setSelected(!step.isOutputAsObject());
        onExceptionStep.setList(ctrl.getTestCaseInfo().getNodes());
        onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));
    }

    /**
     * Setup the editor UI
     */
    private void setup() {
        setLayout(new ExpressionLayout());
        setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));

        // With no listener given, the panel does not report edits back to this editor.
        endpoints = new EndpointPanel(null); // No initial listener
        outputAsXML = new JCheckBox(ModuleLegacy.resources.get("vse.jdbc.listen.editor.asXML"));
        onExceptionStep = new NodeListDropdown(false, true);
        connect = new JButton(ModuleLegacy.resources.get("vse.jdbc.listen.editor.connect"));
        disconnect = new JButton(ModuleLegacy.resources.get("vse.jdbc.listen.editor.disconnect"));
        // The list starts with an empty model; the pulse handler is given the list and statistics
        // tree to work with.
        drivers = new JList(new DefaultListModel());
        statistics = new StatisticsTree();

        // Setup the protocol handler for the pulse handler
        protocolHandler = new JDBCProtocolHandler();

        // Now configure the pulse handler
        pulseHandler = new PulseHandler(protocolHandler, this, drivers, statistics);

        endpoints.setVisibleRowCount(5);
        drivers.setVisibleRowCount(1);

        // Now the layout
        add(endpoints, "name = 'endpoints'; place: rx = parent.rx");
        // Layout expressions may name widgets added later, such as oeL here.
        add(outputAsXML, "name = 'asXML'; x = oeL.w + 4; y = endpoints.by + 4");
        add(new JLabel(ModuleLegacy.resources.get("vse.jdbc.listen.editor.onExceptionL"), SwingConstants.RIGHT), "name = 'oeL'; y = asXML.by + 4; h = max(h, oe.h)");
        add(onExceptionStep, "name = 'oe'; x = oeL.rx + 4; y = oeL.y");

        add(connect, "name = 'connect'; x = oe.x; y = oeL.by + 4; h = max(h, disconnect.h)");
        add(disconnect, "name = 'disconnect'; x = connect.rx + 4; y = connect.y; h = connect.h");

        add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("vse.jdbc.listen.editor.title2")), "name = 'title2'; y = connect.by + 4; place: rx = parent.rx");
        add(new JScrollPane(drivers), "name = 'drivers'; y = title2.by + 3; place: rx = parent.rx");

        add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("vse.jdbc.listen.editor.title3")), "name = 'title3'; y = drivers.by + 4; place: rx = parent.rx");
        add(new JScrollPane(statistics), "name = 'stats'; y = title3.by + 3; place: rx = parent.rx; by = parent.by");

        disconnect.setEnabled(false);
        connect.addActionListener(this);
        disconnect.addActionListener(this);
    }

    /**
     * If errors in ui returns a message else null
     * @return message or null
     */
    public String isEditorValid() {
        // See if endpoint is valid - returns null if valid
        String ret = endpoints.isEditorValid();

        // The exception step is only checked when the endpoints are valid, so the endpoint message
        // wins.
        if ((ret == null) && !onExceptionStep.isNodeValid()) {
            ret = ModuleLegacy.resources.get("vse.jdbc.listen.editor.badOnExStepMsg");
        }

        return ret;
    }

    /**
     * Persist values to the model
     */
    public void save() {
        JDBCListenStepController ctrl = (JDBCListenStepController) (Object) getController();
        JDBCListenStep step = ctrl.getStep();

        // Now populate the rest of the data
        step.setEndpointSpecs(endpoints.getInfo());
        step.setOutputAsObject(!outputAsXML.isSelected());
        step.setOnError(onExceptionStep.getCurrentNodeName());
    }

    /**
     * Called by the Swing action management when a button is hit
     * @param ev the action event
     */
    public void actionPerformed(ActionEvent ev) {
        Object obj = ev.getSource();

        // Check list
        if (obj == connect) {
            // Connect
            handleConnect();
        } else if (obj == disconnect) {
            // Disconnect
            handleDisconnect();
        }
    }

    /**
     * Connect to the endpoint
     */
    private void handleConnect() {
        // Check if connected
        if (manager == null) {
            // Not yet connected, so validate the panel first
            String errMsg = isEditorValid();

            // An invalid panel stops the connect before any manager is created.
            if (errMsg != null) {
                // Show the error
                LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("vse.jdbc.listen.editor.title"), errMsg);

                return;
            }

            // Any failure closes and clears the manager, so the buttons stay as they were and
            // another connect can be tried.
            try {
                // Create a local manager without callbacks registered - the pulse
                // handler will do this
                manager = new EndpointManager(endpoints.getInfo(), new Endpoint.CallHandler() { });

                // Now connect using a run state
                manager.connect(ProjectUtils.createTestExec());

                // Start the handler
                pulseHandler.start(manager);

                // Set flag
                connect.setEnabled(false);
                // Only one of connect and disconnect is enabled, matching whether manager is set.
                disconnect.setEnabled(true);
            } catch (Throwable t) {
                if (manager != null) {
                    manager.close();
                    manager = null;
                }

                // Error connecting
                LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("vse.jdbc.listen.editor.title"), ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.JDBCListenStepEditor.str.0"), t);
            }
        }
    }

    /**
     * Disconnect from the endpoint
     */
    private void handleDisconnect() {
        // Check if connected
        if (manager != null) {
            // Stop the handler
            pulseHandler.stop();

            // Close the manager
            manager.close();
            // Clearing manager is what lets handleConnect run again.
            manager = null;

            // Set flag
            connect.setEnabled(true);
            disconnect.setEnabled(false);
        }
    }

    /**
     * Cleanup handling
     */
    public void destroy() {
        // Handle the close down
        handleDisconnect();

        // Complete with parent
        super.destroy();
    }
}
