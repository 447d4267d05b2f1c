/*
 * Groups several ways of choosing what to virtualize into collapsible sections of one stack and
 * answers for the section that is open. The constructor adds each section to the stack and
 * records, in panelMap, which provider backs the CollapsiblePanel that the stack returns.
 * getVirtualizationDirectives finds an expanded section and hands the call to its provider, so
 * only the open section's input counts. Disabling the panel collapses every section, which also
 * makes the next query return nothing.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.gui.CollapsiblePanel;
import com.obvelor.lisa.gui.OneOpenStack;
import com.obvelor.lisa.vse.stateful.protocol.java.LisaAgentRecordingFacade;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.border.LineBorder;

/**
 * Each section of this panel is a different
 * way to specify a class to virtualize,
 * a set of classes to virtualize, or a protocol.
 */
public class JavaClassAndProtocolSelectionPanel extends ScrollableJPanel
        implements VirtualizationDirectiveProvider {

    private OneOpenStack stack;

    /**
     * Maps each section's CollapsiblePanel to the panel inside it; keys are the objects returned
     * by stack.addItem, so lookups depend on that identity.
     */
    private Map<CollapsiblePanel, VirtualizationDirectiveProvider> panelMap;

    private static final String MANUALLY_ENTER =
            ModuleLegacy.resources.get("vse.recorder.java.directlyenter", new String[0]);

    private static final String SEARCH_FOR_CLASSES =
            ModuleLegacy.resources.get("vse.recorder.java.searchforclasses", new String[0]);

    private static final String AUTO_DETECTED =
            ModuleLegacy.resources.get("vse.recorder.java.autodetected", new String[0]);

    private static final String SELECT_PROTOCOL =
            ModuleLegacy.resources.get("vse.recorder.java.protocol", new String[0]);

    public JavaClassAndProtocolSelectionPanel(LisaAgentRecordingFacade agentFacade) {
        super(new ExpressionLayout());

        setBorder(new LineBorder(Color.BLACK));

        panelMap = new HashMap<CollapsiblePanel, VirtualizationDirectiveProvider>();

        stack = new OneOpenStack();
        add(stack, "name = 'stack'; place: w = parent.w; h=parent.h");

        SearchForClassPanel bySearching = new SearchForClassPanel(agentFacade);
        CollapsiblePanel p = stack.addItem(SEARCH_FOR_CLASSES, bySearching);
        panelMap.put(p, bySearching);

        DirectlyEnterClassNamePanel directlyEnter = new DirectlyEnterClassNamePanel();
        p = stack.addItem(MANUALLY_ENTER, directlyEnter);
        panelMap.put(p, directlyEnter);

        AutoDetectedClassPanel autoDetected = new AutoDetectedClassPanel(agentFacade);
        p = stack.addItem(AUTO_DETECTED, autoDetected);
        panelMap.put(p, autoDetected);

        // Each name returned for javaVsePatterns is itself a category whose first node supplies
        // the section title, and each gets its own PreconfiguredSearchPatternPanel.
        String[] javaVseCategories = Intersections.getNodesInCategory("javaVsePatterns");
        for (String category : javaVseCategories) {
            String[] categoryDefinition = Intersections.getNodesInCategory(category);
            String description = categoryDefinition[0];

            PreconfiguredSearchPatternPanel preconfig = new PreconfiguredSearchPatternPanel(category, agentFacade);
            p = stack.addItem(description, preconfig);
            panelMap.put(p, preconfig);
        }

        ProtocolPanel protocolPanel = new ProtocolPanel();
        p = stack.addItem(SELECT_PROTOCOL, protocolPanel);
        panelMap.put(p, protocolPanel);

    }

    @Override
    public Collection<? extends VirtualizationDirective> getVirtualizationDirectives() {
        // With every section collapsed the result is an empty list, so the caller adds nothing.
        CollapsiblePanel p = findOpenPanel();
        if (p == null) {
            return Collections.emptyList();
        }

        VirtualizationDirectiveProvider provider = panelMap.get(p);
        return provider.getVirtualizationDirectives();
    }

    /**
     * Returns the first expanded section in panelMap's key order; HashMap leaves that order
     * unspecified, so it does not follow the order the sections were added.
     */
    private CollapsiblePanel findOpenPanel() {
        for (CollapsiblePanel p : panelMap.keySet()) {
            if (p.isExpanded())
                return p;
        }

        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling collapses each section before disabling it, while enabling only re-enables
        // sections and leaves all of them collapsed.
        for (CollapsiblePanel panel : panelMap.keySet()) {
            if (!enabled) {
                panel.setExpanded(false);
                panel.setEnabled(false);
            } else
                panel.setEnabled(true);
        }
    }

}
