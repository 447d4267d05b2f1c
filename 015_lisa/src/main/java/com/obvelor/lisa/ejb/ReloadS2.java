/*
 * A wizard step that shows the call stored under "call.obj" in the wizard state in a CallEditor,
 * and on save runs it to get a fresh bean reference. It then stores a ComplexObj wrapping that
 * reference under "ejb.obj". Save takes one of three paths by node kind: homeless session bean,
 * remote home, or local interface. Each path records what it needs on the EJBNode for the current
 * TestExec and reuses an existing base object when there is one. activate must run before save,
 * because only setup creates the callEditor that save invokes.
 */
package com.obvelor.lisa.ejb;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.CallEditor;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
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
* Step 2 - used when reloading an EJB.
*/
public class ReloadS2 extends WizardStep {
	
    protected static Log   cat   = LogFactory.getLog("com.obvelor.lisa.ejb.Step2HomeName");
    private static final String title = ModuleLegacy.resources.get("ejb.reload2.title");

    private WizardPanel    wp    = null;
    private CallEditor     callEditor = null;
    private TestNodeInfo   tni = null;
    private EJBNode        n;
    
    /**
     * State key for the reloaded bean object; save writes the same string as a literal.
     */
    public static final String EJBOBJ_KEY = "ejb.obj";


    public ReloadS2(WizardPanel wp, TestNodeInfo tni, EJBNode n) {
        this.wp = wp;
        this.tni = tni;
        this.n = n;
    }
    
    
    private TextMessage hdr = new TextMessage(ModuleLegacy.resources.get("ejb.reload2.confirm"), -1, -1, true);


    public Component getHeaderComponent(){
    	return hdr.getComponent();
    }

    public Component getTitleComponent(){
    	return ClientUtils.getTitlePanel(ModuleLegacy.resources.get("ejb.editor.regetejbsetupT"));
    }

    public void activate(){
        setup();
    }

    /**
     * Returns false after showing an error when the invocation throws or yields no result value;
     * otherwise returns true once "ejb.obj" in the wizard state is replaced.
     */
    public boolean save(){
    	// Captured first so both finally blocks can restore it, even after an early return.
    	SecurityManager sm = System.getSecurityManager();
        Map map = wp.getState();
        if (!n.isEJBLocalInterface()) {
	        try{
	            // reset the thread's context classloader
	            Environment.setCurrentThreadContextClassLoader();
	            
	            // The RMI security manager is in force only while the call runs; finally puts the
	            // captured one back.
	            System.setSecurityManager(new RMISecurityManager());
	            Call call = (Call)wp.getState().get("call.obj");
	            callEditor.invokeRaw();
	    
	            // With a null result or value, the state map is left untouched and the wizard step
	            // reports failure.
	            if (call.getResult() == null || call.getResult().getValue() == null){
	                LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.reload2.badejbobjMsg"));
	                return false;
	            }
		    
	            // For a homeless bean the call returns the bean itself, and a non-null first
	            // parameter becomes the node's JNDI name.
	            if (n.isHomelessSessionBean()){
                    Object remoteBeanRef = call.getResult().getValue();
                    if (call.getParameter(0) != null &&
                        call.getParameter(0).getValue() != null) {
                        n.setJndiName(call.getParameter(0).getValue().toString());
                    }
                    call.clearResult();
                    
                    // An existing base object for this TestExec is kept; only when none exists is
                    // one built from the bean's runtime class.
                    boolean keepOld = n.getBaseHomelessEJBObj(tni.getTestCaseInfo().getTestExec()) != null;

                    if (!keepOld) {
                    	ComplexObj newBaseEjb = (ComplexObj)DynObject.makeDynObjectOf(remoteBeanRef.getClass());        
                        n.setBaseEJBObj(tni.getTestCaseInfo().getTestExec(), newBaseEjb);        
                    }
	            
                    // The node combines its base object with the live reference to produce the
                    // object placed in the state.
                    ComplexObj newActual = n.getUsableHomelessEJBObj(tni.getTestCaseInfo().getTestExec(), remoteBeanRef);
	                map.put("ejb.obj", newActual);
	            } else {
	                Object ejbObj = call.getResult().getValue();
	                // The result is cleared before the call is stored on the node as its home
	                // call, so the stored call holds no result.
	                call.clearResult();                    
                    n.setHomeCall(tni.getTestCaseInfo().getTestExec(), call);
	            
                    boolean keepOld = n.getBaseEJBObj(tni.getTestCaseInfo().getTestExec()) != null;

                    if (!keepOld) {
                    	ComplexObj newBaseEjb = (ComplexObj)DynObject.makeDynObjectOf(ejbObj.getClass());        
                        n.setBaseEJBObj(tni.getTestCaseInfo().getTestExec(), newBaseEjb);        
                    }

                    ComplexObj newActual = n.getUsableEJBObj(tni.getTestCaseInfo().getTestExec(), ejbObj);
                    map.put("ejb.obj", newActual);
		            
	            }
	        } catch (Exception ex){
	            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.reload2.badgetejbobjectMsg") +
			  " "  + ex.toString(), ex);
	            return false;
	        } finally{
	            System.setSecurityManager(sm);
	        }
	        return true;
        } else {
            try{
                // reset the thread's context classloader
                Environment.setCurrentThreadContextClassLoader();
                
                System.setSecurityManager(new RMISecurityManager());
                Call call = (Call)wp.getState().get("call.obj");
                callEditor.invokeRaw();
        
                if (call.getResult() == null || call.getResult().getValue() == null){
                    LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.reload2.badejbobjMsg"));
                    return false;
                }
        
                Object localEJBObjectProxy = call.getResult().getValue();
                call.clearResult();
                TestExec testExec = tni.getTestCaseInfo().getTestExec();
                n.setEJBLocalHomeProxyCall(testExec, call);
                
                boolean keepOld = n.getEJBLocalObjectProxyComplexObj(testExec) != null;

                if (!keepOld) {
                	ComplexObj newBaseEjb = (ComplexObj)DynObject.makeDynObjectFrom(localEJBObjectProxy.getClass(), localEJBObjectProxy);
                    n.setEJBLocalObjectProxyComplexObj(testExec, newBaseEjb);        
                }

                // The state receives a clone of the cached object with the new proxy as its value,
                // not the cached object itself.
                ComplexObj newActual = (ComplexObj)n.getEJBLocalObjectProxyComplexObj(testExec).clone();
                newActual.setValue(localEJBObjectProxy);
                map.put("ejb.obj", newActual);
            } catch (Exception ex){
                LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("ejb.reload2.badgetejbobjectMsg") +
  " "  + ex.toString(), ex);
                return false;
            } finally{
                System.setSecurityManager(sm);
            }
            return true;            
        }
    }

    /**
     * Rebuilds the panel on each activation. When the call takes zero parameters there is nothing
     * to edit, so the wizard finishes at once.
     */
    private void setup(){
        removeAll();
        setLayout(new BorderLayout());
        Call call = (Call)wp.getState().get("call.obj");
        callEditor = new CallEditor(call, tni);
        add(callEditor, BorderLayout.CENTER);
        if (call.getNumParameters() == 0){
            cat.info(ModuleLegacy.resources.get("ejb.reload2.autoexec"));
            wp.finish(false);
        }
    }
    

}
