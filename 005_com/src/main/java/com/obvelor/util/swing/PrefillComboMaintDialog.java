/*
 * A modal dialog for maintaining a PrefillCombo's list of items, with buttons to add, delete
 * selected, delete all and close. Every change goes through the combo (saveThisEntry,
 * removeUserEntry, removeAllUserState), and updateList then reloads the JList from
 * PFC.getItemList(), so the combo stays the only store of the data. Double-clicking a non-empty
 * item selects it in the combo and closes the dialog.
 */
package com.obvelor.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * User entry maintenance for prefill combo.
 */
class PrefillComboMaintDialog extends JDialog
{
  protected Log cat = LogFactory.getLog(PrefillComboMaintDialog.class.getName());
  
  //The list of elements.
  private JList nodeList = new JList();
  
  
  private PrefillCombo PFC = null;
  /**
   * Points to this dialog so the anonymous listeners can use it as the parent and title source for
   * the confirmation prompt.
   */
  private PrefillComboMaintDialog me;

  /** 
   * constructor.  
   */
  public PrefillComboMaintDialog(PrefillCombo pfc, Frame frame, String title)
  {
    // Modal, so the dialog keeps input focus from its owner frame until it is closed.
    super(frame, title, true);
    try 
    {
      // Must be set before getList and getButtonPanel run, because both style their panels through
      // it.
      PFC = pfc;
      JPanel p = new JPanel(new BorderLayout(0, 0));
      this.setContentPane(p);
      p.add(getList(), BorderLayout.CENTER);
      p.add(getButtonPanel(), BorderLayout.SOUTH);
      // Fills the list once, after the list component exists and before pack() measures it.
      updateList();
      p.setPreferredSize(new Dimension(300, 200));
      pack();
      me = this;
    }
    catch (Exception e) 
    {
      cat.error("Failed trying to construct a Maintenance List View...", e);
    }
  }

  /*
   * buttons for list management, add, delete, remove all, close...
   */
  private Component getButtonPanel() 
  {
    // The same listener instance is registered for the mouse and focus events of all four buttons.
    ButtonMFListener bf = new ButtonMFListener();
    
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
    PFC.styleComponent(buttons);

    JButton add = new JButton();
    add.setBorder(BorderFactory.createEtchedBorder());
    add.setBorderPainted(false);
    add.setOpaque(false);
    add.addMouseListener(bf);
    add.addFocusListener(bf);
    add.setIcon(new ImageIcon(SwingMisc.loadImage(PrefillCombo.class, "plus-light.gif")));
    add.setToolTipText("Add to list");
    add.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        addElement();
      }
    });
    buttons.add(add); 

    JButton delete = new JButton();
    delete.setBorder(BorderFactory.createEtchedBorder());
    delete.setBorderPainted(false);
    delete.addMouseListener(bf);
    delete.addFocusListener(bf);
    delete.setIcon(new ImageIcon(SwingMisc.loadImage(PrefillCombo.class, "trash.gif")));
    delete.setToolTipText("Remove item from list");
    delete.setOpaque(false);
    delete.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        deleteElement();
      }
    });
    buttons.add(delete); 

    JButton deleteAll = new JButton();
    deleteAll.setBorder(BorderFactory.createEtchedBorder());
    deleteAll.setBorderPainted(false);
    deleteAll.addMouseListener(bf);
    deleteAll.addFocusListener(bf);
    deleteAll.setIcon(new ImageIcon(SwingMisc.loadImage(PrefillCombo.class, "erase.gif")));
    deleteAll.setToolTipText("Remove all from list");
    deleteAll.setOpaque(false);
    deleteAll.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        int answer = JOptionPane.showConfirmDialog(me, 
            "Are you sure you want to remove all items from the list. ", me.getTitle(), JOptionPane.YES_NO_OPTION);
        // Only YES clears the list, so NO or closing the prompt leaves the list unchanged.
        if (answer == JOptionPane.YES_OPTION) 
        {
          deleteAllElements();
        }
      }
    });
    buttons.add(deleteAll); 

    JButton close = new JButton();
    close.setBorder(BorderFactory.createEtchedBorder());
    close.setBorderPainted(false);
    close.addMouseListener(bf);
    close.addFocusListener(bf);
    close.setIcon(new ImageIcon(SwingMisc.loadImage(PrefillCombo.class, "x.gif")));
    close.setToolTipText("Close");
    close.setOpaque(false);
    close.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        closeListDialog();
      }
    });
    buttons.add(close);
    
    return buttons;
  }
  
  /*
   * component to hold list
   */
  private JPanel getList()
  {
    JPanel p = new JPanel(new BorderLayout());
    PFC.styleComponent(p);

    JPanel tLeft = new JPanel(new BorderLayout());
    PFC.styleComponent(tLeft);
    JLabel tTitle = new JLabel("Current List Items");
    tLeft.add(tTitle, BorderLayout.CENTER);

    nodeList.setCellRenderer(new PrefillComboCellRenderer());
    JScrollPane jsp = new JScrollPane(nodeList);
    nodeList.addMouseListener(new MouseListener() 
    {
      public void mouseClicked(MouseEvent e)  
      {
        // Needs a double click with a selection, and an item whose string form is empty is
        // ignored.
        if (e.getClickCount() == 2 && nodeList.getSelectedValue() != null) 
        {
          String item = nodeList.getSelectedValue().toString(); 
          if (item.length() > 0) 
          {
            PFC.setSelectedItem(item);
            closeListDialog();
          }
        }
      }
      public void mousePressed(MouseEvent e) 
      {
        
      }
      public void mouseReleased(MouseEvent e) 
      {
        
      }
      public void mouseEntered(MouseEvent e) 
      {
        
      }
      public void mouseExited(MouseEvent e) 
      {
        
      }
    });

    p.add(tLeft, BorderLayout.NORTH);
    p.add(jsp, BorderLayout.CENTER);
    return p;
  }
  
  /**
   * nuke it all
   */
  private void deleteAllElements()
  {
    PFC.removeAllUserState();
    updateList();
  }
  
  /**
   * nuke selected one
   */
  private void deleteElement()
  {
    // Every selected value is cast to PrefillEntry, and entries whose timestamp is -1 are skipped,
    // so only the other entries are removed through the combo.
    Object[] os = nodeList.getSelectedValues();
    if (os != null) 
    {
      for (int i = 0; i < os.length; i++) 
      {
        Object o = os[i];
        PrefillEntry pe = (PrefillEntry) o;
        if (pe.timestamp != -1)
        {
          PFC.removeUserEntry(pe);
        }
      }
      // Clearing the selection first keeps updateList from reselecting an index that may now point
      // at a different item or none.
      nodeList.clearSelection();
      updateList();
    }
  }

  /**
   * add an element (string) alone the list by opening up dialog and adding the
   * name to the list.
   */
  private void addElement()
  {
    Container pcomp = SwingMisc.findParentContainer(this);
    String s = JOptionPane.showInputDialog(pcomp, "Enter item to add here.", "Add Item", JOptionPane.QUESTION_MESSAGE);
    // Cancel returns null and is ignored, as is empty input, while any other string, including
    // spaces, is saved.
    if (s == null || (s != null && s.length() == 0))
    {
        return;
    }
    
    PFC.saveThisEntry(s);
    updateList();
  }

  /**
   * refresh the list from the combo's items, keeping the selected index
   */
  private void updateList()
  {
    // The selected position, not the item, is restored. For example, if index 2 was selected and
    // the reloaded list has a different item at 2, that item becomes selected.
    int index = nodeList.getSelectedIndex();
    nodeList.removeAll();
    ArrayList l = PFC.getItemList();
    nodeList.setListData(l.toArray());
    if (index > -1) 
    {
      nodeList.setSelectedIndex(index);
    }
  }
  
  /*
   * close the dialog
   */
  private void closeListDialog()
  {
    this.dispose();
  }
}
