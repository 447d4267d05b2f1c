/*
 * Holds the settings of an archived web service simulator step: WSDL and client jar names, a test
 * case file name, a service name, three boolean flags, three namespace parameter lists and a table
 * of binding operation entries. initialize reads these from the step's XML element, using private
 * helpers for the lists and the table. writeSubXML writes them back through the matching write
 * helpers under the same tag names. clone gives the copy its own lists and table. execute does no
 * simulation; it logs a deprecation message, raises an abort event and moves to the abort node.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.simulator.webservice.helper.BindingOperationEntry;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import com.obvelor.lisa.test.TestEvent;

@Step(nameKey = "com.obvelor.lisa.ws.WebServiceSimulatorNode.name",
      descriptionKey = "com.obvelor.lisa.ws.WebServiceSimulatorNode.description",
      moduleKey = "com.obvelor.lisa.ws.ModuleWS",
      category = "virtServEnvNodes",
      controller = "com.obvelor.lisa.ws.WebServiceSimulatorController",
      editor = "com.obvelor.lisa.ws.WebServiceSimulatorEditor",
      iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.wssimulator",
      iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.wssimulator.lg",
      status = TestObjectStatus.ARCHIVED)
public class WebServiceSimulatorNode extends TestNode implements CloneImplemented
{

  private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.WebServiceSimulatorNode");
  /**
   * This is read once at class load, so later changes to the log level do not turn the debug
   * messages in setTestCaseFileName and writeSubXML on or off.
   */
  private static boolean debug = log.isDebugEnabled();

  public static final String WSDL_FILE_KEY = "WSDL_FILE_NAME";
  public static final String WEBSERVICE_JAR_KEY = "WEBSERVICE_JAR_NAME";
  // XML tags
  private static final String WSDL_TAG = "wsdl";
  private static final String NSMAPPING_TAG = "namespace-mapping";
  private static final String EXCLUDED_NS_TAG = "excluded-namepaces";
  private static final String INCLUDED_NS_TAG = "included-namespaces";
  private static final String BINDING_OPERATION_INFO_TAG = "bindingOperationEntry";
  private static final String BINDING_OPERATION_MAP_TAG = "bindingOperationMapping";
  private static final String TESTCASE_FILENAME_TAG = "testcase-filename";
  private static final String FORCE_NOWRAP_TAG = "force-nowrap";
  private static final String USE_DEFAULT_PACKAGE_TAG = "use-default-package";
  private static final String USE_SINGLE_PACKAGE_TAG = "use-single-package";
  private static final String CLIENT_JAR_TAG = "client-jar";
  private static final String WEB_SERVICE_NAME_TAG = "web-service-name";

  @NonNls
  public static final String JAR_SUFFIX = "_wssim";

  // instance variables
  private String wsdlFileName = "";
  private String clientJarName = "";
  /**
   * The three lists start empty. The setters ignore null, and initialize assigns newly built
   * lists.
   */
  private ParameterList nsmapping = new ParameterList();
  private ParameterList excludedNS = new ParameterList();
  private ParameterList includedNS = new ParameterList();
  /**
   * A raw Hashtable that maps each BindingOperationEntry to itself, so it works as a set. Putting
   * an entry equal to an existing key replaces the stored value, and a null entry throws
   * NullPointerException.
   */
  private Hashtable bindingOperationMap = new Hashtable();
  private String testCaseFileName = "";
  /**
   * The field initializers are true, true, false, while initialize passes true, false, true to
   * safeBooleanValue for the same three flags; check both places when changing a default.
   */
  private boolean forceNoWrap = true;
  private boolean useDefaultPackage = true;
  private boolean useSinglePackage = false;
  private String webServiceName = "";

  public WebServiceSimulatorNode()
  {

  }

  /*
   * begin getters/setters for class variables
   */

  /**
   * @return Returns the wsdlFileName.
   */
  public String getWSDLFileName()
  {
    return this.wsdlFileName;
  }

  /**
   * @param fileName The wsdlFileName to set.
   */
  public void setWSDLFileName(String fileName)
  {
    wsdlFileName = fileName;
  }

  /**
   * @return Returns the clientJarName.
   */
  public String getClientJarName()
  {
    return this.clientJarName;
  }

  /**
   * @param jarName The clientJarName to set.
   */
  public void setClientJarName(String jarName)
  {
    clientJarName = jarName;
  }

  /**
   * @return Returns the nsmapping.
   */
  public ParameterList getNamespaceMapping()
  {
    // Returns the live list, not a copy, so edits made through it change this node and what
    // writeSubXML writes.
    return nsmapping;
  }

  /**
   * @param mapping mapping of from namepaces to web service namespaces.
   */
  public void setNamespaceMapping(ParameterList mapping)
  {
    // A null argument is ignored and the current list is kept.
    if (mapping != null)
    {
      nsmapping = mapping;
    }
  }

  /**
   * @return Returns the excludedNamespaces.
   */
  public ParameterList getExcludedNamespaces()
  {
    return excludedNS;
  }

  /**
   * @param pl The excludedNamespaces to set.
   */
  public void setExcludedNamespaces(ParameterList pl)
  {
    if (pl != null)
    {
      excludedNS = pl;
    }
  }

  /**
   * @return Returns the includedNamespaces.
   */
  public ParameterList getIncludedNamespaces()
  {
    return includedNS;
  }

  /**
   * @param pl The includedNamespaces to set.
   */
  public void setIncludedNamespaces(ParameterList pl)
  {
    if (pl != null)
    {
      includedNS = pl;
    }
  }

  /**
   * @return Returns the bindingOperationMap.
   */
  public Hashtable getBindingOperationMap()
  {
    // Returns the live table, so callers can add or remove entries directly without going through
    // putBindingOperationEntry.
    return bindingOperationMap;
  }

  public String getTestCaseFileName()
  {
    return testCaseFileName;
  }

  public void setTestCaseFileName(String path)
  {
    if (debug)
    {
      log.debug("setTestCaseFileName:" + path);
    }
    testCaseFileName = path;
  }

  public void setForceNoWrap(boolean flag)
  {
    forceNoWrap = flag;
  }

  public boolean getForceNoWrap()
  {
    return forceNoWrap;
  }

  public void setUseDefaultPackage(boolean flag)
  {
    useDefaultPackage = flag;
  }

  public boolean getUseDefaultPckage()
  {
    return useDefaultPackage;
  }

  public boolean isUseSinglePackage()
  {
    return useSinglePackage;
  }

  public void setUseSinglePackage(boolean flag)
  {
    useSinglePackage = flag;
  }

  public String getWebServiceName()
  {
    return webServiceName;
  }

  public void setWebServiceName(String wsName)
  {
    webServiceName = wsName;
  }

  @Override
  public void initialize(TestCase parent, Element element) throws TestDefException
  {
    // Scalar values are looked up by child tag name, and the string fields pass through
    // StrUtil.safeString.
    this.wsdlFileName = StrUtil.safeString(XMLUtils.findChildGetItsText(element, WSDL_TAG));
    this.clientJarName = StrUtil.safeString(XMLUtils.findChildGetItsText(element, CLIENT_JAR_TAG));
    this.testCaseFileName = StrUtil.safeString(XMLUtils.findChildGetItsText(element, TESTCASE_FILENAME_TAG));
    this.webServiceName = StrUtil.safeString(XMLUtils.findChildGetItsText(element, WEB_SERVICE_NAME_TAG));
    this.forceNoWrap = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element, FORCE_NOWRAP_TAG), true);
    this.useDefaultPackage = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element, USE_DEFAULT_PACKAGE_TAG), false);
    this.useSinglePackage = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element, USE_SINGLE_PACKAGE_TAG), true);

    // Each list is replaced by a newly built one, so lists held before this call are dropped.
    this.nsmapping = readParameterList(element, NSMAPPING_TAG);
    this.excludedNS = readParameterList(element, EXCLUDED_NS_TAG);
    this.includedNS = readParameterList(element, INCLUDED_NS_TAG);

    // The binding table is not cleared first, unlike the lists. Entries read here are added to
    // those the node already holds, so calling initialize twice merges both sets.
    readBindingOperationMap(element);
  }

  @Override
  public void writeSubXML(PrintWriter writer)
  {
    XMLUtils.streamTagAndChild(writer, WSDL_TAG, this.wsdlFileName);
    if (debug)
    {
      log.debug("writing client-jar entry: " + this.clientJarName);
    }
    XMLUtils.streamTagAndChild(writer, CLIENT_JAR_TAG, this.clientJarName);
    XMLUtils.streamTagAndChild(writer, TESTCASE_FILENAME_TAG, this.testCaseFileName);
    // The flags are written as "true" or "false" through Boolean.toString.
    XMLUtils.streamTagAndChild(writer, FORCE_NOWRAP_TAG, Boolean.toString(forceNoWrap));
    XMLUtils.streamTagAndChild(writer, USE_DEFAULT_PACKAGE_TAG, Boolean.toString(useDefaultPackage));
    XMLUtils.streamTagAndChild(writer, USE_SINGLE_PACKAGE_TAG, Boolean.toString(useSinglePackage));
    XMLUtils.streamTagAndChild(writer, WEB_SERVICE_NAME_TAG, webServiceName);
    writeParameterList(writer, this.nsmapping, NSMAPPING_TAG);
    writeParameterList(writer, this.excludedNS, EXCLUDED_NS_TAG);
    writeParameterList(writer, this.includedNS, INCLUDED_NS_TAG);
    writeBindingOperationMap(writer);
  }

  @Override
  public String getTypeName() throws Exception
  {
    return ModuleLegacy.resources.get("ws.simulator.node.typeNameMsg");
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {

    WebServiceSimulatorNode node = (WebServiceSimulatorNode) super.clone();

    // The lists are replaced by their own clone() results so the copy gets separate containers.
    // Hashtable.clone is shallow, so the BindingOperationEntry objects stay shared between the two
    // nodes.
    node.excludedNS = (ParameterList) excludedNS.clone();
    node.includedNS = (ParameterList) includedNS.clone();

    node.bindingOperationMap = (Hashtable) bindingOperationMap.clone();
    node.nsmapping = (ParameterList) nsmapping.clone();

    return node;
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    String nl = System.getProperty("line.separator");
    // The lists are appended through their own toString, and the three flags and the binding table
    // are left out of this text.
    sb.append(ModuleWS.resources.get("autogen.ws.WebServiceSimulatorNode.str.1")).append(nl);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServiceSimulatorNode.str.2")).append(this.wsdlFileName).append(nl);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServiceSimulatorNode.str.3")).append(this.clientJarName).append(nl);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServiceSimulatorNode.str.4")).append(this.nsmapping).append(nl);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServiceSimulatorNode.str.5")).append(this.excludedNS).append(nl);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServiceSimulatorNode.str.6")).append(this.includedNS).append(nl);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServiceSimulatorNode.str.7")).append(this.testCaseFileName).append(nl);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServiceSimulatorNode.str.8")).append(this.webServiceName).append(nl);
    return sb.toString();
  }

  public void putBindingOperationEntry(BindingOperationEntry bopEntry)
  {
    // The entry itself is the key, so an equal entry replaces the earlier value and a null
    // argument throws NullPointerException from Hashtable.
    bindingOperationMap.put(bopEntry, bopEntry);
  }

  @Override
  protected void execute(TestExec exec) throws TestRunException
  {
    // Every run aborts: the deprecation text is logged, an abort event is raised with it, and
    // control moves to the node named "abort".
    log.error(ModuleLegacy.resources.get("ws.simulator.message.deprecation"));
    exec.raiseEvent(TestEvent.EVENT_ABORT, ModuleWS.resources.get("autogen.ws.WebServiceSimulatorNode.str.9"), ModuleLegacy.resources.get("ws.simulator.message.deprecation"));
    exec.setNextNode("abort");
  }

  // Private Methods:

  /** Reads the list of namespaces from the input  */
  private ParameterList readParameterList(Element element, String tagName)
  {

    // Collects the parameters of every child element named tagName into one new list; if no such
    // child is returned, the result is an empty list.
    ParameterList plist = new ParameterList();

    List<?> nslist = XMLUtils.getChildNodeList(element, tagName);
    for (Iterator iter = nslist.iterator(); iter.hasNext();)
    {
      org.w3c.dom.Element mapping = (org.w3c.dom.Element) iter.next();
      // Each matching element is turned into its own ParameterList and appended with addAll, so
      // several elements with the same tag are merged into one list.
      ParameterList params = new ParameterList(mapping);
      plist.addAll(params);
    }

    return plist;
  }

  /** writes parameter list to stream */
  private void writeParameterList(PrintWriter writer, ParameterList plist, String tagName)
  {
    // Only a null list is skipped, and an empty list still writes an open and a close tag with
    // nothing between them.
    if (plist != null)
    {
      XMLUtils.streamOpenTag(writer, tagName);
      plist.writeXML(writer, 4);
      XMLUtils.streamCloseTag(writer, tagName);
    }
  }

  /** Reads the bindingOperationEntry elements under each bindingOperationMapping element */
  private void readBindingOperationMap(Element element)
  {

    // Any number of bindingOperationMapping wrappers is read, though writeBindingOperationMap
    // writes exactly one.
    List<?> nlist = XMLUtils.getChildNodeList(element, BINDING_OPERATION_MAP_TAG);
    for (Iterator iter = nlist.iterator(); iter.hasNext();)
    {
      org.w3c.dom.Element bindingOperationEntryList = (org.w3c.dom.Element) iter.next();
      // get the bindingOperationEntry entries
      NodeList boNodeList = bindingOperationEntryList.getElementsByTagName(BINDING_OPERATION_INFO_TAG);
      int numChildren = boNodeList.getLength();
      for (int i = 0; i < numChildren; ++i)
      {
        Element bindingOpElement = (Element) boNodeList.item(i);
        // If createInstance returns null, the put below throws NullPointerException.
        BindingOperationEntry bop = BindingOperationEntry.createInstance(bindingOpElement);
        bindingOperationMap.put(bop, bop);
      }
    }
  }

  private void writeBindingOperationMap(PrintWriter writer)
  {
    // The wrapper is written even when the table is empty. Entries come out in Hashtable iteration
    // order, which need not match the order they were read.
    XMLUtils.streamOpenTag(writer, BINDING_OPERATION_MAP_TAG);
    Iterator bopIter = bindingOperationMap.values().iterator();
    while (bopIter.hasNext())
    {
      BindingOperationEntry bop = (BindingOperationEntry) bopIter.next();
      // Each entry writes its own XML, and for the node to reload, that output must be readable by
      // BindingOperationEntry.createInstance.
      bop.write(writer);
    }
    XMLUtils.streamCloseTag(writer, BINDING_OPERATION_MAP_TAG);
  }

}
