/*
 * Hosts a set of tabs in a CardLayout panel and keeps each tab's title, icon, selected icon and
 * tooltip in four parallel lists. Entry i of each list matches the content panel's component i. A
 * ControlBar above the cards paints the tab strip from these accessors; it is hidden in L2W mode
 * and whenever only one tab exists. Each added component is tagged with a generated card name,
 * which lets a tab be shown by index through cards.show. A background Monitor polls LisaGuiPanel
 * tabs for dirty state and repaints the bar when a flag changes, and removeAll tears everything
 * down, which also ends that polling.
 */
package com.obvelor.lisa.gui;

import com.ca.l2w.LAFUtil;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.test.Environment;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * ControlPanel is a simple tabbed panel backed by a card layout.
 *
 */
public final class ControlPanel extends JPanel implements IControlPanel
{
    /**
     * Client-property key under which addTab stores each component's card name; setSelectedIndex
     * reads it back to drive cards.show.
     */
    @NonNls
    private static final String ID_PROPERTY = ControlPanel.class.getName() + ".ID";  //$NON-NLS-1$
    /**
     * Static and only ever incremented, so card names stay distinct across every ControlPanel
     * instance; e.g. the first three tabs added anywhere get "1", "2" and "3".
     */
    private static int Id_Generator = 1;
    
    /**
     * A single daemon timer thread, shared by all instances, runs every Monitor poll, so polling
     * never keeps the JVM alive.
     */
    @NonNls
    private static final Timer MONITOR_TIMER = new Timer("ControlBar-Monitor", true);  //$NON-NLS-1$
    
    private ControlBar controlBar;
    
    private JPanel content;
    private CardLayout cards;
    
    /**
     * The four lists below are parallel to the content panel's components, so every add and remove
     * must change all four lists and the content panel together.
     */
    private List<String> titles;
    private List<Icon>      icons;
    private List<Icon>      selectedIcons;
    private List<String> tips;  
    
    /**
     * Index of the shown card; it starts at 0 and is changed only through setSelectedIndex.
     */
    private int selectedTab;
    
    private EventListenerList listeners;
    
    private Monitor monitor;
    
    public ControlPanel()
    {
        super(new BorderLayout());
        
        content = new JPanel(cards = new CardLayout());
        
        titles = new ArrayList<String>();
        icons = new ArrayList<Icon>();
        selectedIcons = new ArrayList<Icon>();
        tips = new ArrayList<String>();
        
        selectedTab = 0;
        
        listeners = new EventListenerList();
        
        // Creating the Monitor schedules its first poll about one second later; each poll does its
        // work and reschedules itself only while both content and controlBar are non-null.
        monitor = new Monitor();
        
        add(controlBar = new ControlBar(this), BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
        
        controlBar.setVisible(!Environment.isL2w());
        
        setBorder(new MatteBorder(1,0,0,0, LAFUtil.getSeparatorColor()));
    }  
    
    public QuickStartPanel getQuickStartPanel()
    {
        // The first tab is treated as the quick-start tab; this returns null when there are no
        // tabs or when the first tab is of another type.
        Component comp = (content.getComponentCount() == 0) ? null : getComponentAt(0);
        return (comp instanceof QuickStartPanel) ? (QuickStartPanel)comp : null;
    }
    
    public void addTab(String title, Icon icon, Component component, String tip)
    {
        // Precondition: component must be a JComponent, because its card name is stored as a
        // client property; any other type throws ClassCastException.
        String id = String.valueOf(Id_Generator++);
        ((JComponent)component).putClientProperty(ID_PROPERTY, id);
        
        titles.add(title);
        icons.add(icon);
        // No selected icon is set yet; getSelectedIconAt falls back to the plain icon while this
        // entry is null.
        selectedIcons.add(null);
        tips.add(tip);
        content.add(id, component);
        // Card indexes have changed, so the dirty flags are learned again from scratch on the next
        // poll.
        monitor.reset();
        controlBar.setVisible(!Environment.isL2w() && titles.size() > 1);
        controlBar.repaint();
        if (Environment.isL2w()) {
            content.revalidate();
            content.repaint();
        }
    }
    
    /**
     * Tears the panel down for good: every field is nulled, so other methods cannot be used
     * afterwards, and the Monitor's next poll sees null content and stops rescheduling itself.
     */
    public void removeAll()
    {
        content.removeAll();
        controlBar = null;
        content = null;
        cards = null;
        titles = null;
        icons = null;
        selectedIcons = null;
        tips = null;
        listeners = null;
        monitor = null;
        super.removeAll();
    }
    
    public void remove(Component component)
    {
        // Outside L2W, the first tab (index 0) is never removed through this path, and an unknown
        // component (-1) is ignored; in L2W any index goes on to removeTabAt, which ignores -1
        // itself.
        int index = indexOfComponent(component);
        if (Environment.isL2w() || index > 0) removeTabAt(index);
    }
    
    public void remove(int index)
    {
        removeTabAt(index);
    }
    
    public void removeTabAt(int index)
    {
        // The first tab may be removed only in L2W mode or when running as an Eclipse plugin; in
        // all other cases this throws.
        if (index == 0 && !Environment.isL2w() && !LisaFrame.getMe().isEclipsePlugin())
            throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.gui.ControlPanel.str.2")); //$NON-NLS-1$
        
        if (index > -1 && index < titles.size())
        {
            int selectedIndex = getSelectedIndex();
            // The selected component is captured before removal so it can be found again by
            // identity once the indexes shift.
            Component component = content.getComponents()[selectedIndex];
            
            titles.remove(index);
            icons.remove(index);
            selectedIcons.remove(index);
            tips.remove(index);
            content.remove(index);
            
            // In L2W, removing the selected tab keeps selectedTab unless it now points past the
            // end; e.g. with three tabs and index 2 selected, removing tab 2 moves the selection
            // to 1. Removing any other tab re-finds the old selection wherever it moved.
            if (Environment.isL2w()) 
            {
                if (index == selectedIndex) 
                {
                if (selectedTab >= content.getComponentCount()) setSelectedIndex(selectedTab - 1);
                }
                else setSelectedIndex(indexOfComponent(component));
            }
            else
            {
                // Outside L2W, removing a tab before the selected one re-finds the selection by
                // identity; otherwise the index is only clamped.
                if (index < selectedIndex) setSelectedIndex(indexOfComponent(component));
                else if (selectedTab >= content.getComponentCount()) setSelectedIndex(selectedTab - 1);
            }
            
            monitor.reset();
            controlBar.setVisible(!Environment.isL2w() && titles.size() > 1);
            controlBar.repaint();
        }
    }
    
    public Component getComponentAt(int index)
    {
        // Bounds-checked, so an out-of-range index returns null instead of throwing.
        return (index >= 0 && index < content.getComponentCount()) ? content.getComponent(index) : null;
    }
    
    public int indexOfComponent(Component component)
    {
        for (int loop = 0; loop < content.getComponentCount(); loop++)
        {
            Component comp = content.getComponent(loop);
            // Matches with equals and returns -1 when the component is not one of the tabs.
            if (comp.equals(component)) return loop;
        }
        return -1;
    }
    
    public String getTitleAt(int index)
    {
        // An out-of-range index gives an empty string instead of throwing; getIconAt and
        // getToolTipTextAt follow the same rule, returning null and an empty string.
        return (titles.size() > index && index > -1) ? titles.get(index) : ""; //$NON-NLS-1$
    }
    
    public void setTitleAt(int index, String title)
    {
        if (index >= 0 && index < titles.size()) 
        {
            titles.set(index, title);
            controlBar.repaint();
        }
    }
    
    public Icon getIconAt(int index)
    {
        return (icons.size() > index && index > -1) ? icons.get(index) : null;
    }
    
    public Icon getSelectedIconAt(int index)
    {
        Icon result = (selectedIcons.size() > index && index > -1) ? selectedIcons.get(index) : null;
        return (result == null) ? icons.get(index) : result;
    }
    
    public void setSelectedIconAt(int index, Icon selectedIcon) 
    {
        if (index >= 0 && index < selectedIcons.size()) 
        {
            selectedIcons.set(index, selectedIcon);
            repaint();
        }
    }
    
    public String getToolTipTextAt(int index)
    {
        return (tips.size() > index && index > -1) ? tips.get(index) : ""; //$NON-NLS-1$
    }
    
    public void setToolTipTextAt(int index, String tip)
    {
        if (index >= 0 && index < tips.size()) tips.set(index, tip);
    }
    
    public int getTabCount()
    {
        return titles.size();
    }
    
    public int getSelectedIndex()
    {
        return selectedTab;
    }
    
    public void setSelectedIndex(int index)
    {        
        // Nothing changes when the index is already selected or out of range, but focus is still
        // requested on the selected component below.
        if (index != selectedTab && index >= 0 && index < titles.size())
        {
            JComponent component = (JComponent)content.getComponent(index);
            String id = component.getClientProperty(ID_PROPERTY).toString();
            
            selectedTab = index;
            cards.show(content, id);
            
            // selectedTab is updated before the bar scrolls to the tab and before listeners are
            // told, so both see the new index.
            controlBar.ensureTabVisible(selectedTab);
            
            ViewPropertyModelPanel.setPropWindowItemEnable();
            
            fireStateChanged();
        }
        
        Component selected = getSelectedComponent();
        if (selected != null) selected.requestFocus();
    }
    
    public Component getSelectedComponent()
    {
        if (content.getComponentCount() == 0) return null;
        
        // Clamped to the last card, so a selectedTab left past the end after removals still yields
        // a component.
        return content.getComponent(Math.min(selectedTab, content.getComponentCount() - 1));
    }
    
    public void setSelectedComponent(Component component)
    {
        // An unknown component gives -1, which setSelectedIndex ignores apart from the focus
        // request.
        int index = indexOfComponent(component);
        setSelectedIndex(index);
    }
    
    public void repaintTabs()
    {
        if (controlBar.isVisible()) controlBar.repaint();
    }
    
    public Component[] getComponents()
    {
        return content.getComponents();
    }
    
    void showTabPopup(int x, int y)
    {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();        
        
        if (lmp != null)
        {
            // The bar reports popup points in its own coordinates; they are converted to this
            // panel's space before being passed on.
            Point point = SwingUtilities.convertPoint(controlBar, x, y, this);
            lmp.doTabPopup(point.x, point.y);
        }        
    }
    
    public void addChangeListener(ChangeListener listener)
    {
        if (listener != null) listeners.add(ChangeListener.class, listener);
    }
    
    public void removeChangeListener(ChangeListener listener)
    {
        if (listener != null) listeners.remove(ChangeListener.class, listener);
    }
    
    protected void fireStateChanged()
    {
        ChangeListener[] targets = listeners.getListeners(ChangeListener.class);
        if (targets != null && targets.length > 0)
        {
            // One ChangeEvent is built per notification and shared by every listener.
            ChangeEvent event = new ChangeEvent(this);
            for (ChangeListener target: targets) target.stateChanged(event);
        }
    }
    
    protected void paintComponent(Graphics g) 
    {
        // Intentionally paints no background
    }
    
    /**
     * A java.util.TimerTask can be scheduled only once, so each poll wraps the Monitor in a fresh
     * task.
     */
    private static final class MonitorTask extends TimerTask
    {
        private Monitor monitor;
        
        MonitorTask(Monitor monitor)
        {
            this.monitor = monitor;
        }
        
        @Override
        public void run()
        {
            monitor.run();
        }
    }
    
    /**
     * Runs on the timer thread and remembers the last dirty state seen for each card index in a
     * BitSet.
     */
    private final class Monitor implements Runnable
    {
        private BitSet dirtyBits;
        
        Monitor()
        {
            dirtyBits = new BitSet();
            
            MONITOR_TIMER.schedule(new MonitorTask(this), 1000);
        }
        
        public void run()
        {
            // The fields are read once into locals so the null check and the later use see the
            // same values; if either is null, the poll ends and is not rescheduled.
            JPanel panel = content;
            ControlBar bar = controlBar;
            if (panel != null && bar != null)
            {
                boolean repaintNeeded = false;
                
                Component[] children = panel.getComponents();
                for (int loop = 0; loop < children.length; loop++)
                {                
                    if (children[loop] instanceof LisaGuiPanel)
                    {
                        boolean dirty = ((LisaGuiPanel)children[loop]).isDirty();
                        // Only a change triggers a repaint: e.g. the tab at index 2 turning dirty
                        // sets bit 2 and repaints once, and later polls that find it still dirty
                        // do nothing.
                        if (dirty != dirtyBits.get(loop))
                        {
                            dirtyBits.set(loop, dirty);
                            repaintNeeded = true;
                        }                
                    }
                }
               
                if (repaintNeeded) bar.repaint();
                
                // Reschedules itself every 250 ms for as long as content and controlBar exist.
                MONITOR_TIMER.schedule(new MonitorTask(this), 250L);
            }
        }
        
        void reset()
        {
            // A fresh BitSet treats every card as clean, so any panel that is dirty at that moment
            // triggers one repaint on the next poll.
            dirtyBits = new BitSet();
        }
    }

	/**
	 * Each of the For methods resolves the component to its tab index and delegates to the
	 * matching index-based accessor; the getters return null for a component that is not a tab.
	 */
	public Icon getIconFor(Component component) {
		Icon icon = null;
		int index = indexOfComponent(component);
		if(index > -1){
			icon = getIconAt(index);
		}
		return icon;
	}

	public String getTitleFor(Component component) {
		String title = null;
		int index = indexOfComponent(component);
		if(index > -1){
			title = getTitleAt(index);
		}
		return title;
	}

	public String getToolTipTextFor(Component component) {
		String toolTipText = null;
		int index = indexOfComponent(component);
		if(index > -1){
			toolTipText = getToolTipTextAt(index);
		}
		return toolTipText;
	}

	public void setIconFor(Component component, Icon icon) {
		int index = indexOfComponent(component);
		if (index >= 0 && index < icons.size()) icons.set(index, icon);		
	}

	public void setTitleFor(Component component, String title) {
		int index = indexOfComponent(component);
		if(index > -1){
			setTitleAt(index, title);
		}		
	}

	public void setToolTipTextFor(Component component, String tip) {
		int index = indexOfComponent(component); 
		 if(index > -1){
			setToolTipTextAt(index, tip);
		 }
	}
}
