/*
 * Lists the protocols known to the agent facade from AgentFacadeFactory, loaded once when the
 * panel is built. Each selected protocol is turned into a ProtocolDirective that carries the
 * protocol's default configuration, copied into a new ParameterList. An empty selection yields an
 * empty list.
 */
package com.obvelor.lisa.vse.stateful.protocol.java.wizardpanels;

import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.vse.stateful.protocol.java.agentfacade.AgentFacade;
import com.obvelor.lisa.vse.stateful.protocol.java.agentfacade.AgentFacadeFactory;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ProtocolPanel extends JPanel implements VirtualizationDirectiveProvider {
    private DefaultListModel<String> available;
    private JList<String> availableList;
    private AgentFacade agentFacade;
    
    public ProtocolPanel() {
        super(new ExpressionLayout());
        
        this.agentFacade = AgentFacadeFactory.getAgentFacade();
        
        available = new DefaultListModel<String>();
        availableList = new JList<String>(available);
        availableList.setCellRenderer(new StripedListRenderer());
        
        JScrollPane scrollPane1 = new JScrollPane(availableList);
        
        add(scrollPane1, "name = 'avList'; x = 0; h = 200; place: y = 0; w = parent.w; h = parent.h");
        
        // Filled only once, at construction; the list order follows the returned set's iteration
        // order.
        Set<String> javaVseProtocols = agentFacade.getKnownProtocols();
        
        for(String protocol : javaVseProtocols) {
            available.addElement(protocol);
        }
    }

    @Override
    public Collection<VirtualizationDirective> getVirtualizationDirectives() {
        List<String> selected = availableList.getSelectedValuesList();
        if(selected.size() <= 0) {
            // Shared immutable empty list when nothing is selected; callers must not add to it.
            return Collections.emptyList();
        }
        
        ArrayList<VirtualizationDirective> result = new ArrayList<VirtualizationDirective>();
        
        for(String protocol : selected) {
            result.add(new ProtocolDirective(protocol, getDefaultConfigForProtocol(protocol)));
        }
        
        return result;
    }
    
    /**
     * Each call builds a new ParameterList filled by addAll, so each directive gets its own list
     * object rather than the one the protocol info returns.
     */
    private ParameterList getDefaultConfigForProtocol(String protocol) {        
        ParameterList configPList = new ParameterList();
        configPList.addAll(agentFacade.getProtocolInfo(protocol).getConfiguration());
        return configPList;
    }
}
