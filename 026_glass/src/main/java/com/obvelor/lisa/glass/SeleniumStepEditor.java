/*
 * Provides the Swing editor for a Selenium step whose body is a single JSON object typed as text.
 * The first call to display resolves the controller, test case info and step, then builds the
 * panel; every later call only reloads the step's JSON into the text area. isEditorValid accepts
 * the text only if it parses as a JSON object, and save writes the text back onto the step after
 * the base editor saves. display must run before save, since save reads the controller and text
 * area that display sets.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.LisaTextArea;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SeleniumStepEditor extends SeleniumBaseEditor {

    @NonNls
    public static final String copyrightNotice = "Copyright " +
            "2014 Sample Software Co.  All rights reserved";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.glass.SeleniumStepEditor";

    private JPanel editorPanel;
    private SeleniumStepController controller;
    private LisaTextArea scriptEditor;

    @Override
    public String isEditorValid() {
        // The text area exists only after display has run setup, so validation passes before the
        // editor is shown.
        if (scriptEditor == null) {
            return null;
        } else {
            String s = scriptEditor.getText();
            if (StrUtil.isEmpty(s)) {
                return GlassModule.resources.get("com.obvelor.lisa.glass.selenium.no.json");
            } else {
                try {
                    // The parsed object is thrown away; parsing serves only as a check, so text
                    // such as "[1,2]" or an unclosed "{" yields the invalid-JSON message.
                    new JSONObject(new JSONTokener(s));
                } catch (JSONException e) {
                    return GlassModule.resources.get("com.obvelor.lisa.glass.selenium.invalid.json");
                }
            }
        }
        return null;
    }

    @Override
    public void display() {
        // A null controller marks a first call; tci and stn are assigned before super.display
        // runs, and setup runs after it.
        if (controller == null) {
            controller = (SeleniumStepController) getController().getTestNode();
            tci = controller.getTestCaseInfo();
            stn = (SeleniumTestNode) controller.getStep();
            super.display();
            setup();
        }

        String jsonString = controller.getStep().getJson();
        // A null JSON leaves the text area as it was, for example still empty on the first
        // display.
        if (jsonString != null) {
            scriptEditor.setText(jsonString);
        }
    }

    @Override
    public void save() {
        super.save();

        SeleniumStep step = controller.getStep();
        step.setJson(scriptEditor.getText());
    }

    private void setup() {
        editorPanel = new JPanel();
        editorPanel.setLayout(new BorderLayout());

        JLabel label = new JLabel(GlassModule.resources.get("com.obvelor.lisa.glass.selenium.json.object"));
        editorPanel.add(label, BorderLayout.NORTH);

        scriptEditor = new LisaTextArea(5, 30);
        scriptEditor.setEditable(true);

        JScrollPane scrollPane = new JScrollPane(scriptEditor);
        editorPanel.add(scrollPane, BorderLayout.CENTER);

        // setup places the inherited basePnl below the JSON area.
        editorPanel.add(basePnl, BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        add(editorPanel, BorderLayout.CENTER);
    }
}
