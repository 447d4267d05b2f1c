/*
 * Shows five check boxes, one per modifier key, and converts between their checked state and an
 * AWT modifier bit mask. selectModifiers loads a test action's mask into the boxes, getModifiers
 * reads the boxes back into a mask, and setEnabled greys out the whole group in one call.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.swing.common.testactions.InputSwingTestAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * This class is a reusable panel that lists the modifying keys.
 */
public class KeyModifiersPanel extends JPanel {
   private JCheckBox shiftKeyDownCheckBox;
   private JCheckBox controlKeyDownCheckBox;
   private JCheckBox metaKeyDownCheckBox;
   private JCheckBox altKeyDownCheckBox;
   private JCheckBox altGraphicsKeyDownCheckBox;

   public KeyModifiersPanel() {
      // Set the layout manager.
      setLayout(new GridBagLayout());

      // Add the modifier keys
      setBorder(BorderFactory.createTitledBorder("Hold key(s) down"));

      // A gridwidth of REMAINDER puts each check box on its own row, and NORTHWEST anchoring with
      // zero weight keeps the boxes packed in the top-left corner.
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.fill = (GridBagConstraints.NONE);
      constraints.gridwidth = (GridBagConstraints.REMAINDER);
      constraints.anchor = (GridBagConstraints.NORTHWEST);

      shiftKeyDownCheckBox = new JCheckBox("Shift Key");
      add(shiftKeyDownCheckBox, constraints);

      controlKeyDownCheckBox = new JCheckBox("Control Key");
      add(controlKeyDownCheckBox, constraints);

      metaKeyDownCheckBox = new JCheckBox("Meta Key");
      add(metaKeyDownCheckBox, constraints);

      altKeyDownCheckBox = new JCheckBox("Alt Key");
      add(altKeyDownCheckBox, constraints);

      altGraphicsKeyDownCheckBox = new JCheckBox("Alt Graphics Key");
      add(altGraphicsKeyDownCheckBox, constraints);

      // Add glue.
      constraints.weightx = 1;
      constraints.weighty = 1;
      constraints.fill = (GridBagConstraints.BOTH);

      // The strut takes all spare space through its weight of 1 and BOTH fill, so the boxes above
      // it keep their natural size instead of spreading out.
      add(Box.createVerticalStrut(7), constraints);
   }

   /**
    * Starts from 0 and ORs in one legacy mask per checked box. For example, Shift and Control
    * checked gives SHIFT_MASK | CTRL_MASK = 1 | 2 = 3, and no boxes checked gives 0.
    */
   public int getModifiers() {
      int modifiers = 0;

      if (shiftKeyDownCheckBox.isSelected())
         modifiers |= KeyEvent.SHIFT_MASK;

      if (controlKeyDownCheckBox.isSelected())
         modifiers |= KeyEvent.CTRL_MASK;

      if (metaKeyDownCheckBox.isSelected())
         modifiers |= KeyEvent.META_MASK;

      if (altKeyDownCheckBox.isSelected())
         modifiers |= KeyEvent.ALT_MASK;

      if (altGraphicsKeyDownCheckBox.isSelected())
         modifiers |= KeyEvent.ALT_GRAPH_MASK;

      return modifiers;
   }

   /**
    * Tests each of the five legacy mask bits on its own, so other bits in the action's modifiers
    * are ignored; a mask of 9 checks Shift and Alt and clears the other three boxes.
    */
   public void selectModifiers(InputSwingTestAction testAction) {
      int modifiers = testAction.getModifiers();

      shiftKeyDownCheckBox.setSelected((modifiers & KeyEvent.SHIFT_MASK) != 0);
      controlKeyDownCheckBox.setSelected((modifiers & KeyEvent.CTRL_MASK) != 0);
      metaKeyDownCheckBox.setSelected((modifiers & KeyEvent.META_MASK) != 0);
      altKeyDownCheckBox.setSelected((modifiers & KeyEvent.ALT_MASK) != 0);
      altGraphicsKeyDownCheckBox.setSelected((modifiers & KeyEvent.ALT_GRAPH_MASK) != 0);
   }

   /**
    * JPanel does not pass its enabled state on to its children, so each check box is switched here
    * as well.
    */
   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      shiftKeyDownCheckBox.setEnabled(enabled);
      controlKeyDownCheckBox.setEnabled(enabled);
      metaKeyDownCheckBox.setEnabled(enabled);
      altKeyDownCheckBox.setEnabled(enabled);
      altGraphicsKeyDownCheckBox.setEnabled(enabled);
   }
}
