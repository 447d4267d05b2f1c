package com.obvelor.lisa.web20.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRuns;
import com.obvelor.lisa.web20.types.EventAssertion;
import com.obvelor.lisa.web20.types.EventBucket;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** "Not Matches" in the Swing client's assertions and wait filters is the negation of "Matches". */
class Web20SwingClientTest {

    @Test
    void aNotMatchesAssertionThatHoldsDoesNotFireOnALaterEvaluation() {
        List<Integer> events = new ArrayList<>();
        TestExec ts = TestRuns.exec(new TestCase("t"), events, null);
        EventAssertion a = new EventAssertion();
        a.setLeftOp("a.*");
        a.setOperator("Not Matches");
        a.setRightOp("abc");
        EventBucket bucket = new EventBucket();
        bucket.getAssertions().add(a);
        Web20SwingClient client = new Web20SwingClient();
        client.executeAssertions(ts, bucket);
        client.executeAssertions(ts, bucket);
        assertEquals(List.of(), events);
        assertEquals("Not Matches", a.getOperator());
    }

    @Test
    void aFilterValueMatchedByTheExpectedPatternIsNotANotMatch() throws Exception {
        TestExec ts = TestRuns.exec(new TestCase("t"), null, null);
        Method compare = Web20SwingClient.class.getDeclaredMethod("compare", TestExec.class, String.class, String.class, String.class);
        compare.setAccessible(true);
        assertEquals(Boolean.TRUE, compare.invoke(new Web20SwingClient(), ts, "abc", "Matches", "a.*"));
        assertEquals(Boolean.FALSE, compare.invoke(new Web20SwingClient(), ts, "abc", "Not Matches", "a.*"));
    }
}
