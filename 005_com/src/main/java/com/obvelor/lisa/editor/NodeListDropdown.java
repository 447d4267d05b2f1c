/*
 * Specializes ListDropdown for choosing a test node from TestNodeInfo objects, where the model
 * holds display labels and lookups convert between labels and step names through TestNodeInfo. In
 * error-condition mode setList puts the continue choices and the end-type nodes first, between
 * separators, and a renderer passes ordinary labels through a resource template; otherwise pseudo
 * nodes are dropped. When properties are allowed the combo is editable and text containing {{ and
 * }} is accepted without matching any node. getCurrentNode and isNodeValid read the combo's
 * current text and resolve it against the stored list.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.Abend;
import com.obvelor.lisa.test.AbortStep;
import com.obvelor.lisa.test.NormalEnd;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ComboUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class NodeListDropdown extends ListDropdown {

  /**
   * Default callback: labels come from each node's toString and selections are ignored, so its
   * users read the choice through getCurrentNode.
   */
  private static NodeDropdownCallback callback = new NodeDropdownCallback() {
    public void newItemSelected(Object o) {
    }

    public String makeLE(Object o) {
      TestNodeInfo tn = (TestNodeInfo) o;
      return tn.toString();
    }
  };

  private boolean allowProperty = true;
  /**
   * Set at construction; it decides both the ordering in setList and which renderer is used.
   */
  private boolean isForErrorCondition = true;

  public NodeListDropdown(String prompt) {
    this(prompt, true);
  }

  /**
   * The prompt form always allows the empty entry and typed properties.
   */
  public NodeListDropdown(String prompt, boolean isForErrorCondition) {
    super(prompt, callback);
    setOpaque(false);
    setAllowEmpty(true);
    setAllowProperty(true);
    this.isForErrorCondition = isForErrorCondition;
    if (isForErrorCondition) {
      getComboBox().setRenderer(new ForErrorComboBoxRenderer());
    }
    ComboUtils.setupCombo(cb, 150);
  }

  public NodeListDropdown(boolean allowEmpty, boolean allowProperty) {
    this(allowEmpty, allowProperty, true);
  }

  public NodeListDropdown(boolean allowEmpty, boolean allowProperty, boolean isForErrorCondition) {
    this(allowEmpty, allowProperty, isForErrorCondition, callback);
  }

  /**
   * A null caller falls back to the default callback; this form has no title label.
   */
  public NodeListDropdown(boolean allowEmpty, boolean allowProperty, boolean isForErrorCondition,
      NodeDropdownCallback caller) {
    super(null, caller != null ? caller : callback, ClientUtils.LIGHT_BLUE);
    setOpaque(false);
    setAllowEmpty(allowEmpty);
    setAllowProperty(allowProperty);
    this.isForErrorCondition = isForErrorCondition;
    if (isForErrorCondition) {
      getComboBox().setRenderer(new ForErrorComboBoxRenderer());
    }
    ComboUtils.setupCombo(cb, 150);
  }

  public void setAllowProperty(boolean allowProperty) {
    this.allowProperty = allowProperty;
    // Editable so that a property expression can be typed in place of a listed node.
    getComboBox().setEditable(allowProperty);
  }

  public boolean getAllowProperty() {
    return allowProperty;
  }

  @SuppressWarnings("unchecked")
  public void setList(List items) {
    List<Object> displayableItems = new ArrayList<Object>();

    // Only real nodes are kept here; items must not be null, since its size is read directly.
    if (!isForErrorCondition) {
      for (int i = 0; i < items.size(); i++) {
        TestNodeInfo n = (TestNodeInfo) items.get(i);

        if (!n.isPseudoNode()) {
          displayableItems.add(n);
        }
      }
    } else {
      // Working copy from which each special node is removed when found, so it is not listed again
      // among the rest. For example nodes A, continue and NormalEnd become continue, separator,
      // NormalEnd, separator, A: the lookups for the absent nodes return null, and the superclass
      // removes those nulls.
      List<TestNodeInfo> tempItems = new ArrayList<TestNodeInfo>(items);
      displayableItems.add(findNodeForName(tempItems, "continue (quiet)"));
      displayableItems.add(findNodeForName(tempItems, "continue"));
      displayableItems.add(SEPARATOR);

      displayableItems.add(findNodeForType(tempItems, Abend.class.getName()));
      displayableItems.add(findNodeForType(tempItems, AbortStep.class.getName()));
      displayableItems.add(findNodeForType(tempItems, NormalEnd.class.getName()));
      displayableItems.add(SEPARATOR);

      displayableItems.addAll(tempItems);
    }

    this.items = displayableItems;

    super.setList(displayableItems);
  }

  /**
   * Returns and removes the first node whose type equals the given class name, or returns null;
   * the removal changes the list passed in.
   */
  private TestNodeInfo findNodeForType(List<TestNodeInfo> items, String type) {
    for (int i = 0; i < items.size(); i++) {
      TestNodeInfo tn = items.get(i);
      if (tn.getType().equals(type)) {
        items.remove(tn);
        return tn;
      }
    }

    return null;
  }

  /**
   * Like findNodeForType, but matches the node name exactly, case included.
   */
  private TestNodeInfo findNodeForName(List<TestNodeInfo> items, String name) {
    for (int i = 0; i < items.size(); i++) {
      TestNodeInfo tn = items.get(i);
      if (tn.getName().equals(name)) {
        items.remove(tn);
        return tn;
      }
    }

    return null;
  }

  /**
   * A null name is treated as empty, which selects the empty entry when that is allowed.
   */
  public void setCurrentNodeName(String nm) {
    setCurrElement((nm == null ? "" : nm));
  }

  public String getCurrentNodeName() {
    TestNodeInfo tn = getCurrentNode();
    return (tn == null ? "" : tn.getName());
  }

  /**
   * Returns null for empty text, when no list is set, or when no listed node's name matches, so
   * typed property text yields null.
   */
  public TestNodeInfo getCurrentNode() {
    String label = getCurrElement();

    if (label == null || label.length() == 0) {
      return null;
    }

    // The combo holds display labels, so the label is turned back into a step name before
    // comparing it with node names.
    String name = TestNodeInfo.getStepNameForDisplayLabel(label);

    // Locks on items; no node can be found if no list was ever set.
    if (items == null) {
      return null;
    }
    synchronized (items) {
      List l = getList();
      if (l == null) {
        return null;
      }
      for (int i = 0; i < l.size(); i++) {
        TestNodeInfo n;

        // Safety check for sanity
        if (l.get(i) == null) {
          if (cat.isDebugEnabled()) {
            cat.debug("(getCurrentNode) a NULL entry was encountered where none was expected.  This NodeListDropdown may be in an invalid state.");
          }
          continue;
        }

        // Bypass the separators.
        if (l.get(i).equals(SEPARATOR)) {
          continue;
        }

        n = (TestNodeInfo) l.get(i);

        // Case is ignored, so the first node matching in any case wins.
        if (n.getName().equalsIgnoreCase(name)) {
          return n;
        }
      }

    }

    if (cat.isDebugEnabled())
      cat.debug("getCurrentNode ( " + name + " ) DIDN'T find it.");

    return null;
  }

  public void setCurrentNode(TestNodeInfo ni) {
    setCurrElement(ni.getName());
  }

  /**
   * Checked in order: property text when allowed, then an empty value when allowed, then a step
   * name looked up through its display label.
   */
  public boolean setCurrElement(String item) {
    if (item != null && allowProperty && isProperty(item)) {
      // A value that is not in the model can be selected because the combo is editable whenever
      // properties are allowed.
      cb.setSelectedItem(item);
      return true;
    }
    if (getAllowEmpty() && StrUtil.isEmpty(item)) {
      cb.setSelectedItem("");
      return true;
    } else {
      // Must use displayLabel here, since it is what is stored in the model
      return super.setCurrElement(TestNodeInfo.getDisplayLabelForStepName(item));

    }
  }

  /**
   * Empty text is valid only if the empty entry is allowed, and property text with no matching
   * node only if properties are allowed; any other text counts as valid whether or not a node
   * matches.
   */
  public boolean isNodeValid() {
    String nm = getCurrElement();
    if (StrUtil.isEmpty(nm)) {
      return getAllowEmpty();
    }
    TestNodeInfo ni = getCurrentNode();
    if (ni == null && isProperty(nm)) {
      return allowProperty;
    }
    return true;
  }

  /**
   * Only checks that both {{ and }} occur somewhere, not their order.
   */
  private boolean isProperty(String nm) {
    return nm.indexOf("{{") > -1 && nm.indexOf("}}") > -1;
  }

  /**
   * Draws separators and the selection like the base renderer and differs only in how non-empty
   * labels become text.
   */
  class ForErrorComboBoxRenderer extends BasicComboBoxRenderer {

    JSeparator separator;

    public ForErrorComboBoxRenderer() {
      setOpaque(true);
      separator = new JSeparator(JSeparator.HORIZONTAL);
    }

    @SuppressWarnings("unused")
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      if (value != null && value.toString().equals(SEPARATOR)) {
        return separator;
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
        if (isSelected && -1 < index) {
          setBackground(list.getSelectionBackground());
          setForeground(Color.white);
          list.setToolTipText((String) list.getSelectedValue());
        }
        setFont(list.getFont());
        setToolTipText((String) list.getSelectedValue());
        String label = (value == null ? "" : value.toString());

        // Format labels of nodes that are not end-type nodes through the resource template
        if (label.length() > 0 && !TestNodeInfo.isDisplayLabelForEndTypeNode(label)) {
          label = ModuleLegacy.resources.get("editor.menu.nodelistdropdown", new String[] {
            label
          });
        }
        setText(label);
        return this;
      }
    }
  }

  /**
   * The width comes from the combo's preferred size, not from the whole panel.
   */
  public int getPreferredWidth() {
    JComboBox combobox = getComboBox();
    Dimension size = combobox.getPreferredSize();
    return size.width;
  }

  /**
   * Keeps the current preferred height and replaces only the width.
   */
  public void setPreferredWidth(int width) {
    JComboBox combobox = getComboBox();
    Dimension size = combobox.getPreferredSize();
    combobox.setPreferredSize(new Dimension(width, size.height));
  }

  /**
   * Multi-line debug dump of the flags, the model and combo counts and every stored item.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(System.lineSeparator());
    sb.append("NodeListDropdown {").append(System.lineSeparator());
    sb.append("  allowProperty: ").append(allowProperty).append(System.lineSeparator());
    sb.append("  isForErrorCondition: ").append(isForErrorCondition).append(System.lineSeparator());
    if (model != null) {
      sb.append("  model.size: ").append(model.getSize()).append(System.lineSeparator());
    } else {
      sb.append("  model: null").append(System.lineSeparator());
    }
    if (cb != null) {
      sb.append("  comboBox.itemCount: ").append(cb.getItemCount()).append(System.lineSeparator());
    } else {
      sb.append("  comboBox: null").append(System.lineSeparator());
    }
    if (items == null) {
      sb.append("  items: null").append(System.lineSeparator());
    } else {
      sb.append("  items.size: ").append(items.size()).append(System.lineSeparator());
      StringBuilder ibuf = new StringBuilder();
      ibuf.append("  items: [");
      // Locks items while listing it, as refresh and getCurrentNode do.
      synchronized (items) {
        for (int i = 0; i < items.size(); i++) {
          ibuf.append("    " + items.get(i)).append(System.lineSeparator());
        }
      }
      ibuf.append("]");
      sb.append(ibuf.toString()).append(System.lineSeparator());
    }
    sb.append("}").append(System.lineSeparator());
    return sb.toString();
  }

}
