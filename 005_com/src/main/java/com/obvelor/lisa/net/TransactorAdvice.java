package com.obvelor.lisa.net;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.advice.TimeAdvice;

/**
 * Advice raised when remote calls take more than the threshold share of a minute.
 */
class TransactorAdvice extends TimeAdvice {
    private static final long serialVersionUID = 1L;

    TransactorAdvice() {
        super("RemoteCalls");
        setCanAutoFix(false);
    }

    @Override
    public void oneMinuteObservation(float percent) {
        raise(ModuleCore.resources.get("autogen.net.TransactorAdvice.str.0", new Object[] { Float.valueOf(percent) }));
    }

    @Override
    public String getRecommendation() {
        return ModuleCore.resources.get("autogen.net.TransactorAdvice.str.1", new String[0]);
    }
}
