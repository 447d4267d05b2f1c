/*
 * Lets the user type search text, asks the agent facade for matching class names, and lists them
 * for picking. Pressing Enter in the text field and clicking the search button run the same
 * search, which refills the list model in sorted order. getVirtualizationDirectives turns
 * whichever rows are selected at that moment into class directives, so it only returns something
 * after a search and a selection.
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
import javax.swing.JTextField;

import org.apache.axis.utils.StringUtils;

/** Panel to use to search and select class directives for virtualization. */
public class SearchForClassPanel extends JPanel implements ActionListener, VirtualizationDirectiveProvider {

    private static final String regexToolTipMessage = ModuleLegacy.resources.get("vse.recorder.java.searchforclasses.search.tooltip");
    private static final String SEARCH_BUTTON_CAPTION = ModuleLegacy.resources.get("vse.recorder.java.searchforclasses.search.button");

    private JTextField regex;
    private JButton searchButton;

    /**
     * Model behind availableList; it holds only the latest search's results, since each search
     * clears it first.
     */
    private DefaultListModel<String> available;
    private JList<String> availableList;
    private LisaAgentRecordingFacade agentFacade;

    public SearchForClassPanel(LisaAgentRecordingFacade agentFacade) {
        super(new ExpressionLayout());

        this.agentFacade = agentFacade;

        // First row, the regex entry box and search button.
        // the regex entry box takes up as much space as possible
        regex = new JTextField();
        // A JTextField fires an action event when Enter is pressed, so typing the text and
        // pressing Enter searches without the button.
        regex.addActionListener(this);
        regex.setToolTipText(regexToolTipMessage);
        add(regex,
                "name = 'regex'; x=0; y=0; " +
                "place: w = parent.w - searchbtn.w - 8");

        // the search button must fit snuggly
        searchButton = ButtonManager.makeIconButton("",
                ModuleLegacy.resources.getIcon("vse.recorder.java.findbutton"),
                "search");
        searchButton.addActionListener(this);
        add(searchButton,
                "name = 'searchbtn'; h = regex.h; " +
                "place: x = regex.rx + 4; y = regex.y");

        available = new DefaultListModel<String>();
        availableList = new JList<String>(available);
        availableList.setCellRenderer(new StripedListRenderer());
        JScrollPane scrollPane = new JScrollPane(availableList);
        add(scrollPane,
                "name = 'avList'; x = 0; h = 200; " +
                "place: y = regex.by + 5; w = parent.w; h = parent.h - y");
    }

    private void doSearch() {
        // Clearing before the empty check means an empty field wipes the previous results instead
        // of leaving them on screen.
        available.clear();
        String val = regex.getText();
        if (StringUtils.isEmpty(val)) {
            return;
        }

        Set<String> searchResults = agentFacade.findMatchingClasses(val);

        // We want to sort the list, so we need an ArrayList.
        ArrayList<String> tempList = new ArrayList<String>(searchResults);
        // Natural String order is case-sensitive, so for example "Zeta" sorts before "alpha"
        // because upper-case letters compare lower.
        Collections.sort(tempList);
        for (String clazz : tempList) {
            // Guards against adding the same name twice while filling the model.
            if (!available.contains(clazz)) {
                available.addElement(clazz);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Both sources lead to the same search; events from any other source are ignored.
        if (e.getSource() == regex) {
            doSearch();
        } else if (e.getSource() == searchButton) {
            doSearch();
        }
    }

    @Override
    public Collection<VirtualizationDirective> getVirtualizationDirectives() {

        // getSelectedValuesList returns rows in ascending index order, so the directives follow
        // the sorted display order; with no selection an empty list is returned rather than null.
        List<String> selected = availableList.getSelectedValuesList();
        if (selected.size() <= 0) {
            return Collections.emptyList();
        }

        ArrayList<VirtualizationDirective> result = new ArrayList<VirtualizationDirective>();
        for (String clazz : selected) {
            result.add(new ClassDirective(clazz));
        }

        return result;
    }
}
