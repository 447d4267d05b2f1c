package com.obvelor.util.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Tags of a loaded page, walked in tree order. */
class HTML_ParserTest {

    @Test
    void textWithSharpSBeforeAScriptKeepsTheTagsInPlace() {
        HTML_Parser parser = new HTML_Parser();
        parser.load("<html><body><p>Straße</p><script>var a = 1;</script><b>bold</b></body></html>");

        StringBuilder tags = new StringBuilder();
        for (HTML_Tag tag = parser.next(); tag != null; tag = parser.next()) {
            tags.append(tag.getName()).append('[').append(tag.text).append("] ");
        }
        assertEquals("body[] p[Straße] SCRIPT[var a = 1;] b[bold] ", tags.toString());
    }
}
