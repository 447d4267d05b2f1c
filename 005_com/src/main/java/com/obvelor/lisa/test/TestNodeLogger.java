/*
 * A test step that logs a configurable message. initialize reads the text of the log child
 * element, and writeSubXML writes it back under the same tag. execute expands the text against the
 * test's state, stores it as the last response and raises it as events.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Simple Logging Node
 */
@Step(nameKey = "com.obvelor.lisa.test.TestNodeLogger.name",
        descriptionKey = "com.obvelor.lisa.test.TestNodeLogger.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "utilNodes",
        controller = "com.obvelor.lisa.editor.LoggerNodeController",
        editor = "com.obvelor.lisa.editor.LoggerNodeEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.logNode",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.logNode.lg"
)
public class TestNodeLogger extends TestNode {

    private static final String TYPE_NAME = ModuleLegacy.resources.get("test.tnl.typeNameMsg",new String[0]);
    @NonNls
    private static final String LOG_PARAM = "log";

    private static Log logger = LogFactory.getLog("com.obvelor.lisa.test.TestNodeLogger");

    private String baseLog = null;

    @Override
    public boolean isQuietTheDefault() {
        return true;
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * Get the LOG message.
     */
    public String getExtendedLog() {
        return baseLog;
    }

    public void setExtendedLog(String log) {
        baseLog = log;
    }

    @Override
    public void execute(TestExec ts) {
        // The stored text is expanded through ts.parseInState before use, and the expanded result
        // also becomes the test's last response.
        String logMsg = ts.parseInState(baseLog);
        if (logger.isDebugEnabled()) {
            logger.debug("Log message: " + logMsg);
        }

        // The node-message event below is raised whatever the quiet setting; the node-response
        // event only when the step is not quiet.
        ts.setLastResponse(logMsg);

        // notify event - always - regardless of quiet
        ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, logMsg, false);

        // notify event listeners only when not quiet
        if (!isQuiet()) {
            ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, logMsg, false);
        }
    }

    @Override
    public void initialize(TestCase test, Element e) throws TestDefException {
        // A missing log element leaves an empty string rather than null.
        baseLog = XMLUtils.findChildGetItsText(e, LOG_PARAM);
        if (baseLog == null) baseLog = "";
    }

    @Override
    public void writeSubXML(PrintWriter pw) {
        // Writes under the same log tag that initialize reads, so a saved and reloaded step keeps
        // its message.
        XMLUtils.streamTagAndChild(pw, LOG_PARAM, baseLog);
    }

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved";

}
