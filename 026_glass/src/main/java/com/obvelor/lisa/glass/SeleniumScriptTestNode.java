/*
 * A test step that runs a Selenium Builder script held as JSON in the test case, falling back to a
 * script file. initialize reads the json and script path from XML and, when no JSON is embedded,
 * reads the file once at load time. writeSubXML writes both values back. execute passes the held
 * JSON to SeleniumScriptExecutor using a TestRun from the parent class, then reports the request,
 * a screenshot, the page source and the timings. The executor routes control to onError when a
 * step fails.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.sebuilder.interpreter.TestRun;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * The node representing a Selenium script.
 */
@Step(nameKey="com.obvelor.lisa.glass.seleniumscript.name", descriptionKey="com.obvelor.lisa.glass.seleniumscript.description",
      moduleKey="com.obvelor.lisa.glass.GlassModule", category="Selenium",
      controller="com.obvelor.lisa.glass.SeleniumScriptTestNodeController", editor="com.obvelor.lisa.glass.SeleniumScriptTestNodeEditor",
      iconSmall="com.obvelor.lisa.glass.GlassModule#icon.tctree.commandexenode",
      iconLarge="com.obvelor.lisa.glass.GlassModule#icon.tctree.commandexenode.lg")
public class SeleniumScriptTestNode extends SeleniumTestNode implements StepWithErrorHandler {

    /**
     * Copyright notice
     */
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

    /**
     * Class string
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.glass.SeleniumScriptTestNode";

    /**
     * The log
     */
    private static final Logger logger = Logger.getLogger(SeleniumScriptTestNode.class.getName());

    /**
     * the script path
     */
    private String seleniumScript = null;


    /**
     * {@inheritDoc}
     */
    public String getTypeName() throws Exception {
        return GlassModule.resources.get("com.obvelor.lisa.glass.seleniumscript.name", new String[]{});   
    }

    /**
     * Set the underlying definition from the XML representation.
     * 
     * @param testCase
     *              the parent test case
     * @param nde
     *              the DOM
     * @throws TestDefException
     *              if it can't comply
     */
    @Override
    public void initialize(TestCase testCase, Element nde) throws TestDefException {
        // The parent is given the testCase argument.
        super.initialize(testCase, nde);
        // Embedded JSON takes priority. The script file is read only when no JSON was stored, so
        // later edits to the file are not picked up while JSON is present.
        json = StrUtil.safeString(XMLUtils.findChildGetItsText(nde, "json"));
        seleniumScript = StrUtil.safeString(XMLUtils.findChildGetItsText(nde, "script"));
        if(StrUtil.isEmpty(json)) {
            json = getScriptContent(testCase.getProjectRoot(), seleniumScript);
        }
    }


    protected void execute(TestExec ts) throws TestRunException {
        // Convert the file path if it contains property variables
        String projectRoot = ts.getTestCase().getProjectRoot();
        String fname = ProjectManager.convertPropertyStringToPath(seleniumScript, projectRoot);
        // The file is used here only for its parent directory, which resolves relative child paths
        // when the JSON is a suite.
        File scriptFile = new File(fname);
        Exception ex = null;
        TestRun testRun = null; 
        boolean success = false ;
        List<Long> execTime = new ArrayList<Long>();
        try {
            testRun = getTestRun(ts);
            // "JSON in testcase" serves both as the script name, so suite children get names like
            // "JSON in testcase[0]", and as the path shown in messages.
            success = SeleniumScriptExecutor.executeScript(ts, testRun, null, json, "JSON in testcase", "JSON in testcase",
            						scriptFile.getParentFile(), alertAction, alertInput, execTime); 
        }catch (RuntimeException e) {
            // The exception is kept for the finally block. The return still runs the finally
            // reporting.
            ex = e;
            return;
        }catch (Exception e) {
            ex = e;
            return;
        }finally{
            // This reporting runs even if getTestRun threw, in which case testRun is still null.
            ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), json);
            takeScreenshot(ts, testRun, success, execTime);
            String html = SeleniumTestNode.getPageSource(ts, testRun, execTime);
            if (html != null) {
            	ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), html);
            	ts.setLastResponse(html);
            }
            // Only exceptions raise a node-failed event here. Failed steps have already been
            // routed to onError by the executor.
            if(ex != null){
                String msg = LisaException.exceptionToString(
                        GlassModule.resources.get("com.obvelor.lisa.glass.selenium.run.script.file.error",
                        new String[] { json }), getName(), ex.getMessage(), ex, true);                    
                raiseNodeFailedEvent(ts, onError, getName(), msg, null);
            }
            setExecTimeEvent(ts, execTime);
        }        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void writeSubXML(PrintWriter pw) {
        super.writeSubXML(pw);
        XMLUtils.streamTagAndChild(pw, "json", json);
        XMLUtils.streamTagAndChild(pw, "script", seleniumScript);
    }

    /**
     * @param seleniumScript the script to set
     */
    public void setSeleniumScript(String seleniumScript) {
        this.seleniumScript = seleniumScript;
    }

    /**
     * @return the script
     */
    public String getSeleniumScript() {
        return seleniumScript;
    }

    /**
     * @return the on error
     */
    @Override
    public String getOnError() {
        return onError;
    }

    /**
     * @param onError
     *              the new on error
     */
    @Override
    public void setOnError(String onError) {
        this.onError = onError;
    }
    
    public String getScriptContent(String projectRoot, String seleniumScript ) {

        String content = "";
        String fname = "";
        try {
            // Convert the file path if it contains property variables
            fname = ProjectManager.convertPropertyStringToPath(seleniumScript, projectRoot);
            File scriptFile = new File(fname);
            content = FileUtils.readFileToString(scriptFile);
            // remove characters before the json
            int idx = 0;
            // Any characters before the first '{' are dropped, so "x{...}" becomes "{...}".
            // Content that starts with '{' or has no '{' is left unchanged.
            if ((idx = content.indexOf('{')) > 0) {
                content = content.substring(idx);
            }
        } catch(IOException e){
            // If the read fails, content stays "", which leaves the node's json empty.
            logger.warning("Exception caught when trying to read a Selenium script file: " + fname);
        }
        return content;
    }

}
