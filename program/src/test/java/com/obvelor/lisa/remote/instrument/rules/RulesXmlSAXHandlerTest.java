package com.obvelor.lisa.remote.instrument.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.remote.instrument.Rules;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

class RulesXmlSAXHandlerTest {

    @Test
    void codeTextWithAnEscapedCharacterIsKeptWhole() throws Exception {
        String xml = "<rules><agent name=\"a\" guid=\"77001\"><virtualize><transform class=\"a.B\">"
                + "<code>if (x &lt; y) return;</code></transform></virtualize></agent></rules>";
        Rules.getAgentRulesList().remove("77001");
        SAXParserFactory.newInstance().newSAXParser()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new RulesXmlSAXHandler());
        AgentRulesType agent = Rules.getAgentRulesList().remove("77001");
        assertEquals("if (x < y) return;", agent.getVirtualizeTransforms().get("a.B"));
    }
}
