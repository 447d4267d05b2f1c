/*
 * Swing editor for a Selenium script test node. A read-only text area shows the node's JSON, and a
 * button loads a chosen .json file into both the node and the text area. The first display() wires
 * the controller, test case info and step, then builds the UI once. Every display() reloads the
 * text from the node. save() copies the text back after the base save.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.LisaTextArea;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This defines the editor which gets displayed when the test node is selected in the LISA tree.
 */
public class SeleniumScriptTestNodeEditor extends SeleniumBaseEditor {
    @NonNls
    public final static String copyrightNotice = "Copyright 2014 Sample Corp.  All rights reserved";

    @NonNls
    public final static String CLASS = "com.obvelor.lisa.glass.SeleniumScriptTestNodeEditor";

    private static final Logger logger = Logger.getLogger(SeleniumScriptTestNodeEditor.class.getName());

    private SeleniumScriptTestNodeController controller;
    private JPanel editorPanel;
    private LisaTextArea scriptEditor;

    public SeleniumScriptTestNodeEditor() {
    }

    /**
     * Did the user leave the editor in a bad state? If so, provide info.
     *
     * @return message about what needs to be changed, null means OK to continue
     */
    public String isEditorValid() {
        String jsonContent = scriptEditor.getText();
        // A null or empty script counts as invalid and returns the localized message; any
        // non-empty text passes.
        if (jsonContent == null || jsonContent.length() < 1) {
            return GlassModule.resources.get("com.obvelor.lisa.glass.selenium.no.json");
        }
        return null;
    }

    /**
     * Display the editor, depending if this is the first invocation or not - call setup or not.
     */
    public void display() {
        // A null controller marks the first display, so the fields are resolved and the layout is
        // built only once rather than being stacked again on each later display.
        if (controller == null) {
            controller = (SeleniumScriptTestNodeController) getController().getTestNode();
            tci = controller.getTestCaseInfo();
            stn = (SeleniumTestNode) controller.getStep();
            super.display();
            setup();
        }
        // The text is refreshed from the node on every call, so it matches the stored JSON even
        // when the editor is shown again.
        String json = stn.getJson();
        scriptEditor.setText(json);
        // Moving the caret to position 0 scrolls the view to the top of the script; this is
        // skipped for empty text.
        if (StrUtil.isNotEmpty(json)) {
            scriptEditor.setCaretPosition(0);
        }
    }

    /**
     * Finish the save, called after the UI fields are copied to the command node.
     */
    public void save() {
        super.save();
        // The text area is not editable, so its text only changes through the file chooser; this
        // keeps the node's JSON equal to what is shown.
        stn.setJson(scriptEditor.getText());
    }

    private void setup() {
        setupEditor();
    }

    private void setupEditor() {
        editorPanel = new JPanel();
        editorPanel.setLayout(new BorderLayout());

        JPanel choosePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton chooseButton = new JButton(GlassModule.resources.get("com.obvelor.lisa.glass.selenium.json.path.select"));
        chooseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String filepath = BrowseForStreamButton.browseFilesystem(true, GlassModule.resources.get("com.obvelor.lisa.glass.json.ext.desc"), 
                        new SimpleFileFilter(new String[] { "json" }, 
                        GlassModule.resources.get("com.obvelor.lisa.glass.json.ext.desc")), editorPanel);
                // A null path means the dialog was cancelled, and nothing changes.
                if (filepath != null) {
                    try {
                        String content = StreamHelp.readFileIntoString(filepath);
                        // The file is read using the absolute path first, and only then is the
                        // path converted to a project-relative property string for the step.
                        filepath = ProjectManager.convertPathToPropertyString(filepath, 
                            controller.getTestCaseInfo().getProjectRoot());
                        controller.getStep().setSeleniumScript(filepath);
                        stn.setJson(content);
                        scriptEditor.setText(content);
                        if (StrUtil.isNotEmpty(content)) {
                            scriptEditor.setCaretPosition(0);
                        }
                    }
                    catch (IOException e) {
                        // If the read fails, the path, the JSON and the displayed text are all
                        // left unchanged; the error is only logged.
                        logger.log(Level.WARNING, "Error getting file: " + e.getMessage(), e);
                    }
                }
            }
        });
        choosePanel.add(chooseButton);
        editorPanel.add(choosePanel, BorderLayout.NORTH);

        scriptEditor = new LisaTextArea(5, 30);
        // The script text can only be loaded from a file, never typed in.
        scriptEditor.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(scriptEditor);
        editorPanel.add(scrollPane, BorderLayout.CENTER);

        // put the editor and the base panel on the pane
        editorPanel.add(basePnl, BorderLayout.SOUTH);
        setLayout(new BorderLayout());
        add(editorPanel, BorderLayout.CENTER);
    }
}
