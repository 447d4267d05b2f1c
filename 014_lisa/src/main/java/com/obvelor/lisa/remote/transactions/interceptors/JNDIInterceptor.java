/*
 * Registers three interception rules, all routed to JNDIDispatcher: the InitialContext constructor
 * that takes a Hashtable environment, and both Context.lookup overloads, by Name and by String.
 */
package com.obvelor.lisa.remote.transactions.interceptors;

import com.obvelor.lisa.remote.instrument.Rules;

/**
 * Intercepts JNDI Calls
 *
 */
public class JNDIInterceptor extends AbstractInterceptor {
    
    /**
     * Each descriptor names one exact overload, so other constructors and Context methods such as
     * bind or list are not registered here.
     */
    protected void loadRules() {
        Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JNDIDispatcher", "javax.naming.InitialContext", "<init>", "(Ljava/util/Hashtable;)V", false);
        Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JNDIDispatcher", "javax.naming.Context", "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;", false);
        Rules.addIntercept("com.obvelor.lisa.remote.transactions.dispatchers.JNDIDispatcher", "javax.naming.Context", "lookup", "(Ljava/lang/String;)Ljava/lang/Object;", false);
    }

}
