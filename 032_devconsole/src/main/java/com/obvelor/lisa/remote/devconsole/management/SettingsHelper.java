/*
 * Builds the settings tree shown in the developer console and the Swing controls that edit each
 * wired property. toTreeModel parses the fixed UI_CATEGORIES string into a skeleton of Node
 * objects, registering each one in a shared cache under its slash-joined path. It then files every
 * property under the node for its UI path, creating any missing nodes on the way. Afterwards it
 * prunes nodes with neither properties nor children and sorts each node's properties by type and
 * user key. SettingsTreeRenderer draws those nodes, and WiredControl builds one labelled control
 * per property and reports edits through a DirtyListener.
 */
package com.obvelor.lisa.remote.devconsole.management;

import com.obvelor.lisa.remote.devconsole.AgentConsole;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.instrument.WiredPropertyBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class SettingsHelper {
	private static final Icon NODE_ICON =AgentConsole.getIcon("controller.png");
	/**
	 * Fonts are read from the console instance when the class is first loaded, so
	 * AgentConsole.getInstance() must already return a console by then; the bold variant keeps the
	 * console font's name but is fixed at 12 points.
	 */
	private static Font s_font = AgentConsole.getInstance().getFont();
	private static Font s_boldFont = new Font(s_font.getName(), Font.BOLD, 12);

  // UI categories hierarchy and order
  private static final String UI_CATEGORIES =
    "general,capture,cases(email),logging,mainframe,"
    +"mqmirror,pathfinder(oslc,qc),profiling,security,stats(alarm),"
    +"superstack,transactions(dispatchers),vse(ejb,jdbc,jit)";

  // Given a list of wired properties, will return a full hierarchy tree model maintaining
  // all properties at their appropriate levels, ordered as expected.
  public static TreeModel toTreeModel(List<WiredPropertyBase> list) {
    // Keys are cumulative paths such as "vse" and "vse/jdbc", shared by the skeleton parser and
    // createPath so that each path maps to exactly one node.
    Map<String,Node> cache = new LinkedHashMap<String,Node>();
    Node root = createSkeleton(cache);

    for (WiredPropertyBase p : list) {
      String path = p.getUIPath();
      // Anything after the last '#' is dropped for the lookup, so a UI path of "vse/jdbc#pool" is
      // looked up as "vse/jdbc", which the skeleton already created.
      int p2 = path.lastIndexOf('#');
      String key = (p2 < 0) ? path : path.substring(0, p2);
      // The substitution happens after the key was taken, so an empty path misses the cache under
      // "" and is resolved through createPath, which finds the existing "general" node.
      if (path.length() == 0) {
        path = "general";
      }
      Node n = cache.get(key);

      // Paths not named in UI_CATEGORIES get new nodes, appended after the skeleton's children at
      // each level.
      if (n == null) {
        n = createPath(cache, root, path);
      }

      n.addProperty(p);
    }
    // Pruning runs before sorting, so categories that received no properties never appear in the
    // returned model.
    prune(root);
    sortAllProperties(root);
    return new DefaultTreeModel(root);
  }

  // Creates the skeleton tree structure and registers each and every node individually
  private static Node createSkeleton(Map<String,Node> cache) {
    // The root keeps key "root" and shows "<root>"; createPath hangs every top-level category
    // directly under it.
    Node root = new Node("root", "<root>");
    ParsePosition pos = new ParsePosition(0);
    parseChildren(root, pos, "", cache, true);
    return root;
  }

  /**
   * Recursive descent over UI_CATEGORIES, with pos shared across calls: each call reads a
   * comma-separated list of names, and a '(' after a name recurses with that name's path as
   * prefix. For "cases(email)", this creates "cases" and then "cases/email".
   */
  private static void parseChildren(Node root, ParsePosition pos, String prefix, Map<String,Node> cache, boolean atRoot) {
    char ch = peekNext(pos);

    // peekNext returns ' ' at the end of the string, so the loop ends at the end of input or at
    // the ')' closing the current group.
    while (ch != ' ' && ch != ')') {
      String name = parseName(pos, atRoot);
      String path = (prefix.length()==0) ? name : prefix+"/"+name;

      createPath(cache, root, path);
      ch = peekNext(pos);

      if (ch == '(') {
        pos.setIndex(pos.getIndex()+1);
        parseChildren(root, pos, path, cache, false);
        ch = peekNext(pos);
      }

      if (ch == ',') {
        pos.setIndex(pos.getIndex()+1);
      }
    }
    // Consumes the closing ')' so the caller's peekNext sees the character after the group; at the
    // top level it only moves past the end.
    pos.setIndex(pos.getIndex()+1);
  }

  /**
   * Reads up to the next '(', ',' or ')' and trims the result; both malformed cases abort the
   * whole tree build with IllegalArgumentException.
   */
  private static String parseName(ParsePosition pos, boolean root) {
    int p = pos.getIndex();
    for (; p < UI_CATEGORIES.length(); p++) {
      char ch = UI_CATEGORIES.charAt(p);
      if (ch == '(' || ch == ',' || ch == ')') {
        break;
      }
    }

    // Running off the end while inside a group means a '(' was never closed.
    if (p >= UI_CATEGORIES.length() && !root) {
      throw new IllegalArgumentException("Mismatched parentheses in UI_CATEGORIES.");
    }

    String name = UI_CATEGORIES.substring(pos.getIndex(), p).trim();
    pos.setIndex(p);

    // An empty name comes from input such as ",," or "()".
    if (name.length() == 0) {
      throw new IllegalArgumentException("The structure in UI_CATEGORIES is not correctly specified.");
    }

    return name;
  }

  private static char peekNext(ParsePosition pos) {
    int p = pos.getIndex();
    return (p < UI_CATEGORIES.length()) ? UI_CATEGORIES.charAt(p) : ' ';
  }

  /**
   * Walks the path one segment at a time, reusing cached nodes and creating missing ones under the
   * previous segment, and returns the deepest node. For "a/b" it ensures "a" and then "a/b".
   */
  private static Node createPath(Map<String, Node> cache, Node root, String path) {
    int p = path.lastIndexOf('#');
    // Only a '#' after the first character is stripped; a path starting with '#' keeps it.
    if (p > 0) {
      path = path.substring(0, p);
    }
    String[] segments = path.split("/");
    StringBuilder b = new StringBuilder();
    Node parent = root, node = null;
    for (String name : segments) {
      if (b.length() > 0) {
        b.append('/');
      }
      b.append(name);
      String key = b.toString();
      node = cache.get(key);

      if (node == null) {
        // Both the key and the displayed name are the full cumulative path, so a nested node shows
        // as "vse/jdbc", not "jdbc".
        cache.put(key, node = new Node(key, key));
        parent.add(node);
      }
      parent = node;
    }
    return node;
  }

  private static void prune(Node parent) {
    // Children are visited from last to first, so removing one does not shift the ones still to visit.
    for (int i = parent.getChildCount() - 1; i >= 0; i--) {
      Node child = (Node) parent.getChildAt(i);
      prune(child);
    }
    Node node = parent;
    parent = (Node) node.getParent();
    // Children are pruned first, so a chain of empty categories disappears from the bottom up; the
    // root survives because it has no parent.
    if (node.getChildCount() == 0 && node.getProperties().size() == 0 && parent != null) {
      parent.remove(node);
    }
  }

  private static void sortAllProperties(Node node) {
    for (int i = 0; i < node.getChildCount(); i++) {
      sortAllProperties((Node) node.getChildAt(i));
    }
    sortProperties(node);
  }

  private static void sortProperties(Node node) {
    // Sorts properties in this order: boolean props first, numbers, then Strings)
    Collections.sort(node.getProperties(), new Comparator<WiredPropertyBase>() {
      @Override
			public int compare(WiredPropertyBase p1, WiredPropertyBase p2) {
        if (p1.getType().equals(Boolean.class)) {
          if (p2.getType().equals(Boolean.class)) {
            return p1.getUserKey().compareTo(p2.getUserKey());
          }
          return -1;
        } else if (Number.class.isAssignableFrom(p1.getType())) {
          if (Number.class.isAssignableFrom(p2.getType())) {
            return p1.getUserKey().compareTo(p2.getUserKey());
          }
          if (p2.getType().equals(Boolean.class)) {
            return 1;
          }
          return -1;
        } else if (p1.getType().equals(String.class)) {
          if (p2.getType().equals(String.class)) {
            return p1.getUserKey().compareTo(p2.getUserKey());
          }
          return 1;
        }
        return 0;
      }
    });
  }

	// find the target position of this property. A lone '<' or '>' means the start or the end of the list,
	// otherwise the text after the first character names the property (matched at the end of its key).
	private static int findTarget(List<WiredPropertyBase> properties, String key, int index) {
		// A lone "<" gives 0 and any other single character gives the list size.
		if (key.length()==1) {
			// simple optimization for  '<' and '>'
			return key.startsWith("<") ? 0 : properties.size();
		}
		// The rest of the key is upper-cased before the suffix match, so "<pool" matches a key
		// ending in "POOL"; the property at index is skipped so it cannot match itself.
		key = key.substring(1).toUpperCase();
		// look for another property whose key ends with the given text
		for (int i=0; i<properties.size(); i++) {
			if (i!=index) {
				String itemKey = properties.get(i).getKey();
				if (itemKey.endsWith(key)) {
					return i;
				}
			}
		}
		// With no match, the property keeps its current position.
		return index;
	}

  /**
   * DefaultMutableTreeNode whose user object is the display name, plus its own key and a mutable
   * list of properties that the sort reorders in place.
   */
  public final static class Node extends DefaultMutableTreeNode {
    private String name;
    private List<WiredPropertyBase> properties;

    Node(String key, String name) {
      super(name);
      this.name = key;
      this.properties = new ArrayList<WiredPropertyBase>();
    }

	String getName() {
      return name;
    }

	List<WiredPropertyBase> getProperties() {
      return properties;
    }

    void addProperty(WiredPropertyBase p) {
      properties.add(p);
    }
  }

  public static class SettingsTreeRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(
				JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean focus) {
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focus);
			Node node = (Node)value;
			// True for the root and its direct children, so top-level categories are drawn in
			// bold.
			boolean isRoot = node.getParent()==null || node.getParent().getParent()==null;
			setFont(isRoot ? s_boldFont : s_font);
			setIcon(NODE_ICON);
			return this;
		}
  }

  /**
   * Receives the property key and the control's current value as text after every change.
   */
  public interface DirtyListener {
	public void onChange(String key, String value);
  }

  /**
   * Dynamically creates a UI control for the given wired property.
   */
  public static class WiredControl extends JPanel {
    private WiredPropertyBase m_prop;
    private JComponent m_control;
    private DirtyListener m_dirtyListener;

    public WiredControl(final WiredPropertyBase prop) {
      m_prop = prop;
      setLayout(new BorderLayout());
      setOpaque(true);
      // The label is the denormalized user key with a leading agent, broker or console prefix
      // removed, so "lisa.agent.x" shows as "x".
      String name = m_prop.getUserKey();
	  name = Rules.denormalizeKey(name);

	  if (name.startsWith("lisa.agent.")) {
		 name = name.substring("lisa.agent.".length());
	  }
	  if (name.startsWith("lisa.broker.")) {
		  name = name.substring("lisa.broker.".length());
      }
      if (name.startsWith("lisa.console.")) {
        name = name.substring("lisa.console.".length());
      }
      if (prop.getType().equals(String.class)) {
        // Sub-type 101 gets a JTextArea; both kinds are read and written as text components.
        m_control = (prop.getSubType() == 101) ? new JTextArea() : new JTextField();
        m_control.setPreferredSize(new Dimension(150, 25));
        JLabel lbl;
        add(lbl=new JLabel(name), BorderLayout.WEST);
        lbl.setOpaque(false);
        add(m_control, BorderLayout.EAST);

        ((JTextComponent)m_control).getDocument().addDocumentListener(new DocumentListener() {
          @Override
			public void insertUpdate(DocumentEvent e) {
            if (m_dirtyListener != null) {
              m_dirtyListener.onChange(prop.getKey(), getValue(m_control));
            }
          }
          @Override
			public void removeUpdate(DocumentEvent e) {
            if (m_dirtyListener != null) {
              m_dirtyListener.onChange(prop.getKey(), getValue(m_control));
            }
          }
          @Override
			public void changedUpdate(DocumentEvent e) {
            if (m_dirtyListener != null) {
              m_dirtyListener.onChange(prop.getKey(), getValue(m_control));
            }
          }
        });
      } else if (prop.getType().equals(Boolean.class)) {
          // Booleans use the check box's own text as the label; the listener fires on action
          // events, which setSelected does not raise.
          m_control = new JCheckBox();
          ((JCheckBox)m_control).setText(name);
          add(m_control, BorderLayout.CENTER);
          ((JCheckBox)m_control).addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
              if (m_dirtyListener != null) {
                m_dirtyListener.onChange(prop.getKey(), getValue(m_control));
              }
            }
          });
      } else if (Number.class.isAssignableFrom(prop.getType())) {
          // The spinner's change listener also fires when setValue or clear changes it.
          m_control = new JSpinner();
          m_control.setPreferredSize(new Dimension(70, 25));
          JLabel lbl;
          add(lbl=new JLabel(name), BorderLayout.WEST);
          lbl.setOpaque(false);
          add(m_control, BorderLayout.EAST);
          ((JSpinner)m_control).addChangeListener(new ChangeListener() {
            @Override
			public void stateChanged(ChangeEvent e) {
              if (m_dirtyListener != null) {
                m_dirtyListener.onChange(prop.getKey(), getValue(m_control));
              }
            }
          });
      }
      // Property types other than String, Boolean or Number leave m_control null, so the panel
      // stays empty and getValue returns null.
      if (m_control != null) {
        m_control.setName(prop.getKey());
        m_control.setOpaque(false);
        m_control.setToolTipText(m_prop.getDoc());
      }
    }

    public String getValue() {
      return getValue(m_control);
    }

    public void setValue(String value) {
      setValue(m_control, value);
    }

    public void setDirtyListener(DirtyListener l) {
      m_dirtyListener = l;
    }

    /**
     * The spinner is reset to the Double 0.0, which getValue later reports as "0.0".
     */
    public void clear() {
      if (m_control instanceof JCheckBox) {
          ((JCheckBox)m_control).setSelected(false);
      } else if (m_control instanceof JSpinner) {
          ((JSpinner)m_control).setValue(0.0D);
      } else if (m_control instanceof JTextComponent) {
          ((JTextComponent)m_control).setText("");
      } else if (m_control instanceof JComboBox) {
          ((JComboBox)m_control).setSelectedIndex(0);
      }
    }

    /**
     * Text is produced through String.valueOf, so a check box gives "true" or "false", and a
     * spinner gives its number's text, such as "3.0".
     */
    private String getValue(Component control) {
      if (control instanceof JCheckBox) {
        return String.valueOf(((JCheckBox)control).isSelected());
      } else if (control instanceof JSpinner) {
        return String.valueOf(((JSpinner)control).getValue());
      } else if (control instanceof JTextComponent) {
        return String.valueOf(((JTextComponent)control).getText());
      } else if (control instanceof JComboBox) {
        return String.valueOf(((JComboBox)control).getSelectedItem());
      }
      return null;
    }

    /**
     * Check boxes accept "true" in any letter case and treat other text as false; spinner text
     * must parse as a double or Double.valueOf throws NumberFormatException.
     */
    private void setValue(Component control, String v) {
      if (control instanceof JCheckBox) {
        ((JCheckBox)control).setSelected(Boolean.parseBoolean(v));
      } else if (control instanceof JSpinner) {
        ((JSpinner)control).setValue(Double.valueOf(v));
      } else if (control instanceof JTextComponent) {
        ((JTextComponent)control).setText(v);
      } else if (control instanceof JComboBox) {
        // Integer text selects by index, so "2" picks the third entry; any other text is selected
        // as an item.
        try {
          int index = Integer.parseInt(v);
          ((JComboBox)control).setSelectedIndex(index);
        } catch (NumberFormatException x) {
          // use as string
          ((JComboBox)control).setSelectedItem(v);
        }
      }
    }
  }
}
