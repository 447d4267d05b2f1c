package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.testing.StagedSuite;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Shows how far a suite run is: the tests completed of all, and those passed, failed and aborted.
 */
public class SuiteMonitorGuages extends JPanel {

    private static final long serialVersionUID = 1L;

    private final StagedSuite ss;
    private final JProgressBar progress = new JProgressBar();
    private final JLabel passed = new JLabel();
    private final JLabel failed = new JLabel();
    private final JLabel aborted = new JLabel();
    private final Timer timer;

    public SuiteMonitorGuages(StagedSuite ss) {
        super(new GridLayout(0, 1, 4, 4));
        this.ss = ss;
        progress.setStringPainted(true);
        add(progress);
        add(passed);
        add(failed);
        add(aborted);
        timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        refresh();
    }

    private void refresh() {
        int total = ss.getTestCount();
        int done = ss.getCompletedTests();
        int nFailed = ss.getFailedTests().size();
        int nAborted = ss.getAbortedTests().size();
        progress.setMaximum(Math.max(total, 1));
        progress.setValue(done);
        progress.setString(done + " / " + total);
        passed.setText("Passed: " + Math.max(done - nFailed - nAborted, 0));
        failed.setText("Failed: " + nFailed);
        aborted.setText("Aborted: " + nAborted);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }
}
