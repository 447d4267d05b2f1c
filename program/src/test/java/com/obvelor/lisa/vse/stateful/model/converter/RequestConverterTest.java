package com.obvelor.lisa.vse.stateful.model.converter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Streamer;

import org.junit.jupiter.api.Test;

class RequestConverterTest {

    @Test
    void disabledMatchScriptSurvivesARoundTrip() {
        Request request = new Request();
        request.setOperation("op");
        request.setDisableMatchScript(true);
        Request back = (Request) Streamer.fromXML(Streamer.toXML(request));
        assertTrue(back.isDisableMatchScript());
    }
}
