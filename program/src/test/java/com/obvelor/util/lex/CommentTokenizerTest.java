package com.obvelor.util.lex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/** Comments skipped between identifiers, as the parser factory sets its own parser up. */
class CommentTokenizerTest {

    @Test
    void commentsAreSkippedAndEndMarkersNeverStartOne() {
        LexicalParser parser = new LexicalParser();
        new WhitespaceTokenizer(parser);
        CommentTokenizer comments = new CommentTokenizer(parser);
        comments.addMarkers("/*", "*/");
        comments.addMarkers("//", CommentTokenizer.EOL_ENDER);
        new IdTokenizer(parser);
        parser.setSource(new StringReader("a /* one */ b // two\nc"));

        StringBuilder ids = new StringBuilder();
        for (Token token = parser.getNextToken(); token != null; token = parser.getNextToken()) {
            ids.append(token.getText()).append(' ');
        }
        assertEquals("a b c ", ids.toString());
    }
}
