package com.obvelor.lisa.stats;

import com.obvelor.lisa.resources.Strings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * MetricIntegration to bridge to localized TestEvents in the UI.
 */
public class TestEventIntegration implements MetricIntegration {    
    
    // utility methods to help determine types
    public static boolean eventIsCounter(int eventId) { 
        // the events listed here are gauges
        // the default is to be a counter
        boolean isCounter = true;
        // Gauge events are listed here; any id not listed, including unknown ones, is treated as a
        // counter.
        switch (eventId) {
        case 14:
        case 17:
        case 18:
        case 19:
        case 21:
        case 22:
        case 26:
        case 27:
        case 28:
        case 38:
        case 39:
        case 51:
        case 52:
        case 53:
        case 54:
        case 57:
        case 60:
            isCounter = false;
        }
        return isCounter;
    }
    
    public String getTypeName() throws Exception {
        return Strings.get("stats.tec.title");
    }
    
    public List getDefaultMetrics() {
        ArrayList l = new ArrayList();
        TestEventCollector tec;
        
        // set to counters rather than gauges
        
        tec = new TestEventCollector(13, null, true);
        l.add(tec);
        
        tec = new TestEventCollector(20, null, true);
        l.add(tec);
        
        // steps started
        tec = new TestEventCollector(15, null, true);
        l.add(tec);
        
        tec = new TestEventCollector(50, null, true);
        l.add(tec);

        return l;
        }
    
    
    public MetricCollector[] addNewCollectors(Component parent) {
        PickEventPanel pe = PickEventPanel.doDialog(parent);
        // A null return means the dialog was cancelled, and no collectors are added.
        if (pe == null) return null;
        TestEventCollector tec = new TestEventCollector(pe.getEventID(), pe.getMatchExpression(), pe.getIsCounter());
        return new MetricCollector[] { tec };
    }
}
