package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.xstream.io.path.IPathListener;

import java.util.Stack;

/**
 * Follows, per thread, the path of the element an XStream serialization of a VSE payload is
 * writing (element names from the root), so converters can act on the depth reached.
 */
public class VSEPathTracker implements IPathListener {
    private static final ThreadLocal s_path = new ThreadLocal() {
        protected Object initialValue() {
            return new Stack();
        }
    };

    /** The element names from the root down to the element being written on this thread. */
    public static Stack getCurrentPath() {
        return (Stack) s_path.get();
    }

    public void pushElement(String name) {
        getCurrentPath().push(name);
    }

    public void popElement() {
        Stack path = getCurrentPath();
        if (!path.isEmpty()) {
            path.pop();
        }
    }

    public void onPush(int depth, String name) {
        pushElement(name);
    }

    public void onPop(int depth, String name) {
        popElement();
    }

    public void clear() {
        getCurrentPath().clear();
    }
}
