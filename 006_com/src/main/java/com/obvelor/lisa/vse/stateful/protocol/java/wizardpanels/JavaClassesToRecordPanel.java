/*
 * Builds a wizard step in which the user picks classes and protocols to virtualize and then stores
 * them in the agent recording facade. The endpoint panel at the top reports agent selection back
 * through notifyAgentsAreSelected, which enables or disables the selection area below it. The
 * include button copies directives from whichever left-hand section is open into the right-hand
 * list. save checks that at least one agent is selected, clears the facade's classes and protocols
 * and re-registers every directive listed on the right.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.stateful.protocol.java.LisaAgentRecordingFacade;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JButton;

/**
 * Wizard step that configures which
 * classes and protocols to virtualize.
 */
public class JavaClassesToRecordPanel extends WizardStep implements ActionListener, AgentConnectionSubscriber {

    private static final long serialVersionUID = 200907141621L;

    private static final TextMessage header =
            new TextMessage(ModuleLegacy.resources.get("vse.recorder.java.classestorecord.header", new String[0]), true);

    private static final String NO_AGENT_SELECTED =
            ModuleLegacy.resources.get("vse.recorder.java.classestorecord.noagent", new String[0]);

    private LisaAgentRecordingFacade recordingFacade;

    private JavaEndpointPanel endpointPanel;

    // on the right side, the classes
    // that will actually be virtualized
    private SelectedVirtualizationDirectivesPanel rightSide;

    // on the left side, a panel of
    // collapsible sections used to choose
    // the set of classes being virtualized
    private JavaClassAndProtocolSelectionPanel leftSide;

    private JButton includeButton;

    public JavaClassesToRecordPanel(LisaAgentRecordingFacade agentFacade) {
        recordingFacade = agentFacade;

        setLayout(new ExpressionLayout());

        // Passing this as the subscriber is what later enables the lower controls when agents are
        // selected.
        endpointPanel = new JavaEndpointPanel(agentFacade, this);
        rightSide = new SelectedVirtualizationDirectivesPanel();
        leftSide = new JavaClassAndProtocolSelectionPanel(agentFacade);

        includeButton =
                ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.recorder.java.classestorecord.include.tip",
                                new String[0]),
                        ModuleLegacy.resources.getIcon("vse.recorder.java.classestorecord.include.icon", new Object[0]),
                        "include");
        includeButton.addActionListener(this);

        add(endpointPanel, "name = 'endpointPanel'; x=5; y=5; place: w=parent.w - 10; h=parent.h/3");
        // Left and right panels split the width left over by the include button; a 600-pixel step
        // with a 30-pixel button gives each ((600 - 30) / 2) - 10 = 275 pixels.
        add(leftSide, "name = 'leftPanel'; place: w= (( (parent.w - include.w) / 2 ) - 10); x = 5; " + "y = endpointPanel.by + 5; by = parent.by - 5");
        add(includeButton, "name = 'include'; place: x = leftPanel.rx + 5; y = leftPanel.y + (leftPanel.h - h) / 2");
        add(rightSide, "name = 'rightPanel'; place: w=leftPanel.w; y = leftPanel.y; x = include.rx + 5; by = parent.by - 5");
        // The step starts with the lower controls disabled until the endpoint panel reports a
        // selected agent.
        disableBottomHalfOfScreen();
    }

    /**
     * Does nothing; the step's state comes from construction and from agent notifications.
     */
    @Override
    public void activate() {
    }

    public Component getHeaderComponent() {
        return header.getComponent();
    }

    @Override
    public boolean save() {
        // Without a selected agent nothing is written to the facade and false is returned after
        // showing the error.
        if (recordingFacade.getSelectedAgents().getAllSelectedAgents().isEmpty()) {
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE,
                    NO_AGENT_SELECTED);
            return false;
        }

        // Clearing first makes each save replace the facade's list instead of adding to what an
        // earlier save stored.
        recordingFacade.clearVirtualizedClasses();
        recordingFacade.clearVirtualizedProtocols();

        Collection<VirtualizationDirective> directives = rightSide.getVirtualizationDirectives();
        // Only ClassDirective and ProtocolDirective are handled; a directive of any other type is
        // skipped without notice.
        for (VirtualizationDirective directive : directives) {
            if (directive instanceof ClassDirective) {
                recordingFacade.virtualizeClass(directive.getName());
            } else if (directive instanceof ProtocolDirective) {
                recordingFacade.virtualizeProtocol(directive.getName(),
                        ((ProtocolDirective) directive).getConfiguration());
            }
        }

        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == includeButton)
            doInclude();
    }

    /**
     * Reads only the open left section; for the directly entered name this read also empties the
     * text field.
     */
    private void doInclude() {
        Collection<? extends VirtualizationDirective> directives = leftSide.getVirtualizationDirectives();
        for (VirtualizationDirective directive : directives) {
            rightSide.addVirtualizationDirective(directive);
        }
    }

    /**
     * revalidate and repaint follow the enable changes so the layout and the greyed controls are
     * redrawn at once.
     */
    private void disableBottomHalfOfScreen() {
        leftSide.setEnabled(false);
        includeButton.setEnabled(false);
        rightSide.setEnabled(false);
        revalidate();
        repaint();
    }

    private void enableBottomHalfOfScreen() {
        leftSide.setEnabled(true);
        includeButton.setEnabled(true);
        rightSide.setEnabled(true);
        revalidate();
        repaint();
    }

    @Override
    public void notifyAgentsAreSelected(boolean areAnySelected) {
        if (areAnySelected) {
            enableBottomHalfOfScreen();
        } else {
            disableBottomHalfOfScreen();
        }
    }

    /**
     * Adds directives to the right-hand list in the same way as the include button, but without
     * reading the left side.
     */
    public void addVirtualizationDirectives(Collection<? extends VirtualizationDirective> directives) {
        for (VirtualizationDirective directive : directives) {
            rightSide.addVirtualizationDirective(directive);
        }
    }

}
