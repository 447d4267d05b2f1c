/*
 * Builds a combo box inside a panel and fills it from three sources: named values parsed from a
 * properties entry, a fixed string array, and a list of PrefillEntry objects kept in an
 * ISessionState under the same key. getItemList merges these, with stored user entries first, and
 * createPrefillMenuMap groups them into the ordered map that the combo turns into its menu. Saving
 * or reading text in autoSave mode stamps or adds a user entry, trims the oldest one once the menu
 * map grows past maxItems, and writes itemList back to the session state. Static helpers build a
 * throwaway instance just to read or add entries. The panel can also carry an actions menu, a
 * list-maintenance dialog and a bound StringBuffer kept in step with the text.
 */
package com.obvelor.util.swing;

import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ISessionState;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.StringGeneratorPattern;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Combo box whose entries are pre-filled from properties, a static list and persisted user state.
 */
public class PrefillCombo {
  protected Log cat = LogFactory.getLog("com.obvelor.util.swing.PrefillCombo");
  /**
   * At least 10: the configured value is used only when it is larger, so a setting of 5 still
   * gives 10; 10 is also what is passed to the conversion as its default.
   */
  public static final int MAX_ITEMS=Math.max(10, TestExec.convertStateInt(Environment.getProperty("lisa.prefill.recent"), 10));
  /**
   * Item text that ComboBoxRenderer draws as a horizontal line and that BlockComboListener will
   * not accept as a selection.
   */
  private static final String SEPARATOR = "SEPARATOR";
  public static ImageIcon configIcon = ResourceLoader.loadIcon("config.png");
  /**
   * One listener shared by every instance and used only by reconfigureMenuButton; the
   * maintain-list button gets its own listener in the constructor.
   */
  private static ButtonMFListener bmfl = new ButtonMFListener();


  /**
   * Key under which the entries are looked up in the properties and stored in the user state.
   */
  private String propPrefKey = null;
  /**
   * Stored user entries come first, with the newest saves at index 0, followed by property and
   * static defaults with timestamp -1. The whole list, defaults included, is what maintainList
   * writes back to the session state.
   */
  private ArrayList itemList = null;  // Arraylist<PrefillEntry>
  // values are PrefillEntry objects or lists of entries
  private Map<String, Object> menuMap;
  /**
   * Text seen by the last autoSave read in getSelectedItem; when a read finds the same text, the
   * method returns early without restamping the entry.
   */
  private String lastSelected = null;
  private Properties persistentProps;
  private String[] staticList = null;

  /**
   * When set, the combo is editable and gets the maintain-list button; when null, nothing is
   * persisted.
   */
  private ISessionState userState;

  /**
   * Cap on the number of top-level keys in menuMap, enforced by maintainList one entry per call.
   */
  private int maxItems = MAX_ITEMS;

  private PrefillMenuCombo combo;
  private PrefillComboPanel holder;
  private static ImageIcon prefIcon = new ImageIcon(SwingMisc.loadImage(PrefillCombo.class, "maintain-combo-list.gif"));
  private static ImageIcon menuIcon = new ImageIcon(SwingMisc.loadImage(PrefillCombo.class, "down-arrow-small.gif"));
  /**
   * Lets the anonymous listeners pass this instance to launchListEditor.
   */
  private PrefillCombo me;
  private boolean isMaintainable;
  private JButton prefs;
  /**
   * When true, each read through getSelectedItem or getText records new text as a used entry.
   */
  private boolean autoSave;
  /**
   * Source of the background and foreground colours that styleComponent copies.
   */
  private Container where;
  private boolean addPatterns;

  /**
   * Buffer kept equal to the combo text once setBinding has been called.
   */
  private StringBuffer boundTo;

  private JPanel northSet;

  private JPopupMenu actionMenu;

  private JMenuItem maintListMenuItem;

  private JButton menuButton;
  
  private JLabel propertyIndicatorLeft = new JLabel("{{");
  private JLabel propertyIndicatorRight = new JLabel("}}");

  private JLabel colon;

  /**
   * Suffix counter for the "UserEntry" keys in menuMap; it only grows, so keys are not reused
   * within one instance.
   */
  private int lastIndexUserEntries=0;

  /**
   * Kept as a field so addAction and addSeparator can remove it and add it back below each new
   * item.
   */
  private JPopupMenu.Separator maintainSeparator = new JPopupMenu.Separator();

  /**
   * Guards itemList and menuMap while they are rebuilt, searched or trimmed.
   */
  private final Object listLock = new Object();

  /**
   * Buttons clicked by Enter and Escape in the field, set through addEnterAndEscape; while null,
   * the key does nothing.
   */
  private JButton ok;
  private JButton cancel;

  /**
   * @param propPrefKey
   *    Key under which the entries are read from the properties and the user state
   * @param persistentProps
   *    Properties set to pull from.  If null this property is not used
   * @param staticList
   *    Entries that are always available (e.g. protocols) - null fine, never saved
   * @param userState
   *    Used to store state for the combo.  If null this property is not used 
   */
  public static List<String> makePefillList (final String propPrefKey, final Properties persistentProps, final String[] staticList,final ISessionState userState,final boolean testFileExistence){

    // A full instance, Swing components included, is built only so that its merged list can be
    // read; with autoSave off, nothing is saved along the way.
    PrefillCombo pc = new PrefillCombo(propPrefKey, persistentProps, staticList, userState, false, null);
    List<PrefillEntry> all = pc.getItemList();
    List<String> strings = new ArrayList<String>(all.size());
    for (PrefillEntry pe : all) {
      // With testFileExistence set, a value is kept only if it names a directory or StreamHelp
      // reports a stream for it, so stale file paths drop out.
      if(testFileExistence && !new File(pe.value).isDirectory() && !StreamHelp.checkFileStreamExists(pe.value))continue;
      strings.add(pe.value);
    }

    return strings;
  }
  /**
   * The times the entries of {@link #makePefillList} were last used, in the same order (and with the
   * same entries left out).
   */
  public static List<Long> makePefillListTimestamp (final String propPrefKey, final Properties persistentProps, final String[] staticList,final ISessionState userState,final boolean testFileExistence){
    PrefillCombo pc = new PrefillCombo(propPrefKey, persistentProps, staticList, userState, false, null);
    List<PrefillEntry> all = pc.getItemList();
    List<Long> times = new ArrayList<Long>(all.size());
    for (PrefillEntry pe : all) {
      if(testFileExistence && !new File(pe.value).isDirectory() && !StreamHelp.checkFileStreamExists(pe.value))continue;
      // Defaults from the properties and the static list give -1 here, since they are created with
      // that timestamp.
      times.add(Long.valueOf(pe.timestamp));
    }
    return times;
  }
  /**
   * Adds one menu item for each value that survives the filter, each wired to the optional command
   * and listener, and returns how many items were added.
   */
  public static int addPrefillToMenu (JMenu menu,final String propPrefKey, final Properties persistentProps, final String[] staticList,final ISessionState userState,final String actionCmd,final ActionListener actionListener,final boolean testFileExistence){
    List all = makePefillList(propPrefKey, persistentProps, staticList, userState,testFileExistence);
    for (Iterator i = all.iterator(); i.hasNext();) {
      String s = (String)i.next();
      JMenuItem mi = new JMenuItem(s);
      if(actionCmd!=null)mi.setActionCommand(actionCmd);
      if(actionListener!=null)mi.addActionListener(actionListener);
      menu.add(mi);
    }
    return all.size();
  }

  public static void addPrefillEntry (final String propPrefKey, final ISessionState userState,final String value){
    // Without properties or static values, the item list holds only stored user entries, so
    // saveThisEntry adds or restamps the value there and maintainList writes it back.
    PrefillCombo pc = new PrefillCombo(propPrefKey, null, null, userState, false, null);
    pc.saveThisEntry(value);
  }

  public PrefillCombo(final String propPrefKey,final Properties persistentProps,final ISessionState userState,final boolean autoSave,final Container where) {
    this(propPrefKey, persistentProps, (String [])null, userState, autoSave, where);
  }
  public PrefillCombo(final String propPrefKey,final Properties persistentProps, final String[] staticList,final ISessionState userState,final boolean autoSave,final Container where) {
    // A width of -1 leaves the combo at its natural size.
    this(-1, propPrefKey, persistentProps, staticList, userState, autoSave, where);
  }
  public PrefillCombo(final String propPrefKey,final Properties persistentProps, final String[] staticList,final ISessionState userState,final boolean autoSave,final Container where,final boolean addPatterns) {
    this(-1, propPrefKey, persistentProps, staticList, userState, autoSave, where,addPatterns);
  }
  public PrefillCombo( int minCharWidth, final String propPrefKey, final Properties persistentProps, final String[] staticList, final ISessionState userState, final boolean autoSave, final Container where) {
    this(minCharWidth, propPrefKey, persistentProps,staticList, userState, autoSave, where,false);
  }
  /**
   * As the one without a hint; the hint (e.g. an example value) is shown as the tool tip of the
   * field.
   */
  public PrefillCombo(final String propPrefKey,final Properties persistentProps, final String[] staticList,final ISessionState userState,final boolean autoSave,final Container where, final String hint) {
    // A width of 0 skips the text-field sizing in the main constructor.
    this(0, propPrefKey, persistentProps, staticList, userState, autoSave, where, hint);
  }

  /**
   * As the one without a hint; the hint (e.g. an example value) is shown as the tool tip of the
   * field.
   */
  public PrefillCombo( int minCharWidth, final String propPrefKey, final Properties persistentProps, final String[] staticList, final ISessionState userState, final boolean autoSave, final Container where, final String hint) {
    this(minCharWidth, propPrefKey, persistentProps, staticList, userState, autoSave, where, false);
    if (hint != null) {
      combo.setToolTipText(hint);
      // The hint is also set on the editor component, so it shows while the pointer is over the
      // text part of the combo.
      Component editor = combo.getEditorComponent();
      if (editor instanceof JComponent) {
        ((JComponent) editor).setToolTipText(hint);
      }
    }
  }
  /**
   * Sets up the combo, the panel layout and the action menu, and calls prefill last, so the lists
   * load only after every component exists.
   */
  public PrefillCombo( int minCharWidth, final String propPrefKey, final Properties persistentProps, final String[] staticList, final ISessionState userState, final boolean autoSave, final Container where, final boolean addPatterns) {
    super();
    me=this;
    this.propPrefKey = propPrefKey;
    this.persistentProps=persistentProps;
    this.userState=userState;
    this.staticList = staticList;
    this.autoSave=autoSave;
    this.where=where;
    this.addPatterns = addPatterns;
    if (userState != null)
      isMaintainable=true;

    combo = new PrefillMenuCombo(true);
      
    // Gives the combo the width of a JTextField with minCharWidth columns but keeps the combo's
    // own height; for example, 10 gives the width of a 10-column text field.
    if(minCharWidth > 0){
      Dimension cd = combo.getPreferredSize();
      Dimension td = new JTextField(minCharWidth).getPreferredSize();
      td.height = cd.height;
      combo.setMinimumSize(td);
      combo.setPreferredSize(td);
    }
    
    // Only a combo backed by session state accepts typed text; without it, the user can only pick
    // from the defaults.
    combo.setEditable(userState != null);
    holder = new PrefillComboPanel(this);
    holder.setLayout(new BorderLayout(0, 0));
    northSet = new JPanel(new BorderLayout(0, 0));
    northSet.setOpaque(false);
    final JPanel comboSet = new JPanel(new BorderLayout(0, 0));
    comboSet.setOpaque(false);
    
    actionMenu = new JPopupMenu();
    maintListMenuItem = new JMenuItem("Maintain List");
    maintListMenuItem.setIcon(prefIcon);
    maintListMenuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        launchListEditor(me,northSet);
        // Once the editor dialog returns, reset clears and reloads the items from the current
        // sources so that edits show up.
        reset();
      }
    });
    actionMenu.add(maintListMenuItem);
    

    menuButton = new JButton("Actions");
    menuButton.setMargin(new Insets(0,5,0,5));
    menuButton.setIcon(menuIcon);
    menuButton.setHorizontalTextPosition(SwingConstants.LEFT);
    menuButton.setBorderPainted(true);
    menuButton.setOpaque(false);
    menuButton.addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          // Opens the menu just below the button, with its right edge lined up with the button: x
          // is the button width minus the menu's preferred width.
          actionMenu.show(menuButton, menuButton.getWidth() - actionMenu.getPreferredSize().width, menuButton.getHeight() + 1);
        };
    });
    menuButton.putClientProperty("JButton.buttonType", "textured");

    if (isMaintainable) {
      ButtonMFListener bf = new ButtonMFListener();
      prefs = new JButton();
      prefs.setBorder(BorderFactory.createEtchedBorder());
      prefs.setIcon(prefIcon);
       prefs.setToolTipText("Maintain List");
      prefs.setBorderPainted(false);
      prefs.setOpaque(false);
      prefs.setContentAreaFilled(false);
      prefs.addMouseListener(bf);
      prefs.addFocusListener(bf);
      prefs.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          launchListEditor(me,northSet);
          reset();
        }
      });
      
       northSet.add(prefs, BorderLayout.EAST);
    }
    comboSet.add(propertyIndicatorLeft, BorderLayout.WEST);
    comboSet.add(combo, BorderLayout.CENTER);
    comboSet.add(propertyIndicatorRight, BorderLayout.EAST);
    // The "{{" and "}}" labels start hidden; setShowPropertyIndicators toggles them.
    setShowPropertyIndicators(false);
    
    northSet.add(comboSet, BorderLayout.CENTER);


    KeyListener kl = new KeyListener(){
      public void keyTyped(KeyEvent e) {
        // While the dropdown is open, Enter and Escape are left to the list and are not forwarded
        // to the buttons.
        if(combo.isPopupVisible()) {
          System.out.println("Ignore when the combo is dropped down");
        } else {
          if(e.getKeyChar()=='\n' && ok!=null)ok.doClick();
          else if (e.getKeyChar()==java.awt.event.KeyEvent.VK_ESCAPE && cancel!=null)cancel.doClick();
        }         
      }
      public void keyPressed(KeyEvent e) {
        // The down arrow hands over to the combo's showPopUpMenuAtStart.
        if(e.getKeyCode()==KeyEvent.VK_DOWN) { combo.showPopUpMenuAtStart();}
      }
      public void keyReleased(KeyEvent e) { }
    };

    combo.addKeyListener(kl);
    // In an editable combo, keystrokes reach the editor rather than the combo, so the listener is
    // added there as well.
    if (combo.isEditable())combo.getEditorComponent().addKeyListener(kl);
    holder.add(northSet, BorderLayout.NORTH);
    prefill();
  }

  public JButton getMenuButton() {
    return menuButton;
  }
  /**
   * Turns the Actions button into a flat, icon-only button with the shared bmfl listener; each
   * call adds that listener again.
   */
  public void reconfigureMenuButton() {
    menuButton.setText(null);
    menuButton.setIcon(configIcon); 
    menuButton.setBorderPainted(false);
    menuButton.putClientProperty("JButton.buttonType", null);
    menuButton.setFocusPainted(false);
    menuButton.setOpaque(false);
    menuButton.setContentAreaFilled(false);
    menuButton.addMouseListener(bmfl);
    menuButton.addFocusListener(bmfl);
    menuButton.setMargin(new Insets(0,1,0,1));
    menuButton.setBorder(BorderFactory.createEtchedBorder());
  }
  
  
  public void setLightWeightPopupEnabled(boolean b) {
    if (combo != null)
      combo.setLightWeightPopupEnabled(b);
  }
  public PrefillMenuCombo getCombo(){
    return combo;
  }
  /**
   * Changes only the widths and keeps the current heights.
   */
  public void setPreferredAndMinComboWidth(int width) {
    if (combo != null) {
      Dimension pref = combo.getPreferredSize();
      Dimension min = combo.getMinimumSize();
      combo.setMinimumSize(new Dimension(width, min.height));
      combo.setPreferredSize(new Dimension(width, pref.height));
    }
  }
  public void addEnterAndEscape(JButton ok,JButton cancel){
    this.ok=ok;
    this.cancel=cancel;
  }

  public void styleComponent(Component c) {
    // Does nothing when either c or where is null.
    if (c == null)
      return;
    Container p = where;
    if (p != null) {
      c.setBackground(p.getBackground());
      c.setForeground(p.getForeground());
    }
  }

  public Component getComponent(){
    return holder;
  }

  public void requestFocus(){
    combo.requestFocus();
  }

  public void setEnabled(boolean enabled){
    combo.setEnabled(enabled);
    if (prefs != null)
      prefs.setEnabled(enabled);
    if (menuButton != null)
      menuButton.setEnabled(enabled);
  }

  public void addFocusListener(FocusListener fl){
    combo.getEditorComponent().addFocusListener(fl);
  }
  public void addItemListener(ItemListener il){
    combo.addItemListener(il);
  }
  public void addKeyListener(KeyListener kl){
    combo.getEditorComponent().addKeyListener(kl);
  }
  public void addDocumentListener(DocumentListener dl){
    ((JTextComponent)combo.getEditorComponent()).getDocument().addDocumentListener(dl);
  }
  public void removeDocumentListener(DocumentListener kl){
    ((JTextComponent)combo.getEditorComponent()).getDocument().removeDocumentListener(kl);
  }
  public void setTooltipText(String text){
    combo.setToolTipText(text);
  }
  public void setEditable(boolean edit){
    combo.setEditable(edit);
  }
  public void setStaticList(String[] list){
    staticList = list;
    // refresh(true) clears and reloads the items, so the new array replaces the old static
    // entries.
    refresh(true);
  }
  public void setWidth(int columns){
    setComboTextMinWidth(combo, columns);
  }
  
  public static void setComboTextMinWidth(PrefillMenuCombo combo, int columns){
    // Sets only the preferred size, taken from a JTextField with that many columns, height
    // included.
    combo.setPreferredSize((new JTextField(columns)).getPreferredSize());    
  }

  public void setMaxItems(int maxItems){
      // Takes effect on the next maintainList call, which removes at most one entry each time.
      this.maxItems=maxItems;
  }
  public int getMaxItems() {
     return maxItems;
  }

  public void setBinding(StringBuffer sb) {
    // Listeners are added only on the first binding; later calls just switch the buffer that
    // getText writes to.
    if (boundTo == null) {
      combo.getEditorComponent().addKeyListener(new KeyListener(){
        public void keyTyped(KeyEvent event){
          // Each event calls getText, which copies the current selection into boundTo.
          getText();
        }
        public void keyPressed(KeyEvent event){
          getText();
        }
        public void keyReleased(KeyEvent event){
          getText();
        }
      });
      combo.addItemListener(new ItemListener(){
        public void itemStateChanged(ItemEvent e){
          getText();
        }
      });
      combo.getEditorComponent().addFocusListener(new FocusListener(){
        public void focusGained(FocusEvent e){
          getText();
        }
        public void focusLost(FocusEvent e){
          getText();
        }
      });
    }
    boundTo=sb;
    // Seeds the combo from the buffer; an empty buffer clears the text.
    if (sb.length() > 0)
      setText(sb.toString());
    else
      setText("");
  }

  public void setText(String s){
    if (s == null)
      return;
    combo.setSelectedItem(s);
    // Text not yet among the items is added and then selected, so any value can be shown.
    if (!combo.isItemSelected()) {
      combo.addItem(s);
      combo.setSelectedItem(s);
    }
    if(boundTo!=null){
      boundTo.setLength(0);
      if (s != null)
        boundTo.append(s);
    }
  }

  public String getText(){
    // In autoSave mode, this read also records the text as a used entry.
    String s = (String)getSelectedItem();
    if (s == null )return "";
    if(boundTo!=null) {
      boundTo.setLength(0);
      boundTo.append(s);
    }

    return s;
  }

  public void addItem(String item){
    combo.addItem(item);
  }
  public void setSelectedItem(String item){
    // Unlike setText, this does not add an item that is missing from the list.
    combo.setSelectedItem(item);
    if(boundTo!=null){
      boundTo.setLength(0);
      if (item != null)
        boundTo.append(item);
    }
  }
  
  /**
   * Without autoSave, this only reports the text and mirrors it to boundTo. With autoSave, new
   * text is added as a fresh user entry at the front, or an existing dated entry is restamped, and
   * the list is then trimmed and persisted.
   */
  public Object getSelectedItem(){
    String s = combo.getSelectedItem();
    if (!autoSave) {
      // Null or empty text returns "" and leaves boundTo unchanged.
      if (s == null || s.length() == 0)
        return "";
    } else {
      // Returns before touching the list or boundTo when the text matches the last read, so
      // binding listeners that call getText on every event restamp an entry only after the text
      // changes.
      if (lastSelected != null) {
        if (lastSelected.equals(s))
          return s;
      }
      lastSelected = s;
      
      if (s == null || s.length() == 0)return "";

      synchronized(listLock){
        PrefillEntry pe = PrefillEntry.find(itemList, s);
        if (pe == null) {
          PrefillEntry newPE = new PrefillEntry(s, s, System.currentTimeMillis());
          itemList.add(0, newPE);
          
          menuMap.put("UserEntry"+lastIndexUserEntries, newPE);
          lastIndexUserEntries++;
        } else {
          // Unlike saveThisEntry, an existing entry is not moved to the front here.
          if(pe.timestamp!=-1){//do-not save if is a default element.
            pe.timestamp = System.currentTimeMillis();
          }
        }          
        // Trims and persists while still holding the lock.
        maintainList();
      }
    }
    if (boundTo != null) {
      boundTo.setLength(0);
      if (s != null) {
        boundTo.append(s);
      }
    }
    return s;
  }
  
  public void refresh(boolean reset) {
    // The current text is read first so it can be put back after the reload; in autoSave mode,
    // this read may also record it.
    String ci = getText();
    if (reset)
      combo.removeAllItems();
    prefill();
    if (ci != null)setText(ci);
  }
  public void refresh() {
    refresh(false);
  }
  public void reset() {
    refresh(true);
  }
  
  private void prefill() {
    synchronized(listLock){
      itemList = getItemList();
      menuMap = createPrefillMenuMap();
      combo.resetMenuItems(menuMap);
      // Editable combos start blank; read-only ones select the first item when there is one.
      if(combo.isEditable()) {
        combo.setSelectedItem("");        
      } else {
        if(itemList.size() > 0) {
          combo.setSelectedIndex(0);
        }
      }
    }
  }

  private Map createPrefillMenuMap() {
    
    
    // The LinkedHashMap keeps its keys in insertion order: the patterns group, then the Defaults
    // group, then each user entry under its own key.
    menuMap = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    if (addPatterns) {
      // This list always ends with "Create New Pattern", so the group is added whenever
      // addPatterns is true.
      ArrayList patternsList = getStringGeneratorPatternsList();
      if (patternsList != null && patternsList.size() > 0) {
        menuMap.put("String Patterns", patternsList);
      }
    }

    // Property entries come first in the Defaults group and static entries follow.
    // addStaticEntries returns null when there is no array but fills the same list otherwise,
    // which is why propertiesList itself is checked.
    ArrayList propertiesList = addPropertyEntries(new ArrayList());
    addStaticEntries(propertiesList);

    if (propertiesList != null && propertiesList.size() > 0) {
      menuMap.put("Defaults", propertiesList);
    }

    ArrayList userStateList = addUserState(new ArrayList());
    if (userStateList != null && userStateList.size() > 0) {
      // Walked from the end, so the last stored entry gets the lowest key; for example, stored [c,
      // b, a] with the counter at 0 gives UserEntry0=a, UserEntry1=b, UserEntry2=c.
      for (int i = userStateList.size() - 1; i >= 0; i--) {
        menuMap.put("UserEntry"+lastIndexUserEntries, userStateList.get(i));
        lastIndexUserEntries++;
      }
    }

    
    return menuMap;
  }
  private static final String PATTERN_GENERATOR = "Pattern Generator";

  private ArrayList getStringGeneratorPatternsList() {
    // Built-in patterns come from the system property of that name, parsed as a ParameterList;
    // each name and value becomes ":name: value".
    com.obvelor.util.ParameterList builtinPatterns = new com.obvelor.util.ParameterList(System.getProperty("lisa.patterns.stringgenerator.types"));
    Map<String, Object> patternsMap = builtinPatterns.getAllKeyValuePairs();
    ArrayList<String> patternList = new ArrayList<String>();
    Set<String> patternNames = patternsMap.keySet();
    for (String patternName : patternNames) {
       patternList.add(":"+patternName+": "+patternsMap.get(patternName));
    }
    
    // Custom patterns saved as a persistent preference follow the built-in ones, in the same
    // ":name: pattern" form.
    ArrayList<StringGeneratorPattern> customPatterns = (ArrayList)LisaFrameBase.getInstance().getPersistentPref("lisa.patterns.stringgenerator.types");   
    if (customPatterns != null) {
      for (StringGeneratorPattern stringGeneratorPattern : customPatterns) {
        patternList.add(":"+stringGeneratorPattern.getName()+": "+stringGeneratorPattern.getPattern());  
      }
      
    }    
    patternList.add("Create New Pattern");
    
    return patternList;
  }

  
  /**
   * @return Arraylist<PrefillEntry> - user state, property and static entries
   */
  public ArrayList<PrefillEntry> getItemList() {
    ArrayList<PrefillEntry> l = new ArrayList<PrefillEntry>();
    // Stored user entries are added first, so recent values come before the defaults.
    addUserState(l);
    addPropertyEntries(l);
    addStaticEntries(l);
    return l;
  }
  /**
   * @param l
   *          add into this list the user state values used by this combo.
   * @return Arraylist<PrefillEntry> - pass out the list used to peek changes
   */
  private ArrayList<PrefillEntry> addUserState(ArrayList<PrefillEntry> l){

    if (userState != null) {
      // The stored list is the whole itemList as written by maintainList, defaults included.
      ArrayList plist = (ArrayList)userState.getObjectFromState(propPrefKey);

      if (plist == null)
        return null;//We do not have more items.

      for (Iterator i = plist.iterator(); i.hasNext();) {
        PrefillEntry pe = (PrefillEntry)i.next();
        // Defaults were stored as well, so entries with -1 are skipped here; otherwise they would
        // appear twice next to the freshly built property and static entries.
        if (pe.timestamp != -1)l.add(pe);
      }
    }
    return l;
  }
  /**
   * @param l
   *          add into this list the static values used by this combo.
   * @return Arraylist<PrefillEntry> - pass out the list used to peek changes
   */
  private ArrayList<PrefillEntry> addStaticEntries(ArrayList<PrefillEntry> l){
    if(staticList==null){
      return null;
    }
    for(int i = 0; i<staticList.length; i++){
      String s = staticList[i];
      // A timestamp of -1 marks a default: it is never restamped, and it is skipped when stored
      // entries are read back.
      PrefillEntry pe = new PrefillEntry(s, s, -1);
      l.add(pe);
    }
    return l;
  }

  /**
   * @param l
   *          add into this list the property values used by this combo.
   * @return Arraylist<PrefillEntry> - pass out the list used to peek changes
   */
  private ArrayList<PrefillEntry> addPropertyEntries(ArrayList<PrefillEntry> l){
    if (persistentProps != null) {
      // The value lists the entries as parameters, as in doTestDlg's "key1=value1&key2=value2",
      // and each entry takes the parameter's key and value.
      String propList = persistentProps.getProperty(propPrefKey, "");
      ParameterList pl = new ParameterList(propList);
      for(Enumeration enumeration = pl.terms(); enumeration.hasMoreElements();){
        Parameter p = (Parameter)enumeration.nextElement();
        PrefillEntry pe = new PrefillEntry(p.getKey(), p.getValue(), -1);
        l.add(pe);
      }
    }
    return l;
  }
  public void saveCurrentEntry() {
    String s = getText();
    saveThisEntry(s);
  }

  public void saveThisEntry(String s) {
    // Null, empty or whitespace-only text is not saved.
    if (s == null || s.trim().length() == 0)
      return;
    synchronized(listLock){
      PrefillEntry pe = PrefillEntry.find(itemList, s);
      if (pe == null) {
        //If this entry is not in the list, add this entry 
        PrefillEntry newPE = new PrefillEntry(s, s, System.currentTimeMillis());
        //Put this entry at the first position of the list so recent entries
        //come before the defaults.
        itemList.add(0, newPE);
        menuMap.put("UserEntry"+lastIndexUserEntries, newPE);
        lastIndexUserEntries++;
      } else {
        //If this entry is in the list, set new time priority to this entry.
        if(pe.timestamp!=-1){//do-not save if is a default element.
          pe.timestamp = System.currentTimeMillis();
        }
        // Moving the entry to index 0 keeps the most recently saved values first in the stored
        // list.
        itemList.remove(pe);
        itemList.add(0, pe);
        lastIndexUserEntries++;
      }
      maintainList();
    }
  }


  public void removeUserEntry(PrefillEntry pe) {
    // Does nothing without session state, since then there is no stored list to change.
    if(userState != null) {
      synchronized(listLock){
        itemList.remove(pe);
        removeEntryFromMap(menuMap, pe);
        maintainList();
      }
    }
  }

  private void removeEntryFromMap(Map menuMap, PrefillEntry pe) {
    synchronized(menuMap){
      
      // Iterates over a copy of the keys, so keys can be removed from menuMap inside the loop.
      Set keys = new HashMap(menuMap).keySet();
      Iterator itr = keys.iterator();
      while(itr.hasNext()) {
        String key = (String)itr.next();
        Object value = menuMap.get(key);
        // A top-level user entry is dropped along with its key; a matching entry inside a group
        // list or a nested map is removed from there, and the group key stays.
        if (value.equals(pe)) {
          menuMap.remove(key);
        } else if(value instanceof Collection) {
          Collection entries = (Collection)value;
          Iterator iterator = entries.iterator();
          while(iterator.hasNext()) {
            Object object = iterator.next();
            if (object.equals(pe))
              iterator.remove();
          }
        } else if(value instanceof Map) {
          removeEntryFromMap((Map)value, pe);
        }
      }
    }
  }

  public void removeAllUserState(){
    if(userState!=null){
      ArrayList plist = (ArrayList)userState.getObjectFromState(propPrefKey);
      if (plist == null)return;
      synchronized(listLock){
        // Every entry of the stored list is taken out of itemList and the menu, and then
        // maintainList stores what is left in itemList.
        itemList.removeAll(plist);
        for(Object object : plist) {
          removeEntryFromMap(menuMap, (PrefillEntry)object);
         }
        maintainList();
      }
    }
  }

  private void maintainList(){
    // Counts top-level keys, so each group, such as Defaults, counts once and each user entry
    // counts once. For example, maxItems 10 with a Defaults group and 10 user entries gives 11, so
    // one oldest entry is removed.
    int c = menuMap.size();
    if(c>maxItems) {
      synchronized(listLock){
        PrefillEntry oldest=getOldestEntry();
        removeEntryFromMap(menuMap, oldest);
        itemList.remove(oldest);
      }
    }
    if(userState!=null){
      // The whole itemList is written back under the same key that addUserState reads.
      userState.putObjectInState(propPrefKey, itemList);
    }
  }
  private PrefillEntry getOldestEntry() {
    synchronized(listLock){
      // Starts from the first entry. A -1 default is replaced by the first dated entry, and among
      // dated entries the smallest timestamp wins; for example, timestamps 300, 100, 200, -1
      // select the entry stamped 100.
      PrefillEntry oldest = (PrefillEntry)itemList.get(0);
      for (Iterator i = itemList.iterator(); i.hasNext();) {
        PrefillEntry pe = (PrefillEntry)i.next();
        if (pe.timestamp!=-1 && (oldest.timestamp==-1 || pe.timestamp < oldest.timestamp))oldest = pe;
        // The same scan also drops entries with empty text, except the one currently held as the
        // oldest.
        if(pe!=oldest){
          if(pe.value.length()==0)i.remove();          
        }
      }
      return oldest;
    }
  }

  public static void launchListEditor(PrefillCombo pfc,Component c){
    // The frame that contains c becomes the parent of the maintenance dialog.
    Frame f = SwingMisc.findParentFrame(c);
    PrefillComboMaintDialog ld = new PrefillComboMaintDialog(pfc, f, "List Maintenance");
    SwingMisc.showDialogBox(f, ld, true);
  }
  public static void launchListEditor(String listKey, Properties persistentProps, ISessionState userState, Container c){
    Frame f = SwingMisc.findParentFrame(c);
    // A temporary autoSave instance over the given key lets the dialog edit a stored list without
    // a combo on screen.
    PrefillCombo pfc = new PrefillCombo(listKey, persistentProps, userState, true, c);
    PrefillComboMaintDialog ld = new PrefillComboMaintDialog(pfc, f, "List Maintenance");
    SwingMisc.showDialogBox(f, ld, true);
  }
  /**
   * Demo driver: an in-memory ISessionState is seeded with three dated entries under "pf1", and
   * then the test dialog is shown again and again.
   */
  public static void main(String[] args){
    ISessionState state = (new ISessionState(){
       private Map map = new HashMap();
       public Serializable getObjectFromState(String key){
         return (Serializable)map.get(key);
       }
       public void putObjectInState(String key,Serializable value){
         map.put(key, value);
       }
    });
    ArrayList temp = new ArrayList();
    temp.add(new PrefillEntry("us1", "us1", System.currentTimeMillis()));
    temp.add(new PrefillEntry("us2", "us2", System.currentTimeMillis()));
    temp.add(new PrefillEntry("us3", "us3", System.currentTimeMillis()));
    state.putObjectInState("pf1", temp);
    while(true)doTestDlg(state);
  }
  public static void doTestDlg(ISessionState state){

    JDialog dlg = new JDialog();
    Properties props=new Properties();
    props.put("pf1","key1=value1&key2=value2");
    props.put("pf2","akey1=value1&akey2=value2");
    JPanel p = new JPanel(new GridBagLayout());

    // pf1 has session state and autoSave, so it is editable and saves on read; pf2 has neither, so
    // it is read-only and offers only its property defaults.
    final PrefillCombo pf1 = new PrefillCombo(10, "pf1",props,new String[]{"psA","psB"},state,true,p);
    final PrefillCombo pf2 = new PrefillCombo(30, "pf2",props,null, null, false, p);

    GridBagHelper.addRow2GB(p, new JLabel("PF1:"), pf1.getComponent());
    GridBagHelper.addRow2GB(p, new JLabel("PF2:"), pf2.getComponent());
    JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
    final JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        // These reads make pf1 record its text before the state is shown.
        pf1.getText();
        pf2.getText();
        String msg = state.toString();
        JOptionPane.showMessageDialog(dlg, msg);
        dlg.dispose();
      }
    });
    bottom.add(ok);
    ITKODialog.addEnterToButton(ok);
    JPanel all = new JPanel(new BorderLayout());
    all.add(p, BorderLayout.CENTER);
    all.add(bottom, BorderLayout.SOUTH);
    dlg.setContentPane(all);
    dlg.setModal(true);
    dlg.pack();
    dlg.show();
  }

  public void addAction(String text, ImageIcon icon, ActionListener actionListener) {
    JMenuItem item = new JMenuItem(text);
    item.setIcon(icon);
    item.addActionListener(actionListener);
    addAction(item);
  }

  public void addAction(JMenuItem item) {
    // The separator and the Maintain List item are taken out and added back after the new item, so
    // they stay at the bottom of the menu.
    actionMenu.remove(maintainSeparator);
    actionMenu.remove(maintListMenuItem);
    actionMenu.add(item);
    actionMenu.add(maintainSeparator);
    actionMenu.add(maintListMenuItem);
    // The Actions button then takes the east slot from the maintain-list button, since its menu
    // already offers Maintain List.
    if (prefs != null) northSet.remove(prefs);
    northSet.add(menuButton, BorderLayout.EAST);
  }

  public void addSeparator() {
    actionMenu.remove(maintainSeparator);
    actionMenu.remove(maintListMenuItem);
    actionMenu.addSeparator();
    actionMenu.add(maintainSeparator);
    actionMenu.add(maintListMenuItem);
    if (prefs != null) northSet.remove(prefs);
    northSet.add(menuButton, BorderLayout.EAST);
  }
  
  /**
   * Shows a colon after the combo, as between a host and its port.
   */
  public void setShowColon(boolean b) {
    // The first call wraps northSet in a row with the colon on its east side; later calls only
    // change whether the colon is visible.
    if (colon == null) {
      colon = new JLabel(":");
      holder.remove(northSet);
      JPanel row = new JPanel(new BorderLayout(0, 0));
      row.setOpaque(false);
      row.add(northSet, BorderLayout.CENTER);
      row.add(colon, BorderLayout.EAST);
      holder.add(row, BorderLayout.NORTH);
    }
    colon.setVisible(b);
  }

  public void setShowPropertyIndicators(boolean b) {
    propertyIndicatorLeft.setVisible(b);
    propertyIndicatorRight.setVisible(b);
    
  }

  /**
   * Draws the SEPARATOR marker as a horizontal line and any other value as a label in the list's
   * selection or normal colours.
   */
  class ComboBoxRenderer extends JLabel
  implements ListCellRenderer {
    JSeparator separator;

    public ComboBoxRenderer() {
      setOpaque(true);
      setBorder( new EmptyBorder(1, 1, 1, 1) );
      separator = new JSeparator(JSeparator.HORIZONTAL);
    }

    public Component getListCellRendererComponent(
        JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      String text = (value == null) ? "" : value.toString();
      // A null value is drawn as empty text.
      if(SEPARATOR.equals(text))return separator;

      if( isSelected ) {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
      setFont(list.getFont());
      setText(text);

      return this;
    }
  }
  
  /**
   * Remembers the last acceptable selection: choosing the separator puts that selection back,
   * while choosing "Pattern Generator" keeps the new choice but leaves the remembered item
   * unchanged.
   */
  class BlockComboListener implements ActionListener {
    JComboBox combo;
    Object currentItem;
    
    BlockComboListener(JComboBox comboBox) {
        this.combo = comboBox;
        currentItem = comboBox.getSelectedItem();
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        String tempItem = (String)combo.getSelectedItem();
        if(SEPARATOR.equals( tempItem )) {  
            combo.setSelectedItem(currentItem);
        } else if (PATTERN_GENERATOR.equals(tempItem)) {
          // keep the previously selected item
        } else {
            currentItem = tempItem;
        }
    }
  }
  
}
