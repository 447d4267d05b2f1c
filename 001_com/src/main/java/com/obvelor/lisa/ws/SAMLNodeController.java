package com.obvelor.lisa.ws;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;

import javax.swing.Icon;

/**
 * A wrapper around SAMLNode allowing it to be used as an editable component.
 * 
 */
public class SAMLNodeController extends StepDelegateController<SAMLNode>
{
   /**
    * Literal class name used as an identifier; it must match the fully qualified name if the class
    * moves.
    */
   @NonNls
   public static final String CLASS = "com.obvelor.lisa.ws.SAMLNodeController";

   /**
    * The class-based name of this node.
    */
   public static final String NAME = ModuleLegacy.resources.get("saml.node.title");

   /**
    * Returns the small version of the img for this node shown in the test tree
    */
   public Icon getSmallIcon()
   {
      return ModuleLegacy.resources.getIcon("icon.tctree.samlNode");
   }

   /**
    * Returns the large version of the img for this node shown in the test tree
    */
   public Icon getLargeIcon()
   {
      return ModuleLegacy.resources.getIcon("icon.tctree.samlNode.lg");
   }

   /**
    * Called to build the step this controller wraps; each call returns a new SAMLNode with default
    * settings.
    */
   @Override
   protected SAMLNode createImpl()
   {
      return new SAMLNode();
   }

   public String getEditorName()
   {
      return NAME;
   }

   public String getHelpString()
   {
      return ModuleLegacy.resources.get("gui.help.editor.nodes.samlnode");
   }
}
