package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.devconsole.NavActions;
import com.obvelor.lisa.remote.devconsole.ui.TreeUtils;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.instrument.WiredPropertyBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This is the view that shows the available settings for the agent (or console or server)
 * instances. 
 * It processes a central list of known properties from the "Rules" class
 * and breaks them down into categories in a tree. When you select a tree node in your left
 * hand, you see the appropriate settings available in your right hand. 
 * 
 */
@SuppressWarnings("serial")
public class SettingsViewer extends JPanel {

    /**
     * Properties are split by usage flag, so one property can appear in more than one of these
     * lists.
     */
    private static final List<WiredPropertyBase> s_agentProperties = new LinkedList<WiredPropertyBase>();
    private static final List<WiredPropertyBase> s_brokerProperties = new LinkedList<WiredPropertyBase>();
    private static final List<WiredPropertyBase> s_consoleProperties = new LinkedList<WiredPropertyBase>();

    private AgentClient m_client = AgentClient.getInstance();
    /**
     * Values as stored on the server; the fallback shown when no live value is known for a key.
     */
    private final Map<String, String> m_persistedValues = new HashMap<String, String>();
    /**
     * Values reported by a running server; these take priority over persisted values when a
     * control is filled.
     */
    private final Map<String, String> m_liveValues = new HashMap<String, String>();
    /**
     * Edits made in the UI that have not yet been saved; cleared on resync and after a successful
     * save.
     */
    private final Map<String, String> m_dirtyValues = new HashMap<String, String>();
    private AgentConsole m_mainConsole;
    private IAgentInfo m_info;
    private JTree m_tree = new JTree(new DefaultTreeModel(null));
    private JPanel m_weightsPane = new JPanel();
    private JPanel m_settingsDetails = new JPanel();
    private JButton m_revert = new JButton("Resync");
    private JButton m_apply = new JButton("Apply");
    private JButton m_save = new JButton("Save");
    
    static {
        // on class load, collect the UI properties declared on the Rules class
        loadPropertyKeys();
    }

    /**
     * Constructor
     * @param mainConsole the parent console
     * @param info the agent info that this view applies to
     */
    public SettingsViewer(AgentConsole mainConsole, IAgentInfo info) {
        m_mainConsole = mainConsole;
        m_info = info;
        setLayout(new BorderLayout());
        
        // build forms
        m_settingsDetails.setLayout(new GridLayout(0,1,5,5));
        
        // tree selection
        m_tree.setShowsRootHandles(true);
        m_tree.setRootVisible(false);
        m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        m_tree.setCellRenderer(new SettingsHelper.SettingsTreeRenderer());
        m_tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener(){
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                onNodeSelect();
            }});

        // render the tree for the server's valid options (agent, broker, console)
        if (m_info.isAgent()) {
            // Only one of the three lists is used, chosen by the first matching role; if none
            // match, the tree keeps its empty model.
            m_tree.setModel(SettingsHelper.toTreeModel(s_agentProperties));
        } else if (m_info.isBroker()) {
            m_tree.setModel(SettingsHelper.toTreeModel(s_brokerProperties)); 
        } else if (m_info.isConsole()) {
            m_tree.setModel(SettingsHelper.toTreeModel(s_consoleProperties));
        }
        
        // expand fully for legibility
        TreeUtils.expandNode(m_tree, new TreePath(m_tree.getModel().getRoot()), true);

        // prime the buttons
        m_revert.setEnabled(false);
        m_apply.setEnabled(false);
        m_save.setEnabled(false);
        m_revert.setForeground(Color.gray);
        m_apply.setForeground(Color.gray);
        m_save.setForeground(Color.gray);
        m_revert.setToolTipText("Resync the UI from the agent or console settings. This will overwrite the changes you made in the UI.");
        m_apply.setToolTipText("Apply changes made in the UI to the agent or console for this session (until it restarts).");
        m_save.setToolTipText("Apply and save changes made in the UI to the agent or console for this and future sessions (now and after restarts).");
        m_revert.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                loadPropertyValues();
                m_revert.setEnabled(false);
                m_apply.setEnabled(false);
                m_save.setEnabled(false);
                m_revert.setForeground(Color.gray);
                m_apply.setForeground(Color.gray);
                m_save.setForeground(Color.gray);
            }});
        
        m_apply.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only revert and apply are greyed out here, so save stays enabled and the same
                // dirty edits can still be persisted.
                applyPropertyValues();
                m_revert.setEnabled(false);
                m_apply.setEnabled(false);
                m_revert.setForeground(Color.gray);
                m_apply.setForeground(Color.gray);
            }});
        
        m_save.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                savePropertyValues();
                m_revert.setEnabled(false);
                m_apply.setEnabled(false);
                m_save.setEnabled(false);
                m_revert.setForeground(Color.gray);
                m_apply.setForeground(Color.gray);
                m_save.setForeground(Color.gray);
            }});

        // layout and draw all ui components
        JPanel treePaneAndToolBar = new JPanel(new BorderLayout());
        treePaneAndToolBar.setOpaque(false);

        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.setOpaque(false);
        tb.setBorder(null);
        tb.add(Box.createHorizontalGlue());
        tb.add(m_revert);
        tb.add(m_apply);
        tb.add(m_save);

        JScrollPane treePane = new JScrollPane(m_tree);
        treePane.setBorder(null);
        treePane.getViewport().setBackground(Color.white);
        treePaneAndToolBar.add(tb, BorderLayout.NORTH);
        treePaneAndToolBar.add(treePane, BorderLayout.CENTER);
        
        JScrollPane detailsPane = new JScrollPane(m_settingsDetails);
        detailsPane.setBorder(null);
        // The tree has not been laid out yet, so its height is probably zero here and only the
        // width of 400 has effect.
        detailsPane.setPreferredSize(new Dimension(400, m_tree.getHeight()));
        
        // if looking at an agent's settings that support weights, draw them up
        if (m_info.isAgent()) {
            m_weightsPane.setLayout(new BorderLayout());
            m_weightsPane.setBorder(null);
            add(m_weightsPane, BorderLayout.WEST);
        }
        add(treePaneAndToolBar, BorderLayout.CENTER);
        add(detailsPane, BorderLayout.EAST);
        
        // for good looks in applet land
        if (AgentConsole.isApplet()) {
            setBackground(Color.white);
            m_settingsDetails.setBackground(Color.white);
        }
        
        // Values load on a background thread, so the details pane fills in later, when that thread
        // posts onNodeSelect back to the event thread.
        reloadWeights();
        loadPropertyValues();
    }
    
    /**
     * Traverses all the static fields on the Rules class to find properties
     * that apply.
     */
    private static void loadPropertyKeys() {
        // getFields returns public fields only, so non-public properties on Rules never reach any
        // list.
        for (Field field : Rules.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && WiredPropertyBase.class.isAssignableFrom(field.getType())) {
                try {
                    // find wired properties that should have UI presence
                    WiredPropertyBase ref = (WiredPropertyBase)field.get(null);
                    // A property with no UI path is left out of every list, whatever its usage
                    // flags say.
                    if (ref.getUIPath() != null) {
                        if (ref.isAgentUsage()) {
                            s_agentProperties.add(ref);
                        }
                        if (ref.isBrokerUsage()) {
                            s_brokerProperties.add(ref);
                        }
                        if (ref.isConsoleUsage()) {
                            s_consoleProperties.add(ref);
                        }
                    }
                } catch (IllegalAccessException e) {} // inaccessible fields are skipped
            }
        }
    }
    
    /**
     * Reloads the weights reported by the server (agents only).
     * Calls the NavActions helper class.
     */
    public void reloadWeights() {
        // The old panel is removed first, so repeated reloads replace the weights panel instead of
        // stacking copies.
        m_weightsPane.removeAll();
        m_weightsPane.add(NavActions.buildWeightsPanel(m_mainConsole, m_info), BorderLayout.CENTER);
    }
    
    
    /**
     * Callback for when settings change. Enables the revert button.
     */
    public void onSettingsChanged() {
        m_revert.setEnabled(true);
        m_revert.setForeground(Color.blue);
    }
    
    /**
     * Loads persisted values and (if the server is running), the live values
     * from the server
     */
    public void loadPropertyValues() {
        // Pending edits are dropped before the fetch, so a resync always discards unsent UI
        // changes.
        synchronized(m_dirtyValues) {
            m_dirtyValues.clear();
        }
        

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // The remote calls run outside the map locks, so the event thread never waits
                    // on them when it reads the maps.
                    Map<String, String> persisted = m_client.getDiscoveryClient().getPersistedProperties(m_info);
                    synchronized(m_persistedValues) {
                        // putAll merges into the cached map; keys that the server no longer
                        // reports keep their old values.
                        m_persistedValues.putAll(persisted);
                    }
                    // Live values are only requested while the server is running; otherwise
                    // the earlier live map is kept as it is.
                    if (m_info.isRunning()) {
                        Map<String, String> live = m_client.getDiscoveryClient().getAgentProperties(m_info);
                        synchronized(m_liveValues) {
                            m_liveValues.putAll(live);
                        }
                    }
                    // Swing components are rebuilt on the event thread, after both maps have been
                    // filled.
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run() {
                            onNodeSelect();
                        }});
                } catch (Exception e) {
                    m_mainConsole.onConsoleException(e);
                }
            }
        };
        t.start();
    }
    
    /**
     * Sends dirty values to the agents
     */
    public void applyPropertyValues() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // push the dirty values out and actually store all values in the live mem map
                    // If this call throws, the put below is skipped; the edits stay dirty
                    // either way, so they can be sent again or saved later.
                    Map<String, String> sent;
                    synchronized(m_dirtyValues) {
                        sent = new HashMap<String, String>(m_dirtyValues);
                    }
                    m_client.getDiscoveryClient().setAgentProperties(m_info, sent);
                    synchronized(m_liveValues) {
                        m_liveValues.putAll(sent);
                    }
                } catch (Exception e) {
                    m_mainConsole.onConsoleException(e);
                }
            }
        };
        t.start();
    }
    
    
    /**
     * Persists dirty values back to the server
     */
    public void savePropertyValues() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // push the values out and store them in the persisted mem map
                    Map<String, String> sent;
                    synchronized(m_dirtyValues) {
                        sent = new HashMap<String, String>(m_dirtyValues);
                    }
                    // Persisted values are written before live ones; if this throws, nothing
                    // is marked live and the dirty edits are kept.
                    m_client.getDiscoveryClient().setPersistedProperties(m_info, sent);
                    synchronized(m_persistedValues) {
                        m_persistedValues.putAll(sent);
                    }
                    // if the server's also running, mark them live too
                    if (m_info.isRunning()) {
                        m_client.getDiscoveryClient().setAgentProperties(m_info, sent);
                        synchronized(m_liveValues) {
                            m_liveValues.putAll(sent);
                        }
                    }
                    // Only entries that were sent and not edited since are cleared, so edits made
                    // during the save stay dirty.
                    synchronized(m_dirtyValues) {
                        m_dirtyValues.entrySet().removeAll(sent.entrySet());
                    }
                } catch (Exception e) {
                    m_mainConsole.onConsoleException(e);
                }
            }
        };
        t.start();
    }

    /**
     * Called when the user selects a given node in the tree
     */
    private void onNodeSelect() {
        m_settingsDetails.removeAll();
        
        // get the selected node
        TreePath path = m_tree.getSelectionPath();
        if (path != null) {
            SettingsHelper.Node node = (SettingsHelper.Node)path.getLastPathComponent();
            Color defaultColor = new Color(234, 237, 243);
            int cnt = 0;
            for (WiredPropertyBase property : node.getProperties()) {
                // Hidden properties are skipped and do not count toward the row striping or the
                // minimum row count.
                if (property.isHiddenUsage()) {
                    continue;
                }
                // build the proper controls for the displayed property
                SettingsHelper.WiredControl wc = new SettingsHelper.WiredControl(property);
                
                // check the hash of live values first, then fallback to persisted values
                String value;
                synchronized(m_liveValues) {
                    value = m_liveValues.get(property.getKey());
                }
                if (value == null) {
                    synchronized(m_persistedValues) {
                        value = m_persistedValues.get(property.getKey());
                    }
                }
                if (value != null) {
                    wc.setValue(value);
                }
                // alternate the background colors for legibility
                wc.setBackground((cnt++ % 2 ) == 0 ? Color.white : defaultColor);
                m_settingsDetails.add(wc);
                
                // go "dirty" when a setting is changed
                wc.setDirtyListener(new SettingsHelper.DirtyListener(){
                    @Override
                    public void onChange(String key, String value) {
                        // mark it as dirty for commit later
                        synchronized(m_dirtyValues) {
                            m_dirtyValues.put(key, value);
                        }
                        // go to the buttons to reflect this
                        m_revert.setEnabled(true);
                        m_apply.setEnabled(true);
                        m_save.setEnabled(true);
                        m_revert.setForeground(Color.blue);
                        m_apply.setForeground(Color.blue);
                        m_save.setForeground(Color.blue);
                    }});
            }
            // keep a minimum amount of empty fields
            for (int i = cnt; i < 20; i++) {
                m_settingsDetails.add(new JLabel(""));
            }
        }
        m_settingsDetails.revalidate();
        m_settingsDetails.repaint();
    }
}
