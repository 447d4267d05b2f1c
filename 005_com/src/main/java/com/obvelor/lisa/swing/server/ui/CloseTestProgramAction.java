/*
 * Swing action that ends the test program's process on a background SwingWorker, so the GUI stays
 * responsive while the process is destroyed. The action is enabled only if a test program is
 * running when it is constructed, and it disables itself on each click. It is enabled again only
 * when destroying the process throws RemoteException, at which point an error dialog is shown.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.swing.server.SwingTestProgramManager;
import com.obvelor.lisa.swing.server.utils.SwingWorker;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;

public class CloseTestProgramAction extends AbstractAction {

    private Window owner;
    private String errorDialogTitle;

    /**
     * The enabled state is read once here; it does not follow later starts or exits of the test
     * program.
     */
    public CloseTestProgramAction(String name, Window owner, String errorDialogTitle) {
        super(name);
        this.owner = owner;
        this.errorDialogTitle = errorDialogTitle;

        SwingTestProgramManager swingTestProgramManager = SwingTestProgramManager.getInstance();
        setEnabled(swingTestProgramManager.isTestProgramRunning());
    }

    public CloseTestProgramAction(Window owner) {
        this("Close", owner, "Close Test Program");
    }

    public void actionPerformed(ActionEvent event) {
        // Disabling first stops repeated clicks from starting a second worker while one is still
        // running.
        setEnabled(false);

        SwingWorker swingWorker = new CloseTestProgramActionSwingWorker(this);
        swingWorker.start();
    }

    /**
     * Worker that checks whether the test program process is running and destroys it. Every use of
     * the action is null-guarded, so the worker also works without an action.
     */
    public static class CloseTestProgramActionSwingWorker extends SwingWorker {

        private CloseTestProgramAction action;

        /**
         * With no action, nothing is enabled or disabled, and any error dialog gets a null owner
         * and a null title.
         */
        public CloseTestProgramActionSwingWorker() {
            this(null);
        }

        public CloseTestProgramActionSwingWorker(CloseTestProgramAction action) {
            this.action = action;
        }

        public Object construct() {
            SwingTestProgramManager swingTestProgramManager = SwingTestProgramManager.getInstance();
            // If no process is running, there is nothing to close, so the action stays disabled
            // and the worker returns at once.
            if (!swingTestProgramManager.isTestProgramProcessRunning()) {
                if (action != null) {
                    action.setEnabled(false);
                }
                return null;
            }

            // On success, the action stays disabled because the program is gone.
            try {
                swingTestProgramManager.destroyTestProgramProcess();
            } catch (RemoteException re) {
                // The error dialog and the re-enable are handed to the AWT event queue thread,
                // because Swing components must be used on that thread.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        LisaGuiPanel.errorMsg(action != null ? action.owner : null,
                                action != null ? action.errorDialogTitle : null,
                                "Couldn't close test program.", re);
                        if (action != null) {
                            action.setEnabled(true);
                        }
                    }
                });
            }

            return null;
        }
    }
}
