package com.obvelor.lisa.utils;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;
import com.obvelor.lisa.test.TestEvent;

/**
 * A simple hierarchical profiler. If the start method is used,
 * it will properly build profiles with parent child relationships
 * automatically. The static method should be used in the same
 * stack frame as the finish method.
 * <PRE>
 * Profiler p = Profiler.start(this, "operation name");
 * try {
 *    do_stuff();
 *    p.finish(testExec);
 * } catch (Throwable t) {
 *    p.finish(testExec);
 * }
 * </pre>
 * -Dlisa.profile=true to enable profiling
 */
public class Profiler {

    /**
     * The runtime
     */
    private final static Runtime RUNTIME = Runtime.getRuntime();

    /**
     * The heap at the start of the event
     */
    private final long startHeap;

    /**
     * The message to print out
     */
    private final String message;

    /**
     * The object that started this event
     */
    private final Object owner;

    /**
     * The jvm info object
     */
    private final JvmInfo jvmInfo;

    /**
     * The children of this event
    */
    private List<Profiler> children = new ArrayList<Profiler>();

    /**
     * The father of this node
     */
    private Profiler parent;

    /**
     * The size of the heap change during the activity
     */
    private long heapDelta;

    /**
     * date event started - only needed if we are printing out xml data
     */
    private Date startDate = new Date();

    /**
     * Should this be emitted as an event on finish
     */
    private boolean emitEventOnFinish = false;

    /**
     * Is profiling enabled ?
     */
    private static volatile boolean PROFILE =
        StrUtil.safeBooleanValue(Environment.getProperty("lisa.profile"), false);

    /**
     * The trace stack
     */
    private static ThreadLocal<Stack<Profiler>> stackRef = new ThreadLocal<Stack<Profiler>>() {
        // Each thread gets its own stack, so nesting is tracked per thread and profilers on
        // different threads never become parent and child.
        @Override protected synchronized Stack<Profiler> initialValue() {
            return new Stack<Profiler>();
        }
    };

    /**
     * The log object
     */
    private static Logger logger = Logger.getLogger("profiler");

    /**
     * Create a new profiler object
     * @param owner   The object that started this task
     * @param message The message to display when starting
     */
    private Profiler(Object owner, String message) {
        this.owner=owner;
        this.message=message;
        startHeap=heapSize();
        jvmInfo = new JvmInfo();
        jvmInfo.start();
    }

    public static boolean isLogging() {
    	return logger.isInfoEnabled();
    }
    
    /**
     * Returns null when profiling is off, so callers must null-check before calling finish. A
     * profiler started while another is open on the same thread becomes that profiler's child.
     */
    public static Profiler start(Object owner, String message, boolean emitEventOnFinish) {
        if (!PROFILE) return null;
        Profiler p = new Profiler(owner, message);
        if (!stackRef.get().isEmpty()) {
            p.parent = stackRef.get().peek();
            if (p.parent!=null) {
                p.parent.children.add(p);
            }
        }
        p.emitEventOnFinish = emitEventOnFinish;
        stackRef.get().push(p);
        if (isLogging()) p.logStart();
        return p;
    }

    public static Profiler start(Object owner, String message) {
        return start(owner, message, false);
    }

    /**
     * Called to log the start message
     */
    private void logStart() {
        StringBuilder sb = new StringBuilder(512);
        // The indent is taken before this profiler is pushed, so a top-level start is not
        // indented.
        int indent = stackRef.get().size();
        for (int i=0; i<indent; i++) {
            sb.append("    ");
        }
        sb.append(ModuleCore.resources.get("autogen.utils.Profiler.start", new String[]{owner.getClass().getName(), message})).append(" {");
        logger.info(sb.toString());
    }

    /**
     * Finish this profiling activity. A TestExec may be provided
     * to raise an event.
     * @param ts The TestExec to call
     */
    /** Finishes without a test run to tell. */
    public void finish() {
        finish(null);
    }

    public void finish(TestExec ts) {
        // Each finish must pair with one start on the same thread. A finish without an open
        // profiler throws instead of popping an empty stack.
        if (stackRef.get().size()==0) {
            throw new IllegalStateException(ModuleCore.resources.get("autogen.utils.Profiler.stackUnderflow", new String[0]));
        }
        // finish pops the top of the stack rather than searching for this instance, so profilers
        // must finish in reverse start order.
        Profiler p = stackRef.get().pop();
        jvmInfo.finished();
        long endHeap = heapSize();
        heapDelta = endHeap - startHeap;
        // Integer division truncates toward zero. For example, 1,572,864 bytes gives 1 MB. The
        // delta is negative if garbage collection freed memory in between.
        heapDelta /= (1024 * 1024); // convert from bytes to MB

        if (isLogging()) p.logFinish();
        // The event carries the XML of this node and all its children, so it covers the whole
        // subtree.
        if (p.emitEventOnFinish && ts!=null) {
            ts.raiseEvent(TestEvent.EVENT_PROFILE, getShortDesc(), getLongDesc());
        }
    }

    /**
     * Get the JvmInfo
     * 
     * @return The jvm info
     */
    public JvmInfo getJvmInfo() {
        return jvmInfo;
    }

    /**
     * Get the heap size
     * 
     * @return The heap size
     */
    private long heapSize() {
        // This is the heap currently in use, not the maximum heap. The value moves with garbage
        // collection.
        return RUNTIME.totalMemory() - RUNTIME.freeMemory();
    }

    /**
     * Gets the short description of what happened.
     */
    private String getShortDesc() {
        String klassName = null;
        // Classes under com.obvelor are shown by simple name. Other classes keep the full name so
        // they stay identifiable.
        if (owner.getClass().getName().startsWith("com.obvelor")) {
            klassName = owner.getClass().getSimpleName();
        } else {
            klassName = owner.getClass().getName();
        }
        String msg = ModuleCore.resources.get("autogen.utils.Profiler.status", new Object[]{klassName, jvmInfo.getWallclockMillis(), jvmInfo.getThreadCpuTimeMillis(), jvmInfo.getThreadCpuUtilizationPercent(), heapDelta});
        return msg;
    }

    /**
     * write out the xml for this node and all of its children
     */
    private void writeSubXML(PrintWriter pw, int indent) {
        // This reads the heap when the XML is written, not when the activity ended, so it can
        // differ from the state at finish.
        long heapSizeMb = heapSize() / (1024 * 1024);
        Map<String,String> attrs = new LinkedHashMap<String,String>();
        attrs.put("wallClockMs", String.valueOf(jvmInfo.getWallclockMillis()));
        attrs.put("message",message);
        if (owner.getClass().getName().startsWith("com.obvelor")) {
            attrs.put("class", owner.getClass().getSimpleName());
        } else {
            attrs.put("class", owner.getClass().getName());
        }
        attrs.put("threadTimeMs", String.valueOf(jvmInfo.getThreadCpuTimeMillis()));
        attrs.put("cpuUtilPercent", String.valueOf(jvmInfo.getThreadCpuUtilizationPercent()));
        attrs.put("heapMb", String.valueOf(heapSizeMb));
        attrs.put("deltaHeapMB", String.valueOf(heapDelta));
        // Only the root node carries the thread name and start date. Children inherit them by
        // nesting.
        if (parent==null) {
            attrs.put("threadName", Thread.currentThread().getName());
            attrs.put("started", startDate.toString());
        }
        XMLUtils.streamIndent(pw, indent);
        XMLUtils.streamOpenTag(pw, "profile", attrs, true); pw.append("\n");
        for (Profiler p : children) {
            p.writeSubXML(pw, indent+4);
        }
        XMLUtils.streamIndent(pw, indent);
        XMLUtils.streamCloseTag(pw, "profile"); pw.append("\n");
    }

    /**
     * gets the long description, the XML
     */
    private String getLongDesc() {
        StringWriter stringWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(stringWriter);
        writeSubXML(pw, 0);
        pw.flush();
        String xml = stringWriter.toString();
        return xml;
    }

    /**
     * Called to log the finish message
     */
    private void logFinish() {
        StringBuilder sb = new StringBuilder(512);
        // finish has already popped, so the stack size plus one is this profiler's depth. A
        // top-level profiler gets one level of indent on the closing brace and two on the message.
        int indent = stackRef.get().size()+1;
        for (int i=0; i<indent+1; i++) {
            sb.append("    ");
        }

        String msg = ModuleCore.resources.get("autogen.utils.Profiler.finish", new Object[]{
            owner.getClass().getSimpleName(),
            message,
            jvmInfo.getWallclockMillis(),
            jvmInfo.getThreadCpuTimeMillis(),
            jvmInfo.getThreadCpuUtilizationPercent(),
            heapDelta
        });
        sb.append(msg);
        logger.info(sb.toString());

        sb = new StringBuilder(64);
        for (int i=0; i<indent; i++) {
            sb.append("    ");
        }
        sb.append("}");
        logger.info(sb.toString());
    }

    /**
     * Disable profiling
     */
    public static void disable() {
        logger.info("Disabling profiling");
        // The flag is volatile, so other threads see the change on their next start. Profilers
        // already running still finish normally.
        PROFILE=false;
    }	

    /**
     * Is profiling enabled ?
     */
    public static boolean isEnabled() {
        return PROFILE;
    }

    /**
     * Set whether profiling is enabled
     */			
    public static void setEnabled(boolean enabled) {
        PROFILE = enabled;
        logger.info("Profiling: "+enabled);
    }
}
