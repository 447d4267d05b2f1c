package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;

import java.lang.reflect.Method;

/**
 * Hooked into java.lang.reflect.Method.invoke by the hot swapper; a value other than
 * Rules.NO_HIJACK replaces the result of the reflective call.
 */
public class ReflectionInterceptor extends AbstractInterceptor {

    public static Object methodHijack(Method m, Object target, Object[] args) {
        return Rules.NO_HIJACK;
    }
}
