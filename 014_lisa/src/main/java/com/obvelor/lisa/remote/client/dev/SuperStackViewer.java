/*
 * Internal frame that shows a remote exception's stack as a tree, with an XML value pane beside it
 * and a Java source pane below. show installs a new tree built by viewToNode: the exception comes
 * first, then one node per frame holding "this", its arguments and its locals. Selecting a frame
 * or variable prints its XML in the value pane. When show was given an agent, it also fetches the
 * frame class's source from that agent through the discovery client and scrolls to the method.
 * With a null agent the source pane is pushed out of view and no source is requested.
 */
package com.obvelor.lisa.remote.client.dev;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.transactions.StackFrameView;
import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.utils.SourceCodeEditor;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import novaworx.syntax.SyntaxFactory;
import novaworx.textpane.SyntaxDocument;
import novaworx.textpane.SyntaxGutter;
import novaworx.textpane.SyntaxGutterBase;

public class SuperStackViewer extends JInternalFrame {
  private static final Icon TRANSACTIONS_ICON = AgentConsole.getIcon("transactions.png");
  private static final Icon EXPAND_ICON = AgentConsole.getIcon("expand.png");
  private static final Icon COLLAPSE_ICON = AgentConsole.getIcon("expand.png");
  private static final Icon THIS_ICON = AgentConsole.getIcon("public.png");
  private static final Icon ARG_ICON = AgentConsole.getIcon("protected.png");
  private static final Icon LOCAL_ICON = AgentConsole.getIcon("private.png");
  private static final Icon EX_ICON = AgentConsole.getIcon("error.png");
  
  private AgentClient m_client;
  /**
   * Agent the source is fetched from; show sets it, and null turns off every source lookup.
   */
  private IAgentInfo m_info;
  private JTree m_stack;
  private SourceCodeEditor m_value;
  private SourceCodeEditor m_source;
  /**
   * Kept as a field so show can reach its parent, the vertical splitter that holds the source
   * pane.
   */
  JSplitPane m_valueSplitter;
  
  public SuperStackViewer(AgentConsole mainConsole, String stackViewTitle) {
    super(stackViewTitle, true, true, true, false);
    
    m_stack = new JTree();
    m_value = new SourceCodeEditor();
    m_source = new SourceCodeEditor();
    
    setFrameIcon(TRANSACTIONS_ICON);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    
    m_client = AgentClient.getInstance();
    
    JScrollPane stackPane = new JScrollPane(m_stack);
    JScrollPane valuePane = new JScrollPane(m_value);
    JScrollPane sourcePane = new JScrollPane(m_source);
    
    stackPane.getViewport().setBackground(Color.WHITE);
    valuePane.getViewport().setBackground(Color.WHITE);
    sourcePane.getViewport().setBackground(Color.WHITE);
    
    m_valueSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, stackPane, valuePane);
    // Both splitters start at 200 pixels, and resize weight 1.0 gives all later growth to the tree
    // side and to the top half.
    m_valueSplitter.setDividerLocation(200);
    m_valueSplitter.setResizeWeight(1.0);
    
    JSplitPane sourceSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_valueSplitter, sourcePane);
    sourceSplitter.setDividerLocation(200);
    sourceSplitter.setResizeWeight(1.0);
    
    // The source pane highlights Java and the value pane below highlights XML; both are read-only.
    SyntaxDocument doc0 = new SyntaxDocument();
    doc0.setSyntax(SyntaxFactory.getSyntax("java"));
    m_source.setDocument(doc0);
    m_source.setEditable(false);
    
    SyntaxGutter gutter0 = new SyntaxGutter(m_source);
    SyntaxGutterBase gutterCorner0 = new SyntaxGutterBase(gutter0);
    // The gutter goes in the row header so it scrolls vertically with the source text.
    sourcePane.setRowHeaderView(gutter0);
    sourcePane.setCorner(JScrollPane.LOWER_LEFT_CORNER, gutterCorner0);
    
    SyntaxDocument doc1 = new SyntaxDocument();
    doc1.setSyntax(SyntaxFactory.getSyntax("xml"));
    m_value.setDocument(doc1);
    m_value.setEditable(false);
    
    JToolBar tb = new JToolBar();
    tb.setFloatable(false);
    JButton expand = new JButton("Expand All", EXPAND_ICON);
    expand.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // getRowCount grows as rows open, so this forward loop also reaches newly revealed
        // children and ends with the whole tree expanded.
        for (int i = 0; i < m_stack.getRowCount(); i++) {
          m_stack.expandRow(i);
        }
      }
    });
    JButton collapse = new JButton("Collapse All", COLLAPSE_ICON);
    collapse.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Collapsing from the last row upward leaves the indices of rows not yet visited
        // unchanged.
        for (int i = m_stack.getRowCount()-1; i >= 0; i--) {
          m_stack.collapseRow(i);
        }
      }
    });
    
    // An empty placeholder root until show installs a real tree; because the root is hidden, the
    // exception node becomes row 0.
    m_stack.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
    m_stack.setRootVisible(false);
    m_stack.setShowsRootHandles(true);
    m_stack.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    m_stack.setCellRenderer(new StackTreeCellRenderer());
    m_stack.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)m_stack.getLastSelectedPathComponent();
        // Null when nothing is selected.
        if (node == null) return;
        
        Object uo = node.getUserObject();
        if (uo instanceof StackFrameView) {
          StackFrameView frame = (StackFrameView)uo;
          String xml = XMLUtils.prettify(frame.toXML(10));
          // When the prettified text opens with an XML declaration, as many characters as the
          // standard UTF-8 declaration holds are cut off, so the pane starts at the first element.
          if (xml.startsWith("<?xml")) {
            xml = xml.substring("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".length());
          }
          
          m_value.setText(xml);
          
          // Without an agent, no source request is made.
          if (m_info != null) {
            showSource(frame);
          }
          
        }
        
        else if (uo instanceof StackFrameView.StackFrameVariable) {
          StackFrameView.StackFrameVariable var = (StackFrameView.StackFrameVariable)uo;
          String xml = XMLUtils.prettify((String)var.getValue());
          if (xml.startsWith("<?xml")) {
            xml = xml.substring("<?xml version=\"1.0\" encoding=\"UTF-8\"?>".length());
          }
          m_value.setText(xml);
          
          // A variable shows its owning frame's source; the exception node's parent is the root,
          // whose user object is a String, so selecting it fetches nothing.
          if (node.getParent() != null && m_info != null) {
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
            
            if (parent.getUserObject() instanceof StackFrameView) {
              showSource((StackFrameView)parent.getUserObject());
            }
          }
        }
        
        else {
          // Other nodes only clear the source pane; the value pane keeps its last text.
          m_source.setText("");
        }
      }
    });
    
    tb.add(expand);
    tb.add(collapse);
    getContentPane().add(tb, BorderLayout.PAGE_START);
    
    getContentPane().add(sourceSplitter, BorderLayout.CENTER);
    
    setFrameIcon(TRANSACTIONS_ICON);
  }
  
  public void show(StackView view, IAgentInfo info) {
    // Set before the tree is replaced, because the selection listener reads it.
    m_info = info;
    
    if (m_info == null) {
      // With no agent there is no source to show, so the divider moves fully down and the source
      // pane is hidden.
      ((JSplitPane)m_valueSplitter.getParent()).setDividerLocation(1.0);
    }
    
    DefaultTreeModel model = (DefaultTreeModel)m_stack.getModel();
    // The whole root is swapped, dropping any previous view, and reload makes the tree redraw from
    // it.
    model.setRoot(viewToNode(view));
    model.reload();
  }
  
  private DefaultMutableTreeNode viewToNode(StackView view) {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("", true);
    
    // add exception
    root.add(new DefaultMutableTreeNode((new StackFrameView()).new StackFrameVariable(view.getTclazz(), view.getException(), true), true));
    
    Iterator i = view.getFrames().iterator();
    while (i.hasNext()) {
      // Each frame node holds the StackFrameView itself, which the listener and the renderer test
      // for.
      StackFrameView fv = (StackFrameView)i.next();
      DefaultMutableTreeNode txw = new DefaultMutableTreeNode(fv, true);
      
      // the frame's source object is shown as "this"
      txw.add(new DefaultMutableTreeNode((new StackFrameView()).new StackFrameVariable("this", fv.getSource(), true), false));
      
      // walk through the members
      
      Iterator j = fv.getArgs().iterator();
      // Arguments and then locals are added as leaves, in the order the frame lists them.
      while (j.hasNext()) {
        txw.add(new DefaultMutableTreeNode(j.next(), false));
      }
      
      j = fv.getLocals().iterator();
      while (j.hasNext()) {
        txw.add(new DefaultMutableTreeNode(j.next(), false));
      }
      
      // Frames follow the exception node in the order getFrames returns them.
      root.add(txw);
    }
    
    return root;
  }
  
  /**
   * Shows the source of the frame's class and jumps to the frame's method. Parameter lists that
   * wrap across lines are joined first, so a signature written over several lines can still be
   * found by extractMethod.
   */
  private void showSource(StackFrameView frame) {
    // Stays empty if the fetch throws, which leaves a blank pane and a jump to offset 0.
    String source = "";
    try {
      source = m_client.getDiscoveryClient().getClassSrc(m_info, frame.getClassName(), false);
    } catch (JMSInvocationException jie) {
      jie.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    // Example: "call(int a,\r\n      int b)" becomes "call(int a, int b)"; the pattern needs a
    // comma before the line break, so a break straight after "(" is kept.
    source = source.replaceAll(",(\\s*)\r?\n(\\s*)", ", ");
    m_source.setText(source);
    // The jump target is where the method name followed by its named signature first appears in
    // the joined text.
    m_source.jumpToOffset(extractMethod(source, frame.getMethod() + frame.getNamedSignature(true)));
  }
  
  private int extractMethod(String source, String methodAndSig) {
    // Only the first occurrence is used; when there is no match, 0 is returned, which is the top
    // of the file.
    int idx = source.indexOf(methodAndSig);
    if (idx != -1) { 
      return idx; 
    }
    return 0;
  }
  
  private class StackTreeCellRenderer extends DefaultTreeCellRenderer {
    public StackTreeCellRenderer() {
      super();
    }
    
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      // The superclass sets the text, colors and a default icon first; only the icon is changed
      // afterwards.
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
      Object uo = node.getUserObject();
      
      // The exception node, which is row 0 under the hidden root, and every frame node take
      // EX_ICON. Variables get THIS_ICON for an argument named "this", ARG_ICON for other
      // arguments and LOCAL_ICON for locals.
      if (!(uo instanceof StackFrameView) && row != 0) {
        if (uo instanceof StackFrameView.StackFrameVariable) {
          StackFrameView.StackFrameVariable var = (StackFrameView.StackFrameVariable)uo;
          if (var.isArg()) {
            setIcon("this".equals(var.getName()) ? THIS_ICON : ARG_ICON);
          }
          if (!var.isArg()) {
            setIcon(LOCAL_ICON);
          }
        }
        
      } else {
        setIcon(EX_ICON);
      }
      
      return this;
    }    
  }
}
