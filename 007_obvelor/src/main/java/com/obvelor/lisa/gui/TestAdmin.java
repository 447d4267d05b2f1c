/*
 * Manages the GUI workstation's link to a test registry. It picks the registry from a saved
 * preference or a modal dialog, then connects and authenticates under a processing dialog. It also
 * records this workstation on the registry as a live workstation under a unique name. Shared state
 * is static, and most of it is guarded by the class monitor: the initialized flag, the label shown
 * in the main panel, the thread that owns the dialog, and the registry and workstation names last
 * attached. getTestRegistry is the entry point most methods go through; it reconfirms the
 * attachment on each call and, once initialized, falls back to the dialog when no registry is set.
 * The remaining methods query the registry for coordinator servers, running tests, simulators,
 * virtual service environments and labs, filter some lists by the current user's resource grants,
 * and stage a model archive on a coordinator.
 */
package com.obvelor.lisa.gui;

import com.ca.l2w.BareTestRegistryImpl;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.CoordinatorImpl;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.NamingSupport;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.ExceptionUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestAdmin {

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.TestAdmin"); //$NON-NLS-1$

    /// Constants
    ///////////////////////////////////////////////////////////////
    
    public static final String LOCAL_MODE_REGISTRY_NAME = ModuleLegacy.resources.get("trdlg.mode.local"); //$NON-NLS-1$
    /**
     * When generateFactoryList is asked for a local entry, this string is the first item in the
     * coordinator combo box.
     */
    public static final String RUN_LOCAL_CS = ModuleLegacy.resources.get("testadmin.runlocal"); //$NON-NLS-1$
    private static final String SAVE_TR_LOCALNAME_KEY = "last.localTR"; //$NON-NLS-1$
    /**
     * A missing value for this preference is read as true, so the registry dialog is shown until
     * auto-prompt is explicitly turned off.
     */
    private static final String TR_DIALOG_AUTOPROMPT_KEY = "last.localTR.autoprompt";

    /// Fields
    ///////////////////////////////////////////////////////////////
    
    /** The registry name we're connected to. Used as a message string only. */
    private static String ourLocalName;

    /**
     * Set to true by startRegistry after a successful connect, or by initializeBareTestRegistry.
     * While it is false, getTestRegistry returns null instead of opening the dialog, and
     * initializeTestRegistry is free to run.
     */
    private static boolean initialized = false;

    /** The thread currently showing the registry connection dialog, if any. */
    private static Thread currentRegistryDialogThread = null;
    
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
    
    /* The name we use to identify ourselves to other components in Dradis. */
    private static String workstationName;
    /**
     * The registry this workstation last attached to in confirmOurConnection. It is volatile
     * because disconnectTestRegistry and confirmOurConnection can read it outside the class lock.
     */
    private static volatile ServiceName trName;

    static{
        // Until a registry name has been saved, the label falls back to the environment's default
        // registry URL.
        String last = (String)LisaPrefs.getPersistentPref(SAVE_TR_LOCALNAME_KEY);
        ourLocalName = last != null ? last : Environment.getDefaultTestRegistryUrl();
        workstationName = null;
        trName = null;
    }
    
    /// Static methods
    ///////////////////////////////////////////////////////////////
    
    public static void saveTestRegistryName(String name){
        LisaPrefs.setPersistentPref(SAVE_TR_LOCALNAME_KEY,name);
    }
    
    public static String getSavedTestRegistryName(){
        return (String)LisaPrefs.getPersistentPref(SAVE_TR_LOCALNAME_KEY);
    }
    
    public static void setTestRegistryAutoPrompt(boolean autoPrompt){
        LisaPrefs.setPersistentPref(TR_DIALOG_AUTOPROMPT_KEY,autoPrompt);
    }
    
    public static boolean isTestRegistryAutoPrompt(){
        Boolean b = (Boolean)LisaPrefs.getPersistentPref(TR_DIALOG_AUTOPROMPT_KEY);
        // A null value means the preference was never stored, and that counts as auto-prompt on.
        return b==null || b.booleanValue();
    }

    /**
     * Returns at once if already initialized. With a saved name and auto-prompt off, it connects
     * straight to that name and opens the forced dialog only if the connection fails or yields no
     * registry. In every other case it goes to the dialog. Only the flag check is done under the
     * lock.
     */
    public static void initializeTestRegistry(Component parent){
        synchronized(TestAdmin.class){
            if(initialized){
                return;
            }
        }
        String testRegistryName = getSavedTestRegistryName();
        if( testRegistryName!=null && !isTestRegistryAutoPrompt() ){
            TestRegistry tr;
            try{
                // Passing true makes authentication use the saved credentials rather than asking
                // the user.
                tr = setTestRegistry(parent, testRegistryName, true);
            }catch(Exception e){
                cat.debug("Error initializing registry to " + testRegistryName + ": " + e.getMessage(), e);
                tr = null;
                LisaGuiPanel.errorMsg(SwingMisc.getOwnerWindow(parent),
                                      ModuleLegacy.resources.get("trdlg.title"),
                                      ModuleLegacy.resources.get("trdlg.nofind.error") + "  "
                                      + NamingSupport.describeTheProblem(e), e);
            }
            // tr is null both after an exception and when setTestRegistry cleared the registry
            // because authentication or the permission check failed.
            if( tr==null ){
                showModalRegistryDialog();
            }
        }else{
            showModalRegistryDialog();
        }
    }
    
    /** The light workstation runs with a registry of its own process instead of a server. */
    public static void initializeBareTestRegistry(){
        // The registry runs inside this process. The label is set to the local-mode name, not to a
        // URL.
        Environment.setTestRegistry(new BareTestRegistryImpl(), false);
        synchronized(TestAdmin.class){
            initialized = true;
            ourLocalName = LOCAL_MODE_REGISTRY_NAME;
        }
    }
    
    /**
     * Runs the connection inside a processing dialog. The callback starts the registry, using the
     * name as both address and label, and then authenticates. A user without the START_WORKSTATION
     * activity is told so and logged out. Exceptions from the callback come back here: an
     * Exception is rethrown unchanged and any other Throwable is wrapped in a RuntimeException.
     * The result is whatever registry Environment holds afterwards, and may be null.
     */
    public static TestRegistry setTestRegistry(Component component,
                                               final String name,
                                               final boolean useSavedCredentials) throws Exception{
        try{
            LisaGuiPanel.doProcessingDialog(ModuleCore.resources.get("autogen.gui.TestAdmin.str.0"),
                                            component,
                                            ModuleCore.resources.get("autogen.gui.TestAdmin.str.1",name),
            new ProcessingCallback(){
                public void doCallback(Object o) throws Throwable{
                    startRegistry(name, name, false);
        
                    User user= null;
                    try{
                        user = LisaSecurityManager.authenticateUserFromGUI(useSavedCredentials);
                        if( user!=null && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.START_WORKSTATION) ){
                            LisaGuiPanel.infoMsg(SwingMisc.getOwnerWindow(component),
                                                 ModuleCore.resources.get("autogen.gui.TestAdmin.str.2"),
                                                 ModuleCore.resources.get("autogen.gui.TestAdmin.str.3",(user!=null?user.getUniqueId():null)));
                            LisaSecurityManager.logout();
                        }
                    }finally{
                        // This runs even when authentication throws. With no authenticated user,
                        // or after the logout above, the registry is cleared, so the method
                        // returns null and does not save the name.
                        if(user==null ||
                           LisaSecurityManager.getCurrentUser()==null){
                            Environment.setTestRegistry((TestRegistry)null);
                        }
                    }
                }
            },true);
        }catch(Exception e){
            throw e;
        }catch(Throwable t){
            throw new RuntimeException(t);
        }
        TestRegistry tr = Environment.getTestRegistry();
        if( tr!=null ){
            // The name is saved only when a registry survived authentication, so the next start-up
            // retries only names that worked.
            saveTestRegistryName(name);
        }
        return tr;
    }
    
    /**
     * First detaches this workstation's record from the registry named by trName, then always
     * disconnects the environment. A RemoteException caused by NoSuchMethodException is ignored
     * without logging; other RemoteExceptions are logged and do not stop the disconnect. trName
     * and workstationName keep their values.
     */
    public static void disconnectTestRegistry()
    {
    	try {
    		if (trName != null)
    		{
    			RegistryClient rc = new RegistryClient(trName);
    			if (rc != null && workstationName != null) {
					ComponentBeanEx cb = new ComponentBeanEx();
					cb.setComponentName(workstationName);
					cat.info("Detaching workstation "+cb.getComponentName()+" from Registry "+trName.getFullURL());
					rc.removeLiveWorkstation(cb);
    			}
    		}
		} catch (RemoteException re) {
			if (!(re.getCause() instanceof NoSuchMethodException)) {
				cat.error(re.getMessage(), re);
			}
		}
    	Environment.disconnectTestRegistry();
    }


    /**
     * If a registry is set, the workstation attachment is reconfirmed, which may re-register it or
     * switch registries. Failures there are only logged, and the registry is still returned.
     */
    public static TestRegistry getTestRegistry(){
        synchronized(TestAdmin.class){
            TestRegistry tr = Environment.getTestRegistry(); 
            if(tr!=null){
                try{
                    confirmOurConnection(tr);
                }catch (RemoteException re) {
                    cat.warn("RemoteException caught while confirming connection. ", re);
                }catch (Exception e){
                    cat.warn("Exception caught while confirming connection. ", e);
                }
                return tr;
            }
            // Before initialization, callers get null rather than a dialog, so queries made during
            // start-up cannot pop up the registry prompt.
            if(!initialized){
                return null;
            }
        }
        // Called outside the lock. Passing force false lets the dialog method return a registry
        // that another thread set meanwhile.
        return showModalRegistryDialog(ModuleLegacy.resources.get("lisaframe.reg.set.title"),false);
    }

	/**
	 * Works in three steps. If the registry's URL differs from trName (compared
	 * case-insensitively), the workstation record on the old registry is removed and trName is
	 * switched to the new one. The workstation name is then built as user@host. On a first confirm
	 * it is made unique by adding a counter. Finally the record is put on the registry. For
	 * example, if user tester on host h1 finds tester@h1 and tester@h1(1) already taken, it
	 * registers as tester@h1(2).
	 */
	private static void confirmOurConnection(TestRegistry tr)
			throws Exception {
		
		// if neither is set, we haven't been through here yet
		boolean isFirstConfirm=false;
		// If neither a registry nor a previous name exists there is nothing to detach or attach.
		if (tr==null && trName==null) return;
		
		if (cat.isDebugEnabled())
		{
			cat.debug("confirmOurConnection: workstationName="+workstationName);					
			cat.debug("confirmOurConnection: trName="+(trName==null?null:trName.getFullURL()));					
			cat.debug("confirmOurConnection: tr="+(tr==null?null:tr.getServiceName().getFullURL()));
		}

		// if we have a new live registry, remove our workstation from the old one
		// and remember the new one
		if (tr==null || trName==null || !trName.getFullURL().equalsIgnoreCase(tr.getServiceName().getFullURL()) ) {
			if (trName != null) {				
				try {
					if (trName!=null && workstationName!=null) {
						
						RegistryClient rc = new RegistryClient(trName);
						// cleanup any old ones, if one exists
						if (rc != null) {
							ComponentBeanEx cb = new ComponentBeanEx();
							cb.setComponentName(workstationName);
							cat.info("Detaching workstation "+cb.getComponentName()+" from Registry "+trName.getFullURL());
							rc.removeLiveWorkstation(cb);
						}
					}
				} catch (RemoteException re) {
					if (!(re.getCause() instanceof NoSuchMethodException)) {
						cat.error(re.getMessage(), re);
					}					
				}
			}
			// create the connection to the new one, if one provided
			if (tr!=null) {
				// isFirstConfirm is true only when the registry changed. This forces a fresh name
				// and the uniqueness loop below.
				isFirstConfirm=true;
				trName=tr.getServiceName();
			}
		}
		
		// finally, try to attach to the current live registry, if any
		if (tr != null)
		{
			try {
				String username = System.getProperty("user.name");
				String host = SocketUtils.getFirstNonLoopbackHostName(false);
				// On later confirms the existing name is kept, so the same record is refreshed
				// instead of a new one being created.
				if (isFirstConfirm || workstationName==null) {
					workstationName = username+"@"+host;
				}
				try {
					ComponentBeanEx cb = tr.getLiveWorkstation(workstationName);
					if (isFirstConfirm) {
						// manually enforce uniqueness of the workstation name
						int i=0;
						// Each existing entry under the candidate name bumps the counter until the
						// registry reports no workstation by that name.
						while(cb!=null) {
							i++;
							workstationName = username+"@"+host+"("+i+")";
							cb = tr.getLiveWorkstation(workstationName);
						}
						isFirstConfirm=false;
						cat.debug("workstationName = "+workstationName);
					} else {
						// On a repeat confirm, a missing record means the registry no longer has
						// this workstation; it is recreated below.
						if (cb==null) {
							cat.debug("Couldn't find workstation "+workstationName);
						}
					}
					// A new record carries the product version, OS name and Java version. An
					// existing record is put back unchanged.
					if (cb==null) {
						cb = new ComponentBeanEx();
						cb.setComponentName(workstationName);
						cb.setLisaVersion(Environment.getVersionString());
						cb.setOsName(OSUtils.getOperatingSystemName());
						cb.setJavaVersion(System.getProperty("java.version"));
						cat.info("Attaching workstation "+cb.getComponentName()+" to Registry "+tr.getServiceName().getFullURL());
					}
					tr.putLiveWorkstation(cb);
				} catch (RemoteException re) {					
					// RemoteExceptions caused by NoSuchMethodException are swallowed. Any other
					// RemoteException is logged here and rethrown; the callers in this class then
					// only log it as a warning.
					if (!(re.getCause() instanceof NoSuchMethodException)) {
						cat.error(re.getMessage(), re);
						throw re;
					}
				}
			} catch (Exception ex) {
				throw ex;
			}
		}
	}

    /**
     * Forced variant: the dialog opens even if a registry is already set.
     */
    public static TestRegistry showModalRegistryDialog(){
        return showModalRegistryDialog(ModuleLegacy.resources.get("lisaframe.reg.set.title"),true);
    }

    
    public static TestRegistry showModalRegistryDialog(String title){
        return showModalRegistryDialog(title,true);
    }
    
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "LI", justification = "The variable is being changed in a synchronized block. Leave me alone")
    public static TestRegistry showModalRegistryDialog(String title, boolean force){
        TestRegistry tr;
        synchronized(TestAdmin.class){
            if(currentRegistryDialogThread == Thread.currentThread()){
                return null; 
            }
            try{
                while(currentRegistryDialogThread != null){
                    TestAdmin.class.wait();
                }
            }catch(InterruptedException e){
                Thread.currentThread().interrupt();
                return null;
            }
            tr = Environment.getTestRegistry();
            if(tr != null && !force){
                return tr;
            }
    
            currentRegistryDialogThread = Thread.currentThread();
        }
        try{
            TestRegistryDialog dlg;
            Window tmpFrame = SwingMisc.getOwnerWindow();
            while(true){
                // The last argument is true when no registry was set before the dialog first
                // opened. Because the loop repeats only while tr is null, it stays true on every
                // repeat.
                dlg = new TestRegistryDialog(tmpFrame,title,true,(tr==null));
                dlg.pack();
                if ((Splash.splashThing != null) && tmpFrame == Splash.splashThing.getWindow()){
           // The owner is the splash screen: wait briefly for it to show,
           // then place the dialog centred horizontally just below its middle.
	        int retries = 4;
            // Waits at most 4 times 250 ms, about one second, for the splash window to appear.
            while( !Splash.splashThing.getWindow().isShowing() && retries-->0 ) try { Thread.currentThread().sleep(250); } catch (InterruptedException ignored) {}
	        java.awt.Rectangle bounds = Splash.splashThing.getWindow().getBounds();
	        java.awt.Point locationOnScreen = Splash.splashThing.getWindow().getLocationOnScreen();
           // Centres the dialog horizontally on the splash and places its top just below the
           // splash's vertical middle. For example, a splash at x=100 with width 400 and a dialog
           // of width 300 gives x = 100 - (300-400)/2 = 150.
           dlg.setLocation(
                  locationOnScreen.x-(dlg.getWidth()-bounds.width)/2,
                  locationOnScreen.y+bounds.height/2+1 );
	        // A position of (0,0) is taken to mean the splash never got a real location, so the
	        // dialog is centred on the screen instead.
	        if( dlg.getLocation().x==0 && dlg.getLocation().y==0 ){
                  SwingMisc.centerWindow(dlg); // we waited a second, but nothing
                  cat.debug("Waited 1 sec for splash to show, but it never did");
	        }
			
		}
	        else
                  SwingMisc.centerIn(tmpFrame,dlg);
              
                // The dialog is modal, so this blocks until it closes. The registry is then read
                // back from Environment rather than from the dialog.
                dlg.setVisible(true);
                tr = Environment.getTestRegistry();
                if (tr == null) {
                    // The dialog reopens until a registry is set. This loop exits only when a
                    // registry is present or an exception is thrown.
                    continue;
                } else {
                	
                	// make sure we're connected to the registry, and update the workstation information
                	try {
                		confirmOurConnection(tr);                		
					} catch (RemoteException re) {
						cat.warn("RemoteException caught while confirming connection. ", re);
					} catch (Exception e) {
						cat.warn("Exception caught while confirming connection. ", e);  
					}
                }
                break;
            }
        }finally{
            // Runs even when the dialog throws. It clears ownership and wakes every thread waiting
            // in the loop above; without it, those threads would wait forever.
            synchronized(TestAdmin.class){
                currentRegistryDialogThread = null;
                TestAdmin.class.notifyAll();
            }
        }
        return tr;
    }

    public static String getTestRegistryName(){
        return Environment.getTestRegistryName();
    }

    /**
     * On a successful connect, marks the class initialized and stores the label under the lock,
     * then refreshes the main panel label. updateTestRegistryLabel goes through getTestRegistry,
     * so this is also where the workstation first attaches to the new registry. When
     * Environment.getAppId() returns 0, database setup is also started in the background.
     */
    private static void startRegistry(String name, String label, boolean asLocalRegistry) throws Exception{
       if (cat.isDebugEnabled()) cat.debug("startRegistry(): name=" + name + " asLocalRegistry=" + asLocalRegistry);
       TestRegistry tr = Environment.setTestRegistry(name, asLocalRegistry);
       if (tr != null) {
          synchronized(TestAdmin.class){
              initialized = true;
              ourLocalName = label;
          }
          updateTestRegistryLabel();
          if( Environment.getAppId() == 0 ) {
              cat.info(ModuleCore.resources.get("autogen.gui.TestAdmin.str.9"));
              backgroundInitDatabase();
          }
          
       }
    }


    
    /**
     * Reinitializes the persistence configuration on a daemon thread at minimum priority. The GUI
     * thread does not wait for it, and the thread does not keep the JVM alive.
     */
    private static void backgroundInitDatabase() {
        Thread thread = new Thread(new Runnable(){
            public void run() {
                JpaUtil.reinitializeConfiguration();
                cat.info(ModuleCore.resources.get("autogen.gui.TestAdmin.str.10"));
            }
        });
        thread.setDaemon(true);
        thread.setName(ModuleCore.resources.get("autogen.gui.TestAdmin.str.9"));
        // setting lowest priority, since we don't want to interfere with GUI behaviour
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Because it calls getTestRegistry, this can reconfirm the attachment, or open the dialog if
     * initialized with no registry. The label changes only when both a registry and the main panel
     * exist.
     */
    public static void updateTestRegistryLabel() {
        TestRegistry tr = getTestRegistry();
        LisaMainPanel lisaMainPanel = LisaFrame.getLisaMainPanel();
        if( tr!=null && lisaMainPanel!=null ){
            String label = getOurLocalName();
            lisaMainPanel.setTestRegistryLabel(label);
        }
    }
    
    /**
     * A static synchronized method locks TestAdmin.class, the same monitor the synchronized blocks
     * use to write ourLocalName.
     */
    public static synchronized String getOurLocalName(){
        return ourLocalName;
    }
    
    
    /**
     * With a coordinator server name, it asks the registry for that server, passing the archive
     * info, and starts a coordinator there. With a null name it builds a local coordinator. Inside
     * a processing dialog it then loads the archive's primary test case, rejects tests that cannot
     * be deployed to a coordinator server, and stages the archive. The coordinator is returned
     * even when a matching RemoteException was only reported in an error dialog.
     */
    public static Coordinator stageNewTest( final TestRegistry tr,
                                            final String coordServer,
                                            final ModelArchive mar ) throws RemoteException, TestDefException, Exception {

        CoordinatorServer cs = null;
        TestCoordinator c = null;
        if (coordServer != null) {
            cs = tr.getCoordinatorServer(coordServer, mar.getMARInfo());
            if( cs == null ) {
                // An unknown server name fails before any coordinator is started.
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.gui.TestAdmin.str.4",coordServer));
            }
            c = cs.startTestCoordinator();
        } else {
            c = new CoordinatorImpl(null, "local"); //important: keep "local" and don't translate it
        }

        final TestCoordinator fc = c;
        try {
            LisaGuiPanel.doProcessingDialog(LisaFrame.title, LisaFrame.getMe(),ModuleLegacy.resources.get("testadmin.staging"),new ProcessingCallback()  {
                public void doCallback(Object o) throws Throwable {        
                    // first, make sure we will be able to load the TestCase
                    ModelArchiveInfo marInfo = mar.getMARInfo();
                    // The primary asset name is resolved against the project root only when the
                    // archive has a non-empty root.
                    String tcName = marInfo.getDeploymentParameter("PrimaryAsset");
                    String relativeProjectRoot = marInfo.getProjectRoot();
                    if (!StrUtil.isEmpty(relativeProjectRoot))
                        tcName = ModelArchiveUtils.asFileName(relativeProjectRoot, tcName);
        
                    TestCaseDocument tcDoc = TestCase.openTestCaseDoc(mar.openEntry(tcName), tcName);
                    TestCase test = TestCase.loadTestCase(tcDoc, null);
                    if( !test.canDeployToCS() ) {
                        throw new IllegalArgumentException(ModuleCore.resources.get("autogen.gui.TestAdmin.str.5"));
                    }
        
                    // ok, now we'll stage the model archive
                    fc.stageModelArchive(mar);
                }
            });
        } catch( RemoteException re ) {
            String msg = ExceptionUtils.exceptionToString(re);
            // indexOf returns -1 when the resource message is absent. So only RemoteExceptions
            // whose full text contains that message are turned into an error dialog; all others
            // are rethrown.
            if( msg.indexOf(ModuleCore.resources.get("autogen.gui.TestAdmin.str.6"))<=-1 ) {
                throw re;
            } else {
                LisaGuiPanel.errorMsg(LisaFrame.getMe(),ModuleCore.resources.get("autogen.gui.TestAdmin.str.7"),
                                      ModuleLegacy.resources.get("backward.serialization.stageSingleTest"),re);
            }
        } catch( Exception ex ) {
            throw ex;
        } catch( Throwable tw ) {
            // Throwables that are not Exceptions reach callers as a TestDefException carrying the
            // original message and cause.
            throw new TestDefException(tw.getMessage(),tw);
        }

        return c;
    }
    
    /**
     * Returns an empty list when no registry is available. The null argument is passed straight to
     * the registry as its filter.
     */
    public static List<CoordinatorServer> allRunningCoordinators() throws RemoteException{
        List<CoordinatorServer> list = new ArrayList<CoordinatorServer>();
        TestRegistry tr = getTestRegistry();
        if( tr!=null ){
            Map<String,CoordinatorServer> coordServers = tr.getCoordinatorServers(null); 
            for(  Map.Entry<String,CoordinatorServer> entry :coordServers.entrySet() ){
                list.add(entry.getValue());
            }
        }
        return list;
    }
    
    /**
     * Flattens the coordinators of every coordinator server into one Vector; a missing registry
     * gives an empty Vector.
     */
    public static Vector<Coordinator> allRunningTests() throws RemoteException{
        Vector<Coordinator> allTests = new Vector<Coordinator>();
        
        TestRegistry tr = getTestRegistry();
        if( tr != null ) {
            Map<String,CoordinatorServer> coordServers = tr.getCoordinatorServers(null);
            Iterator<Map.Entry<String,CoordinatorServer>> csit = coordServers.entrySet().iterator();
            while( csit.hasNext() ) {
                Map.Entry<String,CoordinatorServer> entry = csit.next();
                Iterator<Map.Entry<String,Coordinator>> cit = entry.getValue().getCoordinators().entrySet().iterator();
                while( cit.hasNext() ) {
                    Map.Entry<String,Coordinator> x = cit.next();
                    allTests.add(x.getValue());
                }
            }
        }
        
        return allTests;
    }

    /**
     * Collects every simulator server the registry reports under a null filter; a missing registry
     * gives an empty Vector.
     */
    public static Vector<SimulatorServer> allRunningSims() throws RemoteException{
        Vector<SimulatorServer> allSims = new Vector<SimulatorServer>();
        
        TestRegistry tr = getTestRegistry();
        if( tr != null ) {
            Map<String,SimulatorServer> simulatorServers = tr.getSimulators(null);
            Iterator<Map.Entry<String,SimulatorServer>> it = simulatorServers.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String,SimulatorServer> x = it.next();
                allSims.add(x.getValue());
            }
        }
        
        return allSims;
    }
    
    /**
     * Same pattern for virtual service environments: the registry's values under a null filter, or
     * an empty Vector without a registry.
     */
    public static Vector<VirtualServiceEnvironment> allRunningVirtualServiceEnvironments() throws RemoteException{
        Vector<VirtualServiceEnvironment> allVses = new Vector<VirtualServiceEnvironment>();
        
        TestRegistry tr = getTestRegistry();
        if( tr != null ) {
            Map<String,VirtualServiceEnvironment> vse = tr.getVirtualServiceEnvironments(null);
            Iterator<Map.Entry<String,VirtualServiceEnvironment>> it = vse.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String,VirtualServiceEnvironment> x = it.next();
                allVses.add(x.getValue());
            }
        }
        
        return allVses;
    }

    /**
     * If resource grants return a list, only the active granted coordinators are offered, by full
     * name, and the registry's own list is not consulted. A null grant list falls back to the
     * registry's stageable coordinators. Any error is logged, and the combo box still gets the
     * entries collected so far. The first entry is preselected when there is one.
     */
    public static JComboBox<String> generateFactoryList(boolean addLocal) {
        Vector<String> CSNames = new Vector<String>();
        
        if (addLocal) CSNames.add(RUN_LOCAL_CS);
        
        try {
            TestRegistry tr = getTestRegistry();
            if (tr != null) {
                /*
                 * UI suppression of execution resources according to ACL resource grants.
                 */
                List<String> csList = null;
                // The grant lookup uses the current project's active config when a project is
                // open.
                List<IResource> csResources = getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR);
                if (csResources != null) {
                    List<String> csResNames = new ArrayList<String>();
                        for (IResource res : csResources) {
                            if (res.isActive()) csResNames.add(res.getFullName());
                        }
                    csList = csResNames;
                } else {
                    csList = tr.getCoordinatorServersAvailableToStage(null);
                }
                
                for (String cs : csList) {
                   CSNames.add(cs);
                }
            }
        }
        catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.testadmin.accesserror")+" "+ex.getMessage(), ex); //$NON-NLS-1$
        }

        JComboBox<String> l = new JComboBox<String>(CSNames);

        l.setMinimumSize(new Dimension(100, 60));
        if (CSNames.size() > 0) {
            l.setSelectedIndex(0);
        }
        return l;
    }
    
    /**
     * Lists the registry's lab names. On a missing registry or an error it gives an empty combo
     * box; the error is logged.
     */
    public static JComboBox<String> generateLabList(){
        Vector<String> labs = new Vector<String>();
        
        try {
            TestRegistry tr = getTestRegistry();
            if (tr != null) {
                labs.addAll(tr.getLabNames());

            }
        }
        catch (Exception ex) {
        	cat.error(ModuleLegacy.resources.get("gui.testadmin.accesserror")+" "+ex.getMessage(), ex); //$NON-NLS-1$
        }

        JComboBox<String> l = new JComboBox<String>(labs);

        l.setMinimumSize(new Dimension(100, 60));
        if (labs.size() > 0) {
            l.setSelectedIndex(0);
        }
        return l;
    }


    /**
     * The fixed entries local and auto come first, then each simulator key whose service name and
     * lab the current user is authorized for. Without a registry only the fixed entries remain. On
     * any error the result is a single-element array holding a resource message, not the fixed
     * entries.
     */
    public static String[] generateSimulatorList(boolean localEntry, boolean autoEntry){
        try {
            TestRegistry tr = getTestRegistry();
            Map<String,SimulatorServer> ht = null;
            if (tr != null) {
                ht = tr.getSimulators(null); 
            } else {
                ht = new Hashtable<String,SimulatorServer>();
            }
            
            // UI suppression of execution resources according to ACL resource grants.
            List<IResource> simResources =
                LisaSecurityManager.getCurrentUserSimulatorResources(true);

            ArrayList<String> al = new ArrayList<String>();
            if (localEntry) {
                al.add( "local" );     // do not translate
            }
            if (autoEntry) {
                al.add( "auto" );     // do not translate
            }
            for (String s : ht.keySet()) {
                // UI suppression of execution resources according to ACL resource grants.
                if (LisaSecurityManager.isResourceAuthorized(ht.get(s).getServiceName().getName(),
                                                             ht.get(s).getLabName(),
                                                             simResources
                    )
                ) {
                    al.add(s);
                }
            }

            String[] names = al.toArray(new String[al.size()]);
            return names;
        }
        catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("editor.rundocsim.badreadsims"
                                           )+" "+ex.toString(),
                      ex);
        }
        return new String[]{ModuleCore.resources.get("autogen.gui.TestAdmin.str.8")};
    }


    /**
     * Scopes the grant lookup to the active config of the open project when the main panel and a
     * project exist; otherwise it passes a null config.
     */
    public static List<IResource> getResourcesFromGrantedResourceGroups(IResource.ResourceTypes type)
        throws RemoteException, TestDefException {
        if (LisaFrame.getLisaMainPanel() != null &&
            LisaFrame.getLisaMainPanel().getCurrentProject() != null) {
            return LisaSecurityManager.getResourcesFromGrantedResourceGroups(type,
                                                                             LisaFrame.getLisaMainPanel().getCurrentProject().getActiveConfig());
        }
        return LisaSecurityManager.getResourcesFromGrantedResourceGroups(type,
                                                                         null);
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private TestAdmin(){
    }
    
}
