package com.obvelor.lisa.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * An info with pid -1 equals the same agent's info with its real pid, so both must hash alike.
 */
class AgentInfo2Test {

    @Test
    void anInfoWithUnknownPidFindsTheSameAgentInASet() {
        AgentInfo2 known = new AgentInfo2();
        known.setGuid(42L);
        known.setPid(1234);
        AgentInfo2 wildcard = new AgentInfo2();
        wildcard.setGuid(42L);
        wildcard.setPid(-1);

        Set<IAgentInfo> set = new HashSet<IAgentInfo>();
        set.add(known);
        assertEquals(known, wildcard);
        assertTrue(set.contains(wildcard));
    }

    /** A working directory or name with an apostrophe, ampersand or less-than sign reads back unchanged. */
    @Test
    void xmlRoundTripKeepsMarkupCharactersInValues() {
        AgentInfo2 info = new AgentInfo2();
        info.setName("Tom's <agent>");
        info.setWorkingDir("/opt/R&D/o'brien");

        AgentInfo2 read = new AgentInfo2().fromXML(info.toXML());

        assertEquals("Tom's <agent>", read.getName());
        assertEquals("/opt/R&D/o'brien", read.getWorkingDir());
    }
}
