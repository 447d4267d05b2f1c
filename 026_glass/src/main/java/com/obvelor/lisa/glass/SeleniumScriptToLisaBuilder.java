package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.util.StrUtil;
import com.sebuilder.interpreter.IO;
import com.sebuilder.interpreter.Locator;
import com.sebuilder.interpreter.Script;
import com.sebuilder.interpreter.Step;
import com.sebuilder.interpreter.Store;
import com.sebuilder.interpreter.SuiteEntry;
import com.sebuilder.interpreter.Verify;
import com.sebuilder.interpreter.factory.ScriptFactory;
import com.sebuilder.interpreter.steptype.Print;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds LISA elements based on the input Selenium JSON.
 */
public class SeleniumScriptToLisaBuilder {
    @NonNls
    public final static String copyrightNotice = "Copyright 2014 Sample Corp.  All rights reserved";

    @NonNls
    public final static String CLASS = "com.obvelor.lisa.glass.SeleniumScriptToLisaBuilder";

    private final static Logger logger = Logger.getLogger(SeleniumScriptToLisaBuilder.class.getName());

    /**
     * Given a script file path, check project for variable and create Script object.
     * 
     * @param scriptFile the selenium script file path
     * @param testCaseInfo the LISA test case
     * @return Script that engine will use
     * @throws FileNotFoundException if the script file cannot be found
     * @throws IOException if the script file cannot be read
     * @throws JSONException if the script content is not valid JSON
     */
    public static Script getScript(String scriptFile, TestCaseInfo testCaseInfo) throws FileNotFoundException, IOException, JSONException {
        // A null test case is allowed, in which case the path is converted without a project root.
        String projectRoot = testCaseInfo != null ? testCaseInfo.getProjectRoot() : null;
        scriptFile = ProjectManager.convertPropertyStringToPath(scriptFile, projectRoot);
        String jsonContent  = ModelArchiveUtils.readSeleniumJSON(new File(scriptFile));
        return getScript(jsonContent);
    }
    
    /**
     * Given the JSON content for a Selenium Script or Suite, create Script object.
     * 
     * @param jsonContent the selenium script/suite content to be converted
     * @return Script that engine will use
     * @throws IOException if the content cannot be read
     * @throws JSONException if the content is not valid JSON
     */
    public static Script getScript(String jsonContent) throws IOException, JSONException {
        Script script = null;
        try {
            // IO.read handles single scripts; suites surface as a SuiteException that carries the
            // member paths.
            script = IO.read(jsonContent);
        }
        catch (ScriptFactory.SuiteException e) {
            // support a suite script file - index on suites
            JSONObject jobj = new JSONObject(jsonContent);
            String type = jobj.optString("type");
            // The result can be null: a SuiteException whose JSON type is not "suite" leaves
            // script unset.
            if (type != null && type.equals("suite")) {
                script = new Script();
                script.type = "suite";
                // getString and getInt throw JSONException when either version field is absent
                // from a suite.
                script.seleniumVersion = jobj.getString("seleniumVersion");
                script.formatVersion = jobj.getInt("formatVersion");
                // get the paths to the individual suite items
                for (String path : e.getPaths()) {
                    // Each suite member is recorded as a "local" entry by path only; the members
                    // are not loaded here.
                    script.suiteEntries.add(new SuiteEntry("local", path));
                }
            }
        }
        return script;
    }

    /**
     * Is this Selenium JSON being reimported? Look for the 'lisa' ids in steps.
     *
     * @param script the parsed Selenium script
     * @return true if any step carries a 'lisa' id
     */
    public static boolean isReimport(Script script) {
        boolean reimport = false;
        // The first step carrying a "lisa" uid is enough to treat the whole script as a reimport.
        for (Step step : script.steps) {
            if (step.stringParams.get("lisa") != null) {
                reimport = true;
                break;
            }
        }
        return reimport;
    }

    /**
     * Build out the LISA equivalent for each JSON step.
     *
     * Attempt to figure out steps that have changed, hand edited, etc. We literally want to merge steps here.
     *
     * @param script the parsed Selenium script
     * @param testCaseInfo the LISA test case to build into
     * @throws Exception if a step cannot be built
     */
    public static void buildStep(Script script, TestCaseInfo testCaseInfo) throws Exception {
        // different handling for first-time import and reimports
        boolean reimport = isReimport(script);

        // On a first import, every step becomes a new node appended in script order, with a name
        // made unique against the test case.
        if (!reimport) {
            // can create the items in one loop
            for (Step step : script.steps) {
                String name = step.type.getClass().getSimpleName() + getStepInfo(step);
                String prettyJson = step.toJSON().toString(4);
                SeleniumStepController stepController = getNewStep(testCaseInfo, name, prettyJson,
                        step.type instanceof Verify, true/*get unique name*/);
                // add node to the end
                testCaseInfo.addNode(stepController, -1, true/* create new position */);
            }
        }
        else {
            // steps must be correlated with changes in LISA

            // counts do not match up, can be deletions, insertions, and updates
            ArrayList<TestNodeInfo> newSteps = new ArrayList<TestNodeInfo>();
            // track whether the step is newly added or revised; true means new
            ArrayList<Boolean> newAddedSteps = new ArrayList<Boolean>();
            // track deleted or moved steps
            ArrayList<Step> deleteMissingSteps = new ArrayList<Step>();

            // check to see if steps still exist in new model
            for (Step step : script.steps) {
                // A step stays out of newSteps when stepController stays null, unless it was added
                // directly as a kept non-Selenium node.
                SeleniumStepController stepController = null;
                // holds the existing step uid in LISA
                String oldStepUid = step.stringParams.get("lisa");
                // no longer needed
                step.stringParams.remove("lisa");
                String prettyJson = step.toJSON().toString(4);
                String newStepName = null;

                boolean isOtherLisaStep = false;
                // A reimported step without a uid is treated as new, and its name is made unique
                // only later, against newSteps.
                if (oldStepUid == null) {
                    // probably hand edited by user, create as a new step
                    newStepName = step.type.getClass().getSimpleName() + getStepInfo(step);
                    stepController = getNewStep(testCaseInfo, newStepName, prettyJson,
                            step.type instanceof Verify, false/* no unique name lookup */);
                }
                else {
                    // get id of old step and try to find it
                    if (step.type instanceof Print) {
                        String text = step.stringParams.get("text");
                        // A Print whose text starts with PSEUDO_PRINT_TEXT stands for a LISA step
                        // that is not Selenium, and it is never replaced from the JSON.
                        if (text != null && text.startsWith(SeleniumDlg.PSEUDO_PRINT_TEXT)) {
                            isOtherLisaStep = true;
                        }
                    }
                    // find the old node
                    TestNodeInfo newNode;
                    TestNodeInfo existingNode = testCaseInfo.findNodeByUid(oldStepUid);
                    if (existingNode == null) {
                        if (isOtherLisaStep) {
                            // looks like this step went away
                            deleteMissingSteps.add(step);
                            // A placeholder whose LISA node no longer exists is dropped, and it is
                            // removed from the script below.
                            continue;
                        }
                        // create a new step (same as non-reimport)
                        // probably hand edited by user, create as a new step
                        newStepName = step.type.getClass().getSimpleName() + getStepInfo(step);
                        stepController = getNewStep(testCaseInfo, newStepName, prettyJson,
                                step.type instanceof Verify, false/* no unique name lookup */);
                    }
                    else {
                        // step exists, add it in (copying it to new Graph), may have to update with
                        // new Selenium JSON here if variable step
                        if (!isOtherLisaStep) {
                            // update existing step
                            SeleniumStepEditor editor = (SeleniumStepEditor) existingNode.getEditor();
                            // An existing Selenium step keeps its node and uid, and only its JSON
                            // is overwritten.
                            stepController = (SeleniumStepController) editor.getController();
                            stepController.getStep().setJson(prettyJson);
                        }
                        else {
                            // keep the existing step, this is a test step or non-Selenium print
                            // we will wire it back into the Test Case further on
                            CustomEditor editor = existingNode.getEditor();
                            Controller lisaController = editor.getController();
                            newNode = lisaController.getTestNode();
                            newSteps.add(newNode);
                            newAddedSteps.add(Boolean.FALSE/* not new */);
                        }
                    }
                }
                if (stepController != null) {
                    newSteps.add(stepController);
                    // The flag is TRUE only when a name was generated, meaning the node was
                    // created here and needs a unique name.
                    newAddedSteps.add(newStepName != null ? Boolean.TRUE : Boolean.FALSE);
                }
            }

            // delete deleted steps
            for (Step s : deleteMissingSteps) {
                // LISA equivalent will also be deleted - it is gone from the JSON image
                script.steps.remove(s);
            }

            // save connections - create list first to avoid concurrency issues
            List<TestNodeInfo> oldSteps = new ArrayList<TestNodeInfo>();
            // Only the last node found with a next link is remembered, and it is reused as the end
            // target of the rebuilt chain.
            String lastGotoName = null;
            // The nodes are copied into a list first, because deleting while iterating over
            // getVisibleNodes would change the collection during the loop.
            for (TestNodeInfo n : testCaseInfo.getVisibleNodes()) {
                if (n.getNextNode() != null) {
                    // remember the target of the last outgoing connection
                    lastGotoName = n.getNextNode().getName();
                }
                oldSteps.add(n);
            }

            // now delete all old steps from LISA
            for (TestNodeInfo n : oldSteps) {
                // Every old node is removed, including the kept ones, which are added back from
                // newSteps in the new order.
                testCaseInfo.deleteStepInformation(n);
            }

            // now reset connection and node existence
            for (int i = 0; i < newSteps.size(); i++) {
                TestNodeInfo n = newSteps.get(i);
                // newSteps and newAddedSteps are filled in step with each other, so index i refers
                // to the same step in both.
                if (newAddedSteps.get(i)) {
                    // this is newly added - need to fix name!
                    String currName = n.getName();
                    String uniqueName = n.createUniqueName(newSteps, currName);
                    n.setName(uniqueName);
                }
                else if (n.getEditor() instanceof SeleniumStepEditor) {
                    // check onFailure - if the child was deleted, this needs to be reallocated
                    SeleniumStepEditor editor = (SeleniumStepEditor) n.getEditor();
                    SeleniumStepController ctrl = (SeleniumStepController) editor.getController();
                    String onErrorName = ctrl.getStep().getOnError();
                    boolean found = "continue".equals(onErrorName);
                    for (TestNodeInfo node : newSteps) {
                        // An onError target that no longer exists among the rebuilt steps,
                        // compared without regard to case, falls back to "fail".
                        if (node.getName().equalsIgnoreCase(onErrorName)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        ctrl.getStep().setOnError("fail");
                    }
                }
            }

            // re-root steps properly
            for (int i = 0; i < newSteps.size(); i++) {
                TestNodeInfo n = newSteps.get(i);
                // Adding at index i makes the graph order follow the JSON order, and each node
                // links to the one after it.
                testCaseInfo.addNode(n, i, true/* create new position */);
                if (i < newSteps.size() - 1) {
                    n.setNextNode(newSteps.get(i + 1));
                }
                else {
                    // connect to last node, assumes FINAL node
                    TestNodeInfo end = null;
                    if (lastGotoName != null) {
                        // When the old end node cannot be found or none was recorded, a new FINAL
                        // node ends the chain.
                        end = testCaseInfo.findNode(lastGotoName);
                    }
                    if (end == null) {
                        end = TestNodeInfo.makeFinalNode(testCaseInfo);
                    }
                    n.setNextNode(end);
                }
            }
        }
    }

    /**
     * Get valuable info from the step to display in the tree. Look for a locator value. These are written out
     * in JSON as follows:
     *
     *      When representing a Selenium 2 By instance like `By.id("the-id")`:
     *        `{"type": "id", "value": "the-id"}`
     *      When representing the By instance `By.cssSelector(".selected")`:
     *        `{"type": "css selector", "value": ".selected"}`
     *
     * The list of tags is large. We could check on them all and figure out which is the most valueable, but let's
     * do a quick look at the common ones.
     *
     * @param step the Selenium step
     * @return a suffix for the step name, or an empty string
     */
    private static String getStepInfo(Step step) {
        // first look at locator, then at specific tags
        if (!(step.type instanceof Store)) {
            // Store steps skip locators, because their stored variable name is the more useful
            // label.
            for (Map.Entry<String, Locator> e : (step.locatorParams.entrySet())) {
                logger.finer("Selenium locator parameter, key = " + e.getKey() + ", type = " + e.getValue().type.toString() + ", value = " + e.getValue().value);
                if (e.getKey().equals("locator")) {
                    // Only ID, NAME and LINK_TEXT locators give a label; the first of these found
                    // ends the search, even when its value yields none.
                    if (e.getValue().type == Locator.Type.ID || e.getValue().type == Locator.Type.NAME || e.getValue().type == Locator.Type.LINK_TEXT) {
                        // good, return
                        if (!StrUtil.isEmpty(e.getValue().value)) {
                            // Values that contain "{{" are templated and are left out of the name,
                            // so a step like id "{{x}}" gets no suffix.
                            if (e.getValue().value.indexOf("{{") < 0) {
                                // For example, a locator of id "login" gives the suffix ": login".
                                return ": " + e.getValue().value;
                            }
                        }
                        return "";
                    }
                    // continue to look
                }
            }
        }
        // The first matching key found in the map's iteration order decides the suffix, even when
        // its value is empty.
        List<String> items = Arrays.asList("variable", "url", "title", "name", "waitTime", "identifier", "index");
        for (Map.Entry<String, String> e : step.stringParams.entrySet()) {
            if (items.contains(e.getKey())) {
                if (!StrUtil.isEmpty(e.getValue())) {
                    if (e.getValue().indexOf("{{") < 0) {
                        return ": " + e.getValue();
                    }
                }
                return "";
            }
        }
        return "";
    }

    /**
     * Create and wire the node into LISA - but do not position it yet, have builder for that.
     * @param testCaseInfo the LISA test case
     * @param name the step name
     * @param json the step's Selenium JSON
     * @param isVerifyStep whether the step is a verify step, which continues on error
     * @param getUniqueName whether to make the name unique in the test case
     * @return the new step controller
     */
    @SuppressWarnings("unchecked")
    private static SeleniumStepController getNewStep(TestCaseInfo testCaseInfo, String name, String json, boolean isVerifyStep, boolean getUniqueName) {
        SeleniumStepController stepController = new SeleniumStepController();
        // Reimports pass false here, because their names are made unique afterwards against the
        // rebuilt step list.
        stepController.migrate(testCaseInfo, getUniqueName ? stepController.createUniqueName(name) : name);
        stepController.setType(SeleniumStep.CLASS);
        stepController.getStep().setJson(json);
        stepController.getStep().onError = isVerifyStep ? "continue" : "fail";
        return stepController;
    }

    /**
     * Build a LISA step that represents this Selenium script.
     *
     * @param scriptFile the Selenium script file path
     * @param testCaseInfo the LISA test case
     * @param jsonContent the script's JSON content
     */
    @SuppressWarnings("unchecked")
    public static void buildScriptTestNode(String scriptFile, TestCaseInfo testCaseInfo, String jsonContent) {
        // LISA architecture requires controller => UI
        SeleniumScriptTestNodeController scriptController = new SeleniumScriptTestNodeController();
        // The controller must be migrated into the test case before it is typed and added, so that
        // the step exists when addNode runs.
        scriptController.migrate(testCaseInfo, scriptController.createUniqueName(GlassModule.resources.get("com.obvelor.lisa.glass.seleniumscript.name")));
        scriptController.setType("com.obvelor.lisa.glass.SeleniumScriptTestNode");
        testCaseInfo.addNode(scriptController, -1, true); // true - create new position
        // set the script file path
        scriptController.getStep().setSeleniumScript(scriptFile);
        // store the JSON so we never have to go to disk
        SeleniumScriptTestNode testNode = scriptController.getStep();
        testNode.setJson(jsonContent);
    }

    /**
     * Refresh the graph.
     */
    public static void refresh() {
        // The refresh does nothing unless a test case editor is the active panel.
        if (! (LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel() instanceof TestCaseEditor)) {
            return;
        }
        final TestCaseEditor tce = (TestCaseEditor) LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();
        if (tce != null) {
            // The graph rebuild is posted to the Swing event thread, because it touches UI
            // components.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ModelEditor me = tce.getModelEditor();
                    if (me != null) {
                        me.rebuildGraph();
                        me.revalidate();
                        me.repaint();
                    }
                }
            });
        }
    }
}
