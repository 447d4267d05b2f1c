package com.obvelor.lisa.vse.stateful.sieditor;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.obvelor.lisa.vse.stateful.model.Response;

import org.junit.jupiter.api.Test;

class TextEditorTest {

    @Test
    void anEditorThatShowsNothingOfTheBodyIsUnchangedWhileUntouched() {
        TextEditor editor = new TextEditor() {
            private String shown = "";

            public boolean prefers(String text) {
                return text.startsWith("{");
            }

            public String getText() {
                return shown;
            }

            public void setText(String text) {
                shown = (text != null && prefers(text)) ? text : "";
            }
        };
        Response response = new Response();
        response.setBody("plain body");

        editor.setResponse(response);

        assertFalse(editor.hasChanged());
    }
}
