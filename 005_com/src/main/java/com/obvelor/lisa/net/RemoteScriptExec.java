package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;

import java.io.Serializable;
import java.rmi.RemoteException;

import bsh.EvalError;
import bsh.Interpreter;

/**
 * A BeanShell script run on the server side. The script sees the server object as
 * <code>server</code> and the arguments as <code>args</code>; its value is the result.
 */
public class RemoteScriptExec extends RemoteExecBase {
    private static final long serialVersionUID = 1L;

    public RemoteScriptExec(ServiceName target, String script, Serializable[] args) {
        super(target, script, args, false);
    }

    @Override
    public void execute(LisaServerObject serverObject) throws RemoteException {
        Interpreter interpreter = new Interpreter();
        try {
            interpreter.set("server", serverObject);
            interpreter.set("args", getArguments());
            Object result = interpreter.eval(getCode());
            if (result != null && !(result instanceof Serializable)) {
                throw new RemoteException("Script result is not serializable: " + result.getClass().getName());
            }
            setReturn((Serializable) result);
        } catch (EvalError e) {
            setReturn(new RemoteException(e.getMessage(), e));
        }
        arguments = null;
    }
}
