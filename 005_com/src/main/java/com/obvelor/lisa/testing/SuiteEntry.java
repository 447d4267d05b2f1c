package com.obvelor.lisa.testing;

import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.graph.DirectedGraph;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * One line of a suite document: a test, a model archive (info), a nested suite, or the tests of a
 * directory (tree).
 */
public class SuiteEntry {

    public static final String ENTRY_TAG = "Entry";
    public static final String TYPE_ATTR = "type";
    public static final String ACTIVE_ATTR = "active";
    public static final String SPEC_TAG = "Spec";
    public static final String FILESPEC_TAG = "FileSpec";
    public static final String STAGING_TAG = "StagingDoc";
    public static final String AUDIT_TAG = "AuditDoc";
    public static final String CS_TAG = "CoordServer";
    public static final String CONFIG_TAG = "Config";

    public static final String TYPE_TEST = "test";
    public static final String TYPE_MAR = "mar";
    public static final String TYPE_MARI = "mari";
    public static final String TYPE_SUITE = "suite";
    public static final String TYPE_DIR = "dir";
    public static final String TYPE_DIRTREE = "dirTree";

    private static final String TEST_EXT = ".tst";
    private static final String MAR_EXT = ".mar";
    private static final String MARI_EXT = ".mari";
    private static final String RSP_EXT = ".rsp";

    private String type = TYPE_TEST;
    private String spec;
    private String fileSpec;
    private String stagingDoc;
    private String auditDoc;
    private String coordServer;
    private String config;
    private boolean active = true;

    public SuiteEntry() {
    }

    public SuiteEntry(Element entry) {
        if (!StrUtil.isEmpty(entry.getAttribute(TYPE_ATTR))) {
            type = entry.getAttribute(TYPE_ATTR);
        }
        active = !"false".equalsIgnoreCase(entry.getAttribute(ACTIVE_ATTR));
        spec = XMLUtils.findChildGetItsText(entry, SPEC_TAG);
        fileSpec = XMLUtils.findChildGetItsText(entry, FILESPEC_TAG);
        stagingDoc = XMLUtils.findChildGetItsText(entry, STAGING_TAG);
        auditDoc = XMLUtils.findChildGetItsText(entry, AUDIT_TAG);
        coordServer = XMLUtils.findChildGetItsText(entry, CS_TAG);
        config = XMLUtils.findChildGetItsText(entry, CONFIG_TAG);
    }

    public void writeXML(PrintWriter ps) {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put(TYPE_ATTR, type);
        attrs.put(ACTIVE_ATTR, String.valueOf(active));
        XMLUtils.streamOpenTag(ps, ENTRY_TAG, attrs);
        ps.println();
        XMLUtils.streamTagAndChild(ps, SPEC_TAG, spec);
        XMLUtils.streamTagAndChild(ps, FILESPEC_TAG, fileSpec);
        XMLUtils.streamTagAndChild(ps, STAGING_TAG, stagingDoc);
        XMLUtils.streamTagAndChild(ps, AUDIT_TAG, auditDoc);
        XMLUtils.streamTagAndChild(ps, CS_TAG, coordServer);
        XMLUtils.streamTagAndChild(ps, CONFIG_TAG, config);
        XMLUtils.streamCloseTag(ps, ENTRY_TAG);
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getSpec() { return spec; }
    public void setSpec(String spec) { this.spec = spec; }
    public String getFileSpec() { return fileSpec; }
    public void setFileSpec(String fileSpec) { this.fileSpec = fileSpec; }
    public String getStagingDoc() { return stagingDoc; }
    public void setStagingDoc(String stagingDoc) { this.stagingDoc = stagingDoc; }
    public String getAuditDoc() { return auditDoc; }
    public void setAuditDoc(String auditDoc) { this.auditDoc = auditDoc; }
    public String getCoordServer() { return coordServer; }
    public void setCoordServer(String coordServer) { this.coordServer = coordServer; }
    public String getConfig() { return config; }
    public void setConfig(String config) { this.config = config; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    public boolean isTypeDir() {
        return TYPE_DIR.equals(type);
    }

    public boolean isTypeDirTree() {
        return TYPE_DIRTREE.equals(type);
    }

    /**
     * A relative path is taken relative to the base path; an absolute path, a URL or a path
     * still holding a property is returned as it is.
     */
    public static String applyBasePath(String basePath, String path) {
        if (StrUtil.isEmpty(basePath) || StrUtil.isEmpty(path) || path.contains("{{") || path.indexOf(':') > 1
            || new File(path).isAbsolute()) {
            return path;
        }
        return new File(basePath, path).getPath();
    }

    /** @return true when the file filter of a directory entry names test or archive files */
    public static boolean isStringSuffixAsTstOrMar(String filespec) {
        return filespec != null && (filespec.endsWith(TEST_EXT) || filespec.endsWith(MAR_EXT));
    }

    /**
     * A null pattern takes every file. When the filter names test files, the response file of a
     * taken test is taken too.
     */
    public static boolean isFileTypeMatchRegex(Pattern pattern, boolean suffixAsTstOrMar, String name) {
        if (pattern == null || pattern.matcher(name).matches()) {
            return true;
        }
        return suffixAsTstOrMar && name.endsWith(RSP_EXT)
            && pattern.matcher(name.substring(0, name.length() - RSP_EXT.length()) + TEST_EXT).matches();
    }

    /**
     * Adds the runners of this entry to the list; nested suites are read through the staged suite so
     * cycles are found.
     */
    public void addRegressionRunners(List<RegressionRunner> l, StagedSuite ss, SuiteInfo si, String cf,
                                     GenericEventSink sink, DirectedGraph<SuiteInfo> visited) throws TestDefException {
        String path = resolve(si, spec);
        String staging = resolve(si, StrUtil.isEmpty(stagingDoc) ? si.getDefStaging() : stagingDoc);
        String audit = resolve(si, StrUtil.isEmpty(auditDoc) ? si.getDefAudit() : auditDoc);
        String cs = TestExec.parseInState(StrUtil.isEmpty(coordServer) ? si.getDefCS() : coordServer, si.getLaunchState());
        String cfg = StrUtil.isEmpty(config) ? (StrUtil.isEmpty(si.getDefConfig()) ? cf : resolve(si, si.getDefConfig()))
            : resolve(si, config);
        String suitePath = si.getSuiteDocPath();

        if (TYPE_SUITE.equals(type)) {
            if (!active) {
                return;
            }
            try {
                ss.addRegressions(l, path, cfg, si, visited);
            } catch (TestDefException e) {
                throw e;
            } catch (Exception e) {
                throw new TestDefException(path, e);
            }
        } else if (isTypeDir() || isTypeDirTree()) {
            File dir = new File(path);
            if (!dir.isDirectory()) {
                throw new TestDefException(path, null);
            }
            String filter = TestExec.parseInState(fileSpec, si.getLaunchState());
            addDir(l, ss, dir, StrUtil.isEmpty(filter) ? null : Pattern.compile(filter), staging, cfg, cs, audit, suitePath);
        } else {
            addFile(l, ss, type, path, staging, cfg, cs, audit, suitePath);
        }
    }

    private String resolve(SuiteInfo si, String s) {
        if (StrUtil.isEmpty(s)) {
            return s;
        }
        return applyBasePath(si.getBasePath(), TestExec.parseInState(s, si.getLaunchState()));
    }

    private void addDir(List<RegressionRunner> l, StagedSuite ss, File dir, Pattern pattern, String staging, String cfg,
                        String cs, String audit, String suitePath) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                if (isTypeDirTree()) {
                    addDir(l, ss, f, pattern, staging, cfg, cs, audit, suitePath);
                }
            } else if (pattern == null || pattern.matcher(name).matches()) {
                String fileType = name.endsWith(TEST_EXT) ? TYPE_TEST
                    : name.endsWith(MARI_EXT) ? TYPE_MARI : name.endsWith(MAR_EXT) ? TYPE_MAR : null;
                if (fileType != null) {
                    addFile(l, ss, fileType, f.getPath(), staging, cfg, cs, audit, suitePath);
                }
            }
        }
    }

    private void addFile(List<RegressionRunner> l, StagedSuite ss, String fileType, String path, String staging,
                         String cfg, String cs, String audit, String suitePath) {
        if (TYPE_MAR.equals(fileType)) {
            if (active) {
                l.add(new RegressionRunner(ss, path, cs, audit, suitePath));
            }
        } else if (TYPE_MARI.equals(fileType)) {
            l.add(new RegressionRunner(ss, path, cs, audit, suitePath, active));
        } else {
            l.add(new RegressionRunner(ss, staging, path, cfg, cs, audit, suitePath, active));
        }
    }

    @Override
    public String toString() {
        return type + "=" + spec;
    }
}
