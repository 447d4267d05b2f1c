package com.obvelor.lisa.ejb;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTableHandlerAdapter;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.Callable;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.ComplexObjDisplayPanel;
import com.obvelor.lisa.dynexec.Utilities;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.NeedJarPanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This step handles selecting a "create()" method for an EJB's home.  This 
 * call gives a remote EJB Object back to LISA.
 */
public class Step3HomeCall extends WizardStep
{
	/**
	 * Log me, baby
	 */
	protected static Log cat = LogFactory.getLog(Step2HomeName.class
			.getName());
	
	private static final String title = ModuleLegacy.resources.get("ejb.step3.title");

	private EJBNode n;
	private WizardPanel wp;
	private TestExec ts;

	/**
	 * Component holding list of calls we can use
	 */
	private ComplexObjDisplayPanel codp = null;

	/**
	 * Instantiation
	 * 
	 * @param wp wizard panel this belongs to
	 * @param ts test exec environment
	 * @param n node I am dealing with
	 */
	public Step3HomeCall(WizardPanel wp, TestExec ts, EJBNode n)
	{
		// The step registers itself in the shared state before anything else so the static redo()
		// can find this instance later; redo() fails if no instance was built for this state map.
		wp.getState().put(ME_KEY, this);
		this.wp = wp;
		this.n = n;
		this.ts = ts;
	}

	/**
	 * Key into state map to find constant of this class
	 */
	static final String ME_KEY = "step3.key";

	/**
	 * Key of Call object
	 */
	static final String CALLOBJ_KEY = "call.obj";

	private TextMessage hdr = new TextMessage(ModuleLegacy.resources.get("ejb.step3.selectcallmsg"), -1, -1, true);

	/**
	 * Implementation
	 */
	public Component getHeaderComponent()
	{
		return hdr.getComponent();
	}

	/**
	 * Implementation
	 */
	public Component getTitleComponent()
	{
		return ClientUtils.getTitlePanel(ModuleLegacy.resources.get("ejb.editor.newsetupT"));
	}

	/**
	 * Implementation
	 */
	public boolean save()
	{
		// Returns true only when a Call has been stored under CALLOBJ_KEY; every false path leaves
		// the previous entry untouched.
		Map map = wp.getState();

		// we know how to handle homeless beans
		if(n.isHomelessSessionBean())
		{
			try
			{
				// Homeless session beans skip the home-method choice entirely, so codp may never
				// have been built for them; this branch must come before codp is used.
				Call call = n.buildHomelessEjbCall(ts);

				map.put(CALLOBJ_KEY, call);
			}
			catch(Exception e)
			{
				cat.error(e.getMessage(), e);

				return false;
			}

			return true;
		}

		// ok, since wizard's basic "one permutation only" design produces many different 
		// cases in the flow - lots of alternatives, the 'getCurrentCall' has to not be
		// located in the navigation of the wizard, and placed somewhere here to 
		// do the necissary thing
		try
		{
			// codp is created only in activate(); if activate() returned early or failed, this
			// throws and the catch reports a load error.
			Callable homeCall = codp.getCurrentCall();

			if(homeCall == null)
			{
				LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.step3.needhomecallMsg"));

				return false;
			}

			Call c = (Call)homeCall.makeExecutableCall();

			map.put(CALLOBJ_KEY, c);

			return true;
		}
		catch(Exception ex)
		{
			// A classpath failure lets the user add jars, then rebuilds the earlier steps from the
			// same state map before trying again.
			if(Utilities.isClasspathIssue(ex))
			{
				boolean did = NeedJarPanel.doDialog(this, title, ModuleJ2EE.resources.get("autogen.ejb.Step3HomeCall.str.0"), "");

				if(did)
				{
					LisaGuiPanel.infoMsg(this, title, ModuleJ2EE.resources.get("autogen.ejb.Step3HomeCall.str.1"));

					J2EEConnectWizPanel.redo(wp.getState());

					Step2HomeName.redo(wp.getState());

					// in case this was invoked lower down and right foot keeps hitting left shoe
					// just execute it over again from scratch
					SwingUtilities.invokeLater(new Runnable()
					{	
						public void run()
						{
							save();
						}
					});
				}
				return false;				
			}
			LisaGuiPanel.errorMsg(this, title, 
					ModuleLegacy.resources.get("ejb.step3.badloadejbhomeMsg") + " " + ex.toString(), ex);
			return false;
		}
	}

	/**
	 * Implementation
	 */
	public void activate()
	{
		// Homeless beans have no home calls to pick, so the step moves straight on and save()
		// builds the call itself.
		if(n.isHomelessSessionBean())
		{
			wp.next(false);

			return;
		}

		Map stateMap = wp.getState();
		removeAll();
		setLayout (new BorderLayout());


		// The flag is stored as a String; a missing or non-"true" value selects the
		// remote-interface branch.
		boolean isEJBLocalInterface = 
			Boolean.valueOf((String)stateMap.get ("isejblocalinterface")).booleanValue();
		if (!isEJBLocalInterface){
			ComplexObj co = null;
			// This test is always false here because homeless beans already returned above, so co
			// comes from "home.dynobj".
			if (n.isHomelessSessionBean()){
				try {
					co = n.getUsableHomelessEJBObj(ts, n.getHomelessEJB(ts));
				} catch (Exception e) {
					cat.error(e);
				}
			} else {
				co = (ComplexObj)stateMap.get("home.dynobj");
			}
			try
			{
				Environment.setCurrentThreadContextClassLoader();

				// An existing home call on the node can be reused; it is re-targeted at the
				// current home object so it runs against this connection rather than an older one.
				if (n.getHomeCall(ts) != null){
					boolean doYa = LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources.get("ejb.step3.keepexistingQ"));

					if (doYa){				
						Call homeCall = n.getHomeCall(ts);

						wp.getState().put(Step3HomeCall.CALLOBJ_KEY, homeCall);

						// make sure it is caled with this instance
						homeCall.setTargetObject(co);

						wp.next(true);

						return;				
					}
				}

				// If no home object was stored, co is null and this throws; the catch shows the
				// error and steps back.
				Callable[] calls = co.getAvailableCalls();

				calls = filterCalls (calls); 

				codp = new ComplexObjDisplayPanel(calls, false);

				// to connect
				codp.getTable().setBth(new BrandedTableHandlerAdapter()
				{
					public void dblClick(JTable onTable, int row, int col)
					{
						Callable c = codp.getCurrentCall();
						if(c == null) return;

						wp.next(false);
					}
				});

				add(codp, BorderLayout.CENTER);

				// With exactly one candidate the wizard selects it and advances without waiting
				// for the user.
				if(calls.length == 1)
				{
					cat.info(ModuleLegacy.resources.get("ejb.step3.autoselect"));
					codp.setCurrentCall(calls[0]);
					wp.next(false);
				}

			}
			catch(Throwable ex)
			{
				String msg = ModuleLegacy.resources.get("ejb.step3.badloadinghome") + " " + ex.getMessage();
				LisaGuiPanel.errorMsg(this, title, msg, ex);
				wp.prev(true);
			}
		} else {
			// Local interfaces use a separate proxy object and the node's local-home proxy call,
			// but otherwise mirror the remote branch.
			ComplexObj complexObj = (ComplexObj)stateMap.get
				("localhost.dynobject");

			try {
				Environment.setCurrentThreadContextClassLoader();

				if (n.getEJBLocalHomeProxyCall(ts) != null){
					boolean doYa = LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources.get("ejb.step3.keepexistingQ"));

					if (doYa){
						Call homeCall = n.getEJBLocalHomeProxyCall(ts);

						wp.getState().put(Step3HomeCall.CALLOBJ_KEY, homeCall);

						// make sure it is called with this instance
						homeCall.setTargetObject(complexObj);

						wp.next(true);

						return;
					}
				}

				Callable[] calls = complexObj.getAvailableCalls();

				calls = filterCalls (calls); 

				codp = new ComplexObjDisplayPanel(calls, false);

				// to connect
				codp.getTable().setBth(new BrandedTableHandlerAdapter()
						{
					public void dblClick(JTable onTable, int row, int col)
					{
						Callable c = codp.getCurrentCall();
						if(c == null) return;

						wp.next(false);
					}
						});

				add(codp, BorderLayout.CENTER);

				if(calls.length == 1)
				{
					cat.info(ModuleLegacy.resources.get("ejb.step3.autoselect"));
					codp.setCurrentCall(calls[0]);
					wp.next(false);
				}
			} catch (Throwable ex){
				String msg = ModuleLegacy.resources.get("ejb.step3.badloadinghome") + " " + ex.getMessage();
				LisaGuiPanel.errorMsg(this, title, msg, ex);
				wp.prev(true);
			}
		}
	}

	/**
	 * Keeps only calls whose return type is outside java.* and javax.*, so plain-value methods are
	 * hidden and only bean-returning ones such as create() remain; calls with no return class are
	 * dropped too.
	 */
	private Callable[] filterCalls(Callable[] calls) {
		//at the moment we only want to show those methods which return a remote/local object
		ArrayList l = new ArrayList();
		for (int i=0; i<calls.length; i++){
			Callable c = calls[i];

			Class cls = c.getReturnClass();
			if (cls == null || 
					cls.getName().startsWith("java.") ||
					cls.getName().startsWith("javax.")) continue;

			l.add (c);
		}

		// An empty result is possible; the panel then lists nothing and save() reports that a call
		// must be chosen.
		Callable[] fcalls = new Callable[l.size()];
		fcalls = (Callable[])l.toArray(fcalls);
		return fcalls;
	}

	/**
	 * Redo save
	 */
	public static boolean redo(Map state)
	{
		// Relies on the instance registered in the constructor; a ClassCastException or
		// NullPointerException results if it is absent.
		Step3HomeCall step3 = (Step3HomeCall)state.get(ME_KEY);

		return step3.save();
	}
}
