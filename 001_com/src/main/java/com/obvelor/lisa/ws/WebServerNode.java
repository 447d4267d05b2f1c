/*
 * Holds the settings of an archived test step that describes a web server: a vendor string, a
 * start flag and five port values kept as strings. initialize fills the fields from the step's XML
 * element, and writeSubXML writes them back under the same tag names. clone and toString copy or
 * describe these fields. Running the step does none of this work: execute logs a deprecation
 * message, raises an abort event and sends the test to the abort node.
 */
package com.obvelor.lisa.ws;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

@Step(nameKey = "com.obvelor.lisa.ws.WebServerNode.name",
      descriptionKey = "com.obvelor.lisa.ws.WebServerNode.description",
      moduleKey = "com.obvelor.lisa.ws.ModuleWS",
      category = "virtServEnvNodes",
      controller = "com.obvelor.lisa.ws.WebServerController",
      editor = "com.obvelor.lisa.ws.WebServerEditor",
      iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.sswebserver",
      iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.sswebserver.lg",
      status = TestObjectStatus.ARCHIVED)
public class WebServerNode extends TestNode implements Serializable, CloneImplemented
{

  /**
   * One logger is shared by every instance; execute reports the deprecation message through it at
   * error level.
   */
  private static Log log = LogFactory.getLog("com.obvelor.lisa.ws.WebServerNode");

  // XML tags
  private static final String VENDOR_TAG = "vendor";
  /**
   * initialize treats this tag's text as true only when it equals "true" ignoring case, and
   * writeSubXML always writes either "true" or "false".
   */
  private static final String WS_STATE_TAG = "start-web-server";
  private static final String HTTP_PORT_TAG = "http-port";
  private static final String SSL_PORT_TAG = "htts-port";
  private static final String JMX_PORT_TAG = "jmx-port";
  private static final String AJP_PORT_TAG = "ajp-port";
  private static final String PROXY_PORT_TAG = "proxy-port";

  // instance variables
  private String vendor = "";
  /**
   * A node made by the constructor starts with true, but initialize overwrites the flag, so a
   * loaded node gets false whenever its tag holds anything other than "true".
   */
  private boolean startWebServer = true;
  /**
   * Ports are stored as plain text with no check that they are numeric or in range, and they stay
   * null until set or loaded.
   */
  private String httpPort;
  private String sslPort;
  private String ajpPort;
  private String proxyPort;
  private String jmxPort;

  public WebServerNode()
  {

  }

  /*
   * begin getters/setters for class variables
   */

  /**
   * @return Returns the vendor.
   */
  public String getVendor()
  {
    return StrUtil.safeString(vendor);
  }

  /**
   * @param vendor The vendor to set.
   */
  public void setVendor(String vendor)
  {
    this.vendor = vendor;
  }

  /**
   * @param state The state of the WebServer to set.
   */
  public void setStartWebServer(boolean state)
  {
    this.startWebServer = state;
  }

  /**
   * @return Returns boolean to indict if the webserver is to be started.
   */
  public boolean getStartWebServer()
  {
    return this.startWebServer;
  }

  /**
   * @return Returns the port.
   */
  public String getHttpPort()
  {
    return this.httpPort;
  }

  /**
   * @param webport The webport to set.
   */
  public void setHttpPort(String webport)
  {
    this.httpPort = webport;
  }

  public String getSSLPort()
  {
    return this.sslPort;
  }

  public void setSSLPort(String sslport)
  {
    this.sslPort = sslport;
  }

  public String getAJPPort()
  {
    return this.ajpPort;
  }

  public void setAJPPort(String ajpport)
  {
    this.ajpPort = ajpport;
  }

  public String getProxyPort()
  {
    return this.proxyPort;
  }

  public void setProxyPort(String pport)
  {
    this.proxyPort = pport;
  }

  public String getJMXPort()
  {
    return this.jmxPort;
  }

  public void setJMXPort(String jport)
  {
    this.jmxPort = jport;
  }

  /*
   * end getters/setters for class variables
   */

  // methods

  @Override
  public void initialize(TestCase parent, org.w3c.dom.Element e) throws TestDefException
  {
    this.vendor = StrUtil.safeString(XMLUtils.findChildGetItsText(e, VENDOR_TAG));

    String ss = StrUtil.safeString(XMLUtils.findChildGetItsText(e, WS_STATE_TAG));

    // The match ignores case, so "TRUE" also starts the server, while text such as "yes" or "1"
    // yields false.
    if (ss.equalsIgnoreCase("true"))
    {
      this.startWebServer = true;
    }
    else
    {
      this.startWebServer = false;
    }

    setHttpPort(StrUtil.safeString(XMLUtils.findChildGetItsText(e, HTTP_PORT_TAG)));
    setSSLPort(StrUtil.safeString(XMLUtils.findChildGetItsText(e, SSL_PORT_TAG)));
    setJMXPort(StrUtil.safeString(XMLUtils.findChildGetItsText(e, JMX_PORT_TAG)));
    setAJPPort(StrUtil.safeString(XMLUtils.findChildGetItsText(e, AJP_PORT_TAG)));
    setProxyPort(StrUtil.safeString(XMLUtils.findChildGetItsText(e, PROXY_PORT_TAG)));
  }

  @Override
  public void writeSubXML(PrintWriter writer)
  {
    // Tags are written in a different order from the one initialize reads them in; initialize
    // looks each tag up by name, so reloading does not depend on this order.
    XMLUtils.streamTagAndChild(writer, VENDOR_TAG, this.vendor);
    XMLUtils.streamTagAndChild(writer, HTTP_PORT_TAG, this.httpPort);
    XMLUtils.streamTagAndChild(writer, SSL_PORT_TAG, this.sslPort);
    XMLUtils.streamTagAndChild(writer, AJP_PORT_TAG, this.ajpPort);
    XMLUtils.streamTagAndChild(writer, JMX_PORT_TAG, this.jmxPort);
    XMLUtils.streamTagAndChild(writer, PROXY_PORT_TAG, this.proxyPort);

    if (this.startWebServer)
    {
      XMLUtils.streamTagAndChild(writer, WS_STATE_TAG, "true");
    }
    else
    {
      XMLUtils.streamTagAndChild(writer, WS_STATE_TAG, "false");
    }

  }

  @Override
  public String getTypeName() throws Exception
  {
    return ModuleLegacy.resources.get("ws.webserver.node.typeNameMsg");
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // super.clone supplies the copy, and the fields are then assigned from this node; Strings are
    // immutable, so the two nodes sharing them cannot affect each other.
    WebServerNode node = (WebServerNode) super.clone();

    node.startWebServer = this.startWebServer;
    node.ajpPort = this.ajpPort;
    node.httpPort = this.httpPort;
    node.sslPort = this.sslPort;
    node.jmxPort = this.jmxPort;
    node.proxyPort = this.proxyPort;
    return node;
  }

  @Override
  public String toString()
  {
    // Pairs each localized label, str.0 to str.7, with a field value; a null port is appended as
    // the text "null".
    StringBuffer sb = new StringBuffer();
    sb.append(ModuleWS.resources.get("autogen.ws.WebServerNode.str.0"));
    sb.append(ModuleWS.resources.get("autogen.ws.WebServerNode.str.1")).append(this.vendor);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServerNode.str.2")).append(this.httpPort);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServerNode.str.3")).append(this.sslPort);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServerNode.str.4")).append(this.ajpPort);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServerNode.str.5")).append(this.jmxPort);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServerNode.str.6")).append(this.proxyPort);
    sb.append(ModuleWS.resources.get("autogen.ws.WebServerNode.str.7")).append(this.startWebServer);

    return sb.toString();
  }

  @Override
  protected void execute(TestExec exec) throws TestRunException
  {
    // Every run aborts: the deprecation text is logged, an abort event is raised with it, and
    // control moves to the node named "abort", so vendor and ports are never used at run time.
    log.error(ModuleLegacy.resources.get("ws.simulator.message.deprecation"));
    exec.raiseEvent(TestEvent.EVENT_ABORT, ModuleWS.resources.get("autogen.ws.WebServerNode.str.8"), ModuleLegacy.resources.get("ws.simulator.message.deprecation"));
    exec.setNextNode("abort");
  }

  /**
   * Default serialization restores all non-transient instance fields; the static logger is not
   * part of the stream.
   */
  private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException
  {
    // default deserialization
    s.defaultReadObject();
  }

  private void writeObject(ObjectOutputStream s) throws IOException
  {
    // default serialization
    s.defaultWriteObject();
  }

}
