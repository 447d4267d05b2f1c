package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.TestExec;

import java.awt.BorderLayout;
import java.awt.Cursor;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The editor of a ComplexObj: on the left the execution tree (the object, the calls made on it
 * and, under each call, the calls made on its result); on the right the calls that can be made on
 * the selected object, or the editor of the selected call. Double-clicking an offered call makes
 * it and records it.
 */
public class ComplexObjEditor extends DynObjectEditorBase {
	private static final long serialVersionUID = 1L;

	/**
	 * The tree of the object and its calls.
	 */
	public static class ExecutionTreePanel extends JPanel {
		private static final long serialVersionUID = 1L;

		private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));

		public ExecutionTreePanel() {
			super(new BorderLayout());
			add(new JScrollPane(tree), BorderLayout.CENTER);
		}

		public JTree getTree() {
			return tree;
		}
	}

	private final ExecutionTreePanel treePanel = new ExecutionTreePanel();
	private final JPanel right = new JPanel(new BorderLayout());
	private boolean progressDialogsOn = true;
	private boolean forcePreparePanel;

	public ComplexObjEditor() {
		super(false);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, right);
		add(split, BorderLayout.CENTER);
		treePanel.getTree().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				showSelected();
			}
		});
	}

	public ComplexObjEditor(DynObject d, TestNodeInfo tni) {
		this(d, tni, Boolean.FALSE);
	}

	public ComplexObjEditor(DynObject d, TestNodeInfo tni, Boolean forcePreparePanel) {
		this();
		setObject(tni, d instanceof ComplexObj ? (ComplexObj) d : null, forcePreparePanel);
	}

	public void setObject(TestNodeInfo ni, ComplexObj d, Boolean forcePreparePanel) {
		this.forcePreparePanel = forcePreparePanel != null && forcePreparePanel.booleanValue();
		setObject(ni, d);
	}

	protected void display() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(getObject());
		if (getObject() != null)
			addCalls(root, getObject());
		((DefaultTreeModel) treePanel.getTree().getModel()).setRoot(root);
		for (int i = 0; i < treePanel.getTree().getRowCount(); i++)
			treePanel.getTree().expandRow(i);
		if (forcePreparePanel)
			treePanel.getTree().setSelectionRow(0);
		showSelected();
	}

	private static void addCalls(DefaultMutableTreeNode n, DynObject d) {
		for (Call c : d.getCalls()) {
			DefaultMutableTreeNode cn = new DefaultMutableTreeNode(c);
			n.add(cn);
			if (c.getResult() != null)
				addCalls(cn, c.getResult());
		}
	}

	public ExecutionTreePanel getExecutionTreePanel() {
		return treePanel;
	}

	public void setProgressDialogsOn(boolean on) {
		progressDialogsOn = on;
	}

	/**
	 * Shows again the editor of the selected element, so that lists of properties are current.
	 */
	public void refreshPropCombos() {
		showSelected();
	}

	private void showSelected() {
		right.removeAll();
		DefaultMutableTreeNode n = (DefaultMutableTreeNode) treePanel.getTree().getLastSelectedPathComponent();
		Object o = n == null ? null : n.getUserObject();
		if (o instanceof Call) {
			Call c = (Call) o;
			right.add(new CallEditor(c, getTestNodeInfo()) {
				private static final long serialVersionUID = 1L;

				public void invokeRaw() throws DynExecEx {
					if (!aboutToExecCallable(getCall()))
						return;
					try {
						super.invokeRaw();
					} catch (InvocationEx ex) {
						handleExecuteResults(ex);
						throw ex;
					}
					handleExecuteResults(getCall().getResult().getValue());
				}
			}, BorderLayout.CENTER);
			if (c.getResult() instanceof ComplexObj && c.isCallMade())
				showCallsOf((ComplexObj) c.getResult());
		} else if (o instanceof ComplexObj) {
			showCallsOf((ComplexObj) o);
		}
		right.revalidate();
		right.repaint();
	}

	private void showCallsOf(final ComplexObj co) {
		try {
			final ComplexObjDisplayPanel p = new ComplexObjDisplayPanel(co.getAvailableCalls(), false);
			p.getTable().setBth(new BrandedTableHandlerAdapter() {
				public void dblClick(JTable table, int row, int col) {
					if (p.getCurrentCall() != null)
						makeCall(co, p.getCurrentCall());
				}
			});
			right.add(p, right.getComponentCount() == 0 ? BorderLayout.CENTER : BorderLayout.SOUTH);
		} catch (DynExecEx ex) {
			right.add(new JLabel(DynObject.explainException(ex)), BorderLayout.SOUTH);
		}
	}

	private void makeCall(ComplexObj co, Callable callable) {
		if (progressDialogsOn)
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			TestExec ts = getTestNodeInfo().getTestCaseInfo().getTestExec();
			if (co == getObject() && co.getValue() == null && aboutToExecAll(co))
				co.reconstitute(ts);
			Call c = (Call) callable.makeExecutableCall();
			co.addCall(c);
			if (c.getNumParameters() == 0 && aboutToExecCallable(c)) {
				c.execute(ts);
				handleExecuteResults(c.didCallThrowEx() ? c.getCallEx() : c.getResult().getValue());
			}
			display();
		} catch (DynExecEx ex) {
			right.add(new JLabel(DynObject.explainException(ex)), BorderLayout.NORTH);
			right.revalidate();
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Called before a call is made from the editor; false leaves it unmade.
	 */
	protected boolean aboutToExecCallable(CallCtorCommon call) {
		return true;
	}

	/**
	 * Called before the object is rebuilt to make its calls; false leaves it as it is.
	 */
	protected boolean aboutToExecAll(ComplexObj co) {
		return true;
	}

	/**
	 * Called with the result of a call made from the editor (or the exception it threw).
	 */
	protected void handleExecuteResults(Object result) {
	}

	public boolean isEditorValid() {
		return getObject() instanceof ComplexObj;
	}
}
