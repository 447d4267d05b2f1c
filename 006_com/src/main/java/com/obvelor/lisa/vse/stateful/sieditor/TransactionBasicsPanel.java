/*
 * Shows and edits the basic settings of one transaction: navigation tolerance, match tolerance,
 * operation, and two node-only flags. setTransaction loads values from a Transaction into the
 * controls, hasChanged compares the controls with that transaction, and save writes them back. The
 * operation is shown either as a free text field or as a combo box of valid operations, chosen by
 * setOperationValidationStyle from the current Protocol. The config button opens a checkable popup
 * of protocols, and picking one from it switches that style. Edits to the operation fire a
 * RequestDataChangedEvent when the field loses focus or the combo fires an action.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.vse.stateful.model.MatchTolerance;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.protocol.Protocol;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.RequestOperationValidationStyle;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * Query controls for things like {@link Request#getOperation() operation}, {@link MatchTolerance}, etc.
 */
final class TransactionBasicsPanel extends JPanel
                                   implements FocusListener,
                                              ActionListener
{
   @NonNls
   public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

   
   //========================================================================
   // STATIC FIELDS
   //========================================================================
   private static final String INFO_KEY = "lisa.vse.info.object";
   
   
   //========================================================================
   // INSTANCE FIELDS
   //========================================================================
   private Transaction transaction;
   /**
    * Holds the same object as transaction when it is a TransactionNode, otherwise null; node-only
    * controls are shown, and later read or written, only when this is non-null.
    */
   private TransactionNode transactionNode;
   /**
    * Protocol currently checked in the config popup; null means the no-protocol entry.
    */
   private ProtocolInfo protocolInfo;

   private JLabel ntLabel;
   
   // Tweaks
   private JComboBox navigationTolerance;
   private JComboBox matchTolerance;
   private JTextField textOperation;
   /**
    * Value last passed to setOperation, and the field text right after that call; getOperation
    * uses the pair to tell an untouched field from an edited one.
    */
   private String shadowTextOperationOriginal;
   private String shadowTextOperationText;
   private JComboBox choiceOperation;
   private JButton config;
   private JCheckBox allowDupSpecifics;
   private JCheckBox neverBecomeCurrent;
   
   /**
    * Owner that is told when the navigation tolerance selection changes.
    */
   private TransactionsPanel transactionsPanel;
   
   
   //========================================================================
   // CONSTRUCTORS
   //========================================================================
   private static DefaultComboBoxModel createMatchToleranceModel(final boolean forMeta)
   {
      DefaultComboBoxModel model = new DefaultComboBoxModel(MatchTolerance.values());
      
      // When forMeta is true, EXACT is removed, so the list holds every other MatchTolerance
      // value. setTransaction passes true whenever the transaction is a TransactionNode.
      if(forMeta)
      {
         model.removeElement(MatchTolerance.EXACT);
      }
      
      return model;
   }
   
   
   /**
    * Creates the panel.
    * 
    * @param tp owning transactions panel
    * @param editor editor supplying the initial protocol
    */
   TransactionBasicsPanel(final TransactionsPanel tp, final ServiceImageEditor editor)
   {
      super(new ExpressionLayout(TransactionBasicsPanel.class.getSimpleName()));
      this.transactionsPanel = tp;
      
      this.transactionNode = null;
      this.transaction = null;
      
      // Runs with transaction still null, so setOperationValidationStyle leaves the operation
      // control editable.
      setup(editor);
   }

   
   //========================================================================
   // SETUP
   //========================================================================
   private void setup(final ServiceImageEditor editor)
   {
      this.ntLabel = new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.transaction.nav.tol")); //$NON-NLS-1$
      this.navigationTolerance = new JComboBox(NavigationTolerance.values());
      // Starts with the model that omits EXACT; setTransaction swaps in a fresh model for each
      // transaction.
      this.matchTolerance = new JComboBox(createMatchToleranceModel(true));
      this.textOperation = new JTextField(10);
      this.choiceOperation = new JComboBox();
      this.config = ButtonManager.makeIconButton(ModuleLegacy.resources.get("vse.trafficeditor.operation.config.tip"), //$NON-NLS-1$
                                              ModuleLegacy.resources.getIcon("vse.trafficeditor.operation.config.icon"), //$NON-NLS-1$
                                              this);
      this.allowDupSpecifics = new JCheckBox(ModuleLegacy.resources.get("vse.trafficeditor.transaction.allow.dups")); //$NON-NLS-1$
      this.neverBecomeCurrent = new JCheckBox(ModuleLegacy.resources.get("vse.trafficeditor.transaction.never.be.current")); //$NON-NLS-1$
      
      setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
      add("ntLabel", this.ntLabel); //$NON-NLS-1$
      add("nt", this.navigationTolerance); //$NON-NLS-1$
      add("mtLabel", new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.transaction.match.tol"))); //$NON-NLS-1$
      add("mt", this.matchTolerance); //$NON-NLS-1$
      add("opLabel", new LisaLabel(ModuleLegacy.resources.get("vse.trafficeditor.transaction.operation"))); //$NON-NLS-1$
      add("op_1", this.textOperation); //$NON-NLS-1$
      add("op_2", this.choiceOperation); //$NON-NLS-1$
      add("config", this.config); //$NON-NLS-1$
      add("allowDups", this.allowDupSpecifics); //$NON-NLS-1$
      add("neverBeCurrent", this.neverBecomeCurrent); //$NON-NLS-1$
      
      // The text field reports changes through focusLost and the combo through its action event,
      // so operation edits are only noticed when the user leaves the field or commits a choice.
      this.navigationTolerance.addActionListener(this);
      this.textOperation.addFocusListener(this);
      this.choiceOperation.addActionListener(this);
      
      final String className = editor.getROVSClassName();
      // A null class name means no protocol, which selects the plain text field.
      this.protocolInfo = className == null ? null : ProtocolInfo.getProtocolInfo(className);
      setOperationValidationStyle((this.protocolInfo == null ? null : this.protocolInfo.createProtocol()));
   }
   
   
   //========================================================================
   // OTHER PUBLIC APIS
   //========================================================================
   /**
    * Toggle display between JTextField and JComboBox.
    * 
    * @param protocol may be null
    */
   void setOperationValidationStyle(final Protocol protocol)
   {
      // Without a protocol the style is NONE, so the free text field is shown and validOperations
      // stays null.
      final RequestOperationValidationStyle style = protocol == null
                                                    ? RequestOperationValidationStyle.NONE
                                                    : protocol.getRequestOperationValidationStyle();
      final String [] validOperations = protocol == null ? null : protocol.getRequestOperations();
      final boolean showText = (style == RequestOperationValidationStyle.NONE);
      // Read before the controls are swapped, so the operation typed or selected in the old
      // control carries over into the new one.
      final String currentOperation = getOperation();
      // With no transaction loaded this counts as a node, so the control stays editable.
      final boolean node = this.transaction == null ? true : (this.transaction instanceof TransactionNode);

      this.textOperation.setVisible(showText);
      this.choiceOperation.setVisible(!showText);

      if(showText)
      {
         setOperation(currentOperation);
         this.textOperation.setEditable(node);
      }
      else
      {
         this.choiceOperation.setModel(new DefaultComboBoxModel(validOperations));
         // Only the OPEN style lets the user type an operation outside the protocol's list; any
         // other non-NONE style limits the choice to that list.
         this.choiceOperation.setEditable((style == RequestOperationValidationStyle.OPEN));
         this.choiceOperation.setSelectedItem(currentOperation);
         this.choiceOperation.setEnabled(node);
      }
      
      final ServiceImageEditor editor = ServiceImageEditor.getEditor(this);
      if(editor != null)
      {
         // Tells the enclosing editor which protocol class is now active; nothing is reported
         // while the panel is not yet inside an editor.
         editor.rovsChanged((protocol == null ? null : protocol.getClass().getName()));
      }
   }
   
   private void setOperation(final String operation)
   {
      // The original is stored before setText, so getOperation can return it exactly (for example
      // null) while the user has not edited the text.
      this.shadowTextOperationOriginal = operation;
      this.textOperation.setText(operation);
      this.shadowTextOperationText = this.textOperation.getText();
   }
   
   
   /**
    * Update panel with properties from new Transaction.
    * 
    * @param transaction
    */
   void setTransaction(final Transaction transaction)
   {
      this.transaction = transaction;
      // Later reads of transactionNode in hasChanged and save rely on this staying in step with
      // transaction.
      this.transactionNode = (transaction instanceof TransactionNode ? (TransactionNode)transaction : null);
      
      // A null transaction changes only the stored references; the controls keep showing the
      // previous values.
      if(transaction != null)
      {
         final Request request = transaction.getRequest();
         // The navigation tolerance and the never-current box apply only to a node that belongs to
         // a conversation.
         final boolean conversational = (this.transactionNode != null
                                            && this.transactionNode.getConversation() != null);

         this.ntLabel.setVisible(conversational);
         this.navigationTolerance.setVisible(conversational);
         
         /*
          * NavigationTolerance selection:
          *   - Conversations:
          *      - Use selection if in saved data
          *      - Use default if not
          *   - Meta:
          *      - Not visible
          */
         if(conversational)
         {
            if(this.transactionNode != null && this.transactionNode.getNavigationTolerance() != null)
            {
               this.navigationTolerance.setSelectedItem(this.transactionNode.getNavigationTolerance());
            }
            else
            {
               this.navigationTolerance.setSelectedItem(NavigationTolerance.DEFAULT);
            }
         }
         
         // A fresh model is needed because the set of offered tolerances depends on whether the
         // transaction is a node.
         this.matchTolerance.setModel(createMatchToleranceModel(this.transactionNode != null));
         this.matchTolerance.setSelectedItem(request.getMatchTolerance());
         
         // Loads the operation into whichever control setOperationValidationStyle made visible;
         // only nodes may edit it.
         if(this.textOperation.isVisible())
         {
            setOperation(request.getOperation());
            this.textOperation.setEditable(this.transactionNode != null);
         }
         else
         {
            this.choiceOperation.setSelectedItem(request.getOperation());
            this.choiceOperation.setEnabled(this.transactionNode != null);
         }
         
         this.allowDupSpecifics.setVisible(this.transactionNode != null);
         this.allowDupSpecifics.setSelected(this.transactionNode != null && this.transactionNode.isAllowDupSpecifics());
         
         // The never-current box is shown for any conversational node but can only be changed when
         // the node has a parent.
         this.neverBecomeCurrent.setEnabled(conversational
                                               && this.transactionNode != null
                                               && this.transactionNode.getParent() != null);
         this.neverBecomeCurrent.setVisible(conversational);
         this.neverBecomeCurrent.setSelected(this.transactionNode != null
                                                && this.transactionNode.isDeclineBeingCurrent());
      }
   }

   
   //========================================================================
   // EVENTS
   //========================================================================
   /* (non-Javadoc)
    * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
    */
   @Override
   public void focusGained(final FocusEvent event)
   {
      // no-op
   }

   
   /* (non-Javadoc)
    * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
    */
   @Override
   public void focusLost(final FocusEvent event)
   {
      final String operation = getOperation();
      
      // A null operation never fires; otherwise the event fires only if the text differs from what
      // the request holds, so leaving an unedited field stays silent.
      if(this.transaction != null && operation != null)
      {
         final Request request = this.transaction.getRequest();
         final boolean opChanged = !operation.equals(request.getOperation());
         
         if(opChanged)
         {
            TransactionEditor.fireRequestDataChangedEvent(new RequestDataChangedEvent(this));
         }
      }
   }

   
   /* (non-Javadoc)
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   @Override
   public void actionPerformed(final ActionEvent event)
   {
      final Object source = event.getSource();
      // Read for every source; it is non-null only for popup items that carry a protocol.
      ProtocolInfo info = (ProtocolInfo)(((JComponent)source).getClientProperty(INFO_KEY));
      
      if(source == this.navigationTolerance)
      {
         navigationToleranceChanged();
      }
      else if(source == this.config)
      {
         showProperPopup();
      }
      else if(source == this.choiceOperation)
      {
         // A combo selection is handled like leaving the text field; focusLost does not use its
         // event argument, so null is passed.
         focusLost(null);
      }
      else if(source instanceof JMenuItem)
      {
         final Protocol protocol = (info == null ? null : info.createProtocol());
         this.protocolInfo = info;
         setOperationValidationStyle(protocol);
      }
   }
   
   
   private void navigationToleranceChanged()
   {
      final NavigationTolerance tolerance = (NavigationTolerance)this.navigationTolerance.getSelectedItem();
      this.transactionsPanel.navigationToleranceChanged(tolerance);
   }
   
   
   private void showProperPopup()
   {
      // The array of names passed here sets which protocols the popup offers, after the leading
      // no-protocol entry.
      final ProtocolInfo[] protocolInfos = ProtocolInfo.getProtocolInfos(new String [] {
    		  "OPCON" //$NON-NLS-1$
      });
      final JPopupMenu popup = new JPopupMenu();
      popup.add(createItem(ModuleLegacy.resources.get("vse.trafficeditor.operation.no.protocol"), null, null)); //$NON-NLS-1$
      
      for(ProtocolInfo info  : protocolInfos)
      {
         popup.add(createItem(info.toString(), info.getDescription(), info));
      }
      
      popup.pack();
      
      final Dimension pref = popup.getPreferredSize();
      // Lines the popup's right edge up with the button's right edge and puts it just under the
      // button. Example: button at x 200, width 24, popup width 150 gives x 74. The coordinates
      // are in the parent's space, which is why the popup is shown on config.getParent().
      final int x = this.config.getX() + this.config.getWidth() - pref.width;
      final int y = this.config.getY() + this.config.getHeight();
      
      popup.show(this.config.getParent(), x, y);
   }
   
   
   private JMenuItem createItem(final String text, final String tip, final ProtocolInfo info)
   {
      // The no-protocol item is checked when no protocol is active; any other item is checked when
      // its info equals the active protocolInfo.
      final boolean checked = (info == null && this.protocolInfo == null)
                                 || (info != null && info.equals(this.protocolInfo));
      final JCheckBoxMenuItem item = new JCheckBoxMenuItem(text, checked);
      item.setToolTipText(tip);
      
      if(info != null)
      {
         item.putClientProperty(INFO_KEY, info);
      }
      
      item.addActionListener(this);
      return item;
   }
   
   
   //========================================================================
   // INTERNAL APIS
   //========================================================================
   /**
    * Pick the proper operation element.  Do not trim the text field in case
    * user wants space.
    * 
    * @return the operation, may be null
    */
   String getOperation()
   {
      // The text field is visible exactly when the validation style is NONE, so this picks the
      // control the user is actually editing.
      if(this.textOperation.isVisible())
      {
         final String textOp = this.textOperation.getText();
      	// If the text still equals what setOperation left in the field, the stored original is
      	// returned instead. This keeps a null operation, shown as an empty field, from coming back
      	// as an empty string and looking like a change.
      	return textOp.equals(this.shadowTextOperationText)
      	         ? this.shadowTextOperationOriginal
      	         : textOp;
      }

      final String operation = (String)this.choiceOperation.getSelectedItem();
      
      // Combo values are trimmed, unlike the text field, whose spaces are kept.
      return operation == null ? null : operation.trim();
   }
   
   
   /**
    * Do we have a filled transaction with differing data?
    * 
    * @return true if dirty
    */
   boolean hasChanged()
   {
      final String operation = getOperation();
      
      if(this.transaction != null && operation != null)
      {
         final Request request = this.transaction.getRequest();
         
         if(this.navigationTolerance.isVisible()
               && this.navigationTolerance.getSelectedItem() != null)
         {
            // transactionNode is non-null here because the navigation control is only made visible
            // for conversational nodes.
            final NavigationTolerance savedTolerance = this.transactionNode.getNavigationTolerance();
            // A missing saved tolerance counts as DEFAULT, the same value setTransaction selects
            // in that case, so a freshly loaded node is not reported dirty.
            if(!this.navigationTolerance.getSelectedItem().equals(savedTolerance == null ? NavigationTolerance.DEFAULT : savedTolerance))
            {
               return true;
            }
         }
         
         if(this.matchTolerance.getSelectedItem() != null)
         {
            if(!this.matchTolerance.getSelectedItem().equals(request.getMatchTolerance()))
            {
               return true;
            }
         }
         
         if(!operation.equals(request.getOperation()))
         {
            return true;
         }
         
         // Visibility is the guard for the node-only fields: each is visible only when
         // transactionNode is non-null.
         if(this.allowDupSpecifics.isVisible())
         {
            if(this.allowDupSpecifics.isSelected() != this.transactionNode.isAllowDupSpecifics())
            {
               return true;
            }
         }
         
         if(this.neverBecomeCurrent.isVisible())
         {
            if(this.neverBecomeCurrent.isSelected() != this.transactionNode.isDeclineBeingCurrent())
            {
               return true;
            }
         }
      }
      
      return false;
   }
   
   
   /**
    * Push data into current {@link Transaction}.
    */
   void save()
   {
      if(this.transaction != null)
      {
         final Request request = this.transaction.getRequest();

         if(this.navigationTolerance.isVisible())
         {
            this.transactionNode.setNavigationTolerance((NavigationTolerance)this.navigationTolerance.getSelectedItem());
         }
         
         request.setMatchTolerance((MatchTolerance)this.matchTolerance.getSelectedItem());
         // Goes through getOperation, so an unedited text field writes back the original value,
         // including null.
         request.setOperation(getOperation());
         
         if(this.allowDupSpecifics.isVisible())
         {
            this.transactionNode.setAllowDupSpecifics(this.allowDupSpecifics.isSelected());
         }
         
         if(this.neverBecomeCurrent.isVisible())
         {
            this.transactionNode.setDeclineBeingCurrent(this.neverBecomeCurrent.isSelected());
         }
      }
   }
}
