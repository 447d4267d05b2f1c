/*
 * A non-modal frame that rewrites text matches inside transactions: response bodies, and
 * optionally response metadata, request arguments, attributes, request metadata and specifics.
 * Each constructor sets only one owner (a conversation editor, a stateless list or a transaction
 * list), and that owner decides the scopes offered, where "this transaction" comes from and how
 * the view is refreshed. Replace reads the form, dispatches on the scope, counts changed values,
 * refreshes the owner when anything changed and reports the count. Whole-image runs go through a
 * processing dialog that calls doCallback, which returns its count through imageChanges.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.text.RegexUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Search and replace dialog.  Handles conversation, stateless and entire
 * image searches.
 */
final class SearchAndReplaceDialog extends JFrame implements ActionListener , ProcessingCallback
{

    /**
     * Scopes offered to the two list-based constructors, which have no tree for the child or
     * conversation scopes to walk.
     */
    private static final SearchScope[]  TRANSACTION_SCOPES = { SearchScope.THIS_TRANSACTION, SearchScope.ENTIRE_IMAGE };
    private ServiceImage                serviceImage;
    private ConversationEditor          editor;
    private StatelessListPanel          statelessList;
    private TransactionListPanel        transactionList;
    private JTextField                  searchText;
    private JTextField                  replaceText;
    private JComboBox                   scope;
    private JCheckBox                   regex;
    private JCheckBox                   specifics;
    private JCheckBox                   arguments;
    private JCheckBox                   attributes;
    private JCheckBox                   requestMetaData;
    private JCheckBox                   responseMetaData;
    /**
     * Pattern and replacement captured on each Replace click and read by every helper during that
     * pass.
     */
    private transient String            search;
    private transient String            replace;
    /**
     * Filled by doCallback during a whole-image run and returned by handleFullImage, since the
     * callback cannot return a value.
     */
    private transient int               imageChanges;

    SearchAndReplaceDialog(ConversationEditor editor, ServiceImage serviceImage)
    {
        super(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.title", new String[0])); //$NON-NLS-1$
        this.editor = editor;

        // A conversation-bound dialog offers every SearchScope and starts on the whole
        // conversation.
        init(serviceImage, SearchScope.values(), SearchScope.THIS_CONVERSATION);
    }

    SearchAndReplaceDialog(StatelessListPanel statelessList, ServiceImage serviceImage)
    {
        super(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.title", new String[0])); //$NON-NLS-1$
        this.statelessList = statelessList;

        init(serviceImage, TRANSACTION_SCOPES, SearchScope.THIS_TRANSACTION);
    }

    SearchAndReplaceDialog(TransactionListPanel transactionList, ServiceImage serviceImage)
    {
        super(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.title", new String[0])); //$NON-NLS-1$
        this.transactionList = transactionList;

        init(serviceImage, TRANSACTION_SCOPES, SearchScope.THIS_TRANSACTION);
    }

    /**
     * Builds the form with every field check box selected and regex off, then packs and shows the
     * frame, so constructing the dialog is enough to display it.
     */
    private void init(ServiceImage serviceImage, SearchScope[] scopes, SearchScope scopeToSelect)
    {
        this.serviceImage = serviceImage;

        searchText = new JTextField(16);
        replaceText = new JTextField(16);
        scope = new JComboBox(scopes);
        regex = new JCheckBox(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.regex", new String[0]), false); //$NON-NLS-1$
        specifics = new JCheckBox(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.specifics", new String[0]), true); //$NON-NLS-1$
        arguments = new JCheckBox(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.args", new String[0]), true); //$NON-NLS-1$
        attributes = new JCheckBox(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.attrs", new String[0]), true); //$NON-NLS-1$
        requestMetaData = new JCheckBox(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.req.meta", new String[0]), true); //$NON-NLS-1$
        responseMetaData = new JCheckBox(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.resp.meta", new String[0]), true); //$NON-NLS-1$

        scope.setSelectedItem(scopeToSelect);

        JComponent content = (JComponent) getContentPane();
        OkCancelPanel okc = new OkCancelPanel(this);
        okc.getOk().setText(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.replace", new String[0])); //$NON-NLS-1$
        // These action commands are the strings actionPerformed dispatches on.
        okc.getOk().setActionCommand("replace"); //$NON-NLS-1$
        okc.getCancel().setText(ModuleLegacy.resources.get("common.close.b", new String[0])); //$NON-NLS-1$
        okc.getCancel().setActionCommand("cancel"); //$NON-NLS-1$

        content.setLayout(new ExpressionLayout("SearchAndReplaceDialog")); //$NON-NLS-1$
        content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        content.add("searchLabel", new JLabel(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.search.label", new String[0]), JLabel.RIGHT)); //$NON-NLS-1$ //$NON-NLS-2$
        content.add("search", searchText); //$NON-NLS-1$
        content.add("replaceLabel", new JLabel(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.replace.label", new String[0]), JLabel.RIGHT)); //$NON-NLS-1$ //$NON-NLS-2$
        content.add("replace", replaceText); //$NON-NLS-1$
        content.add("scopeLabel", new JLabel(ModuleLegacy.resources.get("vse.trafficeditor.find.replace.scope", new String[0]), JLabel.RIGHT)); //$NON-NLS-1$ //$NON-NLS-2$
        content.add("scope", scope); //$NON-NLS-1$
        content.add("regex", regex); //$NON-NLS-1$
        content.add("specifics", specifics); //$NON-NLS-1$
        content.add("arguments", arguments); //$NON-NLS-1$
        content.add("attributes", attributes); //$NON-NLS-1$
        content.add("reqMD", requestMetaData); //$NON-NLS-1$
        content.add("respMD", responseMetaData); //$NON-NLS-1$
        content.add("okc", okc); //$NON-NLS-1$

        // Enter triggers Replace and Escape triggers Close.
        ITKODialog.assignEnterEscButtons(content, okc.getOk(), okc.getCancel());

        // Closing the window goes through the overridden dispose, so the owner is notified on
        // every close path.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        pack();
        setLocationRelativeTo(null);
        setResizable(false);
        setVisible(true);
    }

    public void actionPerformed(ActionEvent ae)
    {
        String cmd = ae.getActionCommand();

        if (cmd.equals("replace")) //$NON-NLS-1$
        {
            doSearchAndReplace();
        }
        else if (cmd.equals("cancel")) //$NON-NLS-1$
        {
            dispose();
        }
    }

    private void doSearchAndReplace()
    {
        SearchScope searchScope = (SearchScope) scope.getSelectedItem();
        int changes = 0;
        String key;
        Object[] args;

        /*
         * a search string that's not formatted as a pattern may contain
         * characters that are interpreted as regex characters - kind of a bad
         * thang for patterns or the like...
         */
        search = regex.isSelected() ? searchText.getText() : Pattern.quote(searchText.getText());
        // Without regex, "a.b" is quoted and matches only the literal "a.b", never "axb".
        replace = replaceText.getText();

        switch (searchScope)
        {
            case THIS_TRANSACTION:
                // "This transaction" is resolved according to whichever owner the dialog was built
                // for.
                if (editor != null) // conversation-related?
                {
                    changes = handleConversationTransaction(true, false);
                }
                else if (statelessList != null) // stateless?
                {
                    changes = handleStatelessTransaction();
                }
                else
                // must be image transaction
                {
                    changes = handleTransaction();
                }
                break;
            // These two scopes exist only in the conversation constructor's list, where editor is
            // set.
            case THIS_TRANSACTION_AND_CHILDREN:
                changes = handleConversationTransaction(true, true);
                break;
            case THIS_CONVERSATION:
                changes = handleConversationTransaction(false, true);
                break;
            case ENTIRE_IMAGE:
                changes = handleFullImage();
                break;
            default:
                break;
        }

        // The owner is refreshed only when something changed, but the count message is always
        // shown, including for zero; exactly one change uses the singular message key.
        if (changes > 0)
        {
            refreshAfterChanges();
        }
        key = changes == 1 ? "vse.trafficeditor.find.replace.changes.1" : "vse.trafficeditor.find.replace.changes.2"; //$NON-NLS-1$ //$NON-NLS-2$
        args = new Object[] { new Integer(changes) };
        LisaGuiPanel.infoMsg(this, ServiceImageEditor.TITLE, ModuleLegacy.resources.get(key, args));
    }

    /**
     * When selected is true the pass starts at the selected node, otherwise at the root; recurse
     * walks the subtree beneath it. With no node, the count is 0.
     */
    private int handleConversationTransaction(boolean selected, boolean recurse)
    {
        TransactionTreeNode node = selected ? editor.getSelectedNode() : editor.getRootNode();
        int changes = 0;

        if (node != null)
        {
            changes = handleNode(node, recurse);
        }

        return changes;
    }

    /**
     * Counts the node's own transaction plus its specifics, then recurses depth-first through the
     * children in index order.
     */
    private int handleNode(TransactionTreeNode node, boolean recurse)
    {
        int changes = doSearchAndReplace(node) + handleSpecifics(node);
        TransactionTreeNode child;

        if (recurse)
        {
            for (int loop = 0; loop < node.getChildCount(); loop++)
            {
                child = (TransactionTreeNode) node.getChildAt(loop);
                changes += handleNode(child, recurse);
            }
        }

        return changes;
    }

    private int handleStatelessTransaction()
    {
        TransactionProxy proxy = statelessList.getSelectedTransaction();
        int changes = 0;

        if (proxy != null)
        {
            changes = doSearchAndReplace(proxy) + handleSpecifics(proxy);
        }

        return changes;
    }

    private int handleTransaction()
    {
        TransactionProxy proxy = transactionList.getSelectedTransaction();
        int changes = 0;

        if (proxy != null)
        {
            changes = doSearchAndReplace(proxy);
            // Specifics are searched only when the list reports a node selection.
            if (transactionList.isNodeSelected())
            {
                changes += handleSpecifics(proxy);
            }
        }

        return changes;
    }

    /**
     * Adds nothing unless the specifics box is ticked; specifics are plain transactions, so no
     * tree display is refreshed for them.
     */
    private int handleSpecifics(TransactionProxy proxy)
    {
        int changes = 0;

        if (specifics.isSelected())
        {
            for (Transaction specific : proxy.getTransactionNode().getSpecifics())
            {
                int count = doSearchAndReplace(specific);
                changes += count;
            }
        }

        return changes;
    }

    private int doSearchAndReplace(TransactionProxy proxy)
    {
        Transaction transaction = proxy.getTransaction();
        int changes = doSearchAndReplace(transaction);

        // Only tree nodes redraw their own display; list entries are refreshed later through the
        // owner.
        if (changes > 0 && proxy instanceof TransactionTreeNode)
        {
            ((TransactionTreeNode) proxy).refresh();
        }

        return changes;
    }

    /**
     * Unsaved edits must be saved first; declining the prompt or a failed save skips the pass and
     * returns 0.
     */
    private int handleFullImage()
    {
        // The ancestor lookup starts from whichever owner is set.
        ServiceImageEditor siEditor = ServiceImageEditor.getEditor(editor == null ? (statelessList == null ? transactionList : statelessList) : editor);
        boolean proceed = true;

        // Reset so that a skipped run returns 0 instead of an earlier count; if processing throws,
        // the error is shown and the partial count gathered so far is returned.
        imageChanges = 0;
        if (siEditor.hasChanged())
        {
            proceed = LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.find.replace.image.warning", new String[0])); //$NON-NLS-1$
            if (proceed)
            {
                proceed = siEditor.saveChanges(false);
            }
        }

        if (proceed)
        {
            try
            {
                LisaGuiPanel.doProcessingDialog(ServiceImageEditor.TITLE, LisaFrame.getInstance(), ModuleLegacy.resources.get("vse.trafficeditor.find.replace.image.working", new String[0]), this, false); //$NON-NLS-1$
            }
            catch (Throwable e)
            {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ServiceImageEditor.TITLE, ModuleLegacy.resources.get("vse.trafficeditor.find.replace.image.error", new String[0]), e); //$NON-NLS-1$
            }
        }

        return imageChanges;
    }

    // IMPLEMENTS: ProcessingCallback
    // --------------------------------------------

    public void doCallback(Object poop) throws Throwable
    {
        Transaction starter;

        // Conversation starters are walked through all their descendants, while stateless
        // transactions are processed without recursion.
        imageChanges = 0;
        for (Conversation conversation : serviceImage.getConversations())
        {
            starter = conversation.getStarter();
            if (starter != null)
            {
                imageChanges += processTransaction(starter, true);
            }
        }

        for (Transaction transaction : serviceImage.getStatelessTransactions())
        {
            imageChanges += processTransaction(transaction, false);
        }
    }

    /**
     * Returns the transaction's changes plus those of its specifics, when enabled, and, when
     * recurse is set, of every descendant. A starter with two children, each having one changed
     * specific and one changed body, gives 2 + 2 = 4.
     */
    private int processTransaction(Transaction transaction, boolean recurse)
    {
        TransactionNode node = transaction instanceof TransactionNode ? (TransactionNode) transaction : null;
        int changes = doSearchAndReplace(transaction);

        if (node != null)
        {
            if (specifics.isSelected())
            {
                for (Transaction specific : node.getSpecifics())
                {
                    changes += doSearchAndReplace(specific);
                }
            }

            if (recurse)
            {
                for (Transaction child : node.getChildren())
                {
                    changes += processTransaction(child, recurse);
                }
            }
        }

        return changes;
    }

    /**
     * Each changed body or parameter value counts once. Binary and empty bodies are skipped,
     * response metadata is handled per response, and request fields are handled once.
     * prepareForStorage runs only when something changed.
     */
    private int doSearchAndReplace(Transaction transaction)
    {
        Request request = transaction.getRequest();
        int changes = 0;

        for (Response response : transaction.getResponses())
        {
            if (!response.isBinary())
            {
                String body = response.getBodyText();
                if (!StrUtil.isEmpty(body))
                {
                    String potential = RegexUtil.replaceAll(search, replace, body);
                    // A match replaced with identical text leaves the body equal and counts
                    // nothing.
                    if (!body.equals(potential))
                    {
                        response.setBodyText(potential);
                        changes++;
                    }
                }
            }

            if (responseMetaData.isSelected())
            {
                changes += doSearchAndReplace(response.getMetaData(), null, response);
            }
        }

        if (arguments.isSelected())
        {
            changes += doSearchAndReplace(request.getArguments(), request, null);
        }
        if (attributes.isSelected())
        {
            changes += doSearchAndReplace(request.getAttributes(), request, null);
        }
        if (requestMetaData.isSelected())
        {
            changes += doSearchAndReplace(request.getMetaData(), request, null);
        }

        if (changes > 0)
        {
            transaction.prepareForStorage();
        }

        return changes;
    }

    /**
     * Counts parameters rather than matches: with search "a" and replacement "b", the value "a-a"
     * becomes "b-b" and counts 1. Empty values are skipped.
     */
    private int doSearchAndReplace(ParameterList params, Request request, Response response)
    {
        int changes = 0;

        for (Parameter param : params)
        {
            String value = param.getValue();
            if (!StrUtil.isEmpty(value))
            {
                String potential = RegexUtil.replaceAll(search, replace, value);
                if (!value.equals(potential))
                {
                    param.setValue(potential);
                    changes++;
                }
            }
        }

        return changes;
    }

    // ---------------------------------------------------------------------------

    private void refreshAfterChanges()
    {
        TransactionEditor txnEditor = getTransactionEditor();

        if (txnEditor != null)
        {
            txnEditor.refreshUI();
        }
    }

    /**
     * Besides finding the transaction editor, marks the owner as changed and redisplays it, which
     * refreshAfterChanges relies on.
     */
    private TransactionEditor getTransactionEditor()
    {
        TransactionEditor txnEditor = null;

        if (editor != null)
        {
            editor.noteChangesMade();
            editor.layoutNodes(true);
            txnEditor = TransactionsPanel.getTransactionEditor(editor);
        }
        else if (statelessList != null)
        {
            statelessList.setHasChanged(true);
            statelessList.fireTransactionDisplayDataChanged(null);
            txnEditor = TransactionsPanel.getTransactionEditor(statelessList);
        }
        else
        {
            transactionList.setHasChanged(true);
            transactionList.fireTransactionDisplayDataChanged(null);
            txnEditor = TransactionsPanel.getTransactionEditor(transactionList);
        }

        return txnEditor;
    }

    /**
     * Tells whichever owner is set that the dialog closed before the frame is released; reached
     * from Close, Escape and the window's close button.
     */
    public void dispose()
    {
        // notify editor that search-and-replace dialog has been closed
        if (editor != null)
        {
            editor.searchAndReplaceDialogClosed();
        }
        if (statelessList != null)
        {
            statelessList.searchAndReplaceDialogClosed();
        }
        if (transactionList != null)
        {
            transactionList.searchAndReplaceDialogClosed();
        }

        super.dispose();
    }

}
