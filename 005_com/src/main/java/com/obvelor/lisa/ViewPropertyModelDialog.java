package com.obvelor.lisa;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.dynexec.BrandedTableHandlerAdapter;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.data.TestDataGenerator;
import com.obvelor.lisa.vse.stateful.sieditor.ServiceImageEditor;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.StringGeneratorPattern;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.ButtonMFListener;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.text.StringGenerator;
import com.garvarix.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

public class ViewPropertyModelDialog extends JDialog implements IViewPropertyContainer {
  
  private static final int INITIAL_DIVIDER = 300;
  /**
   * Fully qualified class names of the editors this window works with. They are compared with
   * getClass().getName() of the active panel.
   */
  private static final List<String> SUPPORTED_EDITORS = 
      Arrays.asList(new String[] { 
          "com.obvelor.lisa.editor.TestCaseEditor", 
          "com.obvelor.lisa.vse.stateful.sieditor.ServiceImageEditor"
        });

  protected static final int TAB_INDEX_PROPERTIES = 0;
  protected static final int TAB_INDEX_PATTERNS = 1;

  protected JTabbedPane tabPane = new JTabbedPane();  // entire pane with tabbs
  
  protected JButton btnAdd;              // add property to window
  protected JButton btnClose;            // close window
  protected BrandedTable stateTable;     // state to auto populate data
  protected BrandedTable tblBuiltinPatterns;  // table of built-in patterns
  protected BrandedTable tblCustomPatterns;   // table of custom patterns
  protected ParameterList state = new ParameterList();
  protected ParametersTableModel pm = new ParametersTableModel(state); // for the pop up grid
  protected OkCancelPanel okcp = null;   // normal ok cancel panel

  private JSplitPane spPatterns;         // divided patterns panel
  private JTextField txtExample;         // a sample of a pattern
  private JTextField txtExp;             // the expression that generated the example
  private ViewPropertyModel propertyModel; // contains the useful information

  private static final long serialVersionUID = 1L;

  // single this for current view resources
  private static ViewPropertyModelDialog CURRENT_VPWDLG;
  // flag to tell window to hide when not in useful editor
  private boolean hideScreen = false;
  
  public ViewPropertyModelDialog(Frame parent) {
    super(parent, Strings.get("gui.vpwdlg.title"));

    propertyModel = new ViewPropertyModel();
    setup();
  }

  /**
   * Sizes a dialog so it fits the screen: height is capped at the full screen height and width at
   * half the screen width. For example, on a 1920x1080 screen a preferred size of 1200x1300
   * becomes 960x1080.
   */
  private static Dimension getCompatibleSize(Component propWin) {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension propWindowSize = propWin.getSize();
    // A size of 0x0 means the dialog has not been laid out yet, so the preferred size is used
    // instead.
    propWindowSize = (((propWindowSize != null) && ((propWindowSize.width != 0) || (propWindowSize.height != 0)))
        ? propWindowSize : propWin.getPreferredSize());
    if (propWindowSize.height > screenSize.height) {
      propWindowSize.height = screenSize.height;
    }
    if (propWindowSize.width > (screenSize.width / 2)) {
      propWindowSize.width = screenSize.width / 2;
    }
    return propWindowSize;
  }

  /**
   * load the properties table for display
   */
  private void loadProperties() {
    ParameterList paramlist = propertyModel.getProperties();
    if (paramlist != null) {
      pm.setParameters(paramlist);
    } else {
      state.clear();
      pm.setParameters(state);
    }
  }

  private boolean isHideScreen() {
    return hideScreen;
  }

  private void setHideScreen(boolean hideScreen) {
    this.hideScreen = hideScreen;
  }

  /**
   * Build the dialog.
   */
  private void setup() {
    setLayout(new BorderLayout());

    JPanel pnlProps = new JPanel(new BorderLayout());

    //make the refresh button for the properties title
    JButton refreshButton = ButtonManager.makeIconButton("Refresh", Strings.get(
        "icon.web20.reload", "doc.gif"), "refresh");
    refreshButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        ViewPropertyWindowDlg.refreshPropertyDlg();
      }

    });

    JPanel tp = ClientUtils.getTitlePanel(Strings.get("gui.vpwdlg.title"), refreshButton);
    pnlProps.add(tp, BorderLayout.NORTH);


    pm.setEditable(false);
    SortedTableModel sortedTableModel = new SortedTableModel(pm);

    stateTable = new BrandedTable(sortedTableModel, true, null, true);
    // The properties table is read only, so its add, delete and move actions are switched off.
    stateTable.getAddAction().setEnabled(false);
    stateTable.getDelAction().setEnabled(false);
    stateTable.getUpAction().setEnabled(false);
    stateTable.getDownAction().setEnabled(false);
    stateTable.getTable().getTableHeader().setReorderingAllowed(true);

    // always load the properties once the table is ready
    loadProperties();

    pnlProps.add(stateTable, BorderLayout.CENTER);
    stateTable.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    stateTable.getTable().setColumnSelectionAllowed(true);
    stateTable.getTable().setRowSelectionAllowed(true);
    stateTable.getTable().setFocusable(true);

    tabPane.addTab("Properties", pnlProps);

    JPanel pnlPatterns = getPatternsPanel();

    tabPane.addTab("Patterns", pnlPatterns);

    getContentPane().add(tabPane, BorderLayout.CENTER);

    addTabSelectionListener();

    okcp = new OkCancelPanel();
    btnAdd = okcp.getOk();
    // Add starts disabled until a row is selected and a paste target is known.
    btnAdd.setEnabled(false);
    okcp.getOk().setText(Strings.get("common.add.b", "Add"));
    okcp.getOk().addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        ViewPropertyModel model = ViewPropertyModelDialog.this.propertyModel;
        // Called with null before the paste.
        ViewPropertyModel.saveCustomPatterns(null);
        // the component that last had the focus is where the value goes
        Component reqPasteComp = propertyModel.getPasteComponent();
        if (reqPasteComp == null) {
          LisaGuiPanel.errorMsg(ViewPropertyModelDialog.this, Strings.get("gui.vpwdlg.title"), Strings.get(
              "gui.vpwdlg.paste.errMsg"));
          return;
        }
        // if the component is editable...
        if (propertyModel.isValidPasteComponent()) {
          JTextComponent textComp = (JTextComponent) reqPasteComp;
          if (textComp.isEditable()) {
            String value = getSelectedValue(); // the selected property name or pattern expression
            if ((value != null) && (value.length() != 0)) {
              // a bean shell editor gets the plain value, everything else gets it wrapped in {{}}
              StringSelection newcontents = null;
              NetBeansEditorPanel nbEditor = (NetBeansEditorPanel) SwingUtilities.getAncestorOfClass(
                  NetBeansEditorPanel.class, textComp);
              // A BeanShell editor gets the raw value. Other text components get it inside double
              // braces, so property "foo" is inserted as "{{foo}}".
              if ((nbEditor != null) && (nbEditor.getEditorType() == EditorType.BEANSHELL)) {
                newcontents = new StringSelection(value);
              } else {
                newcontents = new StringSelection("{{" + value + "}}");
              }
              // insert through the transfer handler
              textComp.getTransferHandler().importData(textComp, newcontents);
            }
          }
        }
      }
    });

    okcp.getCancel().setText(Strings.get("common.close.b", "Close"));
    btnClose = okcp.getCancel();
    okcp.getCancel().addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    getContentPane().add(okcp, BorderLayout.SOUTH);
    ITKODialog.assignEnterEscButtons(this, okcp.getOk(), okcp.getCancel());

    // Closing from the title bar also goes through dispose, which saves the custom patterns.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    SwingMisc.repaintContainer(this);

    getContentPane().setFocusable(true);
    addWindowListenerToTheDialog();
    addSelectionListenersToTables();
  }
  
  private void addWindowListenerToTheDialog() {
    // whenever the dialog is opened or activated, remember the paste target
    addWindowListener(new WindowAdapter() {

      public void windowOpened(WindowEvent fe) {
        handleAddButton();
      }

      public void windowActivated(WindowEvent fe) {
        handleAddButton();
      }

      // Each time this dialog opens or becomes active, the main frame's most recent focus owner is
      // taken as the paste target. That is the field the user was in just before switching to this
      // dialog.
      public void handleAddButton() {
        Component comp = LisaFrame.getMe().getMostRecentFocusOwner();
        // fall back to the last focused component
        if (comp == null) {
          comp = LisaFrame.getMe().getLastFocusedComponent();
        }
        propertyModel.setPasteComponent(comp);
        updateAddButtonEnablement();
      }
    });
  }
  
  private void addTabSelectionListener() {
    // check for enable button when the tab changes
    tabPane.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        updateAddButtonEnablement();
      }
    });
  }
  
  private void addSelectionListenersToTables() {
    // mouse listener to check for enable button
    stateTable.getTable().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        updateAddButtonEnablement();
      }
    });
    
    // mouse listener on patterns
    tblBuiltinPatterns.getTable().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        updateAddButtonEnablement();
        // only want for one of them to be active, so clear here
        tblCustomPatterns.getTable().getSelectionModel().clearSelection();
        
        // also update the example
        String example = getBuiltInPatternExample(tblBuiltinPatterns); 
        txtExample.setText(example);
        // also put expression in the text field
        txtExp.setText(getSelectedExpression(tblBuiltinPatterns));
      }
    });
    tblCustomPatterns.getTable().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        updateAddButtonEnablement();
        // only want for one of them to be active, so clear here
        tblBuiltinPatterns.getTable().getSelectionModel().clearSelection();
        
        // also update the example
        String example = getPatternExample(tblCustomPatterns); 
        txtExample.setText(example);
        // The caret is moved back to the start so long samples show from their beginning.
        txtExample.setCaretPosition(0); // backup to start
        // also put expression in the text field
        txtExp.setText(getSelectedExpression(tblCustomPatterns));
      }
    });
  }
  
  private String getPatternExample(BrandedTable bTable) {
    // get the selected, since it will be the one to contain a value
    int row = bTable.getTable().getSelectedRow();
    TableModel model = bTable.getTable().getModel();
    String pattern = model.getValueAt(row, 1).toString();
    return ViewPropertyModel.getPatternExample(pattern);
  }
  
  private String getSelectedExpression(BrandedTable bTable) {
    // get the selected, since it will be the one to contain a value
    int row = bTable.getTable().getSelectedRow();
    TableModel model = bTable.getTable().getModel();
    String name = model.getValueAt(row, 0).toString();
    String pattern = model.getValueAt(row, 1).toString();
    return ViewPropertyModel.getSelectedExpression(name, pattern);
  }
  
  private String getBuiltInPatternExample(BrandedTable bTable) {
    // get the selected, since it will be the one to contain a value
    int row = bTable.getTable().getSelectedRow();
    TableModel model = bTable.getTable().getModel();
    String name = model.getValueAt(row, 0).toString();
    String pattern = model.getValueAt(row, 1).toString();
    return ViewPropertyModel.getBuiltInPatternExample(name, pattern);
  }
  
  /**
   * Add needs both a selected row on the current tab and a paste target the model accepts. It is
   * rechecked on window activation, tab changes and table clicks.
   */
  private void updateAddButtonEnablement() {
    // enable it only if a row is selected
    btnAdd.setEnabled(isRowSelected() && propertyModel.isValidPasteComponent());
  }
  
  protected boolean isRowSelected() {
    boolean isSelected = false;
    
    // These indexes must follow the order of the addTab calls in setup: Properties first, Patterns
    // second.
    if (tabPane.getSelectedIndex() == TAB_INDEX_PROPERTIES) {
      isSelected = stateTable.getTable().getSelectedRow() > -1;
    } else if (tabPane.getSelectedIndex() == TAB_INDEX_PATTERNS) {
      isSelected = tblBuiltinPatterns.getTable().getSelectedRow() > -1 || 
          tblCustomPatterns.getTable().getSelectedRow() > -1;
    }
    
    return isSelected;
  }

  /**
   * Returns the text the Add button inserts. On the Properties tab this is the property name in
   * column 0 of the selected row. On the Patterns tab it is an expression built from the pattern
   * name and pattern.
   */
  protected String getSelectedValue() {
    String value = "";
    
    if (tabPane.getSelectedIndex() == TAB_INDEX_PROPERTIES) {
      value = (String)stateTable.getTable().getModel().getValueAt(stateTable.getTable().getSelectedRow(), 0);
    } else if (tabPane.getSelectedIndex() == TAB_INDEX_PATTERNS) {
      //Is one of the patterns tables selected?
      BrandedTable selectedTable = tblBuiltinPatterns.getTable().getSelectedRow() > -1 ? 
          tblBuiltinPatterns :
          tblCustomPatterns;
      
      // Get the selected row
      int selectedRow = selectedTable.getTable().getSelectedRow();
      
      TableModel model = selectedTable.getModel();
      String pattern = model.getValueAt(selectedRow, 1).toString();
      
      // sanity check the pattern, about all we can do for the custom ones
      String example = "";
      // The pattern is run through the generator first, so a custom pattern with bad syntax shows
      // an error. In that case "" is returned, and the Add action inserts nothing for an empty
      // value.
      try {
        StringGenerator gen = new StringGenerator(pattern);
        example = gen.generate();
      } catch(PatternSyntaxException e) {
        LisaGuiPanel.errorMsg(this, Strings.get("gui.vpwdlg.title"), e.getMessage());
        return "";
      }
      
      // build the pattern expression
      StringBuilder str = new StringBuilder();
      // With name "Zip" and pattern "DDDDD" the result is "=[:Zip: DDDDD]".
      str.append("=[:"+ model.getValueAt(selectedRow, 0) + ": "); 
      str.append(model.getValueAt(selectedRow, 1) + "]");
      value = str.toString();
    }
    
    return value;
  }
 
  private JPanel getPatternsPanel() {
    // Create the pattern panel
    JPanel pnlPatterns = new JPanel(new BorderLayout()); 
    
    // put help into a wrapping panel
    ViewPropertyModel propertyModel = this.propertyModel;
    ClientUtils.MultiLineLisaPanel pnlHelper = new ClientUtils.MultiLineLisaPanel(
        "These patterns generate Strings based on the following definitions:\nPattern-based\nD - digit (0-9)\nH - hex digit (0-9, A-F)\nh - hex digit (0-9, a-f)\nX - hex digit (0-9, A-F, a-f)\nL - letters (A-Z)\nl - letters )a-z)\nA - alphanumeric\nP - punctuation\n. - (dot) anything printable\n[1,2,3] - randomly choose among the options shown\n{0,9,8} - do not allow these on the previous spec\n\\ - take the following char as a literal\n*(N[-M]) - repeat the pattern N times, or randomly N-M times if M is present\n\nAnything that is not a pattern char IS a literal, for example Jo\\hnDDD would \nbe \"John123\" or the like.\n");
    
    // put the help at the top
    pnlPatterns.add(pnlHelper, BorderLayout.NORTH);
    
    // Create the built in patterns panel
    JPanel pnlBuiltinPatterns = getBuiltinPatternsPanel();
    
    // Create the custom patterns panel
    JPanel pnlCustomPatterns = getCustomPatternsPanel();
    
    // place them in the split pane
    spPatterns = new JSplitPane(JSplitPane.VERTICAL_SPLIT,pnlBuiltinPatterns,pnlCustomPatterns);
    // set the default divider
    spPatterns.setDividerLocation(INITIAL_DIVIDER);
    
    // place into the main panel
    pnlPatterns.add(spPatterns, BorderLayout.CENTER);
    
    // also create the grouping panel for the example
    JPanel pnlExample = new JPanel(new FlowLayout(FlowLayout.CENTER));
    pnlExample.add(new JLabel("Sample: "));
    txtExample = new JTextField(16);
    txtExample.setEditable(false);
    txtExample.setToolTipText("Sample data value at runtime");
    pnlExample.add(txtExample);
    // put expression that goes with sample nearby
    pnlExample.add(new JLabel("Exp: "));
    txtExp = new JTextField(16);
    txtExp.setEditable(false);
    txtExp.setToolTipText("The expression which generated this sample");
    pnlExample.add(txtExp);
    
    // place into the main panel
    pnlPatterns.add(pnlExample, BorderLayout.SOUTH);
    
    return pnlPatterns;
  }
  
  private JPanel getBuiltinPatternsPanel() {
    JPanel pnlBuiltinPatterns = new JPanel(new BorderLayout());
    JPanel tp = ClientUtils.getTitlePanel("Built-in String Generator Patterns");
    pnlBuiltinPatterns.add(tp, BorderLayout.NORTH);
    List<StringGeneratorPattern> builtinPatterns = TestDataGenerator.getBuiltinPatterns();
    if (builtinPatterns != null && builtinPatterns.size() > 0) {
      PatternsTableModel tm = new PatternsTableModel(builtinPatterns, false);
      SortedTableModel sortedTableModel = new SortedTableModel(tm);
      tblBuiltinPatterns = new BrandedTable(sortedTableModel, true, null, true);
      tblBuiltinPatterns.getAddAction().setEnabled(false);
      tblBuiltinPatterns.getDelAction().setEnabled(false);
      tblBuiltinPatterns.getUpAction().setEnabled(false);
      tblBuiltinPatterns.getDownAction().setEnabled(false);
      tblBuiltinPatterns.getTable().getTableHeader().setReorderingAllowed(true);
      
      pnlBuiltinPatterns.add(tblBuiltinPatterns, BorderLayout.CENTER);
      tblBuiltinPatterns.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      tblBuiltinPatterns.getTable().setColumnSelectionAllowed(true);
      tblBuiltinPatterns.getTable().setRowSelectionAllowed(true);
      tblBuiltinPatterns.getTable().setFocusable(false);
    }
    return pnlBuiltinPatterns;
  }
  
  private JPanel getCustomPatternsPanel() {
    // Create the custom patterns table
    JPanel pnlCustomPatterns = new JPanel(new BorderLayout());
    ViewPropertyModel propertyModel = this.propertyModel;
    final List<StringGeneratorPattern> customPatterns = ViewPropertyModel.getCustomPatterns();
    // add refresh button to customer panel
    JButton refreshButton = ButtonManager.makeIconButton("Refresh", Strings.get(
        "icon.web20.reload", "doc.gif"), "refresh");
    JPanel tp = ClientUtils.getTitlePanel("Custom String Generator Patterns", refreshButton);
    pnlCustomPatterns.add(tp, BorderLayout.NORTH);
    if (customPatterns != null && customPatterns.size() > 0) {
      final PatternsTableModel tm = new PatternsTableModel(customPatterns, true);
      SortedTableModel sortedTableModel = new SortedTableModel(tm);
      // Add appends an empty pattern to the shared list. Delete removes the selected row and
      // ignores the call when nothing is selected (-1). Each change tells the model to redraw.
      BrandedTableHandler bth = new BrandedTableHandlerAdapter() {
        public void addRow(JTable table) {
          customPatterns.add(new StringGeneratorPattern("","",""));
          tm.fireTableDataChanged();
        }
        public void delRow(JTable table) {
          int row = table.getSelectedRow();
          if(row == -1) return;
          customPatterns.remove(sortedTableModel.getRealRowIndex(row));
          tm.fireTableDataChanged(); 
        }
      };
      tblCustomPatterns = new BrandedTable(bth, sortedTableModel, true, null);
      tblCustomPatterns.getAddAction().setEnabled(true);
      tblCustomPatterns.getDelAction().setEnabled(true);
      // Custom patterns can be added, deleted and edited, but not reordered.
      tblCustomPatterns.getUpAction().setEnabled(false);
      tblCustomPatterns.getDownAction().setEnabled(false);
      tblCustomPatterns.getTable().getTableHeader().setReorderingAllowed(true);

      pnlCustomPatterns.add(tblCustomPatterns, BorderLayout.CENTER);
      tblCustomPatterns.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      tblCustomPatterns.getTable().setColumnSelectionAllowed(true);
      tblCustomPatterns.getTable().setRowSelectionAllowed(true);
      tblCustomPatterns.getTable().setFocusable(false);
        
      tblCustomPatterns.setEditable(true);
      // add a save button to the pop panel itself
      addSaveButtonToCustomPanel(tm);
      // refresh the data from the stored custom patterns
      addRefreshButtonToCustomPanel(customPatterns, refreshButton, tm);
    }
    
    return pnlCustomPatterns;
  }
  
  @SuppressWarnings("serial")
  private void addRefreshButtonToCustomPanel(final List<StringGeneratorPattern> customPatterns, JButton refreshButton,
      final PatternsTableModel tm) {
    // make it do something
    refreshButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // reload on the event thread
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            customPatterns.clear();
            List<StringGeneratorPattern> list = customPatterns;
            ViewPropertyModel model = propertyModel;
            list.addAll(model.getCustomPatterns()); 
            tm.fireTableDataChanged();
          }
        });
      }
    });
  }
  
  private void addSaveButtonToCustomPanel(final PatternsTableModel tm) {
    // ok, put the save button on the panel
    JButton btnSave = new JButton(); 
    btnSave.setIcon(ResourceLoader.loadIcon(Strings.get("icon.disk", "doc.gif")));  
    btnSave.setOpaque(false);
    btnSave.setContentAreaFilled(false);
    btnSave.setBorder(BorderFactory.createEtchedBorder());
    btnSave.setBorderPainted(false);
    ButtonMFListener bf = new ButtonMFListener();
    btnSave.addMouseListener(bf);
    btnSave.addFocusListener(bf);
    btnSave.setToolTipText("Save Custom Patterns");
    btnSave.addActionListener(new ActionListener() {
      // Saves whatever the table model holds right now. Nothing is saved when there is no model.
      public void actionPerformed(ActionEvent e) {
        ViewPropertyModel model = propertyModel;
        ViewPropertyModel.saveCustomPatterns(tm != null ? 
            tm.getAllPatterns() : null);  
      }});
    tblCustomPatterns.getButtonPanel().add(btnSave);
  }
  
  /**
   * Saves the custom patterns in the order the table shows them, then drops the shared instance.
   * The next showPropertyContainer call then builds a new dialog.
   */
  public void dispose() {
    // save the custom patterns as currently shown in the table before closing
    List<StringGeneratorPattern> customPatterns = getCurrentCustomPatterns(null);
    ViewPropertyModel propertyModel = this.propertyModel;
    ViewPropertyModel.saveCustomPatterns(customPatterns);
    // be sure to clear everything set to using this window
    CURRENT_VPWDLG = null;
    pm = null;
    state = null;
    removeAll(); // dump all components
    super.dispose();
  }
  
  /**
   * With a null model, patterns are read row by row from the table's view model in displayed
   * order, one pattern per row from columns 0, 1 and 2. Otherwise the model's own list is
   * returned.
   */
  public List<StringGeneratorPattern> getCurrentCustomPatterns(PatternsTableModel tm) {
    TableModel model = tblCustomPatterns.getTable().getModel();
    ArrayList<StringGeneratorPattern> list = null;
    // without a data model, gather the patterns from the table
    if (tm == null) {
      int size = model.getRowCount();
      list = new ArrayList<StringGeneratorPattern>(size);
      for (int i = 0; i < size; i++) {
        list.add(new StringGeneratorPattern(model.getValueAt(i,0).toString(),model
            .getValueAt(i,1).toString(), model.getValueAt(i,2).toString()));
      }
    // OR the data model itself
    } else {
      list = (ArrayList)tm.getAllPatterns(); 
    }
    return list;
  }
  
  /**
   * The menu item for this window is enabled while a test case editor is showing or a service
   * image editor is the selected control panel component.
   */
  private static void setPropWindowItemEnable() {
    // if there is a test case editor OR a service image editor
    GuiMenuBar.setEnablePropWindowItem(
        TestCaseEditor.getShowingInstance() != null ||
                  LisaFrame.getLisaMainPanel().getControlPanel().getSelectedComponent() instanceof ServiceImageEditor ); 
  }
  
  /**
   * Called on editor changes. With no dialog open, only the menu item is updated.
   */
  public void refreshPropertyContainer() {
    setPropWindowItemEnable();
    // NOTHING NEEDLESS TO BE DONE WITHOUT WINDOW
    if (null == CURRENT_VPWDLG) {
      return;
    }
    // if we are not in a test case editor or service image editor, we shouldn't do anything
    if (TestCaseEditor.getShowingInstance() == null
        && !(LisaFrame.getLisaMainPanel().getControlPanel().getSelectedComponent() instanceof ServiceImageEditor)) {
      // When no supported editor is showing, the dialog is hidden and hideScreen is set. The next
      // refresh with an editor showing then brings it back, instead of reopening a dialog the user
      // closed.
      if (CURRENT_VPWDLG.isVisible()) {
        CURRENT_VPWDLG.setVisible(false);
        CURRENT_VPWDLG.setHideScreen(true);
      }
      return;
    } else if (CURRENT_VPWDLG.isHideScreen()) {
      CURRENT_VPWDLG.setVisible(true);
      CURRENT_VPWDLG.setHideScreen(false);
    }
    // this is all we do to refresh
    CURRENT_VPWDLG.loadProperties();
    return;
  }
  
  public void showPropertyContainer() {
    showPropertyContainer(false);
  }
  
  /**
   * Shows the shared dialog, creating it on first use. The displayPatterns flag picks the tab
   * shown for an existing dialog.
   */
  public void showPropertyContainer(boolean displayPatterns) {
    // launch the window and always try to make it visible when called
    // also make it to be the standard size and location and according to java
  
    // note the TCE is not always the current window
    Component current = LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();
    // only the editors in SUPPORTED_EDITORS show this window
    String editorClassName = (current == null) ? null : current.getClass().getName(); 
    // ok, if not supported, then hide
    if (!SUPPORTED_EDITORS.contains(editorClassName)) {
        if ((null != CURRENT_VPWDLG) && CURRENT_VPWDLG.isVisible()) {
          CURRENT_VPWDLG.setVisible(false);
          CURRENT_VPWDLG.setHideScreen(true);
        }
        return;
      }

    // A new dialog loads its properties in the constructor. An existing one is reloaded, shown
    // again if hidden, and reset to the default divider and the requested tab.
    if (CURRENT_VPWDLG == null) {
      CURRENT_VPWDLG = new ViewPropertyModelDialog(LisaFrame.getMe());
      SwingMisc.showDialogBox(LisaFrame.getMe(), CURRENT_VPWDLG,
          false,
          new Dimension(getCompatibleSize(CURRENT_VPWDLG).width, getCompatibleSize(CURRENT_VPWDLG).height));
    } else {
      CURRENT_VPWDLG.loadProperties();
      if (!CURRENT_VPWDLG.isVisible()) {
        SwingMisc.showDialogBox(LisaFrame.getMe(), CURRENT_VPWDLG,
            false,
            new Dimension(getCompatibleSize(CURRENT_VPWDLG).width, getCompatibleSize(CURRENT_VPWDLG).height));
      }
      CURRENT_VPWDLG.setHideScreen(false);
      // The divider goes back to INITIAL_DIVIDER pixels from the top on every show.
      CURRENT_VPWDLG.spPatterns.setDividerLocation(INITIAL_DIVIDER);
      CURRENT_VPWDLG.tabPane.setSelectedIndex(displayPatterns ? TAB_INDEX_PATTERNS : TAB_INDEX_PROPERTIES);
    }
    return;
  }
}
