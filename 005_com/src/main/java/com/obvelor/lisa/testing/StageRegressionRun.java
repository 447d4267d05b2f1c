package com.obvelor.lisa.testing;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.testing.suitemon.SuiteMonitorGuages;
import com.obvelor.util.GenericEventSink;

import java.awt.BorderLayout;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The workstation tab that runs a suite and shows its progress and the outcome of each test.
 */
public class StageRegressionRun extends LisaGuiPanel {

    private static final long serialVersionUID = 1L;

    private final StagedSuite ss;
    private final JTextArea log = new JTextArea(20, 80);
    private boolean runnable;
    private Thread runner;

    /** Asks what suite to run; null when the user cancels. */
    public static SetupPanel doStagedRegressionSetup() {
        SetupPanel sp = new SetupPanel();
        if (!LisaGuiPanel.makeSimpleDialog(LisaFrame.getInstance(), "Run a suite", null, sp, null, true)
            || sp.getSuiteFile().length() == 0) {
            return null;
        }
        return sp;
    }

    public StageRegressionRun(SetupPanel sp) throws Exception {
        ss = new StagedSuite();
        ss.setRunLocally(!sp.isUseRegistry());
        ss.setConfigFile(sp.getConfigFile());
        ss.addRegressions(sp.getSuiteFile());
        start();
    }

    public StageRegressionRun(ModelArchive mar, boolean useRegistry) throws Exception {
        ss = new StagedSuite();
        ss.setRunLocally(!useRegistry);
        ss.setModelArchive(mar);
        start();
    }

    private void start() {
        setLayout(new BorderLayout());
        log.setEditable(false);
        add(new SuiteMonitorGuages(ss), BorderLayout.WEST);
        add(new JScrollPane(log), BorderLayout.CENTER);
        final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        ss.getEventSink().addListener(new GenericEventSink.Listener() {
            public void eventReceipt(Object event) {
                if (!(event instanceof StagedSuite.SuiteEvent)) {
                    return;
                }
                StagedSuite.SuiteEvent se = (StagedSuite.SuiteEvent) event;
                Object src = se.getSource();
                final String line = time.format(se.getTimestamp()) + "  "
                    + TestEvent.getNameFromID(se.getEvent())
                    + (src instanceof RegressionRunner ? "  " + ((RegressionRunner) src).getName() : "") + "\n";
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        log.append(line);
                    }
                });
            }
        });
        runnable = ss.getTestCount() > 0;
        if (runnable) {
            runner = new Thread(new Runnable() {
                public void run() {
                    ss.runNative();
                }
            }, "Suite " + ss.getPath());
            runner.setDaemon(true);
            runner.start();
        }
    }

    public boolean isRunnable() {
        return runnable;
    }

    @Override
    public void destroy() {
        if (runner != null && runner.isAlive()) {
            try {
                ss.stopRunningNative();
            } catch (RemoteException e) {
                cat.warn("Could not stop the suite " + ss.getPath(), e);
            }
        }
        super.destroy();
    }

    @Override
    public String getAppName() {
        return "Suite run";
    }

    @Override
    protected boolean hasChanged() {
        return false;
    }

    @Override
    public boolean closePanel(boolean force) {
        destroy();
        return true;
    }

    @Override
    public String getContextHelpPage() {
        return null;
    }
}
