package com.obvelor.lisa.repo;

/**
 * Layout versions of a project directory. V1 keeps the documents at the project root, V2 keeps
 * them under Tests and the virtual services under VirtualServices.
 */
public enum ProjectVersion {
    V1("VServices", ""),
    V2("VirtualServices", ProjectManager.TEST_DIR + "/");

    private final String vsModelDir;
    private final String docsParent;
    private ProjectManager projectManager;

    ProjectVersion(String vsModelDir, String docsParent) {
        this.vsModelDir = vsModelDir;
        this.docsParent = docsParent;
    }

    public static ProjectVersion getLatest() {
        return V2;
    }

    public synchronized ProjectManager getProjectManager() {
        if (projectManager == null) {
            projectManager = new ProjectManager() {
                public String getVSModelDir() { return vsModelDir; }
                public String getStagingDocDir() { return docsParent + getStagingDocName(); }
                public String getSuiteDir() { return docsParent + getSuiteName(); }
                public String getSubprocessesDir() { return ProjectManager.TEST_DIR + "/" + getSubprocessesName(); }
                public String getAuditDocDir() { return docsParent + getAuditDocName(); }
                public String getStagingDocName() { return ProjectManager.STAGING_DOCS; }
                public String getSuiteName() { return ProjectManager.SUITES_DIR; }
                public String getSubprocessesName() { return "Subprocesses"; }
                public String getAuditDocName() { return ProjectManager.AUDIT_DOCS; }
            };
        }
        return projectManager;
    }
}
