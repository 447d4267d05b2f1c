/*
 * A Swing dialog that shows a mobile device's screen image and drives a recording session through
 * a small state machine. setup() registers the close and resize listeners and calls create(),
 * which builds the glass pane, the actions with their key bindings, the toolbar and the scrollable
 * contents, then installs an edit domain whose default tool is a tap tool; the dialog is packed
 * and shown later on the event thread. Every state change goes through setState, which checks
 * isValidTransition, re-enables actions in refreshVisuals and then runs the matching do* method.
 * Connecting and finishing run recorder session work on a SwingFunctionWorker background thread,
 * bracketed by the wait-spinner functions, and apply their results in a foreground callback.
 */
package com.obvelor.lisa.mobile.ui.recorder;

import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.editor.AbstractMobileRecorder;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.mobile.appium.ScreenHelper;
import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.appium.UITargetConstants;
import com.obvelor.lisa.mobile.appium.assets.IAssetSelectHandler;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.ui.edit.EditDomain;
import com.obvelor.lisa.mobile.ui.edit.EditEventDispatcher;
import com.obvelor.lisa.mobile.ui.edit.Tool;
import com.obvelor.lisa.mobile.ui.recorder.actions.RecorderActionFactory;
import com.obvelor.lisa.mobile.ui.recorder.impl.RecorderImpl;
import com.obvelor.lisa.mobile.ui.recorder.tools.TapTool;
import com.obvelor.lisa.mobile.ui.toolbar.ToolBarManager;
import com.obvelor.lisa.mobile.ui.utils.SwingFunctionWorker;
import com.obvelor.lisa.mobile.ui.utils.SwingUtils;
import com.obvelor.lisa.mobile.utils.ArrayUtils;
import com.obvelor.lisa.mobile.utils.function.Function;
import com.obvelor.lisa.mobile.utils.function.FunctionException;
import com.obvelor.lisa.mobile.utils.function.impl.FunctionImpl;
import com.obvelor.lisa.mobile.utils.tuple.Tuple2;
import com.obvelor.lisa.test.TestExec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts as its own viewer for the contents edit part and as the owner of the edit domain, so the
 * tools and the edit part call back into this dialog for state, scale and sizing.
 */
public class RecorderDialog extends AbstractMobileRecorder implements RecorderConstants, RecorderEditPartViewer, IAssetSelectHandler, UITargetConstants {
    private static final Log LOGGER = LogFactory.getLog(RecorderDialog.class);
    /**
     * When set, isRecording reports true whatever the current state is.
     */
    protected static boolean offline = false;

    public static final String PROPERTY_STATE = RecorderDialog.class.getName() + ".state";

    private static final long serialVersionUID = 1868204641956175416L;

    private RecorderActionFactory actionFactory = new RecorderActionFactory(this);

    private Action actionForAsset;
    private Action actionForDone;
    private Action actionForStart;
    private Action actionForStop;
    private Action actionForZoom050;
    private Action actionForZoom100;
    private Action actionForZoom200;
    private Action actionForZoomIn;
    private Action actionForZoomOut;
    private Action actionForZoomToFit;
    /**
     * These arrays start empty so that loops over them do nothing before createActions fills them;
     * actions is actionsState followed by actionsZoom.
     */
    private Action[] actions = new Action[0];
    private Action[] actionsState = new Action[0];
    private Action[] actionsZoom = new Action[0];
    private RecorderEditPart contents;
    /**
     * Shows the wait cursor and spinner and returns its argument unchanged. refreshVisuals runs
     * before the glass pane is shown because, in the INITIAL state, refreshVisuals sets the glass
     * pane's visibility itself and would otherwise override it.
     */
    private final Function<Object, Object> defLongOperationBegin = new FunctionImpl<Object, Object>() {
        @Override
        public Object apply(Object param) {
            RecorderDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            RecorderDialog.this.refreshVisuals();
            RecorderDialog.this.getGlassPane().setVisible(true);
            RecorderDialog.this.getGlassPane().showWaitSpinner();
            return param;
        }
    };
    /**
     * Reverses defLongOperationBegin. refreshVisuals runs last so that, after the spinner is
     * hidden, the state-dependent glass pane (the record button in INITIAL) is applied again.
     */
    private final Function<Object, Object> defLongOperationEnd = new FunctionImpl<Object, Object>() {
        @Override
        public Object apply(Object param) {
            RecorderDialog.this.getGlassPane().hideWaitSpinner();
            RecorderDialog.this.getGlassPane().setVisible(false);
            RecorderDialog.this.setCursor(Cursor.getDefaultCursor());
            RecorderDialog.this.refreshVisuals();
            return param;
        }
    };
    private EditDomain domain;
    private EditEventDispatcher eventDispatcher;

    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private Recorder recorder;

    private JScrollPane scrollPane;

    /**
     * Changed through setState, except on the failure path of doDone, which writes it directly.
     */
    private RecorderEditPartViewer.State state = RecorderEditPartViewer.State.INITIAL;

    private final TestCaseEditor testCaseEditor;

    /**
     * Polls once a second for a change in the bounds of the dialog's graphics configuration, for
     * example after the dialog is moved to a screen of another size. On a change it re-fits the
     * dialog and recomputes the preferred scale. The first bounds are read when this listener is
     * created, during field initialisation.
     */
    private Timer timerRefreshSize = new Timer(1000, new ActionListener() {
        private Rectangle oldBounds = RecorderDialog.this.getGraphicsConfiguration().getBounds();

        @Override
        public void actionPerformed(ActionEvent e) {
            Rectangle newBounds = RecorderDialog.this.getGraphicsConfiguration().getBounds();
            if (!SwingUtils.equal(oldBounds, newBounds)) {
                oldBounds = newBounds;
                RecorderDialog.this.refreshSize(false);
                RecorderDialog.this.getContents().setPreferredScale(RecorderUtils.computePreferredScale(RecorderDialog.this));
            }
        }
    });

    private ToolBarManager toolBarManager;

    /**
     * Read once per dialog and handed to the recorder as the "useScreenXml" property when the
     * recorder is created.
     */
    private final boolean useScreenXml = ScreenXml.useScreenXml();

    /**
     * Lets doRecord scale-to-fit and maximize only on the first entry into RECORD after a connect;
     * doConnect and doDone reset it.
     */
    private boolean wasRecording = false;

    /**
     * The owner is the frame that contains the editor, or null when there is no editor. No UI is
     * built here; setup must be called for that.
     */
    public RecorderDialog(TestCaseEditor testCaseEditor) {
        super((testCaseEditor == null) ? null : (JFrame) SwingUtilities.getWindowAncestor(testCaseEditor), "Recorder");
        this.testCaseEditor = testCaseEditor;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Adds, in this order, the asset action, the start/stop pair, the zoom in/out pair and the
     * done action. A null manager adds nothing.
     */
    protected void contributeToToolBar(ToolBarManager toolBarManager) {
        if (toolBarManager == null) {
            return;
        }
        toolBarManager.add(actionForAsset, true);
        toolBarManager.add(new Action[] { actionForStart, actionForStop }, true);
        toolBarManager.add(new Action[] { actionForZoomIn, actionForZoomOut }, false);
        toolBarManager.add(actionForDone, true);
    }

    @Override
    public void create() {
        // @formatter:off
        //
        // - contentPane (BorderLayout)
        //   - Center
        //     - RecorderEditPart
        //   - North
        //     - JToolBar
        //
        // @formatter:on
        createGlassPane();
        // The actions and glass pane must exist before refreshVisuals at the end of this method,
        // which enables or disables every action and may show the glass pane.
        createActions();

        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        /* create toolBar, add it to the contentPane, and contribute Actions to it. */
        toolBarManager = getToolBarManager();
        contributeToToolBar(toolBarManager);
        contentPane.add(toolBarManager.getToolBar(), BorderLayout.NORTH);

        // The contents must exist before the edit domain and the dispatcher are created, since
        // both take this dialog and reach the contents through it.
        contents = new RecorderEditPart(this);
        contents.setBackground(Color.BLACK);
        scrollPane = new JScrollPane(contents);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        contentPane.add(scrollPane, BorderLayout.CENTER);

        domain = new EditDomain(this) {
            @Override
            public Tool createDefaultTool() {
                // Every new tool session starts with tapping unless another tool is set on the
                // domain.
                return new TapTool();
            }
        };

        eventDispatcher = new EditEventDispatcher(this, domain); // install the mouse listener

        // Sets the first enabled states for the INITIAL state; this needs the actions, contents
        // and glass pane built above.
        refreshVisuals();
    }

    /**
     * Fetches the actions from the factory, names the three fixed-zoom actions, gives 1:1 and 2:1
     * accelerators of the command modifier plus 1 or 2, and binds every action that has both a
     * command key and an accelerator into the root pane's window-wide input and action maps.
     */
    protected void createActions() {
        int cmdModifier = RecorderUtils.getKeyStrokeCommandModifier();

        actionForAsset = actionFactory.getActionForAsset();
        actionForStart = actionFactory.getActionForStart();
        actionForStop = actionFactory.getActionForStop();
        actionForZoomIn = actionFactory.getActionForZoomIn();
        actionForZoomOut = actionFactory.getActionForZoomOut();
        actionForZoomToFit = actionFactory.getActionForZoomToFit();

        actionForZoom050 = actionFactory.getActionForZoom(0.5);
        actionForZoom050.putValue(Action.NAME, "Zoom 1:2");
        actionForZoom100 = actionFactory.getActionForZoom(1.0);
        actionForZoom100.putValue(Action.NAME, "Zoom 1:1");
        actionForZoom100.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_1));
        actionForZoom100.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_1, cmdModifier));
        actionForZoom200 = actionFactory.getActionForZoom(2.0);
        actionForZoom200.putValue(Action.NAME, "Zoom 2:1");
        actionForZoom200.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_2));
        actionForZoom200.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_2, cmdModifier));
        actionsZoom = new Action[] { actionForZoomIn, actionForZoomOut, actionForZoom050, actionForZoom100, actionForZoom200, actionForZoomToFit };

        actionForDone = actionFactory.getActionForDone();
        actionsState = new Action[] { actionForAsset, actionForStart, actionForStop, actionForDone };

        // The key binding loop below walks this combined array, so an action missing from both
        // groups gets no key binding.
        actions = ArrayUtils.concatenate(actionsState, actionsZoom);

        JRootPane rootPane = getRootPane();

        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = rootPane.getActionMap();
        for (Action action : actions) {
            String commandKey = (String) action.getValue(Action.ACTION_COMMAND_KEY);
            KeyStroke keyStroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
            // An action without either value is not bound here; it stays reachable through the
            // menus and toolbar only.
            if ((commandKey == null) || (keyStroke == null)) {
                continue;
            }
            inputMap.put(keyStroke, commandKey);
            actionMap.put(commandKey, action);
        }

        // Extra keystrokes that map onto existing command keys, such as shift plus equals and the
        // keypad plus and minus. The literal keys "zoomIn" and "zoomToFit" resolve only if an
        // action with that command key was put into the action map by the loop above.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, cmdModifier + KeyEvent.SHIFT_MASK), "zoomIn");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, cmdModifier), actionForZoomIn.getValue(Action.ACTION_COMMAND_KEY));
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, cmdModifier), actionForZoomIn.getValue(Action.ACTION_COMMAND_KEY));
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, cmdModifier), actionForZoomOut.getValue(Action.ACTION_COMMAND_KEY));
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, cmdModifier), "zoomToFit");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, cmdModifier), actionForZoom100.getValue(Action.ACTION_COMMAND_KEY));
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, cmdModifier), actionForZoom200.getValue(Action.ACTION_COMMAND_KEY));
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DECIMAL, cmdModifier), actionForZoom050.getValue(Action.ACTION_COMMAND_KEY));
    }

    /**
     * Installs the glass pane and forwards its record button to the start action, so pressing it
     * behaves like choosing Start.
     */
    protected RecorderGlassPane createGlassPane() {
        RecorderGlassPane glassPane = new RecorderGlassPane(this);
        setGlassPane(glassPane);
        glassPane.addRecordActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RecorderDialog.this.actionForStart.actionPerformed(e);
            }
        });
        return glassPane;
    }

    /**
     * Builds a fresh menu on each call so that it shows Stop or Start according to isRecording at
     * that moment. The whole zoom submenu is disabled when zoomEnabled is false, and the menu is
     * also handed to the event dispatcher when one exists.
     */
    protected JPopupMenu createPopupMenuForContents(boolean zoomEnabled) {
        JPopupMenu popup = new JPopupMenu();
        JMenu menuPopupZoom;

        popup.add(actionForAsset);
        popup.add(isRecording() ? actionForStop : actionForStart);
        popup.addSeparator();

        menuPopupZoom = new JMenu("Zoom");
        menuPopupZoom.setIcon(ICON_EMPTY_16x16);
        popup.add(menuPopupZoom);

        menuPopupZoom.add(actionForZoomIn);
        menuPopupZoom.add(actionForZoomOut);
        menuPopupZoom.addSeparator();
        menuPopupZoom.add(actionForZoom050);
        menuPopupZoom.add(actionForZoom100);
        menuPopupZoom.add(actionForZoom200);
        menuPopupZoom.addSeparator();
        menuPopupZoom.add(actionForZoomToFit);
        menuPopupZoom.setEnabled(zoomEnabled);

        popup.addSeparator();
        popup.add(actionForDone);

        if (eventDispatcher != null) {
            eventDispatcher.setPopupMenu(popup);
        }
        return popup;
    }

    /**
     * The toolbar is neither floatable nor focusable, so keyboard focus stays with the dialog
     * where the window-wide bindings work. Any action on the manager re-fits the dialog, because
     * the toolbar height is part of getExtraSize.
     */
    protected ToolBarManager createToolBarManager() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        toolBar.setFocusable(false);
        ToolBarManager toolBarManager = new ToolBarManager(toolBar);
        toolBarManager.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RecorderDialog.this.refreshSize(false);
            }
        });
        return toolBarManager;
    }

    /**
     * Runs the factory's asset action with a null event, and only when it is enabled.
     */
    protected void doAsset() {
        Action action = actionFactory.getActionForAsset();
        if (action.isEnabled()) {
            action.actionPerformed(null);
        }
    }

    /**
     * Connects to the device. If a session already exists it returns at once. Otherwise the
     * session is created on a background thread, and the foreground callback, run on the event
     * thread, hides the spinner, decodes the first recorded frame into the contents image and
     * moves to RECORD. Any failure there is reported and the state goes back to INITIAL.
     */
    protected void doConnect() {
        LOGGER.debug("doConnect: begin");
        try {
            if (this.getRecorder().getSession() != null) {
                LOGGER.warn("doConnect: a session is already opened, aborting");
                return;
            }
            final Function<Object, Object> defBackground = new FunctionImpl<Object, Object>() {
                @Override
                public synchronized Object apply(Object param) {
                    Thread.currentThread().setName("doConnect-background");
                    try {
                        getRecorder().createSession();
                    } catch (RecorderException e) {
                        throw new FunctionException("An eror occurred in the background while connecting", e);
                    }
                    return param;
                }
            };
            // result._1 holds the background failure, if any, and result._2 the background return
            // value.
            final Function<Tuple2<Throwable, Object>, Object> defForeground = new FunctionImpl<Tuple2<Throwable, Object>, Object>() {
                @Override
                public Object apply(Tuple2<Throwable, Object> result) {
                    RecorderDialog.this.defLongOperationEnd.apply(null);
                    try {
                        if (result._1 != null) {
                            throw SwingFunctionWorker.unwrap(result._1);
                        }
                        // The first element of the recording must be a frame whose image bytes can
                        // be read by ImageIO; any other element raises an error and leads to the
                        // INITIAL fallback below.
                        RecordingElement element = RecorderDialog.this.getRecorder().getRecording().getFirst();
                        if (element instanceof RecordingFrame == false) {
                            throw new RuntimeException("Not a frame");
                        }
                        RecordingFrame firstFrame = (RecordingFrame) element;
                        BufferedImage image = ImageIO.read(new ByteArrayInputStream(firstFrame.getImage()));
                        RecorderDialog.this.contents.setImage(image);

                        // setup hi-resolution compensation for ratio between ios-json
                        // coordinates versus images coordinates
                        Rectangle jsonScreenSize = ScreenHelper.windowsSize(firstFrame.getJson());
                        // The ratio between image pixels and the screen size in the frame's JSON,
                        // rounded to the nearest whole number; for example an image 1242 pixels
                        // wide over a JSON width of 414 gives 3.0.
                        double highResFactor = Math.rint(image.getWidth() / jsonScreenSize.getWidth());
                        RecorderDialog.this.contents.setHighResolutionCompensationFactor(highResFactor);
                        MobileWebDriver.setSampleIcon(new ImageIcon(image));
                        // Valid from CONNECT, so doRecord then runs and scales the new image to
                        // fit.
                        RecorderDialog.this.setState(RecorderEditPartViewer.State.RECORD);
                        return result._2;
                    } catch (Throwable t) {
                        RecorderDialog.this.onError(t);
                        // CONNECT and RECORD both allow a move to INITIAL, which clears the
                        // recording in doInitial.
                        RecorderDialog.this.setState(RecorderEditPartViewer.State.INITIAL);
                        return t;
                    }
                }
            };
            // Cleared before the background work so that the coming RECORD state rescales and
            // maximizes the dialog.
            wasRecording = false;

            // Shown before the worker starts, so the spinner covers the whole background phase
            // until the foreground callback ends it.
            defLongOperationBegin.apply(null);
            // create the session in the background
            SwingFunctionWorker.execute(defBackground, null, defForeground);
        } catch (Throwable e) {
            onError(e);
        }
        LOGGER.debug("doConnect: end, operations will continue in background");
    }

    /**
     * Closes any open session in the background with 5000 passed as the worker's timeout. On
     * success it disposes the contents and the dialog and hands the dialog back to the editor; on
     * failure it reports the error and returns to INITIAL with the dialog left open.
     */
    protected void doDone() {

        LOGGER.debug("doDone: begin");
        // Stops the resize polling so it does not act on a dialog that is being disposed.
        this.timerRefreshSize.stop();
        int timeout = 5000;
        final Function<Object, Object> defBackground = new FunctionImpl<Object, Object>() {
            @Override
            public synchronized Object apply(Object param) {
                try {
                    Thread.currentThread().setName("doDone-background");
                    // A dialog that never connected, or whose connect failed, has no session to close.
                    if (getRecorder().getSession() != null) {
                        getRecorder().closeSession();
                    }
                } catch (RecorderException e) {
                    throw new FunctionException(e);
                }
                return param;
            }
        };

        final Function<Tuple2<Throwable, Object>, Object> defForeground = new FunctionImpl<Tuple2<Throwable, Object>, Object>() {
            @Override
            public Object apply(Tuple2<Throwable, Object> result) {
                // The argument is returned unchanged and does not affect what the spinner does.
                RecorderDialog.this.defLongOperationEnd.apply(result._1);
                if ((result != null) && (result._1 != null)) {
                    RecorderDialog.this.onError(SwingFunctionWorker.unwrap(result._1));
                    // Written directly rather than through setState, because isValidTransition
                    // allows no move away from DONE.
                    RecorderDialog.this.state = RecorderEditPartViewer.State.INITIAL;
                    RecorderDialog.this.refreshVisuals();
                    // The dialog stays open, so the resize polling stopped above starts again.
                    RecorderDialog.this.timerRefreshSize.start();
                    return result._1;
                }
                // Disposes the contents before the dialog, then lets the editor pick up the
                // recorder's results.
                RecorderDialog.this.getContents().dispose();
                RecorderDialog.this.dispose();
                if (RecorderDialog.this.testCaseEditor != null) {
                    RecorderDialog.this.testCaseEditor.postMobileRecorder(RecorderDialog.this);
                }
                return result._2;
            }
        };
        this.wasRecording = false;
        defLongOperationBegin.apply(null);

        SwingFunctionWorker.execute(defBackground, null, timeout, defForeground);

        LOGGER.debug("stopRecording: end, operations will continue in background");
        LOGGER.debug("doDone: end");
    }

    /**
     * Entering INITIAL discards everything recorded so far, including after a failed connect or a
     * stop.
     */
    protected void doInitial() {
        getRecorder().getRecording().clear();
    }

    /**
     * On the first entry into RECORD after a connect, sets the preferred scale from the dialog,
     * applies it, and re-fits the dialog at its maximum size; later entries only keep the flag
     * set.
     */
    protected void doRecord() {
        RecorderEditPart contents = getContents();

        if (!wasRecording) {
            double s = RecorderUtils.computePreferredScale(this);
            contents.setPreferredScale(s);
            contents.setScale(contents.getPreferredScale());
            refreshSize(true);
        }
        wasRecording = true;
    }

    @Override
    public RecorderEditPart getContents() {
        return contents;
    }

    @Override
    public EditDomain getEditDomain() {
        return domain;
    }

    /**
     * @return extra dimension due to elements (toolbar, title, insets, border) around contents
     */
    @Override
    public Dimension getExtraSize() {
        // /* compute size of title bar based on the locations of the dialog (top-left) and the toolbar (top-left).*/
        Point p1 = getLocationOnScreen();
        JToolBar toolBar = getToolBarManager().getToolBar();
        Point p2 = toolBar.getLocationOnScreen();

        Dimension titleSize = new Dimension(0, p2.y - p1.y);

        // /* compute size of toolBar based on its preferred size. */
        Dimension toolBarSize = toolBar.getPreferredSize();
        toolBarSize.width = 0;

        Dimension result = SwingUtils.add(titleSize, toolBarSize);

        // /* add size of insets to result, assumes the scrollPane's border has insets to use. */
        Insets insetsOfScrollPane = scrollPane.getBorder().getBorderInsets(scrollPane);
        result.width += insetsOfScrollPane.left + insetsOfScrollPane.right;
        result.height += insetsOfScrollPane.top + insetsOfScrollPane.bottom;

        return result;
    }

    @Override
    public RecorderGlassPane getGlassPane() {
        return (RecorderGlassPane) super.getGlassPane();
    }

    /**
     * Creates the recorder lazily and gives it the editor's TestExec, or null when there is no
     * editor. If the constructor throws, the field stays null and the next call tries again; if a
     * later setter throws, the recorder is kept as it is.
     */
    @Override
    public Recorder getRecorder() {
        if (recorder == null) {
            try {
                recorder = new RecorderImpl();
                TestExec testExec = (testCaseEditor == null) ? null : testCaseEditor.getTestCaseInfo().getTestExec();
                recorder.setTestExec(testExec);
                recorder.setProperty("useScreenXml", useScreenXml);
            } catch (RecorderException e) {
                e.printStackTrace();
            }
        }
        return recorder;
    }

    @Override
    public RecorderEditPartViewer.State getState() {
        return state;
    }

    @Override
    public ToolBarManager getToolBarManager() {
        if (toolBarManager == null) {
            toolBarManager = createToolBarManager();
        }
        return toolBarManager;
    }

    @Override
    public boolean isRecording() {
        if (offline) {
            return true;
        }
        return (getState() == RecorderEditPartViewer.State.RECORD);
    }

    /**
     * Allowed moves: INITIAL to ASSET or DONE always; INITIAL to CONNECT only with an asset and no
     * connected session; INITIAL to RECORD only with an asset and a connected session; ASSET to
     * INITIAL; CONNECT to RECORD or INITIAL; RECORD to DONE or INITIAL. DONE allows no move, and a
     * null state on either side is rejected.
     */
    protected boolean isValidTransition(RecorderEditPartViewer.State oldState, RecorderEditPartViewer.State newState) throws RecorderException {
        if ((oldState == null) || (newState == null)) {
            return false;
        }

        // Fetched before the switch, so this also creates the recorder if it does not exist yet.
        MobileSession session = getRecorder().getSession();
        switch (oldState) {
            case INITIAL:
                switch (newState) {
                    case ASSET:
                    case DONE:
                        return true;

                    case CONNECT:
                        return (getRecorder().getAsset() != null) && ((session == null) || !session.isConnected());

                    case RECORD:
                        return (getRecorder().getAsset() != null) && (session != null) && session.isConnected();

                    default:
                        return false;
                }
            case ASSET:
                switch (newState) {
                    case INITIAL:
                        return true;
                    default:
                        return false;
                }
            case CONNECT:
                switch (newState) {
                    case RECORD:
                    case INITIAL:
                        return true;
                    default:
                        return false;
                }
            case RECORD:
                switch (newState) {
                    case DONE:
                    case INITIAL:
                        return true;
                    default:
                        return false;
                }
            case DONE:
                return false;

            default:
                return false;
        }
    }

    /**
     * Ends the current tool's gesture by sending the domain a mouse-up with a null event.
     */
    @Deprecated
    protected void onActionPerformed(Action action) {
        if (this.domain != null) {
            domain.mouseUp(null, this);
        }
    }

    @Override
    @Deprecated
    public void onAssetSelect(AssetInfo asset) {}

    /**
     * Hides the glass pane first, even for a null throwable. Interruptions are only logged as a
     * warning, an ExecutionException is unwrapped by one level, and anything else is printed to
     * standard error.
     */
    protected void onError(Throwable t) {
        getGlassPane().setVisible(false);
        if (t == null) {
            return;
        }
        if (t instanceof InterruptedException) {
            LOGGER.warn("An timeout or other interruption occurred in recorder", t);
            return;
        }
        if (t instanceof ExecutionException) {
            t = t.getCause();
        }
        System.err.println("ERROR");
        t.printStackTrace();
    }

    /**
     * Clamps the scale into the contents' limits, then caps the dialog at the contents' preferred
     * size plus the extra size and keeps it at least SIZE_DIALOG_MIN. For example, contents
     * 400x800 with extra 10x60 gives a maximum of 410x860, and a current size of 1000x700 becomes
     * 410x700 before the minimum is applied. With maximize, the dialog takes the maximum size and
     * is centred on its owner.
     */
    @Override
    public void refreshSize(boolean maximize) {
        Dimension dialogSize = getSize();
        // A zero size means the dialog has not been packed yet, so there is nothing to fit.
        if ((dialogSize.width == 0) || (dialogSize.height == 0)) {
            return;
        }

        RecorderEditPart contents = getContents();
        double scale = contents.getScale();
        double minScale = contents.getMinimumScale();
        double maxScale = contents.getMaximumScale();
        // A limit of zero or less counts as unset; both checks use the scale read before any
        // clamping.
        if ((minScale > 0) && (scale < minScale)) {
            contents.setScale(minScale);
        }

        if ((maxScale > 0) && (scale > maxScale)) {
            contents.setScale(maxScale);
        }

        // Re-enables the zoom actions for the clamped scale and revalidates before the contents'
        // preferred size is read.
        refreshVisuals();

        Dimension contentsSize = contents.getPreferredSize();
        Dimension extraSize = getExtraSize();
        Dimension maxDialogSize = SwingUtils.add(contentsSize, extraSize);

        setMaximumSize(maxDialogSize);
        setSize(SwingUtils.max(SIZE_DIALOG_MIN, SwingUtils.min(dialogSize, maxDialogSize)));

        // The smallest contents area that still fills the minimum dialog, but never below
        // SIZE_CONTENTS_MIN.
        Dimension minContentsSize = SwingUtils.subtract(SIZE_DIALOG_MIN, extraSize);
        minContentsSize = SwingUtils.max(minContentsSize, SIZE_CONTENTS_MIN);
        contents.setMinimumSize(minContentsSize);

        refreshVisuals();

        if (maximize) {
            setSize(getMaximumSize());
            setLocationRelativeTo(getOwner());
        }
    }

    /**
     * Disables every action and then enables only what the current scale, image and state allow.
     * Zoom actions stay disabled until an image is present. For example, with scale 1.0, minimum
     * 0.25 and maximum 2.0, zoom in, zoom out, 1:2 and 2:1 are enabled while 1:1 is not.
     */
    @Override
    public void refreshVisuals() {
        actionForAsset.setEnabled(false);
        actionForStart.setEnabled(false);
        actionForStop.setEnabled(false);
        for (Action action : actionsZoom) {
            action.setEnabled(false);
        }
        actionForDone.setEnabled(false);

        double scale = contents.getScale();
        double minScale = contents.getMinimumScale();
        double preferredScale = contents.getPreferredScale();
        double maxScale = contents.getMaximumScale();

        if( getContents().getImage() != null )
        {
            actionForZoomIn.setEnabled((maxScale > 0) && (maxScale > scale));
            actionForZoomOut.setEnabled((minScale > 0) && (minScale < scale));
            actionForZoomToFit.setEnabled((preferredScale != 0) && (scale != preferredScale));
            actionForZoom050.setEnabled((scale != 0.5) && (minScale <= 0.5) && (maxScale >= 0.5));
            actionForZoom100.setEnabled((scale != 1.0) && (minScale <= 1.0) && (maxScale >= 1.0));
            actionForZoom200.setEnabled((scale != 2.0) && (minScale <= 2.0) && (maxScale >= 2.0));
        }

        // RECORD enables Stop and Done; INITIAL enables Asset and Done, and enables Start together
        // with the record button only once an asset is chosen. ASSET, CONNECT and DONE leave all
        // state actions disabled while their work runs.
        switch (getState()) {
            case RECORD:
                RecorderEditPart currentContents = getContents();
                if (currentContents == null) {
                    break;
                }

                actionForStop.setEnabled(true);
                actionForDone.setEnabled(true);
                getContents().setShowTransparentImage(false);
                break;

            case INITIAL: {
                actionForAsset.setEnabled(true);
                boolean recordEnabled = this.getRecorder().getAsset() != null;
                actionForStart.setEnabled(recordEnabled);
                getGlassPane().setVisible(recordEnabled);
                if (recordEnabled) {
                    getGlassPane().showRecordButton();
                }
                getContents().setShowTransparentImage(recordEnabled);
                actionForDone.setEnabled(true);
                break;
            }
            default:
                break;

        }

        // Deferred so that the toolbar refreshes after all the enabled changes above have been
        // made.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                RecorderDialog.this.getToolBarManager().refreshVisuals();
            }
        });

        // Layout and painting are refreshed only when the dialog is on screen.
        if (isShowing()) {
            invalidate();
            revalidate();
            repaint();
        }
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Ignores null, unchanged and disallowed states. The new state is stored and the actions are
     * refreshed before the matching do* method runs, so controls reflect the new state while that
     * work is in progress. The finally block refreshes again because the do* methods can change
     * the image, the scale or the state.
     */
    @Override
    public void setState(RecorderEditPartViewer.State newState) {
        try {
            RecorderEditPartViewer.State oldState = state;
            if (newState == null) {
                return;
            }
            if (newState == oldState) {
                return;
            }
            if (!isValidTransition(oldState, newState)) {
                LOGGER.warn(String.format("setState: invalid transition: %s -> %s", oldState, newState));
                return;
            }
            getGlassPane().setVisible(false);
            state = newState;
            refreshVisuals();

            // doConnect and doDone return before their background work ends; their foreground
            // callbacks later call setState or change the state themselves.
            switch (state) {
                case ASSET: {
                    doAsset();
                    break;
                }
                case DONE: {
                    doDone();
                    break;
                }
                case CONNECT: {
                    doConnect();
                    break;
                }
                case RECORD: {
                    doRecord();
                    break;
                }
                case INITIAL: {
                    doInitial();
                    break;
                }
            }
        } catch (RecorderException e) {
            onError(e);
        } finally {
            refreshVisuals();
        }
    }

    /**
     * Copies the test case's initial state into its TestExec, routes window closing through
     * setState(DONE), re-fits on every resize, builds the UI, and starts the resize polling.
     * Packing and showing are deferred to the event thread. Closing takes effect only from INITIAL
     * or RECORD, the states that allow DONE. It returns true in every case.
     */
    public boolean setup() {
        final TestCaseInfo testCaseInfo = (testCaseEditor == null) ? null : testCaseEditor.getTestCaseInfo();
        if (testCaseInfo != null) {
            testCaseInfo.refreshInitStateIntoTestExec();
        }

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                RecorderDialog.this.setState(RecorderEditPartViewer.State.DONE);
            }
        });
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent e) {
                RecorderDialog.this.refreshSize(false);
            }
        });
        create();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                pack();
                setLocationRelativeTo(getOwner());
                setVisible(true);
            }
        });
        timerRefreshSize.setRepeats(true);
        timerRefreshSize.setDelay(1000);
        timerRefreshSize.start();
        return true;
    }

    /**
     * This pops up the option menu.
     */
    @Override
    public void showPopupMenu(Component component, Point location) {
        boolean zoomEnabled = getContents().getImage() != null;

        JPopupMenu popup = createPopupMenuForContents(zoomEnabled);
        popup.show(component, location.x, location.y);
    }
}
