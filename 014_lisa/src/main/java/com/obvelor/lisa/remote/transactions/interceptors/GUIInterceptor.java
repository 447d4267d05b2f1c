/*
 * Turns Swing user interaction into GUI transaction frames. loadRules hooks invokeAndWait,
 * actionPerformed, mouseClicked, JComponent.processMouseEvent, Timer.fireActionPerformed and
 * JFrame.frameInit. block decides which calls to sink: it installs the capture dialog when a
 * JFrame is initialised, and keeps per-thread state for the current mouse event and for whether a
 * Timer is firing. preProcess fills the frames that reach it with a category, a session id, an
 * event summary, the component path and a snapshot. While the capture dialog is recording, it also
 * sends a UIFrame through JMSAgentClient. Every frame shares one lazily created session id.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.capture.UIFrame;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.extensions.SwingCaptureDialog;
import com.obvelor.lisa.remote.utils.GUIUtils;
import com.obvelor.lisa.remote.utils.ThreadUtils;
import com.obvelor.lisa.remote.utils.UUID;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.MenuComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * AWT GUI Interceptor, locks on certain class entrance points
 * for transactions only
 */
public class GUIInterceptor extends AbstractInterceptor {

    private static final String JFRAME = "javax.swing.JFrame";
    private static final String SWING_UTILS = "javax.swing.SwingUtilities";
    private static final String FRAME_INIT = "frameInit";
    private static final String ACTION_PERFORMED = "actionPerformed";

    // we can capture mouse coord in tooltip
    private static final String PROCESS_MOUSE_EVENT = "processMouseEvent";

    /**
     * One session id for the whole class, created on the first call to getSessionId.
     */
    private static String s_sessionId;

    /**
     * TRUE while Timer.fireActionPerformed runs on this thread. While it is set, block sinks every
     * other intercepted call, so timer-delivered actions are not captured twice.
     */
    private static final ThreadLocal s_inTimer = new ThreadLocal();
    /**
     * The MouseEvent that JComponent.processMouseEvent is handling on this thread, or null once
     * the method returns. preProcess reads it for click coordinates and the event type.
     */
    private static final ThreadLocal s_currentMouseEvent = new ThreadLocal();

    public static String getSessionId() {
        // Keeps the first UUID generated and returns it on every later call, so all frames and
        // UIFrames carry the same id.
        return s_sessionId = s_sessionId != null ? s_sessionId : UUID.newUUID();
    }

    protected void loadRules() {
        Rules.addIntercept(SWING_UTILS, "invokeAndWait", "(Ljava/lang/Runnable;)V", false);
        Rules.addIntercept("java.awt.event.ActionListener", ACTION_PERFORMED, "(Ljava/awt/event/ActionEvent;)V", false);
        Rules.addIntercept("java.awt.event.MouseListener", "mouseClicked", "(Ljava/awt/event/MouseEvent;)V", false);
        Rules.addIntercept("javax.swing.JComponent", PROCESS_MOUSE_EVENT, "(Ljava/awt/event/MouseEvent;)V", false);
        Rules.addIntercept("javax.swing.Timer", "fireActionPerformed", "(Ljava/awt/event/ActionEvent;)V", false);

        Rules.addIntercept(JFRAME, FRAME_INIT, "()V", false);
    }
    
    /**
     * JFrame.frameInit is the only call this interceptor reports as always dispatched.
     */
    public boolean alwaysDispatch(Object src, String spec, String clazz, String method) {
    	return JFRAME.equals(spec) && FRAME_INIT.equals(method);
    }

    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method,
                         String signature, Object[] args, Object ret) {
    	
    	
    	// Each JFrame init installs the dialog, and returning true keeps the init itself from
    	// being captured.
    	if (JFRAME.equals(spec) && FRAME_INIT.equals(method)) {
    	    // on JFrame Create - install our capture dialog
    	    SwingCaptureDialog.install();
            return true;
        }

        // invokeAndWait is static, so src is null here. The call is sunk when no transaction frame
        // is current or when the Runnable's class name starts with "java". Otherwise it falls
        // through to the later checks.
        if (src == null && SWING_UTILS.equals(clazz)) {
            // only capture in context of TX
            if (TransactionDispatcher.getCurrentFrame() == null) return true;

            // skip runnables from JDK classes
            Runnable run = (Runnable) args[0];
            if (run.getClass().getName().startsWith("java")) {
                return true;
            }
        }

        if (src instanceof EventListener) {
            // skip listeners from JDK classes
            if (src.getClass().getName().startsWith("java")) {
                return true;
            }
        }

        if (src instanceof ActionListener && ACTION_PERFORMED.equals(method)) {
            ActionEvent evt = (ActionEvent) args[0];
            // An action from a JComponent is sunk only when its root window is the capture dialog.
            // Otherwise false is returned and the action is captured.
            if (evt.getSource() instanceof JComponent) {
                JComponent c = (JComponent) evt.getSource();
                // sink events from our own capture dialog
                return SwingUtilities.getRoot(c) instanceof SwingCaptureDialog;
            } else {
                GUIUtils.getOuterComponent(src);
                // non-component sources are always sunk
                return true;
            }
        }

        if (JComponent.class.getName().equals(spec) && PROCESS_MOUSE_EVENT.equals(method)) {
            MouseEvent mevt = (MouseEvent) args[0];
            // The event is stored on entry and cleared on exit, so preProcess sees it only during
            // processMouseEvent.
            s_currentMouseEvent.set(wayIn ? mevt : null);

            // always sink this...otherwise we are captureing
            // certain mouse events twice
            return true;
        }

        // timer intercept...needed to capture timer-wrapped action events
        if ("javax.swing.Timer".equals(spec)) {
            s_inTimer.set(wayIn ? Boolean.TRUE : Boolean.FALSE);
            // always sink this...otherwise we are captureing
            // certain action events twice
            return true;
        }
        // while inside a javax.swing.Timer, sink the event
        return s_inTimer.get() == Boolean.TRUE;
    }

    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz,
                              String method, String signature, Object[] args, Object ret) {
        // invokeAndWait frames get the GUI category and the shared session id.
        if (SWING_UTILS.equals(clazz)) {
            frame.setCategory(TransactionFrame.CATEGORY_GUI);
            frame.setSessionId(GUIInterceptor.getSessionId());
        }

        if (JComponent.class.getName().equals(spec)) {
            frame.setCategory(TransactionFrame.CATEGORY_GUI);
        }

        if (src instanceof EventListener) {
            frame.setSessionId(GUIInterceptor.getSessionId());

            // Listener calls without an EventObject argument get only the session id.
            if (args.length > 0 && args[0] instanceof EventObject) {
                EventObject e = (EventObject) args[0];
                Object target = e.getSource();

                // if the target is not a J-component, fall back to the outer component
                if (!(target instanceof JComponent)) {
                    target = GUIUtils.getOuterComponent(src);
                }

                // If neither the event source nor the outer component is a JComponent, no GUI
                // details are recorded.
                if (target instanceof JComponent) {
                    frame.setCategory(TransactionFrame.CATEGORY_GUI);

                    // we can record mouse coord of what guys are clicking in the info window
                    MouseEvent mevt = (MouseEvent) s_currentMouseEvent.get();
                    // -1 for x and y means no mouse event is in progress; these values are passed
                    // to the snapshot.
                    int x = -1;
                    int y = -1;
                    if (mevt != null) {
                        x = mevt.getX();
                        y = mevt.getY();
                    }

                    if (e instanceof AWTEvent) {
                        AWTEvent aevt = (AWTEvent) e;
                        // Splits paramString on commas. An ActionEvent such as
                        // "ACTION_PERFORMED,cmd=Save,when=…" gives type ACTION_PERFORMED and cmd
                        // Save. A second token without "cmd=" makes cmd the literal "null".
                        String[] psTokens = aevt.paramString().split(",");
                        String type = psTokens[0];
                        String cmd = psTokens[1];

                        if (cmd.startsWith("cmd=")) {
                            cmd = cmd.substring(4);
                        } else {
                            cmd = "null";
                        }

                        // When a mouse event is in progress, its type replaces the action's type,
                        // for example MOUSE_CLICKED.
                        if (mevt != null) {
                            psTokens = mevt.paramString().split(",");
                            type = psTokens[0];
                        }

                        // if mouse event, get the "mouse" source
                        // if e is the proxy for the caller, we must use
                        // that as the source as opposed to the component on which
                        // it was intended.  In the end we really want to know the
                        // "actual" object that the commpnent under test is interacting
                        // with - regardless if that is the outter proxying component.
                        Object so = mevt != null ? mevt.getSource() : aevt.getSource();
                        // Uses the component or menu name, or the class name when the source is
                        // neither of those or its name is null.
                        String source = so instanceof Component ? ((Component) so).getName() :
                                so instanceof MenuComponent ? ((MenuComponent) so).getName() :
                                        so.getClass().getName();

                        if (source == null) source = so.getClass().getName();

                        String text = "";

                        // Takes the button text first and falls back to the tooltip, which can
                        // itself be null.
                        if (target instanceof AbstractButton) {
                            text = ((AbstractButton) target).getText();
                        }

                        if (text == null || text.length() == 0) {
                            text = ((JComponent) target).getToolTipText();
                        }

                        // Produces a summary such as "[ACTION_PERFORMED][Save][saveButton][Save]".
                        frame.setArgumentsString("[" + type + "][" + cmd + "][" + source + "][" + text + "]");
                    }

                    JComponent c = (JComponent) target;
                    // The same path becomes the frame state and the UIFrame XPath.
                    String componentPath = GUIUtils.buildComponentPath(c);

                    // component path
                    frame.setState("<Path>" + componentPath + "</Path>");

                    // swing snapshot
                    frame.setRequest(GUIUtils.swingSnapshot(c, true, x, y));

                    // A UIFrame is built and sent only while the capture dialog is recording.
                    if (SwingCaptureDialog.isRecording()) {
                        Container root = (Container) SwingUtilities.getRoot(c);

                        // send to server
                        UIFrame uiFrame = new UIFrame();
                        uiFrame.setFrameId(UUID.newUUID());
                        uiFrame.setAgentId(Agent.getInstance().getGuid());
                        uiFrame.setSessionId(getSessionId());
                        // Both the client time and the server time come from this JVM's clock at
                        // send time.
                        uiFrame.setClientTime(new Date().getTime());
                        uiFrame.setServerTime(new Date().getTime());
                        // Links the UIFrame to the root of the current transaction frame tree.
                        uiFrame.setAnchorFrameId(frame.getRoot().getFrameId());

                        uiFrame.setEvtType(e.toString());
                        uiFrame.setUrl(ThreadUtils.getCommandLine(false));
                        uiFrame.setXPath(componentPath);
                        uiFrame.setValue(c instanceof AbstractButton ? ((AbstractButton) c).getText() : "");
                        uiFrame.setWidth(root.getWidth());
                        uiFrame.setHeight(root.getHeight());
                        // The hierarchy is built from the root window's screen location and is
                        // compressed before sending.
                        uiFrame.setHierarchy(GUIUtils.compressDoc(
                                GUIUtils.buildHierarchy(root.getLocationOnScreen(), root)
                        ));
                        uiFrame.setScreenshot(GUIUtils.swingSnapshot(root));

                        // broadcast this UI frame
                        JMSAgentClient.sendUIFrame(uiFrame);
                    }
                }
            }
        }
        return false;
    }
}
