/*
 * Shows exit point class names reported by the agent and turns the user's picks into class
 * directives. Clicking the refresh button asks the agent facade for its current exit points and
 * merges them into the list model. getVirtualizationDirectives reads the list's current selection
 * when called, so the list must have been refreshed and selected first.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.vse.stateful.protocol.java.LisaAgentRecordingFacade;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the exit point classes detected
 * by the agent, so they can be selected
 * for virtualization.
 */
public class AutoDetectedClassPanel extends JPanel implements ActionListener, VirtualizationDirectiveProvider {

    private LisaAgentRecordingFacade agentFacade;

    private JButton searchButton;

    private DefaultListModel<String> available;

    private JList<String> availableList;

    /**
     * Takes in a facade object for connecting to the Agent.
     *
     * @param agentFacade the object for communication with the Agent
     */
    public AutoDetectedClassPanel(LisaAgentRecordingFacade agentFacade) {
        // ExpressionLayout lets each child's constraint string name sibling components, such as
        // avList and searchbtn below.
        super(new ExpressionLayout());
        this.agentFacade = agentFacade;

        searchButton =
                ButtonManager.makeIconButton(ModuleLegacy.resources
                                .get("vse.recorder.java.autodetected.refresh.tooltip", new String[0]),
                        ModuleLegacy.resources.getIcon("vse.recorder.java.autodetected.refresh.icon", new Object[0]),
                        "refresh");
        searchButton.addActionListener(this);
        // The button sits 4 pixels right of the list and is centred on the list's height; a
        // 200-pixel list with a 24-pixel button gives y = (200 - 24) / 2 = 88.
        add(searchButton,
                "name = 'searchbtn'; " + "place: x = avList.rx + 4; y = (avList.h - h) / 2");

        available = new DefaultListModel<String>();
        availableList = new JList<String>(available);
        availableList.setCellRenderer(new StripedListRenderer());
        JScrollPane scrollPane1 = new JScrollPane(availableList);
        // The list leaves room for the button and its gaps; in a 400-pixel panel with a 30-pixel
        // button the list is 400 - 30 - 8 = 362 wide.
        add(scrollPane1,
                "name = 'avList'; x = 0; h = 200; "
                        + "place: y = 0; w = parent.w - searchbtn.w - 8; h = parent.h - y");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == searchButton)
            doSearch();
    }

    /**
     * Merges rather than replaces: names already shown stay even if the agent no longer reports
     * them, and contains() stops a repeated refresh from adding a name twice.
     */
    private void doSearch() {
        Set<String> autoDetected = agentFacade.getExitPoints();
        for (String clazz : autoDetected) {
            if (!available.contains(clazz))
                available.addElement(clazz);
        }
    }

    @Override
    public Collection<VirtualizationDirective> getVirtualizationDirectives() {

        List<String> selected = availableList.getSelectedValuesList();
        // The empty list returned here is immutable, so callers must not add to it.
        if (selected.size() <= 0)
            return Collections.emptyList();

        ArrayList<VirtualizationDirective> result = new ArrayList<VirtualizationDirective>();
        for (String clazz : selected) {
            // Each selected name becomes a ClassDirective made with the single-argument
            // constructor.
            result.add(new ClassDirective(clazz));
        }

        return result;
    }
}
