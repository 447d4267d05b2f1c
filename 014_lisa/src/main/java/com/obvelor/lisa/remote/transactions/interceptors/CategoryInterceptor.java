package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

public class CategoryInterceptor extends AbstractInterceptor {
    public boolean preProcess(TransactionFrame f, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        // detect anything in the axis package and mark our request as a WebService transaction (22),
        // promoting an HTTP parent (20) as well
        if (clazz.indexOf("axis") != -1 ||
            clazz.indexOf("org.jboss.ws") != -1 ||
            clazz.indexOf("com.ibm.ws.webservices") != -1) {
            // A child web-service call promotes only a direct parent that is still HTTP;
            // categories set by other rules on the parent are left alone.
            f.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
            TransactionFrame p = f.getParent();
            if (p != null &&
                p.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP) {
                p.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
            }
        }
        return false;
    }

    public boolean postProcess(TransactionFrame f, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        // detect anything in the axis package and mark our request as a WebService transaction
        if (clazz.indexOf("axis") != -1 ||
            clazz.indexOf("org.jboss.ws") != -1 ||
            clazz.indexOf("com.ibm.ws.webservices") != -1) {
            f.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
        }
        // servlet container classes are handled as HTTP transactions unless under a WebService
        else if (clazz.indexOf("javax.servlet") != -1 ||
                 clazz.indexOf("catalina") != -1 ||
                 clazz.indexOf("coyote") != -1 ||
                 clazz.indexOf("jasper") != -1 ||
                 clazz.indexOf("com.ibm.ws.webcontainer.webapp") != -1) {
            TransactionFrame p = f.getParent();
            // A servlet frame under a web-service parent inherits 22; otherwise it becomes 20
            // unless it was already marked 22 during pre-processing.
            if (p != null &&
                p.getCategory() == TransactionFrame.CATEGORY_WS_HTTP) f.setCategory(TransactionFrame.CATEGORY_WS_HTTP);
            else if (f.getCategory() != TransactionFrame.CATEGORY_WS_HTTP) f.setCategory(TransactionFrame.CATEGORY_WEB_HTTP);
        }
        // A nonzero category from the rules overrides everything decided above; the runtime class
        // is preferred over the declared name.
        int category = Rules.getCategory(src != null ? src.getClass().getName() : clazz);
        if (category != 0) f.setCategory(category);
        return false;
    }
}
