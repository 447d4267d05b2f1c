package com.obvelor.lisa.testing;

import com.obvelor.lisa.DocTypes;
import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.graph.DirectedGraph;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Access data about a suite doc &lt;Suite&gt;: its defaults and its entries.
 */
public class SuiteInfo extends LisaDocInfo implements IWriteXML {

    public static final String SUITE_EXTENSION = ".ste";

    private static final String NAME_TAG = "Name";
    private static final String ID_TAG = "id";
    private static final String DOC_TAG = "Documentation";
    private static final String IN_PROJECT_TAG = "IsInProject";
    private static final String DEF_STAGING_TAG = "DefStagingDoc";
    private static final String DEF_AUDIT_TAG = "DefAuditDoc";
    private static final String DEF_CS_TAG = "DefCoordServer";
    private static final String DEF_CONFIG_TAG = "DefConfig";
    private static final String BASE_PATH_TAG = "BasePath";
    private static final String RUN_TYPE_TAG = "RunType";
    private static final String DUPLICATES_TAG = "AllowDuplicates";
    private static final String BASELINE_TAG = "Baseline";
    private static final String SETUP_TAG = "SetupTest";
    private static final String TEARDOWN_TAG = "TeardownTest";

    private String name = "Suite";
    private String id = GUID.newGUID();
    private String documentation;
    private String defStaging;
    private String defAudit;
    private String defCS;
    private String defConfig;
    private String basePath;
    private String runType = "serial";
    private boolean allowDuplicates;
    private boolean baseline;
    private String setupTest;
    private String teardownTest;
    private String suiteDocPath;
    private RunInfo runInfo;
    private final List<SuiteEntry> entries = new ArrayList<SuiteEntry>();

    public SuiteInfo() {
        super();
    }

    public SuiteInfo(LisaDocument lisaDoc) throws TestDefException {
        super();
        lisaDoc.addSourceInfoToLaunchState(getLaunchState());
        String isInProject = XMLUtils.findChildGetItsText(lisaDoc.getDoc().getDocumentElement(), IN_PROJECT_TAG);
        if (StrUtil.isEmpty(isInProject) || Boolean.parseBoolean(isInProject)) {
            setProjectRoot(lisaDoc.getProjectRoot());
            addProjectConfigPropsToLaunchState(lisaDoc.getProjectRoot());
        }
        setupSuiteDoc(lisaDoc.getDoc());
    }

    public SuiteInfo(Document suiteDoc) throws TestDefException {
        super();
        setupSuiteDoc(suiteDoc);
    }

    private void setupSuiteDoc(Document doc) throws TestDefException {
        if (!DocTypes.isValidSuiteDoc(doc)) {
            throw new TestDefException(DocTypes.getWrongTypeMsg(doc, DocTypes.SUITEDOCTYPE), null);
        }
        Element root = doc.getDocumentElement();
        name = StrUtil.isEmpty(XMLUtils.findChildGetItsText(root, NAME_TAG)) ? name
            : TestExec.parseInState(XMLUtils.findChildGetItsText(root, NAME_TAG), getLaunchState());
        String docId = XMLUtils.findChildGetItsText(root, ID_TAG);
        if (!StrUtil.isEmpty(docId)) {
            id = docId;
        }
        documentation = XMLUtils.findChildGetItsText(root, DOC_TAG);
        defStaging = XMLUtils.findChildGetItsText(root, DEF_STAGING_TAG);
        defAudit = XMLUtils.findChildGetItsText(root, DEF_AUDIT_TAG);
        defCS = XMLUtils.findChildGetItsText(root, DEF_CS_TAG);
        defConfig = XMLUtils.findChildGetItsText(root, DEF_CONFIG_TAG);
        basePath = XMLUtils.findChildGetItsText(root, BASE_PATH_TAG);
        String rt = XMLUtils.findChildGetItsText(root, RUN_TYPE_TAG);
        if (!StrUtil.isEmpty(rt)) {
            runType = rt;
        }
        allowDuplicates = Boolean.parseBoolean(XMLUtils.findChildGetItsText(root, DUPLICATES_TAG));
        baseline = Boolean.parseBoolean(XMLUtils.findChildGetItsText(root, BASELINE_TAG));
        setupTest = XMLUtils.findChildGetItsText(root, SETUP_TAG);
        teardownTest = XMLUtils.findChildGetItsText(root, TEARDOWN_TAG);
        if (XMLUtils.findChildElement(root, RunInfo.RUNDOCTAGNAME) != null) {
            runInfo = new RunInfo(root, getProjectRoot());
        }
        for (Element e : XMLUtils.getChildNodeList(root, SuiteEntry.ENTRY_TAG)) {
            entries.add(new SuiteEntry(e));
        }
    }

    /** Parses a suite line such as "testCase=path,stagingDoc=path,config=path". */
    public static SuiteEntry parseRegressionFromString(String line) {
        SuiteEntry se = new SuiteEntry();
        for (String pair : line.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if ("testCase".equalsIgnoreCase(key) || "test".equalsIgnoreCase(key)) {
                se.setType(SuiteEntry.TYPE_TEST);
                se.setSpec(value);
            } else if (SuiteEntry.TYPE_MAR.equalsIgnoreCase(key) || SuiteEntry.TYPE_MARI.equalsIgnoreCase(key)
                || SuiteEntry.TYPE_SUITE.equalsIgnoreCase(key)) {
                se.setType(key.toLowerCase());
                se.setSpec(value);
            } else if ("stagingDoc".equalsIgnoreCase(key)) {
                se.setStagingDoc(value);
            } else if ("auditDoc".equalsIgnoreCase(key)) {
                se.setAuditDoc(value);
            } else if ("cs".equalsIgnoreCase(key)) {
                se.setCoordServer(value);
            } else if ("config".equalsIgnoreCase(key)) {
                se.setConfig(value);
            }
        }
        return se;
    }

    public void makeRegressionRunners(List<RegressionRunner> l, StagedSuite ss, String cf,
                                      DirectedGraph<SuiteInfo> visited) throws TestDefException {
        for (SuiteEntry se : entries) {
            se.addRegressionRunners(l, ss, this, cf, ss.getEventSink(), visited);
        }
    }

    /** The base path of a suite without one is the directory of its document. */
    public void setDefaultBasePathFrom(String suiteSpec) {
        if (StrUtil.isEmpty(basePath) && suiteSpec != null) {
            File parent = new File(suiteSpec).getAbsoluteFile().getParentFile();
            if (parent != null) {
                basePath = parent.getPath();
            }
        }
    }

    public RunInfo getRunInfo() {
        if (runInfo == null) {
            runInfo = new RunInfo();
            runInfo.setRunName(name);
            runInfo.setProjectRoot(getProjectRoot());
        }
        return runInfo;
    }

    public void setRunInfo(RunInfo runInfo) {
        this.runInfo = runInfo;
    }

    public List<SuiteEntry> getEntries() {
        return entries;
    }

    public void addSuiteEntry(SuiteEntry entry) {
        entries.add(entry);
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getId() { return id; }
    public String getDocumentation() { return documentation; }
    public void setDocumentation(String documentation) { this.documentation = documentation; }
    public String getDefStaging() { return defStaging; }
    public void setDefStaging(String defStaging) { this.defStaging = defStaging; }
    public String getDefAudit() { return defAudit; }
    public void setDefAudit(String defAudit) { this.defAudit = defAudit; }
    public String getDefCS() { return defCS; }
    public void setDefCS(String defCS) { this.defCS = defCS; }
    public String getDefConfig() { return defConfig; }
    public void setDefConfig(String defConfig) { this.defConfig = defConfig; }
    public String getBasePath() { return basePath; }
    public void setBasePath(String basePath) { this.basePath = basePath; }
    public String getRunType() { return runType; }
    public void setRunType(String runType) { this.runType = runType; }
    public boolean isAllowDuplicates() { return allowDuplicates; }
    public void setAllowDuplicates(boolean allowDuplicates) { this.allowDuplicates = allowDuplicates; }
    public boolean isBaseline() { return baseline; }
    public void setBaseline(boolean baseline) { this.baseline = baseline; }
    public String getSetupTest() { return setupTest; }
    public void setSetupTest(String setupTest) { this.setupTest = setupTest; }
    public String getTeardownTest() { return teardownTest; }
    public void setTeardownTest(String teardownTest) { this.teardownTest = teardownTest; }
    public String getSuiteDocPath() { return suiteDocPath; }
    public void setSuiteDocPath(String suiteDocPath) { this.suiteDocPath = suiteDocPath; }

    @Override
    public void writeXML(PrintWriter ps) {
        ps.println("<?xml version=\"1.0\" ?>");
        ps.println("");
        XMLUtils.streamOpenTag(ps, DocTypes.SUITEDOCTYPE);
        XMLUtils.streamTagAndChild(ps, NAME_TAG, name);
        XMLUtils.streamTagAndChild(ps, ID_TAG, id);
        XMLUtils.streamTagAndChild(ps, DOC_TAG, documentation);
        if (getProjectRoot() != null) {
            XMLUtils.streamTagAndChild(ps, IN_PROJECT_TAG, Boolean.toString(true));
        }
        XMLUtils.streamTagAndChild(ps, DEF_STAGING_TAG, defStaging);
        XMLUtils.streamTagAndChild(ps, DEF_AUDIT_TAG, defAudit);
        XMLUtils.streamTagAndChild(ps, DEF_CS_TAG, defCS);
        XMLUtils.streamTagAndChild(ps, DEF_CONFIG_TAG, defConfig);
        XMLUtils.streamTagAndChild(ps, BASE_PATH_TAG, basePath);
        XMLUtils.streamTagAndChild(ps, RUN_TYPE_TAG, runType);
        XMLUtils.streamTagAndChild(ps, DUPLICATES_TAG, Boolean.toString(allowDuplicates));
        XMLUtils.streamTagAndChild(ps, BASELINE_TAG, Boolean.toString(baseline));
        XMLUtils.streamTagAndChild(ps, SETUP_TAG, setupTest);
        XMLUtils.streamTagAndChild(ps, TEARDOWN_TAG, teardownTest);
        if (runInfo != null) {
            runInfo.writeRunTag(ps);
        }
        for (SuiteEntry se : entries) {
            se.writeXML(ps);
        }
        XMLUtils.streamCloseTag(ps, DocTypes.SUITEDOCTYPE);
    }

    /** Suites are the same when they come from the same document; this finds nested cycles. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SuiteInfo) || suiteDocPath == null) {
            return false;
        }
        return suiteDocPath.equals(((SuiteInfo) o).suiteDocPath);
    }

    @Override
    public int hashCode() {
        return suiteDocPath == null ? System.identityHashCode(this) : suiteDocPath.hashCode();
    }

    @Override
    public String toString() {
        return suiteDocPath == null ? name : suiteDocPath;
    }
}
