/*
 * Edits a properties file as a key/value table, with an asset list beside it when a file name is
 * given. refreshParams reads the file into the initialParams baseline and gives the table a clone;
 * a table listener compares each edit against that baseline to set hasChanged. Saving runs
 * isEditorValid, then doSave, resets the baseline and calls refreshOpenProjectDocuments so open
 * test cases, suites and run documents in the same project pick up the new values. For project
 * configurations, setUpProjectRelatedItems turns the key column into a combo of known keys and
 * builds combo editors for RESOURCE_GROUP and selenium.browser.type values, which the table's
 * mouse listener swaps into the value column row by row. The control panel listener registered in
 * setup is removed again in destroy and before setup registers a new one.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.ControlPanel;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.lisa.testing.SuiteInfo;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.Document;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertiesEditor
  extends LisaGuiPanel
{
  @NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
  /**
   * Fetched once for the class; CustomActionManager uses it to build the row-specific popup
   * action.
   */
  private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);
  protected static Log log = LogFactory.getLog("com.obvelor.lisa.editor.PropertiesEditor");

  /**
   * Shared by every instance and used as the panel header, the application name and the title of
   * each dialog.
   */
  private static String title = ModuleLegacy.resources.get("editor.propeditor.title", new String[0]);
  private String fileName;
  /**
   * Baseline of the last loaded or saved contents; doParamsMatch compares the table against it,
   * and clearAndRefreshParams empties it before a reload.
   */
  private ParameterList initialParams = new ParameterList();
  /**
   * Starts as the same object as the baseline; refreshParams replaces it with a clone so table
   * edits never touch the baseline.
   */
  private ParameterList params = this.initialParams;
  private ParametersJTablePanel propertiesPanel;
  private boolean isProjectConfig;
  /**
   * Set by the table listener, cleared only by refreshParams and a successful save, so it stays
   * true even after an edit is undone by hand.
   */
  private boolean hasChanged;
  /**
   * Built lazily by setUpProjectRelatedItems; reloadEditor sets it back to null so a fresh combo
   * is inserted into the rebuilt table.
   */
  private JComboBox<String> specialKeys;
  /**
   * True while closePanel runs, so setVisible(false) does not auto-save; it is reset on a later
   * event-queue turn.
   */
  private boolean isClosing;
  private JSplitPane split;
  private JPanel properties;
  private AssetListPanel assets;
  /**
   * Kept so the mouse listener can restore the plain text editor for ordinary keys after a combo
   * editor was installed.
   */
  private DefaultCellEditor defaultValueCellEditor = null;
  private TableColumn propertyValueColumn = null;
  /**
   * The four combo fields are built only outside L2w mode in setUpProjectRelatedItems and remain
   * null otherwise or when the lookup fails.
   */
  private JComboBox<String> resourceGroupCB = null;
  private DefaultCellEditor resourceGroupCE = null;

  private JComboBox<String> seBrowserTypeCB = null;
  private DefaultCellEditor seBrowserTypeCE = null;
  /**
   * Held so the same listener can be removed in destroy and before setup registers a new one.
   */
  private ChangeListener controlPanelListener = null;

  // Row index of the last clicked table cell (-1 if none). Used to update the property value
  // when its key is switched to a resource group or a Selenium browser type.
  private int currentTableRowIndex = -1;

  /**
   * No file is loaded: the table starts empty, and doSave returns false until setParamsFromFile
   * supplies a name.
   */
  public PropertiesEditor()
  {
    setup();
  }

  /**
   * Both fields are assigned before setup because setup reads isProjectConfig for the encrypted
   * column and fileName to decide whether to add the asset panel.
   */
  public PropertiesEditor(String fileName, boolean isProjectConfig) {
    this.fileName = fileName;
    this.isProjectConfig = isProjectConfig;
    setup();
    refreshParams();
  }

  /**
   * Builds the whole UI; called by the constructors and again by reloadEditor after removeAll, so
   * every step must be repeatable.
   */
  private void setup() {
    this.properties = new JPanel(new BorderLayout());
    setLayout(new BorderLayout());
    JPanel tp = ClientUtils.getTitlePanel(title);
    this.properties.add(tp, "North");
    // The last argument turns on the encrypted column only for project configurations.
    this.propertiesPanel = new CustomParametersJTablePanel(this.params, false, false, true, this.isProjectConfig);
    this.propertiesPanel.setPopupCommandsEnabled(true);
    this.propertiesPanel.getTableModel().setEditable(true);
    this.propertiesPanel.getTableModel().setNewKeyValueDefaults("", "");
    // Example: a value changed from "a" to "b" makes doParamsMatch return false and hasChanged
    // becomes true; changing it back to "a" leaves the flag set.
    this.propertiesPanel.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        if (PropertiesEditor.this.initialParams != null) {
          ParameterList cur = PropertiesEditor.this.propertiesPanel.getTableModel().getParameters();
          if (!PropertiesEditor.doParamsMatch(cur, PropertiesEditor.this.initialParams))
            PropertiesEditor.this.hasChanged = true;
        }
      }
    });
    this.propertyValueColumn = this.propertiesPanel.getTable().getColumnModel().getColumn(this.propertiesPanel.getTableModel().getValueColId());
    // The cast relies on CustomParametersJTablePanel having installed a DefaultCellEditor on the
    // value column.
    this.defaultValueCellEditor = ((DefaultCellEditor)this.propertyValueColumn.getCellEditor());

    // Chooses the value editor for the clicked row before editing begins, since the value column
    // has one shared editor for all rows.
    this.propertiesPanel.getTable().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A null resource group editor means the combos were never built (no project
        // configuration, L2w mode or a failed lookup), so the default editor stays in place.
        if (PropertiesEditor.this.resourceGroupCE == null)
          return;

        int rowIndex = PropertiesEditor.this.propertiesPanel.getTable().rowAtPoint(e.getPoint());

        // Stored even when the click misses every row (-1), which makes the key combo's item
        // listener skip value updates.
        PropertiesEditor.this.currentTableRowIndex = rowIndex;
        if (rowIndex >= 0)
        {
          // Column 0 holds the key; the cast assumes keys are strings.
          String keyId = (String)PropertiesEditor.this.propertiesPanel.getTable().getModel().getValueAt(rowIndex, 0);

          // Example: clicking a row whose key is RESOURCE_GROUP installs the resource group combo;
          // clicking a row keyed "foo" afterwards restores the text editor.
          if (keyId.equals("RESOURCE_GROUP"))
          {
            if (PropertiesEditor.this.propertyValueColumn.getCellEditor() != PropertiesEditor.this.resourceGroupCE) {
              PropertiesEditor.this.propertyValueColumn.setCellEditor(PropertiesEditor.this.resourceGroupCE);
            }

          }
          else if (keyId.equals("selenium.browser.type"))
          {
            if (PropertiesEditor.this.propertyValueColumn.getCellEditor() != PropertiesEditor.this.seBrowserTypeCE) {
              PropertiesEditor.this.propertyValueColumn.setCellEditor(PropertiesEditor.this.seBrowserTypeCE);
            }

          }
          else if (PropertiesEditor.this.propertyValueColumn.getCellEditor() != PropertiesEditor.this.defaultValueCellEditor) {
            PropertiesEditor.this.propertyValueColumn.setCellEditor(PropertiesEditor.this.defaultValueCellEditor);
          }
        }
      }
    });
    // On the first setup this is null; after reloadEditor it removes the old listener so only one
    // is registered per editor.
    if (this.controlPanelListener != null)
      LisaFrame.getLisaMainPanel().getControlPanel().removeChangeListener(this.controlPanelListener);
    this.controlPanelListener = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if ((e.getSource() instanceof ControlPanel)) {
          ControlPanel cp = (ControlPanel)e.getSource();
          // Each time this tab becomes selected in a project configuration, the key list is
          // rebuilt so it reflects the current default configuration.
          if ((cp.getSelectedComponent() == PropertiesEditor.this) && (PropertiesEditor.this.isProjectConfig))
            PropertiesEditor.this.setUpProjectRelatedItems();
        }
      }
    };
    LisaFrame.getLisaMainPanel().getControlPanel().addChangeListener(this.controlPanelListener);
    ObjectHolder oh = new ObjectHolder();
    oh.setO(Boolean.FALSE);
    this.properties.add(this.propertiesPanel, "Center");
    // Without a file only the table is shown; with a file the table sits left of the asset list
    // and takes 60% of any resize.
    if (this.fileName == null) {
      add(this.properties, "Center");
    } else {
      // On a rebuild from reloadEditor the previous asset panel is destroyed before a new one
      // replaces it.
      if (this.assets != null)
        this.assets.destroy();
      this.assets = new AssetListPanel(this.fileName);
      this.split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, this.properties, this.assets);
      this.split.setBorder(null);
      this.split.setResizeWeight(0.6D);
      add(this.split, "Center");
    }
    addComponentsMouseListener();
  }

  /**
   * Collects the keys of the project's default configuration (unless this file is that
   * configuration) plus the special keys, sorted, and on the first call builds the key combo and
   * the value combo editors.
   */
  private void setUpProjectRelatedItems()
  {
    // The comparison with the default configuration file needs a file name.
    if (this.fileName == null) {
      return;
    }
    List<String> allKeys = new ArrayList<String>();

    String[] defaultKeys = null;

    // When editing the default configuration itself, defaultKeys stays null, which later makes the
    // key combo accept free text.
    if (!this.fileName.equals(LisaFrame.getLisaMainPanel().getCurrentProject().getDefaultConfigFile())) {
      Configuration defaultConfig = LisaFrame.getLisaMainPanel().getCurrentProject().getDefaultConfig();
      try {
        ParameterList params = defaultConfig.getProps(null);
        defaultKeys = params.getKeyArray();
      } catch (TestDefException e1) {
      }
    }
    if (defaultKeys != null) {
      for (String key : defaultKeys) {
        allKeys.add(key);
      }
    }
    for (String key : Configuration.SPECIAL_KEYS)
    {
      // In L2w mode these two keys are left out, matching the combo editors that are not built in
      // that mode.
      if (Environment.isL2w())
        if (( ("selenium.browser.type".equals(key ))|| ("RESOURCE_GROUP".equals(key))))
          continue;

      allKeys.add(key);
    }
    Collections.sort(allKeys);

    // Only the first call builds the combos and listener; later calls just swap in a new key
    // model.
    if (this.specialKeys == null) {
      if (!Environment.isL2w()) {
        if (this.resourceGroupCB == null) {
          try {
            List<String> resourceGroupNames = new ArrayList<String>();
            List<IResourceGroup> resourceGroups = LisaSecurityManager.getAvailableResourceGroups();
            // A null or empty group list yields an empty combo, which the key combo's item
            // listener skips because its item count is 0.
            if ((resourceGroups != null) && (!resourceGroups.isEmpty())) {
              for (IResourceGroup resGrp : resourceGroups) {
                resourceGroupNames.add(resGrp.getName());
              }
            }

            this.resourceGroupCB = new JComboBox<String>(resourceGroupNames.toArray(new String[resourceGroupNames.size()]));
            // Editable so names outside the list can be typed; isEditorValid later rejects names
            // not in the list.
            this.resourceGroupCB.setEditable(true);
            this.resourceGroupCB.setOpaque(true);
            this.resourceGroupCE = new DefaultCellEditor(this.resourceGroupCB);
            // Editing starts on a double click, so a single click can first let the mouse listener
            // install this editor.
            this.resourceGroupCE.setClickCountToStart(2);
            if (OSUtils.isOSX()) {
              this.resourceGroupCB.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            }
          } catch (RemoteException e1) {
            log.error("An exception happened when trying to get the list of resource groups", e1);
          }

        }

        // Put the list of Selenium browser types
        if (this.seBrowserTypeCB == null) {
          try {
            // If any of the caught exceptions or errors is thrown, the selenium combo and its
            // editor stay null and the selenium branches elsewhere are skipped.
            List<String> seBrowserNames = LisaSecurityManager.getAvailableSeBrowserTypes();
            this.seBrowserTypeCB = new JComboBox<String>(seBrowserNames.toArray(new String[seBrowserNames.size()]));
            this.seBrowserTypeCB.setEditable(true);
            this.seBrowserTypeCB.setOpaque(true);
            this.seBrowserTypeCE = new DefaultCellEditor(this.seBrowserTypeCB);
            this.seBrowserTypeCE.setClickCountToStart(2);
            
            if (OSUtils.isOSX())
              this.seBrowserTypeCB.setBorder(BorderFactory.createLineBorder(Color.GRAY));
          } catch (RemoteException e) {
            log.error("An exception happened when trying to get the list of selenium browser type", e);
          }
          catch (LisaException e) {
            log.error("An exception happened when trying to get the list of selenium browser type", e);
          }
          catch (Error e)
          {
            log.error("An exception happened when trying to get the list of selenium browser type", e);
          }
          catch (RuntimeException e)
          {
            log.error("An exception happened when trying to get the list of selenium browser type", e);
          }

        }

      }

      this.specialKeys = new JComboBox<String>(allKeys.toArray(new String[allKeys.size()]));
      // Keys are restricted to the list when the default configuration supplied them, and free
      // text otherwise.
      this.specialKeys.setEditable(defaultKeys == null);
      ((JComponent)this.specialKeys.getEditor().getEditorComponent()).setBorder(null);

      // Installs the combo as the editor of the key column.
      SwingMisc.insertComboAsColumn(this.propertiesPanel.getTable(), this.propertiesPanel.getTableModel().getKeyColId(), this.specialKeys);

      // When a key row is switched to one of the two special keys, the row's value is snapped to a
      // list entry. Example: list [A, B] with value "B" keeps B; with value "x" the loop leaves
      // index 0 and the value becomes A.
      if (!Environment.isL2w())
        this.specialKeys.addItemListener(new ItemListener()
        {
          public void itemStateChanged(ItemEvent e) {
            String selectedItem = PropertiesEditor.this.specialKeys.getSelectedItem().toString();

            if ((selectedItem.equals("RESOURCE_GROUP")) && (PropertiesEditor.this.currentTableRowIndex >= 0)) {
              int itemCount = PropertiesEditor.this.resourceGroupCB.getItemCount();

              if (itemCount > 0) {
                String value = (String)PropertiesEditor.this.propertiesPanel.getTable().getModel().getValueAt(PropertiesEditor.this.currentTableRowIndex, 1);

                int index = 0;
                for (int i = 0; i < itemCount; i++) {
                  if (PropertiesEditor.this.resourceGroupCB.getItemAt(i).equals(value)) {
                    index = i;
                    break;
                  }
                }
                PropertiesEditor.this.propertiesPanel.getTable().getModel().setValueAt(PropertiesEditor.this.resourceGroupCB.getItemAt(index), PropertiesEditor.this.currentTableRowIndex, 1);
              }

            }
            else if ((selectedItem.equals("selenium.browser.type")) && (PropertiesEditor.this.currentTableRowIndex >= 0) && (PropertiesEditor.this.seBrowserTypeCB != null))
            {
              int itemCount = PropertiesEditor.this.seBrowserTypeCB.getItemCount();

              if (itemCount > 0)
              {
                String value = (String)PropertiesEditor.this.propertiesPanel.getTable().getModel().getValueAt(PropertiesEditor.this.currentTableRowIndex, 1);

                int index = 0;
                for (int i = 0; i < itemCount; i++) {
                  if (PropertiesEditor.this.seBrowserTypeCB.getItemAt(i).equals(value)) {
                    index = i;
                    break;
                  }
                }
                PropertiesEditor.this.propertiesPanel.getTable().getModel().setValueAt(PropertiesEditor.this.seBrowserTypeCB.getItemAt(index), PropertiesEditor.this.currentTableRowIndex, 1);
              }
            }
          }
        });
    }
    else {
      // On later calls the existing combo, its column and its listener stay; only the key list is
      // replaced.
      this.specialKeys.setModel(new DefaultComboBoxModel<String>(allKeys.toArray(new String[allKeys.size()])));
    }
  }

  /**
   * Points the editor at another file and reloads it into the table.
   */
  public void setParamsFromFile(String fileName)
  {
    this.fileName = fileName;
    refreshParams();
  }

  /**
   * Needed before a full reload because refreshParams adds to the baseline instead of replacing
   * it.
   */
  public void clearAndRefreshParams() {
    this.initialParams.clear();
    refreshParams();
  }
  /**
   * Loads the file into the baseline and shows a fresh clone of it; a read failure shows an error,
   * and the table then shows whatever the baseline already held.
   */
  public void refreshParams() {
    try {
      ParameterList parameters = readFile();
      this.initialParams.addAll(parameters, false);
      this.params = ((ParameterList)this.initialParams.clone());
      this.propertiesPanel.getTableModel().refresh();
      this.hasChanged = false;
      // Called here and after each successful doSave with the current file name.
      setLastModified(this.fileName);
    } catch (Throwable th) {
      LisaGuiPanel.errorMsg(LisaFrame.getMe(), this.fileName, ModuleLegacy.resources.get("editor.proped.badreadMsg", new String[0]) + " " + th.getMessage(), th);
    }

    // Runs on both the success and failure paths, so the table never shares the baseline object
    // and the dirty flag always starts false.
    this.params = ((ParameterList)this.initialParams.clone());
    this.propertiesPanel.setParameters(this.params);
    this.hasChanged = false;

    // Project configurations also rebuild the key list, since the default configuration may have
    // changed.
    if (this.isProjectConfig) {
      setUpProjectRelatedItems();
    }

    if (this.assets != null)
      this.assets.refreshParams();
  }

  /**
   * Overridable source of the parameters; the base version reads fileName as a property file.
   */
  protected ParameterList readFile()
    throws Exception
  {
    return PropertyInfo.readPropertyFile(this.fileName);
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public String getAppName()
  {
    return title;
  }

  public String getContextHelpPage()
  {
    return ModuleLegacy.resources.get("gui.help.props.editor.page", new String[0]);
  }

  public boolean hasChanged()
  {
    return this.hasChanged;
  }

  public void setDirtyBit() {
    // Pushes the current hasChanged value to the inherited dirty marker.
    setDirtyBitTo(hasChanged());
  }

  /**
   * Save As is hidden; Save does nothing when detectFileModification returns true, and Close goes
   * through closePanel with its save prompt.
   */
  public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
    saveAs.setVisible(false);

    save.setEnabled(true);
    save.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) {
        if (PropertiesEditor.this.detectFileModification())
          return;
        PropertiesEditor.this.save(false);
      }
    });
    close.setEnabled(true);
    close.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) {
        PropertiesEditor.this.closePanel(false);
      }
    });
    closeAll.setEnabled(true);
  }

  public boolean isProjectDependent()
  {
    return true;
  }

  /**
   * With unsaved changes asks Yes/No/Cancel: Cancel keeps the panel open, Yes needs
   * EDIT_CONFIGURATION permission and a successful save, and No closes without saving.
   */
  public boolean closePanel(boolean mustClose)
  {
    this.isClosing = true;
    if (hasChanged())
    {
      switch (JOptionPane.showConfirmDialog(this, 
        ModuleLegacy.resources.get("propeditor.savechanges.askync", new String[0]), title, 1))
      {
      case 2:
        return false;
      case 0:
        boolean hasEditConfigurationPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EDIT_CONFIGURATION, false);
		if ( !hasEditConfigurationPermission )
        {
      	  User user = LisaSecurityManager.getCurrentUser();
        String msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.EDIT_CONFIGURATION);
        LisaGuiPanel.errorMsg(this, title, msg);
        return false;
        }
		if ( !save(false) )
        {
        return false;
        }
      }

    }

    // destroy releases the listener and asset panel; isClosing is cleared only on a later
    // event-queue turn so visibility changes caused by the close do not trigger an auto-save.
    destroy();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        PropertiesEditor.this.isClosing = false;
      }
    });
    return true;
  }

  public boolean save() {
    return save(false);
  }

  /**
   * A validation message ending with the "save anyway" prompt is a warning the user may override
   * with Yes; any other message, such as an unknown resource group, blocks the save.
   */
  private boolean save(boolean as)
  {
    String msg = isEditorValid();
    if (msg != null) {
      if (!msg.endsWith(ModuleLegacy.resources.get("propeditor.saveanyway.ask", new String[0]))) {
        LisaGuiPanel.errorMsg(this, title, msg);
        return false;
      }
      if (!LisaGuiPanel.askYesNo(this, title, msg)) {
        return false;
      }
    }
    // doSave also drops rows with empty keys before writing, so the new baseline below is taken
    // after that removal.
    if (!doSave(this.propertiesPanel.getTableModel().getParameters())) {
      return false;
    }
    this.initialParams = ((ParameterList)this.propertiesPanel.getTableModel().getParameters().clone());
    this.hasChanged = false;

    refreshOpenProjectDocuments();
    return true;
  }

  /**
   * Returns false when no file is set or the file cannot be opened; the file is opened in
   * overwrite mode, not append.
   */
  protected boolean doSave(ParameterList parameters)
  {
    if (this.fileName == null) {
      return false;
    }
    FileOutputStream fileOutputStream = null;
    try {
      parameters.removeParamsWithEmptyKey();
      fileOutputStream = new FileOutputStream(this.fileName, false);
      parameters.writeEncryptedPropsFile(fileOutputStream);
    } catch (FileNotFoundException e) {
      // Falls back to a generic message when nicerWriteErrorMsg does not handle the error.
      if (!nicerWriteErrorMsg(e)) {
        LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.editor.PropertiesEditor.str.0", new String[] { e.getMessage() }), e);
      }
      return false;
    }
    finally
    {
      // A failure to close the stream is only logged; the save still counts as successful.
      if (fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (IOException e) {
          log.error("Couldn't close file: " + this.fileName, e);
        }
      }
    }

    setLastModified(this.fileName);
    return true;
  }

  /**
   * Reloads the project's default or active configuration if it lives in this file, then refreshes
   * each open test case, suite and run document.
   */
  private void refreshOpenProjectDocuments()
  {
    if (this.fileName == null) {
      return;
    }

    // The default configuration is checked first; the active configuration is reloaded only when
    // the file is not the default configuration file.
    if ((LisaFrame.getLisaMainPanel().getCurrentProject() != null) && 
      (LisaFrame.getLisaMainPanel().getCurrentProject().getDefaultConfig() != null) && 
      (this.fileName.equals(LisaFrame.getLisaMainPanel().getCurrentProject().getDefaultConfigFile()))) {
      try {
        LisaFrame.getLisaMainPanel().getCurrentProject().getDefaultConfig().reloadExternalProps(null);
      } catch (TestDefException e) {
        log.debug("Error refreshing the new prop values in project's defaultConfig object.", e);
      }
    }
    else {
      if ((LisaFrame.getLisaMainPanel().getCurrentProject() != null) && 
        (LisaFrame.getLisaMainPanel().getCurrentProject().getActiveConfig() != null) && 
        (this.fileName.equals(LisaFrame.getLisaMainPanel().getCurrentProject().getActiveConfig().getLocation())))
        try {
          LisaFrame.getLisaMainPanel().getCurrentProject().getActiveConfig().reloadExternalProps(null);
        } catch (TestDefException e) {
          log.debug("Error refreshing the new prop values in project's defaultConfig object.", e);
        }
    }
    IControlPanel controlPanel = LisaFrame.getLisaMainPanel().getControlPanel();
    java.awt.Component[] comps = controlPanel.getComponents();
    for (Component c : comps)
    {
      if ((c instanceof TestCaseEditor)) {
        TestCaseInfo tci = ((TestCaseEditor)c).getTestCaseInfo();

        // Only external configurations located at exactly this file are reloaded, using the test
        // case's launch state; refreshInitStateIntoTestExec runs for every open test case.
        if ((tci.getProjectRoot() != null) && (ProjectManager.getProjectRoot(this.fileName) != null) && (tci.getProjectRoot().equals(ProjectManager.getProjectRoot(this.fileName)))) {
          List<Configuration> tcConfigs = tci.configs;
          if ((tcConfigs != null) && (tcConfigs.size() > 0)) {
            for (Configuration config : tcConfigs)
            {
              if ((!config.isExternal()) || 
                (!config.getLocation().equals(this.fileName)))
                continue;
              try {
                config.reloadExternalProps(tci.getLaunchState());
              }
              catch (TestDefException e) {
                log.error("Could not refresh configuration " + this.fileName + " for open test case: " + tci.name + "\n" + e.getMessage(), e);
              }

            }

          }

        }

        tci.refreshInitStateIntoTestExec();
      }
      if ((c instanceof SuiteEditor)) {
        SuiteInfo si = ((SuiteEditor)c).getSuiteInfo();

        // Suites and run documents in the same project root re-add the project's configuration
        // properties to their launch state.
        if ((si.getProjectRoot() != null) && (ProjectManager.getProjectRoot(this.fileName) != null) && (si.getProjectRoot().equals(ProjectManager.getProjectRoot(this.fileName))))
          try
          {
            si.addProjectConfigPropsToLaunchState(LisaFrame.getLisaMainPanel().getCurrentProject());
          } catch (LisaException e) {
            log.error("Could not refresh configuration " + this.fileName + " for open suite: " + si.getName() + "\n" + e.getMessage(), e);
          }
      }
      if ((c instanceof RunDocEditor)) {
        RunInfo ri = ((RunDocEditor)c).getRi();

        if ((ri.getProjectRoot() != null) && (ProjectManager.getProjectRoot(this.fileName) != null) && (ri.getProjectRoot().equals(ProjectManager.getProjectRoot(this.fileName))))
          try
          {
            ri.addProjectConfigPropsToLaunchState(LisaFrame.getLisaMainPanel().getCurrentProject());
          } catch (LisaException e) {
            log.error("Could not refresh configuration " + this.fileName + " for open suite: " + ri.getRunName() + "\n" + e.getMessage(), e);
          }
      }
    }
  }

  /**
   * Returns null when valid, otherwise the first message found; pending cell edits are committed
   * first so the text being typed is checked too.
   */
  public String isEditorValid()
  {
    SwingMisc.endTableCellEditing(this.propertiesPanel.getTable());
    ParameterList parameters = this.propertiesPanel.getTableModel().getParameters();
    // Empty and duplicate keys produce messages ending with the "save anyway" prompt, so save lets
    // the user override them.
    if (parameters.hasEmptyKey()) {
      return 
        ModuleLegacy.resources.get("editor.proped.noemptykey", 
        new String[0]) + 
        " " + ModuleLegacy.resources.get("propeditor.saveanyway.ask", new String[0]);
    }

    if (parameters.hasDupeKey(true)) {
      return 
        ModuleLegacy.resources.get("editor.proped.dupekey", 
        new String[0]) + 
        " " + ModuleLegacy.resources.get("propeditor.saveanyway.ask", new String[0]);
    }
    for (Parameter parameter : parameters) {
      if (StrUtil.isEmpty(parameter.getKey()))
        return 
          ModuleLegacy.resources.get("editor.proped.blankkey", 
          new String[0]) + 
          ModuleLegacy.resources.get("propeditor.saveanyway.ask", new String[0]);
      // Keys other than RESOURCE_GROUP, or any key when the group combo was never built, fall into
      // the selenium check; all other keys are skipped by the continue.
      if ((!parameter.getKey().equals("RESOURCE_GROUP")) || 
        (this.resourceGroupCB == null))
      {
        if ((!parameter.getKey().equals("selenium.browser.type")) || 
          (this.seBrowserTypeCB == null))
          continue;
        String value = parameter.getValue();

        if (StrUtil.isNotEmpty(value))
        {
          // Values containing "{{" are not checked against the browser list.
          if (value.indexOf("{{") > -1) continue;

          boolean bFound = false;
          for (int i = 0; i < this.seBrowserTypeCB.getItemCount(); i++) {
            if (value.equals(this.seBrowserTypeCB.getItemAt(i))) {
              bFound = true;
              break;
            }
          }
          if (!bFound) {
            return ModuleLegacy.resources.get("editor.proped.invalid.selenium.browser.type", new String[] { value });
          }
        }
      }
      else
      {
        String value = parameter.getValue();

        if (StrUtil.isNotEmpty(value)) {
          // The value is a comma-separated list and each name must be in the combo. Example: "A,B"
          // with combo [A] returns the message naming B.
          List<String> propResourceGroups = new ArrayList<String>(Arrays.asList(StrUtil.makeArrayFromCommas(value)));

          for (String resGrp : propResourceGroups) {
            boolean bFound = false;
            for (int i = 0; i < this.resourceGroupCB.getItemCount(); i++) {
              if (resGrp.equals(this.resourceGroupCB.getItemAt(i))) {
                bFound = true;
                break;
              }
            }
            if (!bFound) {
              return ModuleLegacy.resources.get("editor.proped.invalid.resourcegroup", new String[] { resGrp });
            }

          }

        }

      }

    }

    return null;
  }

  public boolean isProjectConfig()
  {
    return this.isProjectConfig;
  }

  /**
   * Hiding the panel with unsaved changes saves automatically, except while closePanel is running.
   */
  public void setVisible(boolean visible)
  {
    super.setVisible(visible);
    if ((!visible) && (!this.isClosing) && (hasChanged()))
      save(false);
  }

  /**
   * Removes the control panel listener and the asset panel before the inherited cleanup.
   */
  protected void destroy()
  {
    if (this.controlPanelListener != null)
      LisaFrame.getLisaMainPanel().getControlPanel().removeChangeListener(this.controlPanelListener);
    if (this.assets != null)
      this.assets.destroy();
    super.destroy();
  }

  /**
   * Compares the list settings, then the entries pair by pair in order, so the same entries in a
   * different order count as a change; the encryption flag is compared in addition to equals.
   */
  private static boolean doParamsMatch(ParameterList list1, ParameterList list2) {
    if (list1.isDupesAllowed() != list2.isDupesAllowed()) {
      return false;
    }
    if (list1.getMergeDupesDelimiter() != null ? !list1.getMergeDupesDelimiter().equals(list2.getMergeDupesDelimiter()) : list2.getMergeDupesDelimiter() != null)
    {
      return false;
    }
    if (list1.size() != list2.size()) {
      return false;
    }
    for (int i = 0; i < list1.size(); i++) {
      Parameter p1 = list1.get(i);
      Parameter p2 = list2.get(i);
      if (!p1.equals(p2))
        return false;
      if (p1.isEncrypted() != p2.isEncrypted()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Finds an open editor whose file name equals the file's path string exactly, or returns null.
   */
  public static PropertiesEditor findExistingEditor(File propertiesFile)
  {
    IControlPanel controlPanel = LisaFrame.getLisaMainPanel().getControlPanel();
    controlPanel.getTabCount();

    java.awt.Component[] comps = controlPanel.getComponents();

    for (int i = 0; i < comps.length; i++) {
      Component c = comps[i];
      if ((c instanceof PropertiesEditor)) {
        PropertiesEditor pe = (PropertiesEditor)c;
        if ((pe.getFileName() != null) && (pe.getFileName().equals(propertiesFile.getPath())))
          return pe;
      }
    }
    return null;
  }

  /**
   * The two index constants match the columns read through getValueAt elsewhere in this editor.
   */
  public static class CustomParametersJTablePanel extends ParametersJTablePanel { public static final int KEY_COLUMN_INDEX = 0;
    public static final int VALUE_COLUMN_INDEX = 1;

    /**
     * Replaces the value editor with a gray-bordered text field whose documents keep newlines,
     * since "filterNewlines" is turned off for each document it gets.
     */
    public CustomParametersJTablePanel(ParameterList params, boolean allowNullValues, boolean showNameColumn, boolean showValueColumn, boolean showEncryptedColumn) { super(params, allowNullValues, showNameColumn, showValueColumn, showEncryptedColumn);

      TableColumn c = getTable().getColumnModel().getColumn(getTableModel().getValueColId());
      c.setCellEditor(new DefaultCellEditor(new ITKOTextField()
      {
        {
          setBorder(BorderFactory.createLineBorder(Color.GRAY));
        }

        public void setDocument(Document doc)
        {
          super.setDocument(doc);
          if (doc != null)
            doc.putProperty("filterNewlines", Boolean.FALSE);
        }
      }));
    }

    /**
     * Uses CustomBrandedTable so the table's popup menu goes through CustomActionManager.
     */
    protected BrandedTable createBrandedTable(TableModel tableModel)
    {
      return new PropertiesEditor.CustomBrandedTable(this, tableModel, false, null);
    }

    /**
     * Blanks the key and value of the last key in the list, which assumes the row added by super
     * is the last entry.
     */
    public void addRow(JTable currentOfTable) {
      super.addRow(currentOfTable);
      ParameterList params = getTableModel().getParameters();
      params.getParameter(params.getKeyArray()[(params.size() - 1)]).setValue("");
      params.getParameter(params.getKeyArray()[(params.size() - 1)]).setKey("");
    }
  }

  private static class CustomActionManager extends ActionManager
  {
    private JTable table;

    public CustomActionManager(JTable table, boolean wantPopup)
    {
      super(table, wantPopup);
      this.table = table;
    }

    /**
     * Runs each time the popup is shown; items from the previous showing are removed first so they
     * do not pile up.
     */
    protected void customizePopupMenu(JPopupMenu popupMenu, MouseEvent mouseEvent) {
      removeCustomActions(popupMenu);
      Action customAction = getCustomAction(mouseEvent);
      if (customAction != null) {
        popupMenu.addSeparator();
        popupMenu.add(new JMenuItem(customAction));
      }
    }

    private String getPropertyValue(MouseEvent mouseEvent)
    {
      int rowIndex = this.table.rowAtPoint(mouseEvent.getPoint());
      if (rowIndex >= 0) {
        // Column 1 is the value; null is returned when the click misses every row.
        return (String)this.table.getModel().getValueAt(rowIndex, 1);
      }
      return null;
    }

    private Action getCustomAction(MouseEvent mouseEvent)
    {
      int rowIndex = this.table.rowAtPoint(mouseEvent.getPoint());
      String propertyValue = getPropertyValue(mouseEvent);
      // A missed click passes row -1 and a null value to the helper; when it returns null, no
      // extra item is added.
      return PropertiesEditor.WSXML_HELPER2.createEditProjectXMLDiffOptionsAction(this.table, rowIndex, propertyValue);
    }

    // Drops every popup item after the first five standard ones.
    private static void removeCustomActions(JPopupMenu popupMenu)
    {
      for (int i = popupMenu.getComponentCount() - 1; i >= 5; i--)
        popupMenu.remove(i);
    }
  }

  private static class CustomBrandedTable extends BrandedTable
  {
    public CustomBrandedTable(BrandedTableHandler brandedTableHandler, TableModel tableModel, boolean autoRender, String title)
    {
      super(brandedTableHandler, tableModel, autoRender, title);
    }

    /**
     * Enables the popup for the table through the customized action manager.
     */
    protected ActionManager createActionManager(JTable table) {
      ActionManager am = new PropertiesEditor.CustomActionManager(table, true);

      return am;
    }
  }

  /**
   * The prompt text depends on unsaved changes; choosing No keeps the current contents, otherwise
   * the UI is rebuilt from scratch and the file reread.
   */
  public boolean reloadEditor()
  {
    switch (JOptionPane.showConfirmDialog(this, ModuleLegacy.resources.get(hasChanged() ? "lisa.gui.editor.file.modified.1" : "lisa.gui.editor.file.modified.2", new String[] { getFileName() }), title, JOptionPane.YES_NO_OPTION))
    {
      case JOptionPane.NO_OPTION:
        return false;
    }
    this.initialParams.clear();
    removeAll();
    // Cleared so setUpProjectRelatedItems creates a new key combo for the rebuilt table instead of
    // only swapping the model.
    this.specialKeys = null;
    setup();
    refreshParams();

    refreshOpenProjectDocuments();

    return true;
  }

  public void stopEditing()
  {
    // Ends any cell edit in progress so the typed text reaches the table model.
    this.propertiesPanel.stopEditing();
  }
}
