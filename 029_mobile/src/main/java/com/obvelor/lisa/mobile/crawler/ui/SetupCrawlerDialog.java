/*
 * Builds and runs a Swing dialog that gathers the settings for a crawler run: an app file under
 * the project root, its target and attached device, an optional data set with account and
 * password, a graph file, and whether tests are generated and where. Listeners on the combos copy
 * each choice into fields such as appFile, target, deviceId and graphFile, which the getters read
 * once the dialog closes. populate starts four SwingWorkers that scan the project in the
 * background; their done methods run on the event thread and refill the combo models. Picking an
 * asset or an app cascades: the app choice rebuilds the target list, restarts the device scan and
 * refilters the graph list.
 */
package com.obvelor.lisa.mobile.crawler.ui;

import com.obvelor.lisa.asset.AbstractSpecAsset;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.mobile.assets.Target;
import com.obvelor.lisa.mobile.crawler.UIPageGraph;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.dialogs.AbstractSelectionDialog;
import com.obvelor.lisa.mobile.utils.AssetUtils;
import com.obvelor.lisa.mobile.utils.DeviceUtils;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.MutableGridPanel;
import com.obvelor.util.swing.controls.LisaBaselineLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class SetupCrawlerDialog extends AbstractSelectionDialog<File> {
  private static Log logger = LogFactory.getLog(SetupCrawlerDialog.class);
  private static final Messages I18N = Messages.forClass(SetupCrawlerDialog.class);

  private static final long serialVersionUID = -7841662439813750026L;

  /**
   * Maps each graph file to the app id it belongs to, compared with UIPageGraph.getAppId in
   * refreshGraphData; it is empty until GraphFileLoader replaces it with its result.
   */
  private Map<File, String> graphFiles = new HashMap<>();

  private File projectRoot = null;
  private File appFile = null;
  private Target target = null;
  private String deviceId = null;
  private AssetInfo selectedAsset = null;
  /**
   * Holds the graph chosen in graphCombo after it is resolved under projectRoot and passed through
   * UIPageGraph.correctGraphFilename.
   */
  private File graphFile = null;
  private File autoGenDirectory = null;
  /**
   * Mirrors autoGenCheckbox; the checkbox listener keeps it in step and also enables or disables
   * the output folder field.
   */
  private boolean enableAutoGen = false;

  private JComboBox<AssetInfo> assetCombo;
  private JComboBox<String> appCombo;
  private DefaultComboBoxModel<String> appComboModel = new DefaultComboBoxModel<>();
  private JComboBox<String> targetCombo;
  private DefaultComboBoxModel<String> targetComboModel = new DefaultComboBoxModel<>();
  private JComboBox<String> deviceCombo;
  private DefaultComboBoxModel<String> deviceComboModel = new DefaultComboBoxModel<>();
  private JComboBox<String> graphCombo;
  private DefaultComboBoxModel<String> graphComboModel = new DefaultComboBoxModel<>();
  private JTextField accountField;
  private JPasswordField passwordField;
  private JComboBox<String> dataSetCombo;
  private DefaultComboBoxModel<String> dataSetComboModel = new DefaultComboBoxModel<>();
  private JButton newDataSetButton = new JButton(I18N.get("newDataSet"));
  private final JCheckBox autoGenCheckbox = new JCheckBox(I18N.get("autoGenerateTests"));
  private final JTextField autoGenDirField = new JTextField(15);
  private final JButton configureSauce = new JButton(I18N.get("reconfigureSauceLabs"));

  /**
   * The loaders started by populate fill the combos and call pack when they finish, so the dialog
   * can resize again after this first pack.
   */
  public SetupCrawlerDialog(JFrame owner, File projectRoot, File appFile, File graphFile, File autoGenDirectory, boolean enableAutoGen) {
    super(owner);
    this.projectRoot = projectRoot;
    this.appFile = appFile;
    this.graphFile = graphFile;
    this.autoGenDirectory = autoGenDirectory;
    this.enableAutoGen = enableAutoGen;
    create();
    populate();
    pack();
  }

  /**
   * Returns the chosen app file, which is the constructor argument until a combo selection or an
   * asset replaces it.
   */
  @Override
  public File getSelection() {
    return appFile;
  }

  public AssetInfo getSelectedAsset() {
    return selectedAsset;
  }

  public File getAppFile() {
    return appFile;
  }

  public File getGraphFile() {
    return graphFile;
  }

  public String getDevice() {
    return deviceId;
  }

  public String getAccount() {
    return accountField.getText();
  }

  public char[] getPassword() {
    return passwordField.getPassword();
  }

  /**
   * Resolves the field text under projectRoot on every call and stores the result, so the text
   * "Tests/Voyager" with root /p gives /p/Tests/Voyager.
   */
  public File getAutoGenDirectory() {
    String subdir = autoGenDirField.getText();
    autoGenDirectory = new File(projectRoot, subdir);
    return autoGenDirectory;
  }

  public boolean getAutoGenEnabled() {
    return enableAutoGen;
  }

  @Override
  protected JPanel createContentPane() {
    MutableGridPanel panel = new MutableGridPanel();

    // When mobile assets exist they are sorted, the first one is preselected, and an asset combo
    // is shown whose selection reloads the app and target from the asset and refilters the graphs.
    List<AssetInfo> mobileAssets = AssetUtils.getMobileAssets();
    if (mobileAssets.size() > 0) {
      Collections.<AssetInfo> sort(mobileAssets);
      selectedAsset = mobileAssets.get(0);
      @SuppressWarnings("unchecked")
      DefaultComboBoxModel<AssetInfo> model = new DefaultComboBoxModel<>(mobileAssets.toArray(new AssetInfo[0]));
      panel.add(I18N.get("asset"), assetCombo = new JComboBox<>(model));
      assetCombo.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          selectedAsset = (AssetInfo) assetCombo.getSelectedItem();
          refreshFromAsset();
          refreshGraphData();
        }
      });
      panel.addSeparator();
    }

    // Settings are editable only when no asset combo was built; with assets, the app comes from
    // the asset and no device row is added, so deviceId stays null.
    boolean enableSettings = assetCombo == null;

    panel.add(I18N.get("app"), appCombo = new JComboBox<String>(appComboModel));
    // The prototype value gives the combo a width while its model is still empty; refreshAppData
    // clears it once real entries arrive.
    appCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
    appCombo.setEnabled(enableSettings);
    // Choosing an app resolves its relative path under projectRoot, rebuilds the target list at
    // once, starts a new device scan and refilters the graphs for the new app.
    appCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String relPath = (String) appCombo.getSelectedItem();
        appFile = new File(projectRoot, relPath);
        refreshTargetData();
        refreshDeviceData();
        refreshGraphData();
      }
    });

    // Filled by refreshTargetData and set by refreshFromAsset; its listener maps the selected id
    // back to a Target, or to null when the model has been emptied.
    targetCombo = new JComboBox<>(targetComboModel);
    targetCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String targetId = (String) targetCombo.getSelectedItem();
        target = targetId == null ? null : Target.getTargetById(targetId);
      }
    });

    if (enableSettings) {
      panel.add(I18N.get("device"), deviceCombo = new JComboBox<String>(deviceComboModel));
      deviceCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
      deviceCombo.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          deviceId = (String) deviceCombo.getSelectedItem();
        }
      });
    }

    panel.addSeparator();

    JPanel dataSetPanel = new JPanel(new BorderLayout());
    dataSetPanel.add(dataSetCombo = new JComboBox<String>(dataSetComboModel), BorderLayout.CENTER);
    dataSetPanel.add(newDataSetButton, BorderLayout.EAST);
    panel.add(I18N.get("dataSet"), dataSetPanel);

    panel.add(I18N.get("account"), accountField = new JTextField());
    panel.add(I18N.get("password"), passwordField = new JPasswordField());

    // The blank first entry added by refreshDataSetData means no data set, so the button reads new
    // for it and edit for any real file.
    dataSetCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (dataSetCombo.getSelectedItem() != null) {
          if (dataSetCombo.getSelectedItem().toString().isEmpty())
            newDataSetButton.setText(I18N.get("newDataSet"));
          else
            newDataSetButton.setText(I18N.get("editDataSet"));
        }
      }
    });

    // A blank selection opens the editor with no file to create a new data set, otherwise the
    // chosen file is opened for editing.
    newDataSetButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String relFile = StringUtils.safeString((String) dataSetCombo.getSelectedItem());
        File existingDataSet = StringUtils.isEmpty(relFile) ? null : new File(projectRoot, relFile);
        DataSetEditor editor = new DataSetEditor((JFrame) getOwner(), projectRoot, existingDataSet);
        editor.setVisible(true);
        // Only after creating a new data set is the list rescanned, and the new file is selected
        // in the callback once the loader has refilled the model, since selecting it earlier would
        // find no matching entry.
        if (relFile.isEmpty()) {
          final File newDataSet = editor.getSelection();
          refreshDataSetData(new Runnable() {
            public void run() {
              String entry = getRelPath(newDataSet);
              dataSetCombo.setSelectedItem(entry);
            }
          });
        }
      }
    });

    panel.addSeparator();

    panel.add(I18N.get("appGraph"), graphCombo = new JComboBox<String>(graphComboModel));
    graphCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
    // Editable so a graph name not yet on disk can be typed; the typed text is resolved under
    // projectRoot and normalized the same way as a listed entry.
    graphCombo.setEditable(true);
    graphCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String graphDoc = (String) graphCombo.getSelectedItem();
        if (graphDoc != null) {
          graphFile = new File(projectRoot, graphDoc);
          graphFile = UIPageGraph.correctGraphFilename(graphFile);
        }
      }
    });

    LisaBaselineLabel.updateFontAndColor(autoGenCheckbox);
    panel.add(new Component[] { autoGenCheckbox });
    autoGenCheckbox.setSelected(enableAutoGen);
    autoGenCheckbox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        enableAutoGen = autoGenCheckbox.isSelected();
        autoGenDirField.setEnabled(enableAutoGen);
      }
    });
    panel.add(I18N.get("outputFolder"), autoGenDirField);
    autoGenDirField.setEnabled(autoGenCheckbox.isSelected());
    // A directory inside the project is shown relative to it, for example root /p and directory
    // /p/Tests/Run give "Tests/Run"; any other value falls back to "Tests/Voyager".
    if (autoGenDirectory != null && autoGenDirectory.getAbsolutePath().startsWith(projectRoot.getAbsolutePath())) {
      autoGenDirField.setText(autoGenDirectory.getAbsolutePath().substring(
          projectRoot.getAbsolutePath().length() + 1));
    } else {
      autoGenDirField.setText("Tests/Voyager");
    }

    // The reconfigure button is offered only when a Sauce Labs account is already set up.
    if (SauceLabsAccountDialog.isConfgured()) {
      panel.addSeparator();
      JPanel padded = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      padded.add(configureSauce);
      panel.add(I18N.get("sauceLabs"), padded);
      configureSauce.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          new SauceLabsAccountDialog((JFrame) getOwner()).setVisible(true);
        }
      });
    }

    return panel.getPanel();
  }

  /**
   * The four loaders run at the same time and can finish in any order, each refreshing only its
   * own combo; DeviceLoader returns an empty list while target is still null.
   */
  private void populate() {
    new AppFileLoader().execute();
    new DataSetFileLoader().execute();
    new GraphFileLoader().execute();
    new DeviceLoader().execute();
  }

  /**
   * The anonymous subclass runs onDone after super.done has refilled the data set model, on the
   * event thread.
   */
  private void refreshDataSetData(final Runnable onDone) {
    DataSetFileLoader loader = new DataSetFileLoader() {
      @Override
      protected void done() {
        super.done();
        if (onDone != null){
          onDone.run();
        }
      }
    };
    loader.execute();
  }

  @Override
  public boolean setSelection(Object selection) {
    return false;
  }

  /**
   * Walks projectRoot recursively and collects the entries accepted by the subclass filter, then
   * passes them to done(List) on the event thread.
   */
  private abstract class FileLoader extends SwingWorker<List<File>, Object> {
    @Override
    protected List<File> doInBackground() throws Exception {
      List<File> files = new ArrayList<>();
      findFiles(projectRoot, files);
      return files;
    }

    private void findFiles(File from, List<File> result) {
      File[] files = from.listFiles(new FileFilter() {
        public boolean accept(File f) {
          return f.isDirectory() || getFileFilter().accept(f);
        }
      });
      // unreadable directories are skipped
      if (files == null) {
        return;
      }
      for (File f : files) {
        // A matching entry is added and not descended into, so a directory named like an app
        // bundle, such as X.app, is listed as one entry rather than searched.
        if (getFileFilter().accept(f)) {
          result.add(f);
        } else if (f.isDirectory()) {
          findFiles(f, result);
        }
      }
    }

    /**
     * If the scan fails or is interrupted the exception is dropped and the combo keeps its old
     * contents.
     */
    @Override
    protected void done() {
      try {
        done(get());
      } catch (InterruptedException | ExecutionException e) {
      }
    }

    protected abstract FileFilter getFileFilter();

    protected abstract void done(List<File> result);
  }

  private class AppFileLoader extends FileLoader {
    @Override
    protected FileFilter getFileFilter() {
      return new FileFilter() {
        public boolean accept(File f) {
          String name = f.getName();
          // App entries are matched on these four file endings only.
          return name.endsWith(".app") || name.endsWith(".ipa") || name.endsWith(".zip") || name.endsWith(".apk");
        }
      };
    }

    @Override
    protected void done(List<File> result) {
      refreshAppData(result);
    }
  }

  private class DataSetFileLoader extends FileLoader {
    @Override
    protected FileFilter getFileFilter() {
      return new FileFilter() {
        public boolean accept(File f) {
          String name = f.getName();
          return name.endsWith(".dataset");
        }
      };
    }

    @Override
    protected void done(List<File> result) {
      refreshDataSetData(result);
    }
  }

  /**
   * Loads the graph-to-app map in the background; done swaps in the new map and refilters the
   * graph list for the current app.
   */
  private class GraphFileLoader extends SwingWorker<Map<File, String>, Object> {
    @Override
    protected Map<File, String> doInBackground() throws Exception {
      return UIPageGraph.getAvailableGraphFiles(projectRoot);
    }

    @Override
    protected void done() {
      try {
        graphFiles = get();
        refreshGraphData();
      } catch (Exception ignore) {
      }
    }
  }

  private class DeviceLoader extends SwingWorker<List<String>, Object> {
    @Override
    protected List<String> doInBackground() throws Exception {
      List<String> compatibleDevices = new ArrayList<>();
      // No device scan is done without an app or a target, or for a cloud target, which leaves the
      // device combo empty.
      if (appFile == null || target == null || target.isCloud()) {
        return compatibleDevices;
      }

      // Devices
      Set<String> required = DeviceUtils.getAppRequirements(appFile.getAbsolutePath());
      Map<String, MobileDeviceInfo> allDevices = DeviceUtils.getAttachedDevices();
      for (MobileDeviceInfo device : allDevices.values()) {
        // Devices whose id contains "Resizable" are left out of the list.
        if (device.getId().contains("Resizable")) {
          continue;
        }
        if (DeviceUtils.isCompatibleDevice(required, device)) {
          compatibleDevices.add(device.getId());
        }
      }

      return compatibleDevices;
    }

    @Override
    protected void done() {
      try {
        List<String> deviceNames = get();
        refreshDeviceData(deviceNames);
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * While an asset is selected the app combo is disabled and the app and target come from the
   * asset's parameters.
   */
  private void refreshFromAsset() {
    boolean enabled = selectedAsset == null;
    appCombo.setEnabled(enabled);

    if (selectedAsset != null) {
      try {
        AbstractSpecAsset<?> asset = AssetUtils.getAssetWorkstation(selectedAsset);
        Map<String, String> assetParams = AssetUtils.getAssetParams(asset);
        String appPath = AssetUtils.getAppPath(assetParams);
        // The project placeholder and the separator after it are removed, so
        // "{{LISA_PROJ_ROOT}}/Apps/x.apk" becomes "Apps/x.apk", matching the relative entries in
        // the app combo.
        String relAppPath = appPath.replace("{{LISA_PROJ_ROOT}}", "").substring(1);
        // Selecting the app fires its listener, which rebuilds the target list, so the target is
        // set only after this step when its id can be found.
        appCombo.setSelectedItem(relAppPath);

        String targetId = AssetUtils.getTargetId(assetParams);
        targetCombo.setSelectedItem(targetId);
      } catch (Throwable t) {
        t.printStackTrace();

      }
    }
  }

  private void refreshAppData(List<File> appFiles) {
    // The earlier app is kept before the model is cleared so it can be reselected if it is still
    // listed.
    File selected = appFile;
    synchronized (appComboModel) {
      Collections.sort(appFiles);
      appComboModel.removeAllElements();
      for (File f : appFiles) {
        String path = getRelPath(f);
        // Files outside projectRoot have no relative path and are left out.
        if (path != null) {
          appComboModel.addElement(path);
        }
      }
    }
    appCombo.setPrototypeDisplayValue(null);
    if (selected != null && getRelPath(selected) != null) {
      appCombo.getModel().setSelectedItem(getRelPath(selected));
    }
    appCombo.revalidate();
    appCombo.repaint();
    // The asset's app is applied again now that the app list has entries it can match.
    if (selectedAsset != null) {
      refreshFromAsset();
    }

    pack();
  }

  private void refreshDataSetData(List<File> appFiles) {
    synchronized (dataSetComboModel) {
      Collections.sort(appFiles);
      dataSetComboModel.removeAllElements();
      // The blank first entry stands for no data set and is what getDataSet and the new or edit
      // button test for.
      dataSetComboModel.addElement("");
      for (File f : appFiles) {
        String path = getRelPath(f);
        if (path != null) {
          dataSetComboModel.addElement(path);
        }
      }
    }
    dataSetCombo.setPrototypeDisplayValue(null);
    dataSetCombo.revalidate();
    dataSetCombo.repaint();

    pack();
  }

  /**
   * Rebuilds the targets on the event thread, keeping only those that DeviceUtils finds compatible
   * with the app's requirements; with no app the list stays empty.
   */
  private void refreshTargetData() {
    synchronized (targetComboModel) {
      targetComboModel.removeAllElements();
      if (appFile != null) {
        Set<String> required = DeviceUtils.getAppRequirements(appFile.getAbsolutePath());

        for (Target t : Target.values()) {
          if (DeviceUtils.isCompatibleTarget(required, t)) {
            targetComboModel.addElement(t.getId());
          }
        }
      }
    }
  }

  private void refreshDeviceData() {
    new DeviceLoader().execute();
  }

  /**
   * deviceCombo is null when assets are shown, so there is nothing to fill; an earlier device is
   * reselected only if it is still in the new list.
   */
  private void refreshDeviceData(List<String> devices) {
    if (deviceCombo == null) {
      return;
    }

    synchronized (deviceComboModel) {
      Collections.sort(devices);
      deviceComboModel.removeAllElements();
      for (String device : devices) {
        deviceComboModel.addElement(device);
      }
    }
    deviceCombo.setPrototypeDisplayValue(null);

    if (deviceId != null && deviceComboModel.getIndexOf(deviceId) >= 0) {
      deviceCombo.getModel().setSelectedItem(deviceId);
    }
  }

  /**
   * Keeps the graph files whose app id equals the current app's; with no app the id is null, so no
   * entry matches.
   */
  private void refreshGraphData() {
    if (graphFiles != null) {
      String appId = (appFile == null) ? null : UIPageGraph.getAppId(appFile);

      List<File> files = new ArrayList<>();
      for (Map.Entry<File, String> entry : graphFiles.entrySet()) {
        if (entry.getValue().equals(appId)) {
          files.add(entry.getKey());
        }
      }
      refreshGraphData(files);
    }
  }

  private void refreshGraphData(List<File> graphFiles) {
    File selected = graphFile;
    synchronized (graphComboModel) {
      Collections.sort(graphFiles);
      graphComboModel.removeAllElements();
      if (getAppFile() != null) {
        // The default graph for the app comes first, for example app foo.apk gives
        // Data/Voyager/foo.apk passed through correctGraphFilename.
        File defaultEntry = new File(projectRoot, "Data/Voyager/" + getAppFile().getName());
        graphComboModel.addElement(getRelPath(UIPageGraph.correctGraphFilename(defaultEntry)));
      }
      for (File f : graphFiles) {
        String path = getRelPath(f);
        if (path != null) {
          graphComboModel.addElement(path);
        }
      }
    }
    graphCombo.setModel(graphCombo.getModel());
    graphCombo.setPrototypeDisplayValue(null);
    // The earlier graph is restored only if it is listed for the current app.
    if (selected != null && graphComboModel.getIndexOf(getRelPath(selected)) >= 0) {
      graphCombo.getModel().setSelectedItem(getRelPath(selected));
    }

    pack();
  }

  /**
   * Returns the path relative to projectRoot, dropping the root and the separator after it, so
   * /p/Apps/a.apk with root /p gives "Apps/a.apk"; a path not starting with the root gives null.
   */
  private String getRelPath(File f) {
    String path = f.getAbsolutePath();
    if (path.startsWith(projectRoot.getAbsolutePath())) {
      path = path.substring(projectRoot.getAbsolutePath().length() + 1);
    } else {
      path = null;
    }
    return path;
  }

  /**
   * Parses the selected file as XML and builds a DataSet from its root element; a blank selection
   * or a failure in loading gives null, and the failure is logged.
   */
  public DataSet getDataSet() {
    DataSet result = null;
    final String relFile = StringUtils.safeString((String) dataSetCombo.getSelectedItem());
    if (!relFile.isEmpty()) {
      File dataSetFile = new File(projectRoot, relFile);
      try {
        Document doc = XMLUtils.openXMLDoc(dataSetFile.getAbsolutePath(), false);
        result = DataSetImpl.dataSetFactory(true, doc.getDocumentElement(), new HashMap<>());
      } catch (Throwable t) {
        logger.error(t.getMessage(), t);
      }
    }
    return result;
  }
}
