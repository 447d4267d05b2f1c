/*
 * Editor pane built from a content type and text through JEditorPane's two-string constructor,
 * with the preferred size left to the superclass.
 */
package com.obvelor.lisa.gui;

import java.awt.Dimension;

import javax.swing.JEditorPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class HHJEditorPane extends JEditorPane
{
protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.HHJEditorPane");
public HHJEditorPane(String s, String str)
    {
    super(s,str);
    }
  
public Dimension getPreferredSize()
  {
  return super.getPreferredSize();
  }  
  
}
