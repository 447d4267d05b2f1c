// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoFunction;

public class DefaultServerHandlerFactory {

    /** Hands every call to the one generic handler registered. */
    public static class FunctionHandlerFactory implements JCoServerFunctionHandlerFactory {

        private volatile JCoServerFunctionHandler genericHandler;

        public void registerGenericHandler(JCoServerFunctionHandler handler) {
            genericHandler = handler;
        }

        public void removeGenericHandler() {
            if (genericHandler == null) {
                throw new IllegalStateException("No generic handler registered");
            }
            genericHandler = null;
        }

        public JCoServerFunctionHandler getCallHandler(JCoServerContext serverCtx, JCoFunction function) {
            return genericHandler;
        }
    }
}
