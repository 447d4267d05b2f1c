package com.obvelor.lisa.vse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.test.TestExec;

import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A switch step with a region start and no region end compares the text from the start
 * to the end of the control content.
 */
class SwitchCaseStepTest {

    @Test
    void aRegionWithoutEndRunsToTheEndOfTheText() throws Exception {
        CaseStepEntry entry = new CaseStepEntry();
        entry.setCompareType(CaseEntry.CompareType.EXACT);
        entry.setCriteria("cdef");
        entry.setDelaySpec("");
        entry.setNextStep("matched");
        List<CaseStepEntry> entries = new LinkedList<>();
        entries.add(entry);
        StepSelectorStep step = new StepSelectorStep();
        step.setName("select");
        step.setControlContent("abcdef");
        step.setRegionStart("start");
        step.setStepsTable(entries);
        TestExec ts = TestExec.makeSimpleTestExec();
        ts.setStateValue("start", "2");

        step.execute(ts);

        assertEquals("matched", ts.getNextNode());
    }
}
