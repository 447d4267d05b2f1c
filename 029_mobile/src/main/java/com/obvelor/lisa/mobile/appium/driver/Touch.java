/*
 * Static factories build press, wait, moveTo, release and tap Actions, naming elements by their
 * RemoteWebElement id, and pack them into request parameter maps. touchActions puts one list of
 * action maps under "actions". multiTouchActions puts a list of such lists there, one for each
 * Action array, keeping the order given.
 */
package com.obvelor.lisa.mobile.appium.driver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.remote.RemoteWebElement;

public class Touch {

    private static String TAP = "tap";
    private static String PRESS = "press";
    private static String WAIT = "wait";
    private static String MOVE_TO = "moveTo";
    private static String RELEASE = "release";

    private static String X = "x";
    private static String Y = "y";
    private static String ELEMENT = "element";
    private static String MS = "ms";
    private static String COUNT = "count";

    /**
     * The int and double overloads write the same x and y keys, differing only in whether the
     * values are boxed as Integer or Double.
     */
    public static Action press(int x, int y) {
        return new Action(PRESS).addParam(X, x).addParam(Y, y);
    }
    public static Action press(double x, double y) {
        return new Action(PRESS).addParam(X, x).addParam(Y, y);
    }
    /**
     * The element id is read when the Action is built, so a null element throws a
     * NullPointerException right here.
     */
    public static Action press(RemoteWebElement el) {
        return new Action(PRESS).addParam(ELEMENT, el.getId());
    }
    public static Action press(RemoteWebElement el, int x, int y) {
        return new Action(PRESS).addParam(ELEMENT, el.getId())
                .addParam(X, x).addParam(Y, y);
    }
    public static Action press(RemoteWebElement el, double x, double y) {
        return new Action(PRESS).addParam(ELEMENT, el.getId())
                .addParam(X, x).addParam(Y, y);
    }
    public static Action wait(int ms) {
        return new Action(WAIT).addParam(MS, ms);
    }
    public static Action release() {
        return new Action(RELEASE);
    }
    public static Action moveTo(int x, int y) {
        return new Action(MOVE_TO).addParam(X, x).addParam(Y, y);
    }
    public static Action moveTo(double x, double y) {
        return new Action(MOVE_TO).addParam(X, x).addParam(Y, y);
    }
    public static Action moveTo(RemoteWebElement el) {
        return new Action(MOVE_TO).addParam(ELEMENT, el.getId());
    }
    public static Action moveTo(RemoteWebElement el, int x, int y) {
        return new Action(MOVE_TO).addParam(ELEMENT, el.getId()).addParam(X, x).addParam(Y, y);
    }
    public static Action moveTo(RemoteWebElement el, double x, double y) {
        return new Action(MOVE_TO).addParam(ELEMENT, el.getId()).addParam(X, x).addParam(Y, y);
    }
    public static Action tap(RemoteWebElement el, int tapCount) {
        return new Action(TAP).addParam(ELEMENT, el.getId()).addParam(COUNT, tapCount);
    }

    /**
     * Returns the varargs array itself, as a short way to write each Action[] passed to
     * multiTouchActions.
     */
    public static Action[] actions(Action... touchActions) {
        return touchActions;
    }

    /**
     * For example, touchActions(press(1, 2), release()) gives actions mapped to [{action=press,
     * options={x=1, y=2}}, {action=release}].
     */
    public static Map<String, Object> touchActions(Action... touchActions) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("actions", actionList(touchActions));
        return parameters;
    }

    /**
     * For example, two arrays built with actions(...) give actions mapped to a list of two lists,
     * each converted as in touchActions.
     */
    public static Map<String, Object> multiTouchActions(Action[]... multiTouchActions) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("actions", actionLists(multiTouchActions));
        return parameters;
    }

    /**
     * Keeps the argument order, which is the order in which the actions are listed in the request.
     */
    private static List<Map<String, Object>> actionList(Action... touchActions) {
        List<Map<String, Object>> actions = new ArrayList<>();
        for (Action actionCmd : touchActions) {
            actions.add(actionCmd.asParameterMap());
        }
        return actions;
    }

    private static List<List<Map<String, Object>>> actionLists(Action[]... multiTouchActions) {
        List<List<Map<String, Object>>> actionLists = new ArrayList<>();
        for (Action[] actionList : multiTouchActions) {
            actionLists.add(actionList(actionList));
        }
        return actionLists;
    }

}
