package com.obvelor.lisa.test;

import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A step that runs a script (in the default script language) with the test execution at hand;
 * the script's value becomes the step's response.
 */
public class ScriptNode extends TestNode {

    public static final String SCRIPT_TAG = "script";
    public static final String ON_ERROR_TAG = "onerror";

    private String script;
    private String onError;

    @Override
    public String getTypeName() {
        return getClass().getSimpleName();
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getOnError() {
        return onError;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    @Override
    public boolean canDeployToVSE() {
        return true;
    }

    @Override
    public void initialize(TestCase test, Element node) throws TestDefException {
        setScript(XMLUtils.findChildGetItsText(node, SCRIPT_TAG));
        onError = XMLUtils.findChildGetItsText(node, ON_ERROR_TAG);
    }

    @Override
    public void writeSubXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, ON_ERROR_TAG, onError);
        XMLUtils.streamTagAndChild(pw, SCRIPT_TAG, script);
    }

    @Override
    protected void execute(TestExec ts) throws TestRunException {
        if (StrUtil.isEmpty(script)) {
            ts.setLastResponse(null);
            return;
        }
        try {
            ts.setLastResponse(ScriptExecHandler.executeScript(ts, ts.parseInState(script)));
        } catch (Exception e) {
            raiseNodeFailedEvent(ts, StrUtil.isEmpty(onError) ? "abort" : onError, getName(),
                "Script of " + getName() + " failed: " + e.getMessage(), e);
        }
    }
}
