/*
 * Swing editor for the Java listen step. It shows an agent endpoint panel on top, a class and
 * protocol selection list on the left, an include button, the chosen virtualization directives on
 * the right, and an on-exception dropdown below. display loads the step's targets into the right
 * list and into a recording facade built around the step's agent list; include copies the left
 * selections to the right; save rebuilds the facade's targets from the right list and copies
 * agents, classes, protocols and configuration back to the step. A change in agent selection is
 * written to the step at once.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.listen;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.vse.stateful.protocol.java.LisaAgentRecordingFacade;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.AgentConnectionSubscriber;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.ClassDirective;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.JavaClassAndProtocolSelectionPanel;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.JavaEndpointPanel;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.ProtocolDirective;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.SelectedVirtualizationDirectivesPanel;
import com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels.VirtualizationDirective;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;

public class JavaListenStepEditor extends CustomEditor implements ActionListener, AgentConnectionSubscriber {

    private static final String ON_EXCEPTION_LABEL = ModuleLegacy.resources.get("vse.java.listen.editor.on.exception");
    
    private static final String NO_AGENT_SELECTED = ModuleLegacy.resources.get("vse.java.listen.editor.bad.agent");

    private static final String NO_CLASSES_SELECTED = ModuleLegacy.resources.get("vse.java.listen.editor.bad.targetclasses");

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.java.listen.JavaListenStepEditor";

    private NodeListDropdown onExceptionStep;
    /**
     * Ensures setup builds the widgets and layout only once per editor instance.
     */
    private boolean isSetup = false;
    private JavaEndpointPanel endpointPanel;
    /**
     * Created on first display from the step's agent list and reused afterwards; each display
     * gives it a fresh test exec.
     */
    private LisaAgentRecordingFacade agentRecordingFacade;
    private SelectedVirtualizationDirectivesPanel rightSide;
	private JavaClassAndProtocolSelectionPanel leftSide;
    private JButton includeButton;

    @Override
    public void display() {
        final JavaListenStepController controller = (JavaListenStepController) getController();
        final JavaListenStep step = controller.getStep();
        display(controller, step);
    }

    protected void display(final JavaListenStepController controller, final JavaListenStep step) {
    	final Set<String> targetClasses = step.getTargetClasses();
    	final Set<String> targetProtocols = step.getTargetProtocols();
    	final Map<String, ParameterList> configurations = step.getProtocolConfiguration();

        // The facade has to exist before setup, because the endpoint and selection panels take it
        // in their constructors.
        if (this.agentRecordingFacade == null) {
            this.agentRecordingFacade = new LisaAgentRecordingFacade(null, step.getTargetAgents());
        }
        this.agentRecordingFacade.setTestExec(ProjectUtils.createTestExec());
        setup();
        setupRightSide(targetClasses, targetProtocols, configurations);
        onExceptionStep.setList(controller.getTestCaseInfo().getNodes());
        onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));
    }

    /**
     * The right list is cleared first, so calling display again does not duplicate entries.
     * Classes are loaded before protocols.
     */
    private void setupRightSide(final Set<String> targetClasses, 
    		final Set<String> targetProtocols,
    		final Map<String, ParameterList> configurations) {
		this.rightSide.clearVirtualizationDirectives();
    	processTargetClasses(targetClasses);
    	processTargetProtocols(targetProtocols, configurations);
    }

    private void processTargetProtocols(
    		final Set<String> targetProtocols, 
    		final Map<String, ParameterList> configurations) {
		for (final String protocol: targetProtocols) {
			// Gives null for a protocol with no configuration entry, and that null is passed on to
			// both the facade and the directive.
			final ParameterList configuration = configurations.get(protocol);
			this.agentRecordingFacade.virtualizeProtocol(protocol, configuration);
			this.rightSide.addVirtualizationDirective(new ProtocolDirective(protocol, configuration));
		}
	}

	private void processTargetClasses(final Set<String> classNames) {
		for (final String fqn: classNames) {
			this.agentRecordingFacade.virtualizeClass(fqn);
			this.rightSide.addVirtualizationDirective(new ClassDirective(fqn));
		}
	}

	private void setup() {
        if (isSetup) {
            return;
        }
        isSetup = true;
        setLayout(new ExpressionLayout());
        
        this.endpointPanel = new JavaEndpointPanel(this.agentRecordingFacade, this);
        this.rightSide = new SelectedVirtualizationDirectivesPanel();
        this.leftSide = new JavaClassAndProtocolSelectionPanel(this.agentRecordingFacade);
        this.includeButton = ButtonManager.makeIconButton(
        		ModuleLegacy.resources.get("vse.recorder.java.classestorecord.include.tip"), 
        		ModuleLegacy.resources.getIcon("vse.recorder.java.classestorecord.include.icon"), 
			"include");
        this.includeButton.addActionListener(this);

        // The endpoint panel takes the top quarter of the editor.
        add(endpointPanel, "name = 'endpointPanel'; x=0; place: y=0; w=parent.w; h=parent.h/4");
        
        // Each side panel gets half the width left beside the include button, minus 10; for
        // example, 800 wide with a 30-wide button gives (770 / 2) - 10 = 375. Both panels end 20
        // above the bottom, less the label height.
        add(leftSide, "name = 'leftPanel'; place: w= (( (parent.w - include.w) / 2 ) - 10); x = 0; y = endpointPanel.by + 5; by = parent.by - oel.h - 20");
        // The button sits 5 to the right of the left panel and is centred on it vertically.
        add(includeButton, "name = 'include'; place: x = leftPanel.rx + 5; y = leftPanel.y + (leftPanel.h - h) / 2");
        add(rightSide, "name = 'rightPanel'; place: w=leftPanel.w; y = leftPanel.y; x = include.rx + 5; by = parent.by - oel.h - 20");
        
        onExceptionStep = new NodeListDropdown(false, true);
        // The label is named 'oel' and sits just below the right panel; its height is the larger
        // of its own and the dropdown's.
        add(new JLabel(ON_EXCEPTION_LABEL, JLabel.RIGHT), "name = 'oel'; h = max(h, oe.h); x=0; place: y=rightPanel.by + 2");
        add(onExceptionStep, "name = 'oe'; x = oel.rx + 4; y = oel.y; h = oel.h");
        SwingMisc.repaintContainer(this);
    }

	@Override
	public String isEditorValid() {
		// Checks agents first, then directives, and returns the message of the first check that
		// fails; null means the editor is valid.
		if (this.agentRecordingFacade.getSelectedAgents() == null
				|| this.agentRecordingFacade.getSelectedAgents().getAllSelectedAgents().isEmpty()) {
			return NO_AGENT_SELECTED;
		}
		if (this.rightSide.getVirtualizationDirectives().isEmpty()) {
			return NO_CLASSES_SELECTED;
		}
		return null;
	}


    @Override
    public void save() {
        final JavaListenStepController controller = (JavaListenStepController) getController();
        final JavaListenStep step = controller.getStep();
        save(step);
    }

    protected void save(final JavaListenStep step) {
		// Clears the facade's classes and protocols and then adds back only the right-list
		// entries, so entries removed there are dropped. Directives that are neither class nor
		// protocol are ignored.
		this.agentRecordingFacade.clearVirtualizedClasses();
		this.agentRecordingFacade.clearVirtualizedProtocols();
		final Collection<VirtualizationDirective> directives = this.rightSide.getVirtualizationDirectives();
		for (final VirtualizationDirective directive: directives) {
			if (directive instanceof ClassDirective) {
				this.agentRecordingFacade.virtualizeClass(directive.getName());
			} else if (directive instanceof ProtocolDirective) {
				this.agentRecordingFacade.virtualizeProtocol(directive.getName(), 
						((ProtocolDirective) directive).getConfiguration());
			}
		}

        // The step takes the facade's collections through the setters, which replace its own.
        step.setTargetAgents(this.agentRecordingFacade.getSelectedAgents());
        step.setTargetClasses(this.agentRecordingFacade.getTargetClasses());
        step.setTargetProtocols(this.agentRecordingFacade.getTargetProtocols());
        step.setProtocolConfiguration(this.agentRecordingFacade.getProtocolConfiguration());
    }

	@Override
	public void actionPerformed(final ActionEvent event) {
		// Only the include button is handled; events from other sources are ignored.
		if (event.getSource() == includeButton) {
			doInclude();
		}
	}

	private void doInclude() {
		// Each directive selected on the left is added to the right list by the right panel.
		final Collection<? extends VirtualizationDirective> directives = this.leftSide.getVirtualizationDirectives();
		for (final VirtualizationDirective directive: directives) {
			this.rightSide.addVirtualizationDirective(directive);
		}
	}

	@Override
	public void notifyAgentsAreSelected(final boolean areAnySelected) {
		final JavaListenStepController controller = (JavaListenStepController) getController();
		final JavaListenStep step = controller.getStep();
        // Writes the agent selection to the step whatever areAnySelected says. Classes and
        // protocols wait for save.
        step.setTargetAgents(this.agentRecordingFacade.getSelectedAgents());
	}
}
