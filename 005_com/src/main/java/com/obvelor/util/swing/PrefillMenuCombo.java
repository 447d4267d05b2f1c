/*
 * A text field with a drop-down arrow button opens a popup menu built from a nested map, and
 * reports each pick as an item event. Map keys become menu labels: a Collection value becomes a
 * submenu of leaf items, a nested Map becomes a nested submenu, and any other non-blank value
 * becomes a single item. Each leaf label is also recorded in a list used for lookup and index
 * selection. Choosing a leaf writes its text into the field, wrapped in a template for pattern
 * items, then notifies the registered ItemListeners. Every add or reset rebuilds the whole popup
 * from the map, and inner classes let the same component act as a JTable cell renderer and editor.
 */
package com.obvelor.util.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrefillMenuCombo extends JPanel implements ItemSelectable{

  protected static Log cat = LogFactory.getLog("com.obvelor.util.swing.PrefillMenuCombo");

  private JPopupMenu popupMenu = new JPopupMenu();
  private final JPanel pnlTxt = new JPanel(new BorderLayout());
  private JTextField txtValue;
  private JButton   btnDropDown;
  private boolean isEditable;
  /**
   * Held by reference, so removeAllItems and removeAllItemsExceptPatterns clear the caller's own
   * map, and addItem writes into it.
   */
  private Map<String,Object> menuMap;
  /**
   * Labels of every leaf item built, in build order and across nested submenus; it is cleared
   * before each rebuild so that it matches the popup, and setSelectedItem, setSelectedIndex,
   * getItemCount and containsItem read it.
   */
  private ArrayList<String> selectableItemsList = new ArrayList<String>();
  private Dimension preferredSize;
  private DynamicToolTip dynamicToolTip;
  /**
   * Once set, the field asks this callback for its tooltip first; registering the field makes the
   * tooltip manager query it even when no static tooltip text was set.
   */
  public void setDynamicToolTip(DynamicToolTip dynamicToolTip) {
    this.dynamicToolTip = dynamicToolTip;
    ToolTipManager.sharedInstance().registerComponent(txtValue);
  }

  /**
  * Create new PrefillMenuCombo
  */
  public PrefillMenuCombo(boolean isEditable) {
    this.isEditable = isEditable;
    setup();
  }
  
  /**
   * The map is kept by reference and the popup is built at once; the other constructor leaves
   * menuMap null, so addItem and removeAllItemsExceptPatterns need a map supplied first through
   * resetMenuItems.
   */
  public PrefillMenuCombo(Map<String,Object> menuMap, boolean isEditable) {
    this.menuMap = menuMap;
    this.isEditable = isEditable;
    setup();
    addItemsToPopUp();
  }
  
  /**
   * Forwards to the text field; the panel itself keeps no tooltip text.
   */
  public void setToolTipText(String str) {
      this.txtValue.setToolTipText(str);
  }

  public String getToolTipText() {
      return this.txtValue.getToolTipText();
  }
  
  @Override
  public void setEnabled(boolean newValue) {
      // Disabling also blocks the dropdown button, whose listener checks isEnabled again before
      // opening the popup.
      super.setEnabled(newValue);
      this.txtValue.setEnabled(newValue);
      this.btnDropDown.setEnabled(newValue);
  }
  
  /**
   * Does nothing when menuMap is null or empty; callers clear the popup and selectableItemsList
   * first, otherwise entries would be appended a second time.
   */
  private void addItemsToPopUp(){
    if (menuMap!=null && menuMap.size()>0){
      ArrayList<JMenuItem> menuItems= createMenuFromMap(menuMap);
      // Walks the built list backwards, so top-level entries appear in reverse of the map's key
      // iteration order, and a separator lands just above the String Patterns entry.
      for (int i=menuItems.size()-1; i>=0; i--){
        JMenuItem menuItem = menuItems.get(i);
        if (menuItem.getText().equals("String Patterns")) {
          popupMenu.addSeparator();
        }
        popupMenu.add(menuItem);
      }
      // Set the width of textfield item to at least the width of the popup menu
      Dimension size = txtValue.getPreferredSize();
      // Only widens the field: a 120-pixel field and a 180-pixel popup give a preferred width of
      // 180, while a 200-pixel field stays at 200.
      size.width = StrictMath.max(size.width, this.popupMenu.getPreferredSize().width);
      txtValue.setPreferredSize(size);
    }
  }
  
  /**
   * Recursive, and each key yields at most one entry; a Map value contributes a submenu only when
   * its recursive result is non-empty, and null or blank values contribute nothing.
   */
  private ArrayList<JMenuItem> createMenuFromMap(Map<String,Object> menuMap){
    ArrayList<JMenuItem> menusList = new ArrayList<JMenuItem>();
    JMenuItem menu=null, selectableItem=null;
    
    Set<String> menuSet = menuMap.keySet();
    
    for(String key:menuSet){
      menu = null;
      // Only leaves whose immediate key is String Patterns are pattern items; the recursive call
      // recomputes this from its own keys, so a nested map under String Patterns yields ordinary
      // items unless its keys are also String Patterns.
      boolean isPattern = (key.equals("String Patterns")) ? true : false;
      Object value = menuMap.get(key);
      if (value!=null){
        if (value instanceof Collection){
          Collection items = (Collection)value;
          if (items.size()>0){
            // Created before the elements are checked, so a collection holding only null or blank
            // elements still yields an empty submenu.
            menu = new JMenu(key);
            Iterator iter = items.iterator();
            while(iter.hasNext()){
              Object item = iter.next();
              if (item!=null && item.toString().trim().length()>0){
                selectableItem = createSelectableItem(item.toString(),isPattern);
                menu.add(selectableItem);
              }
            }
          }
        }else if (value instanceof Map){
          if (((Map)value).size()>0){
            ArrayList<JMenuItem> menuItems= createMenuFromMap((Map)value);
            if (menuItems.size()>0){
              menu = new JMenu(key);
              for (JMenuItem menuItem:menuItems){
                menu.add(menuItem);
              }
            }
          }
        }else if (value!=null && value.toString().trim().length()>0){
          menu=createSelectableItem(value.toString(), isPattern); 
        }
      }
      // menu is reset per key, so a key whose value yields nothing adds no menu.
      if (menu!=null) menusList.add(menu);
    }
    return menusList;
  }
  
  /**
   * Recording the label here means every leaf built, pattern or not, becomes selectable by name or
   * index.
   */
  private JMenuItem createSelectableItem(String value, final boolean isPattern) {
    JMenuItem item = new JMenuItem(value);
    item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          String text = ((JMenuItem)e.getSource()).getText();
          if (isPattern) {
            // This entry opens a dialog instead of selecting: it loads the class by name and
            // invokes its static showPropertyDlg(boolean) with true; a failure is only logged, and
            // no text change or item event follows.
            if (text.equals("Create New Pattern")) {
              try {
                Class<?> aClass = Class.forName("com.obvelor.lisa.ViewPropertyWindowDlg");
                Method method = aClass.getMethod("showPropertyDlg", new Class[]{boolean.class});
                if (method != null) {
                  method.invoke(null, new Object[]{true});
                }
              } catch (ClassNotFoundException exp) {
                cat.error("ViewPropertyWindowDlg class not found", exp);
              } catch (NoSuchMethodException exp) {
                cat.error("In ViewPropertyWindowDlg, the method showPropertyDlg not found", exp);
              } catch (InvocationTargetException exp) {
                cat.error("In ViewPropertyWindowDlg, the method showPropertyDlg cannot be invoked", exp);
              } catch (IllegalAccessException exp) {
                cat.error("In ViewPropertyWindowDlg, the method showPropertyDlg can't be accessed", exp);
              }
              return;
            } else {
              // Pattern picks are wrapped, e.g. choosing abc sets the field to {{=[abc]}}, while
              // the recorded selectable label stays abc.
              txtValue.setText("{{=[" + text + "]}}");
            }
          } else {
            txtValue.setText(text);
          }
          // Fires SELECTED with the field's final text, so listeners see the wrapped form for
          // pattern picks.
          fireItemEvent(txtValue.getText(), true);
        }
      });
    
    selectableItemsList.add(value);
    return item;
  }

  /**
   * Runs once from each constructor, before any menu items exist.
   */
  private void setup() {
      // The selection background is swapped for the plain menu background while the popup's UI is
      // reinstalled, then the global value is restored for other components.
      Color selBGColor = UIManager.getColor("Menu.selectionBackground");
      UIManager.put("Menu.selectionBackground", UIManager.getColor("Menu.background"));
      this.popupMenu.updateUI();
      UIManager.put("Menu.selectionBackground", selBGColor);
    this.setLayout(new BorderLayout(0,-1));
    setOpaque(false);
    pnlTxt.setOpaque(false);
    
    this.txtValue = new JTextField() {
      @Override
      public String getToolTipText(MouseEvent event) {
          // A non-null text from the DynamicToolTip wins; otherwise the tooltip set through
          // setToolTipText is used.
          String ttt = dynamicToolTip == null ? null : dynamicToolTip.getToolTipText();
          if (ttt != null) {
              return ttt;
          }
          return super.getToolTipText(event);
      }
    };
    txtValue.setEditable(this.isEditable);
    
    // The default ArrowIcon size of 11 gives an arrow icon 11 pixels wide and 5 high.
    this.btnDropDown = new JButton(new ArrowIcon(SwingConstants.SOUTH, true));
    btnDropDown.setMargin(new Insets(2, 3, 2, 3));
    
    this.pnlTxt.add(this.txtValue, BorderLayout.CENTER);
    this.pnlTxt.add(this.btnDropDown, BorderLayout.EAST);
    this.add(this.pnlTxt, BorderLayout.NORTH);
    
    this.btnDropDown.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            if (!btnDropDown.isEnabled()) {
                return;
            }
            // The button toggles, so a second click while the popup is open hides it.
            if (popupMenu.isVisible()) {
                popupMenu.setVisible(false);
            } else {
                if (popupMenu.getComponentCount()>0) {// Avoid displaying menu with no items
                        // Right-aligns the popup under the field-and-button row: with a 300-pixel
                        // row and a 180-pixel popup it opens at x 120, just below the row.
                        popupMenu.show(pnlTxt, pnlTxt.getWidth() - popupMenu.getPreferredSize().width,
                                pnlTxt.getHeight());
                }
            }
            }
        });
     
  }
  
  class MenuItemListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      JMenuItem item = (JMenuItem) e.getSource();
      popupMenu.requestFocus();
    }
  }

  /**
   * Also keeps the flag that setSelectedItem consults.
   */
  public void setEditable(boolean isEditable) {
    this.isEditable = isEditable;
    txtValue.setEditable(isEditable);
  }

  public boolean isEditable() {
    return this.isEditable;
  }

  public boolean isPopupVisible() {
    return this.popupMenu.isVisible();
  }

  /**
  * Returns the text field that shows the selected item.
  */
  public Component getEditorComponent() {
    return this.txtValue;
  }

  public void requestFocus() {
    this.txtValue.requestFocus();
  }
  /**
  * Returns the JTextField of this component.
  */
  public JTextField getEditorTextComponent() {
    return this.txtValue;
  }

  public void setLightWeightPopupEnabled(boolean aFlag) {
    popupMenu.setLightWeightPopupEnabled(aFlag);
  }

  public String getSelectedItem() {
    return this.txtValue.getText();
  }
  
  public boolean isItemSelected() {
    // Whitespace-only text counts as no selection.
    return (txtValue.getText() != null && !txtValue.getText().trim().equals(""));
  }

  /**
   * An editable combo accepts any text; a read-only one ignores items that are not among the built
   * leaf labels and keeps its current text.
   */
  public void setSelectedItem(String item) {
    if (this.isEditable) txtValue.setText(item);
    else if (containsItem(item)) // Set text only if present in selectable list
      txtValue.setText(item);
  }

  public void setSelectedIndex(int index) {
    // The index follows the build order of selectableItemsList; an index outside 0 to
    // getItemCount()-1 throws IndexOutOfBoundsException.
    txtValue.setText(selectableItemsList.get(index));
  }

  public int getItemCount() {
      return selectableItemsList.size();
  }

  public boolean containsItem(String item) {
      return selectableItemsList.contains(item);
  }
 
  /**
   * Clears all entries of the menu map and the dropdown menu except the
   * String Patterns submenu, and clears the text field. The caller is
   * expected to re-populate the dropdown afterwards.
   */
  public void removeAllItemsExceptPatterns(){
      // menuMap must be non-null; the assert checks this only when assertions are enabled.
      assert(menuMap!=null);
      Object stringPatternsObj = null;
      if(menuMap.containsKey("String Patterns")) {
          stringPatternsObj = menuMap.get("String Patterns");
      }
      menuMap.clear();
      if (selectableItemsList!=null) selectableItemsList.clear();
      clearPopup();
      if (txtValue!=null) txtValue.setText("");
      // The key is put back even when it was absent, then with a null value, which
      // createMenuFromMap skips.
      menuMap.put("String Patterns",stringPatternsObj);
  }
  
  private void clearPopup(){
      if (popupMenu != null) {
          popupMenu.removeAll(); // This will remove all items from the menu
      }
  }
  
  /**
   * Clears the map in place, so a map passed to the constructor or to resetMenuItems is emptied
   * for its owner too.
   */
  public void removeAllItems(){
    if (menuMap!=null ) menuMap.clear();
    if (selectableItemsList!=null) selectableItemsList.clear();
    clearPopup();
    if (txtValue!=null)txtValue.setText("");
  }
  
  /**
   * Each addItem variant puts into menuMap, replacing any entry with the same label, then rebuilds
   * the whole popup, so menuMap must already be set.
   */
  public void addItem(String label) {
      menuMap.put(label,label);
      if (selectableItemsList!=null) selectableItemsList.clear();
      clearPopup();
      addItemsToPopUp();
  }
  
  /**
   * A Collection value becomes a submenu of its non-blank elements.
   */
  public void addItem(String label, Collection items) {
      menuMap.put(label,items);
      if (selectableItemsList!=null) selectableItemsList.clear();
      clearPopup();
      addItemsToPopUp();
  }
  
  /**
   * A Map value becomes a submenu built recursively.
   */
  public void addItem(String label, Map items) {
      menuMap.put(label,items);
      if (selectableItemsList!=null) selectableItemsList.clear();
      clearPopup();
      addItemsToPopUp();
  }
  
  /**
   * Order matters: removeAllItems empties the previous map before the new one is adopted by
   * reference and the popup is rebuilt from it.
   */
  public void resetMenuItems (Map<String,Object> menuMap){
      removeAllItems();
      this.menuMap = menuMap; 
      addItemsToPopUp();
  }

  /**
   * Demo entry point: it tries the Windows look and feel, ignores any failure, and opens a frame
   * that exits the JVM when closed.
   */
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(
         "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
    }
    catch (Exception evt) {}
    
    ComboBoxMenuEx frame = new ComboBoxMenuEx(true);
    frame.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) { System.exit(0); }
      });
    frame.setSize(370, 100);
    frame.setVisible(true);
  }

    // ItemSelectable Interface methods
    protected EventListenerList eventListenerList = new EventListenerList();

    public Object[] getSelectedObjects() {
        // The single selected object is the field text, even when it is empty.
        return(new Object[] { txtValue.getText() });
    }

    public void addItemListener(ItemListener l) {
        eventListenerList.add(ItemListener.class, l);
    }

    public void removeItemListener(ItemListener l) {
        eventListenerList.remove(ItemListener.class, l);
    }

    /**
     * ITEM_LAST has the same value as ITEM_STATE_CHANGED in AWT's ItemEvent, so listeners receive
     * an ordinary state-change event.
     */
    void fireItemEvent(Object obj, boolean sel) {
        ItemEvent evt =
            new ItemEvent(this,
                          ItemEvent.ITEM_LAST,
                          obj,
                          sel ?
                            ItemEvent.SELECTED : ItemEvent.DESELECTED);

        // The array alternates class and listener, so a class match at i puts the listener at i+1;
        // listeners are called in registration order on the calling thread.
        Object[] listeners = eventListenerList.getListenerList();
        for (int i = 0; i < listeners.length-1; i++)
            if (listeners[i]==ItemListener.class)
                ((ItemListener)listeners[i + 1]).itemStateChanged(evt);
    }
  /**
   * Opens the popup left-aligned under the row, unlike the button's right-aligned placement, and
   * only when it has entries.
   */
  public void showPopUpMenuAtStart(){
          if (this.popupMenu.getComponentCount()>0) {// Avoid displaying menu with no items
                          this.popupMenu.show(pnlTxt, 0,
                          pnlTxt.getHeight());
                  System.out.println("After, Is Visible= "+this.popupMenu.isVisible());
          }
  }
  ////////////////////////////////////////////////////////////////////////////
  //CLASS ArrowIcon
  ////////////////////////////////////////////////////////////////////////////
  class ArrowIcon implements Icon, SwingConstants {
    /**
     * size holds half the requested size and iconSize the full size, so the default 11 gives 5 and
     * 11: north or south arrows are 11 wide and 5 high, east or west arrows 5 wide and 11 high,
     * and other directions fall back to the north-south sizes.
     */
    private final static int DEFAULT_SIZE = 11;

    private int size,iconSize, direction;
    private boolean isEnabled;
    private BasicArrowButton iconRenderer;

    public ArrowIcon(int direction, boolean isEnabled){
        this(DEFAULT_SIZE, direction, isEnabled);
    }

    public ArrowIcon(int size, int direction, boolean isEnabled){
        this.size = size/2;
        this.iconSize = size;
        this.direction = direction;
        this.isEnabled = isEnabled;
        iconRenderer = new BasicArrowButton(direction);
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Centers on the clip rectangle's width rather than the icon width: with a 20-pixel clip
        // and size 5 the triangle starts at x+5.
        iconRenderer.paintTriangle(g,x+g.getClipBounds().width/2-size, y, 
                                    size, direction, isEnabled);
        iconRenderer.setBackground(Color.BLACK);
    }

    public int getIconWidth(){
        switch (direction){
            case NORTH:
            case SOUTH:
                return iconSize;
            case EAST:
            case WEST:
                return size;
        }
        return iconSize;
    }

    public int getIconHeight() {
        switch (direction){
            case NORTH:
            case SOUTH:
                return size;
            case EAST:
            case WEST:
                return iconSize;
        }
        return size;
    }
  }


  ////////////////////////////////////////////////////////////////////////////
  //CLASS BlankIcon
  ////////////////////////////////////////////////////////////////////////////
  class BlankIcon implements Icon {
    private Color fillColor;
    private int size;

    /**
     * With no color the icon paints nothing and only reserves an 11-pixel square.
     */
    public BlankIcon() {
        this(null, 11);
    }

    public BlankIcon(Color color, int size) {
        fillColor = color;
        this.size = size;
    }

        public void paintIcon(Component c, Graphics g, int x, int y){
            if (fillColor != null) {
                g.setColor(fillColor);
                // Draws the outline at size-1 so that it stays within size pixels, e.g. spanning 0
                // to 10 for size 11.
                g.drawRect(x, y, size - 1, size - 1);
            }
        }

        public int getIconWidth(){
            return size;
      }

        public int getIconHeight() {
            return size;
      }
  }
    
    public void addPopupMenuListener(PopupMenuListener listner){
        this.popupMenu.addPopupMenuListener(listner);
    }
    
    /**
     * Each call makes a new editor bound to this same combo instance.
     */
    public CEPropTableCellEditor getTableCellEditor(){
        return new CEPropTableCellEditor(this);
    }
    
    public CEPropTableCellRenderer getTableCellRenderer(){
        return new CEPropTableCellRenderer();
    }
    
    public class CEPropTableCellRenderer implements TableCellRenderer{
        
        public Component getTableCellRendererComponent(JTable table, Object value,
          boolean isSelected, boolean hasFocus, int row, int column){
            // Every cell renders with this one combo, resized to its preferred width and the
            // table's row height; the cell value itself is not shown.
            Component component = PrefillMenuCombo.this;
            component.setSize(component.getPreferredSize().width, table.getRowHeight());
            return component;
        }

    }
    
    public class CEPropTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    PrefillMenuCombo component;
    
    public CEPropTableCellEditor(PrefillMenuCombo component){
        this.component = component;
    }

    /**
     * Loads the cell value into the combo's text field, so a read-only combo keeps a value that is
     * not in its list, then returns the shared component.
     */
    public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int col){
        component.setSize(component.getPreferredSize().width, table.getRowHeight());
        String item = "";
        if (value != null) item = value.toString();
        this.component.getEditorTextComponent().setText(item);
        this.component.setSelectedItem(item);
        // Delegates to a renderer, which returns this same combo sized again, with focus passed as
        // true.
        return getTableCellRenderer().getTableCellRendererComponent(table,
            value, isSelected, true, row, col);
    }
    
    public Object getCellEditorValue(){
        // The edited value is the field's text, including the {{=[...]}} form after a pattern
        // pick.
        return this.component.getSelectedItem();
    }

    public PrefillMenuCombo getComponent(){
        return component;
    }
}
    
    public interface DynamicToolTip {
        /**
         * Called at hover time; returning null falls back to the static tooltip text.
         */
        public String getToolTipText();
    }
}
