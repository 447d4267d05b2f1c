package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** The recorder feedback panel for JDBC. */
final class JDBCFeedbackPanel extends JPanel {
    /** The protocol handler. */
    private JDBCProtocolHandler protocolHandler;

    /** The endpoint panel. */
    private EndpointPanel endpoints;

    /** The pulse handler. */
    private PulseHandler pulseHandler;

    /** Constructs a JDBC feedback panel.
     *  @param protocolHandler The protocol handler. */
    JDBCFeedbackPanel(JDBCProtocolHandler protocolHandler) {
        super(new ExpressionLayout());
        this.protocolHandler = protocolHandler;
        StatisticsTree statistics = new StatisticsTree();
        endpoints = new EndpointPanel(protocolHandler.getRecordingSession().getTestExec());
        // No driver list here, so the pulse handler gets null for it and feeds only the statistics
        // tree.
        pulseHandler = new PulseHandler(protocolHandler, this, null, statistics);
        add(endpoints, "name = 'endpoints'; place: rx = parent.rx");
        add(ClientUtils.makeTitleLabel(ModuleVSE.resources.get("autogen.vse.stateful.protocol.jdbc.JDBCFeedbackPanel.str.0")), "name = 'title'; y = endpoints.by + 1; place: rx = parent.rx");
        add(new JScrollPane(statistics), "name = 'statistics'; y = title.by + 1; place: rx = parent.rx; by = parent.by");
    }

    /** Starts feedback for the given endpoint manager.
     *  @param manager The endpoint manager. */
    void startFeedback(EndpointManager manager) {
        // Endpoint info is set before the panel listens for status, so status updates land on
        // current specs.
        endpoints.setInfo(protocolHandler.getEndpointSpecs());
        manager.addStatusListener(endpoints);
        // Pulses run until cleanup is called; the owner must call it, since this panel does not
        // stop itself on hide.
        pulseHandler.start(manager);
    }

    /** Stops the pulse handler. */
    void cleanup() { pulseHandler.stop(); }
}
