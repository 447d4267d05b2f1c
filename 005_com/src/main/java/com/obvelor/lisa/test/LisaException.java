package com.obvelor.lisa.test;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base exception of the test engine. It keeps the name of the node (step) where the error
 * happened, a detail text and the throwable that was caught. The caught throwable is kept in its
 * own field and is not registered as the cause, so a subclass may still call initCause.
 */
public class LisaException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String node;
    private final String detail;
    private final Throwable caught;

    public LisaException(String node, String detail, Throwable caught) {
        super(detail);
        this.node = node;
        this.detail = detail;
        this.caught = caught;
    }

    public LisaException(String detail, Throwable caught) {
        this(null, detail, caught);
    }

    public String getNode() {
        return node;
    }

    public String getDetail() {
        return detail;
    }

    public Throwable getCaught() {
        return caught;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getName());
        if (node != null && node.length() > 0)
            sb.append(" [").append(node).append(']');
        if (detail != null)
            sb.append(": ").append(detail);
        Throwable t = getCaught();
        if (t != null && t != this)
            sb.append(" (").append(t).append(')');
        return sb.toString();
    }

    /**
     * Same as exceptionToString(area, node, detail, tw, true).
     */
    public static String exceptionToString(String area, String node, String detail, Throwable tw) {
        return exceptionToString(area, node, detail, tw, true);
    }

    /**
     * Builds a readable text of an error: the area, the node and the detail on lines of their own,
     * then the throwable with its stack trace (withStack) or only the chain of its messages.
     */
    public static String exceptionToString(String area, String node, String detail, Throwable tw, boolean withStack) {
        StringBuilder sb = new StringBuilder();
        if (area != null && area.length() > 0)
            sb.append(area).append('\n');
        if (node != null && node.length() > 0)
            sb.append("Step: ").append(node).append('\n');
        if (detail != null && detail.length() > 0)
            sb.append(detail).append('\n');
        if (tw != null) {
            if (withStack) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                tw.printStackTrace(pw);
                Throwable c = tw instanceof LisaException ? ((LisaException) tw).getCaught() : null;
                int depth = 0;
                while (c != null && depth++ < 10) {
                    pw.print("Caught: ");
                    c.printStackTrace(pw);
                    c = c instanceof LisaException ? ((LisaException) c).getCaught() : null;
                }
                pw.flush();
                sb.append(sw);
            } else {
                int depth = 0;
                for (Throwable c = tw; c != null && depth++ < 10; c = nextCause(c))
                    sb.append(depth > 1 ? "Caused by: " : "").append(c).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * True if the throwable or one of its causes (or caught throwables) is an OutOfMemoryError.
     */
    public static boolean isOutOfMemoryCause(Throwable tw) {
        int depth = 0;
        for (Throwable c = tw; c != null && depth++ < 50; c = nextCause(c)) {
            if (c instanceof OutOfMemoryError)
                return true;
        }
        return false;
    }

    private static Throwable nextCause(Throwable t) {
        Throwable n = t instanceof LisaException ? ((LisaException) t).getCaught() : null;
        if (n == null || n == t)
            n = t.getCause();
        return n == t ? null : n;
    }
}
