package com.obvelor.lisa.mobile.appium.vse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import org.junit.jupiter.api.Test;

/**
 * The session ID is taken from the Location path, not from a hyphen in the host name.
 */
class AppiumDataProtocolTest {

    @Test
    void sessionIdIsFoundPastHyphenatedHost() {
        Response recorded = new Response();
        recorded.getMetaData().setParameterValue("Location",
                "http://build-host:4723/wd/hub/session/0a1b2c3d-4e5f-6789-abcd-ef0123456789");
        TransientResponse response = new TransientResponse(recorded);

        new AppiumDataProtocol().updateResponse(response);

        assertEquals("0a1b2c3d-4e5f-6789-abcd-ef0123456789",
                response.getMetaData().get("lisa.vse.current.session"));
    }
}
