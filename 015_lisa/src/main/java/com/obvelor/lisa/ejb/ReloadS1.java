/*
 * Wizard step that reconnects an EJB step to its naming service. The constructor copies the step's
 * stored factory, package prefixes, server URL, user, password and JNDI name into the input
 * fields. save checks them, builds a naming context and resolves a home object, a homeless session
 * bean call or, for local interfaces, a local home proxy. It puts the context and the resulting
 * call into the wizard state map under the keys below, writes the entered values onto the step and
 * records them in the prefill history. A false result from save always follows an error message.
 */
package com.obvelor.lisa.ejb;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.rmi.RMISecurityManager;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * General connect to something.
 */
public class ReloadS1 extends WizardStep
{
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.ejb.ReloadS1");

	private static final String title = ModuleLegacy.resources.get("ejb.reload1.title");
    private WizardPanel wp = null;

    // connection fields, prefilled from and saved to the preferences
    private PrefillCombo jndiFactoryCB = new PrefillCombo("lisa.prefill.jndiFactories", System.getProperties(), LisaPrefs.getLisaPrefsObj(), true, null);
    private PrefillCombo jndiServerURLCB = new PrefillCombo("lisa.prefill.jndiServerURLs", System.getProperties(), LisaPrefs.getLisaPrefsObj(), true, null);
    private PrefillCombo jndiPkgPrefixesCB = new PrefillCombo("lisa.prefill.jndiPkgPrefixes", System.getProperties(), LisaPrefs.getLisaPrefsObj(), true, null);
    /**
     * These two combos pass null where the three above pass the system properties.
     */
    private PrefillCombo userCB = new PrefillCombo("lisa.prefill.jndiServerUsers", null, LisaPrefs.getLisaPrefsObj(), true, null);
    private JPasswordField passwordTF = new JPasswordField(10);
    private PrefillCombo jndiNameCB = new PrefillCombo("jndiDataSourceName", null, LisaPrefs.getLisaPrefsObj(), true, null);

    private TestExec ts;
    private EJBNode n;

	/**
	 * Keys under which save stores the naming context, the home object and the call object in the
	 * wizard state map.
	 */
	static final String CONTEXT_KEY = "ctx.obj";
	static final String HOMEOBJ_KEY = "home.obj";
	static final String CALLOBJ_KEY = "call.obj";
	
    /**
     * Cons...
     */
    public ReloadS1(WizardPanel wp, TestExec ts, EJBNode n)
    {
        this.wp = wp;
		this.ts = ts;
		this.n = n;

		// The fields are filled from the step before setup lays them out.
		jndiFactoryCB.setSelectedItem(n.getJndiFactory());
		jndiPkgPrefixesCB.setSelectedItem(n.getJndiPkgPrefixes());
		jndiServerURLCB.setSelectedItem(n.getJndiServerURL());
		userCB.setText(n.getUser());
		passwordTF.setText(n.getPassword());
		jndiNameCB.setText(n.getJndiName());

        setup();
    }

    /**
     * Activate or reactivate.
     */
    public void activate()
    {
    }

    /**
     * Display a header for this panel.
     */
    private TextMessage hdr = new TextMessage(ModuleLegacy.resources.get("ejb.reload1.verify"), -1, -1, true);
    public Component getHeaderComponent()
    {
        return hdr.getComponent();
    }

    /**
     * Title component.
     */
    public Component getTitleComponent()
    {
        return ClientUtils.getTitlePanel(ModuleLegacy.resources.get("ejb.editor.regetejbsetupT"));
    }

    /**
     * On a save... make a Context
     */
    public boolean save()
    {
        // Kept so the finally blocks can restore it after the lookup runs under an RMI security
        // manager.
        SecurityManager sm = System.getSecurityManager();
		Environment.setCurrentThreadContextClassLoader();
		final Map map = wp.getState();

        String factoryFmtStr = (String)jndiFactoryCB.getSelectedItem();
        // The check below uses the parsed values, but the unparsed text is what is passed to
        // getContext and stored on the step.
        String factoryStr = ts.parseInState(factoryFmtStr);
        String pkgPrefixesFmtStr = (String)jndiPkgPrefixesCB.getSelectedItem();
        String pkgPrefixesStr = ts.parseInState(pkgPrefixesFmtStr);
        // At least one of the factory and package prefixes must be non-empty after parsing;
        // otherwise nothing changes and false is returned.
        if(StrUtil.isEmpty(factoryStr)
            && StrUtil.isEmpty(pkgPrefixesStr))
        {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.j2eecon.needcontextMsg"));

            return false;
        }
        
        // Steps without a local interface, homeless session beans included, take this branch; the
        // local-interface path follows it.
        if(!n.isEJBLocalInterface())
        {
            try
            {
                Context ctx = EJBNode.getContext(ts, jndiServerURLCB.getText(), factoryFmtStr
                                , pkgPrefixesFmtStr, userCB.getText(), new String(passwordTF.getPassword()));
                // The connection values are written to the step as soon as the context is built,
                // before the name check, so an empty name still leaves them set on the step.
                n.setJndiServerURL(jndiServerURLCB.getText());
                n.setJndiFactory(factoryFmtStr);
                n.setJndiPkgPrefixes(pkgPrefixesFmtStr);
                n.setUser(userCB.getText());
                n.setPassword(new String(passwordTF.getPassword()));
                final String nm = jndiNameCB.getText();
                if (nm==null || nm.length()==0)
                {
                    LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.reload1.selectnameMsg"));
                    return false;
                }
                n.setJndiName(nm);
		
                // save our context (persistable object)
                map.put(CONTEXT_KEY, ctx);

                // do the security
                System.setSecurityManager(new RMISecurityManager());
                // get a home (home object) 
                if (n.isHomelessSessionBean()){
                	// A homeless session bean has no home, so the built bean call is stored as the
                	// call object and no home object is stored.
                	final Object bean = n.buildHomelessEjbCall(ts);
                	wp.getState().put(CALLOBJ_KEY, bean);
                	map.put(CALLOBJ_KEY, bean);
                }
                else {
	                // The home is looked up by JNDI name and home class, wrapped as a dynamic
	                // object and made the target of the step's home call.
	                final EJBHome h = EJBNode.getHome(ts, ctx, nm, n.getHomeClassName());
	                final ComplexObj co = (ComplexObj) DynObject.makeDynObjectFrom(h.getClass(), h);
	                final Call homeCall = n.getHomeCall(ts);
	                wp.getState().put(CALLOBJ_KEY, homeCall);
	                homeCall.setTargetObject(co);
	                
	                // save the home object
	                map.put(HOMEOBJ_KEY, h);
	                
	                // make a call object (call object)
	                map.put(CALLOBJ_KEY, n.getHomeCall(ts));
                }
                // The prefill history is updated only after every lookup has succeeded, so values
                // from a failed attempt are not remembered.
                jndiFactoryCB.saveCurrentEntry();
                jndiPkgPrefixesCB.saveCurrentEntry();
                jndiServerURLCB.saveCurrentEntry();
                userCB.saveCurrentEntry();
                jndiNameCB.saveCurrentEntry();
            }
            catch(Exception ex)
            {
                // Any failure shows the message with the exception text and returns false; the
                // finally block still restores the earlier security manager.
                LisaGuiPanel.errorMsg(this, title
                                , ModuleLegacy.resources.get("ejb.reload1.connfailedMsg") + " " + ex.toString(), ex);
                return false;
            }
            finally
            {
                // put back what we had
                System.setSecurityManager(sm);
            }
            return true;
        }
        try
        {
            // Local interfaces build the context the same way but store no home object; the local
            // home proxy is resolved under the RMI security manager.
            Context context = EJBNode.getContext(ts, jndiServerURLCB.getText(), factoryFmtStr
                            , pkgPrefixesFmtStr, userCB.getText(), new String(passwordTF.getPassword()));
            n.setJndiServerURL(jndiServerURLCB.getText());
            n.setJndiFactory(factoryFmtStr);
            n.setJndiPkgPrefixes(pkgPrefixesFmtStr);
            n.setUser(userCB.getText());
            n.setPassword(new String(passwordTF.getPassword()));


            final String nm = jndiNameCB.getText();
            if (nm==null || nm.length()==0)
            {
                LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.reload1.selectnameMsg"));
                return false;
            }

            // do the security
            System.setSecurityManager(new RMISecurityManager());            
            // get a local home proxy
            final Object localHomeProxy = n.getEJBLocalHomeProxy(ts, nm);
            final ComplexObj localHomeProxyComplexObj = (ComplexObj) DynObject.makeDynObjectFrom(localHomeProxy.getClass(), localHomeProxy);
            // The JNDI name goes onto the step only after the proxy lookup has succeeded, and
            // before the proxy call is fetched from the step.
            n.setJndiName(nm);
            final Call localHomeProxyCall = n.getEJBLocalHomeProxyCall(ts);
            wp.getState().put(CALLOBJ_KEY, localHomeProxyCall);
            localHomeProxyCall.setTargetObject(localHomeProxyComplexObj);
            
            // save our context (persistable object)
            map.put(CONTEXT_KEY, context);
            // make a call object (call object)
            map.put(CALLOBJ_KEY, n.getEJBLocalHomeProxyCall(ts));
            
            jndiFactoryCB.saveCurrentEntry();
            jndiPkgPrefixesCB.saveCurrentEntry();
            jndiServerURLCB.saveCurrentEntry();
            userCB.saveCurrentEntry();
            jndiNameCB.saveCurrentEntry();
        }
        catch(Exception ex)
        {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.reload1.connfailedMsg") + " " + ex.toString(), ex);
            return false;
        }
        finally
        {
            System.setSecurityManager(sm);
        }
    	return true;
    }

    /**
     * Initialize the local window.
     */
    private void setup()
    {
        removeAll();
        setLayout(new BorderLayout());

        // Labels go into pa and their fields into pb, each a five-row grid, so both add sequences
        // must keep the same order for each label to sit beside its field.
        JPanel pa = new JPanel(new GridLayout(5, 1, 0, 0));
        JPanel pb = new JPanel(new GridLayout(5, 1, 0, 0));
        
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("ejb.reload1.conninfoT")));
        pa.add(new JLabel(ModuleLegacy.resources.get("ejb.reload1.factoryL") + " ", JLabel.LEFT));
        pb.add(jndiFactoryCB.getComponent());
        pa.add(new JLabel(ModuleLegacy.resources.get("ejb.reload1.pkgPrefixesL") + " ", JLabel.LEFT));
        pb.add(jndiPkgPrefixesCB.getComponent());
        pa.add(new JLabel(ModuleLegacy.resources.get("ejb.reload1.urlL") + " ", JLabel.LEFT));
        pb.add(jndiServerURLCB.getComponent());
        pa.add(new JLabel(ModuleLegacy.resources.get("ejb.reload1.userL") + " ", JLabel.LEFT));
        pb.add(userCB.getComponent());
        pa.add(new JLabel(ModuleLegacy.resources.get("ejb.reload1.pwdL") + " ", JLabel.LEFT));
        pb.add(passwordTF);
        JPanel hold = new JPanel(new BorderLayout());
        hold.add(pa, BorderLayout.WEST);
        hold.add(pb, BorderLayout.CENTER);
        p.add(hold, BorderLayout.NORTH);
        JPanel tmp = new JPanel();
        p.add(tmp, BorderLayout.CENTER);
        this.add(p, BorderLayout.CENTER);

        SwingMisc.repaintContainer(this);
    }
}
