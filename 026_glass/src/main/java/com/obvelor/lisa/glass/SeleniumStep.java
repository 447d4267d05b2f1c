package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.sebuilder.interpreter.Assert;
import com.sebuilder.interpreter.TestRun;
import com.sebuilder.interpreter.Verify;
import com.sebuilder.interpreter.factory.ScriptFactory;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * This is the test node that gets run inside LISA.
 */
@Step(
    nameKey = "com.obvelor.lisa.glass.selenium.step.name",
    descriptionKey = "com.obvelor.lisa.glass.selenium.step.description",
    moduleKey = "com.obvelor.lisa.glass.GlassModule",
    category = "Selenium",
    controller = "com.obvelor.lisa.glass.SeleniumStepController",
    editor = "com.obvelor.lisa.glass.SeleniumStepEditor",
    iconSmall = "com.obvelor.lisa.glass.GlassModule#icon.tctree.commandexenode",
    iconLarge = "com.obvelor.lisa.glass.GlassModule#icon.tctree.commandexenode.lg")
public class SeleniumStep extends SeleniumTestNode {
    @NonNls
    public final static String copyrightNotice = "Copyright 2014 Sample Corp.  All rights reserved";

    @NonNls
    public final static String CLASS = "com.obvelor.lisa.glass.SeleniumStep";

    private final static Logger logger = Logger.getLogger(SeleniumStep.class.getName());

    private static ScriptFactory scriptFactory = new ScriptFactory();

    /**
     * Get a unique type for these objects when searching as a target for a node connection.
     *
     * @return String
     */
    public String getTypeName() throws Exception {
        return GlassModule.resources.get("com.obvelor.lisa.glass.selenium.step.name");
    }

    /**
     * Read the step's JSON from its XML definition.
     *
     * @param test the TestCase in which the xmlNode is contained
     * @param node xml node containing declaration
     */
    public void initialize(TestCase test, Element node) throws TestDefException {
        super.initialize(test, node);
        // A missing json element becomes an empty string instead of null.
        json = StrUtil.safeString(XMLUtils.findChildGetItsText(node, "json"));
    }

    /**
     * Run the Selenium step, or the referenced script when the JSON has a path.
     *
     * @param ts the executing TestExec
     */
    protected void execute(TestExec ts) throws TestRunException {
        com.sebuilder.interpreter.Step currentStep = null;
        Exception ex = null;
        TestRun testRun = null;
        boolean success = false;
        List<Long> execTime = new ArrayList<Long>();
        try {
            // Malformed JSON throws here and is reported through the onError path in finally.
            JSONObject jsonObject = new JSONObject(new JSONTokener(json));
            testRun = getTestRun(ts);
            String jsonPath = jsonObject.optString("path");
            // A "path" entry means this step runs a whole script file; without one, the object is
            // parsed as a single step.
            if (!StrUtil.isEmpty(jsonPath)) {
                String projectRoot = ts.getTestCase().getProjectRoot();
                String fname = ProjectManager.convertPropertyStringToPath(jsonPath, projectRoot);
                File scriptFile = new File(fname);
                // build and run a json script
                logger.finer("Current Selenium JSON script = " +  jsonPath);
                success = SeleniumScriptExecutor.executeScript(ts, testRun, null, scriptFile, alertAction, alertInput, execTime);
            }
            else {
                // parse the json
                currentStep = scriptFactory.parseStep(jsonObject);
                logger.finer("Current Selenium JSON step = " + json);
                success = SeleniumScriptExecutor.executeStep(ts, testRun, currentStep, alertAction, alertInput, execTime);
                // A failed step raises a failure event but not an exception, so onError handling
                // below does not run for it.
                if (!success) {
                    // fail it!
                    String msg = "com.obvelor.lisa.glass.selenium.run.step.error";
                    if (currentStep.type instanceof Verify) {
                        msg = "com.obvelor.lisa.glass.selenium.run.verify.step.error";
                    }
                    else if (currentStep.type instanceof Assert) {
                        msg = "com.obvelor.lisa.glass.selenium.run.assert.step.error";
                    }
                    // event 20: step failure
                    ts.raiseEvent(TestEvent.EVENT_ERROR, getName(), GlassModule.resources.get(msg, new String[] {json}));
                }
            }
        }
        catch (RuntimeException e) {
            ex = e;
            // Returning from catch still runs finally, which records the failure and routes it
            // through onError.
            return;
            // on error handler will handle this as needed
        }
        catch (Exception e) {
            ex = e;
            return;
            // on error handler will handle this as needed
        }
        finally {
            // event 26: the step's JSON
            ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), json);
            // The screenshot, page source and timing are recorded whether the step succeeds or
            // fails.
            takeScreenshot(ts, testRun, success, execTime);
            // always get the page source
            String html = getPageSource(ts, testRun, execTime);
            if (html != null) {
                // event 17: the page source as response
                ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), html);
                // The page source becomes the last response, so later steps can check the HTML.
                ts.setLastResponse(html);
            }

            if (ex != null) {
                // we generated an exception - summarize it
                String msg = LisaException.exceptionToString(
                        GlassModule.resources.get("com.obvelor.lisa.glass.selenium.run.step.error", new String[] {json}), 
                        getName(), ex.getMessage(), ex, true /* show stack */);
                // handle onError - no alternate handling for steps
                raiseNodeFailedEvent(ts, onError, getName(), msg, null);
            }
            setExecTimeEvent(ts, execTime);
        }
    }

    /**
     * Write subclass information back out to the disk.
     */
    public void writeSubXML(PrintWriter pw) {
        super.writeSubXML(pw);
        XMLUtils.streamTagAndChild(pw, "json", json);
    }
 }
