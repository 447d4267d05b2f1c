/*
 * Runs the recording step of the wizard: it either starts live capture through the transport
 * protocol or, when the session names an import file, loads transactions on a background thread,
 * and it shows the protocol feedback components with conversation and transaction counters. The
 * constructor builds the layout once, and activate decides on each showing whether to record,
 * import or skip. Capture is torn down by stopRecording, which save, hiding the panel, wizard
 * action events and the error handler all call; the recording flag makes repeated calls tear down
 * only once. Each activation hands the counters to the wizard's line judge, which updates them.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.net.ssl.SSLException;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Recording steps panel. This panel shows all feedback components contributed from both the
 * transport and data protocols as appropriate. It also starts up the capture process.
 */
final class RecordingPanel extends WizardStep implements ActionListener {

    /**
     * Shared by all instances; header1 is shown when recording live and header2 when importing,
     * chosen by the same empty-import-file test used elsewhere.
     */
    private static final TextMessage header1 = new TextMessage(ModuleLegacy.resources.get("vse.recorder.recording.header.1"), true);
    private static final TextMessage header2 = new TextMessage(ModuleLegacy.resources.get("vse.recorder.recording.header.2"), true);


    private RecordingWizard wizard;

    /**
     * Created only when recording live, so it stays null in import mode and every use checks for
     * null.
     */
    private RecordingFeedbackPanel recordingFeedbackPanel;

    /**
     * Stays null when the transport treats all traffic as stateless, because then only the
     * transaction row is laid out.
     */
    private Counter conversationCount;
    private Counter transactionCount;

    private JButton clear;

    /**
     * Set by startRecording and checked and cleared under the monitor in stopRecording, so a stop
     * from the error handler and one from the Swing side do not both run the teardown.
     */
    private volatile boolean recording;

    RecordingPanel(RecordingWizard wizard) {
        this.wizard = wizard;

        recording = false;

        setup();
    }

    private void setup() {
        TransportProtocol transportProtocol = wizard.getTransportProtocol();

        // An empty import file name means live recording; otherwise the step imports and no
        // transport feedback component is requested.
        boolean doRecord = StrUtil.isEmpty(wizard.getRecordingSession().getImportFileName());
        Component feedback = doRecord ? transportProtocol.getRecordingFeedbackComponent() : null;
        boolean stateless = transportProtocol.isTreatAllAsStateless();
        // These fragments are ExpressionLayout constraint text; the defaults suit the stateless
        // case, where the transaction row sits at the bottom and the clear button follows the txn
        // counter; the stateful branch below overwrites them.
        String left = "";
        String middle = "txn";
        String last = "; y = parent.by - max(clear.h, h)";
        String wl = "";
        String w = "";
        setLayout(new ExpressionLayout());

        // The feedback area is the record panel alone when the transport gives none, a vertical
        // stack when the transport component is a StackedFeedbackComponent, and tabs otherwise.
        if (doRecord) {
            // if we are recording, then we also show the record specific feedback component
            recordingFeedbackPanel = new RecordingFeedbackPanel(transportProtocol);
            // and incorporate it into the compound
            if (feedback == null) feedback = recordingFeedbackPanel;
            else if (feedback instanceof RecordingWizard.StackedFeedbackComponent) {
                // it already dealt with its own layout stuff
                JPanel compound = new JPanel(new ExpressionLayout());
                compound.add(feedback, "name = 'top'; place: rx = parent.rx");
                compound.add(recordingFeedbackPanel, "name = 'center'; y = top.by + 2; place: rx = parent.rx; by = parent.by");
                feedback = compound;
            } else {
                // no idea how to combine these, will tab them
                JTabbedPane tabbedPane = new JTabbedPane();
                tabbedPane.add(ModuleLegacy.resources.get("vse.recorder.recording.summary"), feedback);
                tabbedPane.add(ModuleLegacy.resources.get("vse.recorder.recording.transactions"), recordingFeedbackPanel);
                feedback = tabbedPane;
            }
        }

        if (feedback != null) {
            // The feedback area ends 2 pixels above the first counter row, which is the cnvl label
            // when stateful and txnl when stateless.
            add(feedback, "name = 'feedback'; place: rx = parent.rx; by = " + (stateless ? "txn" : "cnv") + "l.y - 2");
            // Makes the first label row start 2 pixels below the feedback area.
            left = "; size: y = feedback.by + 2";
        }

        if (!stateless) {
            // The label width is the larger of its own and txnl's so both labels line up; x
            // centres the group label, counter, clear button and two 4-pixel gaps (hence the 8),
            // and y leaves room for the transaction row beneath.
            add(new JLabel(ModuleLegacy.resources.get("vse.recorder.recording.session.count"), SwingConstants.RIGHT), "name = 'cnvl'; w = max(w, txnl.w)" + left + "; place: x = (parent.w - w - max(cnv.w, txn.w) - clear.w - 8) / 2; y = parent.by - max(clear.h, txn.h + h + 2)");
            add(conversationCount = new Counter(), "name = 'cnv'; x = cnvl.rx + 4; y = cnvl.y; w = max(w, txn.w)");

            // In stateful mode the transaction row goes 2 pixels under the conversation row,
            // copies its widths, and the clear button moves beside the conversation counter.
            left = "; y = cnvl.by + 2";
            middle = "cnv";
            wl = "; w = cnvl.w";
            w = "; w = cnv.w";
            last = "";
        }


        add(new JLabel(ModuleLegacy.resources.get("vse.recorder.recording.transaction.count"), SwingConstants.RIGHT), "name = 'txnl'" + wl + left + "; place: x = (parent.w - w - " + (stateless ? "txn.w" : "max(cnv.w, txn.w)") + " - clear.w - 8) / 2" + last);
        add(transactionCount = new Counter(), "name = 'txn'; x = txnl.rx + 4; y = txnl.y" + w);

        add(clear = ButtonManager.makePlainTextButton(ModuleLegacy.resources.get("vse.recorder.recording.clear")), "name = 'clear'; x = " + middle + ".rx + 4; y = " + middle + ".y");

        setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));

        // set counter values to create some dummy text required to set layout sizes for components
        if (conversationCount != null) {
            // Sizing with the widest expected text fixes the preferred width so the layout does
            // not shift as counts grow; the text is then reset to "0", which activate also reads.
            conversationCount.setText("9,999,999,999");
            conversationCount.setPreferredSize(conversationCount.getPreferredSize());
            conversationCount.setText("0");
        }
        transactionCount.setText("9,999,999,999");
        transactionCount.setPreferredSize(transactionCount.getPreferredSize());
        transactionCount.setText("0");

        // put some listening in place
        wizard.addActionListenerToFront(this);
        clear.addActionListener(this);
    }

    public Component getHeaderComponent() {
        boolean doRecord = StrUtil.isEmpty(wizard.getRecordingSession().getImportFileName());
        return (doRecord ? header1 : header2).getComponent();
    }

    @Override
    public void activate() {
        // When the step is configured to be skipped or the user is moving backwards, content
        // detection is still finalized before skipping.
        if (wizard.shouldSkip("RecordingStep") || wizard.isPrev()) {
            wizard.finalizeContentDetection();
            wizard.skipMe();
        } else {
            String importFile = wizard.getRecordingSession().getImportFileName();
            boolean doRecord = StrUtil.isEmpty(importFile);
            // reset in case they were here before
            wizard.resetAllMarkerDisplays(null, false);
            // set up line judge
            wizard.getLineJudge().setCounters(conversationCount, transactionCount);
            if (doRecord) {
                // do actual recording
                if (!startRecording()) {
                    // A failed start returns to the previous step; the error has already been
                    // shown by startRecording.
                    wizard.prev(true);
                }
            } else if ("0".equals(transactionCount.getText())) {
                wizard.getNext().setEnabled(false);
                new Thread(new Importer()).start();
            } else {
                wizard.skipMe();
            }
        }
    }

    @Override
    public void setVisible(boolean vis) {
        // Hiding the step, for example by navigating away, always stops capture first.
        if (!vis) stopRecording();
        super.setVisible(vis);
    }

    private boolean startRecording() {
        // Returns true without doing anything if capture is already running.
        if (!recording) {
            try {
                // The flag is set before anything starts so that, if a later call throws,
                // stopRecording in the catch sees it set and undoes the listener and error
                // handler.
                recording = true;
                if (recordingFeedbackPanel != null) recordingFeedbackPanel.startListening();
                wizard.getTransportProtocol().setErrorHandler(new ErrorHandler());
                wizard.getTransportProtocol().startRecording(wizard.getRecordingSession().getTestExec());
            } catch (Throwable th) {
                try {
                    stopRecording();
                } catch (Exception ex) {/*do nothing*/}
                LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, ModuleLegacy.resources.get("vse.recorder.recording.start.error"), th);
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first caller after a start gets past the synchronized check; the transport is
     * stopped before its error handler is removed and the feedback panel stops listening.
     */
    void stopRecording() {
        synchronized (this) {
            if (!recording) return;
            recording = false;
        }
        wizard.getTransportProtocol().stopRecording();
        wizard.getTransportProtocol().setErrorHandler(null);
        if (recordingFeedbackPanel != null) recordingFeedbackPanel.stopListening();
    }

    @Override
    public boolean save() {
        stopRecording();
        // With no transactions the step refuses to advance: in live mode it restarts capture and
        // stays, while in import mode, or if the restart fails, it goes back a step.
        if (wizard.getTransportProtocol().getLineJudge().getTransactionCount() == 0) {
            boolean doRecord = StrUtil.isEmpty(wizard.getRecordingSession().getImportFileName());
            LisaGuiPanel.infoMsg(this, VSERecorderAction.TITLE, ModuleLegacy.resources.get("vse.recorder.recording.no.txns"));
            if (doRecord && startRecording()) {
                // recording started, nothing more to do
            } else {
                wizard.prev(true);
            }
            return false;
        }
        wizard.finalizeContentDetection();
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        if (source == wizard) {
            // done or cancel, we need to stop recording
            stopRecording();
        } else if (source == clear) {
            // Clears both the transport's recorded transactions and the feedback panel's display.
            wizard.getTransportProtocol().clearRecordedTransactions();
            if (recordingFeedbackPanel != null) recordingFeedbackPanel.clear();
        }
    }

    /**
     * SSLExceptions are ignored and capture goes on; any other error stores the message, stops
     * recording, then shows the error on the Swing thread and cancels the wizard.
     */
    private final class ErrorHandler implements TransportProtocol.ErrorHandler, Runnable {
        private String message;
        private Throwable th;

        public void handleException(String message, Throwable th) {
            if (th instanceof SSLException) return;
            this.message = message;
            this.th = th;
            // stop recording
            stopRecording();
            // now pop-up the error message
            SwingUtilities.invokeLater(this);
        }

        public void run() {
            LisaGuiPanel.errorMsg(RecordingPanel.this, VSERecorderAction.TITLE, message, th);
            wizard.cancel(true);
        }
    }

    /**
     * The same instance runs twice: first on a background thread it imports, then it reposts
     * itself to the event thread, where th decides between advancing and reporting the failure and
     * going back.
     */
    private final class Importer implements Runnable {
        private Throwable th;

        Importer() {}

        public void run() {
            if (SwingUtilities.isEventDispatchThread()) {
                if (th == null) {
                    wizard.finalizeContentDetection();
                    wizard.next(true);
                } else {
                    String message = ModuleLegacy.resources.get("vse.recorder.recording.bad.import", wizard.getRecordingSession().getImportFileName());
                    LisaGuiPanel.errorMsg(RecordingPanel.this, VSERecorderAction.TITLE, message, th);
                    wizard.prev(true);
                }
            } else {
                try {
                    wizard.getRecordingSession().importTransactions();
                    th = null;
                } catch (Throwable igThis) {
                    th = igThis;
                }
                SwingUtilities.invokeLater(this);
            }
        }
    }
}
