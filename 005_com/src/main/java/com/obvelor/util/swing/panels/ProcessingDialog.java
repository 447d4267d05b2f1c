package com.obvelor.util.swing.panels;

import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A modal dialog that is used to indicate some type of a processing task is going on in the
 * background
 * @see ProcessingCallback
*/
public class ProcessingDialog extends JDialog implements ActionListener {

    /**
     * Our Logger
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.util.swing.panels.ProcessingDialog");

    /**
     * Default icon
     */
    private static Icon icon = null;

    /**
     * delay before showing dialog (in milliseconds)
     */
    public static final int FIRST_PAUSE = 250;

    /**
     * loop delay (in milliseconds)
     */
    public static final int LOOP_PAUSE = 100;

    /**
     * Display Fields
     */
    public JLabel tf1 = null, tf2 = null, tf3 = null, tf4 = null;

    /**
     * gets the default icon
     * @return th icon
     * @see #setIcon
     */
    public static Icon getIcon() {
        return icon;
    }

    /**
     * sets the default icon
     * @param i the icon
     * @see #getIcon
     */
    public static void setIcon(Icon i) {
        icon = i;
    }

    /**
     * factory to create a <code>ProcessingDialog</code>
     * @param ownerComponent our owner
     * @param title the dialog title
     * @param msg the message to use
     * @param canCancel if true provide a cancel button
          * @return the ProcessingDialog
*/
    public static ProcessingDialog makeProcessingDialog(Component ownerComponent, String title, String msg, boolean canCancel) {
        // The text fields are empty except the second, which gets the message, and the fourth,
        // which gets the localized please-wait text.
        return makeProcessingDialog(ownerComponent, title, "", msg, "", StrUtil.get("pdlg.pleaseWait.prog"), canCancel);
    }

    /**
     * factory to create a <code>ProcessingDialog</code> with its own wait text
     * @param ownerComponent our owner
     * @param title the dialog title
     * @param msg the message to use
     * @param waitMsg the text shown under the message while the task runs
     * @param canCancel if true provide a cancel button
     * @return the ProcessingDialog
     */
    public static ProcessingDialog makeProcessingDialog(Component ownerComponent, String title, String msg, String waitMsg, boolean canCancel) {
        return makeProcessingDialog(ownerComponent, title, "", msg, "", waitMsg, canCancel);
    }

    /**
     * factory to create a <code>ProcessingDialog</code>
             * @param ownerComponent our owner
        * @param title the dialog title
        * @param t1 top field
        * @param t2 bottom field
        * @param t3 upper second text area field
        * @param t4 lower second text area field
             * @param canCancel if true provide a cancel button
          * @return the ProcessingDialog
*/
    public static ProcessingDialog makeProcessingDialog(Component ownerComponent, String title, String t1, String t2, String t3, String t4, boolean canCancel) {
        // Any failure is logged and turned into a null return, so callers must check for null.
        try {
            ProcessingDialog pdlg = null;
            // The dialog is parented to the owner's window so it stays modal over it; with no
            // window found, the first existing frame is used, otherwise there is no owner.
            Window ancestorOfClass = (Window)SwingUtilities.getAncestorOfClass(Window.class, ownerComponent);
            if (ancestorOfClass == null) {
                Frame[] frames = Frame.getFrames();
                if (frames.length > 0) {
                    pdlg = new ProcessingDialog(frames[0], title, true);
                } else {
                    pdlg = new ProcessingDialog((Frame)null, title, true);
                }
            } else if (ancestorOfClass instanceof Dialog) {
                Dialog dialog = (Dialog)ancestorOfClass;
                pdlg = new ProcessingDialog(dialog, title, true);
            } else if (ancestorOfClass instanceof Frame) {
                Frame frame = (Frame)ancestorOfClass;
                pdlg = new ProcessingDialog(frame, title, true);
            } else {
                // Only Frame and Dialog owners are supported by the constructors; any other window
                // type gets no owner.
                pdlg = new ProcessingDialog((Frame)null, title, true);
            }

            pdlg.init(t1, t2, t3, t4, canCancel);

            return pdlg;
        } catch (Throwable tw) {
            cat.error(StrUtil.get("pdlg.ex"), tw);
            return null;
        }
    }

    private ProcessingDialog(Frame f, String title, boolean modal) {
        super(f, title, modal);
    }

    private ProcessingDialog(Dialog d, String title, boolean modal) {
        super(d, title, modal);
    }

    private void init(String t1, String t2, String t3, String t4, boolean canCancel) {
        // With no title bar, cancelling is possible only through the optional button.
        setUndecorated(true);
        // Window events must be enabled for processWindowEvent to receive them; that method
        // discards them, so closing the window from outside has no effect.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        if (t1 != null) {
            tf1 = new JLabel(t1);
        } else {
            tf1 = new JLabel("");
        }

        if (t2 != null) {
            tf2 = new JLabel(t2);
        } else {
            tf2 = new JLabel("");
        }

        if (t3 != null) {
            tf3 = new JLabel(t3);
        } else {
            tf3 = new JLabel("");
        }

        if (t4 != null) {
            tf4 = new JLabel(t4);
        } else {
            tf4 = new JLabel("");
        }

        JPanel p = new JPanel(new BorderLayout(5, 5));
        setContentPane(p);
        JPanel s = new JPanel(new BorderLayout(0, 0));

        s.add(getStatusPanel(StrUtil.get("pdlg.status")), BorderLayout.CENTER);
        p.add(s, BorderLayout.CENTER);
        if (canCancel) {
            JPanel b = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
            JButton canIt = new JButton(StrUtil.get("pdlg.cancel.b"));
            b.add(canIt);
            p.add(b, BorderLayout.SOUTH);
            canIt.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    cancelProcessing();
                }
            });
        }
        // These client properties are honoured only by look and feels that read them; others
        // ignore them.
        getRootPane().putClientProperty("Window.style", "small");
        getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
        getRootPane().putClientProperty("Window.alpha", new Float(.85));
        setResizable(false);
    }

    private JPanel getStatusPanel(String title) {
        JPanel holder = new JPanel(new BorderLayout());
        holder.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        if (null != icon) {
            holder.add(new JLabel(icon), BorderLayout.WEST);
        }

        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(Color.white);
        // Two three-row grids pair the fields as columns: fields one and three on the left, two
        // and four on the right. The blank labels fill the third row, and the long one sets the
        // minimum width.
        JPanel pb = new JPanel(new GridLayout(3, 1, 0, 0));
        JPanel pc = new JPanel(new GridLayout(3, 1, 0, 0));
        pb.add(tf1);
        pc.add(tf2);
        pb.add(tf3);
        pc.add(tf4);
        pb.add(new JLabel("     "));
        pc.add(new JLabel("                                                                                    "));
        p.add(pb, BorderLayout.WEST);
        p.add(pc, BorderLayout.CENTER);
        holder.add(p, BorderLayout.CENTER);

        return holder;
    }

    /**
     * Runs a callback on a worker thread while this modal dialog is shown.  When the
     * callback is done the dialog is disposed, so the dialog box is visible during the callback.
     *
     * @param callback the task to run
     * @param o an arg to pass to the callback
     * @throws Throwable the failure of the callback, or a
     *         <code>ProcessingDialogCancelledException</code> if cancelled
     */
    public void doTask(final ProcessingCallback callback, final Object o) throws Throwable {
        // The error left over from a previous run is cleared so it is not rethrown.
        synchronized (doneLock) {
            tw = null;
            callbackDone = false;
        }
        workerThread = new Thread(new Runnable() {

            public void run() {
                int totalSleep = 0;

                //wait for our dialog to be showing before we execute our call back
                while (!isVisible()) {
                    try {
                        cat.debug("waiting on the processing dialog to show...");
                        Thread.sleep(ProcessingDialog.LOOP_PAUSE);
                    } catch (InterruptedException ignore) {
                    }

                    //increase sleep time...and if we go over the limit,
                    //then try to execute the callback anyway
                    totalSleep += ProcessingDialog.LOOP_PAUSE;
                    if (totalSleep > ProcessingDialog.FIRST_PAUSE * 4) {
                        break;
                    }
                }

                try {
                    callback.doCallback(o);
                } catch (Throwable x) {
                    // Stored for doTask to rethrow on the calling thread once the modal show
                    // returns.
                    synchronized (doneLock) {
                        if (!callbackDone) {
                            tw = x;
                        }
                    }
                } finally { //always dispose of the modal dialog when we are done...
                    // If a cancel already marked the run done, the stored cancellation is kept and
                    // the dialog has already been disposed.
                    if (getDone()) {
                        cat.debug("Already done");
                        return;
                    }

                    setDone();

                    try {
                        // Disposal runs on the event thread; if that fails, for example through
                        // interruption by cancel, it falls back to disposing directly.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dispose();
                            }
                        });
                    } catch (Exception x) {
                        dispose();
                    }
                }
            }
        }, "ProcDlgThreadCallbk@" + Integer.toHexString(callback.hashCode()));
        workerThread.start();

        // The done flag is checked before showing, but a task finishing between this check and the
        // show can still dispose the dialog first.
        if (!getDone()) {
            // This blocks while the modal dialog is showing, which is why the work runs on the
            // separate thread.
            SwingMisc.showDialogBox(this, true);
        }

        // Rethrows either the callback's failure or the cancellation exception.
        throwException();
    }

    private void cancelProcessing() {
        // Holding the lock makes the error, the done flag and disposal change together relative to
        // the worker's check of the done flag.
        synchronized (doneLock) {
            cat.debug("Attempting to cancel");
            tw = new ProcessingDialogCancelledException();
            setDone();
            dispose();
            if (workerThread != null) {
                // Interrupting only stops the callback if the callback responds to interruption;
                // otherwise it runs on, and its result is dropped.
                workerThread.interrupt();
            }
        }
    }

    private final Object doneLock = new Object();
    private boolean callbackDone = false;

    private void setDone() {
        synchronized (doneLock) {
            callbackDone = true;
        }
    }

    private boolean getDone() {
        synchronized (doneLock) {
            return callbackDone;
        }
    }

    private Throwable tw;

    private void throwException() throws Throwable {
        if (tw != null) {
            throw tw;
        }
    }

    private Thread workerThread;

    /**
     * disposes of the dialog
     */
    public void done() {
        dispose();
    }

    /**
     * Waits for a brief period for the dialog to show
     * Exits immediately if the dialog is showing
     */
    public void waitTillDialogShowing() {

        int count = 0;
        // This waits at most five 200 ms sleeps, about one second, and returns even if the dialog
        // never shows.
        while (!this.isVisible()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            cat.debug("checking for dialog visible/showing state...");
            count++;
            if (count > 4) {
                break;
            }
        }
    }

    /**
     * @see ActionListener#actionPerformed
     *
     */
    public void actionPerformed(ActionEvent e) {
    }

    /**
     * drops any window events
     */
    @Override
    protected void processWindowEvent(WindowEvent e) {
    }

    /**
     * sets field one
     * @param m the mesg
     */
    public void setProcField1(String m) {
        tf1.setText(m);
    }

    /**
     * sets field two
     * @param m the mesg
     */
    public void setProcField2(String m) {
        tf2.setText(m);
    }

    /**
     * sets field three
     * @param m the mesg
     */
    public void setProcField3(String m) {
        tf3.setText(m);
    }

    /**
     * sets field four
     * @param m the mesg
     */
    public void setProcField4(String m) {
        tf4.setText(m);
    }

}
