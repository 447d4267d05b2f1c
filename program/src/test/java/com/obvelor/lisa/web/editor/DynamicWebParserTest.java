package com.obvelor.lisa.web.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.web.recorder.ProxyTrans;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A step whose value is already a property reference leaves a recorded parameter consistent. */
class DynamicWebParserTest {

    @Test
    void aPropertyReferenceDoesNotMakeAParameterInconsistent() {
        TestCaseInfo tc = new TestCaseInfo("t");
        List<ProxyTrans> pts = new ArrayList<>();
        String[] urls = { "http://h/a?sid=1", "http://h/b?sid={{sid}}", "http://h/c?sid=1" };
        for (int i = 0; i < urls.length; i++) {
            ProxyTrans pt = new ProxyTrans();
            pt.setName("s" + i);
            pt.url = urls[i];
            pts.add(pt);
        }
        TestNodeInfo.migrate(pts, tc, null);
        List dpis = DynamicWebParser.parseTestCase(tc, pts);
        assertTrue(((DynamicParameter) dpis.get(2)).isConsistent());
    }
}
