/*
 * Shows a confirmation message as the wizard's last step and, when auto-restart is on, sends the
 * wizard back to its first step two seconds later. getBodyPanel builds the message panel and
 * starts a timer thread whose only job is to call save. save passes the restart to the Swing event
 * thread.
 */
package com.obvelor.lisa.gui.whatnext;

import com.obvelor.lisa.editor.tree.DocoPanel;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Final wizard step that shows a confirmation message and, unless told
 * otherwise, restarts the wizard after a short wait.
 *
 */
public class WhatNextDoneStep extends WhatNextWizPanel {

    private static final int WAIT_A_BIT_MILLIS = 2000;
    private WhatNextOption op;
    private String confirmMsg;
    private boolean autoRestartWiz;

    public WhatNextDoneStep(WhatNextOption op, String confirmMessage) {
        this(op, confirmMessage, true);
    }

    public WhatNextDoneStep(WhatNextOption op, String confirmMessage, boolean autoRestartWiz) {
        super(op.getWizardPanel(), null);
        this.confirmMsg = confirmMessage;
        this.op = op;
        this.autoRestartWiz = autoRestartWiz;
    }

    @Override
    public Component getBodyPanel() {
        DocoPanel c = new DocoPanel(null, confirmMsg);
        if (autoRestartWiz) {
            // A new thread starts on every getBodyPanel call, so building the body twice schedules
            // two restarts. Sleeping here rather than on the event thread keeps the UI responsive
            // while the message stays visible.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(WAIT_A_BIT_MILLIS);
                        save();
                    } catch (Exception e) {
                        //forget it
                    }
                }
            }).start();
        }

        return c;
    }

    @Override
    public boolean save() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                op.getWizardPanel().first(true);
            }
        });
        return false;
    }

}
