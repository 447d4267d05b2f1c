package com.obvelor.lisa.dynexec.axis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * A web service step handed to its controller before it has a class name or error step can be written.
 */
class WebServiceNodeControllerTest {

    @Test
    void stepWithoutClassNameIsWritten() {
        WebServiceNode step = new WebServiceNode();
        step.setName("call");
        WebServiceNodeController controller = new WebServiceNodeController();
        controller.migrate(step);
        StringWriter sw = new StringWriter();
        controller.writeSubXML(new PrintWriter(sw));
        assertTrue(sw.toString().contains("<className>"), sw.toString());
        assertTrue(sw.toString().contains("<onExNode>"), sw.toString());
    }
}
