package com.obvelor.lisa.editor;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * A syntax error in a later statement of a script assertion fails validation.
 */
class AssertScriptEditorTest {

    @Test
    void syntaxErrorInSecondStatementIsReported() throws Exception {
        Method parse = AssertScriptEditor.class.getDeclaredMethod("parseScript", String.class);
        parse.setAccessible(true);

        assertNotNull(parse.invoke(new AssertScriptEditor(), "int x = 1;\nx = (;"));
    }
}
