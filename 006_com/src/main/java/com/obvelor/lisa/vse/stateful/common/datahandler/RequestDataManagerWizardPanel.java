/*
 * Lets the user pick a recorded transaction, browse its request as a tree of operation, arguments,
 * attributes, metadata and body, and copy the chosen item into the selected row of a
 * RequestDataManagerEditor table. activate fills the transaction list from the wizard's line judge
 * and loads the handler's action list into the editor. save blocks moving on while the editor
 * reports an error. Selection changes in the list, tree or table, and edits to the table, all end
 * in crossVerify, which enables the three buttons. The buttons then write a data type and name, or
 * a quoted operation pattern, into the table model.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.common.datahandler.RequestDataAction.Action;
import com.obvelor.lisa.vse.stateful.common.datahandler.RequestDataAction.DataItem;
import com.obvelor.lisa.vse.stateful.common.datahandler.RequestDataAction.DataType;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.LineJudge;
import com.obvelor.lisa.vse.stateful.protocol.Marker;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.TransactionList;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Wizard panel for the RequestDataManagerProtocolHandler
 */
final class RequestDataManagerWizardPanel extends WizardStep implements ListSelectionListener,
    TreeSelectionListener, TableModelListener, ActionListener
{
    private RecordingWizard wizard;
    private RequestDataManagerProtocolHandler protocol;
    /**
     * Replaced with a fresh model on every activate, so it is null until the step first becomes
     * current.
     */
    private ListListModel<Marker> transactionsModel;
		
    /**
     * Its selection decides which transaction's request is shown in requestTree.
     */
    private JList transactionsList;
    /**
     * Its root is swapped for a new node each time the selected transaction changes.
     */
    private DefaultTreeModel requestModel;
    private JTree requestTree;
    private JButton setSource;
    private JButton setTarget;
    private JButton setMatchOperation;
    /**
     * Table column 0 holds the Action. Columns 1 and 3 take the source type and name, columns 5
     * and 6 the target type and name, and column 8 the operation pattern.
     */
    private RequestDataManagerEditor editor;

    /**
     * Construct a new RequestDataManagerWizardPanel
     * @param wizard The recording wizard.
     * @param protocol The RequestDataManager assigned to this wizard.
     */
    public RequestDataManagerWizardPanel(RecordingWizard wizard, RequestDataManagerProtocolHandler protocol) {
        this.wizard = wizard;
        this.protocol = protocol;
        // setup hands this.protocol to the TransactionList, so the field must be assigned before
        // this call.
        setup(wizard.getTransportProtocol());
    }

    private void setup(TransportProtocol transportProtocol) {
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        this.transactionsList = new TransactionList(transportProtocol, protocol, true);
        this.transactionsList.setVisibleRowCount(10);
        this.transactionsList.addListSelectionListener(this);
				
        // Placeholder root; it is hidden by setRootVisible(false), so its children look like
        // top-level rows.
        this.requestModel = new DefaultTreeModel(new DefaultMutableTreeNode("<root>"));
        this.requestTree = new JTree(requestModel);
        this.setSource = new JButton(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.1", new String[0]));
        this.setTarget = new JButton(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.2", new String[0]));
        this.setMatchOperation = new JButton(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.3", new String[0]));
        this.editor = new RequestDataManagerEditor();
				
        renderer.setLeafIcon(null);
        renderer.setClosedIcon(null);
        renderer.setOpenIcon(null);

        requestTree.setRootVisible(false);
        requestTree.setShowsRootHandles(true);
        requestTree.setCellRenderer(renderer);
        // Single selection lets setDataItem act on exactly one path.
        requestTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        requestTree.getSelectionModel().addTreeSelectionListener(this);
				
        // All buttons start disabled and only crossVerify enables them, once a table row and a
        // suitable tree item or transaction are selected.
        setSource.setEnabled(false);
        setSource.setToolTipText(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.4", new String[0]));
        setSource.addActionListener(this);
        setTarget.setEnabled(false);
        setTarget.setToolTipText(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.5", new String[0]));
        setTarget.addActionListener(this);
        setMatchOperation.setEnabled(false);
        setMatchOperation.setToolTipText(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.6", new String[0]));
        setMatchOperation.addActionListener(this);
				
        // Table edits and table row selection both feed crossVerify. Row selection arrives through
        // the same valueChanged(ListSelectionEvent) as the transaction list, which is why that
        // handler checks the event source.
        editor.getTable().getModel().addTableModelListener(this);
        editor.getTable().getSelectionModel().addListSelectionListener(this);
				
        setLayout(new ExpressionLayout());
        add(ClientUtils.makeTitleLabel(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.7", new String[0])), "name = 'transactionsTitle'; place: w = parent.w / 2 - 2");
        add(ClientUtils.makeTitleLabel(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.8", new String[0])), "name = 'requestTitle'; x = transactionsTitle.rx + 4; rx = parent.rx");
        // The transaction list ends two thirds down the panel; the actions title and the editor
        // fill the space below it.
        add(new JScrollPane(transactionsList), "name = 'transactions'; y = transactionsTitle.by + 1; place: rx = transactionsTitle.rx; by = parent.h * 2 / 3");
        add(new JScrollPane(requestTree), "name = 'request'; x = requestTitle.x; y = transactions.y; place: rx = parent.rx; by = setSource.y - 4");
        // Centres the three buttons under the request title. 8 is the two 4-pixel gaps between
        // buttons, so a 400-wide title with buttons 100, 100 and 120 wide gives an offset of (400
        // - 320 - 8) / 2 = 36.
        add(setSource, "name = 'setSource'; size: x = requestTitle.x; y = request.by + 4; place: x = requestTitle.x + ((requestTitle.w - w - setTarget.w - setMatch.w - 8) / 2); y = actionsTitle.y - h - 4");
        add(setTarget, "name = 'setTarget'; x = setSource.rx + 4; y = setSource.y");
        add(setMatchOperation, "name = 'setMatch'; x = setTarget.rx + 4; y = setTarget.y");
        add(ClientUtils.makeTitleLabel(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.9", new String[0])), "name = 'actionsTitle'; y = transactions.by + 4; rx = parent.rx");
        add(editor, "name = 'editor'; y = actionsTitle.by + 1; place: rx = parent.rx; by = parent.by");
    }

    /**
     * Get some informative text for the user that will appear at the top of
     * the wizard panel.
     * @return The header component.
     */
    public Component getHeaderComponent() {
        // Builds a new component on every call.
        return new TextMessage(ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.10", new String[0]), true).getComponent();
    }
		
    /**
     * Called when this wizard step becomes current.
     */
    @Override
    public void activate() {
        LineJudge lineJudge = wizard.getLineJudge();
        List<Marker> markers = new LinkedList<>();
				
        this.transactionsModel = new ListListModel<>(markers);
        // Conversational transactions come first, then stateless ones, in the order the line judge
        // returns them.
        this.transactionsModel.addAll(lineJudge.getConversationalTransactions());
        this.transactionsModel.addAll(lineJudge.getStatelessTransactions());
        this.transactionsList.setModel(transactionsModel);
				
        // The editor edits the handler's own action list, so table changes act on protocol's
        // actions.
        this.editor.setActions(protocol.getActionList());
        this.wizard.resetAllMarkerDisplays(protocol);
    }

    /**
     * Called when the user hits Next or Finish so the wizard panel can validate
     * the state of the panel.
     * @return True if the state was valid.
     */
    @Override
    public boolean save() {
        // Null means valid; any other value is the message shown to the user.
        String message = this.editor.isEditorValid();
        if (message != null)
            LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
        // Returning false keeps the wizard on this step.
        return message == null;
    }

    /*
     * Event handlers ------------------------------------------------------------
     */
    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Skips the intermediate events fired while a selection is still being dragged.
        if (!event.getValueIsAdjusting()) {
            Object o = event.getSource();
            // Only a change in the transaction list rebuilds the tree; a table row change just
            // re-checks the buttons.
            if (o == this.transactionsList)
                rebuildRequestTree();
            this.crossVerify();
        }
    }
		
    private void rebuildRequestTree() {
        DefaultMutableTreeNode requestRoot = new DefaultMutableTreeNode("<root>");
        // Null when no transaction is selected; the tree is then left empty.
        Marker marker = (Marker)this.transactionsList.getSelectedValue();
        Transaction transaction = marker == null ? null :
            marker.getTransaction(this.wizard.getRecordingSession().getTestExec(),
                                  this.wizard.getTransportProtocol(),
                                  this.protocol);

        // getTransaction may give null, in which case an empty root is still installed so the
        // previous request disappears.
        if (transaction != null)
            buildRequestTree(requestRoot, transaction.getRequest());
        this.requestModel.setRoot(requestRoot);
        // getRowCount is read on every pass, so rows revealed by expanding a folder are expanded
        // too, and the whole tree ends up open.
        for(int i = 0; i < requestTree.getRowCount(); i++)
            requestTree.expandRow(i);
    }

    private void buildRequestTree(DefaultMutableTreeNode root, Request request) {
        // Operation and body text are XML-encoded before being placed into the resource message.
        String operationText = ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.11", new String[] { XMLUtils.encodeString(request.getOperation()) });
        String bodyText = ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.12", new String[] { XMLUtils.encodeString(request.getBodyText()) });

        // for the operation and body, we won't add any folders, just the item
        root.add(new Node(operationText, new RequestDataAction.DataItem(DataType.OPERATION, null)));
        // Arguments, attributes and metadata each become a folder, in that order; buildSubtree
        // skips empty lists.
        buildSubtree(root, ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.13", new String[0]), request.getArguments(), DataType.ARGUMENT);
        buildSubtree(root, ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.14", new String[0]), request.getAttributes(), DataType.ATTRIBUTE);
        buildSubtree(root, ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.15", new String[0]), request.getMetaData(), DataType.META_DATA);
        // Body and operation leaves carry a null name, since they are single values.
        root.add(new Node(bodyText, new RequestDataAction.DataItem(DataType.REQUEST_BODY, null)));
    }

    private void buildSubtree(DefaultMutableTreeNode root, String folderName, ParameterList parms, DataType type) {
        // An empty parameter list adds no folder, so no empty branches appear.
        if (parms.size() > 0) {
            DefaultMutableTreeNode folder = new DefaultMutableTreeNode(folderName);
            Iterator i = parms.iterator();
					
            while (i.hasNext()) {
                Parameter p = (Parameter)i.next();
                String value = ModuleVSE.resources.get("autogen.vse.stateful.common.datahandler.RequestDataManagerWizardPanel.str.16", new String[] { p.getKey(), XMLUtils.encodeString(p.getValue()) });

                // The leaf keeps the parameter key as its name, so setDataItem can copy it into
                // the name column.
                folder.add(new Node(value, new RequestDataAction.DataItem(type, p.getKey())));
            }
            // The folder is a plain DefaultMutableTreeNode, not a Node, so selecting it leaves the
            // source and target buttons disabled.
            root.add(folder);
        }
    }
		
    /**
     * Realize the TreeSelectionListener interface to find out when the
     * user selects something in the request tree.
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        this.crossVerify();
    }

    /**
     * Realize the TableModelListener interface to find out when the values
     * in the editor table change.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        this.crossVerify();
    }
		
    private void crossVerify() {
        JTable jt = this.editor.getTable();
        // -1 when no table row is selected.
        int row = jt.getSelectedRow();
			
        TreePath path = this.requestTree.getSelectionPath();

        // The Node check excludes folder nodes, which carry no DataItem.
        boolean genericValid = (row >= 0) && (path != null) && (path.getLastPathComponent() instanceof Node);
        this.setSource.setEnabled(genericValid);
				
        if (genericValid) {
            Action a = (Action)jt.getModel().getValueAt(row, 0);
            // A target is only meaningful for MOVE or COPY actions, so other actions keep the
            // target button disabled.
            genericValid = (a == Action.MOVE) || (a == Action.COPY);
        }
        this.setTarget.setEnabled(genericValid);
        // Matching an operation needs a table row and a selected transaction, but not a tree
        // selection.
        this.setMatchOperation.setEnabled((row >= 0) && (this.transactionsList.getSelectedIndex() >= 0));
    }
		
    /**
     * Realize the ActionListener interface to react to the panel's buttons.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
			
        if (source == this.setSource)
            setDataItem(1, 3);
        else if (source == this.setTarget)
            setDataItem(5, 6);
        else if (source == this.setMatchOperation)
            setMatchOperation();
    }
		
    private void setDataItem(int typeCol, int nameCol) {
        JTable jt = this.editor.getTable();
        int row = jt.getSelectedRow();
        TreePath path = this.requestTree.getSelectionPath();
			
        // Repeats the crossVerify check so a folder node is never cast to Node.
        if ((row >= 0) && (path != null) && (path.getLastPathComponent() instanceof Node)) {
            Node node = (Node)path.getLastPathComponent();

            jt.getModel().setValueAt(node.item.getType(), row, typeCol);
            // Without a name, the existing name cell is left unchanged.
            if (node.item.needsName())
                jt.getModel().setValueAt(node.item.getName(), row, nameCol);
        }
    }
	
    private void setMatchOperation() {
        JTable jt = this.editor.getTable();
        int row = jt.getSelectedRow();
        Marker marker = (Marker)this.transactionsList.getSelectedValue();

        if ((row >= 0) && (marker != null)) {
            // The transaction is fetched again from the marker rather than taken from the tree.
            Transaction transaction = marker.getTransaction(this.wizard.getRecordingSession().getTestExec(),
                                                            this.wizard.getTransportProtocol(),
                                                            this.protocol);
            // Nothing is written to the table when the marker yields no transaction.
            if (transaction == null)
                return;
			
            // Pattern.quote makes the operation match literally; for example get.user becomes
            // \Qget.user\E, so the dot is not a wildcard.
            String opString = Pattern.quote(transaction.getRequest().getOperation());
				
            jt.getModel().setValueAt(opString, row, 8);
        }
    }
	
    /**
     * Tree node for a selectable request item; its DataItem gives the type and name that the
     * buttons copy into the table.
     */
    private static final class Node extends DefaultMutableTreeNode
    {
        private DataItem item;

        Node(String value, DataItem item) {
            super(value);
            this.item = item;
        }
    }
}
