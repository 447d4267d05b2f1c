package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.ui.WaitScreen;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.Constructor;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.sexydock.tabs.ITabDropFailureHandler;
import org.sexydock.tabs.ITabFactory;
import org.sexydock.tabs.ITabbedPaneDndPolicy;
import org.sexydock.tabs.Tab;
import org.sexydock.tabs.jhrome.JhromeTabbedPaneUI;

/**
 * Base class for all console views
 */
@SuppressWarnings("serial")
public abstract class AbstractConsole extends JInternalFrame {
	
	private static final Icon NO_ICON = AgentConsole.getIcon("noicon.png");
    /**
     * Default starting size of a console
     */
    public static Dimension consoleDimension = new Dimension(1055, 795);
    /**
     * Default starting location of the first console
     */
    public static Point consoleLocation = new Point(10,10);
    /**
	 * The client interface to request work from the agent
	 */
    protected AgentClient m_client = AgentClient.getInstance();
    /**
     * A reference to the main agent console
     */
    protected AgentConsole m_mainConsole;
    /**
     * The information about the agent this console is working with
     */
    protected IAgentInfo m_info;
    /**
     * The current size for this console
     */
    protected Dimension m_dimension;
    /**
     * The current location for this console
     */
    protected Point m_location;
    /**
     * The button to bring this console to focus
     */
    protected JButton m_view = new JButton();
    /**
     * A tabbed panel
     */
    protected JTabbedPane m_tabs;
    /**
     * The wait screen used as the glass pane of this console
     */
    protected WaitScreen m_waitScreen = new WaitScreen();
    /**
     * Setup was called false default, true after setup
     */
    protected boolean m_setup;
    /**
     * The title prefix for tabs, followed by a running number
     */
    protected String m_tabPrefix;

    /**
	 * Constructor taking the plain internal frame settings
	 */
    public AbstractConsole(String title, boolean resizable, boolean closable,
        boolean maximizable, boolean iconifiable) {
        super(title, resizable, closable, maximizable, iconifiable);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    /**
     * Standard constructor
     */
    public AbstractConsole(AgentConsole mainConsole, IAgentInfo info, Dimension dimension, Point location) {
        super("", true, true, true, true);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        m_mainConsole = mainConsole;
        m_info = info;
        m_dimension = dimension;
        m_location = location;
        m_view.setVerticalTextPosition(SwingConstants.BOTTOM);
        m_view.setHorizontalTextPosition(SwingConstants.CENTER);
        m_view.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                display();
            }
        });
    }
    
    /**
     * Complete setup will have a default tab
     * 
     * @see #setup(boolean)
     */
    public void setup() {
    	setup(true);
    }
    
    /**
     * Configures the tabs and shows the console; only the first call has an effect
     * 
     * @param defaultTab whether to add a first tab with the default view
     */
    protected void setup(boolean defaultTab) {
		// Only the first call does anything; a second call with a different defaultTab value is
		// ignored, so the caller that wants no default tab must be the first one.
		if (m_setup) return;
		m_setup = true;
		// The wait screen is installed as the glass pane before the tabs are configured, so it
		// covers the console for the rest of setup.
		setGlassPane(m_waitScreen);
		if (m_tabs != null) {
			m_tabs.putClientProperty("sexydock.tabbedPane.tabCloseButtonsVisible", Boolean.TRUE);
			m_tabs.putClientProperty("sexydock.tabbedPane.newTabButtonVisible", Boolean.TRUE);
			m_tabs.putClientProperty("sexydock.tabbedPane.useUniformWidth", Boolean.FALSE);
			m_tabs.putClientProperty("sexydock.tabbedPane.tabFactory", new ITabFactory() {
				// The counter starts at 1 because the default tab is labelled 1, so the first tab
				// made with the new-tab button gets 2.
				private int m_index = 1;
				@Override
				public Tab createTabWithContent() {
					return new Tab(m_tabPrefix + " " + (++m_index) + " ", getView());
				}
				public Tab createTab() {
					return new Tab();
				}
			});
			m_tabs.putClientProperty("sexydock.tabbedPane.dndPolicy", new ITabbedPaneDndPolicy() {
				public boolean isTearAwayAllowed(JTabbedPane tabbedPane, Tab tab) {
					return true;
				}
				public boolean isSnapInAllowed(JTabbedPane tabbedPane, Tab tab) {
					// A tab may only snap into this pane when its content has the same class as
					// this console's view, or is a subclass of it.
					return getView().getClass().isAssignableFrom(tab.getContent().getClass());
				}
			});
			// what to do when a drag out a tab to a new desktop window
			m_tabs.putClientProperty("sexydock.tabbedPane.tabDropFailureHandler", new ITabDropFailureHandler() {
				public void onDropFailure(DragSourceDropEvent dsde, Tab draggedTab, Dimension sourceWindowSize) {
					try {
						// Reflection requires every subclass to have a public constructor taking
						// (AgentConsole, IAgentInfo, Dimension, Point); without one the drop fails
						// and the exception goes to onConsoleException.
						Constructor cstr = AbstractConsole.this.getClass().getConstructor(AgentConsole.class, IAgentInfo.class, Dimension.class, Point.class);
						AbstractConsole sc = (AbstractConsole)cstr.newInstance(m_mainConsole, m_info, getSize(), new Point());
						// A console made by tearing off a tab is disposed on close, unlike normal
						// consoles, which are only hidden.
						sc.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
						sc.setup();
						JTabbedPane tabs = sc.m_tabs;
						// just stick the dragged tab in, first rip out existing
						tabs.removeTabAt(0);
						JhromeTabbedPaneUI ui = (JhromeTabbedPaneUI)tabs.getUI();
						ui.addTab(tabs.getTabCount(), draggedTab, false);
						// The animation is finished at once so the tab is fully placed before it
						// is selected.
						ui.finishAnimation();
						tabs.setSelectedIndex(tabs.getTabCount() - 1);
						Rectangle desktopBounds = new Rectangle();
						if (getDesktopPane() != null) {
							Point desktopLocation = getDesktopPane().getLocationOnScreen();
							Dimension desktopSize = getDesktopPane().getSize();
							desktopBounds = new Rectangle(desktopLocation, desktopSize);
						}
						// The drop point and the desktop bounds are both in screen coordinates, so
						// they can be compared directly.
						if (desktopBounds.contains(dsde.getLocation())) {
							// if the drop point is within the desktop pane, create a new
						    // internal frame, otherwise we are free floating
							if (m_info == null) m_mainConsole.getManagementConsole().getDesktop().add(sc);
							else m_mainConsole.getManagementConsole(m_info).getDesktop().add(sc);
							// when the tab was dragged, you were most likely lined up in 
							// the middle of the tab
							Point loc = sc.getLocation();
							Component renderer = draggedTab.getRenderer();
							// The offset is taken from the tab's centre. For example, a 120x24
							// renderer gives (60,12), which is then converted to screen
							// coordinates.
							Point tabPos = new Point(renderer.getWidth() / 2, renderer.getHeight() / 2);
							SwingUtilities.convertPointToScreen(tabPos, renderer);
							// This moves the console by the distance between the drop point and
							// the tab centre, so the tab lands under the cursor.
							loc.x += dsde.getX() - tabPos.x;
							loc.y += dsde.getY() - tabPos.y;
							sc.setLocation(loc);
							sc.display();
						}
						else {
							JFrame frame = new JFrame();
							frame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
							frame.getContentPane().add(sc);
							frame.setSize(getSize());
							frame.setLocation(dsde.getLocation());
							frame.setVisible(true);
						}
					} 
					catch (Exception e) {
						m_mainConsole.onConsoleException(e);
					}
				}
			});
			// The default tab is labelled 1 to match the factory counter, which starts at 1.
			if (defaultTab) m_tabs.addTab(m_tabPrefix + " 1 ", getView());
		}
        if (AgentConsole.isApplet()) {
            getContentPane().setBackground(Color.white);
            setBackground(Color.white);
        }
		setFrameIcon(NO_ICON);
        // The console is shown before it is sized and placed, so m_dimension and m_location must
        // be set by now; a console built with the plain constructor leaves them null.
        setVisible(true);
        setSize(m_dimension);
        setLocation(m_location);
    }

    /**
     * The button that brings this console to focus
     * @return the main view button
     */
    public JButton getButton() {
        return m_view;
    }

    /**
     * Brings this window to focus, sets visible if necessary
     */
    public void display() {
        try {
            setVisible(true);
            toFront();
            // setSelected and setIcon can throw a veto. If that happens, the steps after it are
            // skipped.
            setSelected(true);
            setIcon(false);
        } 
        catch (PropertyVetoException e) {
        	// Safe to ignore this, veto just stops the action
        }
    }
    
    /**
     * Unlike {@link #getContentPane} this returns the view of the contents
     * of this console
     * 
     * @return the view for the console
     */
    protected Component getView() {
    	// This returns null by default; subclasses that use tabs override it to supply the tab
    	// content.
    	return null;
    }
}
