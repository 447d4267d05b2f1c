/*
 * Gives concrete SAP step editors a shared panel: an asset selector for the JCo destination, an
 * on-error node dropdown and a test button that calls the subclass's execute. display runs the
 * subclass's setup once, which is expected to call setupBasePanel so that selector becomes
 * non-null. After that it refreshes the dropdown from the test's nodes. save copies the selector
 * and dropdown back into the step. The editor listens for configuration changes so the selector
 * follows the active config context.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.asset.ui.AssetSelector;
import com.obvelor.lisa.editor.ConfigListener;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.ViewXMLResults;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.sap.conn.jco.JCoDestination;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;

public abstract class JCoStepEditorBase
  extends CustomEditor
  implements ConfigListener
{
  @NonNls public static final String copyrightNotice =
    "Copyright 2013 CA, Inc.  All rights reserved";

  protected static Log cat;
  
  protected String NAME = "";
  protected TestNodeInfo ni;
  protected JCoStepBase stepBase;
  protected JPanel basePanel;
  protected ViewXMLResults respPanel;
  protected JTabbedPane tabs;
  protected JPanel execholderP;
  protected NodeListDropdown onError = new NodeListDropdown(ModuleESB.resources.get("sap.jco.base.on.error.col"));
  protected JButton fillButton;
  protected AssetContext context;
  protected AssetSelector<JCoDestination> selector;

  protected abstract void setup();

  /**
   * Registers this editor as a config listener, then builds the selector over the current
   * project's config context. The step's existing reference is preselected so that opening the
   * editor shows the saved destination.
   */
  protected void setupBasePanel()
  {
   ((TestNodeInfo)getController()).getTestCaseInfo().addConfigListener(this);

    context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject());
    selector = new AssetSelector<>(context, new String[] { JCoDestination.class.getName() });
    Asset<? extends JCoDestination> destRefAsset = this.stepBase.getDestRefAsset();
    if (destRefAsset != null)
    {
      selector.setSelectedAsset(destRefAsset);
    }
    
    // The dropdown may not be left empty but accepts a property expression in place of a node
    // name.
    onError.setAllowEmpty(false);
    onError.setAllowProperty(true);

    JButton trymeB = new JButton(getTestButtonLabel());
    trymeB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        execute();
     }
    });
    // Lays out the on-error dropdown and test button side by side, left-aligned. Subclasses place
    // execholderP in their own layout.
    this.execholderP = new JPanel(new FlowLayout(FlowLayout.LEFT));
    this.execholderP.add(this.onError);
    this.execholderP.add(trymeB);

  }

  protected void setupRespMsgPanel()
  {
    respPanel = new ViewXMLResults(false, false);
  }

  protected String getTestButtonLabel() {
    return ModuleESB.resources.get("sap.jco.base.test");
  }

  protected abstract void addOtherBaseComps(GridPanel panel);

  protected abstract void execute();

  public void display() {
    // Uses selector as the flag for whether setup has run. If a subclass's setup never sets it,
    // setup runs again on every display.
    if (selector == null) {
      setup();
    }
    onError.setList(ni.getTestCaseInfo().getNodes());
    String temp = this.stepBase.getErrorNode();
    // A step with no stored error node is shown as "abort", matching JCoStepBase's default.
    if (StrUtil.isEmpty(temp))
      temp = "abort";
    onError.setCurrentNodeName(temp);
  }

  public void save()
  {
    // setDestRefAsset also resolves the concrete asset, so the step's destination settings are
    // refreshed on save.
    this.stepBase.setDestRefAsset((Asset)selector.getRefAsset());
    this.stepBase.setErrorNode(onError.getCurrentNodeName());
  }

  public void setOnError(String errorNode)
  {
    onError.setCurrElement(errorNode);
  }

  /**
   * Rebuilds the context for the new configuration. It is only passed on when the selector exists,
   * since a change can arrive before setup.
   */
  public void configChanged(Configuration newconfig) {
    context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject(), newconfig);
    if (selector != null)
      selector.assetContextChanged(context);
  }
}
