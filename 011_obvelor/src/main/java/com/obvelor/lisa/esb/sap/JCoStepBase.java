/*
 * Turns stored SAP step definitions into JCo connection settings, in the form of a reference to a
 * destination asset, for concrete SAP steps that extend this base. The step is rebuilt from XML in
 * one of two ways. Version "1" steps held the host, user and other settings inline, so initialize
 * builds a new asset from them and saves it. Later steps hold a reference that is resolved against
 * the test's config context. writeSubXML always writes the reference form, so a re-saved step is
 * read back by the reference branch, and the two asset fields are meant to stay in step through
 * setDestRefAsset and getConfigDestAsset.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.sap.conn.jco.JCoDestination;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.w3c.dom.Element;

public abstract class JCoStepBase
  extends TestNode
  implements StepWithErrorHandler
{
  @NonNls public static final String copyrightNotice =
    "Copyright 2013 CA, Inc.  All rights reserved";

  protected static Log cat;

  protected static final String VERSION_TAG = "JCoStepVersion";

  private static final String RFC_DESTINATION_TAG = "rfcDestination";
  public static final String HOST_TAG = "host";
  public static final String SYSNR_TAG = "sysnr";
  public static final String R3NAME_TAG = "r3Name";
  public static final String GROUP_TAG = "group";
  public static final String USER_TAG = "sapUser";
  public static final String PWD_TAG = "sapPwd";
  public static final String PWD_ENC_TAG = "sapPwd_enc";
  public static final String CLIENT_TAG = "client";
  public static final String ADVCONNINFO_TAG = "advConnInfo";

  private static final String ERROR_NODE = "onError";

  private String errorNode = "abort";
  protected String jcoStepVersion = "2";
  private Asset<? extends JCoDestination> jcoDestRefAsset;
  private JCoDestinationAsset jcoDestAsset = new JCoDestinationAsset();

  /**
   * Checks that the JCo library can be loaded before loading anything that needs it. It shows an
   * info message and returns null when the library is missing. It also returns null, after logging
   * the error, when the named class cannot be found or instantiated, so callers must handle a null
   * step.
   */
  public static JCoStepBase createSapStep(String sapStepName)
  {
    if(!verifyClassesAvailable())
    {
      LisaGuiPanel.infoMsg(null, 
                           ModuleESB.resources.get("sap.jco.base.step"),
                           ModuleESB.resources.get("sap.jco.base.jco.jars.missing"));
      return null;
    }
    
    Object sapStep = null;
    try {
      sapStep = Class.forName(sapStepName).newInstance();
    } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
      String msg = ModuleESB.resources.get("sap.jco.base.load.step.class.fail", sapStepName);
      cat.error(msg, e);
    } 
    // A class that loads but does not extend JCoStepBase fails here with a ClassCastException
    // rather than returning null.
    return (JCoStepBase)sapStep;
  }

  protected Asset<? extends JCoDestination> getDestRefAsset()
  {
    return jcoDestRefAsset;
  }

  /**
   * Resolving right after the assignment keeps jcoDestAsset matching the new reference. When the
   * reference is null, jcoDestAsset is left as it was.
   */
  protected void setDestRefAsset(Asset<? extends JCoDestination> jcoDestRefAsset)
  {
    this.jcoDestRefAsset = jcoDestRefAsset;
    getConfigDestAsset();
  }

  protected JCoDestinationAsset getDestAsset()
  {
    return jcoDestAsset;
  }

  protected void setDestAsset(JCoDestinationAsset jcoDestAsset)
  {
    this.jcoDestAsset = jcoDestAsset;
  }

  /**
   * True for any non-empty r3Name. For example "PRD" gives true, while null or "" gives false.
   */
  public static boolean isMSHostType(String r3Name)
  {
    boolean out = false;
    if (!StrUtil.isEmpty(r3Name)) {
      out = true;
    }
    return out;
  }

  /**
   * Both assets are deep-cloned so that editing the clone's destination does not change the
   * original step's assets.
   */
  public Object clone()
    throws CloneNotSupportedException
  {
    JCoStepBase clone = (JCoStepBase)super.clone();
    clone.jcoDestRefAsset = (jcoDestRefAsset == null ? null : (Asset)jcoDestRefAsset.deepClone());
    clone.jcoDestAsset = (jcoDestAsset == null ? null : (JCoDestinationAsset)jcoDestAsset.deepClone());
    return clone;
  }

  public void initialize(TestCase test, Element node) throws TestDefException
  {
    String stepVersion = XMLUtils.findChildGetItsText(node, VERSION_TAG);
    // Only the exact text "1" takes the inline-settings branch. Any other value, including the "2"
    // that writeSubXML writes by default, reads the rfcDestination reference instead.
    if (stepVersion.equals("1"))
    {
      // Version 1 steps stored the connection settings inline; turn them into a destination asset
      JCoDestinationAsset destAsset = new JCoDestinationAsset();

      destAsset.setHost(XMLUtils.findChildGetItsText(node, "host"));
      destAsset.setSysnr(XMLUtils.findChildGetItsText(node, "sysnr"));
      destAsset.setR3Name(XMLUtils.findChildGetItsText(node, "r3Name"));
      destAsset.setGroup(XMLUtils.findChildGetItsText(node, "group"));
      destAsset.setUser(XMLUtils.findChildGetItsText(node, "sapUser"));
      // The password is read from the encrypted sapPwd_enc element, with the plain sapPwd element
      // passed along as the alternative name.
      destAsset.setPassword(XMLUtils.findEncryptedChildGetItsText(node, "sapPwd_enc", "sapPwd"));
      destAsset.setClient(XMLUtils.findChildGetItsText(node, "client"));
      
      ParameterList advancedConnSettings;
      Element e = XMLUtils.findChildElement(node, "advConnInfo");
      if (e != null)
      {
        advancedConnSettings = new ParameterList(e);
      }
      else {
        // Without an advConnInfo element, the SAP client defaults fill in the advanced settings.
        advancedConnSettings = SAPUtils.getDefaultClientAdvancedConnectionProperties();
      }
      destAsset.setAdvancedConnSettings(advancedConnSettings, false);
      
      AssetContext context = AssetListPanel.getConfigAssetContext(test);
      // The built asset is saved into the test's config context, and the step keeps only a
      // RefAsset pointing at it. After this, the step works the same way as a step loaded from a
      // reference.
      savePortableAsset(context, destAsset);
      jcoDestAsset = destAsset;
      jcoDestRefAsset = (Asset)new RefAsset(jcoDestAsset.getInfo());
    }
    else
    {
      Element element = XMLUtils.findChildElement(node, RFC_DESTINATION_TAG);
      if (element != null)
      {
        AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        // The reference is read through the root context's registry, but it is resolved against
        // the test's config context on the next line.
        jcoDestRefAsset = (Asset<? extends JCoDestination>)context.getAssetClassRegistry().readAssetFromXml(context, element, JCoDestination.class.getName());
        getConfigDestAsset();
      }
    }

    // Replaces the default "abort" with whatever onError text the XML holds, in both branches.
    errorNode = XMLUtils.findChildGetItsText(node, ERROR_NODE);
  }

  public void writeSubXML(PrintWriter pw)
  {
    XMLUtils.streamTagAndChild(pw, VERSION_TAG, jcoStepVersion);

    XMLUtils.streamOpenTag(pw, RFC_DESTINATION_TAG);
    // The rfcDestination element is always written, and it is left empty when no reference is set.
    if (jcoDestRefAsset != null)
    {
      AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
      context.getAssetClassRegistry().writeAssetToXml(context, pw, jcoDestRefAsset);
    }
    XMLUtils.streamCloseTag(pw, RFC_DESTINATION_TAG);

    XMLUtils.streamTagAndChild(pw, ERROR_NODE, errorNode);
  }

  /**
   * Probes for a JCo class through the platform class loader and initializes it. Any exception
   * counts as the class being unavailable.
   */
  public static boolean verifyClassesAvailable()
  {
    boolean classFound = false;

    try
    {
      Class.forName("com.sap.conn.jco.ext.Environment", true, Environment.getClassLoader());

      classFound = true;
    }
    catch (Exception e)
    {
      classFound = false;
    }

    return classFound;
  }

  public String getErrorNode()
  {
    return errorNode;
  }
  public void setErrorNode(String errorNode) {
    this.errorNode = errorNode;
  }

  public String getJcoVersion()
  {
    return jcoStepVersion;
  }

  public void setJcoVersion(String jcoStepVersion)
  {
    this.jcoStepVersion = jcoStepVersion;
  }

  /**
   * Same field as getErrorNode and setErrorNode, exposed under the onError name.
   */
  public String getOnError()
  {
    return errorNode;
  }

  public void setOnError(String node)
  {
    errorNode = node;
  }

  // Resolves the referenced destination asset against the test's config context
  private void getConfigDestAsset()
  {
    try
    {
      // Errors from the lookup are logged, and jcoDestAsset then keeps its previous value.
      if (jcoDestRefAsset != null)
      {
        AssetContext configContext = AssetListPanel.getConfigAssetContext(test);
        jcoDestAsset = (JCoDestinationAsset)((RefAsset)jcoDestRefAsset).getAsset(configContext);
      }
    }
    catch (LisaException e)
    {
      String msg = ModuleESB.resources.get("sap.jco.dest.asset.fail.to.get");
      cat.error(msg, e);
    }
  }
}
