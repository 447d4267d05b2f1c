package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

/**
 * Contract each interceptor implements; the three callbacks return a boolean that the dispatcher
 * acts on.
 */
public interface IInterceptor {
  boolean isDisabled();
  /** @return the feature whose weight applies to this interceptor, or null */
  String getFeature();
  /** @return the amount of data captured for the feature */
  int getWeight();
  /** @return true if the interceptor is registered for the method */
  boolean intercepts(String spec, String method, String signature);
  boolean block(boolean wayIn, Object returnValue, String spec, String clazz, String method, String signature,
                Object[] methodArgs, Object methodThrown);
  boolean preProcess(TransactionFrame frame, Object returnValue, String spec, String clazz, String method, String signature,
                     Object[] methodArgs, Object methodThrown);
  boolean postProcess(TransactionFrame frame, Object returnValue, String spec, String clazz, String method, String signature,
                      Object[] methodArgs, Object methodThrown);
}
