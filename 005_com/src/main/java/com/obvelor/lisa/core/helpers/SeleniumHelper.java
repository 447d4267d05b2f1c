package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.editor.AbstractSeleniumDlg;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.test.LisaException;

import java.util.List;

/** Used to setup and control Selenium related aspects of the editor
 *
 */
public interface SeleniumHelper extends ModuleHelper {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 CA, Inc.  All rights reserved";

    /**
     * Fully qualified name of the implementing class; it must match that class's real package and
     * name.
     */
    public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.glass.SeleniumHelperImpl";

    /**
     * Builds the Selenium dialog for the given test case editor.
     */
    public abstract AbstractSeleniumDlg createSeleniumDlg(final TestCaseEditor tce);

    /**
     * Lists the browser types Selenium can use, failing with LisaException.
     */
    public abstract List<String> getAvailableSeBrowserTypes() throws LisaException;

    /**
     * Register the Selenium Listener to a given TestCaseEditor.
     */
    void initializeSeleniumListener(TestCaseEditor tce);

    /**
     * Start the Selenium Listener if it is not started yet
      */
    void startSeleniumListener();

    /**
     * Stop the Selenium Listener if it is started
     */
    void stopSeleniumListener();
}
