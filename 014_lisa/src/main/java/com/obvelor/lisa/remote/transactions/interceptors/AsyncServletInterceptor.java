package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

/**
 * Servlet 3 asynchronous requests: the work started by startAsync and finished by the
 * AsyncContext runs outside the servlet call.
 */
public class AsyncServletInterceptor extends AbstractInterceptor {
    private static final String ASYNC_CONTEXT = "javax.servlet.AsyncContext";

    public String getFeature() { return "HTTP Server"; }

    protected void loadRules() {
        addIntercept("javax.servlet.ServletRequest", "startAsync", "*", false);
        addIntercept(ASYNC_CONTEXT, "start", "(Ljava/lang/Runnable;)V", false);
        addIntercept(ASYNC_CONTEXT, "dispatch", "*", false);
        addIntercept(ASYNC_CONTEXT, "complete", "()V", false);
    }

    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if (ASYNC_CONTEXT.equals(spec)) {
            frame.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);
            frame.setAsynchronous(true);
        }
        return false;
    }
}
