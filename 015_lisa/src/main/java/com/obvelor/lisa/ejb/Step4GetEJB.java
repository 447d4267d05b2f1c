package com.obvelor.lisa.ejb;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.CallEditor;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.Utilities;
import com.obvelor.lisa.editor.TestNodeInfo;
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
import java.rmi.RMISecurityManager;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This essentially invokes a create() method on a home object,
 * and retrieves a remote EJB Reference.
 *
 */
public class Step4GetEJB extends WizardStep
{
	/**
	 * Log me, baby
	 */
	protected static Log cat = LogFactory.getLog(Step2HomeName.class
			.getName());	
	/**
	 * Title of dialogs in here
	 */
	private static final String title = ModuleLegacy.resources.get("ejb.step4.title");

	private WizardPanel wp = null;

	private CallEditor callEditor = null;

	private TestNodeInfo tni;
	private EJBNode n;

	/**
	 * Instance
	 * 
	 * @param wp wizard I belong to
	 * @param tni test thats holding this node
	 * @param n node i am working with
	 */
	public Step4GetEJB(WizardPanel wp, TestNodeInfo tni, EJBNode n)
	{
		this.wp = wp;
		this.tni = tni;	
		this.n = n;
	}

	/**
	 * The key into the state map which holds the 
	 * remote EJB reference ComplexObj 
	 */
	public static final String EJBOBJ_KEY = "ejb.obj";

	private TextMessage hdr = new TextMessage(ModuleLegacy.resources.get("ejb.step4.provideparams"), -1, -1, true);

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
	public void activate()
	{
		setup();
	}

	/**
	 * Implementation
	 */
	public boolean save()
	{
		// at this point, you will have an EJB Object from the Home.
		// You can now proceed to 1) parse it for the toplevel stuff
		// and 2) if there is more packages along the way, do that and 
		// populate them too, then store it in the node, and then proceed to the final 
		// 3rd step
		SecurityManager sm = System.getSecurityManager();

		Map map = wp.getState();

		boolean isEJBLocalInterface = 
			Boolean.valueOf((String)map.get ("isejblocalinterface")).booleanValue();
		if (!isEJBLocalInterface){
			try
			{
				Environment.setCurrentThreadContextClassLoader();
				// The RMI security manager is installed only for the duration of the call that
				// fetches the bean; finally always puts the old one back, even on error.
				System.setSecurityManager(new RMISecurityManager());

				// The Call comes from the previous step; a missing entry leads to a
				// NullPointerException, handled as a load error below.
				Call call = (Call)wp.getState().get(Step3HomeCall.CALLOBJ_KEY);

				// Calls already run, for example from the editor, are not invoked a second time.
				if(!call.isCallMade()) callEditor.invokeRaw();

				if(call.getResult() == null || call.getResult().getValue() == null)
				{
					LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.step4.didnotgetejbobjMsg"));
					return false;
				}

				Object ejbObj = call.getResult().getValue();
				// The result is taken out before the call is stored on the node, so the saved call
				// does not keep a live reference.
				call.clearResult();

				// now need to get the EJB object from it and setup that dyn object with the results
				n.setHomeCall(tni.getTestCaseInfo().getTestExec(), call);

				boolean keepOld = true;

				// The user is asked about keeping the old base object only when one exists;
				// otherwise a fresh one is always built from the returned object's class.
				if(n.getBaseEJBObj(tni.getTestCaseInfo().getTestExec()) == null) keepOld = false;
				else
				{
					keepOld = LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources.get("ejb.step4.keepexistingQ"));
				}

				if(!keepOld) 
				{
					ComplexObj newBaseEjb = (ComplexObj)DynObject.makeDynObjectOf(ejbObj.getClass()); 
					n.setBaseEJBObj(tni.getTestCaseInfo().getTestExec(), newBaseEjb);
				}

				ComplexObj newActual = n.getUsableEJBObj(tni.getTestCaseInfo().getTestExec(), ejbObj);
				// same instance, I think ...
				map.put(EJBOBJ_KEY, newActual);

			}
			catch(Throwable ex)
			{
				if(Utilities.isClasspathIssue(ex))
				{
					// After the user adds jars, earlier steps are rebuilt and the wizard goes back
					// one step, because the home object must be loaded again.
					boolean did = NeedJarPanel.doDialog(this, title, ModuleJ2EE.resources.get("autogen.ejb.Step4GetEJB.str.0"), "", Utilities.parseForClassString(ex));

					if(did)
					{
						LisaGuiPanel.infoMsg(this, title, ModuleJ2EE.resources.get("autogen.ejb.Step3HomeCall.str.1"));

						J2EEConnectWizPanel.redo(wp.getState());

						Step2HomeName.redo(wp.getState());

						wp.prev(true);
					}
					return false;				
				}
				LisaGuiPanel.errorMsg(this, title, 
						ModuleLegacy.resources.get("ejb.step4.badgetejbobjMsg") + " " + ex.toString(), ex);
				return false;
			}
			finally
			{
				System.setSecurityManager(sm);
			}
			// Reaching here means a usable bean object was stored under EJBOBJ_KEY.
			return true;			
		} else {
			// local interface setup
			try
			{
				Environment.setCurrentThreadContextClassLoader();
				System.setSecurityManager(new RMISecurityManager());

				Call call = (Call)wp.getState().get(Step3HomeCall.CALLOBJ_KEY);

				if(!call.isCallMade()) callEditor.invokeRaw();

				if(call.getResult() == null || call.getResult().getValue() == null)
				{
					LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.step4.didnotgetejbobjMsg"));
					return false;
				}

				Object localEJBObjectProxy = call.getResult().getValue();
				call.clearResult();

				// now need to get the EJB object from it and setup that dyn object with the results
				TestExec testExec = tni.getTestCaseInfo().getTestExec(); 
				n.setEJBLocalHomeProxyCall(testExec, call);

				boolean keepOld = true;

				if(n.getEJBLocalObjectProxyComplexObj(testExec) == null) keepOld = false;
				else
				{
					keepOld = LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources.get("ejb.step4.keepexistingQ"));
				}

				if(!keepOld) 
				{
					// Unlike the remote branch, the base object is built from the proxy instance
					// itself, not only from its class.
					ComplexObj newBaseEjb = (ComplexObj)DynObject.makeDynObjectFrom(localEJBObjectProxy.getClass(), 
							localEJBObjectProxy); 
					n.setEJBLocalObjectProxyComplexObj(testExec, newBaseEjb);
				}

				// The stored base object is cloned so that setting this proxy as its value does
				// not change the one kept on the node.
				ComplexObj newActual = (ComplexObj)n.getEJBLocalObjectProxyComplexObj(testExec).clone();
				newActual.setValue(localEJBObjectProxy);
				// same instance, I think ...
				map.put(EJBOBJ_KEY, newActual);

			}
			catch(Throwable t)
			{
				if(Utilities.isClasspathIssue(t))
				{
					boolean did = NeedJarPanel.doDialog(this, title, ModuleJ2EE.resources.get("autogen.ejb.Step4GetEJB.str.0"), "", Utilities.parseForClassString(t));

					if(did)
					{
						LisaGuiPanel.infoMsg(this, title, ModuleJ2EE.resources.get("autogen.ejb.Step3HomeCall.str.1"));

						J2EEConnectWizPanel.redo(wp.getState());

						Step2HomeName.redo(wp.getState());

						wp.prev(true);
					}
					return false;				
				}
				LisaGuiPanel.errorMsg(this, title, 
						ModuleLegacy.resources.get("ejb.step4.badgetejbobjMsg") + " " + t.toString(), t);
				return false;


			}
			finally
			{
				System.setSecurityManager(sm);
			}
			return true;
		}
	}

	/**
	 * Setup editor
	 */
	private void setup()
	{
		removeAll();
		setLayout(new BorderLayout());

		Call call = (Call)wp.getState().get(Step3HomeCall.CALLOBJ_KEY);
		callEditor = new CallEditor(call, tni);

		add(callEditor, BorderLayout.CENTER);

		// Calls that take no parameters, and all homeless beans, need no input, so the wizard
		// finishes at once and save() runs the call.
		if(call.getNumParameters() == 0 || n.isHomelessSessionBean())
		{
			cat.info(ModuleLegacy.resources.get("ejb.step4.autoexec"));
			wp.finish(false);
		}
	}
}
