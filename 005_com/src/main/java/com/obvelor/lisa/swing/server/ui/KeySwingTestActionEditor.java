/*
 * Edits a keyboard test action in three tabs: component settings, action settings and playback
 * settings. setTestAction goes through reinitialize, which tears down any existing tabs and
 * rebuilds them from a KeySwingTestAction; any other action type is replaced by a default one.
 * getTestAction works the other way, assembling a fresh KeySwingTestAction from the current state
 * of the three panels. The nested action panel lists each public static VK_ constant of KeyEvent
 * in a combo box, offers pressed, released and typed event kinds, and reuses KeyModifiersPanel for
 * the modifier bits.
 */
package com.obvelor.lisa.swing.server.ui;

import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.testactions.KeySwingTestAction;
import com.obvelor.lisa.swing.common.testactions.SwingTestAction;
import com.obvelor.lisa.test.TestExec;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeySwingTestActionEditor extends ComponentSwingTestActionEditor {
   private static final Log logger = LogFactory.getLog(KeySwingTestActionEditor.class);

   /**
    * The three tab panels stay null until initialize first runs, which is why getComponentId and
    * setComponentId check for null.
    */
   private ComponentSettingsPanel componentSettingsPanel;
   private ActionSettingsPanel actionSettingsPanel;
   private PlaybackSettingsPanel playbackSettingsPanel;

   public KeySwingTestActionEditor(Window owner, TestExec testExec) {
      super(owner, testExec);
   }

   public KeySwingTestActionEditor(Window owner, SwingTestAction testAction, TestExec testExec) {
      super(owner, testAction, testExec);
   }

   /**
    * Builds a new action on every call rather than updating the one passed in. It copies the event
    * id, key code, key char, modifiers, component id and the six playback settings. It needs
    * initialize to have run, because it dereferences all three panels without a null check.
    */
   @Override
   public SwingTestAction getTestAction() {
      KeySwingTestAction testAction = new KeySwingTestAction();

      int eventId = actionSettingsPanel.getId();
      testAction.setId(eventId);
      testAction.setKeyCode(actionSettingsPanel.getKeyCode());
      testAction.setKeyChar(actionSettingsPanel.getKeyChar());
      testAction.setModifiers(actionSettingsPanel.getModifiers());
      testAction.setComponentId(componentSettingsPanel.getComponentId());

      testAction.setOverrideGlobalWaitForComponentTimeout(playbackSettingsPanel.getOverrideGlobalWaitForComponentTimeout());
      testAction.setWaitForComponentTimeoutMillis(playbackSettingsPanel.getWaitForComponentTimeoutMillis());
      testAction.setOverrideGlobalDelayBeforeTime(playbackSettingsPanel.getOverrideDelayBefore());
      testAction.setDelayBeforeMillis(playbackSettingsPanel.getDelayBeforeMillis());
      testAction.setOverrideGlobalDelayAfterTime(playbackSettingsPanel.getOverrideDelayAfter());
      testAction.setDelayAfterMillis(playbackSettingsPanel.getDelayAfterMillis());

      return testAction;
   }

   /**
    * Always returns null; nothing in this editor is checked before the action is built.
    */
   @Override
   public String isEditorValid() {
      return null;
   }

   /**
    * An action of another type is not converted: its settings are dropped and a default
    * KeySwingTestAction is shown instead.
    */
   @Override
   public void setTestAction(SwingTestAction testAction) {
      KeySwingTestAction keyTestAction;

      if (testAction instanceof KeySwingTestAction) {
         keyTestAction = (KeySwingTestAction) testAction;
      } else {
         keyTestAction = new KeySwingTestAction();
      }

      reinitialize(keyTestAction);
   }

   @Override
   public ComponentId getComponentId() {
      if (componentSettingsPanel != null) {
         return componentSettingsPanel.getComponentId();
      }

      return null;
   }

   @Override
   public void setComponentId(ComponentId componentId) {
      if (componentSettingsPanel != null) {
         componentSettingsPanel.setComponentId(componentId);
      }
   }

   /**
    * Components are removed and added while the editor may already be on screen, so revalidate and
    * repaint are needed for the new tabs to be laid out and drawn.
    */
   public void reinitialize(KeySwingTestAction testAction) {
      uninitialize();
      initialize(testAction);
      revalidate();
      repaint();
   }

   /**
    * Clears the nested action panel first and then this editor. The panel fields still point at
    * the old panels until initialize replaces them.
    */
   public void uninitialize() {
      if (actionSettingsPanel != null) {
         actionSettingsPanel.uninitialize();
      }

      removeAll();
   }

   private void initialize(KeySwingTestAction testAction) {
      setLayout(new BorderLayout());

      // Each panel reads its starting values from the same action; the component panel also
      // receives this editor.
      componentSettingsPanel = new ComponentSettingsPanel(testAction, this);
      actionSettingsPanel = new ActionSettingsPanel(testAction);
      playbackSettingsPanel = new PlaybackSettingsPanel(testAction);

      JTabbedPane tabbedPane = new JTabbedPane();
      tabbedPane.addTab("Component Settings", componentSettingsPanel);
      tabbedPane.addTab("Action Settings", actionSettingsPanel);
      tabbedPane.addTab("Playback Settings", playbackSettingsPanel);

      add(tabbedPane, BorderLayout.CENTER);
   }

   private static class ActionSettingsPanel extends JPanel implements ActionListener {
      /**
       * Filled once when the class loads and shared by every panel instance; each panel copies it
       * into its own combo model.
       */
      private static final List keyCodeList = new ArrayList();

      static {
         // Reflection picks up every public static field of KeyEvent whose name starts with VK_,
         // in declared order. If two constants share a value, both appear, and equals treats them
         // as the same entry.
         Class clazz = KeyEvent.class;
         Field[] declaredFields = clazz.getDeclaredFields();

         for (int i = 0; i < declaredFields.length; ++i) {
            Field f = declaredFields[i];
            int modifiers = f.getModifiers();

            if (Modifier.isStatic(modifiers) && Modifier.isPublic(modifiers) && f.getName().startsWith("VK_")) {
               // If we're here, we know it's a key constant.
               try {
                  // The field is static, so the object argument to getInt is not used for the
                  // read. A failed read is logged and that constant is skipped.
                  keyCodeList.add(new KeyCodeWrapper(f.getInt(clazz)));
               } catch (IllegalAccessException iae) {
                  logger.error("An unexpected exception occurred during key code population.", iae);
               }
            }
         }
      }

      /**
       * Key code and key char are held here rather than read back from widgets, because the char
       * has no editor of its own. Picking a new code resets the char to CHAR_UNDEFINED.
       */
      private int keyCode;
      private char keyChar;

      private JRadioButton keyPressedRadioButton;
      private JRadioButton keyReleasedRadioButton;
      private JRadioButton keyTypedRadioButton;
      private KeyModifiersPanel keyModifiersPanel;
      private JComboBox keyCodeComboBox;
      private JLabel keyCharLabel;
      private JPanel actionTypePanel;
      private JLabel keyCodeLabel;
      private JPanel keyCodePanel;

      public ActionSettingsPanel(KeySwingTestAction testAction) {
         initialize(testAction);
      }

      // Called when a radio button is clicked.
      public void actionPerformed(ActionEvent event) {
         // Also fires for the doClick calls in selectRadioButton, so the enabled state follows a
         // selection made from code as well.
         updateEnabled();
      }

      /**
       * Key typed disables the action-type panel, which cascades to the key code label and combo
       * box, and also the modifiers panel. The radio buttons themselves stay enabled, because the
       * cascade stops at keyCodePanel.
       */
      private void updateEnabled() {
         boolean isKeyTypedId = getId() == KeyEvent.KEY_TYPED;

         actionTypePanel.setEnabled(!isKeyTypedId);
         keyModifiersPanel.setEnabled(!isKeyTypedId);
      }

      private void uninitialize() {
         removeAll();
      }

      private void initialize(KeySwingTestAction testAction) {
         setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
         setLayout(new GridBagLayout());

         GridBagConstraints constraints = new GridBagConstraints();
         constraints.fill = (GridBagConstraints.HORIZONTAL);
         constraints.gridwidth = (GridBagConstraints.REMAINDER);
         constraints.anchor = (GridBagConstraints.NORTHWEST);

         // JPanel.setEnabled does not reach child components, so this override forwards the state
         // to keyCodePanel, which in turn forwards it to its label and combo box.
         actionTypePanel = new JPanel(new GridBagLayout()) {
            @Override
            public void setEnabled(boolean enabled) {
               super.setEnabled(enabled);
               keyCodePanel.setEnabled(enabled);
            }
         };

         actionTypePanel.setBorder(BorderFactory.createTitledBorder("Action type"));

         ButtonGroup buttonGroup = new ButtonGroup();

         keyPressedRadioButton = new JRadioButton("Key Pressed");
         keyPressedRadioButton.addActionListener(this);
         buttonGroup.add(keyPressedRadioButton);

         constraints.gridwidth = (GridBagConstraints.REMAINDER);
         actionTypePanel.add(keyPressedRadioButton, constraints);

         keyReleasedRadioButton = new JRadioButton("Key Released");
         keyReleasedRadioButton.addActionListener(this);
         buttonGroup.add(keyReleasedRadioButton);

         constraints.gridwidth = (GridBagConstraints.REMAINDER);
         actionTypePanel.add(keyReleasedRadioButton, constraints);

         keyTypedRadioButton = new JRadioButton("Key Typed");
         keyTypedRadioButton.addActionListener(this);
         // The user cannot click the typed button; it only becomes selected from code when the
         // edited action is already a key-typed event.
         keyTypedRadioButton.setEnabled(false);
         buttonGroup.add(keyTypedRadioButton);

         constraints.gridwidth = (GridBagConstraints.REMAINDER);
         actionTypePanel.add(keyTypedRadioButton, constraints);

         constraints.fill = (GridBagConstraints.BOTH);
         constraints.weightx = 0;
         constraints.weighty = 0;

         actionTypePanel.add(Box.createVerticalStrut(14), constraints);

         keyCodePanel = new JPanel(new GridBagLayout()) {
            @Override
            public void setEnabled(boolean enabled) {
               super.setEnabled(enabled);
               keyCodeLabel.setEnabled(enabled);
               keyCodeComboBox.setEnabled(enabled);
            }
         };

         constraints.gridwidth = 1;
         constraints.weightx = 0;
         constraints.weighty = 0;
         constraints.anchor = GridBagConstraints.WEST;
         constraints.fill = GridBagConstraints.NONE;

         keyCodeLabel = new JLabel("Key code:");
         keyCodePanel.add(Box.createHorizontalStrut(5), constraints);
         keyCodePanel.add(keyCodeLabel);
         keyCodePanel.add(Box.createHorizontalStrut(5), constraints);

         keyCode = testAction.getKeyCode();
         keyCodeComboBox = new JComboBox(new Vector(keyCodeList));
         // Selection works by equality, and KeyCodeWrapper compares only key codes, so a fresh
         // wrapper matches the list entry with the same code. The listener is attached afterwards,
         // so this initial selection does not reset the key char.
         keyCodeComboBox.setSelectedItem(new KeyCodeWrapper(keyCode));
         keyCodeComboBox.addActionListener(
               new ActionListener() {
                  public void actionPerformed(ActionEvent event) {
                     KeyCodeWrapper wrapper = (KeyCodeWrapper) keyCodeComboBox.getSelectedItem();
                     keyCode = wrapper.getKeyCode();
                     // A key char belongs to the previous code, so choosing another code clears it
                     // to CHAR_UNDEFINED and refreshes the label.
                     keyChar = KeyEvent.CHAR_UNDEFINED;
                     keyCharLabel.setText("Key char: " + KeySwingTestAction.getKeyCharText(keyChar));
                  }
               }
         );

         keyCodePanel.add(keyCodeComboBox, constraints);

         constraints.gridwidth = (GridBagConstraints.REMAINDER);
         constraints.fill = (GridBagConstraints.HORIZONTAL);
         constraints.weightx = 0;
         constraints.weighty = 0;
         keyCodePanel.add(Box.createHorizontalStrut(1), constraints);

         constraints.gridwidth = (GridBagConstraints.REMAINDER);
         constraints.weightx = 0;
         constraints.weighty = 0;
         constraints.anchor = GridBagConstraints.NORTHWEST;
         constraints.fill = GridBagConstraints.NONE;
         actionTypePanel.add(keyCodePanel, constraints);

         actionTypePanel.add(Box.createVerticalStrut(14), constraints);

         keyChar = testAction.getKeyChar();
         JPanel keyCharPanel = new JPanel(new GridBagLayout());
         constraints.gridwidth = 1;
         constraints.weightx = 0;
         constraints.weighty = 0;
         constraints.anchor = GridBagConstraints.WEST;
         constraints.fill = GridBagConstraints.NONE;

         keyCharLabel = new JLabel("Key char: " + KeySwingTestAction.getKeyCharText(keyChar));
         // Shown disabled because the char is only displayed here, never edited.
         keyCharLabel.setEnabled(false);

         keyCharPanel.add(Box.createHorizontalStrut(5), constraints);
         keyCharPanel.add(keyCharLabel);

         constraints.gridwidth = (GridBagConstraints.REMAINDER);
         constraints.fill = (GridBagConstraints.HORIZONTAL);
         constraints.weightx = 0;
         constraints.weighty = 0;
         keyCharPanel.add(Box.createHorizontalStrut(1), constraints);

         constraints.gridwidth = (GridBagConstraints.REMAINDER);
         constraints.weightx = 0;
         constraints.weighty = 0;
         constraints.anchor = GridBagConstraints.NORTHWEST;
         constraints.fill = GridBagConstraints.NONE;
         actionTypePanel.add(keyCharPanel, constraints);

         actionTypePanel.add(Box.createVerticalStrut(14), constraints);

         // Add glue
         constraints.gridwidth = (GridBagConstraints.REMAINDER);
         constraints.weightx = 1;
         constraints.weighty = 1;
         constraints.anchor = (GridBagConstraints.NORTHWEST);
         constraints.fill = (GridBagConstraints.BOTH);

         actionTypePanel.add(Box.createVerticalStrut(5), constraints);

         keyModifiersPanel = new KeyModifiersPanel();

         constraints.weightx = 1;
         constraints.weighty = 1;
         constraints.fill = (GridBagConstraints.BOTH);
         constraints.gridwidth = 1;
         // The action-type panel fills the left cell, a 5 px strut separates it from the modifiers
         // panel that ends the row, and the final strut with weight 1 soaks up the leftover space.
         add(actionTypePanel, constraints);

         constraints.weightx = 0;
         constraints.weighty = 0;
         constraints.fill = (GridBagConstraints.NONE);

         add(Box.createHorizontalStrut(5), constraints);

         constraints.weightx = 1;
         constraints.weighty = 1;
         constraints.gridwidth = (GridBagConstraints.REMAINDER);
         constraints.fill = (GridBagConstraints.BOTH);

         add(keyModifiersPanel, constraints);

         // Add glue.
         constraints.weightx = 1;
         constraints.weighty = 1;
         constraints.fill = (GridBagConstraints.BOTH);
         constraints.anchor = (GridBagConstraints.NORTHWEST);

         add(Box.createVerticalStrut(1), constraints);

         // Must run after keyModifiersPanel exists, because doClick triggers updateEnabled. The
         // explicit updateEnabled afterwards covers the key-typed case, which uses setSelected and
         // so fires no action event.
         selectRadioButton(testAction);
         keyModifiersPanel.selectModifiers(testAction);
         updateEnabled();
      }

      /**
       * Maps the selected radio button to a KeyEvent id; when no button is selected it also
       * reports KEY_TYPED.
       */
      public int getId() {
         if (keyPressedRadioButton.isSelected()) {
            return KeyEvent.KEY_PRESSED;
         } else if (keyReleasedRadioButton.isSelected()) {
            return KeyEvent.KEY_RELEASED;
         } else if (keyTypedRadioButton.isSelected()) {
            return KeyEvent.KEY_TYPED;
         } else {
            return KeyEvent.KEY_TYPED;
         }
      }

      /**
       * Pressed and released are chosen with doClick, so the button group and this panel's
       * listener react as they would to a user click. The typed case uses setSelected instead.
       */
      private void selectRadioButton(KeySwingTestAction testAction) {
         if (testAction.getId() == KeyEvent.KEY_PRESSED) {
            keyPressedRadioButton.doClick();
         } else if (testAction.getId() == KeyEvent.KEY_RELEASED) {
            keyReleasedRadioButton.doClick();
         } else if (testAction.getId() == KeyEvent.KEY_TYPED) {
            keyTypedRadioButton.setSelected(true);
         } else {
            keyTypedRadioButton.doClick();
         }
      }

      public int getKeyCode() {
         return keyCode;
      }

      public char getKeyChar() {
         return keyChar;
      }

      public int getModifiers() {
         return keyModifiersPanel.getModifiers();
      }
   }

   /**
    * Wraps a raw key code so the combo box shows readable text through KeyEvent.getKeyText, while
    * equality and hashing follow the code alone. For example, two wrappers built separately for
    * VK_A are equal.
    */
   private static class KeyCodeWrapper {
      private int keyCode;

      public KeyCodeWrapper(int keyCode) {
         this.keyCode = keyCode;
      }

      public String toString() {
         return KeyEvent.getKeyText(keyCode);
      }

      public int getKeyCode() {
         return keyCode;
      }

      public void setKeyCode(int keyCode) {
         this.keyCode = keyCode;
      }

      public boolean equals(Object object) {
         if (object instanceof KeyCodeWrapper) {
            KeyCodeWrapper another = (KeyCodeWrapper) object;
            return another.getKeyCode() == getKeyCode();
         } else {
            return false;
         }
      }

      public int hashCode() {
         return keyCode;
      }
   }
}
