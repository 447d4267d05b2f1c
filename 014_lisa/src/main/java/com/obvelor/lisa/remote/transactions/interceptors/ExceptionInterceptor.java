/*
 * Records exception stack traces into transaction frames. loadRules hooks both printStackTrace
 * overloads of Throwable, only when DEBUG and NO_EXCEPTIONS are off and the minor version is above
 * 4. block keeps a per-thread flag marking whether a printStackTrace call is in progress, and
 * never sinks. postProcess marks the frame as a throwable, then stores either the dispatcher's
 * stack view as XML or the trace text wrapped in stack tags, and counts the traces printed.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.dispatchers.ExceptionDispatcher;
import com.obvelor.lisa.remote.utils.VersionUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionInterceptor extends AbstractInterceptor {

    // if true throwable stack trace will include stack information
    // since the last grab...much richer stack trace
    private static boolean s_doSuperStack = Rules.getBoolean("SUPERSTACK_ENABLED", true);

    // we intercept Throwable at this level instead of all Throwables
    private static final String PRINT_STACK = "printStackTrace";
    private static final String GET_STACK = "getStackTrace";
    
    /**
     * Per-thread flag set to TRUE between the entry and exit of an intercepted printStackTrace, so
     * that postProcess skips the getStackTrace calls made while printing.
     */
    private static final ThreadLocal s_inPrint = new ThreadLocal();
    /**
     * Number of printStackTrace calls seen by postProcess; it is written and read under the lock
     * below, so that concurrent increments are not lost.
     */
    private static volatile long s_exceptionPrintedCount = 0;
    private static Object s_exceptionPrintedCountLock = new Object();


    /**
     * Overrides at runtime the SUPERSTACK_ENABLED value that was read when the class loaded.
     */
    public static void enableSuperStack(boolean flag) {
    	s_doSuperStack = flag;
	}

    protected void loadRules() {
        if (!Rules.DEBUG && !Rules.NO_EXCEPTIONS && VersionUtils.getMinorVersion()>4) {
            Rules.addIntercept("java.lang.Throwable", PRINT_STACK, "(Ljava/io/PrintStream;)V", true);
        }

        if (!Rules.DEBUG && !Rules.NO_EXCEPTIONS && VersionUtils.getMinorVersion()>4) {
            Rules.addIntercept("java.lang.Throwable", PRINT_STACK, "(Ljava/io/PrintWriter;)V", true);
        }
    }

    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method,
                         String signature, Object[] args, Object ret) {
        if (src instanceof Throwable) {
            if (PRINT_STACK.equals(method)) {
                // Entry sets TRUE and exit sets FALSE, so the flag is TRUE only inside the print.
                s_inPrint.set(wayIn ? Boolean.TRUE : Boolean.FALSE);
            }
        }
        // Always returns false, because this method only records state.
        return false;
    }

    public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method,
                               String signature, Object[] args, Object ret) {
        if (src instanceof Throwable) {
            frame.setCategory(TransactionFrame.CATEGORY_THROWABLE);

            Throwable t = (Throwable) src;
            String stack = "";

            if (PRINT_STACK.equals(method)) {	
                StringWriter sw = new StringWriter();
            	t.printStackTrace(new PrintWriter(sw));
            	stack = sw.toString();
            	
            	synchronized (s_exceptionPrintedCountLock) {
					s_exceptionPrintedCount++;
				}
            }
            
            // For any other method the text stays "", giving "<stack></stack>" unless a super
            // stack view is used.
            if (GET_STACK.equals(method)) {
                if (s_inPrint.get() != Boolean.TRUE) {
	            	StackTraceElement[] sts = (StackTraceElement[]) ret;
	            	// Starts with t.toString() and appends each element followed by CRLF. With two
	            	// elements e1 and e2 this gives toString+e1+CRLF+e2+CRLF.
	            	StringBuffer sb = new StringBuffer(t.toString());
	            	for (int i = 0; i < sts.length; i++) {
						sb.append(sts[i]).append("\r\n");
					}
	            	stack = sb.toString();
                }
            }

            if (s_doSuperStack) {
                StackView view = ExceptionDispatcher.getExceptionStack(t);
                // Falls back to the plain text when the dispatcher has no view or the view has no
                // frames.
                if (view == null || view.getFrames().isEmpty()) {
                	frame.setState("<stack>" + stack + "</stack>");
                } else {
                	frame.setState(view.toXML());
                }
                // Marks the throwable in the dispatcher only on the super stack path.
                ExceptionDispatcher.setPrinted(t);
            } else {
            	frame.setState("<stack>" + stack + "</stack>");
            }
        }
        return false;
    }
    
    public static long getExceptionPrintedCount() {
    	synchronized (s_exceptionPrintedCountLock) {
    		return s_exceptionPrintedCount;
		}
	}
}
