/*
 * Builds the Swing main window content: a toolbar, the tabbed control panel nested inside tray
 * panels, west, east and south gutters whose buttons open those trays, a message console and a
 * status bar. The constructor runs configureUI before createLisaConsoleThread, so the whole layout
 * exists before console output starts being queued. writeToMessageScreen pushes text to a
 * MessageScreenThread running on a daemon thread, while writeMessagesFromThread appends to the
 * console document under MESSAGES_LOCK. openProject and closeProjectGUI share currentProject,
 * projectPanel and the back and forward listener fields, and both check Environment.isL2w() to
 * decide whether navigation buttons must be rewired.
 */
package com.obvelor.lisa.gui;

import com.ca.l2w.FontUtil;
import com.ca.l2w.LAFUtil;
import com.ca.l2w.ModuleL2W;
import com.ca.l2w.gui.L2WBalloonTip;
import com.ca.l2w.gui.ModelRunPanel;
import com.ca.l2w.gui.ProjectListPanel;
import com.ca.l2w.gui.TransactionShelf;
import com.ca.lisa.gui.StageHandler;
import com.ca.lisa.gui.StageHandlerUtils;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.PropertiesEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.TestMariBuilder;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.Gutter;
import com.obvelor.util.swing.controls.GutterButton;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.TransparentGlassPane;
import com.obvelor.util.swing.controls.TrayOrientation;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleContext;

import net.java.balloontip.BalloonTip;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LisaMainPanelSwing extends LisaMainPanelBase
{
  private static final long serialVersionUID = -4149661848028101154L;
  /**
   * Cap used to bound the console document, read from lisa.tm.sysmess.size with 2048 passed as the
   * default. With 2048, the document is trimmed once it exceeds 4096 characters, and any single
   * message longer than 1024 characters is shortened.
   */
  private static final int MAX_SYSMESS_SIZE = TestExec.convertStateInt(Environment.lisaProps.getProperty("lisa.tm.sysmess.size"), 2048);
  /**
   * Chosen once at class load from the theme in effect at that moment, so a later theme change
   * does not swap the image.
   */
  private static final Image LISA_BACKGROUND_IMAGE = LAFUtil.isDarkTheme() ? ModuleL2W.resources.getIcon("l2w.gui.bg").getImage() : ModuleCore.resources.getIcon("autogen.gui.quickstart.QuickStartPanel.str.1").getImage();
  /**
   * Assigned in the static block at the end of the class, which runs after the field initializers
   * above it.
   */
  private static final ImageIcon LOCK_ICON;
  private static ImageIcon savedIconTiny;
  /**
   * Serializes every append and trim that writeMessagesFromThread makes to the console document.
   */
  protected final Object MESSAGES_LOCK = new Object();
  protected static Log cat;
  /**
   * Null until createLisaConsoleThread runs; a write made before then fails on the null and is
   * logged at debug level by writeToMessageScreen.
   */
  private MessageScreenThread messageConsoleThread;
  private ProjectNavPanel projectPanel;
  private TransactionShelf shelf;
  private TransactionShelf history;
  private JButton securityButton;
  private JPanel statusBar;
  private GutterButton registryButton;
  private GutterButton savedGutterButton;
  /**
   * Title bar shown above the project tray; clicking it opens the same rename balloon as the
   * project info button.
   */
  private ClientUtils.LisaPlainTitlePanel projectTitleComponent;
  private JPanel messagesTitleComponent;
  /**
   * Placeholder as wide as the security button, so the status bar keeps the same left offset
   * whether the lock icon is shown or hidden.
   */
  private Component lockStrut;
  private JToggleButton messagesButton;

  public ClientUtils.LisaPlainTitlePanel getProjectTitleComponent()
  {
    return this.projectTitleComponent;
  }
  
  public LisaMainPanelSwing(LisaFrame lf)
  {
    // LisaGuiPanel.init is given this panel before init() builds the UI, so any code that reads
    // that registration during construction finds it.
    super(lf);
    LisaGuiPanel.init(lf, this);
    init();
  }
  
  protected void init()
  {
    // The panel registers as a listener on the security manager before the UI exists.
    LisaSecurityManager.addPropertyChangeListener(this);
    configureUI();
    configureHelpManager();
    createLisaConsoleThread();
  }
  
  protected void configureUI()
  {
    // The control panel must exist first because it is cast to ControlPanel and wrapped by
    // eastTrayPanel and appPanelOnlyView below.
    createControlPanel();
    setLayout(new BorderLayout());
    JPanel top = createToolbar();
    // Outside L2w the toolbar spans the whole panel at the top; in L2w it is placed inside
    // appPanelOnlyView further down instead.
    if (!Environment.isL2w()) {
      add(top, "North");
    }
    // Running tests above, optimizer below; the divider sits 450 pixels above the initial frame
    // height, e.g. 450 for a 900-pixel-high frame.
    this.runningTestsViewPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, getRunningTestsPanel(),
      getOptimizerPanel());
    this.runningTestsViewPane.setBorder(null);
    Dimension initialFrameSize = this.lisaFrame.getInitWindowSize();
    this.runningTestsViewPane.setDividerLocation(
      initialFrameSize.height - 200 - 250);
    // The east tray wraps the control panel and is fixed pinned and docked; in L2w the user also
    // cannot undock it.
    this.eastTrayPanel = new TrayPanel((ControlPanel)this.controlPanel);
    this.eastTrayPanel.setTrayPinned(true);
    this.eastTrayPanel.setTrayUserPinable(false);
    this.eastTrayPanel.setTrayDocked(true);
    if (Environment.isL2w()) {
      this.eastTrayPanel.setTrayUserDockable(false);
    }
    this.appPanelOnlyView = new JPanel(new BorderLayout())
    {
      @Override
	public void paintComponent(Graphics g)
      {
        int iw = LisaMainPanelSwing.LISA_BACKGROUND_IMAGE.getWidth(this);
        int ih = LisaMainPanelSwing.LISA_BACKGROUND_IMAGE.getHeight(this);
        int cw = getWidth();
        int ch = getHeight();
        float scale = (cw + 0F) / (iw + 0F);
        int th = (int)(ih * scale);
        super.paintComponent(g);
      }
    };
    // In L2w the center holds the east tray, which itself contains the control panel; otherwise
    // the control panel sits there directly.
    this.appPanelOnlyView.add(Environment.isL2w() ? 
      this.eastTrayPanel : (ControlPanel)this.controlPanel, "Center");
    if (Environment.isL2w()) {
      this.appPanelOnlyView.add(top, "North");
    }
    // Nesting from inside out: appPanelOnlyView in mainPanel, mainPanel in trayPanel (the west
    // tray), trayPanel in bottomTrayPanel, bottomTrayPanel in topPanel.
    this.mainPanel = new JPanel(new BorderLayout());
    this.mainPanel.add(this.appPanelOnlyView, "Center");
    this.trayPanel = new TrayPanel(this.mainPanel);
    this.trayPanel.setTrayPinned(true);
    this.trayPanel.setTrayUserPinable(false);
    if (Environment.isL2w()) {
      this.trayPanel.setTrayUserDockable(false);
    }
    // When the west tray hides, the model graph of a selected TestCaseEditor is revalidated and
    // repainted; invokeLater defers this until after the current event has been handled.
    this.trayPanel.addPropertyChangeListener("TrayVisibleProperty", 
      new PropertyChangeListener()
      {
        @Override
		public void propertyChange(PropertyChangeEvent event)
        {
          boolean state = ((Boolean)event.getNewValue()).booleanValue();
          if (!state)
          {
            IControlPanel cp = LisaMainPanelSwing.this.getControlPanel();
            Component selected = cp == null ? null : cp.getSelectedComponent();
            if ((selected instanceof TestCaseEditor))
            {
              final TestCaseEditor editor = (TestCaseEditor)selected;
              SwingUtilities.invokeLater(new Runnable()
              {
                @Override
				public void run()
                {
                  ModelEditor me = editor.getModelEditor();
                  if (me != null)
                  {
                    me.getGraph().revalidate();
                    me.getGraph().repaint();
                  }
                }
              });
            }
          }
        }
      });
    this.bottomTrayPanel = new TrayPanel(this.trayPanel);
    this.bottomTrayPanel.setTrayPinned(true);
    this.bottomTrayPanel.setTrayUserPinable(false);
    this.bottomTrayPanel.setTrayDocked(true);
    if (Environment.isL2w()) {
      this.bottomTrayPanel.setTrayUserDockable(false);
    }
    // Same graph refresh as for the west tray, triggered when the bottom tray hides.
    this.bottomTrayPanel.addPropertyChangeListener("TrayVisibleProperty", 
      new PropertyChangeListener()
      {
        @Override
		public void propertyChange(PropertyChangeEvent event)
        {
          boolean state = ((Boolean)event.getNewValue()).booleanValue();
          if (!state)
          {
            IControlPanel cp = LisaMainPanelSwing.this.getControlPanel();
            Component selected = cp == null ? null : cp.getSelectedComponent();
            if ((selected instanceof TestCaseEditor))
            {
              final TestCaseEditor editor = (TestCaseEditor)selected;
              SwingUtilities.invokeLater(new Runnable()
              {
                @Override
				public void run()
                {
                  ModelEditor me = editor.getModelEditor();
                  if (me != null)
                  {
                    me.getGraph().revalidate();
                    me.getGraph().repaint();
                  }
                }
              });
            }
          }
        }
      });
    // Opens a balloon for renaming the current project; it is also triggered by clicks on the
    // project title.
    final JButton projectInfoButton = ButtonManager.makeIconButton(
      ModuleL2W.resources.get("autogen.gui.LisaMainPanelSwing.str.2", new String[0]), 
      ModuleL2W.resources.getIcon("project.downmenu"));
    // The balloon and its text field are rebuilt on every click, seeded with the current project's
    // name.
    final ActionListener projectInfoAL = (ActionEvent e) -> {
      JPanel content = new JPanel(new GridBagLayout());
      content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      content.setLayout(new GridBagLayout());
      content.setOpaque(false);
      GridBagConstraints gbc = new GridBagConstraints(
        0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
      
      gbc.insets = new Insets(0, 0, 0, 0);
      content.add(new LisaLabel(ModuleL2W.resources.get("autogen.gui.LisaMainPanelSwing.str.3", new String[0])), gbc);
      gbc.gridx += 1;
      gbc.weightx = 1.0D;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      
      gbc.insets = new Insets(0, 5, 0, 0);
      final JTextField nameTF = new JTextField(this.currentProject.getName(), 20);
      
      content.add(nameTF, gbc);
      // The balloon gets two callbacks: one attempts the rename from the text field, the other
      // resets the field to the current project name.
      final BalloonTip propertiesDialog = new L2WBalloonTip(
        projectInfoButton, content, 
        () -> {
          renameProject(nameTF);
          },  () -> {
          nameTF.setText(this.currentProject.getName());
          }, 
        BalloonTip.Orientation.LEFT_BELOW);
      
      // Pressing Enter in the field renames the project and closes the balloon only when the
      // rename succeeds; on failure the field is reset and the balloon stays open.
      nameTF.addActionListener((ActionEvent l) -> {
        if (renameProject(nameTF)) {
          propertiesDialog.setVisible(false);
        }
      });
      // Focus and select-all let the user overwrite the whole name at once.
      nameTF.requestFocusInWindow();
      nameTF.selectAll();
      propertiesDialog.setVisible(true);
    };
    projectInfoButton.addActionListener(projectInfoAL);
    JButton refreshButton = ButtonManager.makeIconButton(
      ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.3", new String[0]), 
      ModuleLegacy.resources.getIcon("icon.web20.reload"), "refresh");
    
    final JButton closeProjectButton = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("project.tree.close.tooltip", new String[0]), 
      ModuleLegacy.resources.getIcon("project.tree.close.icon"), "close");
    
    closeProjectButton.setVisible(false);
    closeProjectButton.addActionListener(new CloseProjectActionListener());
    refreshButton.addActionListener(new RefreshProjectActionListener());
    this.projectTitleComponent = new ClientUtils.LisaPlainTitlePanel("");
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    buttonPanel.add(projectInfoButton);
    buttonPanel.add(closeProjectButton);
    buttonPanel.add(refreshButton);
    buttonPanel.setOpaque(false);
    
    this.projectTitleComponent.setOpaque(true);
    this.projectTitleComponent.setBackground(ProjectListPanel.BACKGROUND);
    this.projectTitleComponent.setFont(FontUtil.deriveTitleMedium(16.0F));
    this.projectTitleComponent.setTitleColor(ProjectListPanel.FOREGROUND_HIGHLIGHT);
    this.projectTitleComponent.setBorder(new EmptyBorder(2, 2, 2, 2));
    this.projectTitleComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Reuses projectInfoAL with a synthetic event so that the title and the button open the same
    // balloon.
    this.projectTitleComponent.addMouseListener(new MouseAdapter() {
    	@Override
    	public void mouseClicked(MouseEvent e) {
    		projectInfoAL.actionPerformed(new ActionEvent(e.getSource(), 0, ""));
    	}
    });
    this.projectTitleComponent.setRightComponent(buttonPanel);
    // Each gutter holds buttons that open its tray: the west gutter controls trayPanel and the
    // east gutter controls eastTrayPanel.
    this.westGutter = new Gutter(this.trayPanel, TrayOrientation.LEFT);
    this.eastGutter = new Gutter(this.eastTrayPanel, TrayOrientation.RIGHT);
    ClientUtils.LisaPlainTitlePanel savedTitle = new ClientUtils.LisaPlainTitlePanel(
      ModuleL2W.resources.get("autogen.gui.LisaMainPanelSwing.str.0", new String[0]));
    savedTitle.setTitleIcon(savedIconTiny);
    this.shelf = new TransactionShelf(TransactionShelf.Mode.SHELF);
    // The saved shelf gets a named button so showShelf can open it; the history shelf that follows
    // is reached only through its gutter button.
    this.savedGutterButton = ButtonManager.makeGutterButton(
      ModuleL2W.resources.get("autogen.gui.LisaMainPanelSwing.str.0", new String[0]), 
      "", savedIconTiny, this.shelf, savedTitle);
    
    this.eastGutter.add(this.savedGutterButton);
    this.eastGutter.add(ButtonManager.makeGutterButton(
      ModuleL2W.resources.get("autogen.gui.LisaMainPanelSwing.str.1", new String[0]), 
      "", null, this.history = new TransactionShelf(
      TransactionShelf.Mode.HISTORY), 
      new ClientUtils.LisaPlainTitlePanel(
      ModuleL2W.resources.get("autogen.gui.LisaMainPanelSwing.str.1", new String[0]))));
    // Created with no component and disabled; openProject later gives it the project panel and
    // enables it.
    this.projectButton = ButtonManager.makeGutterButton(
      ModuleLegacy.resources.get("project.tree.label", new String[0]), "", Environment.isL2w() ? 
      null : ProjectManager.PROJECT_ICON, null, this.projectTitleComponent);
    this.projectButton.setEnabled(false);
    this.projectButton.setToolTipText("");
    this.westGutter.add(this.projectButton);
    // The registry button exists only outside L2w, and updateGutter runs only here because it
    // dereferences registryButton.
    if (!Environment.isL2w())
    {
      this.registryButton = ButtonManager.makeGutterButton(
        ModuleLegacy.resources.get("menu.system.registry", new String[0]), "", 
        ModuleCore.resources.getIcon("icon.gutter.toggle-tr"), 
        this.runningTestsViewPane, null);
      this.westGutter.add(this.registryButton);
      updateGutter();
    }
    // The strut, two pixels narrower than the west gutter, shifts the south gutter's buttons to
    // the right of that gutter.
    this.southGutter = new Gutter(this.bottomTrayPanel, TrayOrientation.BOTTOM);
    this.southGutter.add(
      Box.createHorizontalStrut(this.westGutter.getPreferredSize().width - 2));
    // Must run before the messages button is created, since it builds messMainPanel and
    // messagesTitleComponent.
    configureLisaConsole(initialFrameSize);
    this.messagesButton = ButtonManager.makeGutterButton(
      ModuleLegacy.resources.get("msg.screen.label", new String[0]), 
      "", null, this.messMainPanel, this.messagesTitleComponent);
    
    this.southGutter.add(this.messagesButton);
    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.add(this.bottomTrayPanel, "Center");
    topPanel.add(this.westGutter, "West");
    // The east gutter is placed only in L2w; otherwise it is built but not added to any container
    // here.
    if (Environment.isL2w()) {
      this.appPanelOnlyView.add(this.eastGutter, "East");
    }
    topPanel.add(this.southGutter, "South");
    this.lastMainWinSize = initialFrameSize;
    add(topPanel, "Center");
    
    // Built now but kept off the status bar; setSecurityIconInVerticalPanel swaps it with
    // lockStrut.
    this.securityButton = ButtonManager.makeIconButton(
      ModuleLegacy.resources.get("lisa.gui.security.permissions.tooltip", new String[0]), 
      LOCK_ICON, 
      new GuiMenuBar.ViewSecurityPermissionsAction());
    
    this.statusBar = new JPanel(new BorderLayout());
    
    this.statusBar.setBorder(BorderFactory.createCompoundBorder(
      new MatteBorder(1, 0, 0, 0, LAFUtil.getSeparatorColor()), 
      BorderFactory.createEmptyBorder(1, 0, 0, 0)));
    // The memory panel is shown unless the gui.show.memory.status system property turns it off,
    // with true passed as the default.
    if (TestExec.convertStateBoolean(System.getProperty("gui.show.memory.status"), true)) {
      this.statusBar.add(new MemoryStatusPanel(false), "East");
    }
    this.lockStrut = Box.createHorizontalStrut(
      this.securityButton.getPreferredSize().width);
    this.statusBar.add(this.lockStrut, "West");
    this.statusBar.add(new QuickStartPanel.Bar(), "Center");
    add(this.statusBar, "South");
    
    // These run last because they configure toolbar pieces for the fully assembled layout.
    setUpZoom();
    setUpTestRunToolBarButtons();
    refreshToolBarView();
  }
  
  private boolean renameProject(final JTextField projectNameTF)
  {
    // An empty name or a rename refused by the project panel puts the current name back into the
    // field and reports failure.
    String name = projectNameTF.getText();
    if ((StrUtil.isEmpty(name)) || (!getProjectPanel().renameProjectTo(
      name)))
    {
      projectNameTF.setText(this.currentProject.getName());
      return false;
    }
    else
    {
      // On success the title panel, and in L2w the frame title, show the new name.
      this.projectTitleComponent.setTitle(name);
      if (Environment.isL2w()) {
        ((LisaFrameSwing) LisaFrame.getMe()).setProjectNameTitle(name);
      }
    }
    return true;
  }
  
  @Override
protected void updateGutter()
  {
    // The registry tray is offered only outside the VSE edition and L2w, and only to users allowed
    // the MONITOR_REGISTRY activity; enabled and visible always match.
    boolean visible = (!Environment.isVseEdition()) && 
      (!Environment.isL2w()) && 
      (LisaSecurityManager.canCurrentUserPerformActivity(
      ITKOActivity.MONITOR_REGISTRY, false));
    
    this.registryButton.setEnabled(visible);
    this.registryButton.setVisible(visible);
  }
  
  @Override
public void addToSouthGutter(GutterButton b)
  {
    // Added without revalidation, so the new button appears on the gutter's next layout pass.
    this.southGutter.add(b);
  }
  
  @Override
public void removeFromSouthGutter(GutterButton b)
  {
    // The button is closed before removal, and the gutter is revalidated and repainted because
    // Container.remove does not lay itself out again.
    b.close();
    this.southGutter.remove(b);
    this.southGutter.revalidate();
    this.southGutter.repaint();
  }
  
  @Override
public void closeRunPanels()
  {
    // getComponents returns a copy of the child array, so removing buttons inside the loop does
    // not disturb iteration.
    Component[] components = this.southGutter.getComponents();
    for (Component component : components) {
      if ((component instanceof GutterButton))
      {
        GutterButton button = (GutterButton) component;
        JComponent c = button.getComponent();
        // Only buttons whose component is a LisaGuiPanel are removed; a ModelRunPanel also has its
        // run stopped first. Other gutter buttons, such as the messages button, stay.
        if ((c instanceof LisaGuiPanel))
        {
          LisaGuiPanel lisaGuiPanel = (LisaGuiPanel)c;
          if ((lisaGuiPanel instanceof ModelRunPanel))
          {
            ModelRunPanel modelRun = (ModelRunPanel)lisaGuiPanel;
            modelRun.stopRun();
          }
          button.close();
          this.southGutter.remove(button);
        }
      }
    }
  }
  
  @Override
public void setSecurityIconInVerticalPanel(boolean show)
  {
    // BorderLayout keeps only the last component added to West as that region's component, but a
    // replaced component stays a child, so visibility is toggled as well as the region being
    // swapped.
    if (show)
    {
      this.statusBar.add(this.securityButton, "West");
      this.securityButton.setVisible(true);
      this.lockStrut.setVisible(false);
    }
    else
    {
      this.securityButton.setVisible(false);
      this.statusBar.add(this.lockStrut, "West");
      this.lockStrut.setVisible(true);
    }
  }
  
  @Override
public void writeToMessageScreen(String msg)
  {
    // Delegates with a null style, i.e. the document's default attributes.
    writeToMessageScreen(msg, null);
  }
  
  @Override
public void writeToMessageScreen(String msg, SimpleAttributeSet style)
  {
    try
    {
      // The message is queued with the console thread rather than written here; any failure,
      // including a thread that does not yet exist, is logged at debug level only.
      this.messageConsoleThread.push(msg, style);
    }
    catch (Throwable e)
    {
      cat.debug("We're dieing pushing to the messages thread...", e);
    }
  }
  
  @Override
public void writeMessagesFromThread(String msg, SimpleAttributeSet style)
  {
    // Trimming and appending happen under the lock so concurrent writers cannot interleave a
    // removal with an insertion.
    synchronized (this.MESSAGES_LOCK)
    {
      try
      {
        DefaultStyledDocument d = (DefaultStyledDocument)this.messages.getDocument();
        // Trim once the document is over twice the cap by dropping the first cap-sized block: with
        // 2048, a 4100-character document drops to 2052.
        if (d.getLength() > MAX_SYSMESS_SIZE * 2) {
          d.remove(0, MAX_SYSMESS_SIZE);
        }
        // A message over half the cap keeps only its first half-cap characters, e.g. 1024 of 3000,
        // formatted through a resource string.
        if (msg.length() > MAX_SYSMESS_SIZE / 2) {
          msg = ModuleCore.resources.get("autogen.gui.LisaMainPanelSwing.str.0", new String[] { msg.substring(0, MAX_SYSMESS_SIZE / 2) });
        }
        d.insertString(d.getLength(), msg, style);
        
        // Moving the caret to the end scrolls the console to the newest text.
        this.messages.setCaretPosition(d.getLength());
      }
      catch (Throwable e)
      {
        cat.debug("We're dieing writing to the messages screen...", e);
      }
    }
  }
  
  private JPanel createToolbar()
  {
    JPanel top = new JPanel(new BorderLayout());
    Component masterToolBar = getMasterToolBar();
    top.add(masterToolBar, "Center");
    return top;
  }
  
  /**
   * Builds the right-click menu for the control panel's tabs, using the selected panel to decide
   * which items apply.
   */
  @Override
public void doTabPopup(int x, int y)
  {
    LisaGuiPanel lmp = (LisaGuiPanel)this.controlPanel.getSelectedComponent();
    
    JPopupMenu popup = new JPopupMenu();
    JMenuItem saveMi = new JMenuItem(ModuleLegacy.resources.get("gui.lmp.save", new String[0]));
    JMenuItem saveAsMi = new JMenuItem(ModuleLegacy.resources.get("gui.lmp.saveas", new String[0]));
    JMenuItem closeMi = new JMenuItem(ModuleLegacy.resources.get("gui.lmp.close", new String[0]));
    JMenuItem closeAll = new JMenuItem(ModuleLegacy.resources.get("gui.lmp.closeall", new String[0]));
    closeAll.addActionListener(new ActionListener()
    {
      @Override
	public void actionPerformed(ActionEvent e)
      {
        LisaFrame.getMe().closeGuiPanels(true, true);
      }
    });
    // The selected panel configures the file items; their enabled state decides below whether Save
    // and Save As appear.
    lmp.setupFileMenu(new JMenuItem(), saveMi, saveAsMi, closeMi, closeAll);
    JMenu comm = new JMenu();
    lmp.add2CommandsMenu(comm);
    // Items are moved from the temporary menu into the popup; a Swing component has only one
    // parent, so adding them to the popup takes them out of comm.
    Component[] all = comm.getMenuComponents();
    if (all.length > 0)
    {
      for (Component comp : all) {
          popup.add(comp);
      }
      popup.addSeparator();
    }
    if (saveMi.isEnabled()) {
      popup.add(saveMi);
    }
    if (saveAsMi.isEnabled()) {
      popup.add(saveAsMi);
    }
    popup.add(closeMi);
    IControlPanel controlPanel = getControlPanel();
    // The close-others, close-unmodified and close-all items appear only when there are more than
    // two tabs.
    if (controlPanel.getTabCount() > 2)
    {
      JMenuItem closeOthers = new JMenuItem(ModuleLegacy.resources.get("gui.lmp.closeothers", new String[0]));
      closeOthers.addActionListener(new ActionListener() {
    	@Override
        public void actionPerformed(ActionEvent e) {
          LisaFrame.getMe().closeInactiveGuiPanels();
        }
      });
      JMenuItem closeUnmodified = new JMenuItem(ModuleLegacy.resources.get("gui.lmp.closeunmodified", new String[0]));
      
      closeUnmodified.addActionListener(new ActionListener() {
    	@Override
          public void actionPerformed(ActionEvent e) {
            LisaFrame.getMe().closeUnmodifiedGuiPanels();
          }
      });
      popup.add(closeUnmodified);
      popup.add(closeOthers);
      popup.add(closeAll);
    }
    // A heavyweight popup is used while an embedded browser is showing, so the menu is not drawn
    // beneath it.
    if (LisaFrame.browserUtils != null && LisaFrame.browserUtils.isBrowserShowing()) {
          popup.setLightWeightPopupEnabled(false);
    }
    popup.show((ControlPanel)controlPanel, x, y);
  }
  
  protected void configureLisaConsole(Dimension frameSize)
  {
    // Creates the console and, when hints are enabled, a horizontal split with the hints view on
    // the right.
    this.messagesTitleComponent = new ClientUtils.LisaPlainTitlePanel(ModuleLegacy.resources.get("msg.screen.label", new String[0]));
    this.messMainPanel = new ScrollableJPanel(new BorderLayout());
    this.messOnlyView = createMessageScreen();
    if (ENABLE_HELPFULHINTS)
    {
      this.helpHintsView = createHelpHintsScreen();
      this.messFullView = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, new JScrollPane(
        this.messOnlyView), this.helpHintsView);
      
      // The divider starts 500 pixels from the frame's right edge, e.g. at 1100 for a
      // 1600-pixel-wide frame; smHelpSplitDivLoc records it.
      this.messFullView.setDividerLocation(frameSize.width - 500);
      this.smHelpSplitDivLoc = this.messFullView.getDividerLocation();
      this.helpHintsView.addComponentListener(new ComponentAdapter()
      {
        @Override
		public void componentResized(ComponentEvent e)
        {
          // 101 is ComponentEvent.COMPONENT_RESIZED; each resize of the hints view records the
          // current divider position.
          if (e.getID() == 101) {
            LisaMainPanelSwing.this.smHelpSplitDivLoc = LisaMainPanelSwing.this.messFullView.getDividerLocation();
          }
        }
      });
      this.messMainPanel.add(this.messFullView, "Center");
    }
    else
    {
      this.messMainPanel.add(this.messOnlyView, "Center");
    }
  }
  
  private Component createMessageScreen()
  {
    StyleContext sc = new StyleContext();
    DefaultStyledDocument doc = new DefaultStyledDocument(sc);
    // The document starts with the initialization message followed by a newline.
    String data = "" + ModuleLegacy.resources.get("gui.main.init", new String[0]) + "\n";
    try
    {
      doc.insertString(0, data, null);
    }
    catch (BadLocationException e)
    {
      cat.error(e.getMessage(), e);
    }
    JTextPane ja = new JTextPane(doc);
    
    // Monospaced, 11 point and read-only; in a dark theme the background uses the editor dark
    // color.
    ja.setFont(new Font("Monospaced", Font.PLAIN, 11));
    if (LAFUtil.isDarkTheme()) {
      ja.setBackground(LAFUtil.EDITOR_BG_DARK);
    }
    ja.setEditable(false);
    JPopupMenu popup = new JPopupMenu();
    // Clear and Save act through LisaFrame.getLisaMainPanel(), the frame's registered main panel,
    // rather than through this instance directly.
    popup.add(new AbstractAction(ModuleLegacy.resources.get("msg.screen.clearmsg2file.b", new String[0]))
    {
      @Override
	public void actionPerformed(ActionEvent e)
      {
        try
        {
          LisaFrame.getLisaMainPanel().clearMessageScreen();
        }
        catch (Exception ex)
        {
          LisaMainPanelSwing.cat.error(ModuleLegacy.resources.get("gui.lmp.clearprob", new String[0]), ex);
        }
      }
    });
    popup.add(new AbstractAction(ModuleLegacy.resources.get("msg.screen.savemsg2file.b", new String[0]))
    {
      @Override
	public void actionPerformed(ActionEvent e)
      {
        try
        {
          LisaFrame.getLisaMainPanel().saveSystemMessagesToFile();
        }
        catch (Exception ex)
        {
          LisaMainPanelSwing.cat.error(ModuleLegacy.resources.get("gui.lmp.clearprob", new String[0]), ex);
        }
      }
    });
    ja.add(popup);
    // SMPopUpTrigger is given the pane and the popup to open on the mouse events it handles.
    ja.addMouseListener(new SMPopUpTrigger(ja, popup));
    this.messages = ja;
    return this.messages;
  }
  
  private void createLisaConsoleThread()
  {
    this.messageConsoleThread = new MessageScreenThread(this);
    // Runs as a daemon so it never keeps the JVM alive, and at priority 1, Thread.MIN_PRIORITY, so
    // console work yields to the UI.
    Thread t = new Thread(this.messageConsoleThread, "LISA Console Processor");
    t.setDaemon(true);
    t.setPriority(1);
    t.start();
  }
  
  @Override
public void addAppPanelTab(String title, Icon icon, Component c, String tip)
  {
    if (Environment.isL2w()) {
      // Before adding a tab, the control panel is put back into its host if it is not already
      // there: the east tray in L2w, appPanelOnlyView otherwise.
      if (!this.eastTrayPanel.equals(((Component)this.controlPanel).getParent())) {
        this.eastTrayPanel.setContent((Component)this.controlPanel);
      }
    } else if (!this.appPanelOnlyView.equals(
      ((Component)this.controlPanel).getParent())) {
      this.appPanelOnlyView.add((Component)this.controlPanel, "Center");
    }
    this.controlPanel.addTab(title, icon, c, tip);
    // The new tab is selected immediately and the File menu is rebuilt for it.
    this.controlPanel.setSelectedComponent(c);
    GuiMenuBar.resetFileMenu();
    // The light workstation's first tab lands at the index already selected, so no tab change rebuilds the Actions menu
    GuiMenuBar.resetActionsMenu();
  }
  
  @Override
public boolean openProject(final Project project)
  {
    // A null project or one without a directory is ignored and reported as success.
    if ((project == null) || (project.getProjectDir() == null)) {
      return true;
    }
    // Reopening the project already open is also a successful no-op.
    if ((this.currentProject != null) && 
      (project.getProjectDir().equals(this.currentProject.getProjectDir()))) {
      return true;
    }
    // If the user declines to close the current project's panels, the open is aborted and false is
    // returned.
    if (!LisaFrame.getMe().closeGuiPanels(this.currentProject)) {
      return false;
    }
    // In L2w the old project's back and forward wiring is removed first, so it cannot keep driving
    // the shared buttons.
    if ((Environment.isL2w()) && (this.currentProject != null))
    {
      this.back.removeActionListener(this.currentProject.getNavigationManager().getBackAction());
      this.forward.removeActionListener(this.currentProject
        .getNavigationManager().getForwardAction());
      detachNavigationListeners(this.currentProject);
    }
    // currentProject is switched before the processing dialog runs, so the callback and anything
    // else reading it see the new project.
    this.currentProject = project;
    try
    {
      LisaGuiPanel.doProcessingDialog(
        ModuleLegacy.resources.get("toolbar.open.tt", new String[0]), 
        this, 
        ModuleLegacy.resources.get("project.open.processing.msg", new String[0]) + " " + project
        .getProjectDir().getPath(), new ProcessingCallback()
      {
        @Override
		public void doCallback(Object o) throws Throwable
        {
          LisaMainPanelSwing.this.projectButton.setEnabled(true);
          LisaMainPanelSwing.this.projectButton.setToolTipText(project
            .getProjectDir().getPath());
          LisaMainPanelSwing.this.projectTitleComponent.setTitle(
            project.getName());
          // The navigation panel is created once, a list in L2w and a tree otherwise, and
          // installed as the project button's content; later opens save the previous project and
          // retarget the existing panel.
          if (LisaMainPanelSwing.this.projectPanel == null)
          {
            if (Environment.isL2w()) {
              LisaMainPanelSwing.this.projectPanel = new ProjectListPanel(
                project);
            } else {
              LisaMainPanelSwing.this.projectPanel = new ProjectTreePanel(
                project, LisaMainPanelSwing.this.stageDeployToolBarButton);
            }
            LisaMainPanelSwing.this.projectButton.setComponent(
              LisaMainPanelSwing.this.projectPanel.getComponent());
          }
          else
          {
            LisaMainPanelSwing.this.projectPanel.saveCurrentProject();
            LisaMainPanelSwing.this.projectPanel.setProject(project);
          }
          LisaMainPanelSwing.this.trayPanel.setTrayDocked(true);
          // Both trays start at most one fifth of the panel width, e.g. 300 pixels for a
          // 1500-pixel-wide panel.
          LisaMainPanelSwing.this.trayPanel.setMaxInitialTraySize(
            LisaMainPanelSwing.this.getWidth() * 1 / 5);
          LisaMainPanelSwing.this.bottomTrayPanel.setMaxInitialTraySize(
            LisaMainPanelSwing.this.getWidth() * 1 / 5);
          LisaMainPanelSwing.this.projectButton.open();
          QuickStartPanel qsp = LisaMainPanelSwing.this
            .getControlPanel().getQuickStartPanel();
          if (qsp != null) {
            qsp.reset();
          }
          if (Environment.isL2w())
          {
            // Each navigation button runs the project's action, copies its current enabled state,
            // and follows later changes through a listener kept in a field so it can be removed on
            // the next switch or close.
            LisaMainPanelSwing.this.back.addActionListener(
              LisaMainPanelSwing.this.currentProject
              .getNavigationManager()
              .getBackAction());
            LisaMainPanelSwing.this.back.setEnabled(
              LisaMainPanelSwing.this.currentProject
              .getNavigationManager()
              .getBackAction().isEnabled());
            
            LisaMainPanelSwing.this.currentProject
              .getNavigationManager()
              .getBackAction()
              .addPropertyChangeListener(
              LisaMainPanelSwing.this
              .backPropChangeListener = (evt) -> {
                if ("enabled".equals(evt
                  .getPropertyName())) {
                  LisaMainPanelSwing.this.back
                    .setEnabled(
                    LisaMainPanelSwing.this.currentProject
                    .getNavigationManager()
                    .getBackAction()
                    .isEnabled());
                }
              });
            LisaMainPanelSwing.this.forward.addActionListener(
              LisaMainPanelSwing.this.currentProject
              .getNavigationManager()
              .getForwardAction());
            LisaMainPanelSwing.this.forward
              .setEnabled(
              LisaMainPanelSwing.this.currentProject
              .getNavigationManager()
              .getForwardAction().isEnabled());
            
            LisaMainPanelSwing.this.currentProject
              .getNavigationManager()
              .getForwardAction()
              .addPropertyChangeListener(
              LisaMainPanelSwing.this
              .forwardPropChangeListener = (evt) -> {
                if ("enabled".equals(evt
                  .getPropertyName())) {
                  LisaMainPanelSwing.this.forward
                    .setEnabled(
                    LisaMainPanelSwing.this.currentProject
                    .getNavigationManager()
                    .getForwardAction()
                    .isEnabled());
                }
              });
            ((LisaFrameSwing) LisaFrame.getMe()).setProjectNameTitle(LisaMainPanelSwing.this.currentProject.getName());
          }
          // The project directory is saved as the preferred directory for later sessions.
          LisaPrefs.setPersistentPref(
            Dependencies.getPreferredDirKey(), 
            project.getProjectDir().getPath());
          LisaMainPanelSwing.this.resetMainMenu();
          if (Environment.isL2w())
          {
            // In L2w the local bundle and recording service wrappers are requested for the new
            // project as soon as it opens.
            ModuleUtils.getModuleHelper(VSEHelper.class)
              .getLocalBundleServiceWrapper(
              LisaMainPanelSwing.this.currentProject);
            ModuleUtils.getModuleHelper(VSEHelper.class)
              .getLocalRecordingServiceWrapper(
              LisaMainPanelSwing.this.currentProject);
          }
        }
      });
    }
    catch (Throwable e)
    {
      // Failures inside the dialog are only logged; the method still reports success.
      cat.error("Error opening the project.", e);
    }
    return true;
  }
  
  @Override
public void refreshProjectPanel()
  {
    // A no-op before any project has been opened.
    if (this.projectPanel != null) {
      this.projectPanel.refreshProjectTree();
    }
  }
  
  @Override
public ProjectNavPanel getProjectPanel()
  {
    return this.projectPanel;
  }
  
  @Override
public TransactionShelf getShelf()
  {
    return this.shelf;
  }
  
  @Override
public void showShelf()
  {
    this.savedGutterButton.open();
  }
  
  @Override
public TransactionShelf getHistory()
  {
    return this.history;
  }
  
  @Override
public void refreshPropertiesEditor(String propertiesFile)
  {
    IControlPanel controlPanel = getControlPanel();
    int numTabs = controlPanel.getTabCount();
    Component[] comps = controlPanel.getComponents();
    // Scans the control panel's children and refreshes only the first PropertiesEditor whose file
    // name equals the path as normalized by java.io.File.
    for (int i = 0; i < comps.length; i++)
    {
      Component c = comps[i];
      if ((c instanceof PropertiesEditor))
      {
        PropertiesEditor pe = (PropertiesEditor)c;
        if ((pe.getFileName() != null) && 
          (pe.getFileName().equals(new File(propertiesFile).getPath())))
        {
          pe.refreshParams();
          return;
        }
      }
    }
  }
  
  @Override
public void clearMessageScreen()
  {
    try
    {
      // Removes the whole document; unlike writeMessagesFromThread, this does not take
      // MESSAGES_LOCK.
      Document d = this.messages.getDocument();
      d.remove(0, d.getLength());
    }
    catch (Exception e)
    {
      cat.error(ModuleLegacy.resources.get("gui.lmp.clearprob", new String[0]) + " ", e);
    }
  }
  
  @Override
public void createTestMonitorImp(TestRegistry tr, ModelArchive mar, boolean quickTest, StageHandler stageHandler)
    throws Exception
  {
    try
    {
      // The test registry label is refreshed only after staging succeeds.
      StageTestSupport stager = new StageTestSupport(tr, mar, quickTest, stageHandler);
      stager.stage();
      setTestRegistryLabel();
    }
    catch (IllegalArgumentException iae)
    {
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("std.title", new String[0]), 
        iae.getMessage());
    }
    catch (Exception x)
    {
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("std.title", new String[0]), 
        ModuleLegacy.resources.get("std.errorStaging.errorex", new String[0]) + " " + x.getMessage(), x);
    }
  }
  
  public void createVseMonitorImp(TestRegistry tr, ModelArchive mar, StageHandler stageHandler)
    throws Exception
  {
    try
    {
      // Same flow as createTestMonitorImp, always staged as a non-quick test.
      StageTestSupport stager = new StageTestSupport(tr, mar, false, stageHandler);
      stager.stage();
      setTestRegistryLabel();
    }
    catch (IllegalArgumentException iae)
    {
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("std.title", new String[0]), 
        iae.getMessage());
    }
    catch (Exception x)
    {
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("std.title", new String[0]), 
        ModuleLegacy.resources.get("std.errorStaging.errorex", new String[0]) + " " + x.getMessage(), x);
    }
  }
  
  @Override
public void showCoordinator(TestRegistry tr, String csName, ModelArchive mar, boolean quickStage, StageHandler stageHandler)
  {
    try
    {
      // L2w runs the model in a ModelRunPanel set up through setupL2WRunPanel and started at once;
      // otherwise a TestRunPanel opens as a tab whose icon reflects quickStage.
      if (Environment.isL2w())
      {
        ModelRunPanel modelRunPanel = new ModelRunPanel(tr, csName, mar, stageHandler);
        setupL2WRunPanel(mar.getMARInfo().getDisplayName(), 
          modelRunPanel);
        modelRunPanel.startRun();
      }
      else
      {
        TestRunPanel testRunPanel = new TestRunPanel(tr, csName, mar, stageHandler);
        addAppPanelTab(testRunPanel.getRunName(), 
          ModuleLegacy.resources.getIcon(
          quickStage ? "icon.quicktest" : "icon.start-test"), 
          testRunPanel, null);
      }
      setTestRegistryLabel();
    }
    catch (Exception x)
    {
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("std.title", new String[0]), 
        ModuleLegacy.resources.get("std.errorStaging.errorex", new String[0]) + " " + x.getMessage(), x);
    }
  }
  
  @Override
protected void resetMainMenu()
  {
    // Menus are rebuilt on the event dispatch thread; a failure logs only a resource message at
    // debug level, without the exception.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
	public void run()
      {
        try
        {
          GuiMenuBar.resetFileMenu();
          GuiMenuBar.resetActionsMenu();
          GuiMenuBar.resetHelpMenu();
        }
        catch (Exception e)
        {
          String msg = ModuleCore.resources.get("autogen.gui.LisaMainPanelSwing.str.3", new String[0]);
          
          LisaMainPanelSwing.cat.debug(msg);
        }
      }
    });
  }
  
  @Override
protected String getLisaConsoleContent()
  {
    return this.messages.getText();
  }
  
  @Override
public void stageQuickTest(Project project, String testCaseFileName)
    throws Exception
  {
    // The dialog returns null when no run is requested, in which case nothing is staged.
    setTestRegistryLabel();
    StartQuickTestPanel qt = StartQuickTestPanel.doStartQuickTestDlg(this);
    if (qt != null)
    {
      String config = project.getActiveConfig().getLocation();
      // The archive info combines the test case file, the project's active configuration and the
      // run document from the dialog.
      ModelArchiveInfo marInfo = 
      
        TestMariBuilder.newBuilder()
        .testCase(testCaseFileName)
        .configFile(config)
        .stagingDoc(qt.getRunDoc(), project.getName())
        
        .build();
      String csName = qt.getCoordServer();
      // The coordinator name is set as a deployment parameter only when the dialog supplied one.
      if (!StrUtil.isEmpty(csName)) {
        marInfo.setDeploymentParameter("CoordinatorServerName", csName);
      }
      ModelArchive mar = new ModelArchive(project, marInfo);
      createTestMonitorImp(qt.getTR(), mar, true, 
        StageHandlerUtils.getTestStageHandler());
    }
  }
  
  @Override
public void stageQuickTest(Project project, String asset, IWriteXML testCase)
    throws Exception
  {
    setTestRegistryLabel();
    // Same flow as the file-based overload, but the test case comes from an in-memory model
    // identified by asset.
    StartQuickTestPanel qt = StartQuickTestPanel.doStartQuickTestDlg(this);
    if (qt != null)
    {
      String config = project.getActiveConfig().getLocation();
      ModelArchiveInfo marInfo = 
      
        TestMariBuilder.newBuilder()
        .testCase(project, asset, testCase)
        .configFile(config).stagingDoc(qt.getRunDoc())
        
        .build();
      String csName = qt.getCoordServer();
      if (!StrUtil.isEmpty(csName)) {
        marInfo.setDeploymentParameter("CoordinatorServerName", csName);
      }
      ModelArchive mar = new ModelArchive(project, marInfo);
      createTestMonitorImp(qt.getTR(), mar, true, 
        StageHandlerUtils.getTestStageHandler());
    }
  }
  
  @Override
protected void toggleRegistry()
  {
    // Same condition as updateGutter; since it includes !isL2w(), registryButton has always been
    // created when it is used here.
    if ((!Environment.isVseEdition()) && (!Environment.isL2w()) && 
      (LisaSecurityManager.canCurrentUserPerformActivity(
      ITKOActivity.MONITOR_REGISTRY, false))) {
      this.registryButton.toggle();
    }
  }
  
  @Override
protected void openRegistry()
  {
    // Shares toggleRegistry's guard, but always opens the registry tray instead of toggling it.
    if ((!Environment.isVseEdition()) && (!Environment.isL2w()) && 
      (LisaSecurityManager.canCurrentUserPerformActivity(
      ITKOActivity.MONITOR_REGISTRY, false))) {
      this.registryButton.open();
    }
  }
  
  static
  {
    LOCK_ICON = ModuleLegacy.resources.getIcon("icon.security");
    
    savedIconTiny = ModuleL2W.resources.getIcon("saved.icon.tiny");
    
    cat = LogFactory.getLog("com.obvelor.lisa.gui.LisaMainPanel");
  }
  
  /**
   * Bound to the hidden close button in the project title; it asks the frame to close the
   * application.
   */
  private class CloseProjectActionListener
    implements ActionListener
  {
    private CloseProjectActionListener() {}
    
    @Override
	public void actionPerformed(ActionEvent e)
    {
      LisaFrame.getMe().closeApplication();
    }
  }
  
  /**
   * Removes the back and forward property-change listeners, when set, from the project's
   * navigation actions. The listener fields keep their values.
   */
  private void detachNavigationListeners(Project p)
  {
    // The actions are looked up through p, so p must be the project the listeners were originally
    // attached to.
    if (this.backPropChangeListener != null) {
      p.getNavigationManager().getBackAction()
        .removePropertyChangeListener(this.backPropChangeListener);
    }
    if (this.forwardPropChangeListener != null) {
      p.getNavigationManager().getForwardAction()
        .removePropertyChangeListener(this.forwardPropChangeListener);
    }
  }

  @Override
public boolean closeProjectGUI()
  {
    try
    {
      // Open glass-pane popups, such as the rename balloon, are cancelled before any panel is
      // closed.
      Component glassPane = LisaFrame.getMe().getGlassPane();
      if ((glassPane instanceof TransparentGlassPane))
      {
        TransparentGlassPane pane = (TransparentGlassPane)glassPane;
        pane.cancelAllPopups();
      }
      // Run panels in the south gutter are stopped and removed even if the user then refuses to
      // close the project's panels.
      closeRunPanels();
      // Only when the panels close is the navigation wiring removed, the project saved, the
      // project button disabled and the quick-start panel reset.
      if (LisaFrame.getMe().closeGuiPanels(getCurrentProject()))
      {
        if (this.currentProject != null)
        {
          if (Environment.isL2w())
          {
            detachNavigationListeners(this.currentProject);
            // The listener fields are cleared after detaching so a later openProject cannot try to
            // remove them from another project.
            this.backPropChangeListener = null;
            this.forwardPropChangeListener = null;
            if (this.back != null)
            {
              this.back.removeActionListener(this.currentProject
                .getNavigationManager().getBackAction());
              this.back.setEnabled(false);
            }
            if (this.forward != null)
            {
              this.forward.removeActionListener(this.currentProject
                .getNavigationManager().getForwardAction());
              this.forward.setEnabled(false);
            }
          }
          if (this.projectPanel != null) {
            this.projectPanel.saveCurrentProject();
          }
        }
        if (this.projectButton != null)
        {
          this.projectButton.setEnabled(false);
          this.projectButton.setToolTipText("");
        }
        QuickStartPanel qsp = LisaFrame.getLisaMainPanel()
          .getControlPanel().getQuickStartPanel();
        if (qsp != null) {
          qsp.reset();
        }
      }
      // True is returned even when closeGuiPanels declines; false only when an exception was
      // caught and shown.
      return true;
    }
    catch (Throwable ex)
    {
      LisaGuiPanel.errorMsg(LisaFrame.getMe(), "Closing Project", "Unable to close project", ex);
    }
    return false;
  }
  
  @Override
public void closeProject()
  {
    // Clearing projectPanel makes the next openProject build a new panel; currentProject is
    // cleared only in the same case.
    if (this.projectPanel != null)
    {
      this.projectPanel.closeProject();
      this.projectPanel = null;
      this.currentProject = null;
    }
  }
  
  private class RefreshProjectActionListener
    implements ActionListener
  {
    private RefreshProjectActionListener() {}
    
    @Override
	public void actionPerformed(ActionEvent e)
    {
      // Forces a tree refresh and checks for configuration file changes; it relies on openProject
      // having already created projectPanel.
      LisaMainPanelSwing.this.projectPanel.refreshProjectTree(true);
      LisaMainPanelSwing.this.projectPanel.detectCfgFileModification();
    }
  }
}
