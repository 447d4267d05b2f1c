/*
 * Monitors a single coordinator run in a tabbed GUI panel and offers its start, stop, replay, save
 * and close commands. The panel is built in one of two ways: it stages a new coordinator through
 * the StageHandler from a registry, server and model archive, which allows replays, or it wraps an
 * existing coordinator, which does not. commonInit parses the run name, builds the tabs in setup
 * and registers with Pulse. Each pulse polls the coordinator's status and error count, then queues
 * Swing updates to the actions, toolbar, failures tab and simulation table. The cached lastStatus
 * drives every enable decision. Closing is either soft through closePanel, which keeps the
 * coordinator, or final through endItAll, which destroys it.
 */
package com.obvelor.lisa.gui;

import com.ca.lisa.gui.StageHandler;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.BaseCoordinator;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.platform.IPlatformAdapter;
import com.obvelor.lisa.platform.LisaPlatformAdapter;
import com.obvelor.lisa.stats.MetricsPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * actionPerformed treats a "Close" command as a close request and any other command as a toggle
 * driven by status, and pulse is the PulseCallback hook called once registered with Pulse.
 */
public class TestRunPanel extends LisaGuiPanel implements ActionListener, PulseCallback {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

    private static final long serialVersionUID = -6081550470949484729L;
    
    /**
     * Logs failures that get no dialog, such as errors in init, failure collection and the sim
     * table refresh.
     */
    private static Log cat=LogFactory.getLog("com.obvelor.lisa.gui.TestRunPanel");

    /**
     * Used as the title of every error and yes/no dialog this panel shows.
     */
    public static final String title = ModuleLegacy.resources.get("trp.title");
    
    public static final int AUTO_REFRESH_RATE=3000;
    
    /**
     * Static, so setPlatformAdapter replaces it for every instance at once.
     */
    private static IPlatformAdapter platformAdapter =LisaPlatformAdapter.getInstance();
       
    /**
     * Lets the anonymous restart action pass the panel to errorMsg, because inside that action
     * "this" is the action itself.
     */
    private TestRunPanel me=this;
    /**
     * Set to null by replayTest before restaging, by endItAll, and by pulse once it finds no
     * coordinator, so callers check it for null first.
     */
    private Coordinator c=null;
    private String runName = "";
    /**
     * Starts at 0. It is refreshed from c.getStatus() on each pulse and set to 2 by startTest and
     * to 3 when pulse finds no coordinator; the menus, actions and toolbar all read it.
     */
    private int lastStatus=0;
    /**
     * Stays -1 until the first pulse; the failures tab appears only once this is above zero.
     */
    private int lastErrorCount=-1;
    /**
     * Fetched only when status 3 is seen. If it is non-null, testEndedProcessing switches to the
     * last tab.
     */
    private List errorList=null;
    private JTabbedPane jt;
    /**
     * Tab count after setup. When jt still has exactly this many tabs, the failures tab has not
     * been added yet.
     */
    private int originalTabCount;
    private ConsolidatedBaselineMonitor monitor; // for Consolidated Baseline tests
    private EventPanel ep=null;
    private MetricsPanel pp=null;
    private FailuresListPanel flp=null;
    /**
     * False for a wrapped coordinator. The restart action is then left out of the menu, and the
     * toolbar button is disabled once status passes 2.
     */
    private boolean allowDoOvers=true;
    /**
     * Set by testEndedProcessing and cleared by startTest. While it is true, failure updates stop,
     * and the toolbar action on status 3 replays instead of ending.
     */
    private boolean doneTEP;
    private boolean isVirtualService;
    private TestRegistry tr;
    private String coordServer;
    private ModelArchive mar;
    private StageHandler stageHandler;
    /**
     * After the first stop request, later stops ask for confirmation and pass true to
     * stopCoordinator.
     */
    private boolean triedStopOnce=false;
    private String fileName="";
    /**
     * Latch so efp.configureForLoadTest(false) runs only on the first pulse that reports load
     * testing.
     */
    boolean loadTesting=false;
    
    /**
     * Created together in setupActions; start, stop and restart are also exposed through getters
     * for the main toolbar.
     */
    private Action pause, unpause, saver2xml, saver2csv, save2csv, save2xml, saveecsv, start, stop, restart;
    private boolean keepRunning;
    private EventFilterPanel efp;
    private TestRunSimPanel simPanel;
    
    /**
     * Constructor
     */
    public TestRunPanel(TestRegistry tr, String coordServer, ModelArchive mar, StageHandler stageHandler) throws Exception {
        this.tr=tr;
        this.coordServer=coordServer;
        this.mar=mar;
        this.stageHandler=stageHandler;
        // Staging exceptions reach the caller here, but failures inside commonInit are only
        // logged.
        crankUpTest();
    }
    
    /**
     * Constructor
     */
    public TestRunPanel(Coordinator c) {
        // This constructor stores no registry, server, archive or stage handler, so replayTest
        // would have nothing to restage from; replays are turned off before init.
        allowDoOvers=false;
        commonInit(c);
    }
    
    public static IPlatformAdapter getPlatformAdapter() {
        return platformAdapter;
    }


    /**
     * Static setter: affects every TestRunPanel, including ones already open.
     */
    public static void setPlatformAdapter(IPlatformAdapter platformAdapter) {
        TestRunPanel.platformAdapter = platformAdapter;
    }

    private void crankUpTest() throws Exception
    {
        // Asks the stage handler for a fresh coordinator. Any exception goes to the constructor or
        // to the restart action, which shows it in a dialog.
        Coordinator c=stageHandler.stageToCoordinator(tr,coordServer,mar);
        commonInit(c);
    }
    
    private void commonInit(Coordinator c)
    {
        try {
            this.c=c;
            runName=c.getRunName();
            // Reset first because replayTest reruns commonInit, and a previous run's flag must not
            // carry over.
            isVirtualService=false;
            int p=runName.indexOf('[');
            // Example: "Foo [VS_Foo_Run]" gives p=4, tcName "Foo", test "VS_Foo_Run", fileName
            // "Foo.tst" and isVirtualService true. A name starting with '[' or not ending in ']'
            // skips parsing, and fileName keeps its previous value.
            if (p > 0 && runName.endsWith("]")) {
                String tcName=runName.substring(0, p).trim();
                String test=runName.substring(p+1, runName.length()-1);
                fileName=""+tcName+".tst";
                isVirtualService=test.equals("VS_"+tcName+"_Run");
            }
            // setup must come before Pulse registration, because pulse uses efp and jt, which
            // setup creates.
            setup();
            Pulse.addObject(this, 1);
        } catch (Exception ex) {
            // Errors are only logged, so the constructor still returns a panel that may be partly
            // set up.
            cat.error(ModuleLegacy.resources.get("gui.testrunp.setupprob"), ex);
        }
    }

    public String getAppName() {
        return ModuleLegacy.resources.get("trp.title");
    }
    
    public String getRunName() {
        return runName;
    }
    
    public boolean hasChanged() {
        return false;
    }
    
    public String getContextHelpPage() { return ModuleLegacy.resources.get("gui.help.monitor.page"); }

    /**
     * True only when a coordinator server is stored, which the staging constructor or
     * setCoordServer sets.
     */
    public boolean isRegistryDependent() { return coordServer!=null; }
    
    public String getHelpString() { return ModuleLegacy.resources.get("gui.help.monitor"); }
    
    /**
     * Shortens tooltip delays, then sets the Close item's text and handler from the status at
     * menu-build time.
     */
    public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
        ToolTipManager.sharedInstance().setReshowDelay(10);
        ToolTipManager.sharedInstance().setInitialDelay(5);
        String closePlain         =ModuleLegacy.resources.get("trp.menu.close-plain");
        String closeLeaveRunning  =ModuleLegacy.resources.get("trp.menu.close-leaverunning");
        String closeTestEnded     =ModuleLegacy.resources.get("trp.menu.close-testended");
        // Status 2: a soft close through closePanel(false), which asks for confirmation and leaves
        // the coordinator alive.
        if(lastStatus==2) {
            close.setText(isVirtualService?closePlain:closeLeaveRunning);
            close.setEnabled(true);
            close.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) { closePanel(false); }});
        } else if(lastStatus==3) {
            close.setText(isVirtualService?closePlain:closeTestEnded);
            close.setEnabled(true);
            close.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) { endItAll(); }});
        } else {
            // NOT running - 
            close.setText(ModuleLegacy.resources.get("trp.menu.close-plain"));
            close.setEnabled(true);
            // Rechecks lastStatus when clicked, since the status may have reached 3 after the menu
            // was built.
            close.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) { if (lastStatus==3) { endItAll(); } else { closePanel(false); } }});
        }
        
        // The panel holds no document to save; hasChanged always returns false.
        save.setEnabled(false);
        saveAs.setEnabled(false);
        closeAll.setEnabled(true);
        
        updateToolbar();
    }

    /**
     * Returns early unless this panel is the active app panel, so only the foreground run drives
     * the shared start/stop button.
     */
    private synchronized void updateToolbar()
    {
        if (master == null || master.getCurrentActiveAppPanel() != this)
        {
            return;
        }
        // Registration hands back the shared button, which may be null; that is checked before any
        // changes are made to it.
        JButton startStopButton = LisaFrame.getLisaMainPanel().registerTestRunStartStop(this);
        LisaFrame.getLisaMainPanel().setTestRunStartStopEnabled(true);
        ImageIcon playIcon=ModuleLegacy.resources.getIcon("icon.toolbar.play-test"+LisaFrame.iconNameAppender);
        ImageIcon rePlayIcon=ModuleLegacy.resources.getIcon("icon.toolbar.reset-test"+LisaFrame.iconNameAppender);
        ImageIcon stopIcon=ModuleLegacy.resources.getIcon("icon.toolbar.stop-test"+LisaFrame.iconNameAppender);
        boolean enable;
        String tt;
        ImageIcon icon;
        String label;
        // Example: status 3 with allowDoOvers false shows the stop icon disabled, while status 3
        // with replays allowed shows an enabled replay icon.
        switch (lastStatus) {
            case 0:
            case 1:
                enable=true;
                tt=isVirtualService?"Stage Virtual Service":ModuleLegacy.resources.get("trp.startTest.tt");
                icon=playIcon;
                label = LisaFrame.addToolbarLabels ? ModuleLegacy.resources.get("common.play.b") : null;
                break;
            case 2:
                enable=true;
                tt=isVirtualService?"Stop Virtual Service run":ModuleLegacy.resources.get("trp.stop.tt");
                icon=stopIcon;
                label = LisaFrame.addToolbarLabels ? ModuleLegacy.resources.get("common.stop.b") : null;
                break;
            default: // ended
                if (allowDoOvers) {
                    enable=true;
                    tt=isVirtualService?"Reset Virtual Service":ModuleLegacy.resources.get("trp.reStartTest.tt");
                    icon=rePlayIcon;
                    label = LisaFrame.addToolbarLabels ? ModuleLegacy.resources.get("common.replay.b") : null;
                } else {
                    enable=false;
                    tt=isVirtualService?"Stop Virtual Service run":ModuleLegacy.resources.get("trp.stop.tt");
                    icon=stopIcon;
                    label = LisaFrame.addToolbarLabels ? ModuleLegacy.resources.get("common.stop.b") : null;
                }
                break;
        }
        if (startStopButton != null)
        {
            startStopButton.setEnabled(enable);
            startStopButton.setToolTipText(tt);
            startStopButton.setIcon(icon);
            // Lets the button act as image observer, so an animated icon repaints in it.
            icon.setImageObserver(startStopButton);
            startStopButton.setText(label);
        }
    }
    
    public Action getStart() {
        return start;
    }

    public Action getStop() {
        return stop;
    }

    public Action getRestart() {
        return restart;
    }
    
    public void add2CommandsMenu(JMenu commandsMenu) {
        // setupActions builds the actions only once, so calling it here is harmless and guarantees
        // they exist before they are added.
        setupActions();
        
        commandsMenu.add(pause);
        commandsMenu.add(unpause);
        commandsMenu.add(saver2xml);
        commandsMenu.add(saver2csv);
        commandsMenu.addSeparator();
        commandsMenu.add(save2csv);
        commandsMenu.add(save2xml);
        commandsMenu.addSeparator();
        commandsMenu.add(saveecsv);
        commandsMenu.addSeparator();
        commandsMenu.add(start);
        commandsMenu.add(stop);
        // Wrapped coordinators get no restart entry, matching updateCommands, which only touches
        // restart when replays are allowed.
        if(allowDoOvers)
            commandsMenu.add(restart);
        updateCommands();
    }

    private void setupActions() {
        // They must all be null or none null, so check on just one of them.
        if(pause==null) {
            // Each metrics action does nothing when no metrics panel exists.
            pause=new AbstractAction(ModuleLegacy.resources.get("trp.menu.pausemetrics")) {
				private static final long serialVersionUID = 2107410097313950310L;

				public void actionPerformed(ActionEvent e) { // pause stat collection
                    if(pp==null) return;
                    pp.pauseCollection(); 
                }};

     
            unpause=new AbstractAction(ModuleLegacy.resources.get("trp.menu.unpausemetrics")) {
            	private static final long serialVersionUID = 1060105421537292370L;
				public void actionPerformed(ActionEvent e) { // resume stat collection
                    if(pp==null) return;
                    pp.reStartCollection(); 
                }};

            saver2xml=new AbstractAction(ModuleLegacy.resources.get("trp.menu.saverecent2xml")) {
            	private static final long serialVersionUID = -2908695565847463934L;

				public void actionPerformed(ActionEvent e) {
                    if(pp==null) return;
                    pp.saveMetrics(true); 
                }};

            saver2csv=new AbstractAction(ModuleLegacy.resources.get("trp.menu.saverecent2csv")) {
            	private static final long serialVersionUID = 3484870158227744832L;
				public void actionPerformed(ActionEvent e) {
                    if(pp==null) return;
                    pp.saveMetrics(false); 
                }};

            save2csv=new AbstractAction(ModuleLegacy.resources.get("trp.menu.saveall2csv")) {
            	private static final long serialVersionUID = 182038472569203639L;

				public void actionPerformed(ActionEvent e) {
                    if(pp==null) return;
                    pp.saveIntervals(false); 
                }};

            save2xml=new AbstractAction(ModuleLegacy.resources.get("trp.menu.saveall2xml")) {
            	private static final long serialVersionUID = -8746103566343180102L;
				public void actionPerformed(ActionEvent e) {
                    if(pp==null) return;
                    pp.saveIntervals(true); 
                }};

            saveecsv=new AbstractAction(ModuleLegacy.resources.get("trp.menu.saverecentevents2csv")) {
				private static final long serialVersionUID = 8255383969583528498L;

				public void actionPerformed(ActionEvent e) {
                    if(ep==null) return;
                    ep.writeEventsAsCSV();
                }};

                
            start=new AbstractAction(ModuleLegacy.resources.get("trp.menu.startTest")) {
            	private static final long serialVersionUID = -7099886190521827617L;
				public void actionPerformed(ActionEvent e) {
                    startTest();
                }};

            stop=new AbstractAction(ModuleLegacy.resources.get("trp.menu.stopTest")) {
            	private static final long serialVersionUID = 5770789169092748982L;
				public void actionPerformed(ActionEvent e) {
                    stopTest();
                }};

            restart=new AbstractAction(ModuleLegacy.resources.get("trp.menu.restartTest")) {
            	private static final long serialVersionUID = -5305205119712942341L;
				public void actionPerformed(ActionEvent e) {
                try {
                    replayTest();
                } catch(Exception ex) {
                    // Staging failures during replay are shown in a dialog instead of thrown out
                    // of the Swing handler.
                    errorMsg(me,ModuleLegacy.resources.get("std.title"),ModuleLegacy.resources.get("std.errorStaging.errorex")+" "+ex.getMessage(),ex);
                }
            }};
        }
     }
    
    public void updateCommands() {
    	// Actions are built lazily, so refreshes that arrive before setupActions are ignored.
    	if (pause == null) {
    		return;
    	}
    	// If pp (monitor panel) is null then assume paused
    	boolean isPaused = true;
    	if (pp != null) {
    		isPaused = pp.isPaused();
    	}
    	// While status is 2, exactly one of pause and unpause is enabled, chosen by the metrics
    	// panel's paused state.
    	pause.setEnabled(lastStatus == 2 && !isPaused);
    	unpause.setEnabled(lastStatus == 2 && isPaused);
        saver2xml.setEnabled(lastStatus==2);
        saver2csv.setEnabled(lastStatus==2);
        // Whole-interval saves stay available after the run ends; the recent-only saves are
        // limited to status 2.
        save2csv.setEnabled(lastStatus==2 || lastStatus==3);
        save2xml.setEnabled(lastStatus==2 || lastStatus==3);
        // The event CSV export depends only on the event panel having events, not on status.
        boolean b = (ep != null && ep.areThereEventsToSave());
        saveecsv.setEnabled(b);
        // Virtual-service runs can be started, stopped or restarted here only when
        // Environment.isL2w(). Example: a VS run at status 1 outside that environment leaves start
        // disabled.
        start.setEnabled((lastStatus == 1) && (Environment.isL2w() || !isVirtualService));
        stop.setEnabled((lastStatus == 2) && (Environment.isL2w() || !isVirtualService));
        if(allowDoOvers)
            restart.setEnabled((lastStatus == 3) && (Environment.isL2w() || !isVirtualService));
    }
    
    /**
     * Rebuilds the whole panel for the current coordinator. replayTest reaches it again through
     * commonInit, so each replay gets fresh tabs.
     */
    private void setup() {
        try {
            removeAll();
            setupActions(); // so we have commands (start/stop)
            monitor = null;
            setLayout(new BorderLayout(0, 0));
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            jt=new JTabbedPane(JTabbedPane.BOTTOM);
            add(jt, BorderLayout.CENTER);
            
            // The metrics tab is added first and so sits at index 0.
            pp=new MetricsPanel(TestManager.getLisaFrame(),c);
            jt.add(ModuleLegacy.resources.get("trp.metricGraphs.tab"),pp);
            
            // The Consolidated Baseline tab is added only for a TestCoordinator whose test case is
            // flagged. An IllegalArgumentException is shown to the user, and the tab is skipped.
            if (c instanceof TestCoordinator) {
                TestCase testCase = ((TestCoordinator)c).getTestCase();
                if (testCase != null) {
                    // If this is a Consolidated Baseline test case then show a Consolidated Baseline monitor.
                    // This has nothing to do with the basic monitoring panel.
                    if (testCase.isConsolidatedBaseline()) {
                        try {
                            monitor = new ConsolidatedBaselineMonitor(this,c,testCase);
                            jt.add(ModuleCore.resources.get("gui.TestRunPanel.consolidated.baseline"), monitor);
                        }
                        catch (IllegalArgumentException iae) {
                            errorMsg((JFrame)manager,title,iae.getMessage());
                        }
                    }
                }
            }
            
            // Left side: the event filter above the simulation panel. Right side: the event list.
            // Divider positions are in pixels.
            javax.swing.JSplitPane jsp1 = new javax.swing.JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            javax.swing.JSplitPane jsp2 = new javax.swing.JSplitPane(JSplitPane.VERTICAL_SPLIT);
            ep=new EventPanel(c, this);
            // The filter panel takes the event panel's model, so ep must be created first.
            efp = new EventFilterPanel(ep.getEventModel());
            jsp2.add(efp);
            if (c instanceof TestCoordinator) {
                simPanel = new TestRunSimPanel((TestCoordinator)c, this);
                jsp2.add(simPanel);
            } else {
                // A blank label fills the lower slot for coordinators that are not
                // TestCoordinators.
                jsp2.add(new JLabel());
            }
            jsp1.add(jsp2);
            jsp1.add(ep);
            jsp1.setDividerLocation(245);
            jsp2.setDividerLocation(350);
            jt.add(ModuleLegacy.resources.get("trp.eventPanel.tab"),jsp1);
            
            // Recorded after all fixed tabs, so any failures tab added later is always the last
            // tab.
            originalTabCount=jt.getTabCount();
            
            SwingMisc.repaintContainer(this);
            
            // The first-time help dialog is offered only when the coordinator reports status 1.
            if (c.getStatus()==1) {
                doFirstTimeHelpMsgDlg((Frame)manager,"TestRunPanel.help",title,ModuleLegacy.resources.get("trp.firstTimeHelp"));
            }
            
        } catch (Throwable ex) {
            String msg=ModuleLegacy.resources.get("trp.badinittest.errorex")+" "+ex.getMessage();
            // Throwable is caught, so a failed build leaves whatever tabs were added and shows a
            // dialog instead of throwing.
            errorMsg(this,title,msg,ex);
        }
    }

    /** Tears down the old monitor and coordinator, then stages a fresh coordinator. */
    private void replayTest() throws Exception {
        // The old monitor and coordinator are released before staging. crankUpTest then
        // re-registers with Pulse, which pulse dropped when the run reached status 3.
        if(monitor != null) {
            monitor.cleanup();
            monitor = null;
        }
        if(c!=null) {
            c.destroy();
            c=null;
        }
        crankUpTest();
    }

    /**
     * Toolbar dispatch by cached status: 1 starts, 2 stops, and 3 replays if end processing is
     * done, otherwise ends. Any exception is logged and ends the whole run.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if(e.getActionCommand().equals("Close")) {
                if(getLastStatus()==3) {
                    endItAll(); // this will destroy
                    return;
                }
                closePanel(false); // false => this is a soft close
                return;
            }
            switch(getLastStatus()) {
                case 1:
                    startTest();
                    break;
                case 2:
                    stopTest();
                    break;
                                              
                case 3:
                    if(doneTEP) {
                        replayTest();
                        break;
                    }
                    endItAll();
                    break;
                    
                default:
                    break;
            }
        } catch(Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.testrunp.error"), ex);
            endItAll();
        }
    }

    /**
     * Remote calls run on the calling thread, and UI work is queued afterwards. Polling stops at
     * status 3 or when no coordinator remains.
     */
    public void pulse()
    {
        if(c!=null) {
            try {
                setLastStatus(c.getStatus());
                if (!loadTesting && c.isLoadTesting()) {
                    loadTesting = true;
                    efp.configureForLoadTest(false);
                }
                
                lastErrorCount=c.getErrorEventListSize();
                if(lastStatus==3) {
                    // The full error list is fetched only once, at the end, and the panel then
                    // leaves Pulse so no further polls occur.
                    errorList=c.getErrorEvents();
                    Pulse.removeObject(this);
                }
            } catch(Exception ex) {
                errorMsg(this,title,ModuleLegacy.resources.get("trp.coordcommfailed.errorex")+" "+ex.getMessage(),ex);
                // Any coordinator communication failure shows a dialog and tears everything down.
                endItAll();
            }
        } else {
            // With no coordinator, the status is forced to 3, so the queued update below runs end
            // processing.
            Pulse.removeObject(this);
            c=null;
            setLastStatus(3);
        }
        
        // Refreshes are queued with invokeLater. Failure events are updated before
        // testEndedProcessing, so the final error count is shown before that tab is selected.
        SwingUtilities.invokeLater(new Runnable() { public void run() { 
            updateCommands();
            updateToolbar();
            updateFailureEvents();
            if (simPanel != null) {
                try {
                    simPanel.fillSimsTable();
                }
                catch (Exception ex) {
                    cat.error(ModuleLegacy.resources.get("trsimp.refreshErr") + " " + ex.getMessage(), ex);
                }
            }
            if(lastStatus==3) {
                testEndedProcessing();
            }
        }});
    }

    public void startTest() {
        try {
            // The status is set to 2 locally instead of waiting for the next pulse, so commands
            // and toolbar switch to stop at once. doneTEP and triedStopOnce are reset for the new
            // run.
            c.startTest(); 
            doneTEP = false; 
            setLastStatus(2);
            triedStopOnce=false;
            updateCommands();
            updateToolbar();
        } catch(Exception ex) {
            String msg=ModuleLegacy.resources.get("trp.start.errorex")+" "+ex.getMessage();
            errorMsg(this,title,msg,ex);
        }
    }
    
    private void testEndedProcessing() {
        updateFailureEvents();
        // doneTEP makes the tab switch happen once per run; later calls only repeat the failure
        // update, which is then a no-op.
        if(doneTEP) return;
        doneTEP=true;
        try {
            if(errorList!=null) {
                // the Panel with failures is put on already...
                jt.setSelectedIndex(jt.getTabCount()-1);
            }
        } catch(Exception ex) {
            cat.error("Couldn't collect test error message.", ex);
        }
    }
    
    private void updateFailureEvents() {
        try {
            // Once end processing has run, the failures tab is frozen.
            if(doneTEP) return;
            if (lastErrorCount > 0) {
                String text = ModuleLegacy.resources.get("trp.errorPanel.tab", new Object[]{Integer.valueOf(lastErrorCount)});
                // Example: with four errors and no failures tab yet, the existing panel is cleared
                // and refilled (or created the first time) and added as a red tab titled from
                // "trp.errorPanel.tab" with 4. Later pulses only retitle the last tab and refill
                // the panel.
                if (jt.getTabCount() == originalTabCount) {
                    if (flp == null) {
                        flp = new FailuresListPanel(c, this);
                    } else {
                        flp.clearAll();
                        // don't create a whole new JCO panel
                        flp.updateFailureEvents(c);
                    }
                    jt.add(text, flp);
                    jt.setForegroundAt(jt.getTabCount() - 1, Color.RED);
                } else {
                    jt.setTitleAt(jt.getTabCount() - 1, text);
                    //don't create a whole new JCO panel
                    flp.updateFailureEvents(c);
                }
            }
        } catch (Exception ex) {
            cat.error("Couldn't collect test error message.", ex);
        }
    }
    
    public void stopTest() {
        // With no coordinator, there is nothing to stop.
        if(c==null) return;
        
        try {
            // The first request is a plain stop. Later ones need a yes from the user and pass true
            // to stopCoordinator.
            if(triedStopOnce) {
                if(!askYesNo(this,title,ModuleLegacy.resources.get("trp.killNotStop.ask")))
                    return;
            }
            
            stageHandler.stopCoordinator(c, triedStopOnce);
	    // Polls at once, so the status and controls reflect the stop request without waiting for
	    // the next pulse.
	    pulse();
            triedStopOnce=true;
            
        } catch(Exception ex) {
            String msg=ModuleLegacy.resources.get("trp.stop.errorex")+" "+ex.getMessage();
            errorMsg(this,title,msg,ex);
        }
    }

    /**
     * Returns false only when the user declines to leave a running test. Otherwise it ends a
     * never-started test, detaches the monitors, and either destroys the coordinator (mustClose)
     * or only disposes the panel.
     */
    public boolean closePanel(boolean mustClose) {
        if(getLastStatus()==2 && c!=null) {
            String msg=ModuleLegacy.resources.get("trp.closeLeaveRunning.ask");
            if(!askYesNo(this, title, msg))
                return false;
        }
        // Must run while c is still set, before any teardown.
        shutdownUnstartedTests();
        Pulse.removeObject(this);
        if(ep!=null) ep.done();
        if(pp!=null) pp.stopMonitoring();
        if(monitor != null)
            monitor.cleanup();
        if(mustClose)
            endItAll();
        else
            destroy();
        return true;
    }

    /**
     * Stops monitoring, destroys the coordinator and disposes of the panel.
     */
    public void endItAll() {
        // Teardown errors are shown and logged, but destroy() still runs after the try.
        try {
            Pulse.removeObject(this);
            if(monitor != null)
                monitor.cleanup();
            ep.done();
            if(c!=null) {
                
                try {
                     // Only BaseCoordinator instances are destroyed. A RemoteException from
                     // destroy is logged at debug level and teardown continues.
                     if(c instanceof BaseCoordinator){
                        c.destroy();
                     }
                }  catch (RemoteException e) {
                     cat.debug("The remote instance of the coordinator does not exist. Ignoring the NoSuchObjectException.");
                }  
                 c=null;
            }
            // Releases the shared start/stop button and resets the actions menu, so no control
            // still targets this run.
            LisaFrame.getLisaMainPanel().registerTestRunStartStop(null);
            GuiMenuBar.resetActionsMenu();
        } catch(Exception ex) {
            String msg=ModuleLegacy.resources.get("trp.erroratend.errorex")+" "+ex.getMessage();
            errorMsg(this,title,msg,ex);
            cat.error(ModuleLegacy.resources.get("gui.testrunp.error"), ex);
        }
        destroy();
    }
    
    public Coordinator getC() {
        return c;
    }

    public boolean isDoneTEP() {
        return doneTEP;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    /**
     * Sets the last status.
     * @param lastStatus The last status to set
     */
    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }

    public MetricsPanel getPp() {
        return pp;
    }

    /**
     * @param pp
     */
    public void setPp(MetricsPanel pp) {
        this.pp = pp;
    }
    /**
	 * @return the eventPanel
	 */
	public EventPanel getEp() {
		return ep;
	}

	/**
	 * @param ep the eventPanel to set
	 */
	public void setEp(EventPanel ep) {
		this.ep = ep;
	}

    /**
     * @return the tr
     */
    public TestRegistry getTr() {
        return tr;
    }

    /**
     * @param tr the tr to set
     */
    public void setTr(TestRegistry tr) {
        this.tr = tr;
    }

    /**
     * @return the coordServer
     */
    public String getCoordServer() {
        return coordServer;
    }

    /**
     * @param coordServer the coordServer to set
     */
    public void setCoordServer(String coordServer) {
        this.coordServer=coordServer;
    }

    /**
     * @param runName
     */
    public void setRunName(String runName) {
        this.runName=runName;
    }
    
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the MAR
     */
    public ModelArchive getMAR() {
        return mar;
    }

    /**
     * @param MAR the MAR to set
     */
    public void setMAR(ModelArchive MAR) {
        this.mar = MAR;
    }

    public void setFileName(String fileName) {
        this.fileName=fileName;
    }
    
    public boolean isAllowDoOvers() {
        return allowDoOvers;
    }
    
    /**
     * Rebuilds the MAR from its info against the current project.
     */
    public void refreshModelArchive() {
        Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
        ModelArchiveInfo marInfo = mar.getMARInfo();
        mar = new ModelArchive(project, marInfo);
    }
    
    public boolean isVirtualService() {
        return isVirtualService;
    }
    public void setKeepRunning(boolean b) {
        this.keepRunning = b;
    }

    public boolean isKeepRunning() {
        return keepRunning;
    }
    
    /**
     * Shutdown a test if it was never started. If this coordinator was
     * never told to start then tell it to shutdown so it can clean up.
     */
    private void shutdownUnstartedTests() {
        // A coordinator still at status 1 is told endTest(false). A RemoteException is only
        // warned, so closing continues.
        if (c != null) {
            try {
                if (c.getStatus() == 1) {
                    c.endTest(false);
                }
            } catch (RemoteException e) {
                cat.warn("Couldn't tell the coord to end the test", e);
            }
        }
    }
}
