/*
 * Lets the user choose which test event IDs the EventTableModel shows, either through a combo box
 * of filter sets or through one checkbox per entry of TestEvent.eventNames. The filter is an int
 * array of event IDs held by the model, and this panel only reads and writes it. Choosing a combo
 * item runs setNewFilter, which installs that set and then re-syncs the checkboxes and the combo.
 * Ticking a box rebuilds the array from all ticked boxes and re-selects the combo item whose set
 * it equals. Load-test mode locks both controls.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventMgr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventFilterPanel extends JPanel implements ActionListener {

    private static Log cat = LogFactory.getLog(EventFilterPanel.class.getName());
    
    /**
     * Combo positions: CUSTOM_EVENT_SET leaves the filter as the checkboxes made it, and
     * FILTER_ALL installs every event ID.
     */
    private static final int CUSTOM_EVENT_SET = 5;
    private static final int FILTER_ALL = 6;

    /**
     * Holds the filter state; every read and write of the filter goes through it.
     */
    EventTableModel petm = null;

    JCheckBox []boxes = null;
    JComboBox filtersCombo = null;
    
    public EventFilterPanel(EventTableModel petm) {
        try {
            this.petm = petm;
            setup();
            // The panel starts on predefined set 1, and the combo is then moved to whichever item
            // the resulting filter matches.
            setNewFilter(1);
            resetComboSelection();
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.evfilterp.badsetup"), ex); //$NON-NLS-1$
        }
    }

    /**
     * Use appropriate settings for load tests
     */
    public void configureForLoadTest(boolean isSuite) {
    	// Selecting item 4 fires the item listener, which installs predefined set 4 before the
    	// combo is locked.
    	filtersCombo.setSelectedIndex(4);
    	filtersCombo.setEnabled(false);
    	filtersCombo.setToolTipText(ModuleCore.resources.get("autogen.gui.EventFilterPanel.str.2"));  //$NON-NLS-1$

    	if (isSuite) {
	    	try {
	    		// Suites also get event ID 57 added through TestEventMgr.addFilter, after which
	    		// the checkboxes are re-synced from the model.
	    		petm.setEventFilter(TestEventMgr.addFilter(getCurrentFilter(), 57));
	    		refreshCheckboxes();
	    	} catch (RemoteException e) {
	    		cat.error("Could not filter out metric values: ", e); //$NON-NLS-1$
	    	}
    	}
    	
    	// All checkboxes are disabled, so in load-test mode the filter can no longer be edited
    	// from this panel.
    	for (JCheckBox b : boxes) 
    		b.setEnabled(false);
    }

    private void setup() {
        int n = TestEvent.eventNames.length;
        setLayout(new BorderLayout());
        JPanel top = new JPanel(new BorderLayout());

        JPanel tPanel = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("efp.2Filter.l")); //$NON-NLS-1$
        top.add(tPanel, BorderLayout.NORTH);
        add(top, BorderLayout.NORTH);

        Vector<String> filterSets = new Vector<String>();
        // The combo items are the predefined set names followed by two more entries, so the
        // predefined sets occupy the first positions.
        for (int i = 0; i < TestEvent.eventFilterSetNames.length; i++)
            filterSets.add(TestEvent.eventFilterSetNames[i]);
        filterSets.add(ModuleCore.resources.get("autogen.gui.EventFilterPanel.str.0")); //$NON-NLS-1$
        filterSets.add(ModuleCore.resources.get("autogen.gui.EventFilterPanel.str.1")); //$NON-NLS-1$
        filtersCombo = new JComboBox<String>(filterSets);
        
        filtersCombo.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED){
					setNewFilter(filtersCombo.getSelectedIndex());
				}
			}
        });
        top.add(filtersCombo, BorderLayout.SOUTH);

        // One grid row per event name; checkbox i stands for event ID i, a mapping that
        // refreshCheckboxes and getCheckboxFilterSet both rely on.
        JPanel filters = new JPanel(new GridLayout(n, 1));
        boxes = new JCheckBox[n];
        for (int i = 0; i < n; i++) {
            boxes[i] = new JCheckBox(TestEvent.eventNames[i].getViewString());
            boxes[i].addActionListener(this);
            boxes[i].setBackground(Color.white);
            filters.add(boxes[i]);
        }
        JScrollPane js = new JScrollPane(filters);
        add(js, BorderLayout.CENTER);
    }

    public void refreshCheckboxes() {
        int filter[] = petm.getEventFilter();
        // Clears every box, then ticks one box per ID in the filter; e.g. {0, 3} ticks boxes 0 and
        // 3. IDs at or past the box count are only logged at debug level, and a negative ID
        // matches no box.
        for (int i = 0; i < boxes.length; i++)
            boxes[i].setSelected(false);
        for (int i = 0; i < filter.length; i++) {
            if (filter[i] >= boxes.length) {
            	if (cat.isDebugEnabled())
                    cat.debug("Got out of bounds event ID:"+filter[i]); //$NON-NLS-1$
            } else {
		        for (int bi = 0; bi < boxes.length; bi++) {
		            if (filter[i] == bi)
		                boxes[bi].setSelected(true);
		        }
            }
        }
    }

    private void setNewFilter(int filterIndex) {

        int[] filter;

        try {

            switch (filterIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    // Positions 0 to 4 take their array directly from TestEvent.eventFilterSet.
                    filter = TestEvent.eventFilterSet[filterIndex];
                    setCurrentFilter(filter);
                    break;

                case FILTER_ALL:
                    try {
                        setCurrentFilter(getFilterAllSet());
                    } catch (RemoteException re) {
                        cat.error("Error updating event filter: " + re.getMessage(), re);  //$NON-NLS-1$
                    }
                    break;
                // Custom falls through to default and leaves the filter unchanged, because a
                // custom set is whatever the checkboxes already hold.
                case CUSTOM_EVENT_SET:
            
                default:
                    break;
            }
        } catch (Exception ex) {
            cat.error("Error updating event filter: " + ex.getMessage(), ex);  //$NON-NLS-1$
        }
    }

    private void resetComboSelection() {
        filtersCombo.setSelectedIndex(getSelectedFilterSet());
    }

    private int[] getFilterAllSet() {
        // Builds every ID from 0 up to the checkbox count minus one; e.g. three boxes give {0, 1,
        // 2}.
        int[] filter = new int[boxes.length];
        for (int i = 0; i < filter.length; i++) {
            filter[i] = i;
        }
        return filter;
    }

    private int[] getCheckboxFilterSet() {
        // Uses two passes: the first counts the ticked boxes to size the array, the second fills
        // it in ascending box order; e.g. boxes 1 and 4 ticked give {1, 4}.
        int count = 0;
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isSelected())
                count++;
        }
        int[] filter = new int[count];
        int sofar = 0;
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isSelected())
                filter[sofar++] = i;
        }
        return filter;
    }

    private int getSelectedFilterSet() {
        final int[] filter = this.getCurrentFilter();
        // The checks run in this order and the first match wins, so a filter equal to several sets
        // maps to the earliest check. A null or empty filter counts as no filter (item 0), and
        // anything unmatched is custom.
        if (filter == null || filter.length == 0 || this.matchesFilter(TestEvent.noFilter, filter))
            return 0;
        if (this.matchesFilter(TestEvent.loadTestFilter, filter))
            return 4;
        if (this.matchesFilter(TestEvent.terseFilter, filter))
            return 1;
        if (this.matchesFilter(TestEvent.defaultFilter, filter))
            return 2;
        if (this.matchesFilter(TestEvent.almostNoFilter, filter))
            return 3;
        if (this.matchesFilter(getFilterAllSet(), filter))
            return FILTER_ALL;
        else
            return CUSTOM_EVENT_SET;
    }

    /**
     * Exact, order-sensitive comparison: {1, 2} does not match {2, 1}. Two nulls, or the same
     * array passed twice, match without comparing elements.
     */
    private boolean matchesFilter(int[] base, int[] filter) {
        if (base == null && filter == null)
            return true;
        if (base == null || filter == null)
            return false;
        if (base == filter)
            return true;
        if (base.length != filter.length)
            return false;
        boolean match = true;
        for (int i = 0; i < base.length; i++) {
            if (base[i] != filter[i]) {
                match = false;
                break;
            }
        }
        return match;
    }

    public int[] getCurrentFilter() {
        return petm.getEventFilter();
    }

    public void setCurrentFilter(int[] filter) throws RemoteException {
        petm.setEventFilter(filter);
        // The model is updated first so the checkbox and combo re-syncs read the new filter.
        refreshCheckboxes();
        resetComboSelection();
    }

    /**
     * Invoked when an action occurs.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            // Any checkbox click replaces the whole filter with the currently ticked boxes;
            // resetComboSelection then shows the item whose set equals it, or the custom item.
            petm.setEventFilter(getCheckboxFilterSet());
            resetComboSelection();
        } catch (RemoteException re) {
            cat.error("Error updating event filter: " + re.getMessage(), re);  //$NON-NLS-1$
        }
    }

    public void setFiltersComboIndex(int i) {
        filtersCombo.setSelectedIndex(i);
    }
    
    /**
     * Merges the metric value event into the current filter.
     */
    public void disableMetricValueCollection() {
    	final int[] metricValues = {57};
    	try {
	    	// TestEventMgr.mergeFilterInfoExisting merges event ID 57 into the existing filter,
	    	// and setCurrentFilter then re-syncs both controls.
	    	setCurrentFilter(TestEventMgr.mergeFilterInfoExisting(getCurrentFilter(), metricValues));
		} catch (RemoteException e) {
			cat.error("Could not filter out metric values: ", e); //$NON-NLS-1$
		}
    }
}
