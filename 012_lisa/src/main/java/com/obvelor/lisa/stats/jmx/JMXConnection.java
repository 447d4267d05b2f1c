package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.NamedType;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.util.List;

import javax.swing.tree.TreeModel;

/**
 * The base interface you MUST implement!
 * 
 */
public interface JMXConnection extends NamedType {

   /**
    * If external jars are loaded, we need to talk to a different loader to talk to them.
    * @param loader
    */
   public void setClassLoader(ClassLoader loader);

   /** Try to connect. */
   public void testConnect() throws LisaException;

   /** Set all up. */
   public void setProps(ParameterList props);

   /**
    * The returned list is edited in place by the connect panel.
    */
   public ParameterList getProps();

   /**
    * return a treemodel where the names are tree elements and at the root the
    * domain example structure: rootNode<br>
    *        -->"catalina.localhost"<br>
    *            -->"Asset=/localHost/axis2,module=default,shape=simple"<br>
    *                -->presistentSession<br>
    *                -->frobbed<br>
    *                -->garbed<br>
    *                -->.<br>
    *                -->.<br>
    *            -->"Asset=/localHost/manager,module=default,shape=simple"<br>
    * example usage <br>
    *    JMXInfo jmxInfo = ...<br>
    *    TreeModel tm = jmxInfo.hashTreeOfDomainsAndObjects("Catalina");<br>
    *    JTree jTree = new JTree(tm);<br>
    * @param meterType to filter on, null is for everything
    * @return TreeModel - forgive me for jtree compatibility
    */
   public TreeModel hashTreeOfDomainsAndObjects(String meterType) throws LisaException;

   /** Get all attribs. */
   public List getObjectAttributeInfoList(String attribute) throws LisaException;

   /** Get current value. */
   public Object getAttribValue(String objectName, String attribute) throws LisaException;

   /** For UI. */
   public String getTypeName();

   /** For config files. */
   public String getClassName();

   /** Cleanup. */
   public void delegatedDisconnect();

   /** Save myself. */
   public void writeXML(PrintWriter pout);

}
