/*
 * Builds Java class directives from a search. The constructor loads the node names of the given
 * category as a list of search patterns. Pressing the search button asks the agent facade for the
 * classes matching each pattern and lists the combined, sorted and de-duplicated class names
 * below. Class names the user then selects are returned as ClassDirective objects through
 * getVirtualizationDirectives.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.vse.stateful.protocol.java.LisaAgentRecordingFacade;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class PreconfiguredSearchPatternPanel extends JPanel implements ActionListener, VirtualizationDirectiveProvider {
    
    private static final String SEARCH_BUTTON_CAPTION = 
        ModuleLegacy.resources.get("vse.recorder.java.preconfiguredsearch.search");
    
    private JButton searchButton;
    private DefaultListModel<String> available;
    private JList<String> availableList;
    private DefaultListModel<String> patterns;
    private JList<String> patternList;
    private LisaAgentRecordingFacade agentFacade;
    
    public PreconfiguredSearchPatternPanel(String category, LisaAgentRecordingFacade agentFacade) {
        super(new ExpressionLayout());
        
        this.agentFacade = agentFacade;
        
        patterns = new DefaultListModel<String>();
        patternList = new JList<String>(patterns);
        patternList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        patternList.setCellRenderer(new StripedListRenderer());
        JScrollPane patternScrollPane = new JScrollPane(patternList);
        
        String[] categoryDefinition = Intersections.getNodesInCategory(category);
        // Element 0 of the category definition is not added; patterns start at index 1, so a
        // one-element definition gives an empty pattern list.
        if(categoryDefinition.length > 0) {
            for(int i = 1; i < categoryDefinition.length; i++) {
                patterns.addElement(categoryDefinition[i]);
            }
        }
        
        // Pattern list spans the panel width and one third of its height.
        add(patternScrollPane, "name = 'patternList'; x=0; y=0; place:w=parent.w; h = parent.h/3");
        
        searchButton = new JButton(SEARCH_BUTTON_CAPTION);
        searchButton.addActionListener(this);
        
        // Button is centred under the pattern list, 5 pixels below it.
        add(searchButton, "name = 'searchbtn'; place: x = ((patternList.w - w) / 2); y = patternList.by + 5");
        
        available = new DefaultListModel<String>();
        availableList = new JList<String>(available);
        availableList.setCellRenderer(new StripedListRenderer());

        JScrollPane scrollPane1 = new JScrollPane(availableList);
        
        // Result list starts 10 pixels below the button and fills the remaining height.
        add(scrollPane1, "name = 'avList'; x = 0; h = 200; place: y = searchbtn.by + 10; w = parent.w; h = parent.h - y");
    }
    
    @Override
    public void actionPerformed(ActionEvent arg0) {
        if(arg0.getSource() == searchButton) {
            doSearch();
        }
    }
    
    /**
     * Rebuilds the result list from scratch on each press. Results of all patterns are gathered,
     * sorted, and then added only when not already present. Example: patterns returning {B, A} and
     * {A} give [B, A, A], sorted to [A, A, B], shown as A, B. With no patterns the list is just
     * cleared.
     */
    private void doSearch() {
        available.clear();
        ArrayList<String> tempList = new ArrayList<String>();
        
        Enumeration<String> elements = patterns.elements();
        while(elements.hasMoreElements()) {
            String val = elements.nextElement();
            Set<String> searchResults = agentFacade.findMatchingClasses(val);
            for(String clazz : searchResults) {
                tempList.add(clazz);
            }
        }
                
        Collections.sort(tempList);
        
        for(String clazz : tempList) {
            if(!available.contains(clazz)) {
                available.addElement(clazz);
            }
        }
    }
    
    @Override
    public Collection<VirtualizationDirective> getVirtualizationDirectives() {
        // The result list keeps the default JList selection mode, so several classes can be
        // selected and each becomes its own directive.
        List<String> selected = availableList.getSelectedValuesList();
        if(selected.size() <= 0) {
            // An empty selection returns the shared immutable empty list, so callers must not add
            // to it.
            return Collections.emptyList();
        }
        
        ArrayList<VirtualizationDirective> result = new ArrayList<VirtualizationDirective>();
        
        for(String clazz : selected) {
            result.add(new ClassDirective(clazz));
        }
        
        return result;
    }
}
