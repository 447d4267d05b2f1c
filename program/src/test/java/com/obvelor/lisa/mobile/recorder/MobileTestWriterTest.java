package com.obvelor.lisa.mobile.recorder;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.mobile.appium.UIState;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.WebElementNode;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;

import org.junit.jupiter.api.Test;

/**
 * Steps recorded after a selected step lead on to the step that followed it.
 */
class MobileTestWriterTest {

    private static TestNodeInfo addNode(TestCaseInfo tci, String name) {
        TestNodeInfo node = TestNodeInfo.factory(WebElementNode.class);
        node.migrate(tci, name);
        tci.addNode(node, -1);
        return node;
    }

    @Test
    void recordedStepsKeepSuccessorOfSelectedStep() {
        TestCaseInfo tci = new TestCaseInfo("t");
        TestNodeInfo selected = addNode(tci, "first");
        TestNodeInfo successor = addNode(tci, "second");
        TestNodeInfo end = TestNodeInfo.makeFinalNode(tci);
        selected.setNextNode(successor);
        successor.setNextNode(end);

        UIState s1 = new UIState(Verb.Back, null);
        UIState s2 = new UIState(Verb.Back, null);
        s1.setNextUIState(s2);
        s2.setPreviousUIState(s1);
        new MobileTestWriter(tci, selected, (RuntimeAsset<MobileSession>) null, "1", false).buildTestSteps(s1);

        TestNodeInfo last = selected.getNextNode().getNextNode();
        assertSame(successor, last.getNextNode());
    }
}
