package com.obvelor.lisa.ejb;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.NeedJarPanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.remoteproxy.client.GenerateRemoteProxyClassesCallback;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerClientHelper;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.ejb.LISARemoteObjectManagerEJB;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.garvarix.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Step two gets the ejb home name and loads its home object. This panel allows
 * the user to get a list of ejbs from the name service panel (if it is a Naming
 * Service provider).
 */
public class Step2HomeName extends WizardStep {

    /**
     * My category.
     */
    protected static Log cat = LogFactory.getLog(Step2HomeName.class.getName());
    /**
     * Common title for this and other similar module specific problems.
     */
    private static final String title = ModuleLegacy.resources.get("ejb.step2.title");

    private static final ImageIcon lisaImageIcon = ModuleJ2EE.resources.getIcon("autogen.ejb.Step2HomeName.str.0");


    /**
     * The Dialog.
     */
    static ClasspathDlg cpdlg = null;
    /**
     * me.
     */
    Step2HomeName me = this;
    /**
     * panel.
     */
    private WizardPanel wp = null;
    private JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * In the top portion.
     */
    private JPanel top;
    private JPanel remotePanel;
    /**
     * "Home class name:" label.
     */
    private JLabel homeClassLabel;
    /**
     * Enter the home class name.
     */
    private JTextField homeClassTF;
    /**
     * The button to select the home.
     */
    private JButton homeClassCPBTN;
    /**
     * 'jndi name:'.
     */
    private JLabel jndiNameLabel2;
    /**
     * The jndi name.
     */
    private JTextField jndiNameTF;
    /**
     * The bottom buttons.
     */
    private JButton refreshListB;
    /**
     * In the middle is the name service panel.
     */
    private NameServiceBrowserPanel namePanel;

    private boolean isEJBLocalInterface;
    private EJBLocalHomeInterfacesPanel localHomeInterfacesPanel;

    /**
     * The test script.
     */
    private TestExec ts;
    /**
     * The node that is being set up.
     */
    private EJBNode n;
    /**
     * the node information.
     */
    private TestNodeInfo ni;


    static final String ME_KEY = "step2.key";
    static final String HOMEOBJ_KEY = "home.obj";
    static final String HOMEDYNOBJ_KEY = "home.dynobj";
    static final String EJB_LOCAL_HOME_DYN_OBJECT_KEY = "localhost.dynobject";    
    static final String IS_EJB_LOCAL_INTERFACE_KEY = "isejblocalinterface";
    @NonNls
    static final String IS_EJB3_HOMELESS_REF = "isEjb3HomelessRef";
    static final String EJB3HOMELESSOBJ_KEY = "ejb3HomelessReference";
    private Context ctxCache = null;

    /**
     * create this step.
     * 
     * @param wp
     *            the background wizard panel.
     * @param ts
     *            the test runner.
     * @param n
     *            EJBNode node being worked with
     * @param ni
     *            the node information
     */
    public Step2HomeName(WizardPanel wp, TestExec ts, EJBNode n, TestNodeInfo ni) {
        this.wp = wp;
        this.ts = ts;
        this.n = n;
        this.ni = ni;
        // note that the work will only be done at activation time.
        this.wp.getState().put(ME_KEY, this);
        setup();
        this.jndiNameTF.setText(n.getJndiName());
        this.homeClassTF.setText(n.getHomeClassName());

    }

    private TextMessage hdr = new TextMessage(ModuleLegacy.resources.get("ejb.step2.neednameandclass"), -1, -1, true);

    /**
     * header text.
     * 
     * @return list of header text
     */
    public Component getHeaderComponent() {
        return this.hdr.getComponent();
    }

    /**
     * title component.
     * 
     * @return the component to draw for the title
     */
    public Component getTitleComponent() {
        return ClientUtils.getTitlePanel(ModuleLegacy.resources.get("ejb.editor.newsetupT"));
    }

    /**
     * on activate, refresh the name lists if the context changed and show or
     * hide the home class fields.
     */
    public void activate() {
        try {
            Context ctx = J2EEConnectWizPanel.getContext(this.wp.getState());
            // A null cache means this is the first activation. After that, the lists are reloaded
            // only when the initial context factory or the provider URL has changed, which avoids
            // a server round trip on every visit.
            if (this.ctxCache == null) {
                // new
                refreshList();
            } else {
                // both !null
                if (!ctx.getEnvironment().get(Context.INITIAL_CONTEXT_FACTORY).equals(this.ctxCache.getEnvironment().get(Context.INITIAL_CONTEXT_FACTORY))) {
                    refreshList();
                } else {
                    // need to check provider url
                    if (!ctx.getEnvironment().get(Context.PROVIDER_URL).equals(this.ctxCache.getEnvironment().get(Context.PROVIDER_URL))) {
                        refreshList();
                    }
                }
            }
            // The cache is updated only when the comparison completes. If it throws, the old
            // context stays cached and the error is only logged.
            this.ctxCache = ctx;
        } catch (Throwable tw) {
            cat.error(ModuleLegacy.resources.get("ejb.step2.badcompare"), tw);
        }
        Boolean b = J2EEConnectWizPanel.getNeedClassName(this.wp.getState());
        // As in save, a missing flag means the home class fields are shown.
        boolean showThem = (b == null) || b;
        this.homeClassLabel.setVisible(showThem);
        this.homeClassTF.setVisible(showThem);
        this.homeClassCPBTN.setVisible(showThem);
        // next repaints
        SwingMisc.repaintContainer(this.top);
    }

    /**
     * save the changes.
     * 
     * @return true if the data has been saved, false to stay on the dialog.
     */
    public boolean save() {
        Map map = this.wp.getState();

        Context ctx = J2EEConnectWizPanel.getContext(map);

        String nm = this.jndiNameTF.getText();
        if ((nm == null) || (nm.length() == 0)) {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.step2.needejbMsg"));
            return false;
        }

        // This flag is set to true only when the user selects a row in the local interfaces table,
        // so typing a name keeps the remote path.
        if (!this.isEJBLocalInterface) {
            map.put(IS_EJB_LOCAL_INTERFACE_KEY, Boolean.FALSE.toString());

            String cls = this.homeClassTF.getText();
            Boolean b = J2EEConnectWizPanel.getNeedClassName(map);
            // A null flag means no earlier step decided whether a class name is needed, so it is
            // treated as needed but may be waived by the user.
            boolean needOne = (b == null) || b;
            // may not need one. don't clear flag
            if (needOne && StrUtil.isEmpty(cls)) {
                boolean yes;
                // If an earlier step said explicitly that a class name is needed, an empty field
                // is a hard error and no question is asked.
                if (b != null) {
                    LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.step2.needclassnameMsg"));
                    return false;
                }
                // error, may give do it dialog;
                yes = LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources.get("ejb.step2.giveclassnameQ"));
                // Answering yes means the user wants to enter the class name, so the step stays
                // open; answering no continues without one.
                if (yes) {
                    return false;
                }
            }

            // first try as a home ref
            try {
                // A ClassCastException during the lookup means the name is bound to something that
                // is not an EJB home, so the catch below retries it as an EJB3 homeless remote
                // reference.
                if (getEJBHome(ctx, nm, cls, map) == null) {
                    return false;
                }

    		} catch (final NotEJBHomeException notHomeEx) {

    			if (cat.isDebugEnabled()) {
    				cat.debug("checking for EJB3 remote reference");
    			}

    			// next try to get as EJB3 remote interface
    			SecurityManager sm = System.getSecurityManager();
    			try {
    				Environment.setCurrentThreadContextClassLoader();
    				System.setSecurityManager(new RMISecurityManager());
    				// The homeless path stores its own keys and returns at once, so the home class
    				// name and the local-interface flag set after this try block are not updated
    				// for it.
    				Object remote = EJBNode.getRemoteReference(this.ts, ctx, nm);
    				ComplexObj complexObj = new ComplexObj(remote.getClass(),
    						remote);
    				map.put(EJB3HOMELESSOBJ_KEY, complexObj);
    				map.put(IS_EJB3_HOMELESS_REF, Boolean.TRUE.toString());

    				this.n.setJndiName(nm);
    				this.n.setHomelessSessionBean(true);
    				return true;
    			} catch (NamingException e) {
    				LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources
    						.get("ejb.step2.notAHomeMsg"), notHomeEx);
    				return false;
    			} catch (ClassNotFoundException e) {
    				LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources
    						.get("ejb.step2.notAHomeMsg"), notHomeEx);
    				return false;
    			} finally {
    				System.setSecurityManager(sm);
    			}
    		}
            
            this.n.setJndiName(nm);
            this.n.setHomeClassName(cls);
            this.n.setEJBLocalInterface(false);

            
        } else {
        	
        	map.put(IS_EJB_LOCAL_INTERFACE_KEY, Boolean.TRUE.toString());

    		final LISARemoteObjectManagerEJB ejbRemoteObjectManager = getEJBRemoteObjectManagerFromUI();
    		RemoteObjectInvocationHandler invocationHandler = RemoteObjectManagerClientHelper.createEJBLocalHomeObjectFromUI(
    				ejbRemoteObjectManager, nm, this, title);

    		// A null handler means the helper has already dealt with the user, so the step just
    		// stays open.
    		if (invocationHandler == null) {
    			return false;
    		}

    		/*
    		 * If we are here, then we got a remote reference to the EJB home object
    		 * to be used. Now we need to generate the Java Proxy Object with the
    		 * invocation handler to be used by the test cases.
    		 */
    		final Object javaProxyObject = GenerateRemoteProxyClassesCallback
    				.getJavaProxyObjectFromUI(invocationHandler, title, this.ni
    						.getTestCaseInfo());
    		// The proxy is wrapped the same way as a remote home, so later steps can treat local
    		// and remote homes alike through the dynamic object stored below.
    		final ComplexObj complexObj = (ComplexObj) DynObject
    				.makeDynObjectFrom(javaProxyObject.getClass(), javaProxyObject);
    		map.put(EJB_LOCAL_HOME_DYN_OBJECT_KEY, complexObj);

            this.n.setJndiName(nm);
            // Local homes are reached through the generated proxy, so no home class name is kept.
            this.n.setHomeClassName(null);
            this.n.setEJBLocalInterface(true);
        }
        // Both home paths leave a name that is not an EJB3 homeless reference.
        this.n.setHomelessSessionBean(false);
        map.remove(IS_EJB3_HOMELESS_REF);

        return true;
    }

    /**
     * @param ctx ctx
     * @param nm nm
     * @param cls cls
     * @param map map
     * @return home
     * @throws NotEJBHomeException
     */
    private EJBHome getEJBHome(Context ctx, String nm, String cls, Map map) throws NotEJBHomeException {

        // Set to true only for a classpath problem when server info is present; that is the one
        // case that offers the copy-jar dialog and a retry.
        boolean showDlg = false;
        SecurityManager sm = System.getSecurityManager();
        ServerInfo si = J2EEConnectWizPanel.getServerInfo(this.wp.getState());
        // may set security manager, don't muck up the user settings
        try {
            // The context class loader and an RMI security manager are put in place before the
            // lookup; the caller's security manager was saved just above and is put back in the
            // finally block, whatever the outcome.
            Environment.setCurrentThreadContextClassLoader();
            System.setSecurityManager(new RMISecurityManager());
            EJBHome h = EJBNode.getHome(this.ts, ctx, nm, cls);
            // Building the dynamic object and listing its calls here means a home that cannot be
            // introspected fails now, inside this try, rather than in a later step.
            ComplexObj co = (ComplexObj) DynObject.makeDynObjectFrom(h.getClass(), h);
            co.getAvailableCalls();
            // Both the raw home and its dynamic wrapper are stored so that later steps can read
            // either from the shared wizard state.
            map.put(HOMEOBJ_KEY, h);
            map.put(HOMEDYNOBJ_KEY, co);
            return h;
        } catch (Throwable ex) {
            // we get cause under the covers, pry it out.
            Throwable c = ex;
            // On 1.4 and later JVMs the real failure is often wrapped, so the cause is examined as
            // well as the thrown exception itself.
            if (Utilities.isJVMVersion14Plus()) {
                c = ex.getCause();
            }
            // A classpath problem with no server info can only be reported; with server info the
            // user is offered the jar dialog after the security manager is restored.
            if (com.obvelor.lisa.dynexec.Utilities.isClasspathIssue(ex)) {
                if (si == null) {
                    showDlg = false;
                    LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.step2.needejbjarMsg"), ex);
                } else {
                    // got to be in the classpath
                    showDlg = true;
                }
            } else if ((ex instanceof ClassCastException) || ((c != null) && (c instanceof ClassCastException))) {
                // not a home object, the caller tries it as an EJB3 remote reference
                throw new NotEJBHomeException(ex);
            } else {
                // Any failure that is neither a classpath issue nor a ClassCastException ends
                // here, and the method then returns null.
                showDlg = false;
                LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.step2.badloadejbhomeMsg"), ex);
            }
        } finally {
            System.setSecurityManager(sm);
        }
        // si is non-null here, because showDlg is set to true only in the branch where si was
        // checked.
        if (showDlg) {
            boolean tryAgain = NeedJarPanel.doDialog(this, title, si.getNoEJBClientMsg(),
                    si.getDoEJBCopy() ? "" : null);
            if (tryAgain) {
                // The retry runs only if the earlier wizard steps redo successfully, and it uses
                // the fresh context they produce. Each refusal or failure falls through to return
                // null.
                if (J2EEConnectWizPanel.redo(this.wp.getState())) {
                    ctx = J2EEConnectWizPanel.getContext(this.wp.getState());
                    return getEJBHome(ctx, nm, cls, map);
                }
            }
        }
        return null;
    }

    /**
     * Builds the panel.
     */
    private void setup() {
        // quick trip to do homework for the classpathDlg.
        if (cpdlg == null) {
            ClasspathDlg.prepareForUse();
        }

        removeAll();
        setLayout(new BorderLayout());
        this.top = new JPanel(new GridBagLayout());
        
        this.remotePanel = new JPanel(new BorderLayout());
        final JPanel localPanel = new JPanel(new BorderLayout());
        final JPanel bottomPanel = new JPanel(new FlowLayout());
        this.refreshListB = new JButton(ModuleLegacy.resources.get("ejb.step2.refreshB"));
        bottomPanel.add(this.refreshListB);

        this.localHomeInterfacesPanel = new EJBLocalHomeInterfacesPanel();

        this.homeClassLabel = new JLabel(ModuleLegacy.resources.get("ejb.step2.homeclassL") + " ");
        this.homeClassTF = new ITKOTextField(30);
        this.homeClassCPBTN = new JButton(" . . . ");
        this.jndiNameLabel2 = new JLabel("");
        this.jndiNameTF = new ITKOTextField(30);

        // Titled border
        Border line = BorderFactory.createTitledBorder(
                ModuleJ2EE.resources.get("autogen.ejb.Step2HomeName.str.3"));
        Border padd = BorderFactory.createEmptyBorder(0, 0, 7, 0);
        Border padd2 = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        Border compound1 = BorderFactory.createCompoundBorder(padd, line);
        Border compound2 = BorderFactory.createCompoundBorder(compound1, padd2);
        this.top.setBorder(compound2);
        this.homeClassCPBTN.setBorder(BorderFactory.createEtchedBorder());

        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        this.top.add(new JLabel(ModuleLegacy.resources.get("ejb.step2.jndinameL") + " "), c);
        // tf
        c.gridwidth = GridBagConstraints.REMAINDER; // END ROW
        c.weightx = 1.0D;
        this.top.add(this.jndiNameTF, c);
        // spacer

        top.add(Box.createVerticalStrut(7), c);
        // homeclass
        c.gridwidth = 1; // *NOT* END ROW
        c.weightx = 0.0D;
        this.top.add(this.homeClassLabel, c);
        c.weightx = 1.0D;
        this.top.add(this.homeClassTF, c);
        c.gridwidth = GridBagConstraints.REMAINDER; // END ROW
        c.weightx = 0.0D;
        this.top.add(this.homeClassCPBTN, c);


        // local home interfaces tab is added to the middle
        localPanel.add(localHomeInterfacesPanel, "Center");

        // remote and local tabs
        this.tabbedPane.add(ModuleJ2EE.resources.get("autogen.ejb.Step2HomeName.str.4"), remotePanel);
        this.tabbedPane.add(ModuleJ2EE.resources.get("autogen.ejb.Step2HomeName.str.5"), localPanel);

        add(this.top, "North");
        add(this.tabbedPane, "Center");
        add(bottomPanel, "South");

        this.refreshListB.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                refreshList();
            }
        });

        this.homeClassCPBTN.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Step2HomeName.this.homeClassTF.setText(getNewClassName());
            }
        });

        this.jndiNameTF.getDocument().addDocumentListener(new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                Step2HomeName.this.isEJBLocalInterface = false;
            }

            public void removeUpdate(DocumentEvent e) {
                Step2HomeName.this.isEJBLocalInterface = false;
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    /**
     * Reloads the name lists from the server.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "namePanel syncronization is ok")
    private synchronized void refreshList() {
        final Context ctx = J2EEConnectWizPanel.getContext(this.wp.getState());
        final String uri = J2EEConnectWizPanel.getContextBaseURI(this.wp.getState());
        try {
            // create the name panel on first use
            if (this.namePanel == null) {
                this.namePanel = NameServiceBrowserPanel.factory(ctx);
                this.namePanel.setSyncComponent(this.jndiNameTF);
                this.remotePanel.add(this.namePanel, "Center");
            }

            // now process the list
            final String msg = ModuleLegacy.resources.get("ejb.step2.getting");
            LisaGuiPanel.doProcessingDialog(title, this, msg, new ProcessingCallback() {

                @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "namePanel syncronization is ok")
                public void doCallback(Object o) throws Throwable {
                    // The callback may run on another thread, so it sets that thread's context
                    // class loader before contacting the server.
                    Environment.setCurrentThreadContextClassLoader();
                    synchronized (this) {
                        Step2HomeName.this.namePanel.refresh(ctx, uri);
                    }
                }
            }, true);
        } catch (ProcessingDialogCancelledException pce) {
            // user cancelled
            cat.info(ModuleLegacy.resources.get("ejb.step2.cancelled"));
        } catch (Throwable ex) {
            String msg = ModuleLegacy.resources.get("ejb.step2.badloadnamesMsg") + " " + ex.toString();
            LisaGuiPanel.errorMsg(this, title, msg, ex);
        }
        
        // The local interfaces tab is rebuilt after every refresh, even when the remote listing
        // was cancelled or failed.
        localHomeInterfacesPanel.refreshList();
    }

    // get or make a new cp and show selection.
    /**
     * get a new home class name.
     * 
     * @return new home class name
     */
    protected String getNewClassName() {
        // give cpdlg
        if (cpdlg == null) {
            try {
                LisaGuiPanel.doProcessingDialog(title, this, ModuleLegacy.resources.get("ejb.step2.findingejbhomes"), new ProcessingCallback() {

                    public void doCallback(Object o) throws Throwable {
                        cpdlg = ClasspathDlg.makeClasspathDlg(me, ClasspathFilter.getClassFilter());
                    }
                });

            } catch (Throwable tw) {
                LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.step2.badloadclasspathMsg"), tw);
                return this.homeClassTF.getText();
            }
        }
        // cpdlg is static, so the class dialog is built once and shared by every instance of this
        // step. If building it fails, the error is shown and the current text is kept.
        return cpdlg.getClassFromUser();
    }

    /**
     * Static entry point, used by other steps.
     * 
     * @param state
     *            the state
     * @return true if redo should continue.
     */
    public static boolean redo(Map state) {
        Step2HomeName step2 = (Step2HomeName) state.get(ME_KEY);
        return step2.save();
    }
    
	/**
	 * Returns null when the wizard has no context yet; callers treat null as "no manager
	 * available".
	 */
	private LISARemoteObjectManagerEJB getEJBRemoteObjectManager()
			throws NamingException, CreateException, RemoteException {
		final Context context = J2EEConnectWizPanel
				.getContext(this.wp.getState());
		if (context == null) {
			return null;
		}
		return RemoteObjectManagerClientHelper.getEJBRemoteObjectManager(this.ts,
				context);
	}

	/**
	 * Same as getEJBRemoteObjectManager, but any errors are reported to the user through the
	 * helper rather than thrown.
	 */
	private LISARemoteObjectManagerEJB getEJBRemoteObjectManagerFromUI() {
		final Context context = J2EEConnectWizPanel
				.getContext(this.wp.getState());
		if (context == null) {
			return null;
		}
		return RemoteObjectManagerClientHelper
				.getEJBRemoteObjectManagerFromUI(this.ts, context, this, title);
	}

	/**
	 * Lists the EJB local interfaces known to the remote object manager and lets the user pick one
	 * by name.
	 */
	private class EJBLocalHomeInterfacesPanel extends JPanel {
		private ITKOJTable jndiNameTable;

		public EJBLocalHomeInterfacesPanel() {
			super();
			initialize();
		}

		public void initialize() {
			setLayout(new BorderLayout());
			buildTable();
		}

		/**
		 * A refresh removes every child and builds the table again; the table itself survives in
		 * jndiNameTable, and only its rows and scroll pane are replaced.
		 */
		public void reinitialize() {
			uninitialize();
			initialize();
			revalidate();
			repaint();
		}

		public void uninitialize() {
			removeAll();
		}
		
		public void refreshList() {
			this.reinitialize();
		}

		/**
		 * The message starts as the generic one and is replaced by the message for whichever
		 * exception occurs; those exceptions are only logged at debug level.
		 */
		private void buildTable() {
			String exceptionMessage = ModuleJ2EE.resources.get(
					"autogen.ejb.Step2HomeName.EJBLocalHomeInterfacesPanel.str.0");
			LISARemoteObjectManagerEJB remoteObjectManager = null;
			try {
				remoteObjectManager = getEJBRemoteObjectManager();
			} catch (final NamingException e) {
				exceptionMessage = ModuleJ2EE.resources
						.get("autogen.ejb.Step2HomeName.EJBLocalHomeInterfacesPanel.str.1");
				cat.debug(exceptionMessage, e);
			} catch (final CreateException e) {
				exceptionMessage = ModuleJ2EE.resources
						.get("autogen.ejb.Step2HomeName.EJBLocalHomeInterfacesPanel.str.2");
				cat.debug(exceptionMessage, e);
			} catch (final RemoteException e) {
				exceptionMessage = ModuleJ2EE.resources.get(
						"autogen.ejb.Step2HomeName.EJBLocalHomeInterfacesPanel.str.3");
				cat.debug(exceptionMessage, e);
			}

			// Without a manager the tab shows only the message and icon, and the table is left
			// unchanged.
			if (remoteObjectManager == null) {
				final JLabel exceptionMessageLabel = new JLabel(exceptionMessage, lisaImageIcon, SwingConstants.CENTER);
				exceptionMessageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
				exceptionMessageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
				add(exceptionMessageLabel, BorderLayout.CENTER);
				return;
			}

			// If listing fails, the empty array leaves the table with zero rows instead of
			// stopping the rebuild.
			NameClassPair[] localInterfaces = new NameClassPair[0];
			try {
				localInterfaces = remoteObjectManager
						.listEJBLocalInterfaces();
			} catch (final RemoteException e) {
				cat.error("Couldn't list EJB local interfaces.", e);
			}
			// Each row holds two columns, the JNDI name followed by the class name, matching the
			// two column headers below.
			Object[][] data;
			if (localInterfaces == null) {
				data = new Object[0][2];
			} else {
				data = new Object[localInterfaces.length][2];
				for (int i = 0; i < localInterfaces.length; i++) {
					data[i][0] = localInterfaces[i].getName();
					data[i][1] = localInterfaces[i].getClassName();
				}
			}

			// The model, listeners and renderer are attached only on the first build; later builds
			// only swap the rows, so listeners are not added twice.
			if (this.jndiNameTable == null) {

				final SortedTableModel model = new SortedTableModel(
						new DefaultTableModel(
                                data,
								new String[] {
                                        ModuleLegacy.resources.get("ejb.step2.namecol"),
                                        ModuleLegacy.resources.get("ejb.step2.typecol")
                                }));
				// The rows start sorted on the name column.
				model.sortColumn(0, false);
				this.jndiNameTable = new StatusJTable(model);

				// this will fire action on double click
				this.jndiNameTable.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent e) {
						// A double click without Shift moves the wizard to the next step, using
						// the row that the first click already selected.
						if ((e.getClickCount() == 2) && ((e.getModifiers() & InputEvent.SHIFT_MASK) == 0)) {
							Step2HomeName.this.wp.next(false);
						}
					}
				});

				StripedTableCellRenderer.installInTable(this.jndiNameTable);

				this.jndiNameTable.getSelectionModel()
						.addListSelectionListener(
								new ListSelectionListener() {
									public void valueChanged(
											ListSelectionEvent e) {
										int idx = jndiNameTable
												.getSelectedRow();
										// Clearing the selection gives a row index of -1, which is
										// ignored.
										if (idx < 0)
											return; // bad selection of
										// nothing
										String name = (String) EJBLocalHomeInterfacesPanel.this.jndiNameTable.getValueAt(idx, 0);
										if ((name == null) || (name.length() == 0))
											return; // bad selection of no text
										// Choosing a row is the only thing that switches save to
										// the local-interface path.
										Step2HomeName.this.jndiNameTF.setText(name);
										Step2HomeName.this.isEJBLocalInterface = true;
									}
								});
			} else {
				// WE remove and add entries to the Vector directly!
				// otherwise too much reflowing occurs.
				final TableModel model = ITKOJTable
						.getUnwrappedModel(this.jndiNameTable.getModel());
				// Rows are changed directly in the underlying vector, with one change event per
				// phase, instead of being removed and inserted one at a time.
				if (model instanceof DefaultTableModel) {
					final DefaultTableModel dm = (DefaultTableModel) model;
					int currSize = dm.getRowCount();
					// remove ALL
					if (currSize > 0) {
						// remove all items including scroll display update
						dm.getDataVector().removeAllElements();
						dm.fireTableDataChanged();
					}

					// ADD data items
					if (data.length > 0) {
						Vector v2 = dm.getDataVector();
						v2.addAll(ClientUtils.convertToVector(data));
						dm.fireTableDataChanged();
					}
				}
			}

			final JScrollPane jsp = new JScrollPane(this.jndiNameTable,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			add(jsp, BorderLayout.CENTER);
		}
	}
}
