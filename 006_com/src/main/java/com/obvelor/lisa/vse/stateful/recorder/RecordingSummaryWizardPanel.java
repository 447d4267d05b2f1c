/*
 * Collects timestamped message lines while a recording runs and shows them all, joined, in a
 * scrollable text pane when this wizard step is activated. Both wizard constructors build the
 * header from a localized pattern, the protocol name and a side label. For a data protocol the
 * label is request or response, chosen by wizard.isRequestSide; for a transport protocol it is a
 * transport label. They then call initialize, which lays out the pane and starts a fresh message
 * list. Callers append entries through add, and activate later renders them.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Summary step of the recording wizard listing timestamped messages.
 */
public class RecordingSummaryWizardPanel extends WizardStep {

    private static final Log log = LogFactory.getLog(RecordingSummaryWizardPanel.class);

    /**
     * Date pattern read once per class load from the module resources; each add builds its own
     * SimpleDateFormat from it.
     */
    private static final String sdfFormat = ResourceLoader.undoPseudoL10N(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSummaryWizardPanel.str.0",new String[0]) );//$NON-NLS-1$
    private JTextPane text;
    /**
     * Each entry already ends in a newline, so activate concatenates entries with no separator.
     */
    private List<String> messages;
    private String header;
    private RecordingWizard wizard;

    /**
     * Sets only the message list; text, header and wizard stay null until initialize runs, and
     * activate needs text and wizard.
     */
    public RecordingSummaryWizardPanel() {
        this.messages = new ArrayList<String>();
    }

    public RecordingSummaryWizardPanel(RecordingWizard wizard, DataProtocol handler, String protocolName) {
        super();
        // isRequestSide throws a RuntimeException when there is no transport protocol or the
        // handler is on neither side; here it is logged and rethrown wrapped.
        try {
            this.header = MessageFormat.format(
                            ModuleLegacy.resources.get("vse.recording.summary.header"), protocolName, //$NON-NLS-1$
                            wizard.isRequestSide(handler) ? ModuleLegacy.resources
                            .get("vse.recording.summary.header.request") : ModuleLegacy.resources.get("vse.recording.summary.header.response")); //$NON-NLS-1$ //$NON-NLS-2$
            initialize(wizard);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public RecordingSummaryWizardPanel(RecordingWizard wizard, TransportProtocol transportProtocol, String protocolName) {
        super();
        this.header = MessageFormat.format(ModuleLegacy.resources.get("vse.recording.summary.header"), protocolName, //$NON-NLS-1$
                ModuleLegacy.resources.get("vse.recording.summary.header.transport")); //$NON-NLS-1$
        initialize(wizard);
    }

    /**
     * Replaces the message list, so entries added before this call are discarded.
     */
    protected void initialize(RecordingWizard wiz) {
        this.wizard = wiz;
        this.messages = new ArrayList<String>();
        setLayout(new ExpressionLayout());
        text = new JTextPane();
        // The constraint names the scroll pane 'text' and ties its rx and by values to those of
        // the parent.
        add(new JScrollPane(text), "name = 'text'; place: rx = parent.rx; by = parent.by"); //$NON-NLS-1$
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
    }

    public void activate() {
        // skipMe is requested for an empty list, but the method still goes on and fills the pane,
        // with an empty string in that case.
        if (messages.size() == 0)
            wizard.skipMe();

        StringBuilder sb = new StringBuilder();
        for (String message : messages)
            sb.append(message);
        text.setText(sb.toString());
    }

    public boolean save() {
        return true;
    }

    public Component getHeaderComponent() {
        // A new header component is built on every call.
        return new TextMessage(header, true).getComponent();
    }

    public void add(String message) {
        StringBuilder sb = new StringBuilder();
        // A fresh formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared.
        SimpleDateFormat sdf = new SimpleDateFormat(sdfFormat);
        // An entry is the formatted current time, then a resource separator, then the message,
        // then a newline; for example, adding "connected" stores the timestamp, separator,
        // "connected" and "\n" as one string.
        sb.append(sdf.format(new Date())).append(ModuleVSE.resources.get("autogen.vse.stateful.recorder.RecordingSummaryWizardPanel.str.1",new String[0])).append(message).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        messages.add(sb.toString());
    }

    public List<String> getMessages() {
        // Returns the live list, so changes by the caller show up in the next activate.
        return messages;
    }

    public void setMessages(List<String> messages) {
        // Stores the given list by reference, and add then appends to it.
        this.messages = messages;
    }
}
