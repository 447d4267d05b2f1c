package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;

import org.w3c.dom.Element;

/**
 * Fires when a method or constructor called by the step threw an exception: the response is that
 * exception, or a dynamic object (the response or lisa.lastDynObj) whose calls hold one.
 */
@com.obvelor.lisa.annotations.Assertion(moduleKey = "com.obvelor.lisa.core.ModuleCore", nameKey = "com.obvelor.lisa.dynexec.CheckInvocationEx.name", descriptionKey = "com.obvelor.lisa.dynexec.CheckInvocationEx.description", category = {
        "java" }, controller = "com.obvelor.lisa.editor.DefaultAssertController", editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckInvocationEx extends CheckResult {

    /**
     * The assertion added to new steps that make calls: on an exception, fail the test.
     */
    public static CheckInvocationEx makeDefault() {
        CheckInvocationEx c = new CheckInvocationEx();
        c.setName(ModuleLegacy.resources.get("dynexec.checkinvex.defaultname"));
        c.setAssertTrue(true);
        c.setThen("fail");
        return c;
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("dynexec.checkinvex.typeNameMsg");
    }

    public ParameterList getCustomParameters() {
        return new ParameterList();
    }

    public void initialize(Element e) {
    }

    protected boolean evaluate(TestExec ts, Object result) {
        InvocationEx ex = null;
        if (result instanceof InvocationEx)
            ex = (InvocationEx) result;
        else if (result instanceof DynObject)
            ex = ((DynObject) result).findInvocationEx();
        Object last = ts.getStateObject("lisa.lastDynObj");
        if (ex == null && last instanceof DynObject)
            ex = ((DynObject) last).findInvocationEx();
        if (ex != null)
            setFailDetail(ex.toString());
        return ex != null;
    }
}
