package com.obvelor.lisa.remote.vse;

import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpServletRequest;
import com.obvelor.lisa.remote.transactions.wrappers.servlet.HttpSession;
import com.obvelor.lisa.remote.utils.ServletUtils;

import java.util.Stack;

/**
 * Keeps, per thread, the stack of the external (servlet) session ids of the calls in progress, so
 * code further down the call (the VSE JDBC driver) can tag its work with the caller's session.
 */
public class VSESessionHelper {
    private static final ThreadLocal s_sessionStack = new ThreadLocal() {
        protected Object initialValue() {
            return new Stack();
        }
    };

    public static Stack getSessionStack() {
        return (Stack) s_sessionStack.get();
    }

    private static boolean isSessionCall(String spec, String method, Object[] args) {
        return ServletUtils.isServlet(spec) && "service".equals(method) && args != null && args.length > 0
                && HttpServletRequest.is(args[0]);
    }

    public static void pushSessionId(Object src, String spec, String clazz, String method, String signature,
            Object[] args) {
        if (isSessionCall(spec, method, args)) {
            String sessionId = null;
            try {
                HttpSession session = new HttpServletRequest(args[0]).getSession(false);
                if (session != null) {
                    sessionId = session.getId();
                }
            } catch (Exception ignore) {
            }
            getSessionStack().push(sessionId);
        }
    }

    public static void popSessionId(Object src, String spec, String clazz, String method, String signature,
            Object[] args) {
        if (isSessionCall(spec, method, args)) {
            Stack stack = getSessionStack();
            if (!stack.isEmpty()) {
                stack.pop();
            }
        }
    }
}
