/*
 * An assertion that runs a user script through TestExec and passes when the script's result
 * converts to true. The script text comes from the "script" child element in initialize, or from
 * setScript. Editors see it as one script-typed parameter. evaluate fails on an empty script, on a
 * result that does not convert to true, and on any throwable raised while running. In the last two
 * cases it records a fail detail that includes the script.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@com.obvelor.lisa.annotations.Assertion(moduleKey = "com.obvelor.lisa.core.ModuleCore", nameKey = "com.obvelor.lisa.test.AssertByScript.name", descriptionKey = "com.obvelor.lisa.test.AssertByScript.description", category = { "other" }, controller = "com.obvelor.lisa.editor.DefaultAssertController", editor = "com.obvelor.lisa.editor.AssertScriptEditor")
public class AssertByScript extends CheckResult {
    private static Log log = LogFactory.getLog(AssertByScript.class.getName());

    @com.obvelor.lisa.annotations.NonNls
    public static final String SCRIPT = "script";

    public static final String SCRIPT_DESC = ModuleCore.resources.get("autogen.test.AssertByScript.str.1");

    // Starts as a localized default script, which initialize replaces with the text read from XML.
    private String script = ModuleCore.resources.get("autogen.test.AssertByScript.str.2");

    public AssertByScript() {
        super();
    }

    public String getTypeName() {
        return ModuleCore.resources.get("autogen.test.AssertByScript.str.3");
    }

    public void setScript(String s) {
        script = s;
    }

    public String getScript() {
        return script;
    }

    public ParameterList getCustomParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(SCRIPT_DESC, SCRIPT, script, TestExec.SCRIPT_PARAM_TYPE));
        return pl;
    }

    protected boolean evaluate(TestExec ts, Object result) {
        try {
            // An empty script fails the assertion with a warning instead of executing anything.
            if (StrUtil.isEmpty(script)) {
                ts.warn(getName(), "Script is empty, so we assume false");
                return false;
            }
            // execute script and pass back through value
            Object o = ts.executeScript(script);
            if (log.isDebugEnabled()) {
                if (o == null) {
                    log.debug("Script exec returned null");
                } else {
                    log.debug("Script exec returned type " + o.getClass().getName() + " and value [" + o.toString()
                            + "]");
                }
            }
            // The default is false, so a result that cannot be read as a boolean makes the
            // assertion fail.
            boolean eval = TestExec.convertStateBoolean(o, false); // defaults
                                                                   // false so
                                                                   // to flip
                                                                   // this

            // set on failure if failed
            if (!eval) {
                // The detail carries the script, the result's class name or "null", and its string
                // value, so a reader can see why it did not count as true.
                setFailDetail(ModuleCore.resources.get(
                        "autogen.test.AssertByScript.str.4",
                        new String[] { script, o == null ? "null" : o.getClass().getName(), String.valueOf(o) }));
            }
            return eval;
        } catch (Throwable solongasIdontblowup) {
            setFailDetail(ModuleCore.resources.get("autogen.test.AssertByScript.str.5",
                    new String[] { script, solongasIdontblowup.toString() }));
            return false; // like others where they handle exceptions
        }
    }

    public void initialize(Element rNode) throws TestDefException {
        // Overwrites the default script with the text of the "script" child element.
        script = XMLUtils.findChildGetItsText(rNode, SCRIPT);
    }

}
