package com.obvelor.lisa.remote.transactions;

import java.util.Stack;

/** Class limited to operations on the per-thread stack of method frames */
public class StackDispatcher {

    private static final String FLUSHER_THREAD = "Flusher Thread";
    private static final String RMI_RENEW_THREAD = "RMI RenewClean";
    private static final String RMI_LEASE_THREAD = "RMI LeaseChecker";
    private static final String TOMCAT_SCANNER_THREAD = "ScannerThread";

    /**
     * Holds each thread's Stack of StackFrame entries, created lazily on that thread's first
     * methodEnter or methodExit.
     */
    private static final ThreadLocal s_stack        = new ThreadLocal();
    /**
     * Non-null while the current thread is inside dispatcher code, so instrumented calls made from
     * here do not re-enter and recurse.
     */
    private static final ThreadLocal s_trackMonitor = new ThreadLocal();

    /**
     * Shared root for every thread's top-level frames, so its child set is reached from many
     * threads; addChild is synchronized for that reason.
     */
    private static final StackFrame s_root = new StackFrame(".", ".", " ");

    private static final Object s_monitor = new Object();
    private static volatile boolean s_fastTracking;

    /**
     * Determine whether frames are being tracked by
     * {@link #methodEnter(Object, String, String, String)} and
     * {@link #methodExit(Object, String, String, String)}.
     */
    public static boolean isFastTracking() {
        return s_fastTracking;
    }

    public static void setFastTracking(boolean fastTracking) {
        s_fastTracking = fastTracking;
    }

    /** 
     * Dispatch the start of a frame
     * 
     * @param src instance on which the frame operates
     * @param clazz source class 
     * @param method method name
     * @param signature method signature 
     */
    public static void methodEnter(Object src, String clazz, String method, String signature) {
        // The suspension check must come before any work, since building a frame can itself call
        // instrumented methods.
        if(!isFastTracking() || isDispatchingSuspended() || isNonDispatchingThread())
            return;

        // Suspension is set first and cleared in finally, so an exception here cannot leave the
        // thread permanently muted.
        try {
            suspendDispatching(true);

            Stack stack = (Stack) s_stack.get();
            if(stack == null)
                s_stack.set(stack = new Stack());

            // The runtime class of the instance is preferred over the declared class; static calls
            // pass a null src and fall back to clazz.
            final String className = src != null ? src.getClass().getName() : clazz;
            final StackFrame frame = new StackFrame(className, method, signature);
            // attach top level frames to a common root
            if(stack.isEmpty())
                s_root.addChild(frame);
            else {
                final StackFrame parent = (StackFrame) stack.peek();
                frame.setParent(parent);
                parent.addChild(frame);
            }

            // Frames are pushed even when an equal frame already sits under the parent, so the
            // stack depth always matches the enter calls seen.
            stack.push(frame);
        }
        finally {
            suspendDispatching(false);
        }
    }

    /** 
     * Dispatch the start of a frame; does nothing
     * 
     * @param src instance on which the frame operates 
     * @param clazz source class 
     * @param method method name
     * @param signature method signature 
     */
    public static void fastMethodEnter(Object src, String clazz, String method, String signature) {
    }

    /** 
     * Dispatch the exit of a frame
     * 
     * @param src instance on which the frame operates 
     * @param clazz source class 
     * @param method method name
     * @param signature method signature 
     */
    public static void methodExit(Object src, String clazz, String method, String signature) {
        if(!isFastTracking() || isDispatchingSuspended() || isNonDispatchingThread())
            return;

        try {
            suspendDispatching(true);

            Stack stack = (Stack) s_stack.get();
            if(stack == null)
                s_stack.set(stack = new Stack());

            // An exit without a matching enter, for instance when tracking was switched on
            // mid-call, is ignored instead of throwing EmptyStackException.
            if(!stack.isEmpty())
                stack.pop();
        }
        finally {
            suspendDispatching(false);
        }
    }

    /** 
     * Dispatch the exit of a frame; does nothing
     * 
     * @param src instance on which the frame operated 
     * @param clazz source class 
     * @param method method name
     * @param signature method signature 
     */
    public static void fastMethodExit(Object src, String clazz, String method, String signature) {
    }

    public static StackFrame getCurrentFrame() {
        Stack stack = (Stack) s_stack.get();
        // With no frames on this thread, the shared root is returned, never null.
        return stack != null && !stack.empty() ? (StackFrame) stack.peek() : s_root;
    }

    /**
     * Determine whether a thread is able to be dispatched into
     * @return true if stack should not be dispatched into by this thread
     */
    public static boolean isNonDispatchingThread() {
        try {
            // Reading the thread name may run instrumented code, so dispatching is suspended
            // around it too.
            suspendDispatching(true);
    
            final String tName = Thread.currentThread().getName();
            return FLUSHER_THREAD.equals(tName) ||
                   "Allocation Transfer Thread".equals(tName) ||
                   tName.startsWith(RMI_RENEW_THREAD) ||
                   tName.startsWith(RMI_LEASE_THREAD) ||
                   tName.startsWith(TOMCAT_SCANNER_THREAD);
        }
        finally {
            suspendDispatching(false);
        }
    }

    /**
     * Clearing writes null instead of restoring the previous state, so nested suspend/resume pairs
     * do not stack; the inner resume re-enables dispatching.
     */
    public static void suspendDispatching(boolean b) {
        s_trackMonitor.set(b ? s_monitor : null);
    }

    public static boolean isDispatchingSuspended() {
        return s_trackMonitor.get() != null;
    }
}
