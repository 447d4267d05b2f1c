package com.obvelor.lisa.pathfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A JDBC value found in a REST URL is turned into a data set parameter.
 */
class JdbcValidationHelperTest {

    @Test
    void restUrlValueReplacesTheWholePathSegmentNotAnEarlierSegmentStartingWithIt() {
        TransactionFrame frame = new TransactionFrame(true);
        frame.setCategory(24);
        frame.setDisplay("/orders/4200/items/42");
        frame.setArgumentsString("/orders/4200/items/42");
        frame.setState("<Url>/orders/4200/items/42</Url>");
        Map<String, String> values = new HashMap<String, String>();
        values.put("id", "42");

        JdbcValidationHelper helper = new JdbcValidationHelper(null, null, null, Collections.<Map.Entry<String, String>>emptyList());
        assertTrue(helper.parameterizeRestUrlValue(frame, "id", values, new HashMap<String, String>()));

        assertEquals("/orders/4200/items/{{cai_42_0}}", frame.getArguments()[0]);
        assertEquals("<Url>/orders/4200/items/{{cai_42_0}}</Url>", frame.getState());
    }
}
