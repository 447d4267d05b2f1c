/*
 * Runs Selenium Builder JSON scripts and suites step by step against a TestRun's web driver, and
 * reports results into the LISA TestExec. A script file is read to JSON and parsed into steps. A
 * suite is recognized when parsing throws SuiteException, and its child paths are then run
 * recursively through the file overload. Each step has its parameters resolved from the state
 * store and decrypted, may be preceded by a generated waitForElementPresent step, and is followed
 * by an alert check. Timings are appended to the caller's execTime list, and page sources and
 * stored variables are written to state.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.AESCrypto;
import com.sebuilder.interpreter.Assert;
import com.sebuilder.interpreter.IO;
import com.sebuilder.interpreter.Locator;
import com.sebuilder.interpreter.Script;
import com.sebuilder.interpreter.Step;
import com.sebuilder.interpreter.StepType;
import com.sebuilder.interpreter.Store;
import com.sebuilder.interpreter.TestRun;
import com.sebuilder.interpreter.Verify;
import com.sebuilder.interpreter.factory.ScriptFactory;
import com.sebuilder.interpreter.factory.StepTypeFactory;
import com.sebuilder.interpreter.steptype.Get;
import com.sebuilder.interpreter.steptype.SaveScreenshot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.openqa.selenium.Alert;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.UnhandledAlertException;
import com.obvelor.lisa.test.TestEvent;

/**
 * Executes Selenium Builder scripts and steps, and takes action on alerts popped up during selenium execution. 
 */
public class SeleniumScriptExecutor {

    /**
     * Copyright notice
     */
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

    /**
     * Class string
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.glass.SeleniumScriptExecutor";

    /**
     * The log
     */
    private static final Logger logger = Logger.getLogger(SeleniumScriptExecutor.class.getName());

    private static final String SELENIUM = "selenium"; 
    /**
     * Every state key written here starts with this prefix. For example, a Store step for variable
     * "user" writes "selenium.user".
     */
    private static final String VARIABLE_PREFIX = SELENIUM + ".";
    /**
     * This launch-state key is read by executeStep. Any value other than a case-insensitive
     * "false", including no value, keeps the automatic wait step enabled.
     */
    private static final String ENABLE_WAITFOR_OPTION = VARIABLE_PREFIX + "enable.waitfor";		     

    /**
     * Execute a Selenium Builder json test. Creates a simple Test Execution Stack and test run which do not rely on a LISA test run.
     * 
     * @param scriptFile Selenium Script
     * @return true if the test run pass else fail
     * @throws FileNotFoundException
     * @throws IOException
     * @throws JSONException
     */
    public static boolean executeScript (File scriptFile) throws UnsupportedEncodingException, FileNotFoundException, IOException, JSONException {
    	// A standalone run builds its own TestExec and TestRun, dismisses any alert, and keeps the
    	// timings only in a local list.
    	TestExec ts = TestExec.makeSimpleTestExec();
    	TestRun testRun = new TestRun();
    	// The alert action is passed as an ordinal because handleAlert compares it against
    	// AlertActionEnum ordinals.
    	int alertAction = SeleniumTestNode.AlertActionEnum.DISMISS.ordinal(); 
    	String alertInput = ""; 
    	List<Long> execTime = new ArrayList<Long>();
    	return executeScript(ts, testRun, null, scriptFile, alertAction, alertInput, execTime);
    }
   
    /**
     * Execute a Selenium Builder json test. execution inside LISA. 
     * 
     * @param scriptFile Selenium Script
     * @param alertAction One of dismiss/accept/answer  
     * @param alertInput Input for alert (used only if alertAction is ANSWER)
     * @return true if the test run pass else fail
     * @throws FileNotFoundException
     * @throws IOException
     * @throws JSONException
     * @throws UnsupportedEncodingException 
     */
    public static boolean executeScript(TestExec ts, TestRun testRun, String suiteName, File scriptFile, int alertAction, String alertInput, List<Long> execTime) 
    			throws UnsupportedEncodingException, FileNotFoundException, IOException, JSONException
    {
        boolean success = true;
        // The last extension is stripped, so "login.json" gives "login", while a name without a
        // dot is kept whole. The result becomes part of the state keys for this script's pages.
        int i = scriptFile.getName().lastIndexOf('.');
        String nameNoExt = i > -1 ? scriptFile.getName().substring(0, i) : scriptFile.getName();
        String jsonContent = ModelArchiveUtils.readSeleniumJSON(scriptFile);
        // The absolute path is used only in log and error text. The parent directory is used to
        // resolve relative child paths when the file is a suite.
        success = executeScript(ts, testRun, suiteName, jsonContent, nameNoExt, scriptFile.getAbsolutePath(), scriptFile.getParentFile(), 
        				alertAction, alertInput, execTime); 
        return success;
    }
    
    /**
     * This method is responsible for running the JSON defined selenium test script.
     * It can also handle selenium test suite.
     * The individual selenium step times are collected in execTime and all retrieved page sources are stored in the state store.
     * 
     * @param testRun
     * @param jsonContent Selenium Script content
     * @return true if the test run pass else fail
     * @throws FileNotFoundException
     * @throws IOException
     * @throws JSONException
     */
    public static boolean executeScript(TestExec ts, TestRun testRun, String suiteName, String jsonContent, String nameNoExt, String scriptFileAbsPath, File scriptParent,int alertAction, String alertInput, List<Long> execTime) throws UnsupportedEncodingException, FileNotFoundException, IOException, JSONException
    {
        boolean success = true;
        try {
            // A ScriptFactory.SuiteException thrown from this block carries a suite's child script
            // paths. The catch below handles it by running each path, not as a failure.
            Script script = com.sebuilder.interpreter.IO.read(jsonContent);
            logger.finer("There are " + script.steps.size() + " steps " + "to be executed in " + scriptFileAbsPath);
            int idx = 0;
            for (Step step : script.steps) {
                // Each step's result is ANDed into success, so one failed Verify makes the whole
                // script fail even though later steps still run.
                boolean result = executeStep(ts, testRun, step, alertAction, alertInput, execTime);
                success = success && result;
                
                // Store the retrieved page source to State Store with the node name.
                String html = SeleniumTestNode.getPageSource(ts, testRun, execTime);
                if (html != null) {
                    // Example: for node "Login" with no suite, the first stored page goes to
                    // "selenium.Login[0].rsp". For suite child "main[1]" of script "login", the
                    // key is "selenium.Login.main[1].login[0].rsp". The idx counter advances only
                    // when a page source is stored.
                    ts.setStateValue(VARIABLE_PREFIX + (ts.getCurrentNodeName() != null ? ts.getCurrentNodeName() : "") + (suiteName != null ? "." + suiteName + "." + nameNoExt : "") + "[" + (idx++) +"]" + ".rsp", html);
                }                
                if(!result){
                    logger.log(Level.WARNING, "Execution failed on step " + idx + " of " + script.steps.size() + " in script " + scriptFileAbsPath);
                    // A failed Verify step only raises an error event and the loop continues. A
                    // failed Assert or any other failed step stops the script after the event.
                    boolean conti = false;
                    String msg = "com.obvelor.lisa.glass.selenium.run.scriptstep.error";        
                    if(step.type instanceof Verify){
                        msg = "com.obvelor.lisa.glass.selenium.run.scriptstep.verify.error";
                        conti = true;
                    }else if(step.type instanceof Assert){
                        msg = "com.obvelor.lisa.glass.selenium.run.scriptstep.assert.error";
                    }
                    ts.raiseEvent(TestEvent.EVENT_ERROR, ts.getCurrentNodeName(),
                            GlassModule.resources.get(msg,
                                new Object[] { Integer.valueOf(idx), Integer.valueOf(script.steps.size()), scriptFileAbsPath, step.toJSON().toString(4)}));
                    if(!conti){
                        // Returns false at once and skips the remaining steps. By this point the
                        // event has already been raised and, inside executeStep, the next node has
                        // been routed to onError.
                        return success;
                    }
                }
            }
        } catch(ScriptFactory.SuiteException e){
            logger.finer("There are " + e.getPaths() + " scripts to be executed in suite " + scriptFileAbsPath);
            String path = null;
            int idx = 0;
            // The project root is needed to expand property placeholders in the suite's child
            // paths.
            String projectRoot = ts.getTestCase().getProjectRoot();
            for (String p : e.getPaths()) {
                path = p;
                // Only paths containing "{{" go through property conversion. Plain paths are used
                // as written.
                if (path.contains("{{")) {
                    path = ProjectManager.convertPropertyStringToPath(path, projectRoot);
                }
                // Full paths are used as given. Relative paths are resolved against the directory
                // of the suite file.
                File childScript =  ModelArchiveUtils.isFullPath(path) ? new File(path) : new File(scriptParent, path);
                // The child receives a suite name such as "main[0]" that goes into its page-source
                // state keys. Because this goes through the file overload, a child can itself be a
                // suite.
                boolean result = executeScript(ts, testRun, nameNoExt + "[" + (idx++) +"]", childScript, alertAction, alertInput, execTime);
                success = success && result;
                if(!result){
                    logger.log(Level.WARNING, "Execution failed on script " + idx + " of " + e.getPaths().size() + " in suite " + scriptFileAbsPath);
                    ts.raiseEvent(TestEvent.EVENT_ERROR, ts.getCurrentNodeName(),
                                    GlassModule.resources.get("com.obvelor.lisa.glass.selenium.run.suitescript.error",
                                    new Object[] { Integer.valueOf(idx), Integer.valueOf(e.getPaths().size()), scriptFileAbsPath}));
                    // A failed child stops the suite only when the next node has been set to
                    // "abort". Otherwise the remaining child scripts still run.
                    if (ts.getNextNode() != null && ts.getNextNode().equals("abort"))  { // abort signal
                        return success;
                    }
                }
            }
        }  catch (Exception e){
            success = false;
            // Any other exception is logged here and rethrown to the caller, which decides how to
            // report it.
            logger.log(Level.WARNING, "Error running selenium builder script within suite.", e);
            throw e;
        }
        return success;
    }

    /**
     * Returns s, the state-substituted value, decrypted with AESCrypto when prop, the raw
     * parameter text, ends with "_enc}}", as in "{{pwd_enc}}". If decryption fails, an error event
     * is raised and the substituted text is returned unchanged so the step still runs.
     */
    private static String decrypt(TestExec ts, String prop, String s) {
        if(prop.endsWith("_enc}}")) { // if sensitive data 
            try {
                String ds = AESCrypto.decrypt(s); // s has been de-substituted 
                s = ds;
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Fail to decrypt sensitive data", ex);
                ts.raiseEvent(TestEvent.EVENT_ERROR, ts.getCurrentNodeName(),
                    GlassModule.resources.get("com.obvelor.lisa.glass.selenium.decrypt.error", new String[] { s}));
            }
        }   
        return s;
    }
 
    /**
     * Replace all selenium variables/property in the Selenium steps with value from LISA state store.
     */
    public static void convertPropertyToValue(TestExec ts, Step step) {
    	// Convert stringParams
        for(Map.Entry<String, String>e : step.stringParams.entrySet()){
            // An entry keyed "type" is left as is, with no substitution or decryption.
            if(e.getKey().equals("type")) {
                continue;
            }
            String v = ts.parseInState(e.getValue());
            // e.getValue() is read before setValue, so the "_enc}}" check sees the original
            // placeholder text rather than the substituted value.
            e.setValue(decrypt(ts, e.getValue(), v));
        }
        // Convert locatorParams
        for(Map.Entry<String, com.sebuilder.interpreter.Locator>e: step.locatorParams.entrySet()){
            String v = ts.parseInState(e.getValue().value);
            // The Locator objects are changed in place. A step object run a second time therefore
            // starts from the already substituted values.
            e.getValue().value = decrypt(ts, e.getValue().value, v);
        }
    }
    
    /**
     * Execute a step, running any required waitForElementPresent pre-processing steps and post actions.
     */
    public static boolean executeStep(TestExec ts, TestRun testRun, Step step, int alertAction, String alertInput, List<Long> execTime) throws JSONException {
    	
    	// These flags record whether the screenshot target already existed and whether deleting it
    	// worked. They decide which message is raised after the step.
    	boolean scnFileExists = false; 
    	boolean scnFileDeleted = false; 
    	String scnFile = null; 
    	
    	// Substitution runs first so that the generated wait step copies locators that are already
    	// resolved.
    	convertPropertyToValue(ts, step);
    	
    	///////
    	// WaitForElementPresent logic
    	///////
    	// Get configuration value to see if the waitForElementPresent option is enabled/disabled
    	// Executed unless explicitly set to "false"
        String config = (String)ts.getTestCase().getLaunchState().get(ENABLE_WAITFOR_OPTION);
    	// Only steps that have locators get a wait step. A missing config value counts as enabled.
    	if(step.locatorParams.size() > 0 && (config == null || !config.equalsIgnoreCase("false")) ){
            StepTypeFactory stf = new StepTypeFactory();
            com.sebuilder.interpreter.StepType st = stf.getStepTypeOfName("waitForElementPresent");
            Step waitForStep = new Step(st);
            // The map is copied, but the Locator objects it holds are shared with the real step.
            waitForStep.locatorParams = new HashMap<String, Locator>(step.locatorParams);
            waitForStep.negated = false;
            // The wait step runs as a pseudo step and its result is ignored, so the real step runs
            // even if the wait fails. Its time is still added to execTime.
            executeStep(ts, testRun, waitForStep, true, alertAction, alertInput, execTime);
        }
    	
    	///////
    	// Save Screenshot 
    	///////
    	if (step.type instanceof SaveScreenshot) { // make sure screen shot folder exists 
    		scnFile = step.stringParams.get("file"); 
            String projectRoot = ts.getTestCase().getProjectRoot();
            scnFile = ProjectManager.convertPropertyStringToPath(scnFile, projectRoot);
    		// With no separator, for example "shot.png", the file goes to <temp>/selenium/shot.png
    		// and the step's file parameter is rewritten to that path.
    		int idx = scnFile.lastIndexOf(File.separator); 
    		File newDir; 
    		if (idx < 0) {
    			newDir = new File(Environment.getTempDir(), SELENIUM); 
    			scnFile = newDir.getAbsolutePath() + File.separator + scnFile; 
    			step.stringParams.put("file", scnFile);    			
    		} else {
    			// A full path keeps its own directory. A relative path such as "img/shot.png"
    			// becomes <temp>/selenium/img/shot.png.
    			if (ModelArchiveUtils.isFullPath(scnFile)) {
        			newDir = new File(scnFile.substring(0, idx));
    			} else {
    				newDir =  new File(Environment.getTempDir(), SELENIUM + File.separator + scnFile.substring(0, idx)); 
        			scnFile = newDir.getAbsolutePath() + scnFile.substring(idx); 
        			step.stringParams.put("file", scnFile);
    			}
    		}
    		if (!newDir.exists()) {
                // If the directory cannot be created, the RuntimeException escapes through
                // executeScript to the caller.
                if(!newDir.mkdirs()) {
                    throw new RuntimeException(ModuleLegacy.resources.get("project.directory.create.error", new String[] { newDir.getAbsolutePath() }));
                }
            }
    		File newFile = new File(scnFile); 
    		if(newFile.exists()) {
    			scnFileExists = true;  
    			// The old file is removed first so that the new screenshot is not confused with an
    			// earlier one. A failed delete is reported only if the step also fails.
    			scnFileDeleted = newFile.delete(); // try to delete it before taking new screenshot
    		}
    	}

        ///////
        // Execute selenium step
        ///////
        boolean success = executeStep(ts, testRun, step, false, alertAction, alertInput, execTime);
        
        ///////
        // Post Actions
        ///////
        if(success) {
        	if (step.type instanceof Store) {
        		String variable = step.stringParams.get("variable");
        		// A Store step's variable is copied from the Selenium run into the state store
        		// under the "selenium." prefix.
        		String value = testRun.vars().get(variable);
        		ts.setStateValue(VARIABLE_PREFIX + variable, value);
        	} else if (step.type instanceof SaveScreenshot) {
        		// The message says "updated" when a file was already there before the step and
        		// "created" otherwise.
        		if (scnFileExists) {
                    ts.raiseEvent(TestEvent.EVENT_NODEMSG, ts.getCurrentNodeName(),
                            GlassModule.resources.get("com.obvelor.lisa.glass.selenium.file.updated", new String[]{scnFile}));
        		} else {
                    ts.raiseEvent(TestEvent.EVENT_NODEMSG, ts.getCurrentNodeName(),
                            GlassModule.resources.get("com.obvelor.lisa.glass.selenium.file.created", new String[]{scnFile}));
        		}
        	}
        } else {
        	if (step.type instanceof SaveScreenshot && scnFileExists && !scnFileDeleted) {
                ts.raiseEvent(TestEvent.EVENT_ERROR, GlassModule.resources.get("com.obvelor.lisa.glass.selenium.file.exists", new String[]{}), 
                                               GlassModule.resources.get("com.obvelor.lisa.glass.selenium.file.exists.error", new String[]{scnFile}));
        	}
        	// On failure, control is routed to the node's onError target. For a SeleniumStep this
        	// always happens. Otherwise the current node is treated as a SeleniumScriptTestNode,
        	// and Verify failures do not reroute.
        	TestNode tn = ts.getCurrentNode();
        	if(tn instanceof SeleniumStep){
        		SeleniumStep s = (SeleniumStep)tn;
        		ts.setNextNode(s.onError);
            }else{
        		SeleniumScriptTestNode s = (SeleniumScriptTestNode)tn;
        		if(!(step.type instanceof Verify)){ // never break on verify
        		    ts.setNextNode(s.onError);
        		}
            }
        }
        
        // Need to check for new Alerts. This is special case where alert shows after a Step successfully 
        // completed. 
        long s = System.currentTimeMillis();
        // The alert check runs after every step, and its duration is appended too. Each call to
        // this method therefore adds at least two execTime entries, and three when a wait step
        // ran.
        boolean procAlert = handleAlert(testRun, alertAction, alertInput); 
        long exec = System.currentTimeMillis() - s;
	    execTime.add(Long.valueOf(exec));
        if( procAlert ) {
        	logger.warning("Found and processed alert after Selenium step execution.");
        }
    	return success; 
    }
    
    /**
     * Runs one step on the TestRun, starting the remote driver on first use and reporting its
     * capabilities once. An UnhandledAlertException is answered with the configured alert action,
     * and the step then counts as failed because result stays false. The step's time is appended
     * in finally, even when another exception escapes.
     */
    private static boolean executeStep(TestExec ts, TestRun testRun, Step step, boolean isPsuedo, int alertAction, String alertInput, List<Long> execTime) {
    	boolean result = false;
    	boolean writeBrowserInfo = false;
    	// Write out Web Driver's capabilities, but only when the driver is first initialized
    	if(testRun.driver() == null) {
            writeBrowserInfo = true;
            testRun.initRemoteWebDriver();
        } 
        long s = System.currentTimeMillis();
        try {
        	result = testRun.executeStep(step, isPsuedo);
        } catch (UnhandledAlertException e) {
        	logger.warning("Found alert during Selenium step execution, ready to process.");
        	handleAlert(testRun, alertAction, alertInput);
        } finally {
        	long exec = System.currentTimeMillis() - s;
        	execTime.add(Long.valueOf(exec));
        	if (writeBrowserInfo) {
        		if (testRun.getDriver() != null && testRun.getDriver().getCapabilities() != null) {
        			String newline = System.getProperty("line.separator");
                    // Log web driver capabilities chosen for this web driver  
                 	Capabilities caps = testRun.getDriver().getCapabilities();
        	        StringBuilder sb = new StringBuilder(128); 
                    // Each capability is written as one "key = value" line, both into a node
                    // message event and into the log.
                    for(Map.Entry<String, ?> e : caps.asMap().entrySet()) {
                    	sb.append(e.getKey()).append(" = ").append(e.getValue().toString()).append(newline);
                    }
                    ts.raiseEvent(TestEvent.EVENT_NODEMSG,
                            GlassModule.resources.get("web.real.driver.capabilities", new String[]{}),
                            sb.toString()); 
                    logger.info("Selenium Web Driver Capabilities : " + newline + sb.toString());
                }
        	}
        }
        
        // Any exception in this post-step block is ignored, so the step's result is returned
        // unchanged.
        try { 
	        // After a Get in Internet Explorer, when the web driver config has acceptSslCerts set
	        // to Boolean true, the page's "overridelink" element is clicked through a javascript
	        // URL. Its time is added to execTime as a separate entry.
	        if (step.type instanceof com.sebuilder.interpreter.steptype.Get) {
        		// Certs issue handling using IE Driver
	        	if (testRun.getDriver().getCapabilities() != null) {
					String browserName = testRun.getDriver().getCapabilities().getBrowserName();
					if (browserName != null && browserName.equalsIgnoreCase("internet explorer")) {
						if (testRun.getWebDriverConfig() != null) {
							Object acceptSslCerts = testRun.getWebDriverConfig().get("acceptSslCerts");
							if (acceptSslCerts != null && acceptSslCerts instanceof Boolean
									&& ((Boolean) acceptSslCerts).booleanValue()) {
		                        logger.info("Perform 'acceptSslCerts' capability for IE");
		                        long start = System.currentTimeMillis();
	                        	testRun.getDriver().navigate().to("javascript:document.getElementById('overridelink').click();");
                    			long exec = System.currentTimeMillis() - start;
	                			execTime.add(Long.valueOf(exec));
							}
						}        							}
					}
	        	}
        } catch (Exception e) {
        	
        }

    	return result; 
    }
    
    /**
     * Returns false when there is no driver or no alert is open. Otherwise it applies alertAction,
     * compared against AlertActionEnum ordinals, and returns true. An action that matches none of
     * the three leaves the alert open but still returns true.
     */
    private static boolean handleAlert(TestRun testRun, int alertAction, String alertInput) {
        if(testRun.driver() == null) {
            return false; 
        } 
		try {
			Alert alert = testRun.driver().switchTo().alert();
			if (alertAction == SeleniumTestNode.AlertActionEnum.DISMISS.ordinal()) {
				alert.dismiss();
			} else if (alertAction == SeleniumTestNode.AlertActionEnum.ANSWER.ordinal()) {
				// ANSWER types alertInput into the prompt before accepting it.
				alert.sendKeys(alertInput);
				alert.accept();
			} else if (alertAction == SeleniumTestNode.AlertActionEnum.ACCEPT.ordinal()) {
				alert.accept();
			}
		} catch (NoAlertPresentException e1) {
			return false;
		}
		return true; 
    }
}
