/*
 * Modal dialog that lets the user type or browse for an external browser executable and save the
 * choice. On OK a non-blank path is stored as a persistent preference and copied into system
 * properties, while a blank field removes the preference and the executable property. Cancel
 * either clears the field or restores the value given to setExecutable, then closes. Callers read
 * the outcome with getExecutable after the dialog closes.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog to assist with handling external browsers for launch info.
 */
public class GetExtBrowserDialog extends JDialog
{
  /**
   * Stays null only if init fails before creating it; setExecutable and getExecutable check for
   * that.
   */
  private JTextField exe=null; 
  /**
   * True until setExecutable is called; it decides whether Cancel clears the field or restores
   * curr.
   */
  private boolean blast=true;
  private String curr="";
  
  /** Construct a GetExtBrowserDialog on the specified owner window
   */
  public GetExtBrowserDialog(Window frame)
  {
    super(frame, ModuleLegacy.resources.get("cebd.title", new String[] {}), DEFAULT_MODALITY_TYPE);
    try
    {
      // A failure while building is printed rather than thrown, leaving a partly built dialog.
      init();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private void init()
  {
    JPanel p = new JPanel(new BorderLayout());

    JPanel pTop = new JPanel(new FlowLayout());
    pTop.add(new JLabel(ModuleLegacy.resources.get("cebd.browser.l", new String[] {})));
    exe = new ITKOTextField(20);
    // A saved preference pre-fills the field and curr, but Cancel restores curr only after
    // setExecutable has cleared blast.
    String sexy = (String) LisaPrefs.getPersistentPref("lisa.ext.browser.selected");
    if(sexy != null)
    {
      curr = sexy;
      exe.setText(sexy);
    }
    pTop.add(exe);
    JButton b = new JButton(ModuleLegacy.resources.get("cebd.browse.b", new String[] {}));
    b.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doBrowseButton(exe);
      }
    });
    pTop.add(b);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
    JButton loadButton = new JButton(ModuleLegacy.resources.get("common.ok.b", new String[] {}));
    ITKODialog.addEnterToButton(loadButton);
    loadButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        String sexy = getExecutable();
        if(sexy != null)
        {
          // The reset property is set only on this non-blank branch; the blank branch leaves it as
          // it was.
          LisaPrefs.setPersistentPref("lisa.ext.browser.selected", sexy);
          System.setProperty("itko.browser.launcher.unix.exe", sexy);
          System.setProperty("itko.browser.launcher.exe.reset", "yes");
        }
        else
        {
          LisaPrefs.removePersistentPref("lisa.ext.browser.selected");
          System.getProperties().remove("itko.browser.launcher.unix.exe");
        }
        done();
      }
    });
    buttons.add(loadButton);

    JButton cancel = new JButton(ModuleLegacy.resources.get("common.cancel.b", new String[] {}));
    ITKODialog.addEscToButton(cancel);
    cancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // E.g. with no setExecutable call, Cancel empties the field, so getExecutable then returns
        // null.
        if(blast) exe.setText("");
        else      exe.setText(curr);
        done();
      }
    });
    buttons.add(cancel);

    p.add(pTop, BorderLayout.NORTH);
    p.add(buttons, BorderLayout.SOUTH);
    setContentPane(p);
    ITKODialog.assignEnterEscButtons(p, loadButton, cancel);
  }
  
  void done()
  {
    dispose();
  }
  
  private void doBrowseButton(JTextField forHim)
  {
    try
    {
      File shownFile = null;
      // The chooser opens at the field's current text; cancelling it leaves the field unchanged.
      JFileChooser chooser = new JFileChooser(forHim.getText());
      int option = chooser.showOpenDialog(this);
      if (option == JFileChooser.APPROVE_OPTION)
      {
        shownFile = chooser.getSelectedFile();
        forHim.setText(shownFile.getAbsolutePath());
      }
    }
    catch (Exception ex)
    {
      LisaGuiPanel.errorMsg
        (this, ModuleLegacy.resources.get("cebd.title", new String[] {}),
           ModuleLegacy.resources.get("cebd.browsefailed.errorex", new String[] {}) + " " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Pass a CURRENT executable.
   */
  public void setExecutable(String current)
  {
    // Before init has built the field this does nothing, and blast stays true.
    if(exe != null)
    {
      exe.setText(current);
      curr = current;
      blast = false;
    }
  }
  
  /**
   * Get What's Selected.
   * @return null if unknown
   */
  public String getExecutable()
  {
    String out = null;
    if(exe != null)
    {
      String e = exe.getText();
      if(e != null)
      {
        // Whitespace-only text counts as no selection; other text is returned untrimmed, e.g. "
        // browser " keeps its spaces.
        if(!e.trim().equals(""))
          out = e;
      }
    }
    return out;
  }
}
