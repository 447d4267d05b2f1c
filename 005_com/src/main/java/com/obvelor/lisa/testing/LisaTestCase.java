package com.obvelor.lisa.testing;

/**
 * A test of a suite run as it is reported: its name, documentation and the documents it comes
 * from.
 */
public interface LisaTestCase {

    String getLisaTestName();

    String getDocumentation();

    String getTestCasePath();

    String getStagingDocPath();

    String getSuitePath();
}
