/*
 * Editor for text-input test actions, with three tabs: component selection, the text to type, and
 * playback timing. setTestAction rebuilds all three panels from a given action, falling back to a
 * new empty action if the given one has a different type. getTestAction works the other way,
 * building a new InputTextSwingTestAction from the current panel contents.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.testactions.InputTextSwingTestAction;
import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.swing.common.utils.KeyStrokeCommandParser;
import com.obvelor.lisa.test.TestExec;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InputTextSwingActionEditor extends ComponentSwingTestActionEditor {

    private static final Log logger = LogFactory.getLog(InputTextSwingActionEditor.class);

    /**
     * These panels are created only in initialize, which runs through setTestAction and
     * reinitialize; until then the getters below would fail on a null panel.
     */
    private ComponentSettingsPanel componentSettingsPanel;
    private ActionSettingsPanel actionSettingsPanel;
    private PlaybackSettingsPanel playbackSettingsPanel;

    public InputTextSwingActionEditor(Window owner, SwingTestAction testAction, TestExec testExec) {
        super(owner, testAction, testExec);
    }

    public InputTextSwingActionEditor(Window owner, TestExec testExec) {
        super(owner, testExec);
    }

    /**
     * Builds a new action on each call rather than editing the one passed to setTestAction.
     * Key-stroke commands are parsed from the same text that becomes the input text.
     */
    public SwingTestAction getTestAction() {
        InputTextSwingTestAction testAction = new InputTextSwingTestAction();
        testAction.setInputText(actionSettingsPanel.getInputText());
        testAction.setKeyStrokeCommands(actionSettingsPanel.getKeyStrokeCommands());
        testAction.setComponentId(componentSettingsPanel.getComponentId());
        testAction.setOverrideGlobalWaitForComponentTimeout(playbackSettingsPanel.getOverrideGlobalWaitForComponentTimeout());
        testAction.setWaitForComponentTimeoutMillis(playbackSettingsPanel.getWaitForComponentTimeoutMillis());
        testAction.setOverrideGlobalDelayBeforeTime(playbackSettingsPanel.getOverrideDelayBefore());
        testAction.setDelayBeforeMillis(playbackSettingsPanel.getDelayBeforeMillis());
        testAction.setOverrideGlobalDelayAfterTime(playbackSettingsPanel.getOverrideDelayAfter());
        testAction.setDelayAfterMillis(playbackSettingsPanel.getDelayAfterMillis());
        return testAction;
    }

    /**
     * The component panel receives this editor so its selector can work through the
     * ComponentSwingTestActionEditor API.
     */
    private void initialize(InputTextSwingTestAction testAction) {
        setLayout(new BorderLayout());
        componentSettingsPanel = new ComponentSettingsPanel(testAction, this);
        actionSettingsPanel = new ActionSettingsPanel(testAction);
        playbackSettingsPanel = new PlaybackSettingsPanel(testAction);

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Component Settings", componentSettingsPanel);
        tabbedPane.addTab("Action Settings", actionSettingsPanel);
        tabbedPane.addTab("Playback Settings", playbackSettingsPanel);

        add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Returns null for every editor state.
     */
    public String isEditorValid() {
        return null;
    }

    /**
     * Any action that is not an InputTextSwingTestAction, including null, is replaced by a new
     * default action, so the panels are always built from an action of the right type.
     */
    public void setTestAction(SwingTestAction testAction) {
        InputTextSwingTestAction inputTextSwingTestAction = null;
        if (testAction instanceof InputTextSwingTestAction) {
            inputTextSwingTestAction = (InputTextSwingTestAction) testAction;
        } else {
            inputTextSwingTestAction = new InputTextSwingTestAction();
        }
        reinitialize(inputTextSwingTestAction);
    }

    public void setComponentId(ComponentId componentId) {
        componentSettingsPanel.setComponentId(componentId);
    }

    public ComponentId getComponentId() {
        return componentSettingsPanel.getComponentId();
    }

    /**
     * Old children are removed before the new tabs are added, so they do not pile up on repeated
     * calls; revalidate and repaint then make the swapped content appear.
     */
    public void reinitialize(InputTextSwingTestAction testAction) {
        uninitialize();
        initialize(testAction);
        revalidate();
        repaint();
    }

    /**
     * Also works before the first initialize, because the action panel is null-checked and
     * removeAll on an empty container does nothing.
     */
    public void uninitialize() {
        if (actionSettingsPanel != null) {
            actionSettingsPanel.uninitialize();
        }
        removeAll();
    }

    /**
     * Tab holding a wrapping text area for the text to type, prefilled from the action.
     */
    private static class ActionSettingsPanel extends JPanel {

        private JTextArea textArea;

        public ActionSettingsPanel(InputTextSwingTestAction testAction) {
            initialize(testAction);
        }

        private void initialize(InputTextSwingTestAction testAction) {
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.NORTHWEST;

            // Rows from top to bottom: a label, a 7-pixel gap, then the scrollable text area.
            JLabel textAreaLabel = new JLabel("Input text:");
            add(textAreaLabel, constraints);
            add(Box.createVerticalStrut(7), constraints);
            textArea = new JTextArea();
            textArea.setEditable(true);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            // The null check allows the panel to be built without an action, leaving the text area
            // empty.
            if (testAction != null) {
                textArea.setText(testAction.getInputText());
            }
            JScrollPane scrollPane = new JScrollPane(textArea);
            // Only the scroll pane gets weights, so it takes all the extra space in the tab.
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1;
            constraints.weighty = 1;
            add(scrollPane, constraints);
        }

        private void uninitialize() {
            removeAll();
        }

        /**
         * Returns null if the text area has not been created yet.
         */
        public String getInputText() {
            if (textArea != null) {
                return textArea.getText();
            }
            return null;
        }

        /**
         * The result depends entirely on the current text, for example on whatever the user has
         * typed.
         */
        public String[] getKeyStrokeCommands() {
            return KeyStrokeCommandParser.parseKeyStrokeCommands(getInputText());
        }
    }
}
