package com.obvelor.lisa.pathfinder;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.pathfinder.PathfinderAssetBuilder.CountMap;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A value that occurs more than once in one step's input is left unparameterized.
 */
class PathfinderAssetBuilderHelperTest {

    @Test
    void valueLevelCountFindsAValueTwiceInAnXmlRequestBody() {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("TransactionFrame.request", "<order><id>42</id><ref>42</ref></order>");
        long valueLevel = 2L;

        CountMap counts = PathfinderAssetBuilderHelper.buildInputKeyValueCountMap(fields, valueLevel);

        assertTrue(PathfinderAssetBuilderHelper.checkDuplicatedKeyValueInput(counts, "id", "42", valueLevel));
    }
}
