package com.obvelor.lisa.vse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.vse.dph.rest.Traffic;

import org.junit.jupiter.api.Test;

/**
 * A REST protocol config with matching and unmatched traffic, written to JSON and read back.
 */
class RestDataProtocolConfigTest {

    private static Traffic traffic(String uri) {
        Traffic traffic = new Traffic();
        traffic.setUri(uri);
        return traffic;
    }

    @Test
    void theTrafficSurvivesTheJsonRoundTrip() {
        RestDataProtocolConfig config = new RestDataProtocolConfig();
        config.getMatchingTraffic().add(traffic("/orders/1"));
        config.getUnmatchedTraffic().add(traffic("/users/7"));

        RestDataProtocolConfig copy = new RestDataProtocolConfig();
        copy.setConfig(config.getConfig());

        assertEquals("[/orders/1] [/users/7]", copy.getMatchingTraffic() + " " + copy.getUnmatchedTraffic());
    }
}
