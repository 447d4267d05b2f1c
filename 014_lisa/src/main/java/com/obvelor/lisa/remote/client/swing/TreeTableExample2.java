/*
 * Standalone demo that opens a window with a JTreeTable over an in-memory tree of Frame nodes.
 * FrameModel exposes a name column, which draws the tree, and a value column. The Reload button
 * first clears the root, then installs a freshly built five-node tree. main sets the Windows look
 * and feel and opens one window per command-line argument, or a single window when there are no
 * arguments.
 */
package com.obvelor.lisa.remote.client.swing;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.tree.DefaultTreeCellRenderer;

public class TreeTableExample2 {

  protected JTreeTable treeTable;
  protected JFrame frame;
  protected String path;

  public TreeTableExample2(final String path) {
    this.path = path;
    
    frame = new JFrame("TreeTable II");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setLayout(new BorderLayout());
    frame.setBackground(Color.WHITE);
    frame.setForeground(Color.WHITE);
    
    JPanel cPane = new JPanel();
    cPane.setLayout(new BorderLayout());
    frame.setContentPane(cPane);
    
    // The model starts with a null root, so the table stays empty until Reload is pressed.
    final FrameModel model = new FrameModel(null);
    treeTable = new JTreeTable(model);
    treeTable.setCellRenderer(new TestRenderer());
    
    cPane.setBackground(Color.BLUE);
    JScrollPane jsp = new JScrollPane(treeTable);
    jsp.setBackground(Color.GREEN);
    jsp.getViewport().setBackground(Color.WHITE);
    cPane.add(jsp, BorderLayout.CENTER);
    
    JButton load = new JButton("Reload");
    load.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Clearing first sends a structure change before the new tree is installed.
        model.setRoot(null);

        Frame f = new Frame(); f.name = "abc"; f.value = "123";
        Frame f1 = new Frame(); f1.name = "def"; f1.value = "456";
        Frame f11 = new Frame(); f11.name = "vfd"; f11.value = "45vdf6";
        Frame f2 = new Frame(); f2.name = "ghi"; f2.value = "789";
        Frame f22 = new Frame(); f22.name = "vfe"; f22.value = "fdwe";
        
        // Builds abc → def → ghi and abc → vfd → vfe.
        f.children.add(f1); f1.children.add(f2);
        f.children.add(f11); f11.children.add(f22);

        model.setRoot(f);
      }
    });
    cPane.add(load, BorderLayout.SOUTH);
    
    frame.pack();
    frame.setVisible(true);
  }
  
  public static void main(String[] args) throws UnsupportedLookAndFeelException {
    UIManager.setLookAndFeel(new WindowsLookAndFeel());
    
    if (args.length > 0) {
      // Arguments are handled from last to first, each one opening its own window.
      for (int counter = args.length - 1; counter >= 0; counter--)
        new TreeTableExample2(args[counter]);
    } else {
      String path;

      try {
        path = "C:\\Inetpub";
        if (path != null) {
          new TreeTableExample2(path);
        }
      } catch (SecurityException se) {
        path = null;
      }
      if (path == null) {
        System.out.println("Could not determine home directory");
      }
    }
  }

  class TestRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      // Loads the icon from a fixed file path every time a cell is drawn.
      setIcon(new ImageIcon("C:\\itko\\lisa-remote\\JavaAgent\\src\\com\\itko\\lisa\\remote\\resources\\right.png"));
      return this;
    }
    
  }

  class FrameModel extends AbstractTreeTableModel {

    /**
     * Column 0 is typed TreeTableModel, so the name column draws the tree; getColumnCount reports
     * two columns, so the third type is not reached.
     */
    protected Class[] cTypes = new Class[] {TreeTableModel.class, String.class, String.class }; 

    public FrameModel(Frame frame) {
      super(frame);
    }
    
    public void setRoot(Frame frame) {
      root = frame;
      // The event path holds the root's name (via toString), or an empty string when the tree is
      // cleared.
      Object[] o = (frame != null) ? new Object[] { frame.toString() } : new Object [] { "" };
      fireTreeStructureChanged(this, o, new int[0], new Object[0]);
    }
    
    public int getColumnCount() {
      return 2;
    }
    
    public String getColumnName(int column) {
      if (column == 0) {
        return "name";
      } else if (column == 1) {
        return "value";
      } else {
        return null;
      }
    }
    
    public Object getValueAt(Object node, int column) {
      Frame f = (Frame) node;
      if (column == 0) {
        return f.name;
      } else if (column == 1) {
        return f.value;
      } else {
        return null;
      }
    }
                
    public Object getChild(Object parent, int index) {
      Frame f = (Frame) parent; 
      return f.children.get(index);
    }
    
    public int getChildCount(Object parent) {
      Frame f = (Frame) parent; 
      return f.children.size();
    }
    
    public Class getColumnClass(int column) {
      return cTypes[column];
    }
    
    public boolean isLeaf(Object node) {
      return ((Frame) node).children.size() == 0;
    }

  }
  
  class Frame {
    public String name;
    public String value;
    public List children = new ArrayList(); 
    
    /**
     * Returning the name makes tree labels show each frame's name.
     */
    public String toString() {
      return name;
    }
  }
  
}
