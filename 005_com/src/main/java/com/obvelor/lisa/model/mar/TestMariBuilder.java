package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.coordinator.RunDocument;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.test.Project;

/**
 * Builds the model archive info of a test: the test case (a file, or a document of a project held
 * in memory), its configuration and its staging document (a file, or a document to embed).
 */
public class TestMariBuilder {

    private String testCaseFile;
    private Project project;
    private String testCaseAsset;
    private IWriteXML testCase;
    private String configFile;
    private String stagingFile;
    private RunDocument stagingDocument;
    private String projectName;

    public static TestMariBuilder newBuilder() {
        return new TestMariBuilder();
    }

    public TestMariBuilder testCase(String testCaseFile) {
        this.testCaseFile = testCaseFile;
        return this;
    }

    public TestMariBuilder testCase(Project project, String testCaseAsset, IWriteXML testCase) {
        this.project = project;
        this.testCaseAsset = testCaseAsset;
        this.testCase = testCase;
        return this;
    }

    public TestMariBuilder configFile(String configFile) {
        this.configFile = configFile;
        return this;
    }

    public TestMariBuilder stagingDoc(String stagingFile) {
        this.stagingFile = stagingFile;
        return this;
    }

    public TestMariBuilder stagingDoc(RunDocument stagingDocument) {
        this.stagingDocument = stagingDocument;
        return this;
    }

    /** The document is embedded under the named project when it has no file. */
    public TestMariBuilder stagingDoc(RunDocument stagingDocument, String projectName) {
        this.stagingDocument = stagingDocument;
        this.projectName = projectName;
        return this;
    }

    public ModelArchiveInfo build() {
        if (project != null) {
            return ModelArchiveInfo.createTestMARInfo(project, testCaseAsset, testCase, configFile, stagingDocument);
        }
        if (stagingDocument != null) {
            return projectName == null ? ModelArchiveInfo.createTestMARInfo(testCaseFile, configFile, stagingDocument)
                : ModelArchiveInfo.createTestMARInfo(testCaseFile, configFile, stagingDocument, projectName);
        }
        return ModelArchiveInfo.createTestMARInfo(testCaseFile, configFile, stagingFile);
    }
}
