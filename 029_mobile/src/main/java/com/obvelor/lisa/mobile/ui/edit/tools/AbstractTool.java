package com.obvelor.lisa.mobile.ui.edit.tools;

import com.obvelor.lisa.mobile.ui.edit.EditPartViewer;
import com.obvelor.lisa.mobile.ui.edit.Tool;
import com.obvelor.lisa.mobile.utils.AssertUtils;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.event.PopupMenuEvent;

/**
 * Base tool built on a state machine. A press moves it from INITIAL to DRAG or POPUP. A drag past
 * the threshold moves it to DRAG_IN_PROGRESS, and a release returns it to INITIAL. Subclasses
 * react through the handle* hooks.
 */
public abstract class AbstractTool implements Tool {
    
    /** 
     * A class that hold all the input data for this tool
     */
    protected class Input {
        public int clickCount;
        public int mouseButton;
        public Point mouseLocation;
        public boolean popupTrigger;
       
        public void initWith(MouseEvent e) {
            mouseLocation = new Point(e.getPoint());
            clickCount = e.getClickCount();
            mouseButton = e.getButton();
            popupTrigger = e.isPopupTrigger();
        }
    }

    /**
     * The state this tool is currently in.
     */
    protected enum State {
        /** Means the drag threshold may have been exceeded, but we won't know until after the handleDrag() method returns */
        DRAG, 
        /** Means the drag threshold has been exceeded, before and after the handleDrag() method returns */
        DRAG_IN_PROGRESS, 
        /** Means the initial state the tool is in before any input occurs */
        INITIAL, 
        /** Means the tool is "in popup land" */
        POPUP;
    }

    /**
     * Distance in pixels on either axis. Going from (10,10) to (16,10) is a move of 6 > 5, so it
     * counts as a drag. A move to (15,15) does not.
     */
    private final static int DRAG_THRESHOLD = 5;

    /** Time in milliseconds after a popup was hidden during which non-popup mouse presses and releases are ignored */
    private final static long TIME_AFTER_POPUP_HIDDEN = 200;

    private boolean dragPastThreshold = false; // Has the drag threshold been passed already
    private AbstractTool.Input input;
    private Point startLocation;
    private State state = State.INITIAL;
    private long timeLastPopupWasHidden; // When the last popup was hidden
    private EditPartViewer viewer;

    @Override
    public void activate() {
        setState(State.INITIAL);
        dragPastThreshold = false;
    }

    @Override
    public void deactivate() {
        setState(State.INITIAL);
        dragPastThreshold = false;
    }

    protected Input getInput() {
        if (input == null) {
            input = new Input();
        }
        return input;
    }

    public Point getStartLocation() {
        return startLocation;
    }
    
    protected State getState() {
        return state;
    }

    @Override
    public EditPartViewer getViewer() {
        return viewer;
    }

    protected void handleButtonDown() {
        //  to be overridden by subclasses
    }

    protected void handleButtonUp() {
        // to be overridden by subclasses
    }

    /**
     * Called on every drag while the tool is in a drag state, before the threshold check.
     */
    protected void handleDrag() {
        // to be overridden by subclasses
    }

    /**
     * Called when a drag is in progress, after it has passed the threshold.
     */
    protected void handleDragInProgress() {
        // to be overridden by subclasses
    }

    /**
     * Called when the drag first passes the threshold.
     */
    protected void handleDragStarted() {
        // to be overridden by subclasses
    }

    protected void handleMove() {
        // to be overridden by subclasses
    }

    /**
     * @return Indicates whether the move has exceeded the drag threshold
     */
    protected boolean isDragPastThreshold() {
        // The flag latches. Once passed, it stays true for the rest of the gesture, even if the
        // pointer comes back near the start. Only mouseUp, activate and deactivate clear it.
        if (dragPastThreshold) {
            return true;
        }

        Input input = getInput();
        if (input == null) {
            return false;
        }

        // There is no start location before the first accepted press, or after
        // setStartLocation(null), so the threshold can never be passed.
        Point p1 = getStartLocation();
        Point p2 = (input.mouseLocation);
        if ((p1 == null) || (p2 == null)) {
            return false;
        }
        if ((Math.abs(p1.x - p2.x) > DRAG_THRESHOLD) || (Math.abs(p1.y - p2.y) > DRAG_THRESHOLD)) {
            dragPastThreshold = true;
        }

        return dragPastThreshold;
    }

    /**
     * @see Tool#mouseDown(MouseEvent, EditPartViewer)
     */
    @Override
    public void mouseDown(MouseEvent e, EditPartViewer viewer) {
        setViewer(viewer);

        if (e == null) {
            return;
        }

        // A non-popup press within 200 ms of a popup closing is taken as the click that dismissed
        // it, so it does not start a drag.
        if (!e.isPopupTrigger() && ((System.currentTimeMillis() - timeLastPopupWasHidden) < TIME_AFTER_POPUP_HIDDEN)) {
            return; // Ignore presses shortly after a popup was hidden
        }

        // Presses are accepted only from INITIAL. A second press during a drag or popup is ignored
        // and does not reset the start location.
        if (!stateTransition(State.INITIAL, e.isPopupTrigger() ? State.POPUP : State.DRAG)) {
            return;
        }

        // Set before handleButtonDown so subclasses can read the press point there.
        startLocation = new Point(e.getPoint());
        getInput().initWith(e);

        handleButtonDown();
    }

    /**
     * @see Tool#mouseDrag(MouseEvent, EditPartViewer)
     */
    @Override
    public void mouseDrag(MouseEvent e, EditPartViewer viewer) {
        setViewer(viewer);

        if (e == null) {
            return;
        }

        State state = getState();
        if ((state != State.DRAG) && (state != State.DRAG_IN_PROGRESS)) {
            // If the state is not drag, do nothing
            return;
        }

        // See if we have passed the drag threshold yet
        final boolean wasDragging = isDragPastThreshold();

        // Update the input with the location
        getInput().initWith(e);

        // Run the code that actually performs the drag - gives us the opportunity to pass the threshold
        handleDrag();

        // wasDragging was computed from the location before this event. So the "not yet, but now"
        // branch runs at most once per gesture, and handleDragStarted fires exactly once.
        if (isDragPastThreshold()) { // Have we passed the threshold yet
            if (!wasDragging) { // The last drag did not pass the threshold 
                // But the drag has passed the threshold
                
                // Transition from drag to drag in progress - abort if this fails
                if (!stateTransition(State.DRAG, State.DRAG_IN_PROGRESS)) {
                    // If handleDrag moved the state away from DRAG, the start hook is skipped.
                    return;
                }

                // handleDragStarted is called AFTER the state is transitioned to dragInProgress
                handleDragStarted();

            } else {
                // handleDragInProgress must be called in a dragInProgress state - abort if not
                if (getState() != State.DRAG_IN_PROGRESS) {
                    return;
                }

                handleDragInProgress();
            }
        }
    }

    /**
     * @see Tool#mouseMove(MouseEvent, EditPartViewer)
     */
    @Override
    public void mouseMove(MouseEvent e, EditPartViewer viewer) {
        // Moves refresh the input in every state but never change the state.
        setViewer(viewer);

        if (e == null) {
            return;
        }

        getInput().initWith(e);

        handleMove();
    }

    /**
     * @see Tool#mouseUp(MouseEvent, EditPartViewer)
     */
    @Override
    public void mouseUp(MouseEvent e, EditPartViewer viewer) {
        setViewer(viewer);

        if (e == null) {
            return;
        }

        // A release in INITIAL, such as one following an ignored press, does nothing. It does not
        // reset the drag flag.
        if (!stateTransition(new State[] { State.DRAG, State.DRAG_IN_PROGRESS, State.POPUP }, State.INITIAL)) {
            return;
        }

        // Cleared before the popup check, so even a suppressed release leaves the next gesture
        // starting from a fresh threshold test.
        dragPastThreshold = false;

        if ((System.currentTimeMillis() - timeLastPopupWasHidden) < TIME_AFTER_POPUP_HIDDEN) {
            return; // Ignore releases shortly after a popup was hidden
        }

        // With a zero timestamp the elapsed time is huge, so no later event is suppressed until
        // another popup closes.
        timeLastPopupWasHidden = 0;

        handleButtonUp();
    }

    /**
     * @see Tool#popupMenuCanceled(PopupMenuEvent, EditPartViewer)
     */
    @Override
    public void popupMenuCanceled(PopupMenuEvent e, EditPartViewer viewer) {
        setViewer(viewer);
    }

    /**
     * @see Tool#popupMenuWillBecomeInvisible(PopupMenuEvent, EditPartViewer)
     */
    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e, EditPartViewer viewer) {
        setViewer(viewer);
        // Read by mouseDown and mouseUp to suppress the press and release that dismissed the
        // popup.
        timeLastPopupWasHidden = System.currentTimeMillis();
    }

    /**
     * @see Tool#popupMenuWillBecomeVisible(PopupMenuEvent, EditPartViewer)
     */
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e, EditPartViewer viewer) {
        setViewer(viewer);
    }

    public void setStartLocation(Point startLocation) {
        this.startLocation = startLocation;
    }

    protected void setState(State state) {
        // Setting the current state again is a no-op.
        if (this.state == state) {
            return;
        }
        this.state = state;
    }

    public void setViewer(EditPartViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Transitions the state to the new state when the current state matches the from state
     * @return Indicates whether the state was successfully transitioned
     */
    protected boolean stateTransition(State stateFrom, State stateTo) {        
        AssertUtils.assertArgument(stateFrom != null, "The 'from' state cannot be null"); 
        AssertUtils.assertArgument(stateTo != null, "The 'to' state cannot be null");

        if (getState() != stateFrom) {
            return false;
        }

        setState(stateTo);
        return true;
    }

    /**
     * Transitions the state to the new state when the state is same as one of the from states.
     * @return Indicates whether the state was successfully transitioned
     */
    protected boolean stateTransition(State[] statesFrom, State stateTo) {
        AssertUtils.assertArgument(statesFrom != null, "The 'from' states cannot be null"); 
        AssertUtils.assertArgument(statesFrom.length > 0, "The list of 'from' states must not be empty"); 
        AssertUtils.assertArgument(stateTo != null, "The 'to' state cannot be null");

        State stateFrom = null;
        final State state = getState();
        // Only membership matters. The first matching 'from' state ends the search.
        for (final State s : statesFrom) {
            if (s == state) {
                stateFrom = s;
                break;
            }
        }

        if (stateFrom == null) {
            return false;
        }
        setState(stateTo);
        return true;
    }
   
}
