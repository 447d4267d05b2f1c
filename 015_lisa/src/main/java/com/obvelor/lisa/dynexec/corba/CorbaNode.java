package com.obvelor.lisa.dynexec.corba;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.InvocationEx;
import com.obvelor.lisa.ejb.ModuleJ2EE;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.CompilerFE;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.cpdlg.scan.ScanUtils;
import com.sun.tools.corba.ee.idl.InvalidArgument;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.omg.CORBA.UserException;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * The CORBA test step: invokes a method on a CORBA object located by its IOR,
 * using client stubs generated from IDL.
 */
@Step(nameKey            ="com.obvelor.lisa.dynexec.corba.CorbaNode.name",
  descriptionKey     ="com.obvelor.lisa.dynexec.corba.CorbaNode.name",
  moduleKey          ="com.obvelor.lisa.ejb.ModuleJ2EE",
  category           ="otherTransNodes",
  controller         ="com.obvelor.lisa.dynexec.corba.CorbaNodeController",
  editor             ="com.obvelor.lisa.dynexec.corba.CorbaNodeEditor",
  iconSmall           ="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.corbaNode",
  iconLarge          ="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.corbaNode.lg")
public class CorbaNode extends TestNode implements PropertyUser, StepWithErrorHandler{
  private static final Log log=LogFactory.getLog("com.obvelor.lisa.dynexec.corba.CorbaNode");

  @NonNls
  public static final String DEFAULT_STEP_NAME="CORBA";
  
  public static final String DEFAULT_PKG_PREFIX = "com.obvelor.lisa.corbagen.";
  
  public static final String TAG_TARGET_OBJSTREAM = "objStream";
  
  public static final String TAG_CORBA_CLASS_NAME="classname";
  
  public static final String TAG_CORBA_OBJECT_IOR="ior";
  
  public static final String TAG_KEEP_CORBA_OBJECT = "keep";
  
  public static final String TAG_IS_NS_LOOKUP = "isNSLookup";
  
  public static final String TAG_LOOKUP_NAME = "lookupName";
  
  @NonNls
  public static final String ONEXCEPTION_NODE="onExNode";
  
  ///////////////////////////////////////////////////////////////////////
  // Instance fields
  private IDLStubInfo idlStubInfo;

  private String className = null;

  private String objIOR = null;
  
  private String onError="abort";
  
  private boolean keepRef = true;

  private Element targetObjXML = null;

  private DynObject baseDynObject;
  
  private org.omg.CORBA.Object actualCorbaObject = null;

  
  /////////////////////////////////////////////////////////////
  //HERE BEGINS THE GLUE CODE FOR IDLSTUBINFO MANAGEMENT (ultra simple passthrough/override)
  public void fillAllPropertiesReferenced(Collection c) {
    if (idlStubInfo!=null) idlStubInfo.fillAllPropertiesReferenced(c);
    
    TestExec.getKeysFromString(c,className);
    TestExec.getKeysFromString(c,objIOR);
    TestExec.getKeysFromString(c,onError);
    
    if (this.baseDynObject!=null) this.baseDynObject.fillAllPropertiesReferenced(c);
  }
  
  public void fillAllPropertiesSet(Collection l) {
    if (idlStubInfo!=null) idlStubInfo.fillAllPropertiesSet(l);
    
    if (this.baseDynObject!=null) this.baseDynObject.fillAllPropertiesSet(l);
  }
  //END THE GLUE CODE FOR IDLSTUBINFO MANAGEMENT
  ////////////////////////////////////////////////////////////
  
  
  /** {@inheritDoc} */
  public void initialize(TestCase test, Element node) throws TestDefException {
    setIdlStubInfo(new IDLStubInfo(node));
    setClassName(XMLUtils.findChildGetItsText(node, TAG_CORBA_CLASS_NAME));
    setObjIOR(XMLUtils.findChildGetItsText(node, TAG_CORBA_OBJECT_IOR));
    setOnError(XMLUtils.findChildGetItsText(node,ONEXCEPTION_NODE));
    String s=XMLUtils.findChildGetItsText(node,TAG_KEEP_CORBA_OBJECT);
    // When the keep tag is absent, the step is treated as old-format: references are kept and the
    // argument repair below is run.
    if (s==null){
      // Old test cases always were keeping references
      // New test cases have a default value of true, so we
      // are consitent.
      setKeepRef(true);
    } else {
      setKeepRef(Boolean.valueOf(s).booleanValue());
    }
    
    Element e=XMLUtils.findChildElement(node, TAG_TARGET_OBJSTREAM);
    if (e != null) {
      targetObjXML = XMLUtils.findChildElement(e, DynObject.DYNOBJECT_TAG);
      // The following is added to fix old test cases that have
      // arguments attached to the wrong Call node
      if (s==null){
        
        Element firstCall,e1,e2,e3;
        // we start from our top dynobject (swapped above from objstream node already)
        //and walk, checking each expected hit and bailing on failure.
        //we go down into <result> to continue each time.
        firstCall=XMLUtils.findChildElement(targetObjXML,"Call");
        if (firstCall!=null){
          e1=XMLUtils.findChildElement(firstCall,"result");
          if (e1!=null){
            e2=XMLUtils.findChildElement(e1, DynObject.DYNOBJECT_TAG);
            if (e2!=null){
              e3=XMLUtils.findChildElement(e2,"Call");
              if (e3!=null){
                e=XMLUtils.findChildElement(e3,"result");
                if (e!=null){
                  e=XMLUtils.findChildElement(e, DynObject.DYNOBJECT_TAG);
                  Element e4 =XMLUtils.findChildElement(e, DynObject.CLASSNAME_TAG);
                  String currentClassName=getClassName();
                  // For a class name of "a.b.Foo", pkgprefix is "a.b." and intName is "Foo", so
                  // the stub class name written is "a.b._FooStub". If there is no dot, the prefix
                  // is empty.
                  String pkgprefix=currentClassName.substring(0,currentClassName.lastIndexOf(".")+1);
                  String intName=currentClassName.substring(currentClassName.lastIndexOf(".")+1);
                  XMLUtils.setChildText(e4,""+pkgprefix+"_"+intName+"Stub");
                  // The inner dynobject, the result of the second Call, becomes the stored target
                  // in place of the outer one.
                  targetObjXML=e;
                }
              }
            }
          }
        }
      }
    }
  }

  /** {@inheritDoc} */
  public void writeSubXML(PrintWriter pw) {
    if (idlStubInfo!=null) idlStubInfo.writeXML(pw);
    
    XMLUtils.streamTagAndChild(pw, TAG_CORBA_CLASS_NAME, getClassName());
    XMLUtils.streamTagAndChild(pw, TAG_CORBA_OBJECT_IOR, getObjIOR());
    XMLUtils.streamTagAndChild(pw, ONEXCEPTION_NODE, getOnError());
    XMLUtils.streamTagAndChild(pw, TAG_KEEP_CORBA_OBJECT, Boolean.toString(isKeepRef()));
    try {
        DynObject baseDynObject = getObjectStream();
        if (baseDynObject != null) {
            XMLUtils.streamOpenTag(pw, TAG_TARGET_OBJSTREAM);
            baseDynObject.writeXML(pw);
            XMLUtils.streamCloseTag(pw, TAG_TARGET_OBJSTREAM);
        }
    } catch (DynExecEx dynExecEx) {
        log.error("",dynExecEx);
    }
  }

  /** {@inheritDoc} */
  public Object clone() throws CloneNotSupportedException {
    CorbaNode n = (CorbaNode) super.clone();
    // idlStubInfo is cloned on its own so the copy does not share it; this line requires
    // idlStubInfo to be non-null.
    n.idlStubInfo = (IDLStubInfo) this.idlStubInfo.clone();
    return n;
  }
  
  public void prepare(TestCase test) throws LisaException {
	  super.prepare(test);
	  try {
		  makeSureJarIsAvailable();
	  } catch (Exception e) {
		  // A failure to build or find the client jar is fatal only when the step has a stored
		  // object stream. Otherwise the error is dropped and prepare still succeeds.
		  if (targetObjXML != null) {
			  throw new TestRunException(
					  getName(),
					  ModuleLegacy.resources.get("corba.node.badbuildjar") + " " + e.getMessage(),
					  e);
		  }
	  }
  }
  
  private void makeSureJarIsAvailable()
  throws TestDefException, IOException, IllegalAccessException,
  InvocationTargetException, InvalidArgument,
  CompilerFE.CompilerErrorException, ClassNotFoundException {
	  //check if jar has been generated
	  if (!CorbaUtils.isClassAvailable(className)) {
		  // If the jar is in hot deploy yet the class still cannot be loaded, generating it again
		  // is not tried; the step fails instead.
		  if (ScanUtils.isInHotDeploy(idlStubInfo.getClientJar())) {
			  throw new TestDefException(ModuleLegacy.resources.get("axis.wsnode.wspkgjarprob1") + " "
					  + idlStubInfo.getClientJar() + " "
					  + ModuleLegacy.resources.get("axis.wsnode.wspkgjarprob2"), null);
		  }
		  String workdir = Environment.getTempDir().getAbsolutePath();
		  //generate and compile all the classes
		  CorbaClientGenerator.generateCorbaClient(workdir,
				  getIdlStubInfo().getIdlfiles(), null, null,
				  getIdlStubInfo().getPrefixPkg(),
				  getIdlStubInfo().getClientJar(), true);
	  }
  }

  protected void execute(TestExec ts) throws TestRunException {
    try {
      // display that the node is about to execute
      ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, getClassName());
      ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, CorbaUtils.getNiceIORString(getObjIOR(),getClassName()));
      
      long exec;
      long s = System.currentTimeMillis();
      
      ComplexObj execThis=invokeCorba(ts);
      
      exec = System.currentTimeMillis() - s;
      // display performance stats even if quiet
      ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);
      // get the response and set it as the "lastResponse"
      DynObject call = CorbaUtils.getLastCall(execThis);
      if (call != null) {
        ts.setLastResponse(call);
        ts.setStateValue("lisa.lastDynObj",execThis, false);
      } else {
        ts.raiseEvent(TestEvent.EVENT_NODEMSG, name, ModuleLegacy.resources.get("corba.node.badreadxml"));
      }
      
      InvocationEx iex = execThis.findInvocationEx();
      if (iex != null) {
           raiseNodeFailedEvent(ts,getOnError(),
              iex.getMessage(), iex.toString(), null);
      }
      // When keepRef is false, the cached reference is removed after each run, so the next run
      // resolves the IOR again. The reference held in actualCorbaObject is cleared as well.
      if (!keepRef){
        // We will remove the object of the state
        ts.removeState(ts.parseInState(getCorbaKey()));
        actualCorbaObject = null;
      }
     
    } catch(DynExecEx dynExecEx){
      raiseNodeFailedEvent(ts,getOnError(),
        name,
        ModuleLegacy.resources.get("corba.node.exception") + " " + getClassName() + " " + ModuleLegacy.resources.get("corba.node.exof") + " " + dynExecEx.toString(), null);
      // add exception linked to Invocation Ex if UserException
      if ((Object) dynExecEx instanceof InvocationEx){
        StringBuffer msg = new StringBuffer();
        Throwable caught = dynExecEx.getCaught();
        if (caught instanceof UserException) {
          msg.append("\n").append(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNode.str.4")).append(
              caught.getClass().getName()).append("\n");

          // Public fields of the CORBA user exception are listed with their values; a field that
          // cannot be read is named with a message in place of its value.
          Field[] fields = caught.getClass().getFields();
          for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            try {
              Object o = field.get(caught);
              msg.append("  ").append(field.getName()).append(" = ").append(o)
                  .append("\n");

            } catch (IllegalAccessException e) {
              msg.append(ModuleJ2EE.resources.get("autogen.dynexec.corba.CorbaNode.str.5")).append(
                  field.getName());
            }
          }
          raiseNodeFailedEvent(ts,getOnError(), name, msg.toString(), null);
        }

      }
    } catch (Throwable ex){
      throw new TestRunException(ModuleLegacy.resources.get("axis.wsnode.badload"),ex);
    }
  }

  public ComplexObj invokeCorba(TestExec ts) 
    throws IOException,
              ClassNotFoundException,
              CloneNotSupportedException,
              DynExecEx,
              org.omg.CosNaming.NamingContextPackage.NotFound, 
              org.omg.CosNaming.NamingContextPackage.InvalidName,
              CorbaOrbWrapperException, CannotProceed {

      ComplexObj c=getUsableCorbaObj(ts);
    c.reconstitute(ts);
    return c;
  }
  /**
   * Based on the state of the CorbaNode object, generate a CORBA object.
   */
  public org.omg.CORBA.Object getCorbaObject(TestExec ts)
                                                         throws NotFound, org.omg.CosNaming.NamingContextPackage.InvalidName,
                                                         CorbaOrbWrapperException, org.omg.CosNaming.NamingContextPackage.CannotProceed, ClassNotFoundException {
    // Let's see if we have a corba object stored on our current state
    String key=ts.parseInState(getCorbaKey());
    // The test state is looked up under the IOR string after property substitution. It takes
    // precedence over the instance field, so a reference stored by another step with the same IOR
    // is reused.
    org.omg.CORBA.Object o = (org.omg.CORBA.Object) ts.getStateObject(key);
    if (o != null) {
      actualCorbaObject = o;
      return o;
    }else if (actualCorbaObject != null) {
      return actualCorbaObject;
    } else {
    	actualCorbaObject = CorbaUtils.generateCorbaObject2(ts, getObjIOR(), getClassName());
      if (keepRef) {
        // Let's store the reference on the current state
        ts.setStateValue(key,actualCorbaObject);
      }
      return actualCorbaObject;
    }
  }
  
/**
   * Get the last cached corba object
   */
  public org.omg.CORBA.Object getCachedCorbaObject(TestExec ts) {
    return (org.omg.CORBA.Object) ts.getStateObject(ts.parseInState(getCorbaKey())); 
  }

  /**
   * Get the Corba object also merging info present in the embeded dynObject stream.
   * This method is used for both invokation and for editor calls (read only).
   */
  public ComplexObj getUsableCorbaObj(TestExec ts) throws CloneNotSupportedException,
                                                  DynExecEx,
                                                  NotFound,
                                                  InvalidName,
                                                  CannotProceed,
                                                  CorbaOrbWrapperException, ClassNotFoundException {
    //get base dynobject, and check for null
    DynObject baseDynObject = getObjectStream();
    ComplexObj complexObj;
    
    // With no stored template, the structure is built from the live object, and that result
    // becomes the base for later calls.
    if (baseDynObject == null) {
      //generate from the object itself and set on the node
       complexObj=CorbaUtils.generateComplexObject(getCorbaObject(ts));
       setBaseDynObject(complexObj);
       return complexObj;
    } else{
      //clone the stored template so changes made while invoking are not persisted between runs
      complexObj=(ComplexObj)baseDynObject.clone();
      //this sets its actual value instance, which is used when the object is invoked
      complexObj.setValue(getCorbaObject(ts));
      return complexObj;
    }
  }
  
  /**
   * Get the key used to store the object we obtained from the Corba Server
   * 
   * @return String representing the corba object on the state object.
   */
  private String getCorbaKey() {
      // The key is the raw IOR text, possibly holding property references, and callers substitute
      // it with parseInState. A null IOR therefore gives a null key.
      return getObjIOR();
  }
  
  /**
   * {@inheritDoc}
   */
  public String getTypeName() throws Exception {
	  return ModuleLegacy.resources.get("corba.node.typeNameMsg");
  }

  /**
   * Return the target Dynamic Object. If the internal base dyn object is not
   * defined, it will deserialize the internal XML representation of it and
   * store it in an instance variable in the class so that if this method is
   * invoked again, a re-read from xml doesn't have to occur.
   */
  public DynObject getObjectStream() throws DynExecEx {
	if (baseDynObject != null) {
	  return baseDynObject;
    }
	if (targetObjXML != null) {
		// This is read from the XML only once. Setting targetObjXML later has no effect while
		// baseDynObject is non-null.
		baseDynObject = DynObject.readDynObject(targetObjXML);
	}
	return baseDynObject;
  }

  
  /**
   * Added to aid editors
   * not intended for invokation!
   */
  public IDLStubInfo getIdlStubInfo() {
    return idlStubInfo;
  }

  public void setIdlStubInfo(IDLStubInfo idlStubInfo) {
    this.idlStubInfo = idlStubInfo;
  }

  
  public String getClassName() {
    return className;
  }

  
  public void setClassName(String className) {
    this.className = className;
  }

  
  public String getObjIOR() {
    return objIOR;
  }

  
  public void setObjIOR(String objIOR) {
    this.objIOR = objIOR;
  }

  /** not intended for invokation only for read only write only for editing */
  public DynObject getBaseDynObject() {
    return baseDynObject;
  }

  /** not intended for invokation only for read only write only for editing */
  public void setBaseDynObject(DynObject baseDynObject) {
    this.baseDynObject = baseDynObject;
  }

    
  /** not intended for invokation only for read only write only for editing */
  public Element getTargetObjXML() {
    return targetObjXML;
  }

  /** not intended for invokation only for read only write only for editing */
  public void setTargetObjXML(Element targetObjXML) {
    this.targetObjXML = targetObjXML;
  }
  
  public String getOnError() {
    return onError;
  }

  public void setOnError(String onError) {
    this.onError = onError;
  }

  /**
   * @return Returns the keepRef.
   */
  public boolean isKeepRef() {
    return keepRef;
  }
  /**
   * @param keepRef The keepRef to set.
   */
  public void setKeepRef(boolean keepRef) {
    this.keepRef = keepRef;
  }
  
  /*
   * Allows for changing the corba IOR on the node
   * simply generates a new instance. If the string has not changed, this is a no-op
   * (returns false).
   */
  public boolean regenCorbaObject(TestExec testExec,String newIOR) throws NotFound, InvalidName, CannotProceed, CorbaOrbWrapperException, ClassNotFoundException {
   // With a null current IOR the object is always regenerated. Otherwise both IORs are compared
   // after substitution, and equal values return false without changing the node.
   if (objIOR == null || (!(testExec.parseInState(objIOR)).equals(testExec.parseInState(newIOR)))) { 
    // the IORs are compared after property substitution
    setObjIOR(newIOR);
    // The field is cleared so getCorbaObject does not return the old instance. A reference stored
    // in the state under the new key still takes precedence over it.
    this.actualCorbaObject=null;
    actualCorbaObject = getCorbaObject(testExec);
    return true;
   } else {
	   return false;
   }
  }

	@NonNls
	public String generateName() {
		StringBuilder buf = new StringBuilder(DEFAULT_STEP_NAME);
		if (! StringUtils.isEmpty(className)) {
			// The split is on '.', '\' or '/'. For example "a.b.Foo" gives the name "CORBA Foo". A
			// name that ends in a separator gives an empty last part after the trailing empties
			// are dropped, or throws if every part is empty.
			String[] parsed = className.split("[\\.\\\\\\/]");
			final String leaf = parsed[parsed.length - 1];
			buf.append(" ").append(leaf);
		}
		return buf.toString();
	}
 
}
