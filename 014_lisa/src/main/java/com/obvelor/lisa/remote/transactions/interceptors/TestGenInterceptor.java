/*
 * Intercepts listener constructors and calls into com.obvelor.lisa classes, and stores the current
 * frame chain as text for listeners built by those classes. alwaysDispatch forces listener
 * constructors through dispatch. block then records on entry and blocks every call whose spec is
 * java.util.EventListener, while all other calls pass down. currentShadowStack produces the stored
 * text by walking from the current frame to the root.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.IntThreadLocal;
import com.obvelor.lisa.remote.utils.StackThreadLocal;

import java.util.EventListener;
import java.util.Map;

/**
 * Records, for each constructed listener from com.obvelor.lisa classes, the frame chain that was
 * active when it was created.
 */
public class TestGenInterceptor extends AbstractInterceptor
{
    private static final IntThreadLocal s_depth = new IntThreadLocal();
    private static final IntThreadLocal s_inPaint = new IntThreadLocal();
    private static final IntThreadLocal s_inMouseEvent = new IntThreadLocal();
    private static final IntThreadLocal s_inListener = new IntThreadLocal();
    private static final StackThreadLocal s_listeners = new StackThreadLocal();

    /**
     * Filled only in block, with the text from currentShadowStack as the value.
     */
    private static final Map s_heapStacks = new IdentityWeakReferenceMap();

    private static boolean s_inCursor = false;
    private static boolean s_inDispatch = false;

    /**
     * Listener constructors are intercepted for any class, and every method of com.obvelor.lisa
     * classes is intercepted as well.
     */
    protected void loadRules()
    {
        // add rules
        Rules.addIntercept("java.util.EventListener", "<init>", "*", false);
        Rules.addIntercept("com.obvelor.lisa.*", "*", "*", false);
    }

    public boolean alwaysDispatch(Object src, String spec, String clazz, String method)
    {
        // Returns true only for constructors whose object is an EventListener, whatever its class.
        return src instanceof EventListener && "<init>".equals(method);
    }

    public boolean block(boolean wayIn, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret)
    {
        if ("java.util.EventListener".equals(spec))
        {
            // Only the entry of a com.obvelor.lisa constructor is recorded; exits and other listener
            // calls are blocked without recording.
            if (wayIn && clazz.startsWith("com.obvelor.lisa") && "<init>".equals(method))
            {
                s_heapStacks.put(src, currentShadowStack());
            }

            // and block, for real ...
            return true;
        }

        // always call down
        return false;
    }

    public boolean postProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret)
    {
        // Does nothing after the call and returns false.
        return false;
    }

    /**
     * Writes one "ClassName.method" line per frame, from the current frame up through its parents.
     * With no current frame the result is an empty string; for a current frame B.run whose parent
     * is A.main it is "B.run\nA.main\n".
     */
    private static String currentShadowStack()
    {
        StringBuffer sb = new StringBuffer();

        for (TransactionFrame frame = TransactionDispatcher.getCurrentFrame(); frame != null; frame = frame.getParent())
        {
            sb.append(frame.getClassName()).append(".").append(frame.getMethod()).append("\n");
        }

        return sb.toString();
    }

}
