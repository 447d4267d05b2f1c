package com.obvelor.lisa.remote.instrument.rules;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A class virtualized whole stays so when a method rule for it follows.
 */
class AgentRulesTypeTest {

    @Test
    void aMethodRuleKeepsAWholeClassVirtualization() {
        AgentRulesType rules = new AgentRulesType("agent", "1");
        rules.addVirtualize("a.B", null, null);
        rules.addVirtualize("a.B", "m", "()V");

        assertTrue(rules.getVirtualizes().containsKey("a.B"));
        assertNull(rules.getVirtualizes().get("a.B"));
    }
}
