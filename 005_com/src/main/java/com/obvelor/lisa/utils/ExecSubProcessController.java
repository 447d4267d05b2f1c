package com.obvelor.lisa.utils;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The controller of a sub process step: the step itself and the sub test case it runs, read to
 * offer the parameters it needs and the properties it sets.
 */
public class ExecSubProcessController extends TestNodeInfo {

    private static final Log cat = LogFactory.getLog(ExecSubProcessController.class);

    public static final String NAME = ExecSubProcessNode.TYPE_NAME;

    private static final String STEP_KEY = "SUBPROCESS.STEP";

    private transient TestCase subTestCase;
    private transient String subTestFile;

    @Override
    public void migrate(Object testNode) {
        putAttribute(STEP_KEY, testNode);
    }

    @Override
    public void initNewOne() {
        if (getStep() == null) {
            putAttribute(STEP_KEY, new ExecSubProcessNode());
        }
    }

    public ExecSubProcessNode getStep() {
        return (ExecSubProcessNode) getAttribute(STEP_KEY);
    }

    @Override
    public void writeSubXML(PrintWriter ps) {
        getStep().writeSubXML(ps);
    }

    @Override
    public void subFillPropsReferenced(Collection<String> c) {
        getStep().fillAllPropertiesReferenced(c);
    }

    @Override
    public void subFillPropsSet(Collection<String> c) {
        getStep().fillAllPropertiesSet(c);
    }

    @Override
    public CustomEditor makeEditor() {
        return new ExecSubProcessEditor();
    }

    public String getEditorName() {
        return NAME;
    }

    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.subprocess");
    }

    /** Reads the sub test case of the file, unless it is the one read last and force is false. */
    public void refreshSubTest(boolean force, String file) {
        String path = getTestCaseInfo() == null ? file : getTestCaseInfo().getTestExec().parseInState(file);
        if (!force && subTestCase != null && StrUtil.safeEquals(path, subTestFile)) {
            return;
        }
        subTestFile = path;
        subTestCase = null;
        if (StrUtil.isEmpty(path)) {
            return;
        }
        try {
            subTestCase = TestCase.loadTestCase(TestCase.openTestCaseDoc(path), null);
        } catch (Exception e) {
            cat.debug("Cannot read the sub process " + path, e);
        }
    }

    public TestCase getSubTestCase() {
        return subTestCase;
    }

    public boolean validWorkflow() {
        return subTestCase != null;
    }

    public String getSubTestDoco() {
        return subTestCase == null ? "" : StrUtil.safeString(subTestCase.getDocumentation());
    }

    /** The properties the sub test case reads but does not set itself. */
    public ParameterList getRequiredParams() {
        ParameterList pl = new ParameterList();
        if (subTestCase == null) {
            return pl;
        }
        Set<String> read = new LinkedHashSet<String>();
        Set<String> set = new LinkedHashSet<String>();
        for (TestNode n : subTestCase.getNodesAsList()) {
            if (n instanceof PropertyUser) {
                ((PropertyUser) n).fillAllPropertiesReferenced(read);
                ((PropertyUser) n).fillAllPropertiesSet(set);
            }
        }
        read.removeAll(set);
        for (String key : read) {
            pl.addParameter(new Parameter(key, key, ""));
        }
        return pl;
    }

    /** The properties the sub test case sets, each named after the step that sets it. */
    public ParameterList getAllPropertiesSet() {
        ParameterList pl = new ParameterList();
        if (subTestCase == null) {
            return pl;
        }
        for (TestNode n : subTestCase.getNodesAsList()) {
            if (!(n instanceof PropertyUser)) {
                continue;
            }
            Set<String> set = new LinkedHashSet<String>();
            ((PropertyUser) n).fillAllPropertiesSet(set);
            for (String key : set) {
                if (!pl.containsKey(key)) {
                    pl.addParameter(new Parameter(n.getName(), key, ""));
                }
            }
        }
        return pl;
    }

    /** The properties the step copies back from the sub test case. */
    public ParameterList getPropertiesWanted() {
        ParameterList pl = new ParameterList();
        for (String key : getStep().getSaveProps()) {
            pl.addParameter(new Parameter(key, key, ""));
        }
        return pl;
    }
}
