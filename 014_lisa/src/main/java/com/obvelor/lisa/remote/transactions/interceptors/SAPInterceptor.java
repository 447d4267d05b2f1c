package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

/**
 * SAP JCo function calls.
 */
public class SAPInterceptor extends AbstractInterceptor {
    private static final String JCO_FUNCTION = "com.sap.conn.jco.JCoFunction";

    public String getFeature() { return "SAP"; }

    protected void loadRules() {
        addIntercept(JCO_FUNCTION, "execute", "*", false);
    }

    public boolean preProcess(TransactionFrame frame, Object src, String spec, String clazz, String method, String signature, Object[] args, Object ret) {
        if (JCO_FUNCTION.equals(spec)) frame.setCategory(TransactionFrame.CATEGORY_SAP);
        return false;
    }
}
