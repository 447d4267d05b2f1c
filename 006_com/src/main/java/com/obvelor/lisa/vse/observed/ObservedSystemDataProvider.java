package com.obvelor.lisa.vse.observed;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/** 
 * Ways of getting at test data from ostensible use patterns.
 */
public abstract class ObservedSystemDataProvider {

    /** The TestExec that we are being executed under */
    private TestExec testExec;

    /** Get the editor for this provider. */
    public abstract DataProviderEditor getEditor(TestCaseInfo tci);

    /** Initialize from DOM. */
    public abstract void initialize(Element xml) throws TestDefException;

    /** Write the XML that defines this object. */
    public abstract void writeSubXML(PrintWriter buf);

    /** Get a block of samples with this run length. */
    public abstract List<Sample> fetchNextData(Date date, long runLength);

    /** Get the strategy that this provider uses to match up a Sample to an incoming request. */
    public abstract ObservedSystemMappingStrategy getMappingStrategy();

    /**
     * Set the TestExec that we are being called under.
     * @param exec
     */
    public void setTestExec(TestExec exec) {
        // Held so subclasses can reach the running test through getTestExec; null until set.
        this.testExec = exec;
    }

    /**
     * Get the TestExec that we are being called under.
     */
    public TestExec getTestExec() {
        return testExec;
    }

} // ObservedSystemDataProvider
