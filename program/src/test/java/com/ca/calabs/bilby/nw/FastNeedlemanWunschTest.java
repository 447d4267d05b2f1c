package com.ca.calabs.bilby.nw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.acl.utils.ExitTrap;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class FastNeedlemanWunschTest {

    @Test
    public void alignsTwoSequencesWithoutExiting() throws Exception {
        NWResult[] result = new NWResult[1];
        int status = ExitTrap.status(() -> result[0] = new FastNeedlemanWunsch("abc".toCharArray(), "abxc".toCharArray()).calc());
        assertEquals(-1, status);
        Map<Integer, Integer> mapping = result[0].calcMapping();
        assertEquals(Integer.valueOf(1), mapping.get(1));
        assertEquals(Integer.valueOf(3), mapping.get(2));
    }
}
