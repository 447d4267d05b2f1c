/*
 * Modal dialog for editing four URI analyser settings: the maximum number of changes, a start
 * position, an id regular expression and a parameter prefix. The caller stores the current values
 * through the setters and then calls setVisible(true), which copies them into the text fields and
 * blocks until the dialog is disposed. Afterwards the caller reads getResult() and, when it is OK,
 * the getters. OK validates and stores the field contents before closing, while Cancel only
 * records CANCEL. Components are positioned with ExpressionLayout constraint strings that refer to
 * earlier components by their 'name'.
 */
package com.obvelor.lisa.vse.stateful.protocol.rest.editor;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class URIAnalyserConfigDialog extends JDialog {

   private static final long serialVersionUID = 1L;

   /**
    * The OK handler only accepts a value of 1 or more here; the setter applies no check.
    */
   private int               nStartPosition;
   /**
    * The OK handler only accepts a value of 0 or more here; the setter applies no check.
    */
   private int               nMaxChanges;
   private String            sIdRegExPattern;
   private String            sParamPrefix;
   private TextMessage       tmInfo;
   private TextMessage       tmWarning;
   private JButton           buttonOK, buttonCancel;
   private JLabel            setMaxLabel;
   private JLabel            setStartPosLabel;
   private JLabel            setIdRegExLabel;
   private JLabel            setParamPrefixLabel;
   private JFormattedTextField setMaxField;
   private JFormattedTextField setStartPosField;
   private JFormattedTextField setIdRegExField;
   private JFormattedTextField setParamPrefixField;
   private Icon              infoIcon;
   private JLabel            labelInfoIcon;

   public void setMaxChanges( int nMaxChanges ) {
      this.nMaxChanges = nMaxChanges;
   }

   public int getMaxChanges() {
      return nMaxChanges;
   }

   public void setStartPosition( int nStartPosition ) {
      this.nStartPosition = nStartPosition;
   }

   public int getStartPosition() {
      return nStartPosition;
   }

   public void setIdRegExPattern( String sPattern ) {
      this.sIdRegExPattern = sPattern;
   }

   public String getIdRegExPattern() {
      return sIdRegExPattern;
   }

   public String getParamPrefix() {
      return sParamPrefix;
   }
   
   public void setParamPrefix( String sPrefix ) {
      this.sParamPrefix = sPrefix;
   }
   
   
   /**
    * Only the OK and Cancel handlers change this value, so it stays -1 if the dialog is first
    * closed any other way, such as with the window's close control.
    */
   private int                result   = -1;
   public static final int    OK       = 0;
   public static final int    CANCEL   = 1;

   public int getResult() {
      return result;
   }

   /**
    * Passing true as the third super argument makes the dialog modal. The 450x250 minimum is
    * larger than the 400x220 size set just before it, so the window opens at least 450x250.
    */
   public URIAnalyserConfigDialog(Frame parent) {
      super(parent, ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.Title"), true);
      setSize(400, 220);
      setMinimumSize(new Dimension(450, 250));
      setLayout(new ExpressionLayout());
      ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
      setLocationRelativeTo(parent);

      infoIcon = UIManager.getIcon("OptionPane.informationIcon");
      labelInfoIcon = new JLabel(infoIcon);
      // This component is named 'infoIcon' so that the text blocks added below can position
      // themselves from infoIcon.rx. It must be added before anything that refers to it.
      add(labelInfoIcon, "name='infoIcon' x = parent.x; y = parent.y;");

      tmInfo = new TextMessage(ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.Info"), -1, 5, true, false);
      tmWarning = new TextMessage(ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.Warning"), -1, 5, true, false);
      tmInfo.applyColors(null, ClientUtils.getSystemWindowBgColor());
      tmWarning.applyColors(null, ClientUtils.getSystemWindowBgColor());
      tmInfo.getComponent().setFocusable(false);
      tmWarning.getComponent().setFocusable(false);
      labelInfoIcon.setFocusable(false);
      // The info text starts 8 pixels to the right of the icon and ends 4 pixels inside the
      // parent's width. The warning is stacked 4 pixels below the bottom of the info text.
      add(tmInfo.getComponent(), "name='info' x = infoIcon.rx + 8; y = parent.y; rx = parent.w - 4;");
      add(tmWarning.getComponent(), "name='warning' x = infoIcon.rx + 8; y = info.by + 4; rx = parent.w - 4;");

      buttonOK = new JButton(ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.OK"));
      buttonCancel = new JButton(ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.Cancel"));
      // Cancel is added first because the OK button's x is computed from buttonCancel.x, placing
      // OK 4 pixels to its left on the bottom edge.
      add(buttonCancel, "name = 'buttonCancel' y = parent.by - h; place: x =  parent.rx - w; ");
      add(buttonOK, "name = 'buttonOK' y = parent.by - h; place: x = buttonCancel.x - 4 - w;");

      setMaxLabel = new JLabel(ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.MaxChangesLable"), SwingConstants.RIGHT);
      setMaxField = new JFormattedTextField();
      // Each label is right-aligned and ends at half the dialog width, and its field starts 4
      // pixels to the right, so the labels and fields line up in two columns.
      add(setMaxLabel, "name = 'setMaxLabel' x = parent.x; y = warning.by + 10; place: rx = parent.w / 2;");
      add(setMaxField, "name = 'setMaxField' x = setMaxLabel.rx + 4; y = setMaxLabel.y - 2; w = 100;");
      setStartPosLabel = new JLabel(ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.StartPositionLabel"),
            SwingConstants.RIGHT);
      setStartPosField = new JFormattedTextField();
      add(setStartPosLabel, "name = 'setStartPosLabel' x = parent.x; y = setMaxField.by + 6; place: rx = parent.w /2;");
      add(setStartPosField,
            "name = 'setStartPosField' x = setStartPosLabel.rx + 4; y = setStartPosLabel.y - 2; w = 100;");
      setIdRegExLabel = new JLabel(ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.IdRegExLabel"),
            SwingConstants.RIGHT);
      setIdRegExField = new JFormattedTextField();
      add(setIdRegExLabel, "name = 'setIdRegExLabel' x = parent.x; y = setStartPosLabel.by + 10; place: rx = parent.w /2;");
      add(setIdRegExField,
            "name = 'setIdRegExField' x = setIdRegExLabel.rx + 4; y = setStartPosField.by + 3; w = 200;");
      setParamPrefixLabel = new JLabel(
            ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.ParamPrefixLable"), SwingConstants.RIGHT);
      setParamPrefixField = new JFormattedTextField();
      add(setParamPrefixLabel,
            "name = 'setParamPrefixLabel' x= parent.x; y = setIdRegExLabel.by + 10; place: rx = parent.w /2;");
      add(setParamPrefixField,
            "name = 'setParamPrefixField' x= setParamPrefixLabel.rx + 4; y = setIdRegExField.by + 3; w = 200;");

      // Every kind of invalid input ends up on the same error path. A negative maximum or a start
      // position below 1 throws NumberFormatException on purpose. For example, "abc" in either
      // field fails to parse, and "0" in the start position field fails the range check.
      buttonOK.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            try {
               String sMaxChanges = setMaxField.getText();
               nMaxChanges = Integer.parseInt(sMaxChanges);
               if (nMaxChanges < 0) {
                  throw new NumberFormatException();
               }

               String sStartPos = setStartPosField.getText();
               nStartPosition = Integer.parseInt(sStartPos);
               if (nStartPosition < 1) {
                  throw new NumberFormatException();
               }

               sIdRegExPattern = setIdRegExField.getText();
               sParamPrefix = setParamPrefixField.getText();
               // The result is set before dispose(), so when the blocking modal setVisible
               // returns, the caller sees OK.
               result = OK;
               dispose();
            } catch (NumberFormatException ex) {
               JOptionPane.showMessageDialog(URIAnalyserConfigDialog.this, ModuleVSE.resources
                     .get("HTTPRestDPH.editor.AnalyserProperties.URIAnalyserConfigError.message"), ModuleVSE.resources
                     .get("HTTPRestDPH.editor.AnalyserProperties.URIAnalyserConfigError.title"), JOptionPane.ERROR_MESSAGE);
            }
         }
      });

      buttonCancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            result = CANCEL;
            dispose();
         }
      });
   }

   /**
    * The fields are refilled from the stored values on every call, including setVisible(false). A
    * dialog shown again therefore shows the last accepted or set values, not unsaved edits.
    */
   @Override
   public void setVisible(boolean bVisible) {
      // The stored numbers are converted to text here, and the OK handler parses that text back
      // when the dialog is confirmed.
      setMaxField.setText(new Integer(nMaxChanges).toString());
      setStartPosField.setText(new Integer(nStartPosition).toString());
      setIdRegExField.setText(sIdRegExPattern);
      setParamPrefixField.setText(sParamPrefix);

      String sMaxChangesToolTip = ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.MaxChangesToolTip");
      setMaxLabel.setToolTipText(sMaxChangesToolTip);
      setMaxField.setToolTipText(sMaxChangesToolTip);

      String sSetStartPosToolTip = ModuleVSE.resources
            .get("HTTPRestDPH.editor.AnalyserProperties.StartPositionToolTip");
      setStartPosField.setToolTipText(sSetStartPosToolTip);
      setStartPosLabel.setToolTipText(sSetStartPosToolTip);

      String sIdRegExToolTip = ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.IdRegExToolTip");
      setIdRegExField.setToolTipText(sIdRegExToolTip);
      setIdRegExLabel.setToolTipText(sIdRegExToolTip);

      String sParamPrefixToolTip = ModuleVSE.resources.get("HTTPRestDPH.editor.AnalyserProperties.ParamPrefixToolTip");
      setParamPrefixField.setToolTipText(sParamPrefixToolTip);
      setParamPrefixLabel.setToolTipText(sParamPrefixToolTip);

      // Making OK the default button lets Enter run the same validation as clicking OK.
      getRootPane().setDefaultButton(buttonOK);
      // For this modal dialog, calling with true blocks here until a button handler disposes the
      // dialog.
      super.setVisible(bVisible);
   }
}
