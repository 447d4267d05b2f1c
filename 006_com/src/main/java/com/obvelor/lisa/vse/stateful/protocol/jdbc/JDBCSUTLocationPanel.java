/*
 * Lets the user edit the JDBC endpoint specs for a recording, and connects to the endpoints once
 * the step is saved. activate() drops the protocol handler's current endpoints and loads its
 * endpoint specs into an EndpointPanel. save() validates the panel and writes the specs back to
 * the same handler. It then connects an endpoint manager, using the test exec from the handler's
 * recording session.
 */
package com.obvelor.lisa.vse.stateful.protocol.jdbc;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.swing.TextMessage;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.BorderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class JDBCSUTLocationPanel extends WizardStep
{
    private static final Log log = LogFactory.getLog(JDBCSUTLocationPanel.class.getName());

    private static final TextMessage header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.jdbc.sutloc.header"), true);

    private RecordingWizard     wizard;
    private JDBCProtocolHandler protocolHandler;
    private EndpointPanel       endpoints;

    JDBCSUTLocationPanel(RecordingWizard wizard, JDBCProtocolHandler protocolHandler)
    {
        this.wizard = wizard;
        this.protocolHandler = protocolHandler;
        setup();
    }

    private void setup()
    {
        this.setLayout(new GridLayout(1,1));
        // The panel starts with no data; activate() fills it through setInfo each time the step is
        // shown.
        this.endpoints = new EndpointPanel(null);
        this.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 8));
        add(endpoints);
    }

    public Component getHeaderComponent()
    {
        return header.getComponent();
    }

    public void activate()
    {
        protocolHandler.abandonEndpoints();
        endpoints.setInfo(protocolHandler.getEndpointSpecs());
    }

    public boolean save()
    {
        // A null message means the panel is valid. Any other value is shown as an error, and
        // save() returns false without storing specs or connecting.
        String message = endpoints.isEditorValid();
        if (message != null) {
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
            return false;
        }
        // The edited specs are placed on the handler before the endpoint manager is created and
        // connected from it.
        protocolHandler.setEndpointSpecs(endpoints.getInfo());

        // Connect immediately to the endpoint
        protocolHandler.createEndpointManager().connect(protocolHandler.getRecordingSession().getTestExec());
        return true;
    }
}
